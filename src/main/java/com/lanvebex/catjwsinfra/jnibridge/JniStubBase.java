package com.lanvebex.catjwsinfra.jnibridge;

import com.lanvebex.catjsystem.CATTrace;

/**
 * <b>JniStubBase</b> is a thin layer over V5 C++ classes that need to be bridged. 
 * Basically, it allows to instanciate the required C++ component on one hand and
 * provides accessors allowing to get/set its address (so that java can pass it 
 * back and forth within JNI wrapped programs).
 */
public abstract class JniStubBase
{	
    static 
    {  
		// Unlike CppEnvironmentJni, a load failure here is not caught, so the class fails to
		// initialize and no stub can be built.
		System.loadLibrary("CATJWSApiCppJni");
	}
    
    private static CATTrace _trace = CATTrace.getTrace("CppDispatcher");

	/**
	 * Holds the native interface address as a long; zero until wrapV5Interface runs.
	 */
	private long    _v5Interface;
	
	/** 
	 * Constructor: instanciates the V5 component having <i>clsid</i> as ID and 
	 * verifying the requested interface value returned by <i>this.getIID()</i>. 
	 */
	protected JniStubBase(String clsid) 
	{
		if (_trace.isActivated())
		{
			_trace.println("Instantiating V5 C++ component");
			_trace.println("CLSID = "+clsid);
			// getIID is called from the constructor, before subclass fields are initialized, so
			// implementations must not depend on their own instance state.
			_trace.println("IID = "+this.getIID());
		}

		// instanciate the component and keep the V5 interface address as a long value
		//
		wrapV5Interface(_instantiate(clsid,this.getIID()));
	}
	
	/** <b>finalize()</b> releases the wrapped V5 interface, like a C++ destructor */
    protected void finalize() throws Throwable 
    {
		if (_trace.isActivated())
		{
			_trace.println("JniStubBase().finalize()");
		}
		
		// delegate the C++ destructor job down to the C++ bridging utility 
		//
		_release(_v5Interface);
	}
    
	/** 
	 * <b>wrapV5Interface()</b> allows to inject a V5 interface. 
	 */
    public void wrapV5Interface(long v5Interface)
    {
    	_v5Interface = v5Interface;
    }

	/** 
	 * <b>unwrapV5Interface()</b> accesses a V5 interface. 
	 */
    public long unwrapV5Interface()
    {
    	return (_v5Interface);
    }
    
    /**
     * @return the interface ID the sub-class has to provide in order to 
     * obtain the V5 interface address to be kept by the JniStub, which
     * generally inherits from the JniStubBase.
     */
    protected abstract String getIID();

    /** JNI friendly instantiation method */
    private native static long _instantiate(String clsid, String iid);

    /** JNI friendly finalization method*/
    private native static void _release(long v5Interface);
}

package com.lanvebex.catjwsinfra.jnibridge;

import com.lanvebex.catjsystem.CATTrace;

/**
 * This class is the super class of all the generated ServerStub.
 * Its role is to provide a way to create a stub (see ServerStub.createStub).
 */
public abstract class ServerStub
{
	private static CATTrace trace = CATTrace.getTrace("CppDispatcher");

	protected long _cpphandle;	//cpp handle of the instanciated object.

	//load the CATJWSApiCppJni shared library
	static
	{
		System.loadLibrary("CATJWSApiCppJni");
	}

	/**
	 * This is the method that has be be called in order to create, from java, a stub
	 * of the given class and instantiate the corresponding C++ object.
	 * @param stubClass
	 * @param clsid
	 * @return The created stub
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static ServerStub createStub(Class stubClass,String clsid) throws InstantiationException, IllegalAccessException
	{
		ServerStub stub = null;
        // The stub class needs an accessible no-argument constructor; newInstance throws
        // InstantiationException or IllegalAccessException otherwise.
        stub=(ServerStub) stubClass.newInstance();
        // The native object is created only after construction, so code in a subclass constructor
        // sees no C++ object yet.
        stub._instantiate(clsid,stub.getIID());
		return stub;
	}

	/**
	 * Default constructor.
	 */
	public ServerStub()
	{
		if (trace.isActivated())
		{
			trace.println("ServerStub()");
		}

	}

	/**
	 * Override the default finalize.
	 * Destroy the C++ object corresponding to the ServerStub and reset the handle.
	 */
	protected void finalize() throws Throwable
	{
		if (trace.isActivated())
		{
			trace.println("ServerStub().finalize()");
		}

		// Runs even if _instantiate never ran, as when a stub is built outside createStub.
		_destroy();
		// Zeroing the handle marks that no C++ object is held any more.
		_cpphandle = 0;
	}

	/**
	 * Have to be implemented by inheriting classes.
	 * @return The IID.
	 */
	protected abstract String getIID();

	/**
	 * Instantiates the V5 corresponding object.
	 * @param clsid The clsid
	 * @param iid The iid
	 */
	native void _instantiate(String clsid,String iid);

	/**
	 * Destroy the C++ corresponding object
	 */
	private native void _destroy();
}

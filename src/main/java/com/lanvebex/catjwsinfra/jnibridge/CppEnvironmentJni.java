package com.lanvebex.catjwsinfra.jnibridge;

import java.util.Map;

import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjwsinfra.catjwsicppdispatcher.CppEnvironment;
import com.lanvebex.catjwsinfra.catjwsicppdispatcher.Environment;

/**
 * {@link CppEnvironmentJni} is the JNI specific implementation of the global environment data for CPP 
 * related mechanisms such as JNI.
 */
public class CppEnvironmentJni extends CppEnvironment 
{	
	/**
	 * The monitor is created before the static block runs, so the load failure handler below can
	 * trace through it.
	 */
	private static CATIMonitor _monitor = CATMonitorManager.get("CATJWSInfra");

	public static native String getNativeEnvironment();

    static 
    {  
		try 
		{
			String libraryCppJni  = "CATJWSApiCppJni";
			// A missing library is only traced, not rethrown, so the class still loads;
			// getNativeEnvironment then fails with UnsatisfiedLinkError when setup is called.
			System.loadLibrary( libraryCppJni );
		}
		catch ( UnsatisfiedLinkError ex ) 
		{
			if (_monitor.isTracing(1))
			{
				_monitor.traceException("Unable to load CATJWSApiCppJni library", ex);
			}
		}
	}
    	
	/**
	 * Implementation of the <code>setup()</code> method: inits a Java map instance with the 
	 * environment string retrieved from the native side (using JNI) and passes it to
	 * {@link Environment#setup}.
	 */
	public void setup() 
	{
		// The native environment string is fetched on every call.
		Map localEnvironment = Environment.convertToMap(getNativeEnvironment());
				
		Environment.setup(localEnvironment);
	}

}

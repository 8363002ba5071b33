/*
 * Wraps a single sign-on client that is reached only through reflection, so this class has no
 * compile-time dependency on that API. A static initializer builds the client through its factory
 * and caches the Method handles and credential class in static fields. The credential methods then
 * invoke those cached handles on the shared client or on opaque credential Objects. Errors inside
 * the reflective calls are traced at level 1 and swallowed, so callers see null results or no
 * effect rather than an exception.
 */
package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsysso.CATBase64Utils;
import com.lanvebex.catjwsinfra.CATServiceUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SSOUtilities {
    
	/**
	 * Traces go to the same monitor channel as RemoteHost, and all error output here is gated on
	 * trace level 1.
	 */
	private static CATIMonitor _monitor = CATMonitorManager.get("CppDispatcher");

	// The SSO client API is accessed by reflection
	private static Object _ssoClient = null;
	/**
	 * Each cached handle stays null if the static initializer fails before reaching it, while
	 * handles assigned earlier keep their values.
	 */
	private static Method _getAllCredentialsForApplication = null;
	private static Method _getAuthenticationCredential = null;
	private static Method _setAuthenticationCredential = null;
	private static Method _getCredentialName = null;
	private static Method _getCredentialValue = null;
	private static Method _setCredentialName = null;
	private static Method _setCredentialValue = null;
	private static Method _getCredentialApplicationID = null;
	private static Class _credentialClass = null;

	static {
		try {
			Class ssoFactoryClass = Class.forName("com.lanvebex.plmsecssojclient.SecuritySSOJClientFactory");
			Constructor ssoFactoryConstructor = ssoFactoryClass.getConstructor(new Class[] { String.class });
			// The factory constructor takes one String, filled with the install path read from the
			// current environment.
			String installPath = CATServiceUtilities.getInstance().getCurrentEnvironment().getValue("CATInstallPath", null);

			Object ssoClientFactory = ssoFactoryConstructor.newInstance(new Object[] { installPath });
			
			Method getSSOClientMethod = ssoFactoryClass.getMethod("getSSOClient", new Class[0]);
			_ssoClient = getSSOClientMethod.invoke(ssoClientFactory, new Object[0]);
			Class ssoClientClass = Class.forName("com.lanvebex.plmsecssojclient.plmsecssojclientinterfaces.SecuritySSOIJClient");
			_getAllCredentialsForApplication = ssoClientClass.getMethod("getAllCredentialsForApplication", new Class[] { String.class, String.class });
			_getAuthenticationCredential = ssoClientClass.getMethod("getAuthenticationCredential", new Class[] { });
			_credentialClass = Class.forName("com.lanvebex.plmsecssobase.SSOCredential");
			_getCredentialName = _credentialClass.getMethod("getCredentialName", new Class[] { });
			_getCredentialValue = _credentialClass.getMethod("getCredentialValue", new Class[] { });
			_setCredentialName = _credentialClass.getMethod("setCredentialName", new Class[] { String.class });
			_setCredentialValue = _credentialClass.getMethod("setCredentialValue", new Class[] { String.class });
			_getCredentialApplicationID = _credentialClass.getMethod("getCredentialApplicationID", new Class[] { });
			// Looked up last because its parameter type is the credential class loaded a few lines
			// above.
			_setAuthenticationCredential = ssoClientClass.getMethod("setAuthenticationCredential", new Class[] { _credentialClass } );
		} catch(Throwable e) {
			if(_monitor.isTracing(1)) {
				StringWriter stringWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(stringWriter));
				_monitor.traceText("SSOUtilities initialization error: "+stringWriter.toString());
			}
		}
	}

	/**
	 * Return a list of credentials attached to the application. The applicationName is
	 * name of the application from the .CFG file.
	 * @param applicationName name of the application
	 * @param ID passed to SSO API
	 * @return a list of credentials attached to the application
	 */
	public static Object[] getCredentialsForApplication(String applicationName, String ID) {
		Object[] credentials = null;
		if(_getAllCredentialsForApplication != null) {
			// Yields null when the handle was never resolved or the invocation throws, and the
			// result is cast to an Object array.
			try { credentials = (Object[])_getAllCredentialsForApplication.invoke(_ssoClient, new Object[] { applicationName, ID }); }
			catch(Throwable e) {
				if(_monitor.isTracing(1)) {
					StringWriter stringWriter = new StringWriter();
					e.printStackTrace(new PrintWriter(stringWriter));
					_monitor.traceText("SSOUtilities getCredentialsForApplication error: "+stringWriter.toString());
				}
			}
		}
		return credentials;
	}

	public static String getAuthenticationCredential() {
		String encodedCredential = null;
		
		if(_getAllCredentialsForApplication != null) {
			try {
				Object ssoCredential = _getAuthenticationCredential.invoke(_ssoClient, new Object[0]);
				String credential = (String)_getCredentialValue.invoke(ssoCredential, new Object[0]);
				// The credential text is turned into UTF-8 bytes and then Base64-encoded, and a
				// null value leaves the result null.
				if(credential != null) encodedCredential = CATBase64Utils.encode(credential.getBytes("UTF-8"));
			} catch(Throwable e) {
				if(_monitor.isTracing(1)) {
					StringWriter stringWriter = new StringWriter();
					e.printStackTrace(new PrintWriter(stringWriter));
					_monitor.traceText("SSOUtilities getAuthenticationCredential error: "+stringWriter.toString());
				}
			}
		}
		
		return encodedCredential;
	}

	public static void setAuthenticationCredential(String encodedCredential) {
		try {
			// Builds a fresh credential with the no-arg constructor, fixes its name to
			// SSOCredential and stores the decoded text, undoing the encoding done in
			// getAuthenticationCredential.
			Object ssoCredential = _credentialClass.newInstance();
			_setCredentialName.invoke(ssoCredential, new Object[] { "SSOCredential" });
			String credential = new String(CATBase64Utils.decode(encodedCredential), "UTF-8");
			_setCredentialValue.invoke(ssoCredential, new Object[] { new String(credential)});
			// The trace masks the value so the credential itself never reaches the log.
			if(_monitor.isTracing(1)) {
				_monitor.traceText("setAuthenticationCredential(SSOCredential, ***)");
			}
			_setAuthenticationCredential.invoke(_ssoClient, new Object[] { ssoCredential });

		} catch(Throwable e) {
			if(_monitor.isTracing(1)) {
				StringWriter stringWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(stringWriter));
				_monitor.traceText("SSOUtilities getValue error: "+stringWriter.toString());
			}
		}
	}

	/**
	 * Return the value of an attribute of the credentials.
	 * @param credentials 
	 * @param attributName
	 * @return the value of an attribute of the credentials.
	 */
	public static String getValue(Object[] credentials, String attributName) {

		String value = null;

		// Scans in array order and returns the value of the first credential whose name equals
		// attributName, or null if none matches. The array must be non-null, since its length is
		// read outside the try. A credential whose name is null or whose call fails is traced and
		// skipped.
		for(int i = 0; ((i < credentials.length) && (value == null)); i++) { 
			try {
				String credentialName = (String)_getCredentialName.invoke(credentials[i], new Object[0]);
				if(credentialName.equals(attributName)) {
					return (String)_getCredentialValue.invoke(credentials[i], new Object[0]);
				}
			} catch(Throwable e) {

				if(_monitor.isTracing(1)) {
					StringWriter stringWriter = new StringWriter();
					e.printStackTrace(new PrintWriter(stringWriter));
					_monitor.traceText("SSOUtilities getValue error: "+stringWriter.toString());
				}
			}
		}
		return value;
	}

	/**
	 * Return a default instanceName
	 */
	public static String getDefaultInstanceName() { return "default"; }
	/**
	 * @param credentials
	 * @return All the credentials' application ID must be the same. If yes, returns the application ID. If no, return null;
	 */
	public static String getInstanceName(Object[] credentials) {

		String instanceName = null;

		// IDs ["A","A"] give "A", ["A","B"] give null, and an empty array gives null. ["A", null]
		// also gives null, because "A" does not equal null. A null or empty first ID is replaced
		// by the next one, so ["", "A"] gives "A".
		for(int i = 0; i < credentials.length; i++) { 
			try {
				String applicationID = (String)_getCredentialApplicationID.invoke(credentials[i], new Object[0]);

				if(instanceName !=  null && instanceName.length() > 0) {
					if(!instanceName.equals(applicationID)) {
						return null;
					}
				} else {
					instanceName = applicationID;
				}
			} catch(Throwable e) {

				if(_monitor.isTracing(1)) {
					StringWriter stringWriter = new StringWriter();
					e.printStackTrace(new PrintWriter(stringWriter));
					_monitor.traceText("SSOUtilities getCredentialsForApplication error: "+stringWriter.toString());
				}
			}
		}
		return instanceName;
	}
	
	/**
	 * Loads a class by name and rethrows a ClassNotFoundException as NoClassDefFoundError, keeping
	 * the message.
	 */
	static Class class$(String className) 
	{
		try 
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e) 
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}

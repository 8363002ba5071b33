package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjwsinfra.XmlElement;

/**
 * A RemoteHost is the base class for the concept of the JWS infrastructure. A
 * remote host is the host where the dispatching application can potentially run
 * a server.
 */
public class RemoteHost {
	private static CATIMonitor _monitor = CATMonitorManager.get("CppDispatcher");
	/**
	 * The host name of the remote host.
	 */
	private String _hostName;
	/**
	 * The host port of the remote host where we will try to start the server. 
	 */
	private int _hostPort;
	/**
	 * The maximum number of instances that can run on this host.
	 */
	private int _maxInstances;
	/**
	 * The time in milliseconds to try to connect for the first time on the remote server.
	 */
	private int _timeOut;
	/**
	 * Number of maximum attempts to try to connect to the remote server.
	 */
	private int _attempts;
	/**
	 * Number of instances that are actually running on this host.
	 */
	private int _currentInstances;
	/**
	 * The name in the configuration file (.propertyFiles/.security/.cfg)
	 */
	private String _applicationName;
	/**
	 * The name of the instance in the configuration file (.propertyFiles/.security/.cfg)
	 */
	private String _applicationInstance;
	/**
	 * The shell location on the remote host. Example ; csh or /bin/sh, etc..
	 */
	private String _shell;
	/**
	 * The argument used for the shell on the remote host.
	 */
	private String _argument;
	/**
	 * The user to login on the remote host
	 */
	private String _user;
	/**
	 * The encrypted password to login on the remote host
	 */
	private String _password;
	/**
	 * The server manager client connected to the remote host
	 */

	private ServerManagerClient _serverManager;
	/**
	 * This is the main constructor for creating a new RemoteHost guy.
	 * @param hostName The host name of the remote host.
	 * @param hostPort The host port of the remote host where the ServerManager will try to start servers
	 * @param maxInstances The maximum number of catia application instances.
	 * @param applicationName The name in the configuration file (.propertyFiles/.security/.cfg)
	 * @param applicationInstance The name of the instance in the configuration file
	 * @param shell The shell location of the remote host.
	 * @param argument The argument used for the shell.
	 * @param user The user used to login on the remote host.
	 * @param password The encrypted password used to login on the remote host.
	 * @param timeOut The time in milliseconds to try to connect for the first time on the remote server.
	 * @param attempts The number of maximum attempts to try to connect to the remote server.
	 */

	public RemoteHost(String hostName, int hostPort, int maxInstances, 
			          String applicationName, String applicationInstance ,
					  String shell, String argument, String user, String password,
					  int timeOut, int attempts) {

		_hostName     = hostName;
		_hostPort     = hostPort;
		_maxInstances = maxInstances;
		_applicationName 	  = applicationName;
		_applicationInstance	= applicationInstance;
		_shell        = shell;
		_argument     = argument;
		_user         = user;
		_password     = password;
		_timeOut	  = timeOut;
		_attempts	  = attempts;

	}

	/**
	 * The text includes the stored password value, so anything that logs this string records it.
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("RemoteHost");
		s.append("(");
		s.append("host:");
		s.append(_hostName);
		s.append(", ");
		s.append("port:");
		s.append(_hostPort);
		s.append(", ");		
		s.append("app:");
		s.append(_applicationName);
		s.append(", ");						
		s.append("instance:");
		s.append(_applicationInstance);
		s.append(", ");	
		s.append("shell:");
		s.append(_shell);
		s.append(", ");		
		s.append("user:");
		s.append(_user);	
		s.append(", ");		
		s.append("password:");
		s.append(_password);	
		s.append(", ");			
		s.append("max:");
		s.append(_maxInstances);
		s.append(", ");			
		s.append("timeOut:");
		s.append(_timeOut);			
		s.append(", ");	
		s.append("maxAttempts:");
		s.append(_attempts);	
		s.append(")");

		return s.toString();
	}


	/**
	 * Return a new RemoteHost object from an XML element
	 * @param element
	 * @return a new RemoteHost object
	 */
	public static RemoteHost fromXml(XmlElement element) {
		// String attributes are passed through as returned, so a missing attribute leaves the
		// matching field as whatever getAttributeValue yields for it.
		String host     = element.getAttributeValue("host");
		String application 	= element.getAttributeValue("appli");
		String applicationInstance 	= element.getAttributeValue("instance");
		String shell    = element.getAttributeValue("shell");
		String argument = element.getAttributeValue("argument");
		String user     = element.getAttributeValue("user");
		String password = element.getAttributeValue("encrypted_password");
        // Each numeric attribute falls back to its default when absent or unparsable: 10
        // instances, port 0, 60000 ms, 3 attempts. A bad value is only traced, never rejected.
        int maxInstances = 10;
		if(element.getAttributeValue("maxInstances") != null) {
			try {
				maxInstances = Integer.parseInt(element.getAttributeValue("maxInstances"));
			} catch(NumberFormatException e) {
				if(_monitor.isTracing(1))
					_monitor.traceException("Invalid maxInstances setting in ServerPool.xml configuration file", e);
			}
		}
		int port = 0;
		if(element.getAttributeValue("port") != null) {
			try {
				port = Integer.parseInt(element.getAttributeValue("port"));
			} catch(NumberFormatException e) {
				if(_monitor.isTracing(1))
					_monitor.traceException("Invalid port setting in ServerPool.xml configuration file", e);
			}
		}
		int timeOut = 60000;
		if(element.getAttributeValue("timeOut") != null) {
			try {
				// The attribute is read in seconds and stored in milliseconds, so "90" gives
				// 90000; without the attribute the default is 60000 (60 seconds). A large value
				// can overflow int after the multiplication.
				timeOut = Integer.parseInt(element.getAttributeValue("timeOut"))*1000;
			} catch(NumberFormatException e) {
				if(_monitor.isTracing(1))
					_monitor.traceException("Invalid timeOut setting in ServerPool.xml configuration file", e);
			}
		}
		int maxAttempts = 3;
		if(element.getAttributeValue("maxAttempts") != null) {
			try {
				maxAttempts = Integer.parseInt(element.getAttributeValue("maxAttempts"));
			} catch(NumberFormatException e) {
				if(_monitor.isTracing(1))
					_monitor.traceException("Invalid maxAttempts setting in ServerPool.xml configuration file", e);
			}
		}
		return new RemoteHost(host, port, maxInstances, application, applicationInstance,
				shell, argument, user, password, timeOut, maxAttempts);
	}

	/**
	 * The argument used to launch the executable
	 * @return argument:
	 */
	public String getArgument() {
		return _argument;
	}
	/**
	 * The host where is going to be launched the server.
	 * @return host name:
	 */
	public String getHostName() {
		return _hostName;
	}


	/**
	 * The host port where the server manager is listening to launch the server.
	 * @return host port;
	 */
	public int getHostPort() {
		return _hostPort;
	}


	/**
	 * The maximum of server instance launched on this host at a given time.
	 * @return max instances:
	 */
	public int getMaxInstances() {
		return _maxInstances;
	}
	/**
	 * The shell.
	 * @return shell:
	 */
	public String getShell() {
		return _shell;
	}

	public int  getTimeOut() {
		return _timeOut;
	}
	
	public int  getMaxAttempts() {
		return _attempts;
	}
	
	/**
	 * The argument used to launch the server.
	 * @param argument:
	 */
	public void setArgument(String argument) {
		_argument = argument;
	}

	/**
	 * The host name where is going to be launch the server.
	 * @param hostName:
	 */
	public void setHostName(String hostName) {
		_hostName = hostName;
	}


	/**
	 * The host port where the server manager is going to be launch the server.
	 * @param hostPort:
	 */
	public void setHostPort(int hostPort) {
		_hostPort = hostPort;
	}


	/**
	 * The max Instances of servers that this host can launch acts concurrently.
	 * @param maxInstances:
	 */
	public void setMaxInstances(int maxInstances) {
		_maxInstances = maxInstances;
	}
	/**
	 * The shell name.
	 * @param shell:
	 */
	public void setShell(String shell) {
		_shell = shell;
	}

	public void setTimeOut(int milis) {
		_timeOut = milis;
	}
	
	public void setMaxAttempts(int attempts) {
		_attempts = attempts;
	}

	public String getApplication() {
		return _applicationName;
	}

	public void setApplication(String application) {
		_applicationName = application;
	}

	public String getApplicationInstance() {
		return _applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance) {
		_applicationInstance = applicationInstance;
	}


	public String getPassword() {
		return _password;
	}

	public String getUser() {

		return _user;
	}

	public void setPassword(String password) {

		_password = password;
	}

	public void setUser(String user) {
		_user = user;
	}

	public int getCurrentInstances() {
		return _currentInstances;
	}
	/**
	 * Nothing here checks the count against _maxInstances; callers enforce that limit.
	 */
	public void setCurrentInstances(int current) {
		_currentInstances = current;
	}

	public String authenticate() {
		try {            
			// authenticate must run before startServer or stopServer, since it is the only place
			// _serverManager is assigned; each call replaces the previous client.
			_serverManager = new ServerManagerClient(this.getHostName(), this.getHostPort(), false);
			String sessionTicket = _serverManager.authenticate(this.getUser(), this.getPassword(), false);
			return sessionTicket;

		}
		catch (ServerManagerException e) {
			if(_monitor.isTracing(1))
				_monitor.traceText("RemoteHost.authenticate fault");
		}
		// Returns null when the server manager refuses or cannot be reached; the failure is traced
		// but not propagated.
		return null;

	}

	public String startServer(String jwsPort, String[] parameters) {

		try {

			// Parameters are sent as name/value pairs named "arg0", "arg1" and so on, in the order
			// given; a null array throws NullPointerException outside the catch.
			String[] names = new String[parameters.length];
			for(int i = 0; i < names.length; i++) names[i] = "arg" + i;

			String serverId = _serverManager.startServer(jwsPort, this.getShell(), names, parameters);

			// The count only rises once the server manager has returned an id, so a failed start
			// leaves it unchanged.
			_currentInstances++;
			return serverId;
		}


		catch (ServerManagerException e) {
			if(_monitor.isTracing(1))
				_monitor.traceText("RemoteHost.startServer fault");
			// Both this branch and the fall-through return null, so callers cannot tell error
			// "Message_23" from any other failure.
			if((e.getErrorId()!=null)&&(e.getErrorId().equals("Message_23"))) return null;
		}

		return null;
	}


	public void stopServer(String sessionTicket, String serverId) {
		try {
			// The count drops only once the server manager has stopped the server.
			_serverManager.stopServer(sessionTicket, serverId);
			_currentInstances--;
		}

		catch (Exception e) {
			if(_monitor.isTracing(1))
				_monitor.traceText("RemoteHost.stopServer fault");
			return;
		}
	}


}

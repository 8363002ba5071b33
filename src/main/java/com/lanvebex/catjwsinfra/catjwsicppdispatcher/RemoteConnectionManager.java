/*
 * Relays HTTP service requests to C++ application servers over pooled connections. The singleton's
 * constructor builds a Servers list, either one local host under the simulation property or the
 * hosts read from ServerPool.xml, and initialises a RemoteConnectionPool with a Factory that maps
 * an SSOKey to a free host. sendAndReceive then builds an SSOKey and borrows a connection. It
 * writes a request marker, a header line and a chunked body, reads back a status line and a
 * chunked reply for the client, and finally returns the connection to the pool or deletes it.
 */
package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import com.lanvebex.catjsystem.CATChunkedInputStream;
import com.lanvebex.catjsystem.CATChunkedOutputStream;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.CATServiceUtilities;
import com.lanvebex.catjwsinfra.ServiceDescriptor;
import com.lanvebex.catjwsinfra.XmlElement;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps a pool of connections to the C++ application servers
 * described in the ServerPool.xml configuration file.
 */
public class RemoteConnectionManager 
{
	/**
	 * Both HTTP.* names are CATSession property keys: the server one supplies the pool host name,
	 * the session one goes into each SSOKey.
	 */
	private static CATTrace _trace = CATTrace.getTrace("CppDispatcher");
	private static final String httpServ = "HTTP.Server";
	private static final String httpSess = "HTTP.Session";
	
	private static RemoteConnectionManager instance = null;

	/**
	 * Singleton Implementation
	 */
	public static synchronized RemoteConnectionManager getInstance()
	{
		// Created on the first call under the class lock; if the constructor throws, instance
		// stays null.
		if ( instance == null )
			instance = new RemoteConnectionManager();
		return instance;
	}
	
	protected RemoteConnectionPool _pool;
	/**
	 * The username and password are either fixed by the simulation branch or copied from the last
	 * host in ServerPool.xml. When both are non-null, sendAndReceive uses them for every key
	 * instead of asking SSOUtilities. While _user is non-null, Factory accepts any host with room,
	 * whatever its application.
	 */
	private String _user;
	private String _password;
	/**
	 * Holds the hosts and pool size, shared with Factory, which scans the hosts each time the pool
	 * needs a new connection.
	 */
	private Servers _servers;

	private RemoteConnectionManager()
	{
	
		String poolHost="";
		// special case for server simulation
		
		if ("true".equalsIgnoreCase(System.getProperty("CATJWS_SIMULATION_SERVER")))
		{
			// Simulation mode uses one local host on port 4004 with fixed credentials and a pool
			// of one; a second system property chooses the application name.
			String application	= "CppServer1";
			if ("true".equalsIgnoreCase(System.getProperty("com.lanvebex.catjwsinfratst.catmainserverlight")))
			{
				application	= "CppServer2";
				_trace.println("Using CATMainServerLight based server");
			}
			else
				_trace.println("Using CATInteractiveApplication based server");
	        
			 _pool = new RemoteConnectionPool();
		    	_pool.init(new Factory(),1);
	        _pool.setAppliParameters(application,1000000,3);
	        _user		= "lambda";
	        _password	= "beta";
	        RemoteHost host = new RemoteHost(	"localhost",
	        									4004,
	        									1,
	        									null,
	        									null,
	        									application,
	        									null,// application instance 
	        									_user,
	        									_password,
	        									1000000,// time out 
	        									3//attempt
	        									);
	    
	        Vector v = new Vector();
	        v.addElement(host);
	        _servers = new Servers(v,1);
		}
		else
		{
		
	    	// locate ServerPool.xml
	        File serverManagerConfig = getServerManagerConfig();
	
	        try (FileReader fr = new FileReader(serverManagerConfig))
	        {
	        	// Read server configuration
	        	XmlElement xml = (XmlElement) XmlElement.xmlApplication.readXmlStream(fr);
	        	_servers = Servers.fromXML(xml);
	        	if ( _trace.isActivated() )
	        		_trace.println("poolSize "+_servers.getPoolSize());
	
	        	// retrieve HTTP.Server value from CATSession
	            CATSession session = CATSession.getCurrentSession();
	            if ( session != null )
	            {
		            String httpServId = (String)session.getProperty(httpServ);
		            if(httpServId != null){
		            	StringTokenizer serTok	= new StringTokenizer(httpServId, "/");
		            	
		            	if(httpServId.length()>0)
		            	{
		            		while(serTok.hasMoreTokens())
		            			poolHost = serTok.nextToken();
		            		
		            		int posPort = poolHost.indexOf(":");
		            		if(posPort>=0 && posPort < poolHost.length())
		            			poolHost = poolHost.substring(0, posPort);
		            	}
		            }
	            }
	            _pool = new RemoteConnectionPool();
	            
	            // Without a host name from the session, the pool is initialised with the
	            // configured size only.
	            if ( poolHost.length() > 0 )
	            	_pool.init(new Factory(),poolHost,_servers.getPoolSize());
	            else
	            	_pool.init(new Factory(),_servers.getPoolSize());
	        	
	        	// Runs once per configured host in file order, so _user and _password end up
	        	// holding the last host's values.
	        	Enumeration e = _servers.getChildren();
	        	while(e.hasMoreElements())
	        	{
	        		RemoteHost host = (RemoteHost) e.nextElement();
	    	        _user		= host.getUser();
	    	        _password	= host.getPassword();
	        		String application	= host.getApplication();	      
	    	        int timeOut			= host.getTimeOut();
	    	        int attempt			= host.getMaxAttempts();
	    	        _pool.setAppliParameters(application,timeOut,attempt);
	    	        if ( _trace.isActivated() )
	    	        	_trace.println(host.toString());
	        	}
	        	
	        }
	        catch (IOException ioe)
	        {
	        	ioe.printStackTrace();
	        	// no manager is kept without its pool: the next call reads the file again
	        	throw new IllegalStateException("Unable to read " + serverManagerConfig, ioe);
	        }
		}
    }

	// server config is looked up as resources/server/ServerPool.xml under each CATInstallPath entry
	private File getServerManagerConfig()
	{
		CATEnvironment env = CATServiceUtilities.getInstance().getCurrentEnvironment();
		File res=null;
		if(env != null){
			String paths= env.getValue("CATInstallPath",null);
			// Each entry of CATInstallPath, split on the platform path separator, is tried in
			// order. The first readable ServerPool.xml wins, and null is returned if none is
			// found.
			StringTokenizer strTok = new StringTokenizer(paths, File.pathSeparator);
			
			while (strTok.hasMoreTokens() )
			{
				File f = new File(strTok.nextToken(), "resources"+File.separator+"server"+File.separator+"ServerPool.xml");
				if ( _trace.isActivated() )
					_trace.println("Reading: "+f.getAbsolutePath());
				if ( f.exists() && f.canRead() )
				{
					res = f;
					break;
				}
			}
		}
		if ( _trace.isActivated() )
		{
			if ( res != null )
				_trace.println("Loaded: "+res.getAbsolutePath());
			else
				_trace.println("Unable to find ServerPool.xml file");
		}
		return res;
	}
	/**
	 * This class handle the creation of new connection to be put in the Pool
	 */
	public class Factory implements IRemoteConnectionFactory
	{

		/**
		 * Creates / returns a new RemoteConnection,
		 * or null when no matching host is available or the host cannot be mapped
		 */
		public IRemoteConnection createRemoteConnection(SSOKey key)
		{
	    	// Every host is checked and the last match is kept. A host matches while its current
	    	// instance count is at most its maximum (with a maximum of 2, counts 0, 1 and 2 pass
	    	// and 3 fails). Because && binds tighter than ||, a non-null _user makes any such host
	    	// match; otherwise its application and application instance must equal the key's.
	    	Enumeration e = _servers.getChildren();
			RemoteHost host = null;
			
	    	while(e.hasMoreElements())
	    	{
	    		RemoteHost h = (RemoteHost) e.nextElement();
	    		if ( h.getCurrentInstances() < (h.getMaxInstances()+1) &&
	    			 (_user != null || h.getApplication().equals(key.getApplication()) && h.getApplicationInstance().equals(key.getInstance()))
	    			 )
	    			 
	    		{
	    			//find one
	    			host = h;
	    	
	    		}
	    	}

	    	RemoteConnection conn = null;
	    	
	    	if ( host != null )
	    	{
		    	// The chosen host is given the key's credentials before mapping, so mapHost sees
		    	// the key's user and password rather than the configured ones.
		    	host.setUser(key.getUser());
		    	host.setPassword(key.getPassword());
		    	
		    	conn = new RemoteConnection();
		    	
		    	// A failed mapping yields null, just as finding no host does.
		    	if(!conn.mapHost(host)) conn = null;
	    	}
	    	return conn;
		}
	}
	

	/**
     * This class wraps the server pool configuration structure
     */
	public static class Servers
	{
		/**
		 * Defaults to five, which fromXML keeps when the poolSize attribute is absent or not a
		 * number.
		 */
		private int _poolSize = 5;
		private Vector _hosts = new Vector();
		
		public Servers(Vector hosts, int poolSize)
		{
			_hosts		= hosts;
			_poolSize	= poolSize;
		}

		public Enumeration getChildren()
		{
			return _hosts.elements();
		}
		
		public int getPoolSize() {
			return _poolSize;
		}
		
		static Servers fromXML(XmlElement memHierarchy)
		{
			int poolSize = 5;
			// For example, poolSize="abc" throws NumberFormatException, which is traced and leaves
			// the size at 5.
			if ( memHierarchy.getAttributeValue("poolSize") != null )
			{
				try
				{
				poolSize = Integer.parseInt(memHierarchy.getAttributeValue("poolSize"));
				}
				catch (NumberFormatException e) 
                {
					if ( _trace.isActivated() )
					{
						_trace.println("Invalid poolSize setting in ServerPool.xml configuration file");
						_trace.printStackTrace(e);
					}
				}
			}

			Vector hosts = new Vector();

			Enumeration e = memHierarchy.getChildren();

			while (e.hasMoreElements())
			{
				// Every child element is parsed as a host; children for which RemoteHost.fromXml
				// returns null are dropped.
				RemoteHost h = RemoteHost.fromXml((XmlElement)e.nextElement());
				if ( h != null )
				{
					hosts.addElement(h);
				}
			} 
			
			return new Servers(hosts,poolSize);
		}
	}
	
	/**
	 * Sends one servlet request to a C++ server and copies its reply into the same request's
	 * output. The wire format is a request marker byte, a '!'-separated header line and the
	 * request body as chunks, followed by a reply status line and a chunked reply body.
	 */
	public void sendAndReceive(ServiceDescriptor desc, CATServletRequest aRequest) throws IOException
	{
		String appli=desc.getCppApplication();
		if ( appli == null )
			appli="UNDEFINED_APPLI";
		String instance="";
		String password=null;
		String credentials=SSOUtilities.getAuthenticationCredential();

		String sessionId=null;
		CATSession session = CATSession.getCurrentSession();
		if ( session != null )
			sessionId = (String)session.getProperty(httpSess);
		SSOKey key;
		// With fixed credentials the key uses an empty instance. Otherwise user, password and
		// instance come from SSOUtilities for the application, and a null instance aborts before
		// any connection is taken.
		if ( _user != null && _password != null )
			key = new SSOKey(appli,instance,_user,_password,credentials,sessionId);
		else
		{
			Object[] data = SSOUtilities.getCredentialsForApplication(appli,instance);
			if(instance == null || instance.length() == 0)
				instance = SSOUtilities.getInstanceName(data);
			if ( instance == null ) 
				throw new RuntimeException("No Application Instance available");
			String user = SSOUtilities.getValue(data,"User");
			password = SSOUtilities.getValue(data,"Password");
			key = new SSOKey(appli,instance,user,password,credentials,sessionId);
		}
		
		if ( _trace.isActivated() )
			_trace.println("Getting connection for "+key);
		
		// Is there a Pool for this user already ?
		IRemoteConnection handle = _pool.getRemoteConnection(key);
			
		if ( handle == null )
		{
			if ( _trace.isActivated() )
				_trace.println("no remote connection established");
			throw new RuntimeException("No remote server available");
		}
		
		// SSOKey equality ignores the token, so a pooled connection found for an equal key still
		// receives this key and its current token.
		handle.setSSOKey(key);
		
		try
		{
			if ( _trace.isActivated() )
				_trace.println("new remote connection established");
				
	    	if ( _trace.isActivated() )
	    		_trace.println("getting the input Stream");
			InputStream ips = handle.getInputStream();
	    	if ( _trace.isActivated() )
	    		_trace.println("getting the output Stream");
			OutputStream ops = handle.getOuputStream();
			// request marker
			ops.write(82);
			StringBuffer message = new StringBuffer();
			// The header line is "contentType!URI!serviceId\n": a "!" of a field is sent as %21
			message.append(String.valueOf(aRequest.getContentType()).replace("!", "%21")).append('!');
			message.append(aRequest.getRequestURI().replace("!", "%21")).append('!');
			message.append(desc.getId());
			// For example, content type "text/xml", URI "/svc!a" and service id "S1" give the line
			// "text/xml!/svc%21a!S1". A null content type is sent as "null", and getBytes uses the
			// platform default charset.
			message.append('\n');
			if ( _trace.isActivated() )
				_trace.println("controls "+handle.getName()+" "+message);
			ops.write(message.toString().getBytes());
			
			// write data
			InputStream iss			= aRequest.getInput();
			// The body is copied in 1024-byte blocks through a chunked stream, whose endOfStream
			// tells the server the body is complete.
			CATChunkedOutputStream cops= new CATChunkedOutputStream(ops);
			byte[] buffer			= new byte[1024];
			int nbRead				= 0;
			if ( _trace.isActivated() )
				_trace.println("Sending data to server...");
			while((nbRead=iss.read(buffer)) > 0)
			{
				cops.write(buffer, 0, nbRead);
			}
			cops.endOfStream();
			if ( _trace.isActivated() )
				_trace.println("... done");
	
			// Wait until the server responds
		    StringBuffer statusLine= new StringBuffer();
		    int c;
		    // The reply line is "status!contentType[!header...]"; a short or non-numeric line
		    // throws an unchecked exception, which drops the connection below.
		    while(((c=ips.read()) != -1) && (c != '\n'))
		    	statusLine.append((char) c);

		    // parse http status in status line
		    StringTokenizer strTok	= new StringTokenizer(statusLine.toString(), "!");
		    // For example, "500!text/plain!connection: close" gives status 500, content type
		    // text/plain and one header token; the first two tokens are required.
		    int statusCode			= Integer.parseInt(strTok.nextToken());
		    String contentType		= strTok.nextToken();
		    if ( _trace.isActivated() )
		    	_trace.println("Status "+statusCode+" contentType "+contentType);
		    aRequest.setContentType(contentType);
		    // A non-200 status is passed to sendError, but the reply body is still read and copied
		    // below, so the reply is fully consumed either way.
		    if ( statusCode != HttpURLConnection.HTTP_OK ) // HTTP_OK == 200
		    {			    	
		    	aRequest.sendError(statusCode);
		    }
		    
		    // check if connection should be kept alive
		    boolean keepAlive = true;
		    // Only a header equal to "connection: close", ignoring case, stops reuse; any other
		    // header is just traced.
		    while(strTok.hasMoreTokens()){
			    String header = strTok.nextToken();	
			    if ( _trace.isActivated() )
			    	_trace.println("header received "+header);
		    	if(header.equalsIgnoreCase("connection: close")){
		    		keepAlive = false;
		    		break;
		    	}
		    }

		    // Send data back to client
			OutputStream oss		= aRequest.getOutput();
			// The reply body is read as chunks until read returns 0 or less and is written
			// unchanged to the client.
			CATChunkedInputStream cips	= new CATChunkedInputStream(ips);
			buffer					= new byte[1024];
			int nbReplyRead				= 0;
			if ( _trace.isActivated() )
				_trace.println("Sending data to client...");
			while((nbReplyRead=cips.read(buffer)) > 0)
			{
				oss.write(buffer, 0, nbReplyRead);
			}
			if ( _trace.isActivated()  )
				_trace.println("... done");
			
			//release pooled connection
			if ( !keepAlive )
			{
			    // A closed connection is removed from the pool; otherwise it goes back under the
			    // same key for the next equal SSOKey.
			    _pool.deleteRemoteConnection(key,handle);
			}
			else
				_pool.putRemoteConnection(key,handle);
		}
		catch ( IOException ioex )
		{
		
			if ( _trace.isActivated() )
			{
				_trace.printStackTrace(ioex);
				_trace.println("deleting "+handle.getName());
			}
			
		    // The IOException is not rethrown: the connection is dropped and the method returns
		    // normally, leaving whatever was already written to the client.
		    _pool.deleteRemoteConnection(key,handle);
		 } // end catch
		catch ( RuntimeException rex )
		{
		    // an answer that cannot be read leaves the connection's state unknown too
		    _pool.deleteRemoteConnection(key,handle);
		    throw rex;
		}
	}
	/**
	 *   Added management protocol 
	 */
	public void setHostServer(String server)
	{
		_pool.setHostServer(server);
	}
	
}

package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.directory.CategorizationInfo;
import com.lanvebex.catjwsinfra.directory.IServiceDirectory;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Service manager base that picks one of two client transports per call and resolves services
 * through a directory set by a subclass or caller.
 */
abstract class CATServiceManagerBase extends CATServiceManager
{
	IServiceDirectory _directory;
	IWsClientTransport _dsTransport;
	IWsClientTransport _caaTransport;
	
    protected String _currentServiceDirectoryUri;
	
	CATServiceManagerBase()
	{
        try
        {
        	// The variable names are crossed: the SOAP class lands in _caaTransport and the bin
        	// class in _dsTransport, which is what getTransport relies on.
        	String caaImplClass = "com.lanvebex.catjwsinfra.transport.soap.IWsClientTransportDsSoapImpl";
        	String dsImplClass = "com.lanvebex.catjwsinfra.transport.bin.IWsClientTransportDsBinImpl";
        	// Both classes load by reflection, the bin one, the default, first: if the SOAP class
        	// fails, only its field stays null; if the bin class fails, both may stay null, so
        	// getTransport can return null.
        	Class cls = Class.forName(dsImplClass);
            _dsTransport = (IWsClientTransport)cls.newInstance();

            cls = Class.forName(caaImplClass);
            _caaTransport = (IWsClientTransport)cls.newInstance();
        }
        catch (Exception e)
        {
            if (mon.isTracing(1))
               mon.traceException("error instantiating SOAP transport", e);
        }
	}
    
    protected IServiceDirectory getServiceDirectory()
    {
        if (mon.isTracing(1))
            mon.traceText("CATServiceManagerBase.getServiceDirectory()");
        
    	// Stays null until setServiceDirectory is called; findServices and queryService would then
    	// fail with a NullPointerException.
    	return _directory;
    }

    protected void setServiceDirectory(IServiceDirectory directory)
    {
    	_directory = directory;
    }
    
    /**
     * Runs a query in the directory of services to get the references of
     * all services that match a user defined criteria.
     *<br>
     * If no service matches the user defined criteria, this method returns an
     * empty vector.
     * @param categorizedServices the category names mapped to the category values
     * that are used to qualify the requested service references.
     * @return a Vector of <code>CategorizedService</code> containing all
     * service references that match the requested categories.
     * This object does not contain information about the Interface. 
     * 
     */
	public Vector findServices(Hashtable categorizedServices)
	{
        // Returned empty, not null, when nothing matches or a CATServiceException is caught; other
        // exceptions, such as the missing session or variable ones below, still propagate.
        Vector vec = new Vector();

        try
        {
            CATSession session = CATSession.getCurrentSession();
            if (session == null)
                throw new RuntimeException("No current CATSession");
            
            CATEnvironment env = session.getEnv();
            if (env == null)
                throw new RuntimeException("No environment defined");
            
            // The directory URI is read again on every call and kept in the field as a side
            // effect.
            _currentServiceDirectoryUri = env.getValue(
                                          "CATJWSServiceDirectory",
                                          null);
            if (_currentServiceDirectoryUri == null)
                throw new RuntimeException("CATJWSServiceDirectory variable not defined");

            // A null map throws a NullPointerException here, before any query; keys and values
            // must be Strings or the casts below fail.
            CategorizationInfo[] serviceInfo = new CategorizationInfo[categorizedServices.size()];

            int i = 0;
            Enumeration e = categorizedServices.keys();
            while (e.hasMoreElements())
            {
                serviceInfo[i] = new CategorizationInfo();
                serviceInfo[i].setName((String)e.nextElement());
                serviceInfo[i].setValue((String)categorizedServices.get(serviceInfo[i].getName()));
                i++;
            }
            
            ServiceInfo[] services = getServiceDirectory().queryServices(serviceInfo);

            if (services != null)
            {
                for (i=0; i < services.length; i++)
                {
                    // Null entries from the directory are skipped rather than wrapped.
                    if (services[i] != null)
                        vec.addElement(new CategorizedService(services[i]));
                }
            }
        }
        catch (CATServiceException se)
        {
            if (mon.isTracing(1))
                mon.traceException("", se);
        }

        return vec;
	}

    /**
     * Queries the particular description of a service, given its reference.<br>
     *
     * @param serviceId the identifier of the service whose properties
     * are requested.
     * @return a dynamic <code>GenericRemoteProxy</code> object to access the
     * service, as well as an <code>InterfaceDescriptor</code>,
     * or <code>null</code> if the service cannot be found.
     * 
     */
    Object[] queryService(String serviceId)
    {
    	// si on a une url (servant de prefixe au booking) on enleve le prefix
    	// pour ne conserver que "urn:CATAfrPerson:MngrServer:...."
        if (mon.isTracing(1))
            mon.traceText("CATServiceManagerBase.queryService("  + serviceId + ")");
        
        String servid = getServiceId(serviceId);
        
       
        Object[] result = null;
        
        try
        {
        	ServiceInfo info = getServiceDirectory().queryService(servid);
			if (info == null)
				return null;

			String id = info.getInterface().getInterfaceId();
			InterfaceDescriptor descriptor = InterfaceDescriptor.getDescriptor(id);
            if (descriptor == null)
            {
                throw new ConfigurationException(
                    "Unable to find .xmlid file for interface id: " + id);
            }

            //
            // Create a URL for the service endpoint
            //
            String endpoint = null	;
            if (serviceId.startsWith("http://"))
            {
            	// The same split as getServiceId's
            	int urnIdx = serviceId.indexOf("urn:");            	
            	String root = serviceId.substring(0, urnIdx);
            	String idUrn = servid.replace(':', '!');
            	endpoint = root + idUrn;
            }
            else 
            {
            	endpoint = info.getAccessPoint();
            }
            
            if (mon.isTracing(1))
                mon.traceText("Service endpoint: " + endpoint);
            
            //
            // Create a dynamic proxy for the service
            //
            result = new Object[2];
            // Any failure here or above, including the ConfigurationException, is traced and turns
            // into a null result (reset in the catch).
            result[0] = GenericRemoteProxy.createProxy(descriptor, endpoint, getTransport());


            //
            // Return the interface descriptor
            //
            result[1] = descriptor;
        }
        catch (Exception e)
        {
            if (mon.isTracing(1))
                mon.traceException("", e);
            result = null;
        }
        // Null means the service was not found or could not be built; otherwise it holds the proxy
        // and the descriptor, in that order.
        return result;
    }
     
    final protected IWsClientTransport getTransport()
    {
    	IWsClientTransport transport;
    	// This is read at each call, so changing the system property switches transports for later
    	// proxies without a restart.
    	if ("true".equalsIgnoreCase(System.getProperty("CATJWS_TRANSPORT_SOAP")))
    		transport = _caaTransport;
    	else
    		transport = _dsTransport;
    	
    	return transport;
    }

    // recupere la partie "urn:TheServer:...." d'une chaine du genre "http://host.example:8084/...urn:TheServer:...."
    // pour construire l'objet Service.
    final protected String getServiceId(String proxyId)
    {
    	String pId = null;
    	// Without "urn:" in an http id, indexOf gives -1 and substring throws
    	// StringIndexOutOfBoundsException.
    	if (proxyId.startsWith("http://"))
    	{
    		int urnIdx = proxyId.indexOf("urn:");        	
    		pId = proxyId.substring(urnIdx);
    	}
    	else
    	{
    		pId = proxyId;
    	}
    	return pId;
    }
}

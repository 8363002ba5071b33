package com.lanvebex.catjwsinfra;

import com.lanvebex.catjwsinfra.directory.CategorizationInfo;
import com.lanvebex.catjwsinfra.directory.IServiceDirectory;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for the Client and Server Service Managers. Contains
 * method implementations which are common to both implementations.
 * @hidden
 */

abstract class CATServiceManagerBase extends CATServiceManager {

    /**
     * Instance of the CATServiceDirectory
     * @hidden
     */
    IServiceDirectory _directory;

    /**
     * Client transports: binary (default) and SOAP.
     * @hidden
     */
    IWsClientTransport _dsTransport, _caaTransport;

    /**
     * Instance of the CATServiceManagerBase.
     * @hidden
     */
    CATServiceManagerBase() {
        // Both transports are created in one try block, so if loading the SOAP class fails, the
        // binary transport is never created either. Both fields then stay null and getTransport()
        // hands back null.
        try {
            _caaTransport = (IWsClientTransport)(Class.forName("com.lanvebex.catjwsinfra.transport.soap.IWsClientTransportDsSoapImpl").newInstance());
            _dsTransport =(IWsClientTransport) (Class.forName("com.lanvebex.catjwsinfra.transport.bin.IWsClientTransportDsBinImpl").newInstance());
        } catch (Exception e) {
            // The failure is only traced, never rethrown, so construction always succeeds, even
            // with no usable transport.
            if (mon.isTracing(1)) {
                String msg = "error instantiating SOAP transport";
                mon.traceException(msg, e);
            }
        }
    }

    /**
     * Returns the CATServiceDirectory. Remember to check {@link #init init} 
     * method for specificities concerning this object.
     * @return the CATServiceDirectory
     * @hidden
     */
    protected IServiceDirectory getServiceDirectory() {
        return _directory;
    }

    /**
     * Sets the CATServiceDirectory. Remember to check {@link #init init} 
     * method for specificities concerning this object.
     * @param directory the CATServiceDirectory
     * @hidden
     */
    protected void setServiceDirectory(IServiceDirectory directory) {
        _directory = directory;
    }

    /**
     * Returns all web services that match the given <b>attributes</b>.
     * @param attributes A key set of service attributes
     * @return A list of services which match given attributes
     * @hidden
     */
    public Vector findServices(Hashtable attributes) {

        Vector retValue = new Vector();

        try {
            // The array is sized from attributes.size() before the loop fills it, so entries and
            // count match only if the table is not changed during the walk. A null table throws
            // NullPointerException, which the catch below does not handle.
            CategorizationInfo[] attrs = new CategorizationInfo[attributes.size()];
            Enumeration keys = attributes.keys();
            int idx = 0;
            while (keys.hasMoreElements()) {
                attrs[idx] = new CategorizationInfo();
                attrs[idx].setName((String) keys.nextElement());
                // Keys and values are cast to String, so a table holding other types fails here
                // with ClassCastException.
                attrs[idx].setValue((String) attributes.get(attrs[idx].getName()));
                idx++;
            }

            // An empty attribute table still sends a zero-length array to the directory.
            ServiceInfo[] svcs = getServiceDirectory().queryServices(attrs);
            if (svcs != null) {
                for (int i = 0; i < svcs.length; i++) {
                    if (svcs[i] != null) {
                        retValue.addElement(new CategorizedService(svcs[i]));
                    }
                }
            }

        } catch (CATServiceException e) {
            if (mon.isTracing(1)) {
                mon.traceException("", e);
            }
        }

        // Never null: a failed or empty lookup both give an empty Vector.
        return retValue;

    }

    /**
     * Gets the proxy for the web  service corresponding to the 
     * given <b>serviceId</b> if available. 
     * @param serviceId Id of the service
     * @return An Object whose two first fields in the returned array are:
     *    - an object that represents the service to invoke,
     *    - an InterfaceDescriptor object that abstracts the value taken by  
     *      the service interface ID. 
     * @hidden
     */
    Object[] queryService(String serviceId) {

        if (mon.isTracing(1)) {
            mon.traceText("CATServiceManagerBase.findService(" + serviceId + ")");
        }

        // Stays null when the directory does not know the id or any step throws; callers must
        // check for null.
        Object[] retValue = null;
        try {
            ServiceInfo serviceInfo = getServiceDirectory().queryService(serviceId);
            String itfId;
            if (serviceInfo != null) {
                itfId = serviceInfo.getInterface().getInterfaceId();
                InterfaceDescriptor itfDescriptor = InterfaceDescriptor.getDescriptor(itfId);
                // A directory entry with no matching interface descriptor is turned into an
                // exception. The catch below swallows it, so the caller just sees null.
                if (null == itfDescriptor)
                    throw new ConfigurationException("Unable to find .xmlid file for interface id: " + itfId);
                Object val = GenericRemoteProxy.createProxy(itfDescriptor, serviceInfo.getAccessPoint(), getTransport());
                retValue = new Object[] { val, itfDescriptor };
            }
        } catch (Exception e) {
            if (mon.isTracing(1)) {
                mon.traceException("", e);
            }
        }
        return retValue;
    }

    /**
     * Returns the transport interface that's used by the remote proxies and stubs
     * to communicate with the server.
     * 
     * @return the transport interface
     * @hidden
     */
    final protected IWsClientTransport getTransport() {
        // The system property is read on every call, so switching transports at runtime takes
        // effect on the next proxy created. Any value other than "true" (in any case) selects
        // binary.
        if ("true".equalsIgnoreCase(System.getProperty("CATJWS_TRANSPORT_SOAP"))){
            return _caaTransport;
        } else {
            return _dsTransport;
        }
    }

}

/*
 * Resolves service ids to proxies and interface descriptors on the client, caching both by id.
 * findService first checks the proxy cache. It then special-cases the directory service. Otherwise
 * it instantiates client-run services through CppServerBridge, or asks the inherited queryService
 * for remote ones. getInterface calls findService when no descriptor is cached. The directory
 * proxy is built lazily and held in the inherited _directory field, which reset leaves untouched.
 */
package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.catjwsicppdispatcher.CppServerBridge;
import com.lanvebex.catjwsinfra.directory.IServiceDirectory;

import java.util.HashMap;
import java.util.Map;

/**
 * @hidden
 */
public class CATServiceManagerClient extends CATServiceManagerBase {

    /**
     * Filled together with _serviceIdToItfDescriptor and only on a successful lookup, so the two
     * maps hold the same ids.
     */
    private Map _serviceIdToProxy;
    private Map _serviceIdToItfDescriptor;

    protected CATServiceManagerClient(){
        if (mon.isTracing(1)) {
            mon.traceText("CATServiceManagerClient()");
        }
        _serviceIdToProxy = new HashMap();
        _serviceIdToItfDescriptor = new HashMap();
    }

    /**
     * Returns the CATServiceDirectory. For the Object obtained to be usable in 
     * a standalone interactive client, the service directory url should be
     * in the "CATJWSServiceDirectory" environment variable.
     * @hidden
     */
    protected IServiceDirectory getServiceDirectory() {
        // Built once; each of the missing session, environment or variable cases throws a
        // RuntimeException instead of returning null.
        if (super._directory == null) {
            CATSession oSession = CATSession.getCurrentSession();
            if (oSession == null) throw new RuntimeException("no current CATSession");
            CATEnvironment oEnv = oSession.getEnv();
            if (oEnv == null) throw new RuntimeException("no environment defined");
            String svcDirURL = oEnv.getValue("CATJWSServiceDirectory", null);
            if (svcDirURL == null) throw new RuntimeException("CATJWSServiceDirectory variable not defined");
            try {
                InterfaceDescriptor itfDesc = new InterfaceDescriptor("CATServiceDirectory", (serviceDirectoryClass==null?(serviceDirectoryClass=loadClass("com.lanvebex.catjwsinfra.directory.IServiceDirectory")):serviceDirectoryClass).getName(), null, null, null);
                super._directory = (IServiceDirectory)GenericRemoteProxy.createProxy(itfDesc, svcDirURL + "/servicerouter?service=CATServiceDirectory", getTransport());
            } catch (ConfigurationException e) {
                if (mon.isTracing(1))
                    mon.traceException("", e);
                throw new RuntimeException("java interface not loaded");
            }
        }
        return super._directory;
    }

    /**
     * @hidden
     */
    public Object findService(String serviceId) {

        if (mon.isTracing(1)) {
            mon.traceText("CATServiceManagerClient.findService(" + serviceId + ")");
        }

        Object retValue = null;

        retValue = _serviceIdToProxy.get(serviceId);
        if (retValue != null) {
            if (mon.isTracing(1)) {
                mon.traceText(" -- Using cached proxy");
            }
            return retValue;
        }
        // The directory proxy is never put in the id maps, so getInterface("CATServiceDirectory")
        // returns null.
        if ("CATServiceDirectory".equals(serviceId)) return getServiceDirectory();
        ServiceDescriptor sdSvc = ServiceDescriptor.getDescriptorById(serviceId);
        if (mon.isTracing(1)) {
            if (sdSvc == null)
                mon.traceText(" -- No descriptor found for service");
            else
                mon.traceText(" -- Creating proxy with descriptor: " + sdSvc.getPath());
        }
        // A missing descriptor also falls through to the remote query.
        if (sdSvc != null && sdSvc.runsOnClient()) {
            try {
                retValue = CppServerBridge.getInstance().instantiateService(sdSvc);
                _serviceIdToProxy.put(serviceId, retValue);
                _serviceIdToItfDescriptor.put(serviceId, sdSvc.getInterfaceDescriptor());
            } catch (Exception e) {
                if (mon.isTracing(1)) {
                    mon.traceException("", e);
                }
                // Nothing is cached on failure, so the next call retries the instantiation.
                return null;
            }
        } else {
            Object[] retVals = super.queryService(serviceId);
            // Element 0 is the proxy and element 1 its interface descriptor; a null result caches
            // nothing and returns null.
            if (retVals != null) {
                _serviceIdToProxy.put(serviceId, retVals[0]);
                _serviceIdToItfDescriptor.put(serviceId, retVals[1]);
                retValue = retVals[0];
            }
        }

        return retValue;
    }

    /**
     * @hidden
     */
    public Object getInterface(String serviceId) {
        // An id whose lookup fails never gets an entry, so each call repeats findService.
        if (!_serviceIdToItfDescriptor.containsKey(serviceId))
            findService(serviceId);
        return _serviceIdToItfDescriptor.get(serviceId);
    }

    /**
     * @hidden
     */
    public void reset() {
        _serviceIdToProxy.clear();
        _serviceIdToItfDescriptor.clear();
    }
    static Class serviceDirectoryClass;
    /**
     * @hidden
     */
    static Class loadClass(String name) {
        // Turns the checked exception into an Error so the caller need not declare it.
        try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}

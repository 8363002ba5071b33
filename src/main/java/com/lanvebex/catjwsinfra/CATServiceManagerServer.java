package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.CATAlarmManager;
import com.lanvebex.catjsystem.CATIAlarmListener;
import com.lanvebex.catjsystem.CATServletManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsytransaction.CATTransactionException;
import com.lanvebex.catjsystem.catjsytransaction.CATTransactionId;
import com.lanvebex.catjsystem.catjsytransaction.CATTransactionListener;
import com.lanvebex.catjsystem.catjsytransaction.CATTransactionManager;
import com.lanvebex.catjwsinfra.catjwsipool.Pool;
import com.lanvebex.catjwsinfra.catjwsipool.PoolManager;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;

import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * @hidden
 */
public class CATServiceManagerServer extends CATServiceManagerBase {

    private Map _serviceIdToPool = new HashMap();
    private Map _serviceIdToProxy = new HashMap();
    private Map _serviceIdToItfDescriptor = new HashMap();
    // keep services that have been got during a transaction
    private Map _txToServices = new Hashtable();

    protected CATServiceManagerServer() {
    }

    protected void init() {
        try {
            // If the InternalServiceManager startup fails, any call to
            // a directory-based service will fail.
            InternalServiceManager.initializeServiceDirectory(CATSession.getCurrentSession());
        } catch (Throwable e) {
            if (mon.isTracing(1))
                mon.traceException("error init", e);
        }

    }

    public Object findService(String serviceId) {
        // By default, a Java service deployed on this server is used in-process instead of through
        // a remote proxy.
        return findService(serviceId, true);
    }

    /**
     * @hidden
     */
    public Object findService(String serviceId, boolean preferLocalImplementation) {

        if (mon.isTracing(1)) {
            mon.traceText("findService(" + serviceId + ")");
            // This assumes a current session while tracing is on; with no session it throws
            // NullPointerException.
            mon.traceText("Service asked through " + CATSession.getCurrentSession().getProperty("HTTP.Server"));
        }
        Object retValue = null;
        // Is the service already instantiated?
        retValue = _serviceIdToProxy.get(serviceId);
        // If yes, return immediately.
        // No pooling is implemented for non-Java services.
        if (retValue != null) {
            if (mon.isTracing(1))
                mon.traceText("Using cached proxy");
        } else {
            // Else check if service is Java and file is defined
            ServiceDescriptor sdSvc = ServiceDescriptor.getDescriptorById(serviceId);
            // Local instantiation needs a Java descriptor. When preferLocalImplementation is
            // false, any Java service is run in-process without checking where it is deployed.
            if (sdSvc != null && sdSvc.getLanguage().equals(ServiceDescriptor.Language.JAVA_LANGUAGE)
                    && (!preferLocalImplementation || runsInThisServer(sdSvc))) {
                // if yes, instantiate a new service and register it
                if (mon.isTracing(1))
                    mon.traceText("Service is running locally");

                // detect if we are inside a Transaction scope
                CATTransactionId currentTxId = null;
                CATTransactionManager txManager = CATTransactionManager.getInstance();
                if (txManager != null) {
                    try {
                        currentTxId = txManager.getTransactionId();
                    } catch (com.lanvebex.catjsystem.catjsytransaction.CATTransactionException e) {
                        e.printStackTrace();
                    }
                }
                // Inside a transaction, each service id maps to one pooled instance. Every
                // findService in that transaction returns the same object, and the listener gives
                // it back to the pool when the transaction ends.
                if (currentTxId != null) { // we are within a Transaction,
                    // we are handling the case of services that are
                    // running locally. So the service objects are
                    // returned back to their servicePool at the end
                    // of the transaction
                    // to avoid keeping them in Map
                    if (mon.isTracing(1))
                        mon.traceText("Service is asked within a transaction scope");
                    Map servicesFoundInThisTxScope = (Map) _txToServices.get(currentTxId);
                    if (servicesFoundInThisTxScope == null) {
                        servicesFoundInThisTxScope = new HashMap();
                        // The map and its listener are registered only once per transaction, on
                        // the first lookup. If registration fails, the objects stay out of their
                        // pool.
                        _txToServices.put(currentTxId, servicesFoundInThisTxScope);
                        // register a Transaction Listener on this Transaction
                        // to be notified about the Transaction completion
                        ServiceTxListener txService = new ServiceTxListener(currentTxId);
                        try {
                            txManager.registerTransactionListener(txService);
                        } catch (com.lanvebex.catjsystem.catjsytransaction.CATTransactionException e) {
                            e.printStackTrace();
                        }

                    }
                    // retrieve the serviceObject that may already have
                    // been found in the pool on a previous findService
                    // during the Tx scope
                    retValue = servicesFoundInThisTxScope.get(serviceId);
                } else if (mon.isTracing(1)) {
                    mon.traceText("Service is asked outside a transaction scope");
                }
                if (retValue == null) { // the service object was not found
                    // in the transaction scope...
                    Pool servicePool = (Pool) _serviceIdToPool.get(serviceId);

                    if (servicePool == null) {
                        ServiceFactory sf = new ServiceFactory(sdSvc);
                        PoolManager pm = PoolManager.getInstance();
                        // One pool is created lazily per service id, sized by the descriptor.
                        // Outside a transaction, objects taken from it are never handed back by
                        // this class.
                        servicePool = pm.createPool(sdSvc.getPoolSize(), sf);
                        _serviceIdToPool.put(serviceId, servicePool);
                    }
                    retValue = servicePool.get();
                    // a service has been taken from the pool
                    // if we are in a Tx scope, take note of which
                    // service has been provided for this transaction scope
                    if (retValue != null && currentTxId != null) {
                        ((Map) _txToServices.get(currentTxId)).put(serviceId, retValue);
                    }
                }
            } else { // Else check if service is provided remotely
                // if yes, build the proxy or stub for it and register it
                if (mon.isTracing(1)) {
                    mon.traceText("Service is remotely defined");
                }

                Object[] retVals = super.queryService(serviceId);
                if (retVals != null) {
                    retValue = retVals[0];
                    // Only non-Java remote proxies are cached. A Java service found remotely is
                    // looked up again next time, because it might later be served locally.
                    if (sdSvc == null
                            || !sdSvc.getLanguage().equals(ServiceDescriptor.Language.JAVA_LANGUAGE))
                        _serviceIdToProxy.put(serviceId, retValue);
                    _serviceIdToItfDescriptor.put(serviceId, retVals[1]);
                }
            }
        }
        return retValue;

    }

    /**
     * @hidden
     */
    private class ServiceTxListener implements CATTransactionListener {
        private CATTransactionId _associatedTx;

        /**
         * @hidden
         */
        public ServiceTxListener(CATTransactionId associatedTx) {
            _associatedTx = associatedTx;
        }

        /**
         * Called after the transaction is ended.
         * At this moment, all service objects that were picked from  a service pool
         * during the transaction scope can be returned back to the pool.
         * @param txState state of the transaction at the end
         * @hidden
         */
        public void afterCompletion(int txState) {
            if (mon.isTracing(1))
                mon.traceText("Transaction finished, return services to pools");
            // return the services to their service pool
            Map servicesToReturn = (Map) _txToServices.get(_associatedTx);
            // Each recorded object goes back to the pool for its id. Entries whose pool is unknown
            // are dropped.
            if (servicesToReturn != null) {
                Set setEntries = servicesToReturn.entrySet();
                Iterator itEntries = setEntries.iterator();
                while (itEntries.hasNext()) {
                    Map.Entry oneEntry = (Map.Entry) itEntries.next();
                    String aServiceId = (String) oneEntry.getKey();
                    Object aServiceProxy = oneEntry.getValue();
                    Pool servicePool = (Pool) _serviceIdToPool.get(aServiceId);
                    if (servicePool != null && aServiceProxy != null) {
                        servicePool.put(aServiceProxy);
                    }
                }
            }
            // remove entries from the service manager for this transaction
            _txToServices.remove(_associatedTx);
            _associatedTx = null;
        }

        /**
         * Called before the transaction ends.
         * @hidden
         */
        public void beforeCompletion() {
        }

    }

    /**
     * @hidden
     */
    public Object getInterface(String serviceId) {
        if (!_serviceIdToItfDescriptor.containsKey(serviceId))
            findService(serviceId);
        return _serviceIdToItfDescriptor.get(serviceId);
    }

    // check whether this service is local to the server
    private boolean runsInThisServer(ServiceDescriptor sdSvc) {
        try {
            // With no directory variable, every service is treated as local. Any failure while
            // reading it (for example, no session) also counts as local.
            String svcDirURL = CATSession.getCurrentSession().getEnv().getValue("CATJWSServiceDirectory", null);
            if (null == svcDirURL)
                return true; // no service directory defined where all service are running locally
        } catch (Throwable t) { // if we do not know (very early stage, e.g., no current session...), we consider the service is running in this server
            return true;
        }

        Boolean bRunsInThisServer = _runsInThisServerCache.get(sdSvc);
        // Only cached true values short-circuit. A cached false is computed again, but the new
        // result overwrites it.
        if (bRunsInThisServer != null && bRunsInThisServer.booleanValue())
            return true;
        // Defaults to local when the directory has no entry or the comparison throws.
        boolean retValue = true;
        try {
            // This reads _directory directly, not through getServiceDirectory(), so it depends on
            // init() having set it.
            ServiceInfo dsi = super._directory.queryService(sdSvc.getId());
            if (dsi != null) {
                CATSession session = CATSession.getCurrentSession();
                String thisServerName = (String) session.getProperty("HTTP.Server");
                String contextPath = (String) session.getProperty("HTTP.ContextPath");
                URL serviceURL = new URL(dsi.getAccessPoint());
                // Builds the URL this server would publish for the id. Colons in the id become
                // '!', so that it compares equal to the access point the directory stores.
                URL thisURL = new URL(thisServerName + contextPath + "/servicerouter?service=" + sdSvc.getId().replace(':', '!'));
                // the most simple equals() may not work all the time:
                // the server name may appear with a domain suffix on one side and without it on the other
                if (serviceURL.equals(thisURL))
                    return true;
                if (mon.isTracing(1)) {
                    mon.traceText("getBusinessService() serviceURL " + serviceURL + " thisURL " + thisURL);
                    if (!serviceURL.getProtocol().equals(thisURL.getProtocol()))
                        mon.traceText("different protocol");
                    if (!serviceURL.getHost().equals(thisURL.getHost()))
                        mon.traceText("different host");
                    if (serviceURL.getPort() != thisURL.getPort())
                        mon.traceText("different port");
                    if (!serviceURL.getFile().equals(thisURL.getFile()))
                        mon.traceText("different file");
                }
                String serviceURLFile = serviceURL.getFile();
                // A different path means another application or context, so the service is remote
                // regardless of host.
                if (!serviceURLFile.equals(thisURL.getFile())) {
                    // same service id but different context path, so a different application and/or server
                    retValue = false;
                } else {
                    // same file: the service is local if the host part is an alias of this server
                    String serviceURLExt = serviceURL.toExternalForm();
                    String http = serviceURLExt.substring(0, serviceURLExt.indexOf(serviceURLFile));
                    retValue = CATServletManager.isHostAlias(http);
                }
            }
        } catch (Throwable t) {
            if (mon.isTracing(1))
                mon.traceException("Unexpected error", t);
        }
        _runsInThisServerCache.put(sdSvc, retValue ? Boolean.TRUE : Boolean.FALSE);
        return retValue;
    } // end runsInThisServer()
    /**
     * @hidden
     */
    private static class DescriptorCache implements CATIAlarmListener {
        /**
         * The cache is static and shared by all instances. It is a plain HashMap with no
         * synchronization.
         */
        private static Map _cache = new HashMap();
        /**
         * One hour in milliseconds (3600000 ms).
         */
        private static final long TIMEOUT = 3600000;

        /**
         * @hidden
         */
        public void alarm() {
            // Each alarm clears the whole cache and schedules the next one, so local/remote
            // decisions are recomputed at most an hour later.
            _cache.clear();
            CATAlarmManager mgr = CATAlarmManager.getInstance();
            mgr.create(TIMEOUT, this);
        }

        /**
         * @hidden
         */
        public Boolean get(ServiceDescriptor key) {
            return (Boolean) _cache.get(key);
        }

        /**
         * @hidden
         */
        public void put(ServiceDescriptor key, Boolean value) {
            _cache.put(key, value);
        }
    } // end DescriptorCache
    /**
     * @hidden
     */
    private static DescriptorCache _runsInThisServerCache;

    static {
        _runsInThisServerCache = new DescriptorCache();
        // Calling alarm() here starts the hourly clearing cycle when the class is loaded.
        _runsInThisServerCache.alarm();
    }
}

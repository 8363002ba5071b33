/*
 * Keeps an in-memory service directory in a static map keyed by service id, so every instance
 * reads and changes the same entries. A static lock flag starts set, and while it is set
 * `addServices` and `removeServices` throw; `unlock` must run before any change. Every read and
 * write of the map runs inside a block synchronized on that map.
 */
package com.lanvebex.catjwsinfra.directory.impl;

import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.directory.CategorizationInfo;
import com.lanvebex.catjwsinfra.directory.IServiceDirectory;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local Registry Implementation.
 */
public class LocalServiceDirectory implements IServiceDirectory {

    private static Map serviceId2serviceInfo = new HashMap();
    /**
     * Static, so `lock` or `unlock` on any instance affects every instance.
     */
    private static boolean _locked = true;

    public void addServices(ServiceInfo[] services) throws CATServiceException {
        if (_locked) {
            throw new CATServiceException(new IllegalStateException("LocalServiceDirectory may not be changed"));
        }
        synchronized (serviceId2serviceInfo) {
            // A null array adds nothing; a repeated id replaces the earlier entry, so the last one
            // given wins.
            if (services != null) {
                for (int i = 0; i < services.length; i++) {
                    serviceId2serviceInfo.put(services[i].getServiceId(), services[i]);
                }
            }
        }
    }

    public ServiceInfo queryService(String serviceId) throws CATServiceException {
        // Returns null for an unknown id.
        synchronized (serviceId2serviceInfo) {
            return (ServiceInfo) serviceId2serviceInfo.get(serviceId);
        }
    }

    /**
     * Returns the services having every requested categorization.
     */
    public ServiceInfo[] queryServices(CategorizationInfo categoryInfos[]) throws CATServiceException {
        synchronized (serviceId2serviceInfo) {
            List list = new ArrayList();
            ServiceInfo info = null;
            for (String element : (Set<String>) serviceId2serviceInfo.keySet()) {
                info = (ServiceInfo) serviceId2serviceInfo.get(element);
                CategorizationInfo[] cats = info.getCategorization();
                // Starts true so that an empty request array selects every service.
                boolean select = true;
                for (int i = 0; i < categoryInfos.length; i++) {
                    // Each requested pair must match one of the service's pairs by both name and
                    // value. Example: request {(a,1),(b,2)} against a service holding only (a,1)
                    // matches at i=0, fails at i=1, and the service is left out.
                    select = false;
                    for (int j = 0; j < cats.length; j++) {
                        if (cats[j].getName().equals(categoryInfos[i].getName())
                                && cats[j].getValue().equals(categoryInfos[i].getValue())) {
                            select = true;
                            break;
                        }
                    }
                    if (!select)
                        break;
                }
                if (select)
                    list.add(info);
            }

            // Returns an empty array, never null, when nothing matches.
            ServiceInfo ret[] = new ServiceInfo[list.size()];

            list.toArray(ret);
            return ret;
        }
    }

    public void removeServices(String[] serviceIds) throws CATServiceException {
        if (_locked) {
            throw new CATServiceException(new IllegalStateException("LocalServiceDirectory may not be changed"));
        }
        synchronized (serviceId2serviceInfo) {
            for (int i = 0; i < serviceIds.length; i++) {
                // An id that is not registered is ignored.
                serviceId2serviceInfo.remove(serviceIds[i]);
            }

        }
    }

    public void unlock() {
        _locked = false;
    }

    public void lock() {
        _locked = true;
    }
}

package com.lanvebex.catjwsinfra;

import com.lanvebex.catjwsinfra.directory.CategorizationInfo;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;

import java.util.Hashtable;

/**
 * Represents a BusinessService with its list of attributes.
 * 
 * @see CATServiceManager#findServices(Hashtable)
 */

public class CategorizedService {

    private ServiceInfo _service;

    CategorizedService(ServiceInfo service) {
        _service = service;
    }

    /**
     * Returns the service identifier.
     * 
     * @return the service identifier
     */
    public String getId() {
        return _service.getServiceId();
    }

    /**
     * Returns the proxy for the service
     * 
     * The proxy can only actually work within the J2EE environment. This is
     * reserved for internal dispatching code needs.
     * 
     * @return a proxy for the service
     */
    public Object getProxy() {
        // A new lookup goes through the global manager on each call; any caching depends on that
        // manager.
        return CATServiceManager.getInstance().findService(_service.getServiceId());
    }

    /**
     * Returns the categories of the service as name/value pairs.
     * 
     * @return the service categories
     */
    public Hashtable getCategories() {
        Hashtable retValue = new Hashtable();

        CategorizationInfo[] attr = _service.getCategorization();
        if (attr != null) {
            for (int i = 0; i < attr.length; i++) {
                // Null entries are skipped. Hashtable rejects null names or values with
                // NullPointerException.
                if (attr[i] != null)
                    retValue.put(attr[i].getName(), attr[i].getValue());
            }
        }
        return retValue;

    }

    /**
     * Converts a service in a human readable form.
     * 
     * @return the service listing with its attributes
     */
    public String toString() {
        // Builds the category table again on every call.
        return "[CategorizedService: " + getId() + " " + getCategories() + "]";
    }

}

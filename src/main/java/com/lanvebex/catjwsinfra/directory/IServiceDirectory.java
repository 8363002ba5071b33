package com.lanvebex.catjwsinfra.directory;

import com.lanvebex.catjwsinfra.CATServiceException;

/**
 * The directory of services: where each service is served, its interface and its categories.
 */
public interface IServiceDirectory
{
    /**
     * Registers the services.
     */
    void addServices(ServiceInfo[] services) throws CATServiceException;

    /**
     * Returns the service of the given identifier, or null.
     */
    ServiceInfo queryService(String serviceId) throws CATServiceException;

    /**
     * Returns the services having every given categorization; all of them for none.
     */
    ServiceInfo[] queryServices(CategorizationInfo[] categorizations) throws CATServiceException;

    /**
     * Unregisters the services of the given identifiers.
     */
    void removeServices(String[] serviceIds) throws CATServiceException;
}

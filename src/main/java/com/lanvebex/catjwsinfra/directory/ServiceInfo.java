/*
 * Mutable bean for one service of the directory, with a no-argument constructor and a getter and
 * setter for each field; every field is null until it is set.
 */
package com.lanvebex.catjwsinfra.directory;

/**
 * A service of the directory: its identifier, description, access point, interface and
 * categories.
 */
public class ServiceInfo
{
    private String _serviceId;
    private String _description;
    private String _accessPoint;
    /**
     * The interface the service exposes, stored as given.
     */
    private InterfaceInfo _interface;
    /**
     * One entry per category of the service.
     */
    private CategorizationInfo[] _categorization;

    public ServiceInfo()
    {
    }

    public String getServiceId()
    {
        return _serviceId;
    }

    public void setServiceId(String serviceId)
    {
        _serviceId = serviceId;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public String getAccessPoint()
    {
        return _accessPoint;
    }

    public void setAccessPoint(String accessPoint)
    {
        _accessPoint = accessPoint;
    }

    public InterfaceInfo getInterface()
    {
        return _interface;
    }

    public void setInterface(InterfaceInfo itf)
    {
        _interface = itf;
    }

    /**
     * The array itself is returned, not a copy, so a caller's changes to its entries show in this
     * service.
     */
    public CategorizationInfo[] getCategorization()
    {
        return _categorization;
    }

    public void setCategorization(CategorizationInfo[] categorization)
    {
        // The caller's array is stored without a copy.
        _categorization = categorization;
    }
}

package com.lanvebex.catjwsinfra.uddi.model;

/**
 * The binding template of a business service in the UDDI registry: the portType tModel it
 * implements and the overview URL of its instance details (the WSDL document of the implementation).
 */
public class BindingTemplateInfo {

    /**
     * Immutable: both values are set once in the constructor.
     */
    private final String _portTypeTModelKey;
    private final String _wsdlImplOverviewUrl;

    /**
     * @param portTypeTModelKey the key of the portType tModel among its tModel instances, or null
     * @param wsdlImplOverviewUrl the overview URL of its tModel instances, or null
     */
    public BindingTemplateInfo(String portTypeTModelKey, String wsdlImplOverviewUrl) {
        // Either value may be null; nothing here checks them, so readers of the getters must.
        _portTypeTModelKey = portTypeTModelKey;
        _wsdlImplOverviewUrl = wsdlImplOverviewUrl;
    }

    public String getPortTypeTModelKey() {
        return _portTypeTModelKey;
    }

    public String getWsdlImplOverviewUrl() {
        return _wsdlImplOverviewUrl;
    }
}

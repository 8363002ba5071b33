package com.lanvebex.catjwsinfra.uddi.model;

/**
 * A business service in the UDDI registry, with its (first) binding template.
 */
public class BusinessServiceInfo {

    /**
     * Immutable: all values are set once in the constructor.
     */
    private final String _serviceKey;
    private final String _serviceName;
    private final BindingTemplateInfo _bindingTemplateInfo;

    /**
     * @param serviceKey the service key
     * @param serviceName the (default) name of the service
     * @param bindingTemplateInfo its binding template, or null when it has none
     */
    public BusinessServiceInfo(String serviceKey, String serviceName, BindingTemplateInfo bindingTemplateInfo) {
        _serviceKey = serviceKey;
        _serviceName = serviceName;
        _bindingTemplateInfo = bindingTemplateInfo;
    }

    public String getServiceKey() {
        return _serviceKey;
    }

    public String getServiceName() {
        return _serviceName;
    }

    public BindingTemplateInfo getBindingTemplateInfo() {
        return _bindingTemplateInfo;
    }

    /**
     * @return the WSDL document of the implementation (the overview URL of its binding template), or null
     */
    public String getWsdlImplOverviewUrl() {
        // Null both when there is no binding template and when the template has no overview URL.
        // Callers cannot tell the two cases apart from this value.
        return _bindingTemplateInfo != null ? _bindingTemplateInfo.getWsdlImplOverviewUrl() : null;
    }
}

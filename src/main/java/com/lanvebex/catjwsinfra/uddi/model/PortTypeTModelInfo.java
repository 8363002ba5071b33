package com.lanvebex.catjwsinfra.uddi.model;

/**
 * A WSDL interface in the UDDI registry: a tModel of the WSDL entity type "portType".
 */
public class PortTypeTModelInfo {

    /**
     * Immutable: all values are set once in the constructor.
     */
    private final String _tModelKey;
    private final String _tModelName;
    private final String _wsdlItfOverviewUrl;

    /**
     * @param tModelKey the tModel key
     * @param tModelName the tModel name (the portType name)
     * @param wsdlItfOverviewUrl the overview URL of the tModel (the WSDL document of the interface), or null
     */
    public PortTypeTModelInfo(String tModelKey, String tModelName, String wsdlItfOverviewUrl) {
        _tModelKey = tModelKey;
        _tModelName = tModelName;
        // May be null when the tModel has no overview URL.
        _wsdlItfOverviewUrl = wsdlItfOverviewUrl;
    }

    public String getTModelKey() {
        return _tModelKey;
    }

    public String getTModelName() {
        return _tModelName;
    }

    public String getWsdlItfOverviewUrl() {
        return _wsdlItfOverviewUrl;
    }
}

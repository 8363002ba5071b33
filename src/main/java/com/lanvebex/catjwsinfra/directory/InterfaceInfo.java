package com.lanvebex.catjwsinfra.directory;

/**
 * The interface of a service of the directory.
 */
public class InterfaceInfo
{
    /**
     * Stays null until set; the inquiry dialog lists it in the interface combo.
     */
    private String _interfaceId;

    public InterfaceInfo()
    {
    }

    public String getInterfaceId()
    {
        return _interfaceId;
    }

    public void setInterfaceId(String interfaceId)
    {
        _interfaceId = interfaceId;
    }
}

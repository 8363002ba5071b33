package com.lanvebex.catjwsinfra.directory;

/**
 * A category of a service: a name and a value.
 */
public class CategorizationInfo
{
    /**
     * Both fields stay null until their setter is called; a service matches only on the pair.
     */
    private String _name;
    private String _value;

    public CategorizationInfo()
    {
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getValue()
    {
        return _value;
    }

    public void setValue(String value)
    {
        _value = value;
    }
}

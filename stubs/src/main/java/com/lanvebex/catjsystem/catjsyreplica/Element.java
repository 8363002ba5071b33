// Stand-in for the platform's replica element: the named root element that a replica schema
// declares.
package com.lanvebex.catjsystem.catjsyreplica;

public class Element
{
    private final String name;

    Element(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}

package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

/**
 * Global environment data of the C++ side; an implementation brings it into Environment.
 */
public abstract class CppEnvironment
{
    /**
     * Each subclass supplies the data; this base class holds none of it.
     */
    public abstract void setup();
}

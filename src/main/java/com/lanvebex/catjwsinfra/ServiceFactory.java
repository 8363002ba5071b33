package com.lanvebex.catjwsinfra;

import com.lanvebex.catjwsinfra.catjwsipool.PooledObjectFactory;

/**
 * Makes the instances of a Java service's implementation class for its pool.
 */
public class ServiceFactory implements PooledObjectFactory
{
    private ServiceDescriptor _descriptor;

    public ServiceFactory(ServiceDescriptor descriptor)
    {
        _descriptor = descriptor;
    }

    /**
     * Each call builds a new instance through the implementation class's public no-argument
     * constructor, which that class must have.
     */
    public Object createObject() throws Exception
    {
        return _descriptor.getJavaClass().getConstructor().newInstance();
    }
}

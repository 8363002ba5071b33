package com.lanvebex.catjwsinfra.catjwsipool;

/**
 * Creates the pools of the process.
 */
public class PoolManager
{
    /**
     * Created when the class loads, so getInstance always returns this one instance.
     */
    private static final PoolManager _instance = new PoolManager();

    public static PoolManager getInstance()
    {
        return _instance;
    }

    /**
     * Creates a pool filled with size objects of the factory.
     */
    public Pool createPool(int size, PooledObjectFactory factory)
    {
        return new Pool(size, factory);
    }
}

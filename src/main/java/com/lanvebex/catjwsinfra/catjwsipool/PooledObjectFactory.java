package com.lanvebex.catjwsinfra.catjwsipool;

/**
 * Makes the objects of a pool.
 */
public interface PooledObjectFactory
{
    /**
     * Any exception may be thrown here; the interface sets no narrower type.
     */
    Object createObject() throws Exception;
}

package com.lanvebex.catjwsinfra.transport.soap;

/**
 * Receives the object of an id once it is read, for an href met before it.
 */
public interface ISoapResolveCallback
{
    /**
     * Called with the object later registered under the awaited id.
     */
    void resolve(Object object);
}

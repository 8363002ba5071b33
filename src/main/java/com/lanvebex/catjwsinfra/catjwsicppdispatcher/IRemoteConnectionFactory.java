package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

/**
 * Makes the connections of the pool to C++ servers.
 */
public interface IRemoteConnectionFactory
{
    /**
     * Returns a new connection for the key, or null when none can be made.
     */
    IRemoteConnection createRemoteConnection(SSOKey key);
}

package com.lanvebex.catjwsinfra;

import java.lang.reflect.Method;

/**
 * Client side of a transport: one call of one method of a service on one endpoint.
 */
public interface IWsClientTransport
{
    /**
     * Sends the call and returns what the method returned; the holders among the arguments are
     * given the values sent back.
     * @exception CATServiceException the error the service threw, or the failure of the call
     */
    Object invoke(InterfaceDescriptor descriptor, String endpoint, Method method, Object[] args)
        throws CATServiceException;
}

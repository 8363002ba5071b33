package com.lanvebex.catjwsinfra;

import java.io.IOException;

/**
 * Reads a request of a service, calls the service and writes its answer.
 */
public interface IWsServerTransport
{
    /**
     * @param object the object that serves the request, or null to take one from the server
     *               service manager
     */
    void invoke(IWsRequest request, Object object, ServiceDescriptor descriptor) throws IOException;
}

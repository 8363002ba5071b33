package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to a C++ server, on which requests are framed (see RemoteConnectionManager).
 */
public interface IRemoteConnection
{
    InputStream getInputStream() throws IOException;

    OutputStream getOuputStream() throws IOException;

    /**
     * The manager sets the key again each time the connection leaves the pool; getName reports it.
     */
    void setSSOKey(SSOKey key);

    String getName();

    /**
     * Closes the connection and stops its server.
     */
    void close();
}

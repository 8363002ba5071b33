/*
 * Links this dispatcher to one C++ server that connects back to it. mapHost must run first and
 * return true. It binds a listener and, outside simulation, gets a ticket from the host, starts a
 * server with the listener's port and waits for that server to connect. The accepted socket then
 * gives the streams. close releases the socket and stops any server that mapHost started.
 */
package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import com.lanvebex.catjsystem.CATTrace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A connection to a C++ server that connected back to this dispatcher: mapHost listens, has the
 * server manager of the host start a server given this dispatcher's host and port, and accepts it;
 * in simulation mode (CATJWS_SIMULATION_SERVER=true) it only listens on the host's port for a
 * server started by hand.
 */
public class RemoteConnection implements IRemoteConnection
{
    private static CATTrace _trace = CATTrace.getTrace("CppDispatcher");

    private Socket _socket;
    private RemoteHost _host;
    private String _ticket;
    private String _serverId;
    private SSOKey _key;

    /**
     * Connects to a server of the host; false when the server manager refuses or no server connects
     * back in maxAttempts waits of timeOut.
     */
    public boolean mapHost(RemoteHost host)
    {
        _host = host;
        // The property is read on each call, and any letter case of "true" turns simulation on.
        boolean simulation = "true".equalsIgnoreCase(System.getProperty("CATJWS_SIMULATION_SERVER"));
        ServerSocket listener = null;
        try
        {
            listener = new ServerSocket();
            // Reuse is set before bind so that the fixed simulation port can be bound again soon
            // after an earlier listener on it closed.
            listener.setReuseAddress(true);
            // Port 0 lets the system pick a free port, which is then passed to the server. In
            // simulation the host's fixed port is used, so a server started by hand knows where to
            // connect.
            listener.bind(new InetSocketAddress(simulation ? host.getHostPort() : 0));
            if (!simulation)
            {
                _ticket = host.authenticate();
                if (_ticket == null)
                    return false;
                String port = String.valueOf(listener.getLocalPort());
                String credential = SSOUtilities.getAuthenticationCredential();
                // The server gets the host's argument, this dispatcher's host, the listening port
                // and the credential, in that order; an empty string stands for a missing
                // credential.
                _serverId = host.startServer(port, new String[] { host.getArgument(),
                    RemoteConnectionManager.getInstance()._pool.getHostServer(), port, credential != null ? credential : "" });
                if (_serverId == null)
                    return false;
            }
            // The timeout applies to each accept, so the total wait is at most maxAttempts times
            // timeOut: 3 attempts of 5000 ms wait up to 15 s.
            listener.setSoTimeout(host.getTimeOut());
            for (int attempt = 1; _socket == null; attempt++)
            {
                try
                {
                    _socket = listener.accept();
                }
                catch (SocketTimeoutException e)
                {
                    if (_trace.isActivated())
                        _trace.println("no server connected back to port " + listener.getLocalPort() + ", attempt " + attempt);
                    if (attempt >= host.getMaxAttempts())
                    {
                        // _serverId is set here outside simulation, so close also stops the server
                        // that never connected.
                        close();
                        return false;
                    }
                }
            }
            return true;
        }
        catch (IOException e)
        {
            if (_trace.isActivated())
                _trace.printStackTrace(e);
            // The failure may come after a server was started, so close stops it as well.
            close();
            return false;
        }
        finally
        {
            // The listener is closed on every path, success included; the accepted socket stays
            // open.
            try
            {
                if (listener != null)
                    listener.close();
            }
            catch (IOException e)
            {
                if (_trace.isActivated())
                    _trace.printStackTrace(e);
            }
        }
    }

    /**
     * _socket is null until mapHost has returned true.
     */
    public InputStream getInputStream() throws IOException
    {
        return _socket.getInputStream();
    }

    public OutputStream getOuputStream() throws IOException
    {
        return _socket.getOutputStream();
    }

    public void setSSOKey(SSOKey key)
    {
        _key = key;
    }

    public String getName()
    {
        // The result reads "host/serverId for key"; in simulation there is no server id, so it
        // reads "host for key".
        return _host.getHostName() + (_serverId != null ? "/" + _serverId : "") + " for " + _key;
    }

    public void close()
    {
        try
        {
            if (_socket != null)
                _socket.close();
        }
        catch (IOException e)
        {
            if (_trace.isActivated())
                _trace.printStackTrace(e);
        }
        // The stop uses the ticket obtained in mapHost; in simulation _serverId stays null, so
        // nothing is stopped.
        if (_serverId != null)
            _host.stopServer(_ticket, _serverId);
    }
}

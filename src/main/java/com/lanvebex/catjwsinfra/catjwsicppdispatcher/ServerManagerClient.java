package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Client of the server manager of a host, the daemon that starts and stops its C++ servers, over
 * one connection. Commands are tab-separated lines (AUTH user password; START ticket port shell
 * parameter...; STOP ticket serverId), answers "OK value" or "ERR id message".
 */
public class ServerManagerClient
{
    private String _host;
    private int _port;
    private String _ticket;
    private BufferedReader _in;
    private PrintWriter _out;

    /**
     * @param secure not supported by the server managers reached here
     */
    public ServerManagerClient(String host, int port, boolean secure)
    {
        _host = host;
        _port = port;
    }

    /**
     * Opens a session on the server manager.
     * @param encrypted whether the password is to be encrypted first; it is sent as given
     * @return the session ticket
     */
    public String authenticate(String user, String password, boolean encrypted) throws ServerManagerException
    {
        try
        {
            Socket socket = new Socket(_host, _port);
            _in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // Autoflush sends each command at once; otherwise readLine would wait for the answer
            // to a command that is still buffered.
            _out = new PrintWriter(socket.getOutputStream(), true);
        }
        catch (IOException e)
        {
            throw new ServerManagerException("Message_01", "Unable to reach the server manager " + _host + ":" + _port);
        }
        _ticket = send("AUTH\t" + user + "\t" + password);
        return _ticket;
    }

    /**
     * Starts a server by running the shell with the values of the parameters, in their order.
     * @param jwsPort the port the server is to connect back to
     * @return the server id
     */
    public String startServer(String jwsPort, String shell, String[] names, String[] values) throws ServerManagerException
    {
        StringBuffer command = new StringBuffer("START\t").append(_ticket).append('\t').append(jwsPort).append('\t').append(shell);
        for (int i = 0; i < values.length; i++)
            command.append('\t').append(values[i]);
        return send(command.toString());
    }

    public void stopServer(String sessionTicket, String serverId) throws ServerManagerException
    {
        send("STOP\t" + sessionTicket + "\t" + serverId);
    }

    private String send(String command) throws ServerManagerException
    {
        String answer;
        try
        {
            _out.println(command);
            answer = _in.readLine();
        }
        catch (IOException e)
        {
            throw new ServerManagerException("Message_02", "Server manager " + _host + ":" + _port + " lost: " + e.getMessage());
        }
        if (answer == null)
            throw new ServerManagerException("Message_02", "Server manager " + _host + ":" + _port + " lost");
        // Only a leading "OK " counts as success, so "OK 42" returns "42".
        if (!answer.startsWith("OK "))
        {
            String[] error = answer.split(" ", 3);
            // "ERR Message_23 no slot" gives id Message_23 and message "no slot". A line without
            // spaces becomes both the id and the message.
            throw new ServerManagerException(error.length > 1 ? error[1] : answer, error.length > 2 ? error[2] : answer);
        }
        return answer.substring(3);
    }
}

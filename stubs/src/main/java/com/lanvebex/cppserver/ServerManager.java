// Stand-in for the server manager, the daemon of a host that starts C++ application servers: on a
// line protocol (see ServerManagerClient) it authenticates its one configured user and encrypted
// password, starts a server by running the shell with the parameters given, and stops it.
package com.lanvebex.cppserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ServerManager
{
    private final String user;
    private final String encryptedPassword;
    private final Map<String, Process> servers = new ConcurrentHashMap<>();
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();

    ServerManager(String user, String encryptedPassword)
    {
        this.user = user;
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * args: port, user, encrypted password.
     */
    public static void main(String[] args) throws IOException
    {
        ServerManager manager = new ServerManager(args[1], args[2]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("ServerManager listening on port " + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> manager.serve(client)).start();
        }
    }

    /**
     * Answers the commands of one client, tab-separated lines: AUTH user password, START ticket
     * port shell parameter..., STOP ticket serverId; "OK value" or "ERR id message".
     */
    void serve(Socket client)
    {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            for (String line; (line = in.readLine()) != null;) {
                String[] fields = line.split("\t", -1);
                if (fields[0].equals("AUTH")) {
                    if (fields.length == 3 && fields[1].equals(user) && fields[2].equals(encryptedPassword)) {
                        String ticket = UUID.randomUUID().toString();
                        tickets.add(ticket);
                        out.println("OK " + ticket);
                    } else {
                        out.println("ERR Message_11 Authentication refused for " + fields[1]);
                    }
                } else if (fields.length < 2 || !tickets.contains(fields[1])) {
                    out.println("ERR Message_12 Not authenticated");
                } else if (fields[0].equals("START") && fields.length >= 4) {
                    List<String> command = new ArrayList<>(Arrays.asList(fields).subList(3, fields.length));
                    Process process = new ProcessBuilder(command).inheritIO().start();
                    String id = "server-" + process.pid();
                    servers.put(id, process);
                    System.out.println("started " + id + " for port " + fields[2] + ": " + command);
                    out.println("OK " + id);
                } else if (fields[0].equals("STOP") && fields.length == 3) {
                    Process process = servers.remove(fields[2]);
                    if (process != null)
                        process.destroy();
                    System.out.println("stopped " + fields[2]);
                    out.println(process != null ? "OK " + fields[2] : "ERR Message_24 Unknown server " + fields[2]);
                } else {
                    out.println("ERR Message_10 Unknown command " + fields[0]);
                }
            }
        } catch (IOException e) {
            System.out.println("client lost: " + e.getMessage());
        }
    }
}

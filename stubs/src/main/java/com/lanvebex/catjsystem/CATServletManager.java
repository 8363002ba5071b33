// Stand-in for the platform's application server: an HTTP host (com.sun.net.httpserver) that hands
// each request under its context path to one CATServlet, in a cookie-kept CATSession and a transaction.
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvException;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsytransaction.CATTransactionManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CATServletManager
{
    private static final String COOKIE = "CATSESSIONID";
    private static final Set<Integer> startedPorts = ConcurrentHashMap.newKeySet();

    private final HttpServer server;
    private final ExecutorService executor;
    private final String contextPath;
    private final CATServlet servlet;
    private final CATEnvironment environment;
    private final Map<String, CATSession> sessions = new ConcurrentHashMap<>();

    private CATServletManager(HttpServer server, ExecutorService executor, String contextPath, CATServlet servlet,
                              CATEnvironment environment)
    {
        this.server = server;
        this.executor = executor;
        this.contextPath = contextPath;
        this.servlet = servlet;
        this.environment = environment;
    }

    /**
     * @param port the port, 0 to let the system choose one
     * @param environmentFile the environment file of the sessions, or null
     */
    public static CATServletManager start(int port, String contextPath, CATServlet servlet, File environmentFile)
        throws IOException
    {
        CATEnvironment environment;
        try {
            environment = new CATEnvironment(environmentFile);
        } catch (CATEnvException e) {
            throw new IOException(e.getMessage(), e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(8);
        CATServletManager host = new CATServletManager(server, executor, contextPath, servlet, environment);
        server.createContext(contextPath.isEmpty() ? "/" : contextPath, host::handle);
        server.setExecutor(executor);
        server.start();
        startedPorts.add(host.getPort());
        return host;
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        startedPorts.remove(getPort());
        server.stop(0);
        executor.shutdown();
    }

    /**
     * @return true when url is scheme://host:port, with the port of a host started in this process and
     *         a host name that resolves to a loopback or local interface address
     */
    public static boolean isHostAlias(String url)
    {
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null || uri.getHost() == null)
                return false;
            if (!startedPorts.contains(uri.getPort()))
                return false;
            for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null)
                    return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (!contextPath.isEmpty() && !path.equals(contextPath) && !path.startsWith(contextPath + "/")) {
                sendText(exchange, 404, "Not found: " + path);
                return;
            }
            CATSession session = session(exchange);
            CATServletRequest request = new CATServletRequest(exchange);
            Throwable failure = null;
            CATTransactionManager tm = CATTransactionManager.getInstance();
            try {
                CATSession.setCurrentSession(session);
                tm.begin();
                servlet.service(request);
            } catch (Throwable t) {
                failure = t;
            } finally {
                try {
                    tm.commit();
                } catch (Throwable t) {
                    if (failure == null)
                        failure = t;
                }
                CATSession.setCurrentSession(null);
            }
            if (failure != null)
                sendText(exchange, 500, failure.getMessage() != null ? failure.getMessage() : failure.toString());
            else
                request.send();
        } finally {
            exchange.close();
        }
    }

    /**
     * The session of the request's cookie; a new one, with its cookie set on the answer, without.
     */
    private CATSession session(HttpExchange exchange)
    {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(COOKIE)) {
                        CATSession session = sessions.get(pair[1]);
                        if (session != null)
                            return session;
                    }
                }
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        CATSession session = createSession(host != null ? host : "localhost:" + getPort());
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session.getProperty("HTTP.Session") + "; Path="
                                          + (contextPath.isEmpty() ? "/" : contextPath));
        return session;
    }

    /**
     * A new session of this host, for a client that reaches it as host:port.
     */
    public CATSession createSession(String host)
    {
        String id = UUID.randomUUID().toString();
        CATSession session = new CATSession(environment);
        session.setProperty("HTTP.Server", "http://" + host);
        session.setProperty("HTTP.ContextPath", contextPath);
        session.setProperty("HTTP.Session", id);
        sessions.put(id, session);
        return session;
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException
    {
        CATServletRequest.send(exchange, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * args: port, context path, servlet class name, and an optional environment file.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 3) {
            System.err.println("usage: CATServletManager <port> <contextPath> <servlet class> [environment file]");
            System.exit(2);
        }
        CATServlet servlet = (CATServlet) Class.forName(args[2]).getConstructor().newInstance();
        File environmentFile = args.length > 3 ? new File(args[3]) : null;
        CATServletManager host = start(Integer.parseInt(args[0]), args[1], servlet, environmentFile);
        System.out.println("CATServletManager listening on http://localhost:" + host.getPort() + args[1]);
    }
}

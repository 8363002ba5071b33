/*
 * Helpers the tests chain together to start child JVMs and routers, build directory entries and
 * sessions, write environment files and make plain HTTP calls. The usual path is freePort, then
 * url, then environment, which feeds both startRouter and envFile. java() builds every child
 * command line from this JVM's own java binary and classpath, and startRouter and run are built on
 * it. get and post return the status and body as a two-element array, so tests can compare both at
 * once.
 */
package com.lanvebex.catjwsinfra;

import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjsystem.CATServletManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.directory.CategorizationInfo;
import com.lanvebex.catjwsinfra.directory.InterfaceInfo;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts routers and programs as their users do, for the tests.
 */
public final class Routers
{
    /**
     * REPO is the working directory of the test JVM.
     */
    public static final String REPO = new File("").getAbsolutePath();
    /**
     * INSTALL holds two install-path entries joined by the platform path separator, the repository
     * and its examples folder; on Unix, with REPO "/r", it is "/r:/r/examples".
     */
    public static final String INSTALL = REPO + File.pathSeparator + REPO + File.separator + "examples";

    public static int freePort() throws IOException
    {
        // Binding port 0 makes the system pick a free port; the socket is closed on return, so the
        // port is only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static String url(int port)
    {
        return "http://localhost:" + port + "/catjws";
    }

    /**
     * The environment of a router or client of the examples, with the given directory.
     */
    public static Map<String, String> environment(String directory)
    {
        // Only these two variables are set here; ProcessBuilder adds them on top of the inherited
        // environment when used with java().
        Map<String, String> env = new HashMap<>();
        env.put("CATInstallPath", INSTALL);
        env.put("CATJWSServiceDirectory", directory);
        return env;
    }

    /**
     * Launches the same java binary and classpath as the running JVM, so child processes see the
     * test classes. JVM options come before the main class and program arguments after it, e.g.
     * "-DCATJWS_TRANSPORT_SOAP=true" as an option.
     */
    public static ProcessBuilder java(List<String> options, Class<?> main, Map<String, String> env, String... args)
    {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"));
        pb.command().addAll(options);
        pb.command().add(main.getName());
        pb.command().addAll(List.of(args));
        pb.environment().putAll(env);
        // Stderr is merged into stdout, so one stream carries everything the child prints.
        return pb.redirectErrorStream(true);
    }

    /**
     * Starts the service router in a process of its own, on the given port; returns once it
     * listens.
     */
    public static Process startRouter(int port, Map<String, String> env, String... options) throws IOException
    {
        // The main class is CATServletManager, given the port, the context path and the router
        // class as arguments.
        Process p = java(List.of(options), CATServletManager.class, env, String.valueOf(port), "/catjws",
            ServiceRouter.class.getName()).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // The router's first printed line must contain "listening"; null means the child ended
        // before printing anything.
        String line = out.readLine();
        if (line == null || !line.contains("listening"))
            throw new IOException("router did not start: " + line);
        // Keeps reading the router's output so the child never blocks on a full pipe.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null)
                    ;
            } catch (IOException e) {
                // process gone
            }
        });
        // As a daemon thread, the drain does not keep the test JVM alive after the tests end.
        drain.setDaemon(true);
        drain.start();
        return p;
    }

    /**
     * Runs a program to its end and returns what it printed.
     */
    public static String run(Class<?> main, Map<String, String> env, String... options) throws Exception
    {
        Process p = java(List.of(options), main, env).start();
        // All output is read before waiting, so a child that prints a lot cannot block on a full
        // pipe; its exit code is not returned.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /**
     * A session of the host of the given port, as the host makes one.
     */
    public static CATSession session(File envFile, int port) throws Exception
    {
        CATSession session = new CATSession(new CATEnvironment(envFile));
        // These properties give the session the host's server, context path and session name, so
        // it matches a router on that port.
        session.setProperty("HTTP.Server", "http://localhost:" + port);
        session.setProperty("HTTP.ContextPath", "/catjws");
        session.setProperty("HTTP.Session", "test");
        return session;
    }

    /**
     * A service of the directory, described by its id.
     */
    public static ServiceInfo service(String id, String interfaceId, String accessPoint, CategorizationInfo... categories)
    {
        ServiceInfo info = new ServiceInfo();
        info.setServiceId(id);
        // The description is simply the id. With no categories passed, the varargs array is empty.
        info.setDescription(id);
        info.setAccessPoint(accessPoint);
        InterfaceInfo itf = new InterfaceInfo();
        itf.setInterfaceId(interfaceId);
        info.setInterface(itf);
        info.setCategorization(categories);
        return info;
    }

    /**
     * The keys that a table's model gives from an index.
     */
    public static String[] keys(CATKeyTableModel model, int index, int length)
    {
        String[] keys = new String[length];
        // The model fills the given array in place, starting from index.
        model.getKeys(index, keys);
        return keys;
    }

    public static File envFile(File dir, Map<String, String> env) throws IOException
    {
        // Writes env.properties in dir, replacing any earlier one, with one key=value line per
        // entry.
        File file = new File(dir, "env.properties");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : env.entrySet())
            text.append(e.getKey()).append('=').append(e.getValue().replace("\\", "\\\\")).append('\n');
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * GETs the URL; returns its status, then its body.
     */
    public static String[] get(String url) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The status is read first because for codes of 400 and up the body comes from the error
        // stream, which can be null; that case gives "".
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes()) };
    }

    /**
     * POSTs a SOAP message; returns the status, then the body of the answer.
     */
    public static String[] post(String url, String body) throws Exception
    {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // Writing the body before asking for the status makes the request a POST with this body.
        c.getOutputStream().write(body.getBytes("UTF-8"));
        int status = c.getResponseCode();
        return new String[] { String.valueOf(status),
            new String((status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8") };
    }
}

/*
 * Starts one server-manager process for the whole class and keeps each line it prints after its
 * first in a shared list. Tests scan that list for lines starting with "started" or "stopped" to
 * see when C++ servers are launched or ended. Each test writes a private install tree whose
 * ServerPool.xml points at that manager, starts a router process on it, and calls the C++ example
 * service through a proxy over the binary or SOAP transport. The manager and its output are
 * shared, so tests compare counts against a value read before their own calls.
 */
package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.GenericRemoteProxy;
import com.lanvebex.catjwsinfra.IWsClientTransport;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;
import com.lanvebex.catjwsinfra.Routers;
import com.lanvebex.catjwsinfra.transport.bin.IWsClientTransportDsBinImpl;
import com.lanvebex.catjwsinfra.transport.soap.IWsClientTransportDsSoapImpl;
import com.lanvebex.cppserver.CppServer;
import com.lanvebex.cppserver.ServerManager;
import com.lanvebex.examples.ICppExampleService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Routers in processes of their own dispatch the calls of the C++ example service to C++-server
 * stand-ins that a server-manager stand-in starts.
 */
public class DispatcherTest
{
    /**
     * Password the manager is started with; the pool host entries and the SSO file repeat it, and
     * the refusal test uses a different one.
     */
    static final String PASSWORD = "Y3DoOPXcqX9jb4UvvtF0";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static int managerPort;
    static int routerPort;
    static Process manager;
    /**
     * Synchronized because the drain thread appends while test threads read it.
     */
    static final List<String> managerLines = Collections.synchronizedList(new ArrayList<>());
    static final List<Process> processes = new ArrayList<>();

    @BeforeClass
    public static void startServerManager() throws Exception
    {
        managerPort = Routers.freePort();
        manager = Routers.java(List.of(), ServerManager.class, Map.of("CLASSPATH", System.getProperty("java.class.path"),
            "CATInstallPath", Routers.INSTALL), String.valueOf(managerPort), "cppadmin", PASSWORD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(manager.getInputStream()));
        // The first line is read before the drain thread starts, so setup waits until the manager
        // has printed it, and that line is never counted.
        out.readLine();
        // Reads the rest of the output until the stream ends, which also keeps the manager from
        // stalling on a full pipe; a read error just ends the thread.
        Thread drain = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;)
                    managerLines.add(line);
            } catch (Exception e) {
                // gone
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    @AfterClass
    public static void stop()
    {
        for (Process p : processes)
            p.destroy();
        // Child processes are collected while the manager still runs, because destroying the
        // manager does not end the C++ servers it started.
        manager.descendants().forEach(ProcessHandle::destroy);
        manager.destroy();
    }

    static long count(String prefix)
    {
        // Copies the list first so the stream never iterates while the drain thread adds lines.
        return new ArrayList<>(managerLines).stream().filter(l -> l.startsWith(prefix)).count();
    }

    /**
     * A router whose install tree has the given server pool host, and its client of the C++ service.
     */
    static ICppExampleService client(String name, String hostAttributes, boolean withSso, IWsClientTransport transport,
                                     String... options) throws Exception
    {
        File server = new File(tmp.newFolder(name), "resources/server");
        server.mkdirs();
        // One pooled connection and one attempt per host; hostAttributes are appended as given,
        // for example STARTED plus user and encrypted_password.
        Files.writeString(new File(server, "ServerPool.xml").toPath(), "<servers poolSize='1'><host host='localhost' port='"
            + managerPort + "' appli='CppExampleApp' instance='main' shell='/bin/sh' maxAttempts='1' " + hostAttributes + "/></servers>");
        if (withSso)
            Files.writeString(new File(server, "SSOCredentials.properties").toPath(),
                "CppExampleApp.main.User=cppadmin\nCppExampleApp.main.Password=" + PASSWORD + "\n");
        // Also kept in routerPort so a test can post straight to the most recent router.
        int port = routerPort = Routers.freePort();
        Map<String, String> env = Routers.environment("");
        // This router's folder, two levels above resources/server, is put before the shared
        // install path.
        env.put("CATInstallPath", server.getParentFile().getParent() + File.pathSeparator + Routers.INSTALL);
        env.remove("CATJWSServiceDirectory");
        processes.add(Routers.startRouter(port, env, options));
        return (ICppExampleService) GenericRemoteProxy.createProxy(
            new InterfaceDescriptor("urn:CATJWSExamples:ICppExampleService", ICppExampleService.class.getName(), null,
                                    ICppExampleService.class, null),
            router(port), transport);
    }

    static String router(int port)
    {
        return Routers.url(port) + "/servicerouter?service=urn!CATJWSExamples!CppRemoteExampleService";
    }

    /**
     * Host attributes that launch the example script with a timeOut of 20; tests append
     * credentials to them.
     */
    static final String STARTED = "argument='examples/resources/server/CppServer.sh' timeOut='20' ";

    @Test
    public void callsGoThroughPooledCppServers() throws Exception
    {
        long started = count("started");
        ICppExampleService bin = client("pooled", STARTED + "user='cppadmin' encrypted_password='" + PASSWORD + "'", false,
            new IWsClientTransportDsBinImpl());
        assertTrue(bin.greet("Ada").startsWith("Hello, Ada, from C++ component 0x"));
        // two calls at once share the one connection of the pool
        ExecutorService two = Executors.newFixedThreadPool(2);
        // With a pool size of one, both concurrent calls must share a single server, so the count
        // of starts grows by exactly one.
        Future<Integer> a = two.submit(() -> bin.multiply(6, 7));
        Future<Integer> b = two.submit(() -> bin.multiply(3, 5));
        assertEquals(42, (int) a.get());
        assertEquals(15, (int) b.get());
        assertEquals(started + 1, count("started"));

        // an error answer closes the connection and stops its server; the next call gets a new one
        String[] fault = Routers.post(router(routerPort), "<e:Envelope xmlns:e='urn:bad'/>");
        assertEquals("500", fault[0]);
        assertTrue(fault[1], fault[1].contains("CATServiceException"));
        // A stop shows only in the manager's output, so it is polled for up to 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; count("stopped") == 0 && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        assertEquals(1, count("stopped"));
        // The next call gets a second server, which raises the count to the baseline plus two.
        assertEquals(56, bin.multiply(7, 8));
        assertEquals(started + 2, count("started"));
    }

    @Test
    public void soapCallsAndSsoCredentials() throws Exception
    {
        // No credentials on the host entry; they come from SSOCredentials.properties, keyed by
        // application and instance.
        ICppExampleService soap = client("sso", STARTED, true, new IWsClientTransportDsSoapImpl());
        assertEquals(42, soap.multiply(6, 7));
        // The angle brackets in the argument check that the text survives SOAP's XML encoding.
        assertTrue(soap.greet("<Bo>").startsWith("Hello, <Bo>, from C++ component 0x"));
    }

    @Test
    public void refusalsAndAbsentServersAreErrors() throws Exception
    {
        // One host has a wrong password; the other runs the shell with only '-c' and a timeOut of
        // 1. Both must fail with error code 105 in under ten seconds.
        for (ICppExampleService failing : new ICppExampleService[] {
                client("refused", STARTED + "user='cppadmin' encrypted_password='wrong'", false, new IWsClientTransportDsBinImpl()),
                client("absent", "argument='-c' timeOut='1' user='cppadmin' encrypted_password='" + PASSWORD + "'", false,
                       new IWsClientTransportDsBinImpl()) }) {
            long start = System.currentTimeMillis();
            try {
                failing.multiply(1, 2);
                fail();
            } catch (CATServiceException e) {
                assertEquals(105, e.getErrorCode());
            }
            assertTrue(System.currentTimeMillis() - start < 10000);
        }
    }

    @Test
    public void simulationModeUsesAServerStartedByHand() throws Exception
    {
        // Simulation mode is set on the router's command line, and the host entry gets no extra
        // attributes.
        ICppExampleService bin = client("simulation", "", false, new IWsClientTransportDsBinImpl(),
            "-DCATJWS_SIMULATION_SERVER=true");
        ProcessBuilder cpp = Routers.java(List.of("-Djava.library.path=" + Routers.REPO + "/target/native"), CppServer.class,
            Map.of("CATInstallPath", Routers.INSTALL), "localhost", "4004").redirectOutput(ProcessBuilder.Redirect.DISCARD);
        long started = count("started");
        processes.add(cpp.start());
        assertEquals(42, bin.multiply(6, 7));
        // An unchanged count shows that the router used the hand-started server and did not ask
        // the manager for one.
        assertEquals(started, count("started"));
    }
}

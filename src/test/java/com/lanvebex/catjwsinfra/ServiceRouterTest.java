/*
 * Starts a directory router as a child process, then a second router in this JVM on a
 * system-chosen port with the same directory, and makes a session for it current. The tests
 * publish the install tree's services into the directory through InternalServiceManager and check
 * the directory's entries. They run the example client in a child JVM over the binary and SOAP
 * transports, make concurrent SOAP calls and send bad SOAP requests. They also check instance
 * pooling and proxying to a copy published elsewhere. All tests share the static router, session
 * and directory, so tests that need published services publish again, and those that change
 * entries restore them.
 */
package com.lanvebex.catjwsinfra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.CATServletManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsytransaction.CATTransactionManager;
import com.lanvebex.catjwsinfra.directory.CategorizationInfo;
import com.lanvebex.catjwsinfra.directory.IServiceDirectory;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;
import com.lanvebex.examples.ExampleClient;
import com.lanvebex.examples.ExampleService;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A directory server in a process of its own, and in this process a second router publishing the
 * example service in it.
 */
public class ServiceRouterTest
{
    /**
     * The example service's id, in the form used by lookups and by the directory.
     */
    static final String ID = "urn:CATJWSExamples:ExampleService";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Process directoryServer;
    static String directoryUrl;
    static CATServletManager router;
    static CATSession session;

    @BeforeClass
    public static void start() throws Exception
    {
        int port = Routers.freePort();
        directoryUrl = Routers.url(port);
        directoryServer = Routers.startRouter(port, Routers.environment(directoryUrl));
        java.io.File env = Routers.envFile(tmp.getRoot(), Routers.environment(directoryUrl));
        // Port 0 lets the in-process router pick its own port, which getPort() then reports.
        router = CATServletManager.start(0, "/catjws", new ServiceRouter(), env);
        // The session names this router's port, so access points of services it publishes point
        // back here.
        session = Routers.session(env, router.getPort());
        CATSession.setCurrentSession(session);
    }

    @AfterClass
    public static void stop()
    {
        router.stop();
        directoryServer.destroy();
    }

    static IServiceDirectory directory()
    {
        // The cast to the base class reaches the directory client directly, so tests can inspect
        // and edit entries.
        return ((CATServiceManagerBase) CATServiceManager.getInstance()).getServiceDirectory();
    }

    static Map<String, String> categories(ServiceInfo info)
    {
        // A TreeMap sorts names, so toString is stable, e.g. "{domain=examples, level=basic}".
        Map<String, String> map = new TreeMap<>();
        for (CategorizationInfo c : info.getCategorization())
            map.put(c.getName(), c.getValue());
        return map;
    }

    @Test
    public void directoryServerAnswersPing() throws Exception
    {
        // With ping=true, the directory's own service answers 200 "alive", and an unknown service
        // gives 404.
        assertArrayEquals(new String[] { "200", "alive" },
            Routers.get(directoryUrl + "/servicerouter?service=CATServiceDirectory&ping=true"));
        assertEquals("404", Routers.get(directoryUrl + "/servicerouter?service=urn:none&ping=true")[0]);
    }

    @Test
    public void publishedServicesAreListedThenRemoved() throws Exception
    {
        InternalServiceManager.publishServices(session);
        // the example services of the install tree: this one and the two C++ ones
        assertEquals(3, directory().queryServices(new CategorizationInfo[0]).length);
        ServiceInfo info = directory().queryService(ID);
        assertEquals(ID, info.getServiceId());
        // The access point is built from this router's port, the context path and the id with ':'
        // turned into '!'.
        assertEquals("http://localhost:" + router.getPort() + "/catjws/servicerouter?service=urn!CATJWSExamples!ExampleService",
            info.getAccessPoint());
        assertEquals("urn:CATJWSExamples:IExampleService", info.getInterface().getInterfaceId());
        assertEquals("{domain=examples, level=basic}", categories(info).toString());

        // Unpublishing removes the entry, so the same query then gives null.
        InternalServiceManager.unpublishServices(session);
        assertNull(directory().queryService(ID));
    }

    /**
     * The opening lines of the client's output that both transports must give. The second greet
     * checks that <, & and quotes survive the round trip, and the third that a null argument comes
     * back as null.
     */
    static final String ANSWERS = "greet: Hello, Ada!\ngreet: Hello, <Ann & \"Bo\">!\ngreet: Hello, null!\nsum: 42\n"
        + "scale: rain x3 [4.5, 6.75] 1700259200000\nreverse: true [eerht, owt, eno]\naddDays: 1700172800000\n"
        + "swap: null rain same object: true\n";

    @Test
    public void clientGetsWhatTheServerComputed() throws Exception
    {
        InternalServiceManager.publishServices(session);
        String out = Routers.run(ExampleClient.class, Routers.environment(directoryUrl));
        // Over the binary transport, the refusal of a negative value follows the shared answers
        // directly, with its code, message and the values sent.
        assertTrue(out, out.contains(ANSWERS + "sum refused: code 1: Negative value -5 at index 1 [-5, 1]\n"));
        assertTrue(out, out.contains("getInterface: interface urn:CATJWSExamples:IExampleService ("));
        assertTrue(out, out.contains("findServices domain=examples: [[CategorizedService: " + ID + " {"));
        assertTrue(out, out.contains("findServices domain=examples level=basic: [[CategorizedService: " + ID + " {"));
        assertTrue(out, out.contains("findServices domain=examples level=expert: []\ngetProxy: Hello, Bob!\n"));
    }

    @Test
    public void soapClientGetsTheSameAnswersAndReplicas() throws Exception
    {
        InternalServiceManager.publishServices(session);
        // The -D option comes before the main class, so the client JVM runs with that system
        // property set.
        String out = Routers.run(ExampleClient.class, Routers.environment(directoryUrl), "-DCATJWS_TRANSPORT_SOAP=true");
        // The SOAP run prints one extra annotate line between the shared answers and the refusal.
        assertTrue(out, out.contains(ANSWERS + "annotate: part elements=1 name=bolt < nut\n"
            + "sum refused: code 1: Negative value -5 at index 1 [-5, 1]\n"));
        assertTrue(out, out.contains("getProxy: Hello, Bob!\n"));
    }

    @Test
    public void concurrentSoapCallsEachGetTheirOwnAnswer() throws Exception
    {
        // Calls the in-process router directly over SOAP, bypassing the directory; the id goes
        // into the URL with its colons as they are.
        final com.lanvebex.examples.IExampleService service = (com.lanvebex.examples.IExampleService) GenericRemoteProxy.createProxy(
            InterfaceDescriptor.getDescriptor("urn:CATJWSExamples:IExampleService"),
            "http://localhost:" + router.getPort() + "/catjws/servicerouter?service=" + ID,
            new com.lanvebex.catjwsinfra.transport.soap.IWsClientTransportDsSoapImpl());
        // A synchronized list, because all threads add to it at once.
        final java.util.List<String> wrong = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // 16 threads make 40 calls each, 640 in all. Each argument is unique, e.g. "caller 3 7",
        // so an answer meant for another call shows up as a mismatch.
        Thread[] threads = new Thread[16];
        for (int t = 0; t < threads.length; t++) {
            final String name = "caller " + t + " ";
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 40; i++) {
                    try {
                        String answer = service.greet(name + i);
                        if (!answer.equals("Hello, " + name + i + "!"))
                            wrong.add(answer);
                    } catch (CATServiceException e) {
                        wrong.add(e.toString());
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads)
            thread.join();
        // Comparing the string puts any wrong answers or exceptions into the failure message.
        assertEquals("[]", wrong.toString());
    }

    @Test
    public void badSoapRequestsGetAFault() throws Exception
    {
        String url = "http://localhost:" + router.getPort() + "/catjws/servicerouter?service=" + ID;
        // A well-formed envelope for a method the interface lacks gives a 500 SOAP fault naming it
        // as {namespace}fly.
        String[] unknown = Routers.post(url, "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body>"
            + "<m:fly xmlns:m='urn:com:lanvebex:framework:module:IExampleService'/></e:Body></e:Envelope>");
        assertEquals("500", unknown[0]);
        assertTrue(unknown[1], unknown[1].contains("<soapenv:Fault>") && unknown[1].contains("CATServiceException")
            && unknown[1].contains("Unknown method {urn:com:lanvebex:framework:module:IExampleService}fly"));
        // The envelope is cut off, so the XML is malformed, and it still gets a 500 fault.
        String[] malformed = Routers.post(url, "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body>");
        assertEquals("500", malformed[0]);
        assertTrue(malformed[1], malformed[1].contains("<soapenv:Fault>"));
    }



    @Test
    public void serverKeepsOneInstancePerTransactionAndPoolsThem() throws Exception
    {
        InternalServiceManager.publishServices(session);
        CATServiceManagerServer manager = (CATServiceManagerServer) CATServiceManager.getInstance();
        CATTransactionManager tx = CATTransactionManager.getInstance();
        // Inside one transaction, every lookup of the id gives the same ExampleService instance.
        tx.begin();
        Object first = manager.findService(ID);
        assertTrue(first instanceof ExampleService);
        assertSame(first, manager.findService(ID));
        tx.commit();

        // outside a transaction, each call takes an instance out of the pool of two
        Object a = manager.findService(ID);
        Object b = manager.findService(ID);
        // The instance released at commit is the first one handed out again.
        assertSame(first, a);
        assertNotSame(a, b);
        // A third lookup does not give b again.
        assertNotSame(b, manager.findService(ID));
    }

    @Test
    public void servicePublishedElsewhereIsReachedThroughAProxy() throws Exception
    {
        // An entry with the same id whose access point is the child directory router, not this
        // one.
        ServiceInfo elsewhere = Routers.service(ID, "urn:CATJWSExamples:IExampleService",
            directoryUrl + "/servicerouter?service=urn!CATJWSExamples!ExampleService");
        // The local entry is removed first, so the added one replaces it.
        directory().removeServices(new String[] { ID });
        directory().addServices(new ServiceInfo[] { elsewhere });
        CATServiceManagerServer manager = (CATServiceManagerServer) CATServiceManager.getInstance();
        Object proxy = manager.findService(ID);
        // Because the access point is elsewhere, the manager returns a dynamic proxy, and the
        // greet call runs in the child process.
        assertTrue(Proxy.isProxyClass(proxy.getClass()));
        assertEquals("Hello, Eve!", ((com.lanvebex.examples.IExampleService) proxy).greet("Eve"));

        // Publishing again restores the local entry, so the lookup returns a local ExampleService
        // again for later tests.
        directory().removeServices(new String[] { ID });
        InternalServiceManager.publishServices(session);
        assertTrue(manager.findService(ID) instanceof ExampleService);
    }
}

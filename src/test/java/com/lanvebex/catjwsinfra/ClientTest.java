/*
 * Runs the client service manager of this JVM against a service router started as a child process,
 * where the router also acts as the directory. start() picks a free port and launches the router
 * with an environment that names the router itself as the directory. It writes the same
 * environment to a temporary properties file for the current session, then registers two entries
 * through the manager's "CATServiceDirectory" service. The tests share this static state for
 * lookups by id, by categories and for missing ids. Two tests instead use fresh ports where
 * nothing listens, and stop() destroys the router.
 */
package com.lanvebex.catjwsinfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.directory.CategorizationInfo;
import com.lanvebex.catjwsinfra.directory.IServiceDirectory;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;
import com.lanvebex.examples.IExampleService;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client service manager of this process against a directory server of its own process,
 * which also serves the example service.
 */
public class ClientTest
{
    /**
     * A class-level folder, so it must be static and lives across all tests; start() writes
     * env.properties into it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in start() and read by every test; serverUrl must be set before service() builds
     * any access point.
     */
    static Process server;
    static String serverUrl;

    /**
     * Builds a directory entry served by the test router, tagged domain=examples. Colons in the id
     * become '!' in the query parameter, so "urn:CATJWSExamples:ExampleService" gives
     * "...?service=urn!CATJWSExamples!ExampleService".
     */
    static ServiceInfo service(String id, String interfaceId) throws Exception
    {
        CategorizationInfo category = new CategorizationInfo();
        category.setName("domain");
        category.setValue("examples");
        return Routers.service(id, interfaceId, serverUrl + "/servicerouter?service=" + id.replace(':', '!'), category);
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // The order matters: the port gives the URL, the URL becomes the directory of the
        // environment, and that environment starts the router and later the session.
        int port = Routers.freePort();
        serverUrl = Routers.url(port);
        Map<String, String> env = Routers.environment(serverUrl);
        server = Routers.startRouter(port, env);
        // The session gets the same environment the router got, and it is set before the first
        // manager lookup below.
        CATSession.setCurrentSession(new CATSession(new CATEnvironment(Routers.envFile(tmp.getRoot(), env))));
        IServiceDirectory directory = (IServiceDirectory) CATServiceManager.getInstance().findService("CATServiceDirectory");
        // Both entries carry domain=examples; the second is registered in the directory but, as a
        // later test shows, still yields no service or interface by id.
        directory.addServices(new ServiceInfo[] { service("urn:CATJWSExamples:ExampleService", "urn:CATJWSExamples:IExampleService"),
                                                  service("urn:CATJWSExamples:Unknown", "urn:CATJWSExamples:INoXmlid") });
    }

    @AfterClass
    public static void stop()
    {
        server.destroy();
    }

    @Test
    public void servicesAreFoundByIdOrCategories() throws Exception
    {
        CATServiceManager manager = CATServiceManager.getInstance();
        // The call on the proxy is answered by the router process.
        IExampleService service = (IExampleService) manager.findService("urn:CATJWSExamples:ExampleService");
        assertEquals("Hello, Ann!", service.greet("Ann"));
        assertEquals("urn:CATJWSExamples:IExampleService",
            ((InterfaceDescriptor) manager.getInterface("urn:CATJWSExamples:ExampleService")).getId());

        java.util.Hashtable categories = new java.util.Hashtable();
        categories.put("domain", "examples");
        // Both registered entries carry domain=examples, so the count is 2.
        assertEquals(2, manager.findServices(categories).size());
        categories.put("level", "basic");
        // Every given category must match, and neither entry has a level category, so adding
        // level=basic leaves 0.
        assertEquals(0, manager.findServices(categories).size());
    }

    @Test
    public void unknownServicesAndInterfacesGiveNull() throws Exception
    {
        CATServiceManager manager = CATServiceManager.getInstance();
        assertNull(manager.findService("urn:CATJWSExamples:None"));
        // Being in the directory is not enough: this id was registered in start() yet gives null.
        assertNull(manager.findService("urn:CATJWSExamples:Unknown"));
        assertNull(manager.getInterface("urn:CATJWSExamples:Unknown"));
    }

    @Test
    public void exampleClientSaysWhenTheServiceIsNotFound() throws Exception
    {
        // A separate JVM whose directory URL points at a fresh port where nothing listens, so the
        // example client cannot find the service; its stderr is merged into the read stream.
        Process p = Routers.java(java.util.List.of(), com.lanvebex.examples.ExampleClient.class,
            Routers.environment(Routers.url(Routers.freePort()))).start();
        // readAllBytes returns only once the child closes its output, so the whole output must be
        // exactly this one line.
        assertEquals("Service urn:CATJWSExamples:ExampleService not found\n", new String(p.getInputStream().readAllBytes()));
        assertEquals(1, p.waitFor());
    }

    @Test
    public void directoryDownGivesAnError() throws Exception
    {
        // A hand-made descriptor with null extras, so the directory proxy needs no descriptor
        // file.
        InterfaceDescriptor itf = new InterfaceDescriptor("CATServiceDirectory", IServiceDirectory.class.getName(),
            null, null, null);
        // The proxy points at a port nobody listens on, using the binary transport.
        IServiceDirectory down = (IServiceDirectory) GenericRemoteProxy.createProxy(itf,
            Routers.url(Routers.freePort()) + "/servicerouter?service=CATServiceDirectory",
            new com.lanvebex.catjwsinfra.transport.bin.IWsClientTransportDsBinImpl());
        // The elapsed time is taken so the test can require that the refused connection is
        // reported within 5 seconds instead of hanging.
        long start = System.currentTimeMillis();
        try {
            down.queryService("urn:CATJWSExamples:ExampleService");
            fail();
        } catch (CATServiceException e) {
            // The failure arrives as a CATServiceException with code 105, and its message carries
            // the socket's "Connection refused".
            assertEquals(105, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
        }
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}

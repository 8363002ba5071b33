/*
 * Checks how the client service manager turns service references into ids and services. A bare id
 * and a router URL with a service parameter both give the id. The test then loads a local
 * directory into the manager, and queryService returns a proxy and the interface descriptor for a
 * listed service whose interface can be proxied, or null otherwise.
 */
package com.lanvebex.catjwsinfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;
import com.lanvebex.catjwsinfra.directory.impl.LocalServiceDirectory;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CATServiceManagerBaseTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void httpIdsNameTheServiceAndTheRouterToCall() throws Exception
    {
        Map<String, String> env = Routers.environment("http://localhost:1/catjws");
        // an interface descriptor whose Java interface is a class: no proxy can be made for it
        File descriptors = new File(tmp.getRoot(), "resources/descriptors");
        descriptors.mkdirs();
        Files.writeString(new File(descriptors, "INotAnInterface.xmlid").toPath(), "<id:interface xmlns:id='urn:com:lanvebex:CATJWSDescriptors'>"
            + "<id:id>urn:T:INotAnInterface</id:id><id:javaInterface>java.lang.String</id:javaInterface></id:interface>");
        // The install path joins two roots with the platform path separator, so the descriptor
        // written above is looked up beside those under Routers.INSTALL.
        env.put("CATInstallPath", Routers.INSTALL + File.pathSeparator + tmp.getRoot());
        CATSession.setCurrentSession(new CATSession(new CATEnvironment(Routers.envFile(tmp.getRoot(), env))));
        // The cast holds for the session made current on the line above.
        CATServiceManagerClient manager = (CATServiceManagerClient) CATServiceManager.getInstance();
        assertEquals("urn:A:B", manager.getServiceId("http://host.example:8084/ctx/servicerouter?service=urn:A:B"));
        assertEquals("urn:A:B", manager.getServiceId("urn:A:B"));

        ServiceInfo info = Routers.service("urn:CATJWSExamples:ExampleService", "urn:CATJWSExamples:IExampleService",
            "http://published:1/ctx/servicerouter?service=urn!CATJWSExamples!ExampleService");
        LocalServiceDirectory directory = new LocalServiceDirectory();
        directory.unlock();
        directory.addServices(new ServiceInfo[] { info, Routers.service("urn:T:NotAnInterface", "urn:T:INotAnInterface", "http://published:1/t") });
        manager.setServiceDirectory(directory);

        Object[] byId = manager.queryService("urn:CATJWSExamples:ExampleService");
        // For a lookup by id, the proxy points at the access point the directory published for the
        // service.
        assertEquals("Proxy of interface urn:CATJWSExamples:IExampleService (" + Routers.REPO
            + "/examples/resources/descriptors/IExampleService.xmlid) at " + info.getAccessPoint(), byId[0].toString());
        // The second element is the very descriptor object that InterfaceDescriptor returns for
        // that interface id.
        assertSame(InterfaceDescriptor.getDescriptor("urn:CATJWSExamples:IExampleService"), byId[1]);
        // For a lookup by URL, the proxy points at that URL's own router instead, and the colons
        // of the id in the service parameter are written as '!'.
        Object[] byUrl = manager.queryService("http://other:2/app/servicerouter?service=urn:CATJWSExamples:ExampleService");
        assertEquals("Proxy of interface urn:CATJWSExamples:IExampleService (" + Routers.REPO
            + "/examples/resources/descriptors/IExampleService.xmlid) at http://other:2/app/servicerouter?service=urn!CATJWSExamples!ExampleService",
            byUrl[0].toString());
        // An id that is not in the directory gives null.
        assertNull(manager.queryService("urn:CATJWSExamples:Other"));
        // This service is listed, but its interface names a class, so no proxy can be made and the
        // query also gives null.
        assertNull(manager.queryService("urn:T:NotAnInterface"));
    }
}

/*
 * Drives the ServiceDirectory dialogs through a CATDialogHost, whose execute and open calls return
 * a text dump of the dialog or the dialog object itself. Setup runs once for the class: a second
 * router process serves as the directory, and it shares an H2 file database with the router
 * started in this JVM. All tests use one static session. The @Before step sets the directory URL
 * again, locks the inquiry pane and rebuilds the directory proxy. This lets each test change the
 * environment freely without affecting the next.
 */
package com.lanvebex.catjwsinfra.directory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjdialog.CATDialogHost;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjsystem.CATServletManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjwsinfra.InternalServiceManager;
import com.lanvebex.catjwsinfra.Routers;
import com.lanvebex.catjwsinfra.ServiceRouter;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dialogs in the host stand-in, in a session of this process's router; the directory server in
 * a process of its own, sharing its database with this router.
 */
public class ServiceDirectoryDialogsTest
{
    /**
     * These are the example service and its interface. They reach the directory when this router's
     * services are published.
     */
    static final String ID = "urn:CATJWSExamples:ExampleService";
    static final String ITF = "urn:CATJWSExamples:IExampleService";

    /**
     * As a class rule, the folder keeps the settings, the database and the environment file for
     * every test, and it is removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Process directoryServer;
    static String directoryUrl;
    static CATServletManager router;
    static CATSession session;
    static CATDialogHost host;
    static File settings;

    @BeforeClass
    public static void start() throws Exception
    {
        // The directory process reads its settings from this folder through CATUserSettingPath.
        // AUTO_SERVER=TRUE lets both routers open the same database file, and the backslashes are
        // turned into slashes so that a Windows path still forms a valid JDBC URL.
        settings = tmp.newFolder("settings");
        Files.writeString(new File(settings, "CATPersistency.properties").toPath(),
            "JSystem.url=jdbc:h2:" + new File(tmp.getRoot(), "directory").getPath().replace("\\", "/") + ";AUTO_SERVER=TRUE\n");
        // The port is chosen before the process starts, because its URL has to go into the
        // environment the process is given.
        int port = Routers.freePort();
        directoryUrl = Routers.url(port);
        Map<String, String> env = Routers.environment(directoryUrl);
        env.put("CATUserSettingPath", settings.getPath());
        directoryServer = Routers.startRouter(port, env);
        // Port 0 lets the router take any free port. The environment file it reads is written
        // under the temporary root, where the settings test later checks what was saved.
        router = CATServletManager.start(0, "/catjws", new ServiceRouter(), Routers.envFile(tmp.getRoot(), env));
        // The session is keyed by the router's host and actual port.
        session = router.createSession("localhost:" + router.getPort());
        host = new CATDialogHost(session);
    }

    @AfterClass
    public static void stop()
    {
        // The in-process router is stopped before the directory process is killed.
        router.stop();
        directoryServer.destroy();
    }

    @Before
    public void reset() throws Exception
    {
        // This sets the current session and environment first, so that the proxy rebuilt on the
        // last line points at the directory process.
        CATSession.setCurrentSession(session);
        session.getEnv().setValue("CATJWSServiceDirectory", directoryUrl);
        session.getEnv().delVariable("UnlockServiceDirectoryPane");
        InternalServiceManager.setServiceDirectory(session);
    }

    /**
     * Nothing listens on port 1. The endpoint is only stored, never called.
     */
    static ServiceInfo service(String id, String itf)
    {
        return Routers.service(id, itf, "http://localhost:1/catjws/servicerouter?service=" + id);
    }

    static Properties read(File file) throws Exception
    {
        Properties props = new Properties();
        try (FileReader in = new FileReader(file)) {
            props.load(in);
        }
        return props;
    }

    @Test
    public void controllerShowsTheInquiryTabWhenUnlockedAndRefreshesBothPages() throws Exception
    {
        // While the pane is locked, only the publish tab exists.
        assertTrue(host.execute("open ServiceDirectory").contains("TabPage tabs: [UserDialogPublish]\n"));
        // Any case of true unlocks the pane. The third test uses lower case.
        session.getEnv().setValue("UnlockServiceDirectoryPane", "True");
        ServiceDirectoryController controller = (ServiceDirectoryController) host.open("ServiceDirectory");
        String[] publishTitle = new String[1];
        ((ServiceDirectoryPublish) controller._userDialogPublish)._labelServiceDirectoryUriValue = new CATLabel(null, "Uri") {
            public void setTitle(String title) { publishTitle[0] = title; }
        };
        // The URL changes after the dialog opens, so both pages must read it again from the
        // environment when they refresh.
        session.getEnv().setValue("CATJWSServiceDirectory", "http://elsewhere:1/catjws");
        String out = host.execute("tab UserDialogInquiry");
        assertTrue(out, out.contains("TabPage tabs: UserDialogPublish [UserDialogInquiry]\n"));
        assertTrue(out, out.contains("LabelServiceDirectoryUriValue \"http://elsewhere:1/catjws\"\n"));
        assertEquals("http://elsewhere:1/catjws", publishTitle[0]);
    }

    @Test
    public void publishAndUnpublishChangeTheDirectoryOrFailWithItsServerDown() throws Exception
    {
        host.open("ServiceDirectory");
        String out = host.execute("click PublishButton");
        // The feedback reports the elapsed time in milliseconds. The query through the
        // controller's directory proxy confirms the change.
        assertTrue(out, out.matches("(?s).*LabelFeedback \"Services published in \\d+ ms\"\n.*"));
        assertNotNull(ServiceDirectoryController.getServiceDirectory().queryService(ID));
        out = host.execute("click UnpublishButton");
        assertTrue(out, out.matches("(?s).*LabelFeedback \"Services unpublished in \\d+ ms\"\n.*"));
        assertNull(ServiceDirectoryController.getServiceDirectory().queryService(ID));

        // A newly chosen free port has no server. Once the proxy is rebuilt on that URL,
        // publishing fails and the feedback says so.
        session.getEnv().setValue("CATJWSServiceDirectory", Routers.url(Routers.freePort()));
        InternalServiceManager.setServiceDirectory(session);
        assertTrue(host.execute("click PublishButton").contains("LabelFeedback \"Publishing the services failed\"\n"));
    }

    @Test
    public void queryListsTheServicesAndTheComboFiltersThemByInterface() throws Exception
    {
        // The examples are published directly, and a fourth service is added with an interface of
        // its own.
        InternalServiceManager.publishServices(session);
        ServiceDirectoryController.getServiceDirectory().addServices(new ServiceInfo[] { service("urn:Test:Other", "urn:Test:IOther") });
        session.getEnv().setValue("UnlockServiceDirectoryPane", "true");
        ServiceDirectoryInquiry inquiry = (ServiceDirectoryInquiry) ((ServiceDirectoryController) host.open("ServiceDirectory"))._userDialogInquiry;
        host.execute("tab UserDialogInquiry");
        String out = host.execute("click ButtonQuery");
        // In the endpoint URL, each colon of the service id becomes '!'. For example,
        // urn:CATJWSExamples:ExampleService turns into urn!CATJWSExamples!ExampleService.
        assertTrue(out, out.contains("| " + ID + " | " + ITF + " | http://localhost:" + router.getPort()
            + "/catjws/servicerouter?service=urn!CATJWSExamples!ExampleService\n"));
        assertTrue(out, out.contains("| urn:Test:Other | urn:Test:IOther | http://localhost:1/"));
        // the three services of the examples and the one added, two of them with the same interface
        assertTrue(out, out.matches("(?s).*ComboBoxInterfaces \"Interface\": \\[\\(all interfaces\\)\\]( \\| urn:\\S+){4}\n.*"));
        // The footer counts four interfaces and four implementations.
        assertTrue(out, out.matches("(?s).*Query duration: \\d+ ms / Interfaces\\(4\\), Implementations\\(4\\)\".*"));

        // The model is taken before filtering. Later assertions on the same object show that it is
        // updated in place.
        CATKeyTableModel implementations = inquiry._tableImplementations.getKeyModel();
        // Splitting the combo's dump line on " | " from "(all interfaces)" onward gives the
        // options in order, so the position of urn:Test:IOther is the index to select. Index 0 is
        // the all-interfaces entry.
        int other = java.util.Arrays.asList(out.substring(out.indexOf("(all interfaces)")).split("\n")[0].split(" \\| ")).indexOf("urn:Test:IOther");
        out = host.execute("select ComboBoxInterfaces " + other);
        // Filtering by that interface leaves one implementation row, and column 1 holds its
        // interface.
        assertEquals(1, implementations.getKeyCount());
        assertEquals("urn:Test:IOther", implementations.getCell(Routers.keys(implementations, 0, 1)[0], 1));
        assertTrue(out, out.matches("(?s).*Query duration: \\d+ ms / Interfaces\\(1\\), Implementations\\(1\\)\".*"));
        // Index 0 brings back all four rows.
        host.execute("select ComboBoxInterfaces 0");
        assertEquals(4, implementations.getKeyCount());
    }

    @Test
    public void settingsShowTheSavedValuesAndSaveThem() throws Exception
    {
        // The settings files store passwords in Base64. The dialog must show them decoded in its
        // fields.
        Files.writeString(new File(settings, "ServiceDirectoryRemoteSettings.properties").toPath(),
            "ServiceDirectoryRemoteUsr=alice\nServiceDirectoryRemotePwd=" + Base64.getEncoder().encodeToString("secret".getBytes()) + "\n");
        Files.writeString(new File(settings, "ServiceDirectoryProxySettings.properties").toPath(),
            "ServiceDirectoryProxyUsr=bob\nServiceDirectoryProxyPwd=" + Base64.getEncoder().encodeToString("pr0xy".getBytes()) + "\n");
        String out = host.execute("open ServiceDirectorySettings");
        for (String field : new String[] { "TextFieldPublishUri \"URI\" = " + directoryUrl, "TextFieldRemoteUsername \"User name\" = alice",
            "TextFieldRemotePassword \"Password\" = secret", "TextFieldProxyUsername \"User name\" = bob", "TextFieldProxyPassword \"Password\" = pr0xy" })
            assertTrue(out, out.contains(field + "\n"));

        // The current proxy is kept so the test can check later that saving replaces it.
        Object proxy = ServiceDirectoryController.getServiceDirectory();
        host.execute("set TextFieldPublishUri " + directoryUrl.substring("http://".length()) + "/");
        host.execute("set TextFieldProxyPassword n3w");
        assertTrue(host.execute("click SaveButton").contains("LabelFeedback \"Settings saved\"\n"));
        assertEquals(directoryUrl, read(new File(tmp.getRoot(), "env.properties")).getProperty("CATJWSServiceDirectory"));
        // The changed proxy password is saved encoded again. The remote password, which was not
        // edited, keeps its stored value.
        assertEquals("bjN3", read(new File(settings, "ServiceDirectoryProxySettings.properties")).getProperty("ServiceDirectoryProxyPwd"));
        assertEquals("c2VjcmV0", read(new File(settings, "ServiceDirectoryRemoteSettings.properties")).getProperty("ServiceDirectoryRemotePwd"));
        // Saving puts a new proxy into the session property.
        assertNotSame(proxy, session.getProperty(ServiceDirectoryController.SERVICE_DIRECTORY_PROPERTY));

        // Saving an empty URI removes the variable from the environment file.
        host.execute("set TextFieldPublishUri");
        host.execute("click SaveButton");
        assertNull(read(new File(tmp.getRoot(), "env.properties")).getProperty("CATJWSServiceDirectory"));
    }

    @Test
    public void publishPageWithoutDirectoryDisablesItsButtons() throws Exception
    {
        // Without the variable, the publish page shows the reason in its URI label and disables
        // both buttons.
        session.getEnv().delVariable("CATJWSServiceDirectory");
        String out = host.execute("open ServiceDirectory");
        assertTrue(out, out.contains("LabelServiceDirectoryUriValue \"No service directory: CATJWSServiceDirectory is not set\"\n"
            + "      PublishButton [Publish all] (disabled)\n      UnpublishButton [Unpublish all] (disabled)\n"));
    }

    @Test
    public void keyModelsGiveTheKeysFromAnIndex() throws Exception
    {
        // The inquiry page is opened on its own, without the controller.
        ServiceDirectoryInquiry inquiry = (ServiceDirectoryInquiry) host.open("ServiceDirectoryInquiry");
        Hashtable<String, ServiceInfo> cache = new Hashtable<>();
        for (String id : new String[] { "a", "b", "c", "d" })
            cache.put(id, service(id, "I" + id));
        // Caching the implementations feeds both tables. Four services with four distinct
        // interfaces give four rows in each.
        inquiry.cacheData(ServiceDirectoryInquiry.CACHED_DATA_KEY_IMPLEMENTATIONS, cache);
        // The models follow the Hashtable's enumeration order, so the expected keys are taken from
        // that order rather than sorted.
        List<String> order = Collections.list(cache.keys());
        for (CATKeyTableModel model : new CATKeyTableModel[] { inquiry._tableInterfaces.getKeyModel(), inquiry._tableImplementations.getKeyModel() }) {
            assertEquals(4, model.getKeyCount());
            // Asking for three keys from index 2 of four gives the last two keys and then null.
            assertArrayEquals(new String[] { order.get(2), order.get(3), null }, Routers.keys(model, 2, 3));
            // The interfaces table has a single column, while the implementations table keeps the
            // interface in column 1. Either way, the key of service b gives Ib.
            assertEquals("I" + order.get(1), model.getCell(order.get(1), model.getColumnCount() == 1 ? 0 : 1));
        }
    }

    @Test
    public void keyModelsShowOneNoDataRowForAnEmptyOrMissingCache() throws Exception
    {
        ServiceDirectoryInquiry inquiry = (ServiceDirectoryInquiry) host.open("ServiceDirectoryInquiry");
        // An empty cache and a missing one are treated alike.
        for (Hashtable<?, ?> cache : new Hashtable<?, ?>[] { new Hashtable<>(), null }) {
            inquiry.cacheData(ServiceDirectoryInquiry.CACHED_DATA_KEY_IMPLEMENTATIONS, cache);
            for (CATKeyTableModel model : new CATKeyTableModel[] { inquiry._tableInterfaces.getKeyModel(), inquiry._tableImplementations.getKeyModel() }) {
                // Each table then has one row, with a null key and the text "(no data)" in column
                // 0.
                assertEquals(1, model.getKeyCount());
                assertNull(Routers.keys(model, 0, 1)[0]);
                assertEquals("(no data)", model.getCell(null, 0));
            }
        }
    }
}

package com.lanvebex.catjwsinfra.uddi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjdialog.CATDialogHost;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.Routers;
import com.lanvebex.catjwsinfra.uddi.model.BindingTemplateInfo;
import com.lanvebex.catjwsinfra.uddi.model.BusinessServiceInfo;
import com.lanvebex.catjwsinfra.uddi.model.PortTypeTModelInfo;
import com.lanvebex.uddiregistry.UDDIRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The UDDI dialogs in the host stand-in, querying the registry stand-in with the data of the examples.
 */
public class UDDIDialogsTest
{
    /**
     * The query tests count what this data holds: two interfaces and three implementations.
     */
    static final File DATA = new File(Routers.REPO, "examples/resources/uddi/UDDIRegistry.xml");
    /**
     * Prefix of the WSDL links expected in rendered rows for this data.
     */
    static final String WSDL = "http://localhost:8080/catjws/wsdl/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    UDDIRegistry registry;
    CATSession session;
    CATDialogHost host;

    @Before
    public void start() throws Exception
    {
        // Port 0 lets the registry choose a free port, which getPort then reports for the URL
        // below.
        registry = UDDIRegistry.start(0, DATA);
        Map<String, String> env = new HashMap<>();
        // The host reads layouts from resources/dialog/<name> under CATInstallPath, so
        // open("UDDI") looks under this install tree.
        env.put("CATInstallPath", Routers.INSTALL);
        env.put(Connection.REGISTRY_VARIABLE, "http://localhost:" + registry.getPort() + "/uddi/inquiry");
        session = new CATSession(new CATEnvironment(env));
        host = new CATDialogHost(session);
    }

    @After
    public void stop()
    {
        // Tests may restart or swap the registry, so this stops the one held last.
        registry.stop();
    }

    /**
     * open builds a fresh dialog each call; selecting the inquiry tab runs the tab page's callback
     * before the page is taken from the dialog's field.
     */
    UDDIInquiry inquiry() throws Exception
    {
        UDDI uddi = (UDDI) host.open("UDDI");
        host.execute("tab UserDialogInquiry");
        return (UDDIInquiry) uddi._userDialogInquiry;
    }

    @Test
    public void activatingATabShowsTheRegistryUrlOnBothPages() throws Exception
    {
        UDDI uddi = (UDDI) host.open("UDDI");
        String[] publishTitle = new String[1];
        ((UDDIPublish) uddi._userDialogPublish)._labelRegistryUrlValue = new CATLabel(null, "Url") {
            public void setTitle(String title) { publishTitle[0] = title; }
        };
        // Set after the dialog is built, so the assertions show the URL is read when a tab is
        // activated.
        session.getEnv().setValue(Connection.REGISTRY_VARIABLE, "http://elsewhere:1/uddi/inquiry");
        assertTrue(host.execute("tab UserDialogInquiry").contains("LabelRegistryUrlValue \"http://elsewhere:1/uddi/inquiry\"\n"));
        assertEquals("http://elsewhere:1/uddi/inquiry", publishTitle[0]);
    }

    @Test
    public void queryListsInterfacesAndServicesAndTheComboFiltersThem() throws Exception
    {
        inquiry();
        String out = host.execute("click ButtonQuery");
        for (String row : new String[] { "| IExampleService | WSDL <" + WSDL + "IExampleService.wsdl> | Unpublish\n",
            "| ICppExampleService | (no data) | Unpublish\n", "| ExampleService | IExampleService | WSDL <" + WSDL + "ExampleService.wsdl> | Unpublish\n",
            "| ExampleServiceMirror | IExampleService | WSDL <http://localhost:8081/", "| CppExampleService | ICppExampleService | (no data) | Unpublish\n" })
            assertTrue(out, out.contains(row));
        // The combo must show the selected "(all interfaces)" entry followed by exactly two
        // interface names, in either order.
        assertTrue(out, out.matches("(?s).*ComboBoxInterfaces \"Interface\": \\[\\(all interfaces\\)\\]( \\| I(Cpp)?ExampleService){2}\n.*"));
        assertTrue(out, out.matches("(?s).*Query duration: \\d+ ms / Interfaces\\(2\\), Implementations\\(3\\)\".*"));

        // The rendered combo line, cut from "(all interfaces)" and split at " | ", lists items in
        // combo order, so the list index of ICppExampleService is its combo index; only item 0 is
        // bracketed.
        int cpp = List.of(out.substring(out.indexOf("(all interfaces)")).split("\n")[0].split(" \\| ")).indexOf("ICppExampleService");
        out = host.execute("select ComboBoxInterfaces " + cpp);
        assertTrue(out, out.contains("Implementations(1)") && out.contains("0 | CppExampleService | ICppExampleService"));
        // Index 0 is the "(all interfaces)" entry, which brings back all three implementations.
        assertTrue(host.execute("select ComboBoxInterfaces 0").contains("Implementations(3)"));
    }

    @Test
    public void queryWithTheRegistryDownLeavesNoDataRowsAndIsTracedThenWorksWhenItIsBack() throws Exception
    {
        inquiry();
        int port = registry.getPort();
        // The port is kept so the same URL works again once the registry restarts.
        registry.stop();
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Tracing and the stderr capture last only for the click and are undone in finally, even
        // if execute throws, so other tests are unaffected.
        System.setProperty("CATTrace.UDDI", "true");
        System.setErr(new PrintStream(trace, true));
        String out;
        try {
            out = host.execute("click ButtonQuery");
        } finally {
            System.setErr(err);
            System.clearProperty("CATTrace.UDDI");
        }
        // Each table shows one placeholder row, key 0: four columns for interfaces, five for
        // implementations.
        assertTrue(out, out.contains("0 | (no data) | (no data) | (no data)\n") && out.contains("0 | (no data) | (no data) | (no data) | (no data)\n"));
        assertTrue(trace.toString(), trace.toString().contains("[UDDI] ERROR: UDDI query failed"));

        // Restarted on the old port, so the URL still in the session reaches it.
        registry = UDDIRegistry.start(port, DATA);
        assertTrue(host.execute("click ButtonQuery").contains("Interfaces(2), Implementations(3)"));
    }

    @Test
    public void wsdlLinkTypeAndTargetOnlyWhereAUrlExists() throws Exception
    {
        UDDIInquiry inquiry = inquiry();
        Hashtable<String, Object> interfaces = new Hashtable<>(), services = new Hashtable<>();
        interfaces.put("t1", new PortTypeTModelInfo("t1", "I1", "http://h/I1.wsdl"));
        // t2 and s2 have no WSDL URL, for the cases without a link.
        interfaces.put("t2", new PortTypeTModelInfo("t2", "I2", null));
        services.put("s1", new BusinessServiceInfo("s1", "S1", new BindingTemplateInfo("t1", "http://h/S1.wsdl")));
        services.put("s2", new BusinessServiceInfo("s2", "S2", new BindingTemplateInfo("t2", null)));
        inquiry.cacheData(InterfaceModel.CACHED_DATA_KEY_INTERFACES, interfaces);
        inquiry.cacheData(ServiceModel.CACHED_DATA_KEY_IMPLEMENTATIONS, services);
        InterfaceModel im = (InterfaceModel) inquiry._tableInterfaces.getKeyModel();
        ServiceModel sm = (ServiceModel) inquiry._tableImplementations.getKeyModel();
        // Column 1 of interfaces and column 2 of implementations hold the WSDL: type 4 marks a
        // link, with link target 3 and the text "WSDL".
        assertArrayEquals(new Object[] { 4, "http://h/I1.wsdl", 3, "WSDL" }, new Object[] { im.getType("t1", 1), im.getLink("t1", 1), im.getLinkTarget("t1", 1), im.getCell("t1", 1) });
        assertArrayEquals(new Object[] { 4, "http://h/S1.wsdl", 3, "WSDL" }, new Object[] { sm.getType("s1", 2), sm.getLink("s1", 2), sm.getLinkTarget("s1", 2), sm.getCell("s1", 2) });
        // Without a URL the cell is plain text "(no data)" with an empty link.
        assertArrayEquals(new Object[] { 0, "", "(no data)" }, new Object[] { im.getType("t2", 1), im.getLink("t2", 1), im.getCell("t2", 1) });
        assertArrayEquals(new Object[] { 0, "", "(no data)" }, new Object[] { sm.getType("s2", 2), sm.getLink("s2", 2), sm.getCell("s2", 2) });
        // Other columns stay plain text with no link and target 0.
        assertArrayEquals(new Object[] { 0, "", 0, 0, "", 0 }, new Object[] { im.getType("t1", 0), im.getLink("t1", 0), im.getLinkTarget("t1", 0),
            sm.getType("s1", 1), sm.getLink("s1", 1), sm.getLinkTarget("s1", 1) });
    }

    @Test
    public void keyModelsGiveTheKeysFromAnIndex() throws Exception
    {
        UDDIInquiry inquiry = inquiry();
        Hashtable<String, Object> interfaces = new Hashtable<>(), services = new Hashtable<>();
        // Twelve entries each, so reading 10 keys from index 0 leaves two for the second batch.
        for (int i = 0; i < 12; i++) {
            interfaces.put("t" + i, new PortTypeTModelInfo("t" + i, "I" + i, null));
            services.put("s" + i, new BusinessServiceInfo("s" + i, "S" + i, null));
        }
        inquiry.cacheData(InterfaceModel.CACHED_DATA_KEY_INTERFACES, interfaces);
        inquiry.cacheData(ServiceModel.CACHED_DATA_KEY_IMPLEMENTATIONS, services);
        for (CATKeyTableModel model : new CATKeyTableModel[] { inquiry._tableInterfaces.getKeyModel(), inquiry._tableImplementations.getKeyModel() }) {
            assertEquals(12, model.getKeyCount());
            HashSet<String> all = new HashSet<>(List.of(Routers.keys(model, 0, 10)));
            // Four keys asked from index 10 while only two remain; the test expects the two extra
            // slots to stay null.
            String[] last = Routers.keys(model, 10, 4);
            all.addAll(List.of(last[0], last[1]));
            assertArrayEquals(new String[] { null, null }, new String[] { last[2], last[3] });
            // Both batches together must give exactly the cached keys, so no key is lost or
            // repeated across batches.
            assertEquals(model == inquiry._tableInterfaces.getKeyModel() ? interfaces.keySet() : services.keySet(), all);
        }
    }

    @Test
    public void interfaceNamesOfTheServicesAreListedOnceEach() throws Exception
    {
        // two portType tModels of the same name, each implemented by a service
        StringBuilder data = new StringBuilder("<registry xmlns=\"urn:uddi-org:api_v2\">");
        // Two portType tModels with different keys but the same name IDup, each referenced by one
        // service's binding template.
        for (int i = 1; i <= 2; i++)
            data.append("<tModel tModelKey=\"uuid:t" + i + "\"><name>IDup</name><categoryBag><keyedReference tModelKey=\""
                + InquiryProxy.WSDL_TYPES_TMODEL_KEY + "\" keyValue=\"portType\"/></categoryBag></tModel>")
                .append("<businessService serviceKey=\"s" + i + "\"><name>S" + i + "</name><bindingTemplates><bindingTemplate>"
                + "<tModelInstanceDetails><tModelInstanceInfo tModelKey=\"uuid:t" + i + "\"/></tModelInstanceDetails></bindingTemplate></bindingTemplates></businessService>");
        File file = tmp.newFile("dup.xml");
        Files.writeString(file.toPath(), data.append("</registry>"));
        // The example registry is replaced by this data on a new port, so the session's registry
        // variable is updated after it.
        registry.stop();
        registry = UDDIRegistry.start(0, file);
        session.getEnv().setValue(Connection.REGISTRY_VARIABLE, "http://localhost:" + registry.getPort() + "/uddi/inquiry");
        inquiry();
        String out = host.execute("click ButtonQuery");
        // IDup appears once in the combo, though both tModels still count as interfaces and both
        // services as implementations.
        assertTrue(out, out.contains("ComboBoxInterfaces \"Interface\": [(all interfaces)] | IDup\n") && out.contains("Interfaces(2), Implementations(2)"));
    }
}

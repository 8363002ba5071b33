/*
 * Builds two install trees, a and b, in a per-test temporary folder, writes interface and service
 * descriptor files into them, and points CATInstallPath at a then b. It then checks which
 * descriptors ServiceDescriptor.readDescriptors keeps and what getDescriptorById gives back.
 * service() generates the XML of a service with any namespace prefix, and write() places a file in
 * the right descriptors folder. Files with the same name in b are shadowed by a's, while files
 * rejected in a leave room for b's.
 */
package com.lanvebex.catjwsinfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How descriptor files are read from the install trees.
 */
public class ServiceDescriptorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps the id and the fixed interface urn:T:ITest in a service element. Each "$" in the body
     * becomes the prefix, so with prefix "x" "<$:poolSize>" turns into "<x:poolSize>".
     */
    static String service(String prefix, String id, String body)
    {
        return "<" + prefix + ":service xmlns:" + prefix + "='urn:com:lanvebex:CATJWSDescriptors'>"
            + "<" + prefix + ":id>" + id + "</" + prefix + ":id>"
            + "<" + prefix + ":interfaceId>urn:T:ITest</" + prefix + ":interfaceId>"
            + body.replace("$", prefix) + "</" + prefix + ":service>";
    }

    static void write(File tree, String name, String text) throws Exception
    {
        // A name starting "internal/" lands in resources/descriptors/internal without that part;
        // "internal/Internal.xmlsd" becomes resources/descriptors/internal/Internal.xmlsd.
        File dir = new File(tree, name.startsWith("internal/") ? "resources/descriptors/internal" : "resources/descriptors");
        dir.mkdirs();
        Files.writeString(new File(dir, name.replace("internal/", "")).toPath(), text);
    }

    @Test
    public void descriptorsAreReadShadowedByFileNameAndCheckedOrLeftOut() throws Exception
    {
        File a = tmp.newFolder("a");
        File b = tmp.newFolder("b");
        // The interface descriptor for urn:T:ITest, which every service here references unless its
        // text is changed.
        write(a, "ITest.xmlid", "<id:interface xmlns:id='urn:com:lanvebex:CATJWSDescriptors'><id:id>urn:T:ITest</id:id>"
            + "<id:javaInterface>com.lanvebex.examples.IExampleService</id:javaInterface></id:interface>");
        // Uses prefix x rather than sd to show that any prefix bound to the descriptor namespace
        // is read.
        write(a, "Java.xmlsd", service("x", "urn:T:Java", "<$:description>Java one</$:description>"
            + "<$:javaImplementation>com.lanvebex.examples.ExampleService</$:javaImplementation><$:poolSize>3</$:poolSize>"
            + "<$:categories><$:category><$:categoryId>c1</$:categoryId><$:categoryValue>v1</$:categoryValue></$:category>"
            + "<$:category><$:categoryId>c2</$:categoryId><$:categoryValue>v2</$:categoryValue></$:category></$:categories>"));
        // A category with an id but no value makes the whole descriptor left out.
        write(a, "BadCategory.xmlsd", service("sd", "urn:T:BadCategory", "<sd:implementation>x.Y</sd:implementation>"
            + "<sd:categories><sd:category><sd:categoryId>c3</sd:categoryId></sd:category></sd:categories>"));
        // A C++ service with no pool size, used to check the default of 1 and the runsOnClient
        // flag.
        write(a, "Cpp.xmlsd", service("sd", "urn:T:Cpp", "<sd:cppClsid>CLSID_Test</sd:cppClsid>"
            + "<sd:cppApplication>App</sd:cppApplication><sd:runsOnClient>TRUE</sd:runsOnClient>"));
        // The pool size "many" is not a number, so a's BadPool.xmlsd is rejected.
        write(a, "BadPool.xmlsd", service("sd", "urn:T:BadPool", "<sd:implementation>x.Y</sd:implementation>"
            + "<sd:language>v5java</sd:language><sd:poolSize>many</sd:poolSize>"));
        // The interface id is changed to one with no descriptor, so this service is left out.
        write(a, "NoItf.xmlsd", service("sd", "urn:T:NoItf", "<sd:implementation>x.Y</sd:implementation>")
            .replace("urn:T:ITest", "urn:T:INone"));
        // The element namespace no longer matches, so this file is not read as a descriptor.
        write(a, "OtherNs.xmlsd", service("sd", "urn:T:OtherNs", "<sd:implementation>x.Y</sd:implementation>")
            .replace("CATJWSDescriptors", "Other"));
        // Read from the internal folder; later checks show it is kept but is not CAA.
        write(a, "internal/Internal.xmlsd", service("sd", "urn:T:Internal", "<sd:implementation>x.Y</sd:implementation>"));
        // b: Java.xmlsd is shadowed by a's, BadPool.xmlsd (invalid in a) is read, and an id already read is kept
        write(b, "Java.xmlsd", service("sd", "urn:T:Shadowed", "<sd:implementation>x.Y</sd:implementation>"));
        write(b, "BadPool.xmlsd", service("sd", "urn:T:FromB", "<sd:implementation>x.Y</sd:implementation>"));
        // Reuses the id urn:T:Cpp in a file with a new name; the copy read first, from a, is kept.
        write(b, "Again.xmlsd", service("sd", "urn:T:Cpp", "<sd:implementation>x.Z</sd:implementation>"));

        File env = tmp.newFile("env.properties");
        // Backslashes doubled for Windows paths; the order a then b decides shadowing.
        Files.writeString(env.toPath(), "CATInstallPath=" + (a + File.pathSeparator + b).replace("\\", "\\\\"));
        CATSession.setCurrentSession(new CATSession(new CATEnvironment(env)));

        Map descriptors = ServiceDescriptor.readDescriptors();
        // Sorted through a TreeSet for a stable string. urn:T:Shadowed is absent by file name,
        // while urn:T:FromB is present because a's BadPool.xmlsd was rejected.
        assertEquals("[urn:T:Cpp, urn:T:FromB, urn:T:Internal, urn:T:Java]", new java.util.TreeSet(descriptors.keySet()).toString());

        ServiceDescriptor java = ServiceDescriptor.getDescriptorById("urn:T:Java");
        assertEquals("Java one", java.getDescription());
        assertEquals(ServiceDescriptor.Language.JAVA_LANGUAGE, java.getLanguage());
        assertEquals(3, java.getPoolSize());
        // Both categories are read, and the TreeMap sorts them for comparison.
        assertEquals("{c1=v1, c2=v2}", new java.util.TreeMap(java.getCategories()).toString());
        assertEquals("urn:T:ITest", java.getInterfaceDescriptor().getId());
        assertTrue(java.isCaa());
        assertFalse(java.runsOnClient());

        ServiceDescriptor cpp = ServiceDescriptor.getDescriptorById("urn:T:Cpp");
        assertEquals(ServiceDescriptor.Language.CPP_LANGUAGE, cpp.getLanguage());
        assertEquals("CLSID_Test", cpp.getImplementation());
        assertEquals("App", cpp.getCppApplication());
        // With no pool size given, the default is 1.
        assertEquals(1, cpp.getPoolSize());
        assertTrue(cpp.runsOnClient());
        // The path shows the descriptor came from tree a, not from b's Again.xmlsd.
        assertTrue(cpp.getPath().getPath().startsWith(a.getPath()));

        assertFalse(ServiceDescriptor.getDescriptorById("urn:T:Internal").isCaa());
        // Looking up this id gives null, because a's file was rejected and b's BadPool.xmlsd
        // carries the id urn:T:FromB.
        assertNull(ServiceDescriptor.getDescriptorById("urn:T:BadPool"));
    }
}

/*
 * Runs the interface compiler's Main in process, catching its printed model in a string, and once
 * as a separate process to check its exit status and error output. The java frontend is exercised
 * over compiled classes with auto-named parameters, over sources whose javadoc supplies names and
 * documentation, and over a class loaded from an extra URL. The wsdl frontend reads a file and a
 * URL behind basic authentication. Assertions match pieces of the model text, where each two
 * spaces of indentation mark one level of nesting, and error() turns a refusal into its message.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.catjwsinfra.Routers;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The compiler as its users run it: a frontend chosen on the command line, its model printed.
 */
public class MainTest
{
    /**
     * Source root in the Framework/Module.mj/src layout, from which the location
     * CATJWSExamples/ExampleServices is derived.
     */
    static final String EXAMPLES = "examples/CATJWSExamples/ExampleServices.mj/src";
    /**
     * Ends with a dot so class names can be appended; with dots turned into slashes, it also gives
     * the fixtures' folder.
     */
    static final String FIXTURES = "com.lanvebex.catjwsinfra.catjwsitools.frontend.java.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Main.run prints the model to the writer, and the collected text is returned; a refusal
     * propagates as CompilerException.
     */
    static String run(String... args) throws CompilerException
    {
        StringWriter out = new StringWriter();
        Main.run(args, new PrintWriter(out));
        return out.toString();
    }

    /**
     * Returns the message of the CompilerException that Main throws; fail throws when the
     * arguments are accepted, so the null is never returned.
     */
    static String error(String... args)
    {
        try {
            run(args);
        } catch (CompilerException e) {
            return e.getMessage();
        }
        fail("accepted: " + String.join(" ", args));
        return null;
    }

    /**
     * Copies the holder sources into a PublicInterfaces folder, as the -src option needs them.
     */
    String holderSources() throws Exception
    {
        // The Framework/PublicInterfaces layout gives the holders the location
        // CATJWSInfra/PublicInterfaces in the source-mode model.
        Path target = tmp.newFolder("CATJWSInfra", "PublicInterfaces").toPath();
        Path source = Paths.get("src/main/java");
        // Paths are copied relative to src/main/java, keeping the package folders; walk visits
        // each directory before its contents, so directories exist before their files are copied.
        try (Stream<Path> files = Files.walk(source.resolve("com/lanvebex/catjwsinfra/catjwsitype"))) {
            // The method reference is cast to Iterable so the stream can drive a for-each loop.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to);
            }
        }
        return target.toString();
    }

    @Test
    public void autoModeNamesParametersFromTheirPosition() throws Exception
    {
        // Without sources, parameters are named param0, param1 and so on, results are named
        // retval, and the namespace holds framework:module.
        String out = run("-frontend", "java", "-auto", "true", "com.lanvebex.examples.IExampleService");
        assertTrue(out, out.startsWith("interface {urn:com:lanvebex:framework:module:IExampleService}IExampleService\n"));
        assertTrue(out, out.contains("  method sum\n    parameter param0 [IN]\n"
            + "      array {urn:com:lanvebex:CATJWSInfra}intArrayType of\n"
            + "        type {http://www.w3.org/2001/XMLSchema}int\n"
            + "    parameter retval [OUT]\n      type {http://www.w3.org/2001/XMLSchema}int\n"));
        assertTrue(out, out.contains("    parameter param0 [IN, OUT]\n"
            + "      java type: com.lanvebex.catjwsinfra.catjwsitype.StringArrayHolder\n"));
        assertTrue(out, out.contains("    parameter param0 [IN]\n      structure {urn:com:lanvebex:framework}Measure\n"));
        assertTrue(out, out.contains("        field Values\n          array {urn:com:lanvebex:CATJWSInfra}doubleArrayType of\n"));
        assertTrue(out, out.contains("    parameter param1 [IN]\n      type {http://www.w3.org/2001/XMLSchema}long\n"));
        assertTrue(out, out.contains("    parameter retval [OUT]\n      type {http://www.w3.org/2001/XMLSchema}dateTime\n"));
    }

    @Test
    public void sourceModeTakesNamesAndDocumentationFromTheJavadoc() throws Exception
    {
        // Two -src roots are given: the example services, and the holder sources that the
        // StringArrayHolder parameter needs.
        String out = run("-frontend", "java", "-src", EXAMPLES, "-src", holderSources(),
            "com.lanvebex.examples.IExampleService");
        assertTrue(out, out.startsWith(
            "interface {urn:com:lanvebex:CATJWSExamples:ExampleServices:IExampleService}IExampleService\n"
            + "  documentation: Example service: computes its answers from what it is sent.\n"
            + "  java type: com.lanvebex.examples.IExampleService\n"
            + "  iid: {6F0B1C2D-3E4F-4A5B-8C6D-7E8F9A0B1C2D}\n"
            + "  location: CATJWSExamples/ExampleServices\n"
            + "  caaLevel: 1\n"));
        assertTrue(out, out.contains("    parameter words [IN, OUT]\n      documentation: the words, reversed on return\n"
            + "      java type: com.lanvebex.catjwsinfra.catjwsitype.StringArrayHolder\n"
            + "      location: CATJWSInfra/PublicInterfaces\n"));
        assertTrue(out, out.contains("    parameter retval [OUT]\n      documentation: the greeting\n"));
        assertTrue(out, out.contains("      structure {urn:com:lanvebex:CATJWSExamples}Measure\n"
            + "        documentation: Values measured at a date.\n"));

        // @replica gives the type of a parameter and of the return value
        Path src = tmp.newFolder("Fw", "Mod.mj", "src").toPath();
        // Copied under Fw/Mod.mj/src so that the fixture's namespace is built from Fw and Mod.
        Path fixture = src.resolve(FIXTURES.replace('.', '/') + "ReplicaFixture.java");
        Files.createDirectories(fixture.getParent());
        Files.copy(Paths.get("src/test/java", FIXTURES.replace('.', '/') + "ReplicaFixture.java"), fixture);
        out = run("-frontend", "java", "-src", src.toString(), FIXTURES + "ReplicaFixture");
        assertTrue(out, out.startsWith("interface {urn:com:lanvebex:Fw:Mod:ReplicaFixture}ReplicaFixture\n"));
        // Text after the first sentence's tags that the compiler does not map, here @see, is kept
        // as a comment line.
        assertTrue(out, out.contains("    documentation: Copies a part.\n    comment: @see Replica\n"));
        // Each @replica tag names a schema and type, here PartSchema:Part, for a parameter or for
        // the return value; count has no tag and stays an int.
        assertTrue(out, out.contains("    parameter part [IN]\n      documentation: the part to copy\n"
            + "      replica {urn:com:lanvebex:plmdataset:PartSchema}Part\n"));
        assertTrue(out, out.contains("    parameter count [IN]\n      type {http://www.w3.org/2001/XMLSchema}int\n"));
        assertTrue(out, out.contains("    parameter retval [OUT]\n      replica {urn:com:lanvebex:plmdataset:PartSchema}Part\n"));
    }

    @Test
    public void urlOptionLoadsAnInterfaceOffTheClassPath() throws Exception
    {
        Path src = tmp.newFolder("lite").toPath().resolve("IQuote.java");
        Files.writeString(src, "package lite; public interface IQuote {"
            + " String quote(int quantity) throws com.lanvebex.catjwsinfra.CATServiceException; }");
        File classes = tmp.newFolder("classes");
        // The system compiler returns 0 on success and exists only when the tests run on a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", System.getProperty("java.class.path"), "-d", classes.getPath(), src.toString()));
        // The -url option adds the compiled folder to the class path the frontend loads from.
        String out = run("-frontend", "java", "-auto", "true", "-url", classes.toURI().toString(), "lite.IQuote");
        assertTrue(out, out.startsWith("interface {urn:com:lanvebex:framework:module:IQuote}IQuote\n"));
        assertTrue(out, out.contains("  method quote\n    parameter param0 [IN]\n      type {http://www.w3.org/2001/XMLSchema}int\n"));
    }

    @Test
    public void javaFrontendRefusesWhatItCannotServe() throws Exception
    {
        // An IOException alongside CATServiceException is refused with a message quoting the whole
        // method signature.
        assertTrue(error("-frontend", "java", "-auto", "true", FIXTURES + "Refused$NoThrows")
            .matches("The public abstract void .*NoThrows\\.run\\(\\) throws java.io.IOException,.* method has an unexpected throws clause: .*"));
        assertEquals("JavaFrontend error: The class " + FIXTURES + "Refused is not an interface",
            error("-frontend", "java", "-auto", "true", FIXTURES + "Refused"));
        // The refusal names the bean class of the parameter, not the interface that was asked for.
        assertEquals("Bean class " + FIXTURES + "Refused$NoDefaultConstructor does not have a no-arg constructor",
            error("-frontend", "java", "-auto", "true", FIXTURES + "Refused$TakesBadBean"));
        assertEquals("JavaFrontend error: The " + FIXTURES + "Refused$Hidden interface is not public",
            error("-frontend", "java", "-auto", "true", FIXTURES + "Refused$Hidden"));

        // A separate JVM shows that a refusal ends Main with a nonzero status and prints the
        // message after "error: " on standard output.
        Process p = Routers.java(List.of(), Main.class, Map.of(), "-frontend", "java", "-auto", "true",
            FIXTURES + "Refused").start();
        // All output is read before waitFor, so the child never stalls on a full pipe.
        String printed = new String(p.getInputStream().readAllBytes());
        assertNotEquals(0, p.waitFor());
        assertEquals("error: JavaFrontend error: The class " + FIXTURES + "Refused is not an interface\n", printed);
    }

    /**
     * The input message carries a and p, and the output carries p and when; p is an element of
     * complex type Point with an unbounded tags list.
     */
    static final String WSDL =
        "<definitions targetNamespace='urn:example:calc' xmlns='http://schemas.xmlsoap.org/wsdl/'"
        + " xmlns:tns='urn:example:calc' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><types>"
        + "<xsd:schema targetNamespace='urn:example:calc'><xsd:complexType name='Point'><xsd:sequence>"
        + "<xsd:element name='x' type='xsd:double'/><xsd:element name='tags' type='xsd:string' maxOccurs='unbounded'/>"
        + "</xsd:sequence></xsd:complexType><xsd:element name='Move' type='tns:Point'/></xsd:schema></types>"
        + "<message name='in'><part name='a' type='xsd:int'/><part name='p' element='tns:Move'/></message>"
        + "<message name='out'><part name='p' element='tns:Move'/><part name='when' type='xsd:dateTime'/></message>"
        + "<portType name='Calc'><operation name='move'><input message='tns:in'/><output message='tns:out'/>"
        + "</operation></portType></definitions>";

    /**
     * A part in both messages becomes IN, OUT, and one in only one message becomes IN or OUT; the
     * unbounded tags element becomes the predefined stringArrayType.
     */
    static final String WSDL_MODEL =
        "interface {urn:example:calc}Calc\n"
        + "  method move\n"
        + "    parameter a [IN]\n      type {http://www.w3.org/2001/XMLSchema}int\n"
        + "    parameter p [IN, OUT]\n      structure {urn:example:calc}Point\n"
        + "        field x\n          type {http://www.w3.org/2001/XMLSchema}double\n"
        + "        field tags\n          array {urn:com:lanvebex:CATJWSInfra}stringArrayType of\n"
        + "            type {http://www.w3.org/2001/XMLSchema}string\n"
        + "    parameter when [OUT]\n      type {http://www.w3.org/2001/XMLSchema}dateTime\n";

    @Test
    public void wsdlFrontendReadsAFileAndAnAuthenticatedUrl() throws Exception
    {
        File file = tmp.newFile("calc.wsdl");
        Files.writeString(file.toPath(), WSDL);
        assertEquals(WSDL_MODEL, run("-frontend", "wsdl", file.getPath()));

        // Port 0 makes the server pick a free port, which is read back from its address.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        HttpContext context = server.createContext("/calc.wsdl", exchange -> {
            byte[] body = WSDL.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The realm accepts exactly one user and password pair, the same one passed to -user and
        // -password below.
        context.setAuthenticator(new BasicAuthenticator("wsdl") {
            public boolean checkCredentials(String user, String password)
            {
                return user.equals("alice") && password.equals("secret");
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/calc.wsdl";
            // Without credentials, the fetch fails, and the error message carries the 401 status.
            assertTrue(error("-frontend", "wsdl", url).contains("401"));
            assertEquals(WSDL_MODEL, run("-frontend", "wsdl", "-user", "alice", "-password", "secret", url));
        } finally {
            server.stop(0);
        }
    }
}

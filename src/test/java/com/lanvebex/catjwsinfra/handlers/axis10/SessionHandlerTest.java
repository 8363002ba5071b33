/*
 * Starts a fresh HTTP server for each test. It answers every request with a fixed SOAP
 * echoResponse and records the path, Authorization and Cookie headers of each request. The first
 * test runs the AxisSessionClient example and checks what it prints and what it sends. The second
 * test makes each call through a new Axis Service that has only SessionHandler in its chain. This
 * shows that the cookie a server sets is replayed for later calls to the same path, and that the
 * first one received is kept.
 */
package com.lanvebex.catjwsinfra.handlers.axis10;

import static org.junit.Assert.assertEquals;

import com.lanvebex.examples.AxisSessionClient;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.encoding.XMLType;
import javax.xml.rpc.handler.HandlerInfo;

import org.apache.axis.client.Service;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SessionHandler in the handler chain of Axis 1.4 calls to a SOAP endpoint on localhost, which records the
 * Authorization and Cookie headers it gets and sets the cookie S=n on its n-th answer.
 */
public class SessionHandlerTest
{
    HttpServer server;
    String base;
    /**
     * Each request adds one entry of the form "path authorization cookie". The list's size also
     * numbers the answers.
     */
    final List<String> received = new ArrayList<>();

    @Before
    public void start() throws Exception
    {
        // Port 0 takes a free port, and backlog 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            // The request body is read to the end before the answer is sent.
            x.getRequestBody().readAllBytes();
            received.add(x.getRequestURI().getPath() + " " + x.getRequestHeaders().getFirst("Authorization") + " "
                + x.getRequestHeaders().getFirst("Cookie"));
            // The cookie value is the number of requests so far, so the first answer sets S=1 and
            // the second S=2.
            x.getResponseHeaders().add("Set-Cookie", "S=" + received.size() + "; Path=/");
            x.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // The return text carries the same count, and the example client prints it.
            byte[] answer = ("<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body><r:echoResponse xmlns:r='urn:t'>"
                + "<return>answer " + received.size() + "</return></r:echoResponse></e:Body></e:Envelope>").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as Content-Length.
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    @Test
    public void exampleSendsCredentialsAndTheSessionOfTheFirstAnswer() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is captured to read the example's lines, and it is restored in the
        // finally block even if the example throws.
        System.setOut(new PrintStream(out, true));
        try {
            AxisSessionClient.main(new String[] { base + "/a", "ada", "secret", "urn:t", "echo", "hello" });
        } finally {
            System.setOut(stdout);
        }
        // Carriage returns are removed so the comparison also holds with Windows line endings.
        assertEquals("call 1: answer 1\ncall 2: answer 2\n", out.toString().replace("\r", ""));
        // Both requests carry the Basic credentials built from the user and password arguments.
        // Only the second carries the cookie set by the first answer.
        assertEquals("[/a Basic YWRhOnNlY3JldA== null, /a Basic YWRhOnNlY3JldA== S=1]", received.toString());
    }

    /**
     * Each call through a Service of its own, so that only the handler carries the session.
     */
    void call(String url) throws Exception
    {
        Service service = new Service();
        service.setMaintainSession(true);
        QName port = new QName("urn:t", "p");
        // This HandlerInfo gives the handler class with no configuration and no headers.
        service.getHandlerRegistry().getHandlerChain(port).add(new HandlerInfo(SessionHandler.class, null, null));
        Call call = service.createCall(port);
        call.setOperationName(new QName("urn:t", "echo"));
        call.setTargetEndpointAddress(url);
        // A string return type lets the echoResponse text be decoded.
        call.setReturnType(XMLType.XSD_STRING);
        call.invoke(new Object[0]);
    }

    @Test
    public void sessionIsKeptPerServerPathAndNeverReplaced() throws Exception
    {
        call(base + "/b?q=1");
        call(base + "/b?q=2");
        call(base + "/b");
        call(base + "/c");
        // The first /b call has no cookie and receives S=1. The call with a different query sends
        // S=1, and the third /b call still sends S=1 although answer 2 set S=2. /c sends nothing.
        assertEquals("[/b null null, /b null S=1, /b null S=1, /c null null]", received.toString());
    }
}

/*
 * Checks the dispatcher's building blocks one by one. It reads Servers configuration with defaults
 * for bad numbers, compares SSOKey equality, and tests RemoteConnectionPool reuse and deletion per
 * key. It checks the frames RemoteConnectionManager writes and the status lines it reads, through
 * a servlet host in this JVM, and it binds and shuts down ServerListener. The Fake connection
 * replays canned answer bytes, records what is written and notes close(), so the tests can inspect
 * both directions without a real dispatcher. answer() builds those canned bytes from a status line
 * and a chunked body.
 */
package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.catjsystem.CATChunkedOutputStream;
import com.lanvebex.catjsystem.CATServletManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsysso.CATBase64Utils;
import com.lanvebex.catjwsinfra.Routers;
import com.lanvebex.catjwsinfra.ServiceDescriptor;
import com.lanvebex.catjwsinfra.XmlElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the dispatcher rests on: its configuration, its keys, its pool and its frames.
 */
public class DispatcherRulesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void serverPoolDefaultsAndBadNumbers() throws Exception
    {
        // The pool size "many" falls back to 5. h1 has no attributes and gets port 0, 10
        // instances, a 60000 timeout and 3 attempts. For h2, "lots" falls back to 10, and timeOut
        // 90 is read as seconds and kept as 90000 ms.
        RemoteConnectionManager.Servers servers = RemoteConnectionManager.Servers.fromXML((XmlElement) XmlElement.xmlApplication
            .readXmlStream(new StringReader("<servers poolSize='many'><host host='h1'/>"
                + "<host host='h2' port='12' maxInstances='lots' timeOut='90' maxAttempts='2' user='u'/></servers>")));
        assertEquals(5, servers.getPoolSize());
        Enumeration hosts = servers.getChildren();
        RemoteHost h1 = (RemoteHost) hosts.nextElement();
        RemoteHost h2 = (RemoteHost) hosts.nextElement();
        assertArrayEquals(new int[] { 0, 10, 60000, 3 }, new int[] { h1.getHostPort(), h1.getMaxInstances(), h1.getTimeOut(), h1.getMaxAttempts() });
        assertNull(h1.getUser());
        assertArrayEquals(new int[] { 12, 10, 90000, 2 }, new int[] { h2.getHostPort(), h2.getMaxInstances(), h2.getTimeOut(), h2.getMaxAttempts() });
        assertEquals("u", h2.getUser());
    }

    @Test
    public void keysIgnoreTheTokenAndThePoolReusesPerKey() throws Exception
    {
        // Keys differing only in the fifth argument are equal and hash alike, even with null; a
        // different last argument makes them unequal.
        SSOKey k1 = new SSOKey("app", "main", "u", "p", "token1", "s1");
        assertEquals(k1, new SSOKey("app", "main", "u", "p", "token2", "s1"));
        assertEquals(k1.hashCode(), new SSOKey("app", "main", "u", "p", null, "s1").hashCode());
        SSOKey k2 = new SSOKey("app", "main", "u", "p", "token1", "s2");
        assertNotEquals(k1, k2);

        List<IRemoteConnection> made = new ArrayList<>();
        RemoteConnectionPool pool = new RemoteConnectionPool();
        // The factory records every connection it creates, so the test can count how many the pool
        // made.
        pool.init(key -> {
            IRemoteConnection c = new Fake(new byte[0]);
            made.add(c);
            return c;
        }, 1);
        pool.setAppliParameters("app", 200, 1);
        IRemoteConnection c1 = pool.getRemoteConnection(k1);
        // While c1 is checked out, a request with an equal key gets null rather than a new
        // connection.
        assertNull(pool.getRemoteConnection(new SSOKey("app", "main", "u", "p", null, "s1")));
        pool.putRemoteConnection(k1, c1);
        // Once put back, c1 is reused for any equal key, whatever its token.
        assertSame(c1, pool.getRemoteConnection(new SSOKey("app", "main", "u", "p", "other", "s1")));
        IRemoteConnection c2 = pool.getRemoteConnection(k2);
        // k2 is a different key, so the pool made a second connection.
        assertEquals(2, made.size());
        // Deleting closes the connection and drops it, so the next request for k1 makes a third.
        pool.deleteRemoteConnection(k1, c1);
        assertTrue(((Fake) c1).closed);
        assertNotEquals(c1, pool.getRemoteConnection(k1));
        assertEquals(3, made.size());
        // Deleting k1's connection leaves k2's connection open.
        assertFalse(((Fake) c2).closed);
    }

    @Test
    public void framesAndStatusLinesOfTheDispatcher() throws Exception
    {
        System.setProperty("CATJWS_SIMULATION_SERVER", "true");
        RemoteConnectionManager manager = RemoteConnectionManager.getInstance();
        List<Fake> answers = new ArrayList<>();
        // The three fakes are used in order. The status-line fields are separated by '!' (code,
        // content type, then header lines), and the first asks to close the connection.
        answers.add(new Fake(answer("404!text/plain!x-other: 1!Connection: Close", "gone")));
        answers.add(new Fake("\n".getBytes("US-ASCII")));
        answers.add(new Fake(answer("200!application/octetstream", "fine")));
        // The manager's pool is replaced directly; each new connection takes the next fake off the
        // front of the list.
        manager._pool = new RemoteConnectionPool();
        manager._pool.init(key -> answers.remove(0), 1);
        manager._pool.setAppliParameters("app", 1000, 1);
        // The host sends every request to sendAndReceive with the descriptor of the remote C++
        // example service.
        CATServletManager host = CATServletManager.start(0, "/t", request -> manager.sendAndReceive(
            ServiceDescriptor.getDescriptorById("urn:CATJWSExamples:CppRemoteExampleService"), request),
            Routers.envFile(tmp.getRoot(), Routers.environment("")));
        try {
            Fake first = answers.get(0);
            // The '!' in the query shows up escaped as %21 in the frame, because '!' separates the
            // frame's fields.
            String url = "http://localhost:" + host.getPort() + "/t/x?y=1!2";
            assertArrayEquals(new String[] { "404", "gone" }, Routers.post(url, "<a/>"));
            // The answer's Connection: Close header made the manager close that connection.
            assertTrue(first.closed);
            // an empty status line: the connection is dropped, not kept from the pool
            Fake empty = answers.get(0);
            assertEquals("500", Routers.post(url, "<a/>")[0]);
            assertTrue(empty.closed);
            Fake second = answers.get(0);
            // A 200 answer leaves the connection open for reuse.
            assertArrayEquals(new String[] { "200", "fine" }, Routers.post(url, "<b/>"));
            assertFalse(second.closed);
            String frames = second.written.toString("UTF-8");
            // The request frame is 'R', the content type, the escaped request URI and the service
            // id joined by '!', then a newline. The body follows in chunks: a 4-byte length 4,
            // "<b/>", then a zero length that ends it.
            assertTrue(frames, frames.startsWith("Rtext/xml; charset=utf-8!/t/x?y=1%212!urn:CATJWSExamples:CppRemoteExampleService\n"
                + "\0\0\0\4<b/>\0\0\0\0"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void boundCredentialReachesSsoAndOnlyOneListenerRuns() throws Exception
    {
        CATSession.setCurrentSession(new CATSession(new CATEnvironment(Routers.envFile(tmp.getRoot(), Routers.environment("")))));
        // The credential is the Base64 of the token bytes; after bind, SSOUtilities must return it
        // unchanged.
        String credential = CATBase64Utils.encode("ada-token".getBytes("UTF-8"));
        ServerListener.bind("localhost", Routers.freePort(), credential);
        try {
            assertEquals(credential, SSOUtilities.getAuthenticationCredential());
            // A second bind while one listener runs must throw; shutdown in finally stops the
            // listener so later tests can bind.
            ServerListener.bind("localhost", Routers.freePort(), null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("A ServerListener is already running", e.getMessage());
        } finally {
            ServerListener.shutdown();
        }
    }

    @Test(timeout = 20000)
    public void listenerSuspendedByItsDispatcherShutsDown() throws Exception
    {
        CATSession.setCurrentSession(new CATSession(new CATEnvironment(Routers.envFile(tmp.getRoot(), Routers.environment("")))));
        // The test plays the dispatcher: the listener connects to this socket, and accept() picks
        // up that connection.
        try (ServerSocket dispatcher = new ServerSocket(0)) {
            ServerListener.bind("localhost", dispatcher.getLocalPort(), null);
            Socket server = dispatcher.accept();
            server.getOutputStream().write(81);
            // After one byte from the dispatcher side, shutdown must close the connection (read
            // gives -1) and leave the listener not alive; the timeout fails the test if it hangs.
            ServerListener.shutdown();
            assertEquals(-1, server.getInputStream().read());
            assertFalse(ServerListener.isAlive());
        }
    }

    static byte[] answer(String statusLine, String body) throws Exception
    {
        // The status line comes first as ASCII, then the body through the chunked stream, which
        // endOfStream closes off.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write((statusLine + "\n").getBytes("US-ASCII"));
        CATChunkedOutputStream chunks = new CATChunkedOutputStream(bytes);
        chunks.write(body.getBytes("UTF-8"));
        chunks.endOfStream();
        return bytes.toByteArray();
    }

    /**
     * A connection whose server's answers are given.
     */
    static class Fake implements IRemoteConnection
    {
        /**
         * in replays the given answer bytes, written keeps every byte sent, and closed records a
         * call to close().
         */
        InputStream in;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        boolean closed;

        Fake(byte[] answers)
        {
            in = new ByteArrayInputStream(answers);
        }

        public InputStream getInputStream()
        {
            return in;
        }

        /**
         * Captures everything the manager writes, so its frames can be compared.
         */
        public OutputStream getOuputStream()
        {
            return written;
        }

        /**
         * The key is ignored; the fake serves any key.
         */
        public void setSSOKey(SSOKey key)
        {
        }

        public String getName()
        {
            return "fake";
        }

        public void close()
        {
            closed = true;
        }
    }
}

/*
 * Serializes a BinaryFixture call with one BinaryEngine and deserializes it with another that has
 * the interface descriptor. The test then sends the server's answers back the same way. The client
 * helper binds the fixture's only Java method and its matching WSDL method before setting the
 * parameters. The first test checks that values and shared references survive both directions, and
 * that a holder's new value and a CATServiceException come back. The second test shows that a
 * server whose interface never uses Measure refuses a call carrying one.
 */
package com.lanvebex.catjwsinfra.transport.bin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lanvebex.catjsystem.catjsyhttp.TransportException;

import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.catjwsitype.StringArrayHolder;
import com.lanvebex.catjwsinfra.transport.soap.Utilities;
import com.lanvebex.examples.Measure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * A call and its answers written by one BinaryEngine and read by another, as client and server do.
 */
public class BinaryEngineTest
{
    /**
     * The descriptor binds the fixture's urn to its interface class. The two nulls leave the other
     * parts unset.
     */
    InterfaceDescriptor descriptor = new InterfaceDescriptor("urn:T:IFixture", BinaryFixture.class.getName(), null,
        BinaryFixture.class, null);

    static byte[] write(BinaryEngine engine) throws Exception
    {
        // Serializing to a byte array stands in for the wire.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        engine.serialize(out);
        return out.toByteArray();
    }

    BinaryEngine client(Object[] params) throws Exception
    {
        BinaryEngine client = new BinaryEngine();
        // BinaryFixture declares one method, so index 0 and the first WSDL map key both refer to
        // pair.
        Method java = BinaryFixture.class.getMethods()[0];
        client.setJavaMethod(java);
        client.setMethod((IMethod) Utilities.getWsdlToJavaMethodMap(descriptor).keySet().iterator().next());
        client.setParams(params);
        return client;
    }

    @Test
    public void callAndAnswerKeepValuesAndSharedObjects() throws Exception
    {
        Measure measure = new Measure();
        measure.setLabel("m");
        measure.setValues(new double[] { 1.5, -2 });
        // The millisecond value set next fixes the instant, whatever the calendar's zone.
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        date.setTimeInMillis(1234567890123L);
        measure.setDate(date);
        StringArrayHolder words = new StringArrayHolder(new String[] { "x", null });
        // The same Measure is passed twice, and its date is passed again as the third argument, to
        // test reference sharing.
        BinaryEngine client = client(new Object[] { measure, measure, date, new int[][] { { 1 }, { 2, 3 } }, words });

        BinaryEngine server = new BinaryEngine();
        server.setInterfaceDescriptor(descriptor);
        server.deserialize(new ByteArrayInputStream(write(client)));
        Object[] args = server.getParams();
        Measure first = (Measure) args[0];
        // One object sent twice is read back as one object, even when one use sits inside another
        // parameter.
        assertSame(first, args[1]);
        assertEquals("m", first.getLabel());
        assertArrayEquals(new double[] { 1.5, -2 }, first.getValues(), 0);
        assertSame(first.getDate(), args[2]);
        assertEquals(1234567890123L, first.getDate().getTimeInMillis());
        assertArrayEquals(new int[][] { { 1 }, { 2, 3 } }, (int[][]) args[3]);
        assertArrayEquals(new String[] { "x", null }, ((StringArrayHolder) args[4]).getValue());

        ((StringArrayHolder) args[4]).setValue(new String[] { "changed" });
        // The return array repeats one Measure and ends with null.
        server.setReturnValue(new Measure[] { first, first, null });
        // Both engines must be in response mode so that the server writes an answer and the client
        // reads one.
        server.setResponse(true);
        client.setResponse(true);
        // The client reads the answer into its own engine and copies the holder's new value into
        // the holder it originally passed.
        client.deserialize(new ByteArrayInputStream(write(server)));
        Measure[] answer = (Measure[]) client.getReturnValue();
        assertSame(answer[0], answer[1]);
        // The answer objects are newly built, not the client's originals.
        assertNotSame(measure, answer[0]);
        assertEquals(null, answer[2]);
        assertArrayEquals(new String[] { "changed" }, words.getValue());

        // An exception set as the return value comes back with its code, message and arguments.
        server.setReturnValue(new CATServiceException(7, "text", new String[] { "a", "b" }));
        client.deserialize(new ByteArrayInputStream(write(server)));
        CATServiceException error = (CATServiceException) client.getReturnValue();
        assertEquals(7, error.getErrorCode());
        assertEquals("text", error.getMessage());
        assertArrayEquals(new String[] { "a", "b" }, error.getErrorArguments());
    }

    /**
     * An earlier form of the fixture, whose first parameters were texts.
     */
    public interface EarlierFixture
    {
        /**
         * This has the same operation name and urn as BinaryFixture, but its first two parameters
         * are String where the call sends Measure.
         */
        String[] pair(String first, String second, GregorianCalendar date, int[][] grid, StringArrayHolder words)
            throws CATServiceException;
    }

    @Test
    public void aServerMakesOnlyTheStructuresOfItsInterface() throws Exception
    {
        BinaryEngine server = new BinaryEngine();
        server.setInterfaceDescriptor(new InterfaceDescriptor("urn:T:IFixture", EarlierFixture.class.getName(), null,
            EarlierFixture.class, null));
        // The call carries a Measure that the server's interface has no place for, so
        // deserialization ends in a TransportException.
        byte[] call = write(client(new Object[] { new Measure(), null, null, null, new StringArrayHolder() }));
        try {
            server.deserialize(new ByteArrayInputStream(call));
            fail();
        } catch (TransportException e) {
            assertEquals("Error in deserialization process", e.getMessage());
        }
    }
}

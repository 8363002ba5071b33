/*
 * Reads SOAP literal requests built from parameter elements inside a take envelope, and writes
 * requests and faults that are then read back. The read helper decodes through DecodingContext and
 * RequestEncoderDecoder and returns the request's arguments by position. The tests cover schema
 * lexical forms of dates and numbers, xsi:nil, href and id references that point forward, and XML
 * escaping. The default time zone is set to a non-UTC zone first, so dates must be read by the
 * offset in their text.
 */
package com.lanvebex.catjwsinfra.transport.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.transport.soap.literal.CATServiceExceptionEncoderDecoder;
import com.lanvebex.catjwsinfra.transport.soap.literal.RequestEncoderDecoder;
import com.lanvebex.examples.Measure;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the SOAP literal codecs, on requests read and written as the transports do.
 */
public class SoapCodecTest
{
    /**
     * The assertions show SoapFixture's take method parameters: param0 is a calendar, param1 a
     * float, param2 a double, param3 a boolean, param4 a byte, param6 a Measure array and param7 a
     * Measure.
     */
    InterfaceDescriptor descriptor = new InterfaceDescriptor("urn:T:ISoapFixture", SoapFixture.class.getName(), null,
        SoapFixture.class, null);

    @BeforeClass
    public static void onAMachineWhoseZoneIsNotUtc()
    {
        // Kolkata is UTC+05:30, so any reading done in the local zone instead of the written
        // offset would be off by five and a half hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    Object[] read(String params) throws ParserException
    {
        // The s prefix marks the framework's structure elements, c the infrastructure's array
        // items, and xsi the nil attribute.
        String xml = "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body>"
            + "<m:take xmlns:m='urn:com:lanvebex:framework:module:SoapFixture' xmlns:s='urn:com:lanvebex:framework'"
            + " xmlns:c='urn:com:lanvebex:CATJWSInfra' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
            + params + "</m:take></e:Body></e:Envelope>";
        // The decoder appends the request it reads, and the first entry holds the arguments.
        // Parameters absent from the XML stay null in the array.
        List entries = new ArrayList();
        new DecodingContext(descriptor).parse(new ByteArrayInputStream(xml.getBytes()), new RequestEncoderDecoder(entries), null);
        return ((Response) entries.get(0)).getParams();
    }

    long instant(String text) throws ParserException
    {
        return ((GregorianCalendar) read("<param0>" + text + "</param0>")[0]).getTimeInMillis();
    }

    @Test
    public void simpleValuesReadInTheirSchemaForms() throws Exception
    {
        long utc = instant("2024-03-01T10:00:00Z");
        // The Z form fixes the reference instant in milliseconds.
        assertEquals(1709287200000L, utc);
        // Twelve o'clock at +02:00 and 05:30 at -04:30 both come to 10:00 in UTC. A fraction of
        // .250 adds 250 ms.
        assertEquals(utc, instant("2024-03-01T12:00:00+02:00"));
        assertEquals(utc, instant("2024-03-01T05:30:00-04:30"));
        assertEquals(utc + 250, instant("2024-03-01T10:00:00.250Z"));
        assertEquals(utc, instant("2024-03-01T10:00:00Z"));

        // INF and -INF are the schema infinities, 1 is true, and -128 is the lowest byte.
        Object[] args = read("<param1>INF</param1><param2>-INF</param2><param3>1</param3><param4>-128</param4>");
        assertEquals(Float.POSITIVE_INFINITY, args[1]);
        assertEquals(Double.NEGATIVE_INFINITY, args[2]);
        assertEquals(Boolean.TRUE, args[3]);
        assertEquals((byte) -128, args[4]);
        // NaN is accepted for both float and double, and 0 reads as false.
        args = read("<param1>NaN</param1><param2>NaN</param2><param3>0</param3>");
        assertTrue(Float.isNaN((Float) args[1]) && Double.isNaN((Double) args[2]));
        assertEquals(Boolean.FALSE, args[3]);

        // These inputs are out of byte range, a word that is not a schema boolean, and a date with
        // no time. Each gives a ParserException starting with "Invalid value".
        for (String bad : new String[] { "<param4>128</param4>", "<param3>yes</param3>", "<param0>2024-03-01</param0>" }) {
            try {
                read(bad);
                fail(bad);
            } catch (ParserException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid value"));
            }
        }
    }

    @Test
    public void nilAndForwardReferencesAreResolved() throws Exception
    {
        // xsi:nil is honored whether written as true or as 1.
        Object[] args = read("<param5 xsi:nil='true'/><param6 xsi:nil='1'/>");
        assertNull(args[5]);
        assertNull(args[6]);

        // param7 refers to values defined later inside param6, and param6's first item refers to
        // its second item. References are therefore resolved after the whole body is read, and the
        // referenced objects are shared.
        args = read("<param7><s:Values href='#id-2'/><s:Label>m</s:Label></param7>"
            + "<param6><s:Item href='#id-1'/><s:Item id='id-1'><s:Label>x</s:Label>"
            + "<s:Values id='id-2'><c:doubleItem>2.5</c:doubleItem></s:Values></s:Item><s:Item xsi:nil='true'/></param6>");
        Measure[] measures = (Measure[]) args[6];
        assertSame(measures[0], measures[1]);
        assertNull(measures[2]);
        assertEquals("x", measures[1].getLabel());
        assertSame(measures[1].getValues(), ((Measure) args[7]).getValues());
        assertArrayEquals(new double[] { 2.5 }, ((Measure) args[7]).getValues(), 0);
    }

    @Test
    public void writtenRequestsAndFaultsReadBack() throws Exception
    {
        Measure shared = new Measure();
        // The label has every XML special character plus CR LF, so escaping must keep them exact.
        shared.setLabel("<&\"'>\r\n");
        shared.setValues(new double[] { Double.POSITIVE_INFINITY, -1 });
        GregorianCalendar when = new GregorianCalendar();
        when.setTimeInMillis(1709287200000L);
        IMethod take = (IMethod) Utilities.getWsdlToJavaMethodMap(descriptor).keySet().iterator().next();
        Response request = new Response(take, new Object[] { when, Float.NaN, 0.5, true, (byte) 7, null,
            new Measure[] { shared, null, shared }, shared });
        StringWriter xml = new StringWriter();
        // each serializer checks that it releases the namespaces it references
        new EncodingContext().write(xml, new RequestEncoderDecoder(request), request, null);
        // The shared Measure is written in full once, under id-1, and its other uses refer to that
        // id.
        assertEquals(1, xml.toString().split("id=\"id-1\"").length - 1);

        List entries = new ArrayList();
        new DecodingContext(descriptor).parse(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")),
            new RequestEncoderDecoder(entries), null);
        Object[] args = ((Response) entries.get(0)).getParams();
        // The instant survives writing and reading even though the default zone is not UTC.
        assertEquals(1709287200000L, ((GregorianCalendar) args[0]).getTimeInMillis());
        assertNull(args[5]);
        Measure[] measures = (Measure[]) args[6];
        assertSame(measures[0], measures[2]);
        assertEquals("<&\"'>\r\n", measures[0].getLabel());
        assertArrayEquals(new double[] { Double.POSITIVE_INFINITY, -1 }, measures[0].getValues(), 0);

        StringWriter fault = new StringWriter();
        // The message and arguments contain markup characters that must be escaped in the fault.
        new EncodingContext().write(fault, new CATServiceExceptionEncoderDecoder(),
            new CATServiceException(12, "Part <1> & 2", new String[] { "a&b", "c<d" }), "Part <1> & 2");
        DecodingContext context = new DecodingContext(descriptor);
        // With only the fault decoder given, parse returns true for this fault. The decoded
        // exception is then the context's current object.
        assertTrue(context.parse(new ByteArrayInputStream(fault.toString().getBytes("UTF-8")), null,
            new CATServiceExceptionEncoderDecoder()));
        CATServiceException e = (CATServiceException) context.getCurrentObject();
        assertEquals(12, e.getErrorCode());
        assertEquals("Part <1> & 2", e.getMessage());
        assertArrayEquals(new String[] { "a&b", "c<d" }, e.getErrorArguments());
    }
}

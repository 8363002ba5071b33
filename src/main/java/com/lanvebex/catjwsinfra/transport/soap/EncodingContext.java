package com.lanvebex.catjwsinfra.transport.soap;

import com.lanvebex.catjsystem.NamespaceRegistry;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjsystem.catjsyreplica.Replica;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.transport.soap.literal.CATServiceExceptionEncoderDecoder;
import com.lanvebex.catjwsinfra.transport.soap.literal.EncoderDecoder;
import com.lanvebex.catjwsinfra.transport.soap.literal.Replica2EncoderDecoder;
import com.lanvebex.catjwsinfra.transport.soap.literal.StructureEncoderDecoder;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The encoding context of one SOAP message: the codec of each class, and the numbering of the
 * objects met twice, which are written once with an id and then referred to by href.
 */
public class EncodingContext implements IEncodingContext
{
    static final String ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    // Map: key = object met in the first pass, value = { times met, id given in the second pass }
    private Map _objects = new IdentityHashMap();
    /**
     * Ids are given from 1 upward; 0 stands for no id.
     */
    private int _lastId;

    /**
     * The codec of the values of a class: simple values, byte[], calendars, arrays, replicas,
     * CATServiceException, and structures for the other classes.
     */
    static EncoderDecoder codec(Class clazz)
    {
        // Primitives and their wrappers share one codec. byte[] is tested before isArray so it
        // gets its own codec instead of the array one.
        if (clazz == String.class)
            return EncoderDecoder.StringCoDec;
        if (clazz == Integer.class || clazz == int.class)
            return EncoderDecoder.IntegerCoDec;
        if (clazz == Boolean.class || clazz == boolean.class)
            return EncoderDecoder.BooleanCoDec;
        if (clazz == Long.class || clazz == long.class)
            return EncoderDecoder.LongCoDec;
        if (clazz == Double.class || clazz == double.class)
            return EncoderDecoder.DoubleCoDec;
        if (clazz == Float.class || clazz == float.class)
            return EncoderDecoder.FloatCoDec;
        if (clazz == Short.class || clazz == short.class)
            return EncoderDecoder.ShortCoDec;
        if (clazz == Byte.class || clazz == byte.class)
            return EncoderDecoder.ByteCoDec;
        if (clazz == byte[].class)
            return EncoderDecoder.ByteArrayCoDec;
        if (Calendar.class.isAssignableFrom(clazz))
            return EncoderDecoder.CalendarCoDec;
        if (clazz.isArray())
            return EncoderDecoder.ArrayCoDec;
        // These three are made anew on each call, unlike the shared codecs above, so
        // isReferencable tests structures with instanceof.
        if (Replica.class.isAssignableFrom(clazz))
            return new Replica2EncoderDecoder();
        if (CATServiceException.class.isAssignableFrom(clazz))
            return new CATServiceExceptionEncoderDecoder();
        return new StructureEncoderDecoder();
    }

    /**
     * Arrays (but byte[]) and structures.
     */
    public boolean isReferencable(Class clazz)
    {
        return codec(clazz) == EncoderDecoder.ArrayCoDec || codec(clazz) instanceof StructureEncoderDecoder;
    }

    /**
     * Objects are matched by identity, not equals. Returns true only the first time an object is
     * met.
     */
    public boolean registerFirstPass(Object object)
    {
        int[] met = (int[])_objects.get(object);
        if (met == null)
        {
            _objects.put(object, new int[] { 1, 0 });
            return true;
        }
        met[0]++;
        return false;
    }

    /**
     * Returns 0 for an object met once, written inline. For one met more often, the first call
     * gives a new id and later calls its negative, for an href. An object met 3 times, numbered
     * first, gives 1, then -1, -1.
     */
    public int registerSecondPass(Object object)
    {
        int[] met = (int[])_objects.get(object);
        if (met == null || met[0] < 2)
            return 0;
        if (met[1] != 0)
            return -met[1];
        met[1] = ++_lastId;
        return met[1];
    }

    public ISoapSerializable getSerializer(Class clazz)
    {
        return codec(clazz);
    }

    /**
     * Writes a SOAP envelope: the body holds what the serializer writes of the value, wrapped in a
     * fault (with its string and the serializer's element as detail) when faultString is not null.
     */
    public void write(Writer writer, ISoapSerializable serializer, Object value, String faultString)
        throws TransportException
    {
        // The first pass runs over the whole value before anything is written, so every count is
        // complete before ids are given.
        serializer.serializeFirstPass(null, value, this);
        try
        {
            writer.write("<soapenv:Envelope xmlns:soapenv=\"" + ENVELOPE_NAMESPACE + "\"><soapenv:Body>");
            // The fault code is always soapenv:Server; the fault string is encoded as XML text.
            if (faultString != null)
                writer.write("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
                    + Util.encodeValue(faultString) + "</faultstring><detail>");
            serializer.serializeSecondPass(writer, null, value, new NamespaceRegistry(), this);
            if (faultString != null)
                writer.write("</detail></soapenv:Fault>");
            writer.write("</soapenv:Body></soapenv:Envelope>");
            writer.flush();
        }
        catch (IOException e)
        {
            throw new TransportException("Unable to write the SOAP message", e);
        }
    }
}

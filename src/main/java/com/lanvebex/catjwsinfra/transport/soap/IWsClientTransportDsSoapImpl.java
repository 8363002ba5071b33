/*
 * Sends one call of a Java interface method as a SOAP literal request over HTTP and turns the
 * answer into the method's result. invoke looks up the model method that maps to the Java method
 * and wraps it with the arguments in a Response. It then hands HttpConnection two callbacks: one
 * writes that Response through an EncodingContext, the other parses the answer through a
 * DecodingContext, with a decoder given the same list of entries. A fault read from the answer is
 * kept aside and thrown only after the transport returns.
 */
package com.lanvebex.catjwsinfra.transport.soap;

import com.lanvebex.catjsystem.catjsyhttp.HttpConnection;
import com.lanvebex.catjsystem.catjsyhttp.IDeserializable;
import com.lanvebex.catjsystem.catjsyhttp.ISerializable;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.IWsClientTransport;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;
import com.lanvebex.catjwsinfra.transport.soap.literal.CATServiceExceptionEncoderDecoder;
import com.lanvebex.catjwsinfra.transport.soap.literal.RequestEncoderDecoder;
import com.lanvebex.catjwsinfra.transport.soap.literal.ResponseEncoderDecoder;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Client side of the SOAP transport: the call is posted as a SOAP literal request; the answer
 * gives the return value and the out parameters, or the CATServiceException of a fault.
 */
public class IWsClientTransportDsSoapImpl implements IWsClientTransport
{
    public Object invoke(final InterfaceDescriptor descriptor, String endpoint, Method method, final Object[] args)
        throws CATServiceException
    {
        // Holds the call's Response as its only entry; the answer's decoder gets this same list,
        // and the return value is read back from entry 0 at the end.
        final List entries = new ArrayList();
        // A one-element array so that the anonymous deserializer can hand the fault back out,
        // since it may only capture final locals.
        final Object[] fault = new Object[1];
        try
        {
            // getMethod gives null when no model method maps to this Java method.
            final Response request = new Response(Utilities.getMethod(descriptor, method), args);
            entries.add(request);

            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "text/xml; charset=utf-8");
            headers.put("SOAPAction", "\"\"");
            new HttpConnection().transport(endpoint, headers, new ISerializable() {
                public void serialize(OutputStream os) throws TransportException
                {
                    new EncodingContext().write(new OutputStreamWriter(os, StandardCharsets.UTF_8),
                                                new RequestEncoderDecoder(request), request, null);
                }
            }, new IDeserializable() {
                public void deserialize(InputStream is) throws TransportException
                {
                    DecodingContext context = new DecodingContext(descriptor);
                    try
                    {
                        // When parse returns true, the object it left as the current one is kept
                        // as the fault.
                        if (context.parse(is, new ResponseEncoderDecoder(entries), new CATServiceExceptionEncoderDecoder()))
                            fault[0] = context.getCurrentObject();
                    }
                    catch (Exception e)
                    {
                        // Any parse failure becomes a TransportException here, and the catch below
                        // wraps it in turn.
                        throw new TransportException("Unable to read the SOAP answer", e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Every failure of the lookup, the writing or the reading reaches the caller as a
            // CATServiceException wrapping the cause.
            throw new CATServiceException(e);
        }
        // Thrown here, outside the try, so that the catch above does not wrap the service's own
        // exception in a new CATServiceException.
        if (fault[0] != null)
            throw (CATServiceException)fault[0];
        return ((Response)entries.get(0)).getReturnParam();
    }
}

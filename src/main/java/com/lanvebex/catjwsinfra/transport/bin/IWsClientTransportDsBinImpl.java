/*
 * Performs one remote call over the binary transport. A BinaryEngine is loaded with the
 * descriptor, the Java method, its arguments and the descriptor's matching method, then
 * HttpConnection posts it to the endpoint. The response stream is handed back to the same engine
 * to decode. A CATServiceException decoded as the return value is thrown to the caller instead of
 * returned.
 */
package com.lanvebex.catjwsinfra.transport.bin;

import com.lanvebex.catjsystem.catjsyhttp.HttpConnection;
import com.lanvebex.catjsystem.catjsyhttp.IDeserializable;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.IWsClientTransport;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;
import com.lanvebex.catjwsinfra.transport.soap.Utilities;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Client side of the binary transport: the call is written and its answer read by a BinaryEngine,
 * posted over HTTP.
 */
public class IWsClientTransportDsBinImpl implements IWsClientTransport
{
    public Object invoke(InterfaceDescriptor descriptor, String endpoint, Method method, Object[] args)
        throws CATServiceException
    {
        // Final so the anonymous deserializer can reach it; one engine per call writes the request
        // and reads its answer.
        final BinaryEngine engine = new BinaryEngine();
        try
        {
            engine.setInterfaceDescriptor(descriptor);
            engine.setJavaMethod(method);
            engine.setParams(args);
            engine.setMethod(Utilities.getMethod(descriptor, method));

            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/octetstream");
            new HttpConnection().transport(endpoint, headers, engine, new IDeserializable() {
                public void deserialize(InputStream is) throws TransportException
                {
                    // Puts the engine into response mode before it decodes the stream.
                    engine.setResponse(true);
                    engine.deserialize(is);
                }
            });
        }
        catch (Exception e)
        {
            // Any failure while sending or reading, including errors the engine raises, reaches
            // the caller wrapped in a CATServiceException.
            throw new CATServiceException(e);
        }
        // Checked only after the exchange completes: a service fault decoded from the answer comes
        // back as the return value and is rethrown here.
        if (engine.getReturnValue() instanceof CATServiceException)
            throw (CATServiceException)engine.getReturnValue();
        return engine.getReturnValue();
    }
}

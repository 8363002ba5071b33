package com.lanvebex.catjwsinfra.transport.bin;

import com.lanvebex.catjsystem.catjsyhttp.HttpConnection;
import com.lanvebex.catjsystem.catjsyhttp.IDeserializable;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.IWsClientTransport;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.transport.soap.Utilities;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Client side of the binary transport: the call is written and its answer read by a BinaryEngine,
 * posted over HTTP.
 */
public class IWsClientTransportDsBinImpl implements IWsClientTransport
{
    public Object invoke(InterfaceDescriptor descriptor, String endpoint, Method method, Object[] args)
        throws CATServiceException
    {
        final BinaryEngine engine = new BinaryEngine();
        try
        {
            engine.setInterfaceDescriptor(descriptor);
            engine.setJavaMethod(method);
            engine.setParams(args);
            Map methods = Utilities.getWsdlToJavaMethodMap(descriptor);
            for (Iterator i = methods.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry)i.next();
                if (method.equals(entry.getValue()))
                    engine.setMethod((IMethod)entry.getKey());
            }

            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/octetstream");
            new HttpConnection().transport(endpoint, headers, engine, new IDeserializable() {
                public void deserialize(InputStream is) throws TransportException
                {
                    engine.setResponse(true);
                    engine.deserialize(is);
                }
            });
        }
        catch (Exception e)
        {
            throw new CATServiceException(e);
        }
        if (engine.getReturnValue() instanceof CATServiceException)
            throw (CATServiceException)engine.getReturnValue();
        return engine.getReturnValue();
    }
}

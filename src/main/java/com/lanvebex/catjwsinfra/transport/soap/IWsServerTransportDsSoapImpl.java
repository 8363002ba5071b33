/*
 * Serves one SOAP call: it parses the request body into a Response, finds the service object and
 * its Java method, invokes it and writes the answer into a memory buffer. Any failure along the
 * way, whether parsing, lookup, the service itself or writing, replaces the buffer's contents with
 * a fault built from a CATServiceException, and the status is set to 500. The buffered body is
 * copied to the request's output only at the end, with its content type and exact length.
 */
package com.lanvebex.catjwsinfra.transport.soap;

import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.CATServiceManager;
import com.lanvebex.catjwsinfra.CATServiceManagerServer;
import com.lanvebex.catjwsinfra.IWsRequest;
import com.lanvebex.catjwsinfra.IWsServerTransport;
import com.lanvebex.catjwsinfra.ServiceDescriptor;
import com.lanvebex.catjwsinfra.transport.soap.literal.CATServiceExceptionEncoderDecoder;
import com.lanvebex.catjwsinfra.transport.soap.literal.RequestEncoderDecoder;
import com.lanvebex.catjwsinfra.transport.soap.literal.ResponseEncoderDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Server side of the SOAP transport: reads a SOAP literal request, calls the service and writes
 * its answer, or a fault carrying the CATServiceException of the failure (status 500).
 */
public class IWsServerTransportDsSoapImpl implements IWsServerTransport
{
    private static CATTrace _trace = CATTrace.getTrace("ServerSoapTransport");

    public void invoke(IWsRequest request, Object object, ServiceDescriptor descriptor) throws IOException
    {
        // Buffered so that a half-written answer can be thrown away for a fault, and so that the
        // content length is known before sending.
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(answer, StandardCharsets.UTF_8);
        CATServiceException error = null;
        try
        {
            List entries = new ArrayList();
            // No fault decoder is given; the request decoder's startElement adds the call's
            // Response to entries.
            new DecodingContext(descriptor.getInterfaceDescriptor()).parse(request.getInput(),
                new RequestEncoderDecoder(entries), null);
            Response call = (Response)entries.get(0);

            Object impl = object;
            // Without a given object, the service is looked up by the descriptor's id in the
            // server's service manager; a miss ends in a CATServiceException.
            if (impl == null)
                impl = ((CATServiceManagerServer)CATServiceManager.getInstance()).findService(descriptor.getId(), false);
            if (impl == null)
                throw new CATServiceException(101);
            Method javaMethod = (Method)Utilities.getWsdlToJavaMethodMap(descriptor.getInterfaceDescriptor()).get(call.getMethod());
            try
            {
                call.setReturnParam(javaMethod.invoke(impl, call.getParams()));
            }
            catch (InvocationTargetException e)
            {
                // Unwrapped so that a CATServiceException thrown by the service reaches the fault
                // unchanged, while other throwables are wrapped below.
                throw e.getTargetException();
            }
            new EncodingContext().write(writer, new ResponseEncoderDecoder(call), call, null);
        }
        catch (CATServiceException e)
        {
            error = e;
        }
        catch (Throwable t)
        {
            if (_trace.isActivated())
                _trace.printStackTrace(t);
            // Any other failure, including one from the service, is traced when tracing is on and
            // wrapped into a CATServiceException.
            error = new CATServiceException(t);
        }
        if (error != null)
        {
            // Discards whatever part of the normal answer was already written, so that the body
            // holds only the fault.
            answer.reset();
            try
            {
                // The exception itself is the fault's detail, and its message is the faultstring.
                new EncodingContext().write(writer, new CATServiceExceptionEncoderDecoder(), error, error.getMessage());
            }
            catch (Exception e)
            {
                throw new IOException("Internal error in fault serialization", e);
            }
            // The status is set before the body is written.
            request.sendError(500);
        }
        byte[] body = answer.toByteArray();
        request.setContentType("text/xml; charset=utf-8");
        request.setContentLength(body.length);
        request.getOutput().write(body);
        request.getOutput().flush();
    }
}

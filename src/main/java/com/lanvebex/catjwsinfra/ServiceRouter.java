package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjwsinfra.catjwsicppdispatcher.RemoteConnectionManager;
import com.lanvebex.catjwsinfra.transport.bin.IWsServerTransportDsBinImpl;
import com.lanvebex.catjwsinfra.transport.soap.IWsServerTransportDsSoapImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The service router, the servlet answering &lt;context&gt;/servicerouter?service=&lt;id&gt; (':' may be
 * written '!' in the id): "alive" to &amp;ping=true, and the calls of the services served here, each
 * by the server transport of its content type (SOAP for text/xml, else binary), those of the C++
 * services through the dispatcher to the C++ servers. The process that runs it gets the server service
 * manager.
 */
public class ServiceRouter implements CATServlet
{
    private static CATTrace trace = CATTrace.getTrace("CATJWSInfra");

    public ServiceRouter()
    {
        // This is set before the first request calls CATServiceManager.getInstance(), so that call
        // already sees a server process.
        CATServiceManager._serverProcess = true;
    }

    public void service(CATServletRequest request) throws IOException
    {
        String id = request.getParameter("service");
        if (trace.isActivated())
            trace.println("ServiceRouter: " + request.getRequestURI() + " " + request.getContentType());

        // The server service manager, initialized in the first request's session
        CATServiceManager.getInstance();

        // A request without a service parameter gets the same 404 as an unknown id.
        ServiceDescriptor descriptor = id == null ? null : ServiceDescriptor.getDescriptorById(id.replace('!', ':'));
        if (descriptor == null)
        {
            request.sendError(404);
        }
        else if ("true".equals(request.getParameter("ping")))
        {
            // The ping is checked before the language, so any known service answers here without
            // reaching a transport or a C++ server.
            request.setContentType("text/plain");
            request.getOutput().write("alive".getBytes("US-ASCII"));
        }
        else if (descriptor.getLanguage().equals(ServiceDescriptor.Language.JAVA_LANGUAGE))
        {
            String contentType = request.getContentType();
            // A null content type, or any type not starting with text/xml, goes to the binary
            // transport; "text/xml; charset=utf-8" still goes to SOAP.
            IWsServerTransport transport = contentType != null && contentType.startsWith("text/xml")
                ? new IWsServerTransportDsSoapImpl() : new IWsServerTransportDsBinImpl();
            // The implementation argument is null here, while CppSoapEngine passes the stub of the
            // C++ component.
            transport.invoke(new Request(request), null, descriptor);
        }
        else if (descriptor.getLanguage().equals(ServiceDescriptor.Language.CPP_LANGUAGE))
        {
            RemoteConnectionManager.getInstance().sendAndReceive(descriptor, request);
        }
        else
        {
            // A language that is neither Java nor C++ is answered 501.
            request.sendError(501);
        }
    }

    /**
     * A request of the host as the server transports read and answer it.
     */
    static class Request implements IWsRequest
    {
        private CATServletRequest _request;

        Request(CATServletRequest request)
        {
            _request = request;
        }

        public InputStream getInput() throws IOException
        {
            return _request.getInput();
        }

        public int getContentLength()
        {
            return _request.getContentLength();
        }

        public void setContentType(String contentType)
        {
            _request.setContentType(contentType);
        }

        public void setContentLength(int length)
        {
            _request.setContentLength(length);
        }

        public OutputStream getOutput() throws IOException
        {
            return _request.getOutput();
        }

        public void sendError(int status) throws IOException
        {
            _request.sendError(status);
        }
    }
}

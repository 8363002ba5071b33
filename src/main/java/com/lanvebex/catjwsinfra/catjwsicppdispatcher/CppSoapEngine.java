package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import com.lanvebex.catjsystem.CATChunkedInputStream;
import com.lanvebex.catjsystem.CATChunkedOutputStream;
import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjwsinfra.IWsRequest;
import com.lanvebex.catjwsinfra.IWsServerTransport;
import com.lanvebex.catjwsinfra.ServiceDescriptor;
import com.lanvebex.catjwsinfra.transport.bin.IWsServerTransportDsBinImpl;
import com.lanvebex.catjwsinfra.transport.soap.IWsServerTransportDsSoapImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The C++ server's side of the dispatcher: reads a request framed by
 * RemoteConnectionManager.sendAndReceive (the line contentType!URI!serviceId, then the chunked
 * body), runs the binary or SOAP server transport, by content type, on the stub of the service's
 * C++ component, and writes the line status!contentType, with !connection: close after an error so
 * that the dispatcher drops this connection, then the chunked answer.
 */
public class CppSoapEngine
{
    private static CATTrace _trace = CATTrace.getTrace("CppDispatcher");

    private Socket _socket;

    // Map: key = service id, value = the stub of its C++ component
    private Map _stubs = new HashMap();

    public void setSocket(Socket socket)
    {
        _socket = socket;
    }

    public void processRequest() throws Exception
    {
        InputStream in = _socket.getInputStream();
        StringBuffer header = new StringBuffer();
        // The header is read one byte at a time, each byte taken as one char. An end of stream
        // before the newline throws instead of looping on -1.
        for (int c; (c = in.read()) != '\n';)
        {
            if (c == -1)
                throw new IOException("Connection closed in a request header");
            header.append((char)c);
        }
        String line = header.toString();
        if (_trace.isActivated())
            _trace.println("request " + line);
        // The type is taken before the first '!' and the id after the last one. This holds because
        // the sender writes a '!' in the type and URI as %21. A line with no '!' makes substring
        // throw.
        String contentType = line.substring(0, line.indexOf('!'));
        ServiceDescriptor descriptor = ServiceDescriptor.getDescriptorById(line.substring(line.lastIndexOf('!') + 1));

        // The header has been consumed up to its newline, so the chunked body starts exactly here
        // on the same stream.
        CATChunkedInputStream body = new CATChunkedInputStream(in);
        Request request = new Request(body);
        if (descriptor == null)
        {
            // An unknown id still gets a full reply: status 404, type text/plain and an empty
            // body.
            request.sendError(404);
        }
        else
        {
            // Stubs are cached for each engine instance, so one C++ object serves every call of a
            // service that reaches this engine.
            Object stub = _stubs.get(descriptor.getId());
            if (stub == null)
            {
                // If making the stub throws, processRequest throws before any reply line is
                // written.
                stub = CppServerBridge.getInstance().instantiateService(descriptor);
                _stubs.put(descriptor.getId(), stub);
            }
            IWsServerTransport transport = contentType.startsWith("text/xml")
                ? new IWsServerTransportDsSoapImpl() : new IWsServerTransportDsBinImpl();
            transport.invoke(request, stub, descriptor);
        }
        // the whole request is read, to its end marker
        byte[] buffer = new byte[1024];
        // Draining to the end marker leaves the stream at the next request's header, even after a
        // 404 or a transport that stopped reading early.
        while (body.read(buffer) != -1)
            ;

        OutputStream out = _socket.getOutputStream();
        // The status line can only be written now, because the whole answer was buffered in
        // _output while the transport ran.
        out.write((request._status + "!" + request._responseType + (request._status != 200 ? "!connection: close" : "") + "\n")
            .getBytes("US-ASCII"));
        CATChunkedOutputStream answer = new CATChunkedOutputStream(out);
        answer.write(request._output.toByteArray());
        // The end marker lets the dispatcher read the answer to its end and keep using the
        // connection.
        answer.endOfStream();
    }

    /**
     * A request of the dispatcher as the server transports read and answer it.
     */
    static class Request implements IWsRequest
    {
        private InputStream _input;
        /**
         * These defaults stand unless the transport calls sendError or setContentType.
         */
        int _status = 200;
        String _responseType = "text/plain";
        ByteArrayOutputStream _output = new ByteArrayOutputStream();

        Request(InputStream input)
        {
            _input = input;
        }

        public InputStream getInput()
        {
            return _input;
        }

        public int getContentLength()
        {
            // The body is chunked, so its length is never known in advance.
            return -1;
        }

        public void setContentType(String contentType)
        {
            _responseType = contentType;
        }

        /**
         * The length is ignored because the chunked framing carries it.
         */
        public void setContentLength(int length)
        {
        }

        public OutputStream getOutput()
        {
            return _output;
        }

        /**
         * Only the status is recorded; the body written so far is still sent after the status
         * line.
         */
        public void sendError(int status)
        {
            _status = status;
        }
    }
}

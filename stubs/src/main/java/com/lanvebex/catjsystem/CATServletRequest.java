// Stand-in for the platform's servlet request: one HTTP request of the host (CATServletManager),
// whose answer is buffered in memory and sent by the host after the servlet returns.
package com.lanvebex.catjsystem;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class CATServletRequest
{
    private final HttpExchange exchange;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private String responseContentType;
    private int status = 200;

    CATServletRequest(HttpExchange exchange)
    {
        this.exchange = exchange;
    }

    /**
     * @return the request's Content-Type header, or null
     */
    public String getContentType()
    {
        return exchange.getRequestHeaders().getFirst("Content-Type");
    }

    /**
     * Sets the Content-Type of the response.
     */
    public void setContentType(String contentType)
    {
        responseContentType = contentType;
    }

    public String getRequestURI()
    {
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getRawPath();
        return query == null ? path : path + "?" + query;
    }

    /**
     * @return the URL-decoded value of the query parameter, or null if absent
     */
    public String getParameter(String name)
    {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name))
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * @return the request's Content-Length, or -1 without one
     */
    public int getContentLength()
    {
        String length = exchange.getRequestHeaders().getFirst("Content-Length");
        if (length == null)
            return -1;
        try {
            return Integer.parseInt(length.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Does nothing: the host sends the length of the buffered body.
     */
    public void setContentLength(int length)
    {
    }

    public InputStream getInput()
    {
        return exchange.getRequestBody();
    }

    public OutputStream getOutput()
    {
        return output;
    }

    /**
     * Sets the status of the response; a body written afterwards is still sent.
     */
    public void sendError(int status)
    {
        this.status = status;
    }

    /**
     * Sends the status, the Content-Type and the buffered body (called by the host).
     */
    void send() throws IOException
    {
        send(exchange, status, responseContentType, output.toByteArray());
    }

    /**
     * Sends a status, a Content-Type (unless null) and a body.
     */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

// Stand-in for the platform's HttpConnection: one HTTP POST over java.net.HttpURLConnection, the
// body written by a serializer and the answer (200, or 500 with its error body) read by a deserializer;
// the session cookies the servers set are kept for the process and sent back to them.
package com.lanvebex.catjsystem.catjsyhttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class HttpConnection
{
    private static final CookieManager cookies = new CookieManager();

    private int responseStatus = -1;

    public HttpConnection()
    {
    }

    public int getResponseStatus()
    {
        return responseStatus;
    }

    public void transport(String url, Hashtable headers, ISerializable serializer, IDeserializable deserializer)
        throws TransportException
    {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(120000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            URI uri = URI.create(url);
            for (Map.Entry<String, List<String>> cookie : cookies.get(uri, Map.of()).entrySet())
                for (String value : cookie.getValue())
                    conn.addRequestProperty(cookie.getKey(), value);
            for (Object o : headers.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                conn.setRequestProperty((String) e.getKey(), (String) e.getValue());
            }
            try (OutputStream out = conn.getOutputStream()) {
                serializer.serialize(out);
            }
            int status = conn.getResponseCode();
            responseStatus = status;
            cookies.put(uri, conn.getHeaderFields());
            if (status == 200 || status == 500) {
                InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
                if (in == null)
                    in = InputStream.nullInputStream();
                try (InputStream body = in) {
                    deserializer.deserialize(body);
                }
            } else if (status >= 400) {
                throw new TransportException("HTTP " + status + " from " + url);
            }
        } catch (IOException e) {
            throw new TransportException("HTTP transport to " + url + " failed: " + e.getMessage(), e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}

// Stand-in for the platform's HttpConnection: one HTTP POST over java.net.HttpURLConnection, the
// body written by a serializer and the answer (200, or 500 with its error body) read by a deserializer.
package com.lanvebex.catjsystem.catjsyhttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

public class HttpConnection
{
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
            if (headers != null) {
                for (Object o : headers.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    conn.setRequestProperty((String) e.getKey(), (String) e.getValue());
                }
            }
            try (OutputStream out = conn.getOutputStream()) {
                if (serializer != null)
                    serializer.serialize(out);
            }
            int status = conn.getResponseCode();
            responseStatus = status;
            if (status == 200 || status == 500) {
                InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
                if (in == null)
                    in = InputStream.nullInputStream();
                try (InputStream body = in) {
                    if (deserializer != null)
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

package com.lanvebex.catjwsinfra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What a server transport reads and writes of one request: its body, and the status, type,
 * length and body of its answer.
 */
public interface IWsRequest
{
    InputStream getInput() throws IOException;

    /**
     * Returns the length of the request body, -1 when unknown.
     */
    int getContentLength();

    void setContentType(String contentType);

    /**
     * Length in bytes of the answer body, not of the request (see getContentLength).
     */
    void setContentLength(int length);

    OutputStream getOutput() throws IOException;

    /**
     * Sets the status of the answer; its body is still written.
     */
    void sendError(int status) throws IOException;
}

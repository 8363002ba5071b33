// Stand-in for the platform's chunked stream writer: each write is a chunk of a 4-byte length
// then its bytes; a zero length ends the stream.
package com.lanvebex.catjsystem;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CATChunkedOutputStream extends FilterOutputStream
{
    public CATChunkedOutputStream(OutputStream out)
    {
        super(new DataOutputStream(out));
    }

    public void write(int b) throws IOException
    {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        if (length > 0) {
            ((DataOutputStream) out).writeInt(length);
            out.write(buffer, offset, length);
        }
    }

    /**
     * Writes the end marker and flushes.
     */
    public void endOfStream() throws IOException
    {
        ((DataOutputStream) out).writeInt(0);
        out.flush();
    }
}

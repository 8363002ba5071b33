// Stand-in for the platform's chunked stream reader (see CATChunkedOutputStream): reads the chunks
// and gives -1 after the end marker, leaving what follows it unread.
package com.lanvebex.catjsystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CATChunkedInputStream extends InputStream
{
    private final DataInputStream in;
    private int left;
    private boolean ended;

    public CATChunkedInputStream(InputStream in)
    {
        this.in = new DataInputStream(in);
    }

    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        if (ended)
            return -1;
        if (left == 0) {
            left = in.readInt();
            if (left == 0) {
                ended = true;
                return -1;
            }
        }
        int read = in.read(buffer, offset, Math.min(length, left));
        if (read == -1)
            throw new IOException("Chunked stream cut");
        left -= read;
        return read;
    }
}

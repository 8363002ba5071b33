// Stand-in for the platform's HttpBinaryFormatter: a hex dump of bytes for traces, 16 bytes a
// line with the offset, the hex values and the printable ASCII characters.
package com.lanvebex.catjsystem.catjsyhttp;

public class HttpBinaryFormatter
{
    public static String format(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += 16) {
            sb.append(String.format("%08x  ", offset));
            StringBuilder ascii = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                if (offset + i < data.length) {
                    int b = data[offset + i] & 0xFF;
                    sb.append(String.format("%02x ", b));
                    ascii.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(ascii).append('\n');
        }
        return sb.toString();
    }
}

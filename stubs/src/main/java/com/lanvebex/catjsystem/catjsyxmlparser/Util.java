// Stand-in for the platform's XML text helpers: escaping of text and attribute values, and Base64.
package com.lanvebex.catjsystem.catjsyxmlparser;

import java.util.Base64;

public class Util
{
    /**
     * Escapes the characters of XML markup: &amp; &lt; &gt; &quot; &apos;, and the carriage return
     * as &#13;, which XML readers would otherwise turn into a line feed.
     */
    public static String encodeValue(String value)
    {
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            case '\r': out.append("&#13;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Replaces the entity and character references of XML text.
     */
    public static String decodeValue(String value)
    {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int end = c == '&' ? value.indexOf(';', i) : -1;
            if (end == -1) {
                out.append(c);
                continue;
            }
            String entity = value.substring(i + 1, end);
            switch (entity) {
            case "amp": out.append('&'); break;
            case "lt": out.append('<'); break;
            case "gt": out.append('>'); break;
            case "quot": out.append('"'); break;
            case "apos": out.append('\''); break;
            default:
                if (!entity.startsWith("#"))
                    throw new IllegalArgumentException("Unknown entity &" + entity + ";");
                out.appendCodePoint(entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16)
                                                           : Integer.parseInt(entity.substring(1)));
            }
            i = end;
        }
        return out.toString();
    }

    public static String base64(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64(String text)
    {
        return Base64.getMimeDecoder().decode(text);
    }
}

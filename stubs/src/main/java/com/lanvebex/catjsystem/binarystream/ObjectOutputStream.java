// Stand-in for the platform's binary ObjectOutputStream: writes values as tagged binary, numbers
// arrays and extension objects so that shared ones are written once, and hands others to an extension.
package com.lanvebex.catjsystem.binarystream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;

public class ObjectOutputStream
{
    // the tag bytes before each value, read by ObjectInputStream too (the extension's are 0x30-0x3F)
    static final int NULL = 0x01;
    static final int REF = 0x02;
    static final int STRING = 0x03;
    static final int BOOLEAN = 0x04;
    static final int BYTE = 0x05;
    static final int SHORT = 0x06;
    static final int INT = 0x07;
    static final int LONG = 0x08;
    static final int FLOAT = 0x09;
    static final int DOUBLE = 0x0A;
    static final int CHAR = 0x0B;
    static final int CLASS = 0x0C;
    static final int PRIMITIVE_ARRAY = 0x0D;
    static final int OBJECT_ARRAY = 0x0E;
    static final int EXT = 0x0F;

    private final DataOutputStream out;
    private final IStreamExtension ext;
    private final IdentityHashMap<Object, Integer> references = new IdentityHashMap<>();

    public ObjectOutputStream(OutputStream out, IStreamExtension ext)
    {
        this.out = new DataOutputStream(out);
        this.ext = ext;
    }

    public void writeInt(int value) throws IOException
    {
        out.writeInt(value);
    }

    public void writeLong(long value) throws IOException
    {
        out.writeLong(value);
    }

    public void writeByte(int value) throws IOException
    {
        out.writeByte(value);
    }

    /**
     * Gives the object the next number, so that later writes of it are references.
     */
    public void putReference(Object o) throws IOException
    {
        references.put(o, references.size());
    }

    public void finish() throws IOException
    {
        out.flush();
    }

    public void writeObject(Object o) throws IOException
    {
        if (o == null) {
            out.writeByte(NULL);
            return;
        }
        Integer number = references.get(o);
        if (number != null) {
            out.writeByte(REF);
            out.writeInt(number);
        } else if (o instanceof String) {
            out.writeByte(STRING);
            writeString((String) o);
        } else if (o instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) o);
        } else if (o instanceof Byte) {
            out.writeByte(BYTE);
            out.writeByte((Byte) o);
        } else if (o instanceof Short) {
            out.writeByte(SHORT);
            out.writeShort((Short) o);
        } else if (o instanceof Integer) {
            out.writeByte(INT);
            out.writeInt((Integer) o);
        } else if (o instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) o);
        } else if (o instanceof Float) {
            out.writeByte(FLOAT);
            out.writeFloat((Float) o);
        } else if (o instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) o);
        } else if (o instanceof Character) {
            out.writeByte(CHAR);
            out.writeChar((Character) o);
        } else if (o instanceof Class) {
            out.writeByte(CLASS);
            writeString(((Class<?>) o).getName());
        } else if (o.getClass().isArray()) {
            writeArray(o);
        } else {
            if (ext == null)
                throw new IOException("No stream extension to write " + o.getClass().getName());
            out.writeByte(EXT);
            ext.writeObject(this, o);
        }
    }

    private void writeArray(Object array) throws IOException
    {
        Class<?> component = array.getClass().getComponentType();
        int length = Array.getLength(array);
        if (component.isPrimitive()) {
            out.writeByte(PRIMITIVE_ARRAY);
            writeString(component.getName());
            out.writeInt(length);
            putReference(array);
            for (int i = 0; i < length; i++)
                writePrimitive(component, array, i);
        } else {
            out.writeByte(OBJECT_ARRAY);
            writeObject(component);
            out.writeInt(length);
            putReference(array);
            Object[] elements = (Object[]) array;
            for (Object element : elements)
                writeObject(element);
        }
    }

    private void writePrimitive(Class<?> component, Object array, int i) throws IOException
    {
        if (component == int.class)
            out.writeInt(Array.getInt(array, i));
        else if (component == long.class)
            out.writeLong(Array.getLong(array, i));
        else if (component == byte.class)
            out.writeByte(Array.getByte(array, i));
        else if (component == boolean.class)
            out.writeBoolean(Array.getBoolean(array, i));
        else if (component == short.class)
            out.writeShort(Array.getShort(array, i));
        else if (component == char.class)
            out.writeChar(Array.getChar(array, i));
        else if (component == float.class)
            out.writeFloat(Array.getFloat(array, i));
        else if (component == double.class)
            out.writeDouble(Array.getDouble(array, i));
        else
            throw new IOException("Unknown primitive type " + component);
    }

    private void writeString(String s) throws IOException
    {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}

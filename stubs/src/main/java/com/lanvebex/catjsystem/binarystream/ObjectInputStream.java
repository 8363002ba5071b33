// Stand-in for the platform's binary ObjectInputStream: reads what ObjectOutputStream wrote,
// numbering arrays and extension objects in read order so that references resolve.
package com.lanvebex.catjsystem.binarystream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectInputStream
{
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<>();

    static {
        for (Class<?> c : new Class<?>[] { boolean.class, byte.class, short.class, int.class, long.class,
                                           float.class, double.class, char.class })
            PRIMITIVES.put(c.getName(), c);
    }

    private final DataInputStream in;
    private final IStreamExtension ext;
    private final List<Object> references = new ArrayList<>();

    public ObjectInputStream(InputStream in, IStreamExtension ext)
    {
        this.in = new DataInputStream(in);
        this.ext = ext;
    }

    public int readInt() throws IOException
    {
        return in.readInt();
    }

    public long readLong() throws IOException
    {
        return in.readLong();
    }

    public byte readByte() throws IOException
    {
        return in.readByte();
    }

    /**
     * Gives the object the next number, as putReference did on writing.
     */
    public void registerObject(Object o) throws IOException
    {
        references.add(o);
    }

    public void finish() throws IOException
    {
    }

    public Object readObject() throws IOException
    {
        int tag = in.readUnsignedByte();
        switch (tag) {
        case ObjectOutputStream.NULL:
            return null;
        case ObjectOutputStream.REF: {
            int number = in.readInt();
            if (number < 0 || number >= references.size())
                throw new IOException("Unknown reference " + number);
            return references.get(number);
        }
        case ObjectOutputStream.STRING:
            return readString();
        case ObjectOutputStream.BOOLEAN:
            return in.readBoolean();
        case ObjectOutputStream.BYTE:
            return in.readByte();
        case ObjectOutputStream.SHORT:
            return in.readShort();
        case ObjectOutputStream.INT:
            return in.readInt();
        case ObjectOutputStream.LONG:
            return in.readLong();
        case ObjectOutputStream.FLOAT:
            return in.readFloat();
        case ObjectOutputStream.DOUBLE:
            return in.readDouble();
        case ObjectOutputStream.CHAR:
            return in.readChar();
        case ObjectOutputStream.CLASS:
            return loadClass(readString());
        case ObjectOutputStream.PRIMITIVE_ARRAY:
            return readPrimitiveArray();
        case ObjectOutputStream.OBJECT_ARRAY:
            return readObjectArray();
        case ObjectOutputStream.EXT:
            if (ext == null)
                throw new IOException("No stream extension to read an extension object");
            return ext.readObject(this);
        default:
            throw new IOException("Unknown tag 0x" + Integer.toHexString(tag));
        }
    }

    private Object readPrimitiveArray() throws IOException
    {
        String name = readString();
        Class<?> component = PRIMITIVES.get(name);
        if (component == null)
            throw new IOException("Unknown primitive type " + name);
        int length = readLength();
        Object array = Array.newInstance(component, length);
        registerObject(array);
        for (int i = 0; i < length; i++) {
            if (component == int.class)
                Array.setInt(array, i, in.readInt());
            else if (component == long.class)
                Array.setLong(array, i, in.readLong());
            else if (component == byte.class)
                Array.setByte(array, i, in.readByte());
            else if (component == boolean.class)
                Array.setBoolean(array, i, in.readBoolean());
            else if (component == short.class)
                Array.setShort(array, i, in.readShort());
            else if (component == char.class)
                Array.setChar(array, i, in.readChar());
            else if (component == float.class)
                Array.setFloat(array, i, in.readFloat());
            else
                Array.setDouble(array, i, in.readDouble());
        }
        return array;
    }

    private Object readObjectArray() throws IOException
    {
        Object component = readObject();
        if (!(component instanceof Class) || ((Class<?>) component).isPrimitive())
            throw new IOException("Bad component type of an object array: " + component);
        int length = readLength();
        Object[] array = (Object[]) Array.newInstance((Class<?>) component, length);
        registerObject(array);
        for (int i = 0; i < length; i++) {
            try {
                array[i] = readObject();
            } catch (ArrayStoreException e) {
                throw new IOException("Element " + i + " does not fit in " + component, e);
            }
        }
        return array;
    }

    private int readLength() throws IOException
    {
        int length = in.readInt();
        if (length < 0)
            throw new IOException("Negative length " + length);
        return length;
    }

    private String readString() throws IOException
    {
        byte[] bytes = new byte[readLength()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Class<?> loadClass(String name) throws IOException
    {
        Class<?> primitive = PRIMITIVES.get(name);
        if (primitive != null)
            return primitive;
        try {
            return Class.forName(name, false, ObjectInputStream.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown class " + name, e);
        }
    }
}

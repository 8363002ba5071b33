/*
 * Extends the binary object streams with three encodings, each led by a one-byte tag: service
 * exceptions, Gregorian calendars and structure objects described by the interface model. When
 * writing, putObjectToStream pushes the value's model type onto a stack, so that writeObject,
 * reached through the output stream, can take the structure's fields from it; nested fields push
 * their own types in turn. When reading, readObject dispatches on the tag and only creates
 * structure classes registered through allowStructures. Each encoded object is registered with the
 * stream before its contents, at the matching point on both sides.
 */
package com.lanvebex.catjwsinfra.transport.bin;

import com.lanvebex.catjsystem.binarystream.IStreamExtension;
import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.JavaType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IArrayType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IField;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModelElement;
import com.lanvebex.catjwsinfra.catjwsitools.model.IStructureType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

public class ObjectStreamHelper implements IStreamExtension
{
    private final static byte EXCEPTION = (byte) 0x30;
    private final static byte CALENDAR = (byte) 0x31;
    private final static byte STRUCTURE = (byte) 0x32;
    
    /**
     * Model types of the values being written, innermost on top. An array type is replaced by its
     * element type, so each element of an array of structures finds the structure type.
     */
    private Stack typeStack = new Stack();

    // The Java classes of the structures of the method being read: no other class is made
    private Set structureClasses = new HashSet();

    /**
     * Adds the Java class name stored under the java.type extension of each structure type in the
     * set and ignores other kinds of types. It must be called before any structure is read, since
     * the set starts empty.
     */
    void allowStructures(Set types)
    {
        for (Iterator i = types.iterator(); i.hasNext();)
        {
            Object type = i.next();
            if (type instanceof IStructureType)
                structureClasses.add(((JavaType)((IModelElement)type).getExtension("java.type")).getTypeName());
        }
    }
    
    public Object getObjectFromStream(ObjectInputStream input) throws IOException 
    {
        return input.readObject();
    }

    public void putObjectToStream(ObjectOutputStream output, IType type,
                    Object value) throws IOException
    {
        IType elementType = type;
        if (type instanceof IArrayType) 
        {
            IArrayType arrayType = (IArrayType)type;
            elementType = arrayType.getElementType();
        }
        
        // The push and pop bracket the write, so once a nested field has been written the
        // enclosing structure's type is back on top.
        typeStack.push(elementType);
        output.writeObject(value);
        typeStack.pop();
    }

    public Object readObject(ObjectInputStream input) throws IOException
    {
        // Decodes one value after its tag byte, in the same order writeObject writes it; any other
        // tag ends with a RuntimeException.
        byte tag = input.readByte();
        
        if (tag == EXCEPTION) 
        {
            CATServiceException ex = new CATServiceException();
            input.registerObject(ex);
            String message = (String)input.readObject();
            int errorCode = input.readInt();
            int length = input.readInt();
            // The arguments always come back as an array: a sender with null or no arguments
            // yields a zero-length array.
            String[] errorArguments = new String[length];
            for (int i = 0; i < errorArguments.length; i++) {
                errorArguments[i] = (String)input.readObject();
            }
            ex.setErrorCode(errorCode);
            ex.setMessage(message);
            ex.setErrorArguments(errorArguments);
            return ex;
        }
        else if (tag == CALENDAR) 
        {
            Calendar cal = new GregorianCalendar();
            input.registerObject(cal);
            // The instant is kept exactly, but the calendar always comes back in GMT, whatever
            // zone the sender used; a calendar sent from another zone reads back as the same
            // moment shown in GMT.
            TimeZone tz = TimeZone.getTimeZone("GMT");
            cal.setTime(new Date(input.readLong()));
            cal.setTimeZone(tz);
            return cal;
        }
        else if (tag == STRUCTURE)
        {
            try 
            {
                Class clazz = (Class)input.readObject();
                // A class outside the allowed set is refused before any instance is made. This
                // IOException is caught below, so the caller receives the RuntimeException
                // instead.
                if (!structureClasses.contains(clazz.getName()))
                    throw new IOException("Structure " + clazz.getName() + " is not in the interface");
                Object ob = clazz.newInstance();
                input.registerObject(ob);
                int nbFields = input.readInt(); 
                for (int i = 0; i < nbFields; i++)
                {
                    String fieldName = (String)input.readObject();
                    // Each field name from the stream is appended to get and set as it stands, and
                    // the setter must take exactly the getter's return type; a field named Count
                    // needs getCount and a setCount of that type.
                    Class k = clazz.getMethod("get" + fieldName).getReturnType();
                    Method m = clazz.getMethod("set" + fieldName, new Class[]{k});
                    Object value = getObjectFromStream(input);
                    m.invoke(ob, new Object[]{value});
                }
                return ob;
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
                throw new RuntimeException("cannot access to structure property");
            }
        } 
        else
        {
            throw new RuntimeException("invalid stream");
        }
    }

    public void writeObject(ObjectOutputStream output, Object value) throws IOException
    {
        // Chooses the encoding by runtime type: CATServiceException first, then GregorianCalendar,
        // and any other value is written as a structure.
        if (value instanceof CATServiceException) 
        {
            output.writeByte(EXCEPTION);
            output.putReference(value);
            CATServiceException ex = (CATServiceException)value;
            output.writeObject(ex.getMessage());
            output.writeInt(ex.getErrorCode());
            String[] errorArguments = ex.getErrorArguments();
            // Null and empty argument arrays are both written as a count of zero.
            if (errorArguments != null && errorArguments.length != 0)
            {
                output.writeInt(errorArguments.length);
                for (int i = 0; i < errorArguments.length; i++) 
                {
                    output.writeObject(errorArguments[i]);
                }
            }else
            {
                output.writeInt(0);
            }
        }
        else if (value instanceof GregorianCalendar) 
        {
            output.writeByte(CALENDAR);
            output.putReference(value);
            GregorianCalendar ob = (GregorianCalendar)value;
            long time = ob.getTime().getTime();
            output.writeLong(time);
        }
        else
        {
            output.writeByte(STRUCTURE);
            // The type on top of the stack must be an IStructureType here. The fields come from
            // the model, not from the class, so getters with no model field are not written.
            IStructureType structureType = (IStructureType)typeStack.peek();
            Class clazz = value.getClass();
            output.writeObject(clazz);
            output.putReference(value);
            
            List fields = structureType.getFields();
            int nbFields = fields.size();
            output.writeInt(nbFields);
                
            try 
            {   
                for (int i = 0; i < nbFields; i++) 
                {
                    IField fstruct = (IField)fields.get(i);
                    
                    String name = fstruct.getName().getLocalPart();
                    
                    output.writeObject(name);
                            
                    Method method = clazz.getMethod("get" + name);
                    Object fieldValue = method.invoke(value, null);;
                    // Each field value is written with its own model type pushed, which lets a
                    // nested structure or array find its element type.
                    putObjectToStream(output, fstruct.getType(), fieldValue);
                }   
            }
            catch(Exception e)
            {
                throw new RuntimeException("cannot access to structure property");
            }
        }
    }
}

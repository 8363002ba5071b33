package com.lanvebex.catjwsinfra.transport.soap;

import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;

/**
 * What the deserializers share while reading one message: the class expected of each element, the
 * states of the open arrays and structures, the value last read, and the objects by id.
 */
public interface IDecodingContext
{
    /**
     * Returns the descriptor of the interface of the service called.
     */
    InterfaceDescriptor getInterfaceDescriptor();

    /**
     * Returns the deserializer for elements whose expected class is clazz; an array decoder asks
     * once for its component class and reuses the result for every entry.
     */
    ISoapDeserializable getDeserializer(Class clazz);

    /**
     * The class expected of the next element. A parent pushes it before its children are read and
     * pops it after them, so the top is always the class the current element must produce.
     */
    void pushCurrentClass(Class clazz);

    Class popCurrentClass();

    Class peekCurrentClass();

    /**
     * Per-element state of an open array or structure; nested ones stack, so a peek returns the
     * innermost.
     */
    void pushArrayOrStructureContext(Object context);

    Object popArrayOrStructureContext();

    Object peekArrayOrStructureContext();

    /**
     * The value last read; a parent takes it in endSubElement as the value of the child just
     * closed.
     */
    void setCurrentObject(Object object);

    Object getCurrentObject();

    /**
     * Returns the id attribute of an element, or null.
     */
    String getIdAttribute(ParserAttributes attributes);

    /**
     * Returns the id an element's href attribute refers to, or null.
     */
    String getHrefAttribute(ParserAttributes attributes);

    /**
     * Tells whether an element is nil.
     */
    boolean isNullValue(ParserAttributes attributes);

    /**
     * Registers the object of an id, and hands it to the callbacks waiting for it.
     */
    void putIdObject(String id, Object object);

    /**
     * Returns the object of an id, or null when it is not read yet.
     */
    Object getIdObject(String id);

    /**
     * Registers a callback to be given the object of an id once it is read.
     */
    void setResolveCallback(String id, ISoapResolveCallback callback);

    /**
     * Information for the deserializer of the next element, such as the schema of a replica.
     */
    void setDecodingExtraInfo(Object info);

    Object getDecodingExtraInfo();
}

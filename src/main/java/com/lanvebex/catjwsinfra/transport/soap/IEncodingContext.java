package com.lanvebex.catjwsinfra.transport.soap;

/**
 * What the serializers share while writing one message: the serializer of each class, and the
 * numbering of the objects met twice.
 */
public interface IEncodingContext
{
    /**
     * Tells whether the objects of the class may be shared, and so written once with an id.
     */
    boolean isReferencable(Class clazz);

    /**
     * Registers an object in the first pass; true the first time it is met.
     */
    boolean registerFirstPass(Object object);

    /**
     * Called in the second pass before writing an object: 0 for an object met once, which is
     * written without id; for one met several times, its id the first time (written with it), then
     * minus its id (written as an href).
     */
    int registerSecondPass(Object object);

    /**
     * Returns the serializer for values of the class; for a primitive array the wrapper class,
     * such as Integer for int[], is asked for.
     */
    ISoapSerializable getSerializer(Class clazz);
}

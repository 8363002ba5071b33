package com.lanvebex.catjwsinfra.transport.soap;

import com.lanvebex.catjsystem.NamespaceRegistry;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;

import java.io.Writer;

/**
 * Writes values of a type as the content of a SOAP literal element, in two passes: the first
 * registers the objects met (so that an object met twice gets an id), the second writes.
 */
public interface ISoapSerializable
{
    /**
     * Registers the objects reachable from value so that any met twice has an id before anything
     * is written.
     */
    void serializeFirstPass(IType type, Object value, IEncodingContext context) throws TransportException;

    /**
     * Writes the content only; the caller writes the enclosing tags and any id or href.
     */
    void serializeSecondPass(Writer writer, IType type, Object value, NamespaceRegistry namespaceRegistry,
                             IEncodingContext context) throws TransportException;
}

package com.lanvebex.catjwsinfra.transport.soap;

import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;

/**
 * Reads a value from a SOAP literal element: the decoding context calls startElement and
 * endElement for the element, characters for its text, and startSubElement and endSubElement
 * around each child. The parser startSubElement returns reads the child: another
 * ISoapDeserializable, or a plain ISaxParser that gets the raw events of the child's subtree. The
 * value read is left in the context (setCurrentObject).
 */
public interface ISoapDeserializable extends ISaxParser
{
    /**
     * Called when the element opens; the top of the context's class stack is the class this
     * element must produce.
     */
    void startElement(String namespaceURI, String localName, ParserAttributes attributes, IDecodingContext context)
        throws ParserException;

    void endElement(String namespaceURI, String localName, IDecodingContext context) throws ParserException;

    /**
     * Called before each child is read; the value the returned parser leaves as current object is
     * what endSubElement then sees.
     */
    ISaxParser startSubElement(String namespaceURI, String localName, ParserAttributes attributes,
                               IDecodingContext context) throws ParserException;

    /**
     * Called after the child's own endElement, so the context's current object holds the child's
     * value.
     */
    void endSubElement(String namespaceURI, String localName, IDecodingContext context) throws ParserException;
}

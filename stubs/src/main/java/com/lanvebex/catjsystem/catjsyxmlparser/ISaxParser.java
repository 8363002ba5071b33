// Stand-in for the platform's SAX-like parser callbacks; the text given to characters is the
// document's text as written, entity references not replaced (see Util.decodeValue).
package com.lanvebex.catjsystem.catjsyxmlparser;

public interface ISaxParser
{
    void startDocument() throws ParserException;

    void endDocument() throws ParserException;

    void startPrefixMapping(String prefix, String uri) throws ParserException;

    void endPrefixMapping(String prefix) throws ParserException;

    void startElement(String namespaceURI, String localName, String qName, ParserAttributes attributes)
        throws ParserException;

    void endElement(String namespaceURI, String localName, String qName) throws ParserException;

    void characters(char[] chars, int start, int length) throws ParserException;
}

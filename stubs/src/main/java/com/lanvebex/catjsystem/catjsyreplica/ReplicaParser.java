// Stand-in for the platform's replica parser: an ISaxParser that builds a Replica from the events
// of its document (the first element is the root).
package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;

import java.util.ArrayDeque;
import java.util.Deque;

public class ReplicaParser implements ISaxParser
{
    private final Deque<Element> open = new ArrayDeque<>();
    private Element root;

    public void startDocument()
    {
    }

    public void endDocument()
    {
    }

    public void startPrefixMapping(String prefix, String uri)
    {
    }

    public void endPrefixMapping(String prefix)
    {
    }

    public void startElement(String namespaceURI, String localName, String qName, ParserAttributes attributes)
    {
        Element element = new Element(namespaceURI.length() > 0 ? namespaceURI : null, localName);
        for (int i = 0; i < attributes.getLength(); i++)
            element.setAttribute(attributes.getLocalName(i), attributes.getValue(i));
        if (open.isEmpty())
            root = element;
        else
            open.peek().addChild(element);
        open.push(element);
    }

    public void endElement(String namespaceURI, String localName, String qName)
    {
        open.pop();
    }

    public void characters(char[] chars, int start, int length) throws ParserException
    {
        try {
            Element element = open.peek();
            element.setText(element.getText() + Util.decodeValue(new String(chars, start, length)).trim());
        } catch (IllegalArgumentException e) {
            throw new ParserException(e.getMessage());
        }
    }

    /**
     * Returns the replica read, or null when no element was read.
     */
    public Replica getReplica()
    {
        return root == null ? null : new Replica(root);
    }
}

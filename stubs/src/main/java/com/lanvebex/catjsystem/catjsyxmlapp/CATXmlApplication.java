// Stand-in for the platform's XML reader: parses a document (without namespace processing, so
// tags keep their prefixes and xmlns attributes stay attributes) into a tree of nodes of the
// allowed class, each made through its (ICATXml parent) constructor.
package com.lanvebex.catjsystem.catjsyxmlapp;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CATXmlApplication
{
    private final String name;
    private Class<?> nodeClass = CATXmlDefaultNode.class;

    public CATXmlApplication(String name)
    {
        this.name = name;
    }

    /**
     * Every element becomes an instance of the given subclass of CATXmlDefaultNode.
     */
    public void allowAnyElement(Class<?> nodeClass)
    {
        this.nodeClass = nodeClass;
    }

    /**
     * Reads a document and returns its root node.
     * @throws IllegalArgumentException when the document cannot be read
     */
    public ICATXml readXmlStream(Reader reader)
    {
        final Deque<CATXmlDefaultNode> open = new ArrayDeque<>();
        final CATXmlDefaultNode[] root = new CATXmlDefaultNode[1];
        try {
            final Constructor<?> constructor = nodeClass.getConstructor(ICATXml.class);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.newSAXParser().parse(new InputSource(reader), new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                    throws SAXException
                {
                    CATXmlDefaultNode node;
                    try {
                        node = (CATXmlDefaultNode) constructor.newInstance(open.peek());
                    } catch (ReflectiveOperationException e) {
                        throw new SAXException(e);
                    }
                    node.setTag(qName);
                    for (int i = 0; i < attributes.getLength(); i++)
                        node.setAttribute(attributes.getQName(i), attributes.getValue(i));
                    node.endAttributes();
                    if (open.isEmpty())
                        root[0] = node;
                    else
                        open.peek().addChild(node);
                    open.push(node);
                }

                public void endElement(String uri, String localName, String qName)
                {
                    open.pop();
                }

                public void characters(char[] ch, int start, int length)
                {
                    open.peek().appendContent(new String(ch, start, length));
                }
            });
        } catch (SAXException | IOException | ReflectiveOperationException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IllegalArgumentException(name + ": unable to read the XML document: " + e.getMessage(), e);
        }
        return root[0];
    }
}

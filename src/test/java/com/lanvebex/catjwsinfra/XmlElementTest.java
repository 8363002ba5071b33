/*
 * Parses a small namespaced document with XmlElement and checks that prefixes and namespaces
 * resolve through parent elements. The checks cover default namespaces, a prefix redeclared in a
 * child, unbound prefixes and unknown namespaces, content trimming and namespaced attributes.
 */
package com.lanvebex.catjwsinfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Enumeration;

import org.junit.Test;

public class XmlElementTest
{
    @Test
    public void prefixesAndNamespacesResolveThroughTheParents() throws Exception
    {
        // The item element rebinds sd to urn:inner, so sd:deep resolves differently from sd:root.
        XmlElement root = (XmlElement) XmlElement.xmlApplication.readXmlStream(new StringReader(
            "<sd:root xmlns:sd='urn:sd' xmlns='urn:default'>"
            + "<sd:id a:kind='x' xmlns:a='urn:a'> urn:one </sd:id>"
            + "<item xmlns:sd='urn:inner'><sd:deep/></item></sd:root>"));
        Enumeration children = root.getChildren();
        XmlElement id = (XmlElement) children.nextElement();
        XmlElement item = (XmlElement) children.nextElement();
        XmlElement deep = (XmlElement) item.getChildren().nextElement();

        assertEquals("urn:sd", root.getNamespaceURI());
        assertEquals("urn:sd", id.getNamespaceURI());
        assertEquals("id", id.getLocalName());
        // Surrounding whitespace is trimmed: " urn:one " gives "urn:one".
        assertEquals("urn:one", id.getContent());
        assertEquals("urn:default", item.getNamespaceURI());
        assertEquals("urn:inner", deep.getNamespaceURI());
        // An unbound prefix gives null.
        assertNull(deep.getNamespaceURI("zz"));
        assertEquals("", item.getContent());

        assertEquals("a", id.getPrefix("urn:a"));
        assertEquals("sd", id.getPrefix("urn:sd"));
        // An unknown namespace gives "" rather than null.
        assertEquals("", id.getPrefix("urn:unknown"));
        assertEquals("x", id.getAttributeNS("urn:a", "kind"));
    }
}

// Stand-in for the platform's Replica, an XML data set described by a replica schema (.xsd).
package com.lanvebex.catjsystem.catjsyreplica;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class Replica
{
    /**
     * Reads a replica schema and returns its root element declaration (the first top-level
     * element), or null when the file is not such a schema.
     */
    public static Element readFromXmlFile(String path)
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            org.w3c.dom.Element schema = factory.newDocumentBuilder().parse(new File(path)).getDocumentElement();
            if (!"schema".equals(schema.getLocalName()))
                return null;
            for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && "element".equals(n.getLocalName()))
                    return new Element(((org.w3c.dom.Element) n).getAttribute("name"));
            }
        } catch (Exception e) {
            // not a readable schema
        }
        return null;
    }
}

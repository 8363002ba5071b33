// Stand-in for the platform's Replica, an XML data set: a tree of Elements under a root, written
// as XML by marshall (a replica schema (.xsd) is read by readFromXmlFile). It knows no runtime views.
package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.NamespaceRegistry;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class Replica
{
    private final Element root;

    public Replica(Element root)
    {
        this.root = root;
    }

    public Element getRoot()
    {
        return root;
    }

    public boolean isRuntimeViewDefined()
    {
        return false;
    }

    /**
     * Writes the replica as XML: its root element, or with schemaInBody the root's children only
     * (the root standing for the schema, which the reader restores). Each element declares its
     * namespace where it differs from its parent's.
     */
    public void marshall(Writer writer, boolean withoutRuntimeView, boolean withHeader, boolean schemaInBody,
                         NamespaceRegistry namespaceRegistry) throws IOException
    {
        if (withHeader)
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (schemaInBody) {
            for (Element child : root.getChildren())
                write(writer, child, "");
        } else {
            write(writer, root, "");
        }
    }

    private static void write(Writer writer, Element element, String parentNamespace) throws IOException
    {
        String namespace = element.getNamespace() == null ? "" : element.getNamespace();
        writer.write("<" + element.getName());
        if (!namespace.equals(parentNamespace))
            writer.write(" xmlns=\"" + Util.encodeValue(namespace) + "\"");
        for (Map.Entry<String, String> attribute : element.getAttributes().entrySet())
            writer.write(" " + attribute.getKey() + "=\"" + Util.encodeValue(attribute.getValue()) + "\"");
        writer.write(">" + Util.encodeValue(element.getText()));
        for (Element child : element.getChildren())
            write(writer, child, namespace);
        writer.write("</" + element.getName() + ">");
    }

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
                    return new Element(null, ((org.w3c.dom.Element) n).getAttribute("name"));
            }
        } catch (Exception e) {
            // not a readable schema
        }
        return null;
    }
}

package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlApplication;
import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlDefaultNode;
import com.lanvebex.catjsystem.catjsyxmlapp.ICATXml;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * XML element node that resolves namespace prefixes through its own xmlns
 * declarations and those of its parent elements.
 */

public class XmlElement extends CATXmlDefaultNode {
    public static final CATXmlApplication xmlApplication = new CATXmlApplication("CATXMLNode");
    static {
        xmlApplication.allowAnyElement(com.lanvebex.catjwsinfra.XmlElement.class);
    }

    private static final String XMLNS = "xmlns";
    private XmlElement soapParent;
    private Hashtable ns;

    /**
     * Constructor
     *
     * @param parent 'parent' of this XMLElement to be used for namespace
     *               capabilities
     */
    public XmlElement(ICATXml parent) {
        super(parent);
        // The cast requires the parent to be an XmlElement (or null). Any other ICATXml parent
        // throws ClassCastException.
        soapParent = (XmlElement) parent;
    }

    /**
     * Constructor of an element with the given tag
     * @param tag the element tag
     */
    public XmlElement(String tag) {
        super(tag);
    }

    /**
     * Get the namespace URI bound to the prefix of this element's tag
     *
     * Supports tags that uses prefix
     * @return namespace attribute value
     */
    public String getNamespaceURI() {
        String tag = getTag();
        int i = tag.indexOf(':');
        String prefix;
        if (i == -1) {
            prefix = "";
        } else {
            prefix = tag.substring(0, i);
        }

        return getNamespaceURI(prefix);
    }

    /**
     * Returns the local part of the node tag without prefix
     * @return local part of the node tag without prefix
     */
    public String getLocalName() {
        String tag = getTag();
        int i = tag.indexOf(':');
        if (i == -1) {
            return tag;
        }
        return tag.substring(i+1);
    }

    /**
     * Get the namespace attribute having the given prefix
     * @param prefix The prefix
     * @return the namespace attribute value or null if not found
     * @see #endAttributes() For the namespace attributes extraction
     */
    public String getNamespaceURI(String prefix) {
        String namespaceURI = null;
        if (ns != null) {
            namespaceURI = (String) ns.get(prefix);
            if (namespaceURI != null) {
                return namespaceURI;
            }
        }
        // Lookup goes up the parent chain, so a declaration on the nearest element hides the same
        // prefix declared on an ancestor.
        return soapParent == null ? null : soapParent.getNamespaceURI(prefix);
    }

    /**
     * Get the most depth prefixed attribute definition having the given namespace
     * that is one with the most interior scoping element (the closest ancestor)
     * @param namespace The namespace
     * @param local The local part of the attribute
     * @return most depth prefixed attribute definition
     * @see #getPrefix(String)
     */
    public String getAttributeNS(String namespace, String local) {
        String qName = local;
        String prefix = getPrefix(namespace);
        // An empty prefix means either the default namespace or an unknown URI, and both are
        // looked up by the unprefixed local name.
        if (prefix != null && prefix.length() > 0) {
            qName = prefix+":"+local;
        }
        return getAttributeValue(qName);
    }

    /**
     * Get the namespace prefix for the given namespace
     * @param namespaceURI the namespace
     * @return the namespace prefix for the given namespace
     * @see #endAttributes() For the namespace attributes extraction
     */
    public String getPrefix(String namespaceURI) {
        String prefix = "";
        if (ns != null)	{
            for (Enumeration enumeration = ns.keys(); enumeration.hasMoreElements();) {
                prefix = (String) enumeration.nextElement();
                // Throws a NullPointerException if a declaration was stored with a null value.
                if (ns.get(prefix).equals(namespaceURI)) {
                    return prefix;
                }
            }
            // A URI declared on no element gives "", the same as the default namespace. Callers
            // cannot tell the two apart.
            return soapParent == null ? "" : soapParent.getPrefix(namespaceURI);
        }	else {
            return soapParent == null ? "" : soapParent.getPrefix(namespaceURI);
        }
    }

    /**
     * Exploit namespace attributes declaration
     */
    public void endAttributes()
    {
        // The declarations are collected only once the attributes are complete, so namespace
        // lookups made before this point see only the parents' declarations.
        super.endAttributes();
        for (Enumeration enumeration = getAttributeNames(); enumeration.hasMoreElements();)
        {
            String tag = (String) enumeration.nextElement();
            // The match is on the "xmlns" prefix only, so any attribute whose name starts with
            // "xmlns" is recorded as a declaration.
            if (! tag.startsWith(XMLNS))
                continue;
            if (ns == null)
                ns = new Hashtable();
            // "xmlns" maps to the prefix "" (default namespace) and "xmlns:soap" maps to "soap".
            String prefix = tag.substring(XMLNS.length());
            if (prefix.length() > 0 && prefix.charAt(0) == ':')
                prefix = prefix.substring(1);
            String ns_value = getAttributeValue(tag); 
            ns.put(prefix, ns_value);
        }
    }

    /**
     * Returns the text content of the node
     * @return the text content of the node. Return empty string instead of null
     */
    public String getContent () {
	    String content = super.getContent();
	    return content == null ? "" : content;
    }
}

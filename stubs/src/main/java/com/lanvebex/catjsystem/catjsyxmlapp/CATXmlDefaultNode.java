// Stand-in for the platform's XML node: a tag as written (prefix kept), attributes in document
// order, children and text content; CATXmlApplication fills it while reading.
package com.lanvebex.catjsystem.catjsyxmlapp;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class CATXmlDefaultNode implements ICATXml
{
    private String tag;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Vector<ICATXml> children = new Vector<>();
    private StringBuilder content;

    public CATXmlDefaultNode(ICATXml parent)
    {
    }

    public CATXmlDefaultNode(String tag)
    {
        this.tag = tag;
    }

    public String getTag()
    {
        return tag;
    }

    public Enumeration getChildren()
    {
        return children.elements();
    }

    public String getAttributeValue(String name)
    {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames()
    {
        return Collections.enumeration(attributes.keySet());
    }

    /**
     * Called once all the attributes are set.
     */
    public void endAttributes()
    {
    }

    /**
     * Returns the text of the node without its surrounding white space, or null when it has none.
     */
    public String getContent()
    {
        String text = content == null ? "" : content.toString().trim();
        return text.length() == 0 ? null : text;
    }

    void setTag(String tag)
    {
        this.tag = tag;
    }

    void setAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    void addChild(ICATXml child)
    {
        children.add(child);
    }

    void appendContent(String text)
    {
        if (content == null)
            content = new StringBuilder();
        content.append(text);
    }
}

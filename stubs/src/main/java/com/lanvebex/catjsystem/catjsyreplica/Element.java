// Stand-in for the platform's replica element: a named XML element of a replica, with its
// namespace, attributes, text and children (for a replica schema, its root element declaration).
package com.lanvebex.catjsystem.catjsyreplica;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element
{
    private final String namespace;
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Element> children = new ArrayList<>();
    private String text = "";

    /**
     * @param namespace the namespace of the element, or null
     */
    public Element(String namespace, String name)
    {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void setAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    public void addChild(Element child)
    {
        children.add(child);
    }

    public List<Element> getChildren()
    {
        return children;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }
}

// Stand-in for the platform's parser attributes: the attributes of one element, in order.
package com.lanvebex.catjsystem.catjsyxmlparser;

import java.util.ArrayList;
import java.util.List;

public class ParserAttributes
{
    private final List<String[]> attributes = new ArrayList<>();

    public void addAttribute(String uri, String localName, String qName, String type, String value)
    {
        attributes.add(new String[] { uri, localName, qName, type, value });
    }

    public int getLength()
    {
        return attributes.size();
    }

    public String getLocalName(int index)
    {
        return attributes.get(index)[1];
    }

    public String getValue(int index)
    {
        return attributes.get(index)[4];
    }

    /**
     * Returns the value of the attribute of that namespace ("" for none) and local name, or null.
     */
    public String getValue(String uri, String localName)
    {
        for (String[] attribute : attributes)
            if (attribute[0].equals(uri) && attribute[1].equals(localName))
                return attribute[4];
        return null;
    }
}

// Stand-in for the platform's XML node interface (see CATXmlApplication).
package com.lanvebex.catjsystem.catjsyxmlapp;

import java.util.Enumeration;

public interface ICATXml
{
    String getTag();

    Enumeration getChildren();
}

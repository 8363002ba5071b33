// Stand-in for the platform's parser attributes: the attributes of one element, in order, as the
// JDK's SAX AttributesImpl holds them.
package com.lanvebex.catjsystem.catjsyxmlparser;

import org.xml.sax.helpers.AttributesImpl;

public class ParserAttributes extends AttributesImpl
{
}

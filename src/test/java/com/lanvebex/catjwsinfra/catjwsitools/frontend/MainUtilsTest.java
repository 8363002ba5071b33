/*
 * Checks how xsdToJava builds a Java class name from a namespace and local name: urn segments
 * after "urn:" become the package, with upper-case letters lower-cased and the last segment left
 * out, while a URL gives its host and path parts. A namespace that is neither fails with a
 * FrontendException.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.xml.namespace.QName;

import org.junit.Test;

public class MainUtilsTest
{
    @Test
    public void xsdToJavaMakesAPackageOfUrnAndUrlNamespaces() throws Exception
    {
        assertEquals("com.lanvebex.fw.Point", MainUtils.xsdToJava(new QName("urn:com:Lanvebex:fw:1x", "Point")));
        assertEquals("a.b.c.d.e.f.Point", MainUtils.xsdToJava(new QName("urn:a:b:c:d:e:f:g", "Point")));
        assertEquals("www.example.com.calc.v2.wsdl.Point",
            MainUtils.xsdToJava(new QName("http://www.example.com/calc/v2.wsdl", "Point")));
        // urn:1 has only the dropped segment, so the package is empty and the name becomes
        // ".Point".
        assertEquals(".Point", MainUtils.xsdToJava(new QName("urn:1", "Point")));
        try {
            MainUtils.xsdToJava(new QName("calc", "Point"));
            fail();
        } catch (FrontendException e) {
            assertEquals("WSDLFrontend error: invalid URL calc", e.getMessage());
        }
    }
}

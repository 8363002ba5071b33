/*
 * Static helpers for a web-service compiler frontend: converting between dotted type names and
 * QNames, deriving a Java package name from an XML namespace, writing files, handing out
 * sequential ids, and pretty-printing DOM trees. The type-name helpers build on one another, since
 * getLocalName and getPackageName both go through typeNameToQName, and xsdToJava uses
 * isJavaIdentifier to filter namespace tokens. The printing path runs from write into a fresh
 * XmlFormatter that walks the node tree recursively, sorting attributes and escaping text as it
 * goes. The only shared static state is the id counter behind generateId.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend;

import com.lanvebex.catjsystem.CATTrace;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MainUtils {
    /**
    * Default trace.
    */
    static public final CATTrace trace = CATTrace.getTrace("WebServiceCompiler");
    
    /**
    * Trace for internal debugging.
    */
    static public final CATTrace intTrace = CATTrace.getTrace("WebServiceCompilerInternals");
    
    /**
     * Shared by every caller in the JVM and never reset, so generateId returns 0 first, then 1, 2
     * and so on.
     */
    static private int _idSeq = 0;

    /**
     * Unlike the assert statement, this check runs whether or not JVM assertions are enabled, and
     * it throws an IllegalStateException with no message.
     */
    public static void assert_(boolean cond)
    {
        if (!cond)
            throw new java.lang.IllegalStateException();
    }



    /**
     * A null file does nothing, and missing parent directories are created first. FileWriter uses
     * the platform default encoding and overwrites any existing file. A null content throws
     * NullPointerException.
     */
    public static void writeFile(File f, String content) throws IOException
    {
        if (f != null) {
            File parent = f.getParentFile();
            if (parent != null)
                parent.mkdirs();
            FileWriter w = new FileWriter(f);
            w.write(content, 0, content.length());
            w.close();
        }
    }

    /**
     * Splits at the last dot, so "a.b.C" gives namespace "a.b" and local part "C". A name without
     * a dot gives a QName whose namespace URI is the empty string.
     */
    public static QName typeNameToQName(String typeName)
    {
        int idx = typeName.lastIndexOf('.');
        if (idx != -1)
            return new QName(typeName.substring(0, idx), typeName.substring(idx+1));
        else
            return new QName(typeName);
    }

    /**
     * Inverse of typeNameToQName: namespace "a.b" with local part "C" gives "a.b.C", and an empty
     * namespace gives just the local part.
     */
    public static String QNametoTypeName(QName name)
    {
        String ns = name.getNamespaceURI();
        if (ns.length() > 0)
            return ns + "." + name.getLocalPart();
        else
            return name.getLocalPart();
    }

    public static String getLocalName(String typeName)
    {
        return typeNameToQName(typeName).getLocalPart();
    }

    /**
     * Returns the empty string for a name without a dot, such as "C".
     */
    public static String getPackageName(String typeName)
    {
        return typeNameToQName(typeName).getNamespaceURI();
    }

    static public int generateId()
    {
        return _idSeq++;
    }

    /**
     * Only character classes are checked, and the empty string is rejected because its first
     * character cannot be tested.
     */
    public static boolean isJavaIdentifier(String token) {
        if (token.length() > 0
                && Character.isJavaIdentifierStart(token.charAt(0)))
        {
            for (int i = 1; i < token.length(); i++)
                if (!Character.isJavaIdentifierPart(token.charAt(i)))
                    return false;
            return true;
        }
        else
            return false;
    }

    /* 
     * Converts the namespace into a java package name.
     * A "urn:" namespace is tokenized at ':'; otherwise the namespace is read as a URL,
     * its host is tokenized at '.' and its file part at '/' and '.'.
     * Tokens are lower-cased and only those that are java identifiers are kept.
     *
     * Note: there is nothing in there that ensure uniqueness. But it should work most of the time.
     */
    public static String xsdToJava(QName qn) throws FrontendException
    {
        // Example: "urn:Shop:Orders:2" with local part "Item" yields tokens "shop" and "orders",
        // since "2" cannot start an identifier, and the result is "shop.orders.Item". If no token
        // qualifies, the result is "." followed by the local part.
        String uri = qn.getNamespaceURI();
        StringBuffer packageName = null;
        List tokens = new ArrayList();
        if (uri.startsWith("urn:")) {
            String mid = uri.substring("urn:".length());
            StringTokenizer tok = new StringTokenizer(mid, ":");
            // The size check comes before each add, so at most six tokens are kept. In the URL
            // branch that limit counts host and file tokens together.
            while(tok.hasMoreTokens() && tokens.size() <= 5) {
                String token = tok.nextToken();
                token = token.toLowerCase();
                if (isJavaIdentifier(token))
                    tokens.add(token);
            }
        }
        else {
            try {
                // A string with no known protocol, including an empty namespace, makes the URL
                // constructor throw; that exception is reported as a FrontendException.
                java.net.URL u = new java.net.URL(uri);
                String host = u.getHost();
                // Host labels are kept in their written order, not reversed.
                StringTokenizer tok = new StringTokenizer(host, ".");
                while(tok.hasMoreTokens() && tokens.size() <= 5) {
                    String token = tok.nextToken();
                    token = token.toLowerCase();
                    if (isJavaIdentifier(token))
                        tokens.add(token);
                }
                // getFile includes any query string; tokens containing characters such as '?' or
                // '=' fail the identifier check and are dropped.
                String file = u.getFile();
                tok = new StringTokenizer(file, "/.");
                while(tok.hasMoreTokens() && tokens.size() <= 5) {
                    String token = tok.nextToken();
                    token = token.toLowerCase();
                    if (isJavaIdentifier(token))
                        tokens.add(token);
                }
            }
            catch(MalformedURLException e) {
                throw new FrontendException("WSDLFrontend error: invalid URL " + uri);
            }
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0, l = tokens.size() ; i < l; i++) {
            if (i > 0)
                result.append(".");
            result.append((String)tokens.get(i));
        }
        String resultString = result.toString();
        // The local part is appended as given, neither lower-cased nor checked as an identifier.
        return new StringBuffer().append(resultString).append(".").append(qn.getLocalPart()).toString();

    }

    /**
     * Captures the full stack trace, including causes, as one string instead of printing it to a
     * stream.
     */
    public static String printStackTrace(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new java.io.PrintWriter(w));
        return w.getBuffer().toString();

    }

    /**
     * Add all elements of src to dest
     * @param dest
     * @param src
     */
    public static void addAll(Collection dest, Collection src)
    {
        for (Object o : src)
            dest.add(o);
    }

    /**
     * Write an xml document in pretty format.
     * @param wr writer
     * @param n node to start the writer off.
     */
    public static void write(PrintWriter wr, Node n)
    {
        // A fresh formatter per call makes indentation start at depth 0.
        new XmlFormatter(wr).write(n);
    }

    /**
     * Indents by one space per nesting level and writes through the given PrintWriter.
     */
    private static class XmlFormatter
    {
        /** Print writer. */
        private PrintWriter _writer;
        private int _depth;

        public XmlFormatter(PrintWriter wr) {
            _writer = wr;
        }

        /**
         * The result tells the parent element whether this node began on a new line; element,
         * doctype and processing-instruction nodes return true, while text returns false, so
         * "<a>x</a>" stays on one line.
         */
        public boolean write(Node currentNode) {
            if (currentNode == null)
                return false;
            switch (currentNode.getNodeType()) {
                case Node.DOCUMENT_NODE: {
                    _writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                    // Only the document element is written after the declaration; other top-level
                    // children such as a doctype or processing instructions are not visited.
                    write(((Document)currentNode).getDocumentElement());
                    return false;
                }
                case Node.ELEMENT_NODE: {
                    _writer.println();
                    indent();
                    _writer.print('<');
                    _writer.print(currentNode.getNodeName());
                    // Sorting makes the attribute order stable whatever order the DOM holds them
                    // in.
                    Attr attrs[] = sortAttributes(currentNode.getAttributes());
                    for (int i = 0; i < attrs.length; i++) {
                        Attr attr = attrs[i];
                        _writer.print(' ');
                        _writer.print(attr.getNodeName());
                        _writer.print("=\"");
                        normalizeAndPrint(attr.getNodeValue());
                        _writer.print('"');
                    }
                    Node child = currentNode.getFirstChild();
                    boolean firstOut = false;

                    // firstOut records whether a child started a new line,
                    // in which case the closing tag is put on its own line too.
                    if (child != null) {
                        _writer.print('>');
                        _depth++;
                        while (child != null) {
                            firstOut |= write(child);
                            child = child.getNextSibling();
                        }
                        _depth--;
                        if (firstOut) {
                            _writer.println();
                            indent();
                        }
                        _writer.print("</");
                        _writer.print(currentNode.getNodeName());
                        _writer.print('>');
                    } else {
                        // An element with no child nodes at all is self-closed, e.g. "<a/>".
                        _writer.print("/>");
                    }
                    _writer.flush();
                    return true;
                }
                case Node.CDATA_SECTION_NODE: {
                    _writer.print("<![CDATA[");
                    // CDATA content is printed without escaping.
                    _writer.print(currentNode.getNodeValue());
                    _writer.print("]]>");
                    _writer.flush();
                    return false;
                }
                case Node.TEXT_NODE: {
                    String value = currentNode.getNodeValue();
                    if (value != null) {
                        int len = value.length();
                        // whitespace-only text is skipped
                        boolean allWs = true;
                        for(int i = 0; i < len; i++) {
                            if (!Character.isWhitespace(value.charAt(i))) {
                                allWs = false;
                                break;
                            }
                        }
                        // Text with any non-whitespace character is printed whole, including its
                        // leading and trailing whitespace.
                        if (!allWs)
                            normalizeAndPrint(value);
                        _writer.flush();
                    }
                    return false;
                }
                case Node.ENTITY_REFERENCE_NODE: {
                    // Only the reference itself is printed; the node's children are not visited.
                    _writer.print('&');
                    _writer.print(currentNode.getNodeName());
                    _writer.print(';');
                    _writer.flush();
                    return false;
                }
                case Node.DOCUMENT_TYPE_NODE: {
                    DocumentType doctype = (DocumentType)currentNode;
                    _writer.println();
                    _writer.print("<!DOCTYPE ");
                    _writer.print(doctype.getName());
                    String publicId = doctype.getPublicId();
                    String systemId = doctype.getSystemId();
                    // A public id is followed by the system id; without one, the SYSTEM form is
                    // used.
                    if (publicId != null) {
                        _writer.print(" PUBLIC '");
                        _writer.print(publicId);
                        _writer.print("' '");
                        _writer.print(systemId);
                        _writer.print('\'');
                    }
                    else {
                        _writer.print(" SYSTEM '");
                        _writer.print(systemId);
                        _writer.print('\'');
                    }
                    String internalSubset = doctype.getInternalSubset();
                    if (internalSubset != null) {
                        _writer.println(" [");
                        _writer.print(internalSubset);
                        _writer.print(']');
                    }
                    _writer.println('>');
                    return true;
                }
                case Node.PROCESSING_INSTRUCTION_NODE : {
                    _writer.println();
                    indent();
                    _writer.print("<?");
                    _writer.print(currentNode.getNodeName());
                    String value = currentNode.getNodeValue();
                    if (value != null && value.length() > 0) {
                        _writer.print(' ');
                        _writer.print(value);
                    }
                    _writer.println("?>");
                    _writer.flush();
                    return true;
                }
                // Comments and any other node types produce no output.
                default:
                    return false;
            }
        }

        /**
         * Selection sort by String.compareTo, which is case-sensitive, so "Z" sorts before "a". A
         * null map gives an empty array.
         */
        private Attr[] sortAttributes(NamedNodeMap attrs)
        {
            int len = attrs != null ? attrs.getLength() : 0;
            Attr array[] = new Attr[len];
            for (int i = 0; i < len; i++) {
                array[i] = (Attr)attrs.item(i);
            }
            for (int i = 0; i < len - 1; i++) {
                String name  = array[i].getNodeName();
                int    index = i;
                for (int j = i + 1; j < len; j++) {
                    String curName = array[j].getNodeName();
                    if (curName.compareTo(name) < 0) {
                        name  = curName;
                        index = j;
                    }
                }
                // Swapping only when a smaller name was found leaves the array untouched when the
                // names are already in order.
                if (index != i) {
                    Attr temp    = array[i];
                    array[i]     = array[index];
                    array[index] = temp;
                }
            }
            return(array);
        }

        /**
         * A null string prints nothing. The same escaping serves both attribute values and text.
         */
        private void normalizeAndPrint(String s) {
            int len = s != null ? s.length() : 0;
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                normalizeAndPrint(c);
            }
        }


        /**
         * Escapes <, >, & and the double quote; the apostrophe and all other characters are
         * printed unchanged.
         */
        private void normalizeAndPrint(char c) {
            switch (c) {
                case '<': {
                    _writer.print("&lt;");
                    break;
                }
                case '>': {
                    _writer.print("&gt;");
                    break;
                }
                case '&': {
                    _writer.print("&amp;");
                    break;
                }
                case '"': {
                    _writer.print("&quot;");
                    break;
                }
                default: {
                    _writer.print(c);
                }
            }
        }

        private void indent()
        {
            // At depth 0 nothing is printed, so the root element starts at column 0.
            if (_depth > 0) {
                char[] a = new char[_depth];
                for (int i = 0; i < _depth; i++)
                    a[i] = ' ';
                _writer.print(a);
            }
        }

    }

    /**
     * split a string at 'delimiters'
     * @param s string to split
     * @param delimiters delimiters
     * @return List
     */
    public static List split(String s, String delimiters) {
        // StringTokenizer merges adjacent delimiters and drops empty tokens, so split("a,,b", ",")
        // gives [a, b], and an empty string gives an empty list.
        StringTokenizer tok = new StringTokenizer(s, delimiters);
        List r = new ArrayList();
        while(tok.hasMoreTokens()) {
            r.add(tok.nextToken());
        }
        return r;
    }
}

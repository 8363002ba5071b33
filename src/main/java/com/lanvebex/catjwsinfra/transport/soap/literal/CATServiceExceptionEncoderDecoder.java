/*
 * Decodes and encodes a CATServiceException as an element holding localizedMessage, message, code
 * and an errorArguments list of stringItem entries. Decoding relies on one instance receiving
 * every sub-element, because startSubElement returns this. startElement records the current tag
 * and resets the text, characters stores each tag's value in fields, and the end of the outer
 * element builds the exception from the code, message and collected items. Encoding writes the
 * same structure and declares a namespace prefix only where its reference count is one.
 */
package com.lanvebex.catjwsinfra.transport.soap.literal;

import com.lanvebex.catjsystem.NamespaceRegistry;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.transport.soap.IDecodingContext;
import com.lanvebex.catjwsinfra.transport.soap.IEncodingContext;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class CATServiceExceptionEncoderDecoder extends EncoderDecoder
{

    public void startElement(String namespaceURI, String localName, ParserAttributes parserAttributes,
            IDecodingContext context) throws ParserException {

        // Every element, including sub-elements routed back to this instance, resets the
        // accumulated text so values do not run into each other.
        currentTag = localName;
        text = "";
    }

    public void endElement(String namespaceURI, String localName, IDecodingContext context)
            throws ParserException {
        // Clearing the tag makes characters ignore text that arrives after a child ends.
        currentTag = null;

        // Only the outer element builds the exception; the ends of its child elements just clear
        // the tag.
        if (localName.equals(ERROR_TAG)) {

            // Items collected by characters become the argument array, in document order.
            errorArguments = new String[list.size()];
            list.toArray(errorArguments);

            CATServiceException exception = new CATServiceException(this.code,
                this.message, errorArguments);

            context.setCurrentObject(exception);
        }

    }

    public void characters(char ch[], int start, int length) throws ParserException {
        if (currentTag == null)
            return;

        // The text of the element so far: a parser may deliver it in several calls
        String string = text += new String(ch, start, length);
        // True when earlier chunks of the same element came before this one: chunks "ab" then "cd"
        // give "ab" (2 is not greater than 2, so false) and then "abcd" (4 > 2, so true).
        boolean more = string.length() > length;

        if (currentTag.equals("localizedMessage")) {
            localizedMessage = Util.decodeValue(string);
        }

        else if (currentTag.equals("message")) {
            this.message = Util.decodeValue(string);
        } else if (currentTag.equals("code")) {
            // Parsed from the text so far and parsed again as more chunks arrive, so the last call
            // holds the full number.
            this.code = Integer.parseInt(string);
        } else if (currentTag.equals("stringItem")) {
            // Replaces the partial item added for the earlier chunk, so "ab" is swapped for "abcd"
            // rather than both being kept.
            if (more)
                list.remove(list.size() - 1);
            list.add(Util.decodeValue(string));
        }
    }

    public ISaxParser startSubElement(String namespaceURI, String localName,
            ParserAttributes parserAttributes, IDecodingContext context)
            throws ParserException {
        // Returning this keeps every child element with this instance, whose fields carry the
        // parsed values up to endElement.
        return this;
    }

    public void endSubElement(String namespaceURI, String localName, IDecodingContext context)
            throws ParserException
    {

    }

    public void serializeSecondPass(Writer writer, IType type, Object value,
            NamespaceRegistry namespaceRegistry, IEncodingContext context)
            throws TransportException {
        CATServiceException exception = null;
        String xmlns = null;
        int refCount = 0;

        // Snapshot checked at the end to confirm the namespace references are balanced.
        refCount = namespaceRegistry.getReferencedNamespaceCount();
        xmlns = "urn:com:lanvebex:CATJWSInfra";
        NamespaceRegistry.Reference reference = namespaceRegistry
                .referenceNamespace(xmlns);

        
        try {

            writer.write("<");
            writer.write(reference.getPrefix());
            writer.write(":");
            writer.write(ERROR_TAG);

            // The namespace is declared here only when this is its first active reference; an
            // enclosing element that referenced it earlier has already declared the prefix.
            if (reference.getRefCount() == 1) {
                writer.write(" xmlns:");
                writer.write(reference.getPrefix());
                writer.write("=\"");
                writer.write(xmlns);
                writer.write("\"");
            }

            writer.write(">");

            // The value must be a CATServiceException; any other type fails this cast, which is
            // not caught here.
            exception = (CATServiceException) value;

            writer.write("<localizedMessage>");

            writer.write(Util.encodeValue(exception.getLocalizedMessage()));
            writer.write("</localizedMessage>");

            writer.write("<message>");
            writer.write(Util.encodeValue(exception.getMessage()));
            writer.write("</message>");

            writer.write("<code>");
            writer.write(Integer.toString(exception.getErrorCode()));
            writer.write("</code>");

            writer.write("<errorArguments");

            NamespaceRegistry.Reference xsiReference = namespaceRegistry
                    .referenceNamespace("http://www.w3.org/2001/XMLSchema-instance");

            // The XML Schema instance namespace is referenced for the xsi:nil attribute below and
            // is declared only on its first reference.
            if (xsiReference.getRefCount() == 1) {
                writer.write(" xmlns:");
                writer.write(xsiReference.getPrefix());
                writer.write("=\"");
                writer.write("http://www.w3.org/2001/XMLSchema-instance");
                writer.write("\"");
            }

            String[] array = exception.getErrorArguments();

            // A null or an empty argument array is written the same way, as a nil element.
            if (array == null || array.length == 0) {
                writer.write(" xsi:nil=\"true\"/>");
            } else {
                NamespaceRegistry.Reference itemReference = namespaceRegistry
                        .referenceNamespace("urn:com:lanvebex:CATJWSInfra");
                if (itemReference.getRefCount() == 1) {
                    writer.write(" xmlns:");
                    writer.write(xsiReference.getPrefix());
                    writer.write("=\"");
                    writer.write("urn:com:lanvebex:CATJWSInfra");
                    writer.write("\"");
                }
                writer.write(">");
                for (int loop = 0; loop < array.length; ++loop) {

                    writer.write("<");
                    writer.write(itemReference.getPrefix());
                    writer.write(":");
                    writer.write("stringItem>");

                    writer.write(Util.encodeValue(array[loop]));

                    writer.write("</");
                    writer.write(itemReference.getPrefix());
                    writer.write(":");
                    writer.write("stringItem>");
                }
                writer.write("</errorArguments>");
                namespaceRegistry.dereferenceNamespace("urn:com:lanvebex:CATJWSInfra");
            }
            namespaceRegistry
                    .dereferenceNamespace("http://www.w3.org/2001/XMLSchema-instance");

            writer.write("</");
            writer.write(reference.getPrefix());
            writer.write(":");
            writer.write(ERROR_TAG);
            writer.write(">");

        }  catch (IOException e) {
            throw new TransportException(
                    "I/O exception while serializing a CATServiceException, value = "
                            + value, e);
        }

        // Releases the outer namespace; the check below fails if any reference taken during this
        // call is still open.
        namespaceRegistry.dereferenceNamespace(xmlns);

        if (refCount != namespaceRegistry.getReferencedNamespaceCount())
            throw new TransportException("Invalid namespace refcount");
    }

    /**
     * Decoded values are held on this instance between characters and endElement, so one instance
     * decodes one exception at a time.
     */
    int code = 0;
    String localizedMessage;
    String message;
    String errorArguments[];
    /**
     * Accumulates decoded stringItem values, one entry per complete item.
     */
    List list = new ArrayList();

    private static final String ERROR_TAG = "CATServiceException";
    /**
     * Local name of the element whose text is being read, or null after an element ends.
     */
    String currentTag;
    String text;
}

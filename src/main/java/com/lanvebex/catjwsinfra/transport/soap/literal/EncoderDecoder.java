/*
 * Converts the text of simple XML elements to Java values and back for the SOAP literal transport.
 * Decoding runs on one instance in a fixed order: the context-taking startElement rejects id and
 * href, records the null flag and clears the buffer; characters fills the buffer; each subclass's
 * endElement converts the buffer and passes the result to context.setCurrentObject. Encoding does
 * nothing in the first pass, and in the second pass writes the value's text, with overrides for
 * strings, byte arrays and calendars. Document-level callbacks and callbacks without a context
 * throw, and child elements are refused.
 */
package com.lanvebex.catjwsinfra.transport.soap.literal;

import com.lanvebex.catjsystem.NamespaceRegistry;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.transport.soap.IDecodingContext;
import com.lanvebex.catjwsinfra.transport.soap.IEncodingContext;
import com.lanvebex.catjwsinfra.transport.soap.ISoapDeserializable;
import com.lanvebex.catjwsinfra.transport.soap.ISoapSerializable;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.namespace.QName;

public abstract class EncoderDecoder implements ISoapSerializable, ISoapDeserializable
{
    /**
     * One shared instance per type; each holds the decoding state below, so a decode must run
     * startElement, characters and endElement on the same instance in that order.
     */
    public static final EncoderDecoder ByteCoDec=new ByteED();
    public static final EncoderDecoder ShortCoDec=new ShortED();
    public static final EncoderDecoder IntegerCoDec=new IntegerED();
    public static final EncoderDecoder LongCoDec=new LongED();
    public static final EncoderDecoder BooleanCoDec=new BooleanED();
    public static final EncoderDecoder FloatCoDec=new FloatED();
    public static final EncoderDecoder DoubleCoDec=new DoubleED();
    public static final EncoderDecoder StringCoDec=new StringED();
    public static final EncoderDecoder ByteArrayCoDec=new ByteArrayED();
    public static final EncoderDecoder CalendarCoDec=new CalendarED();
    public static final EncoderDecoder ArrayCoDec=new ArrayEncoderDecoder();

    /**
     * Text collected for the element being decoded; startElement resets it to "" and endElement
     * parses it.
     */
    String _value;
    /**
     * True when the decoding context reports the element as null; endElement then publishes null
     * without parsing _value.
     */
    boolean _isNull;

    /**
     * Prefix mappings are ignored; the simple values here never look at namespaces.
     */
    public void startPrefixMapping(String prefix, String uri) throws ParserException {
    }

    public void endPrefixMapping(String prefix) throws ParserException {
    }

    /**
     * These callbacks lack a decoding context and are not supported; each throws RuntimeException
     * rather than ParserException.
     */
    public void endDocument() throws ParserException {
        throw new RuntimeException("Unexpected call");
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws ParserException {
        throw new RuntimeException("Unexpected call");
    }

    public String getSchemaLocation() {
        throw new RuntimeException("Unexpected call");
    }

    public boolean isNamespaceAware() {
        throw new RuntimeException("Unexpected call");
    }

    public void startDocument() throws ParserException {
        throw new RuntimeException("Unexpected call");
    }

    public void startElement(String namespaceURI, String localName, String qName, ParserAttributes attributes)
        throws ParserException {
        throw new RuntimeException("Unexpected call");
    }

    public void startElement(String namespaceURI, String localName, ParserAttributes attributes, 
        IDecodingContext context) throws ParserException {
        // Simple values are decoded in place, so identifier and reference attributes are rejected
        // outright.
        if (context.getIdAttribute(attributes)!=null 
            || context.getHrefAttribute(attributes)!=null) {
            throw new ParserException("id or href not allowed for simple types");
        }
        _isNull=context.isNullValue(attributes);
        // Clears the text of any previous element decoded by this shared instance.
        _value="";
    }

    /**
     * Each implementation converts _value, or publishes null when _isNull is set, and reports its
     * result through context.setCurrentObject.
     */
    public abstract void endElement(String namespaceURI,
                                    String localName,
                                    IDecodingContext context)
        throws ParserException;

    /**
     * Appends each chunk delivered, as a parser may split the text over several calls.
     */
    public void characters(char[] chars, int start, int length) throws ParserException {
        _value+=new String(chars, start, length);
    }

    /**
     * Simple values need no preparation, so the first pass writes nothing and registers nothing.
     */
    public void serializeFirstPass(IType type, 
                                   Object value, 
                                   IEncodingContext context)
        throws TransportException {
    }

    public void serializeSecondPass(Writer writer, 
                                    IType type, 
                                    Object value, 
                                    NamespaceRegistry namespaceRegistry,
                                    IEncodingContext context)
        throws TransportException {
        try {
            // The default text is toString, for example an Integer 42 is written as 42; subclasses
            // override this for strings, byte arrays and calendars.
            writer.write(value.toString());
        } catch (java.io.IOException ioe) {
            // The I/O failure is kept as the cause, and the message names the type and the value.
            throw new TransportException("I/O exception while serializing type "+
                                         type.getName()+
                                         " value = "+value, ioe);
        }
    }

    public ISaxParser startSubElement(String namespaceURI, String localName, 
                                      ParserAttributes attributes, IDecodingContext context)
        throws ParserException {

        // Any child element fails decoding, because simple values carry text only.
        throw new ParserException(new QName(namespaceURI, localName)+
                                  " may not have subElements");
    }

    public void endSubElement(String namespaceURI, String localName, IDecodingContext context)
        throws ParserException {

        throw new ParserException(new QName(namespaceURI, localName)+
                                  " may not have subElements");
    }

    private static class ByteED extends EncoderDecoder {

        public void endElement(String namespaceURI, 
                               String localName, 
                               IDecodingContext context)
            throws ParserException {
            try {
                // Byte.valueOf accepts decimal values from -128 to 127; for example "200" throws,
                // and that failure is reported as a ParserException naming the text.
                context.setCurrentObject(_isNull?null:Byte.valueOf(_value));
            } catch (Exception e) {
                throw new ParserException("Invalid value \""+
                                          _value+
                                          "\" for byte element");
            }
        }
    }

    private static class ShortED extends EncoderDecoder {

        public void endElement(String namespaceURI, 
                               String localName, 
                               IDecodingContext context)
            throws ParserException {
            try {
                // Short.valueOf accepts -32768 to 32767; text out of range or not numeric is
                // reported as invalid.
                context.setCurrentObject(_isNull?null:Short.valueOf(_value));
            } catch (Exception e) {
                throw new ParserException("Invalid value \""+
                                          _value+
                                          "\" for short element");
            }
        }
    }

    private static class IntegerED extends EncoderDecoder {

        public void endElement(String namespaceURI, 
                               String localName, 
                               IDecodingContext context)
            throws ParserException {
            try {
                // Integer.valueOf parses decimal int text; overflow such as "2147483648" is
                // reported as invalid.
                context.setCurrentObject(_isNull?null:Integer.valueOf(_value));
            } catch (Exception e) {
                throw new ParserException("Invalid value \""+
                                          _value+
                                          "\" for int element");
            }
        }
    }

    private static class LongED extends EncoderDecoder {

        public void endElement(String namespaceURI, 
                               String localName, 
                               IDecodingContext context)
            throws ParserException {
            try {
                // Long.valueOf parses decimal long text; any parse failure becomes a
                // ParserException.
                context.setCurrentObject(_isNull?null:Long.valueOf(_value));
            } catch (Exception e) {
                throw new ParserException("Invalid value \""+
                                          _value+
                                          "\" for long element");
            }
        }
    }

    private static class BooleanED extends EncoderDecoder {

        public void endElement(String namespaceURI, 
                               String localName, 
                               IDecodingContext context)
            throws ParserException {

            if (_isNull) {
                context.setCurrentObject(null);
            } else {
                Boolean b=null;
                // Accepts true and false in any letter case, plus 1 and 0; for example "TRUE"
                // gives TRUE and "yes" is rejected.
                if ("true".equalsIgnoreCase(_value)||
                    "1".equals(_value)) {
                    b=Boolean.TRUE;
                } else if ("false".equalsIgnoreCase(_value)||
                           "0".equals(_value)) {
                    b=Boolean.FALSE;
                } else {
                    throw new ParserException("Invalid value \""+
                                              _value+
                                              "\" for boolean element");
                }
                context.setCurrentObject(b);
            }
        }
    }

    private static class FloatED extends EncoderDecoder {

        public void endElement(String namespaceURI, 
                               String localName, 
                               IDecodingContext context)
            throws ParserException {

            if (_isNull) {
                context.setCurrentObject(null);
            } else {
                Float f=null;
                try {
                    // Java float syntax is tried first; the fallback below accepts INF, -INF and
                    // any letter case of infinity, which Java parsing refuses.
                    f=new Float(_value);
                } catch (java.lang.NumberFormatException e) {
                    // For example "INF" and "infinity" both fail Java parsing and map here to
                    // positive infinity.
                    if ("INF".equals(_value)||_value.toLowerCase().equals("infinity")) {
                        f=new Float(Float.POSITIVE_INFINITY);
                    } else if ("-INF".equals(_value)||_value.toLowerCase().equals("-infinity")) {
                        f=new Float(Float.NEGATIVE_INFINITY);
                    } else if ("NaN".equals(_value)) {
                        f=new Float(Float.NaN);
                    } else {
                        throw new ParserException("Invalid value \""+
                                                  _value+
                                                  "\" for float element");
                    }
                }
                context.setCurrentObject(f);
            }
        }
    }

    private static class DoubleED extends EncoderDecoder {

        public void endElement(String namespaceURI, 
                               String localName, 
                               IDecodingContext context)
            throws ParserException {

            if (_isNull) {
                context.setCurrentObject(null);
            } else {
                Double d=null;
                try {
                    // Same scheme as the float codec: Java double syntax first, then INF, -INF and
                    // infinity spellings.
                    d=new Double(_value);
                } catch (java.lang.NumberFormatException e) {
                    if ("INF".equals(_value)||_value.toLowerCase().equals("infinity")) {
                        d=new Double(Double.POSITIVE_INFINITY);
                    } else if ("-INF".equals(_value)||_value.toLowerCase().equals("-infinity")) {
                        d=new Double(Double.NEGATIVE_INFINITY);
                    } else if ("NaN".equals(_value)) {
                        d=new Double(Double.NaN);
                    } else {
                        throw new ParserException("Invalid value \""+
                                                  _value+
                                                  "\" for double element");
                    }
                }
                context.setCurrentObject(d);
            }
        }
    }

    private static class StringED extends EncoderDecoder {

        public void endElement(String namespaceURI, 
                               String localName, 
                               IDecodingContext context)
            throws ParserException {

            try {
                // The collected text is passed through Util.decodeValue before it is published,
                // and any failure there becomes a ParserException.
                context.setCurrentObject(_isNull?null:Util.decodeValue(_value));
            } catch (Exception e) {
                throw new ParserException("Invalid value \""+
                                          _value+
                                          "\" for string element");
            }
        }

        public void serializeSecondPass(Writer writer, 
                                        IType type, 
                                        Object value,
                                        NamespaceRegistry namespaceRegistry,
                                        IEncodingContext context)
            throws TransportException {
            try {
                // The value must be a String; it goes through Util.encodeValue before it is
                // written.
                writer.write(Util.encodeValue((String)value));
            } catch (java.io.IOException ioe) {
                throw new TransportException("I/O exception while serializing type "+
                                             type.getName()+
                                             " value = "+value, ioe);
            }
        }
    }

    private static class ByteArrayED extends EncoderDecoder {

        public void endElement(String namespaceURI, 
                               String localName, 
                               IDecodingContext context)
            throws ParserException {

            try {
                // The text is decoded with Util.base64 into the published value; a failure is
                // reported as an invalid byteArray.
                context.setCurrentObject(_isNull?null:Util.base64(_value));
            } catch (Exception e) {
                throw new ParserException("Invalid value \""+
                                          _value+
                                          "\" for byteArray element");
            }
        }

        public void serializeSecondPass(Writer writer, 
                                        IType type, 
                                        Object value,
                                        NamespaceRegistry namespaceRegistry,
                                        IEncodingContext context)
            throws TransportException {
            try {
                // The value must be a byte array and is written in the form Util.base64 produces
                // for it.
                writer.write(Util.base64((byte[])value));
            } catch (java.io.IOException ioe) {
                throw new TransportException("I/O exception while serializing type "+
                                             type.getName()+
                                             " value = "+value, ioe);
            }
        }
    }

    /**
     * Writes calendars in UTC with a literal 'Z'; reads that form, with or without milliseconds,
     * and the form ending with an offset such as +02:00.
     */
    private static class CalendarED extends EncoderDecoder {
        /**
         * This pattern is 24 characters long and its quotes add four, so a matching value is 20
         * characters; the length check in endElement relies on this.
         */
        String pattern="yyyy-MM-dd'T'HH:mm:ss'Z'";
        /**
         * This shared format is set to GMT and is used by several threads, so every use locks on
         * it.
         */
        SimpleDateFormat _format=utc(new SimpleDateFormat(pattern));

        private static SimpleDateFormat utc(SimpleDateFormat format) {
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }

        public void endElement(String namespaceURI, 
                               String localName, 
                               IDecodingContext context)
            throws ParserException {

            if (_isNull) {
                context.setCurrentObject(null);
            } else {
                try {
                    TimeZone tz=null;
                    String value=_value;
                    SimpleDateFormat format=_format;
                    // Values longer than the seconds with a 'Z' hold milliseconds or an offset
                    if (value.length()>pattern.length()-4) {
                        if (!value.endsWith("Z")) {
                            // the offset, such as +02:00, names the zone the time is read in
                            int sign=Math.max(value.lastIndexOf('+'), value.lastIndexOf('-'));
                            tz=TimeZone.getTimeZone("GMT"+value.substring(sign));
                            value=value.substring(0, sign)+"Z";
                        }
                        // A new format is built for each long value, with the milliseconds pattern
                        // when a dot is present; its zone is set under the lock below.
                        format=new SimpleDateFormat(value.indexOf('.')!=-1?"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'":pattern);
                    }
                    // Values ending in Z, and every value read with the shared _format, are read
                    // in GMT, so setting the zone below never moves _format away from GMT.
                    if (tz==null) {
                        tz=TimeZone.getTimeZone("GMT");
                    }
                    Calendar cal=new GregorianCalendar();
                    cal.setTimeZone(tz);
                   
                    Date d=null;
                    // SimpleDateFormat is not thread-safe.
                    synchronized (format) {
                        format.setTimeZone(tz);
                        d=format.parse(value);
                    }
                    // The calendar keeps the zone that was read, so its fields show the local time
                    // of the offset given.
                    cal.setTime(d);
                    context.setCurrentObject(cal);
                } catch (Exception e) {
                    // Every failure, whether from the date parser or from the offset handling, is
                    // reported with the original text.
                    throw new ParserException("Invalid value \""+
                                              _value+
                                              "\" for calendar element");

                }
            }
        }

        public void serializeSecondPass(Writer writer, 
                                        IType type, 
                                        Object value,
                                        NamespaceRegistry namespaceRegistry,
                                        IEncodingContext context)
            throws TransportException {
            

            // Only GregorianCalendar values are accepted; any other type throws
            // ClassCastException. The instant is written in UTC, not in the calendar's zone.
            GregorianCalendar gc=(GregorianCalendar)value;
            Date d=gc.getTime();//tz is lost
            // This takes the same lock as decoding, so formatting cannot overlap a parse on the
            // shared format.
            synchronized (_format) {
                try {
                    // The shared format is in GMT with a literal Z, so the output is always in the
                    // 20-character UTC form without milliseconds.
                    writer.write(_format.format(d));
                } catch (java.io.IOException ioe) {
                    throw new TransportException("I/O exception while serializing type "+
                                                 type.getName()+
                                                 " value = "+value, ioe);
                }
            }
        }
    }
}

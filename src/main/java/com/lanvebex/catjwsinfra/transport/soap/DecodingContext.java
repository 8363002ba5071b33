/*
 * Turns the SAX events of one SOAP message into calls on deserializers, and keeps the state they
 * share while decoding: a stack of classes, a stack of array or structure contexts, the current
 * object, objects by id with callbacks waiting for them, and extra information for one element.
 * parse keeps a stack of frames whose top parser receives each event. For a sub-element, a
 * deserializer either returns a child deserializer, which gets its own frame, or a plain parser,
 * which gets the raw events of the whole subtree. Nothing is reset between calls, so each message
 * takes its own instance.
 */
package com.lanvebex.catjwsinfra.transport.soap;

import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The decoding context of one SOAP message, which drives the deserializers from a SAX parse of
 * it: the element in the body is read by the deserializer given for it, or, when it is a fault,
 * the element in the fault's detail by the one given for faults.
 */
public class DecodingContext implements IDecodingContext
{
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    private InterfaceDescriptor _descriptor;
    /**
     * Stack of classes being decoded, moved by the deserializers through pushCurrentClass and
     * popCurrentClass.
     */
    private Deque _classes = new ArrayDeque();
    private Deque _contexts = new ArrayDeque();
    private Object _currentObject;
    /**
     * Objects decoded so far, by their id attribute, so that href references can find them; the
     * map is never cleared.
     */
    private Map _idToObject = new HashMap();
    /**
     * Callbacks for ids that were referenced before their object was decoded; putIdObject removes
     * an entry when it supplies the object.
     */
    private Map _idToCallbacks = new HashMap();
    private Object _extraInfo;

    public DecodingContext(InterfaceDescriptor descriptor)
    {
        _descriptor = descriptor;
    }

    /**
     * A parser reading an element, and how deep the parse is in it when it gets the raw events
     * of a subtree (0 for a deserializer).
     */
    private static class Frame
    {
        ISaxParser _parser;
        /**
         * Counts the open elements inside the raw subtree; the frame closes when an end tag brings
         * it back to 0.
         */
        int _rawDepth;

        Frame(ISaxParser parser, int rawDepth)
        {
            _parser = parser;
            _rawDepth = rawDepth;
        }
    }

    /**
     * Reads a SOAP message.
     * @return true when its body held a fault, whose detail was read by the fault deserializer
     * @exception ParserException when the message cannot be read
     */
    public boolean parse(InputStream input, final ISoapDeserializable body, final ISoapDeserializable fault)
        throws ParserException
    {
        // A one-element array, so the anonymous handler can set the flag that the method returns.
        final boolean[] isFault = new boolean[1];
        final Deque frames = new ArrayDeque();
        // Text gathered between tags, since SAX may split one text node over several characters
        // calls.
        final StringBuilder text = new StringBuilder();
        // Inside the handler, this is the DefaultHandler, so the context is captured here.
        final IDecodingContext context = this;
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(input, new DefaultHandler() {
                // Nesting depth of the current element, 1 for the Envelope.
                int depth;

                public void startElement(String uri, String localName, String qName, Attributes attributes)
                    throws SAXException
                {
                    try
                    {
                        // Text read before this start tag belongs to the enclosing element and is
                        // delivered before the new element opens.
                        flush();
                        depth++;
                        ParserAttributes atts = new ParserAttributes();
                        for (int i = 0; i < attributes.getLength(); i++)
                            atts.addAttribute(attributes.getURI(i), attributes.getLocalName(i), attributes.getQName(i),
                                              attributes.getType(i), attributes.getValue(i));
                        if (frames.isEmpty())
                        {
                            // Envelope, Body, then the element of the body, or Fault, detail and its element
                            if (depth == 3 && localName.equals("Fault") && uri.equals(EncodingContext.ENVELOPE_NAMESPACE))
                                isFault[0] = true;
                            else if (depth == (isFault[0] ? 5 : 3))
                                start(isFault[0] ? fault : body, uri, localName, atts);
                            // Example: Envelope(1), Body(2), getResult(3) starts the body
                            // deserializer at depth 3; Envelope, Body, Fault(3), detail(4),
                            // error(5) sets the flag at Fault and starts the fault deserializer at
                            // depth 5; other elements, such as faultcode at depth 4, are passed
                            // over.
                            return;
                        }
                        Frame frame = (Frame)frames.peek();
                        // Inside a raw subtree, every start tag goes to that parser and only
                        // deepens the count.
                        if (frame._rawDepth > 0)
                        {
                            frame._rawDepth++;
                            frame._parser.startElement(uri, localName, qName, atts);
                            return;
                        }
                        // Otherwise the deserializer decides how the sub-element is read: a
                        // deserializer gets its own frame, and any other parser gets a raw frame
                        // at depth 1 that opens with this element.
                        ISaxParser child = ((ISoapDeserializable)frame._parser).startSubElement(uri, localName, atts, context);
                        if (child instanceof ISoapDeserializable)
                        {
                            start((ISoapDeserializable)child, uri, localName, atts);
                        }
                        else
                        {
                            frames.push(new Frame(child, 1));
                            child.startElement(uri, localName, qName, atts);
                        }
                    }
                    catch (ParserException e)
                    {
                        throw new SAXException(e);
                    }
                }

                private void start(ISoapDeserializable deserializer, String uri, String localName, ParserAttributes atts)
                    throws ParserException
                {
                    frames.push(new Frame(deserializer, 0));
                    deserializer.startElement(uri, localName, atts, context);
                    // The extra information was for this element only
                    _extraInfo = null;
                }

                public void endElement(String uri, String localName, String qName) throws SAXException
                {
                    try
                    {
                        flush();
                        depth--;
                        // End tags outside any frame, such as those of the envelope, body and
                        // fault wrappers, only reduce the depth.
                        if (frames.isEmpty())
                            return;
                        Frame frame = (Frame)frames.peek();
                        if (frame._rawDepth > 0)
                        {
                            frame._parser.endElement(uri, localName, qName);
                            // A raw frame stays on the stack until the end tag of the element that
                            // opened it.
                            if (--frame._rawDepth > 0)
                                return;
                        }
                        else
                        {
                            ((ISoapDeserializable)frame._parser).endElement(uri, localName, context);
                        }
                        // Once an element is finished, its frame is removed and the parent
                        // deserializer, if any, is told through endSubElement.
                        frames.pop();
                        if (!frames.isEmpty())
                            ((ISoapDeserializable)((Frame)frames.peek())._parser).endSubElement(uri, localName, context);
                    }
                    catch (ParserException e)
                    {
                        throw new SAXException(e);
                    }
                }

                public void characters(char[] ch, int start, int length)
                {
                    text.append(ch, start, length);
                }

                /**
                 * Hands the text read since the last tag, as written, to the parser of the element.
                 */
                private void flush() throws ParserException
                {
                    if (text.length() > 0 && !frames.isEmpty())
                    {
                        // Text with no frame to receive it, such as whitespace between the
                        // envelope tags, is dropped; the buffer is cleared either way.
                        char[] chars = Util.encodeValue(text.toString()).toCharArray();
                        ((Frame)frames.peek())._parser.characters(chars, 0, chars.length);
                    }
                    text.setLength(0);
                }
            });
        }
        catch (SAXException e)
        {
            // A ParserException thrown by a deserializer reaches this point wrapped by SAX and is
            // rethrown unchanged; other SAX errors keep only their message.
            if (e.getException() instanceof ParserException)
                throw (ParserException)e.getException();
            throw new ParserException(e.getMessage());
        }
        catch (RuntimeException e)
        {
            // toString keeps the exception's class name as well as its message.
            throw new ParserException(e.toString());
        }
        catch (Exception e)
        {
            // Covers parser configuration and I/O failures raised by newSAXParser and parse.
            throw new ParserException(e.getMessage());
        }
        return isFault[0];
    }

    public InterfaceDescriptor getInterfaceDescriptor()
    {
        return _descriptor;
    }

    /**
     * A codec of its own, since the shared codecs of simple values keep the element they decode
     * in their fields, and other messages are decoded at the same time.
     */
    public ISoapDeserializable getDeserializer(Class clazz)
    {
        try
        {
            // Takes the class of the shared codec registered for clazz and builds a new instance
            // through its no-argument constructor, made accessible so a private constructor also
            // works; without a codec or such a constructor it throws IllegalStateException.
            Constructor constructor = EncodingContext.codec(clazz).getClass().getDeclaredConstructor(new Class[0]);
            constructor.setAccessible(true);
            return (ISoapDeserializable)constructor.newInstance(new Object[0]);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("No codec for " + clazz.getName() + ": " + e);
        }
    }

    public void pushCurrentClass(Class clazz)
    {
        _classes.push(clazz);
    }

    public Class popCurrentClass()
    {
        return (Class)_classes.pop();
    }

    public Class peekCurrentClass()
    {
        return (Class)_classes.peek();
    }

    public void pushArrayOrStructureContext(Object context)
    {
        _contexts.push(context);
    }

    public Object popArrayOrStructureContext()
    {
        return _contexts.pop();
    }

    public Object peekArrayOrStructureContext()
    {
        return _contexts.peek();
    }

    public void setCurrentObject(Object object)
    {
        _currentObject = object;
    }

    public Object getCurrentObject()
    {
        return _currentObject;
    }

    public String getIdAttribute(ParserAttributes attributes)
    {
        // Only an unqualified id attribute is read.
        return attributes.getValue("", "id");
    }

    public String getHrefAttribute(ParserAttributes attributes)
    {
        String href = attributes.getValue("", "href");
        // A local reference such as "#ref-3" gives "ref-3"; an href without "#" is returned
        // unchanged.
        return href != null && href.startsWith("#") ? href.substring(1) : href;
    }

    public boolean isNullValue(ParserAttributes attributes)
    {
        String nil = attributes.getValue(XSI_NAMESPACE, "nil");
        // Only "true" and "1", the two true forms of xsd:boolean, mean nil; "false", "0" or no
        // attribute mean a value is present.
        return "true".equals(nil) || "1".equals(nil);
    }

    public void putIdObject(String id, Object object)
    {
        // Storing an object runs, in registration order, every callback registered for its id so
        // far, then drops them; storing again under the same id replaces the object.
        _idToObject.put(id, object);
        List callbacks = (List)_idToCallbacks.remove(id);
        if (callbacks != null)
        {
            for (Iterator i = callbacks.iterator(); i.hasNext();)
                ((ISoapResolveCallback)i.next()).resolve(object);
        }
    }

    public Object getIdObject(String id)
    {
        return _idToObject.get(id);
    }

    public void setResolveCallback(String id, ISoapResolveCallback callback)
    {
        // Callbacks build up for each id and run only on a later putIdObject for that id, even
        // when the object is already stored.
        List callbacks = (List)_idToCallbacks.get(id);
        if (callbacks == null)
        {
            callbacks = new ArrayList();
            _idToCallbacks.put(id, callbacks);
        }
        callbacks.add(callback);
    }

    public void setDecodingExtraInfo(Object info)
    {
        // Read by the deserializer that starts on the next element; parse clears it right after
        // that start.
        _extraInfo = info;
    }

    public Object getDecodingExtraInfo()
    {
        return _extraInfo;
    }
}

/*
 * Decodes SOAP array elements into Java arrays, and encodes Java arrays as sequences of entry
 * elements. On decoding, startElement pushes an ArrayContext and the component class onto the
 * shared decoding context. Each child is handed to the component deserializer through
 * startSubElement, and endSubElement collects its result, following id and href references.
 * endElement pops both and builds the typed array. On encoding, serializeFirstPass walks
 * referencable entries for registration, and serializeSecondPass writes each entry as an element
 * with nil, href or id markup taken from the encoding context's reference numbering.
 */
package com.lanvebex.catjwsinfra.transport.soap.literal;

import com.lanvebex.catjsystem.NamespaceRegistry;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;
import com.lanvebex.catjwsinfra.catjwsitools.model.IArrayType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.transport.soap.IDecodingContext;
import com.lanvebex.catjwsinfra.transport.soap.IEncodingContext;
import com.lanvebex.catjwsinfra.transport.soap.ISoapDeserializable;
import com.lanvebex.catjwsinfra.transport.soap.ISoapResolveCallback;
import com.lanvebex.catjwsinfra.transport.soap.ISoapSerializable;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import javax.xml.namespace.QName;

/**
  * A parser dedicated to array subelement of a structure.
  *
  * @see IDecodingContext
  */
public class ArrayEncoderDecoder extends EncoderDecoder
{
        /**
         * Per-array decoding state, kept on the decoding context's array-or-structure stack
         * between startElement and endElement, so nested arrays each get their own instance.
         */
        private static class ArrayContext
        {
                /**
                 * True when the array element itself carries a nil marker; endElement then yields
                 * null and ignores any collected entries.
                 */
                public boolean _isNull;

                // Local ID
                public String _globalId;

                // Id to resolve
                public String _hrefId;

                // Parsed sub-elements
                public ArrayList SubElements;

                // The array that will be built after parsing.
                public Object _finalArray;

                // The type of a sub-element.
                public Class SubElementClass;

                // For performance reasons.
                public ISoapDeserializable SubElementCodec;
        }

        /**
         * Fills in an array entry whose href target was not yet decoded when the entry was read;
         * the decoding context calls resolve once that target's object is known.
         */
        private static class ResolveCallback implements ISoapResolveCallback
        {
                // See method creation in endSubElement that needs _rank to be the last
                // added element to _arrayContext.SubElements.
                private ArrayContext _arrayContext;

                // _rank is the rank of the last added element to _arrayContext.SubElements.
                private int _rank;

                public ResolveCallback( ArrayContext arrayContext, int rank )
                {
                        _arrayContext = arrayContext;
                        _rank = rank;
                }

                /**
                 * Writes into the list while the array is still being parsed, or into the built
                 * array once endElement has copied the list, because later changes to the list
                 * would no longer reach the result.
                 */
                public void resolve( Object object )
                {
                        if( _arrayContext._finalArray == null )
                                _arrayContext.SubElements.set( _rank, object );
                        else
                                Array.set( _arrayContext._finalArray, _rank, object );
                }
        }


        /**
         * Sets up a new array context for the entries described by the
          * next XML elements in the parser input stream.
         * @see ISaxParser#startElement
         */
        public void startElement( String namespaceURI, String localName, ParserAttributes parserAttributes, IDecodingContext context )
                throws ParserException
        {
                // Get type of Java class to instantiate.
                final Class kClass = context.peekCurrentClass();
                // Only arrays other than byte[] are accepted, so byte[] raises here while int[] or
                // String[] proceeds.
                if ( !kClass.isArray() || kClass == byte[].class )
                {
                        throw new ParserException("ArrayEncoderDecoder cannot process " + kClass.getName());
                }
                 
                Class arrayComponentClass = kClass.getComponentType();
                // Set up a new ArrayContext.
                ArrayContext arrayContext;
                arrayContext  = new ArrayContext();
                // The nil flag is read before any child is parsed and is checked only in
                // endElement, so children of a nil array are still collected but then discarded.
                arrayContext._isNull = context.isNullValue(parserAttributes);
                arrayContext.SubElements = new ArrayList();
                arrayContext.SubElementClass = arrayComponentClass;
                // The component deserializer is looked up once here and reused for every entry in
                // startSubElement.
                arrayContext.SubElementCodec = context.getDeserializer(arrayContext.SubElementClass);

                // Update parsing context.
                context.pushArrayOrStructureContext( arrayContext );
                // Pushing the component class makes it the class each entry's deserializer sees
                // through peekCurrentClass; endElement pops it before the array context, reversing
                // this order.
                context.pushCurrentClass( arrayComponentClass );
        }


        /**
         * Pops the parser context.
         * @see ISaxParser#endElement
         */
        public void endElement(String namespaceURI, String localName, IDecodingContext context )
                throws ParserException
        {
                // Pops in the reverse order of startElement so the two stacks stay aligned with
                // the enclosing structures.
                context.popCurrentClass();
                ArrayContext arrayContext;
                arrayContext = (ArrayContext)context.popArrayOrStructureContext();
                if ( arrayContext._isNull )
                {
                        context.setCurrentObject( null );
                }
                else
                {
                        try 
                        {
                                int arrayLength = arrayContext.SubElements.size();
                                // Array.newInstance with a primitive component gives a primitive
                                // array, and Array.set unwraps each boxed entry; for example,
                                // Integer values 1 and 2 collected for int[] become an int[2]
                                // holding 1 and 2. A null entry in a primitive array makes
                                // Array.set throw, which is reported as the ParserException below.
                                Object newArray = Array.newInstance(arrayContext.SubElementClass, arrayLength);
                                for (int i = 0; i < arrayContext.SubElements.size(); ++i)
                                        Array.set(newArray, i, arrayContext.SubElements.get(i));
                                context.setCurrentObject( newArray );
                                // Recorded so that ResolveCallback instances still pending write
                                // into this array rather than into the list it was copied from.
                                arrayContext._finalArray = newArray;
                        }
                        catch (Exception e)
                        {
                                throw new ParserException("Cannot instantiate array" +
                                                new QName(namespaceURI, localName).toString());
                        }
                }
        }


        /**
         * Characters method of the array, this parser does nothing
         * because the parsing job is done by sub-elements parsers.
         * @see ISaxParser#characters
         */
        public void characters( char[] ch, int start, int length )
                throws ParserException
        {
                // intentionally empty
        }
        

        /**
         * Initializes sub-parsers with each field parser.
         * @see ISaxParser#startSubElement
         */
        public ISaxParser startSubElement( String namespaceURI, String localName, 
                        ParserAttributes parserAttributes, IDecodingContext context )
                throws ParserException
        {
                // Parses attributes of sub-element i.
                ArrayContext arrayContext = (ArrayContext)context.peekArrayOrStructureContext();
                // The id and href of the current entry overwrite those of the previous entry;
                // endSubElement reads them before the next entry starts.
                arrayContext._globalId = context.getIdAttribute( parserAttributes );
                arrayContext._hrefId = context.getHrefAttribute( parserAttributes );
                
                // Obtain element parser (delegate)
                return arrayContext.SubElementCodec;
        }


        /**
         * Parses the value of sub-element i.
         * @see ISaxParser#endSubElement
         */
        public void endSubElement( String namespaceURI, String localName, IDecodingContext context )
                throws ParserException
                
        {
                // By now the entry's deserializer has left its decoded value as the context's
                // current object.
                ArrayContext arrayContext = (ArrayContext)context.peekArrayOrStructureContext();

                if ( arrayContext._globalId != null )
                {
                        // Registers the entry under its id so href references elsewhere in the
                        // message can resolve to it.
                        context.putIdObject( arrayContext._globalId, context.getCurrentObject() );
                }

                if ( arrayContext._hrefId != null )
                {
                        // The referenced object may not be decoded yet; in that case null is
                        // stored as a placeholder to keep entry positions in order.
                        Object object =  context.getIdObject( arrayContext._hrefId );
                        arrayContext.SubElements.add( object );
                        if ( object == null )
                        {
                                // Create callback that will remember the array and its entry rank.
                                ResolveCallback resolveCallback = new ResolveCallback(arrayContext, arrayContext.SubElements.size() - 1);                                        
                                // The rank is the index of the placeholder just added; for
                                // example, after two earlier entries an unresolved third entry
                                // gets rank 2, which resolve later overwrites.
                                context.setResolveCallback(arrayContext._hrefId, resolveCallback);
                        }
                }
                else
                {
                        arrayContext.SubElements.add( context.getCurrentObject() );
                }
        }


        /**
         * Initiates the serialization process for the provided object of the
         * provided type.
         * @see ISoapSerializable#serializeFirstPass
         */
        public void serializeFirstPass( IType type, Object value, IEncodingContext context )
            throws TransportException
        {
                // Nulls and non-array values are skipped, and only arrays whose component class
                // the context reports as referencable get first-pass work here.
                if (value != null && value.getClass().isArray())
                {
                        Class primaryClass = value.getClass().getComponentType();
                        if (context.isReferencable( primaryClass ))
                        {

                                final ISoapSerializable iser = context.getSerializer(primaryClass);
                                // The caller must pass an IArrayType; its element type is handed
                                // to each entry's serializer.
                                IArrayType iat = (IArrayType)type;
                               
                                for ( int i=0; i < Array.getLength(value); i++ )
                                {
                                        Object v = Array.get(value,i);
                                        // Null entries are skipped, and an entry is walked by its
                                        // serializer only when registerFirstPass returns true for
                                        // it.
                                        if (v!=null)
                                                if (context.registerFirstPass( v ))
                                                        iser.serializeFirstPass( iat.getElementType(), v, context );
                                }
                        }
                }
        }


        /**
         * Serializes the XML representation of the provided object.
         * @see ISoapSerializable#serializeSecondPass
         */
        public void serializeSecondPass( Writer writer, IType type, Object value, NamespaceRegistry namespaceRegistry,
            IEncodingContext context )
            throws TransportException  
        {
                // Holds the entries as an object array so that one loop below can write primitive
                // and reference arrays alike.
                Object components[];
                
                // Snapshot compared at the end to check that every namespace referenced during
                // this call was dereferenced again.
                int refCount = namespaceRegistry.getReferencedNamespaceCount();
                
                try
                {
                        IArrayType iArrayType = (IArrayType) type;
                        // Local name used for every entry element.
                        String entryName = iArrayType.getElementName();

                        // arrays of primitives have to be treated specifically
                        if ( iArrayType.getName().equals( IArrayType.BOOLEANARRAY_QNAME ) )
                        {
                                // Primitive arrays are boxed element by element, and the case is
                                // chosen from the array type's QName rather than the value's
                                // runtime class; a value that does not match fails its cast and
                                // ends in the Throwable handler.
                                boolean []source = (boolean[] ) value;
                                Boolean []target = new Boolean[source.length];
                                for ( int i = 0; i < source.length; i++ )
                                {
                                        target[i] = new Boolean( source[i] );
                                }
                                components = target;
                        }
                        else if ( iArrayType.getName().equals( IArrayType.SHORTARRAY_QNAME ) )
                        {
                                short []source = (short[]) value;
                                Short []target = new Short[source.length];
                                for ( int i = 0; i < source.length; i++ )
                                {
                                        target[i] = new Short( source[i] );
                                }
                                components = target;
                        }
                        else if ( iArrayType.getName().equals( IArrayType.INTARRAY_QNAME ) )
                        {
                                int []source = (int[])value;
                                Integer []target = new Integer[source.length];
                                for ( int i = 0; i < source.length; i++ )
                                {
                                        target[i] = new Integer( source[i] );
                                }
                                components = target;
                        }
                        else if ( iArrayType.getName().equals( IArrayType.BYTEARRAY_QNAME ) )
                        {
                                byte []source = (byte[])value;
                                Byte []target = new Byte[source.length];
                                for ( int i = 0; i < source.length; i++ )
                                {
                                        target[i] = new Byte( source[i] );
                                }
                                components = target;
                        }
                        else if ( iArrayType.getName().equals( IArrayType.LONGARRAY_QNAME ) )
                        {
                                long []source = (long[])value;
                                Long []target = new Long[source.length];
                                for ( int i = 0; i < source.length; i++ )
                                {
                                        target[i] = new Long( source[i] );
                                }
                                components = target;
                        }
                        else if ( iArrayType.getName().equals( IArrayType.FLOATARRAY_QNAME ) )
                        {
                                float []source = (float[])value;
                                Float []target = new Float[source.length];
                                for ( int i = 0; i < source.length; i++ )
                                {
                                        target[i] = new Float( source[i] );
                                }
                                components = target;
                        }
                        else if ( iArrayType.getName().equals( IArrayType.DOUBLEARRAY_QNAME ) )
                        {
                                double []source = (double[])value;
                                Double []target = new Double[source.length];
                                for ( int i = 0; i < source.length; i++ )
                                {
                                        target[i] = new Double( source[i] );
                                }
                                components = target;
                        }
                        else if ( iArrayType.getName().equals( IArrayType.STRINGARRAY_QNAME ) )
                        {
                                // String and GregorianCalendar arrays are already object arrays
                                // and are used as they are.
                                components = (String[])value;
                        }
                        else if ( iArrayType.getName().equals( IArrayType.DATETIMEARRAY_QNAME ) )
                        {
                                components = (GregorianCalendar[])value;
                        }
                        else
                        {
                                // Any other array type must hold objects; a primitive array not
                                // matched above would fail this cast.
                                components = (Object[])value;
                        }
                        final String xmlns =  iArrayType.getName().getNamespaceURI();
                        final NamespaceRegistry.Reference reference =
                                namespaceRegistry.referenceNamespace( xmlns );

                        // The serializer is chosen from the boxed component type, for example
                        // Integer for an int array, and is shared by all entries.
                        final ISoapSerializable iser = context.getSerializer(components.getClass().getComponentType());

                        for (int i = 0; i < components.length; i++)
                        {
                                writer.write("<");
                                writer.write(reference.getPrefix());
                                writer.write(":");
                                writer.write(entryName);                                        
                                // Null entries become self-closing elements carrying
                                // xsi:nil="true", with no content.
                                if (components[i] == null)
                                {
                                        writer.write(" xsi:nil=\"true\"/>");
                                }
                                else
                                {
                                        // Check whether we write out a reference or really the object.
                                        int id = context.registerSecondPass(components[i]);
                                        // A negative id marks an object whose content is written
                                        // elsewhere; the id is negated for the href, so -3 gives
                                        // href="#id-3".
                                        if ( id < 0 )
                                        {                                       
                                                // Write out a reference to an object serialized somewhere else.
                                                writer.write( " href=\"#id-");
                                                writer.write( Integer.toString( -id ));
                                                writer.write( "\"/>" );             
                                        }
                                        else 
                                        {
                                                // Zero means the entry gets no id attribute and its
                                                // content is written inline; a positive id adds one,
                                                // so 3 gives id="id-3", which matches an href
                                                // written for -3.
                                                if ( id == 0 )
                                                {
                                                        writer.write(">");
                                                }
                                                else
                                                {
                                                        writer.write( " id=\"id-");
                                                        writer.write( Integer.toString( id ));
                                                        writer.write( "\">" );
                                                }
                                                // The component serializer writes the content
                                                // between the opening and closing tags, using the
                                                // array's element type.
                                                iser.serializeSecondPass( writer, iArrayType.getElementType(), components[i],
                                                        namespaceRegistry, context);
                                                writer.write("</");
                                                writer.write(reference.getPrefix());
                                                writer.write(":");
                                                writer.write(entryName);
                                                writer.write(">");
                                        }
                                }
                        }

                        // Balances the referenceNamespace call above, so the count can match the
                        // snapshot in the check below.
                        namespaceRegistry.dereferenceNamespace( xmlns );
                }
                catch ( IOException e )
                {
                        throw new TransportException(
                                "I/O exception while serializing type " +
                                type.getName() + " value = " + value, e );
                }
                catch ( Throwable e )
                {
                        // Catches everything else, including a ClassCastException from the casts
                        // above, and wraps it in a TransportException with the type name and
                        // value.
                        throw new TransportException(
                                "Exception while serializing type " +
                                type.getName() + " value = " + value, e );
                }

                // Any namespace reference left open by this method or by the entry serializers
                // makes the count differ and fails the call.
                if ( refCount != namespaceRegistry.getReferencedNamespaceCount() )
                        throw new TransportException( "Invalid namespace refcount" );
        }
}

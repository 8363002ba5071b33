/*
 * Decodes an element whose child elements form a replica document, and encodes a Replica by
 * marshalling it. startElement creates a new ReplicaParser and starts its document; when the
 * decoding context supplies extra info, it also opens a root element named after it, in a
 * namespace built from it, carrying an xsi:schemaLocation attribute. startSubElement hands every
 * child to that parser, and endElement closes what was opened, ends the document and publishes the
 * replica. The parser and the names live in fields between startElement and endElement.
 */
package com.lanvebex.catjwsinfra.transport.soap.literal;

import com.lanvebex.catjsystem.NamespaceRegistry;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjsystem.catjsyreplica.Replica;
import com.lanvebex.catjsystem.catjsyreplica.ReplicaParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;
import com.lanvebex.catjwsinfra.catjwsitools.model.IReplicaType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.transport.soap.IDecodingContext;
import com.lanvebex.catjwsinfra.transport.soap.IEncodingContext;

import java.io.Writer;

public class Replica2EncoderDecoder extends EncoderDecoder
{    
  /**
   * These constants build the xsi:schemaLocation attribute: the namespace, a space, then the
   * extra-info name followed by .xsd.
   */
  private static final String schemaInstanceNamespace="http://www.w3.org/2001/XMLSchema-instance";
  private static final String schemaLocation="schemaLocation";
  private static final String schemaInstancePrefix="xsi";
  private static final String xsdSuffix=".xsd";

  /**
   * The parser for the element being decoded; it is created in startElement and set to null in
   * endElement.
   */
  ReplicaParser _replicaParser;
  /**
   * The extra info from the decoding context, cast to String; when it is null, no root element is
   * opened.
   */
  String _xsdReferencedInWSDL;
  String _theReplicaNamespace;

  public void startElement(String namespaceURI, 
                           String localName, 
                           ParserAttributes attributes, 
                           IDecodingContext context) 
    throws ParserException {

    // Unlike the base class, no id or href check is made here.
    _isNull=context.isNullValue(attributes);
    Object extraInfo=context.getDecodingExtraInfo();
    if (extraInfo!=null) {
      _xsdReferencedInWSDL=(String)extraInfo;
    } else {
      _xsdReferencedInWSDL=null;
    }
    // A new parser for each element keeps the replicas of earlier elements out of this one.
    _replicaParser=new ReplicaParser();
    _replicaParser.startDocument();
    if (_xsdReferencedInWSDL!=null) {
      // For example, extra info Foo gives the namespace urn:com:lanvebex:plmdataset:Foo, a root
      // element Foo, and schemaLocation "urn:com:lanvebex:plmdataset:Foo Foo.xsd".
      _theReplicaNamespace="urn:com:lanvebex:plmdataset:"+_xsdReferencedInWSDL;
      _replicaParser.startPrefixMapping("", _theReplicaNamespace);
      _replicaParser.startPrefixMapping(schemaInstancePrefix, schemaInstanceNamespace);
      ParserAttributes attr=new ParserAttributes(); 
      attr.addAttribute(schemaInstanceNamespace, 
                        schemaLocation, 
                        schemaInstancePrefix+":"+schemaLocation, 
                        "CDATA", 
                        _theReplicaNamespace+
                        " "+
                        _xsdReferencedInWSDL+xsdSuffix);
      _replicaParser.startElement(_theReplicaNamespace, _xsdReferencedInWSDL, 
                                  _xsdReferencedInWSDL, attr);
    }
  }

  public ISaxParser startSubElement(String namespaceURI, 
                                    String localName, 
                                    ParserAttributes attributes, 
                                    IDecodingContext context) 
    throws ParserException {
    // Every child, whatever its name, goes to the same replica parser.
    return _replicaParser;
  }

  /**
   * Nothing to close here; the children were given to the replica parser.
   */
  public void endSubElement(String namespaceURI, 
                            String localName, 
                            IDecodingContext context) 
    throws ParserException {
  }

  public void endElement(String namespaceURI,
                         String localName, 
                         IDecodingContext context) 
    throws ParserException {

    // Closes the synthetic root and mappings in reverse order of opening, when this element
    // opened them.
    if (_xsdReferencedInWSDL!=null) {
      // Closes the root element and then both mappings, in the reverse order of how startElement
      // opened them.
      _replicaParser.endElement(_theReplicaNamespace, 
                                _xsdReferencedInWSDL, 
                                _xsdReferencedInWSDL);
      _replicaParser.endPrefixMapping(schemaInstancePrefix);
      _replicaParser.endPrefixMapping("");
    }
    _replicaParser.endDocument();
    // A nil element still runs the parser to its end, but publishes null instead of the replica.
    context.setCurrentObject(_isNull||_replicaParser==null?null:_replicaParser.getReplica());
    // Drops the parser, so the next element must begin with startElement.
    _replicaParser=null;
  }

  public void serializeSecondPass(Writer writer, 
                                  IType type, 
                                  Object value,
                                  NamespaceRegistry namespaceRegistry,
                                  IEncodingContext context) 
    throws TransportException {
    Replica r=(Replica)value;
    // The runtime-view flag passed to marshall is the negation of r.isRuntimeViewDefined.
    boolean withoutRuntimeView=!r.isRuntimeViewDefined();
    // schemaInBody is true only when the type is an IReplicaType whose schema is not null.
    boolean schemaInBody=type instanceof IReplicaType&&((IReplicaType)type).getSchema()!=null;
    try {
      r.marshall(writer, withoutRuntimeView, false, schemaInBody, namespaceRegistry);
    } catch (java.io.IOException ioe) {
      // An I/O failure while marshalling is reported as a TransportException.
      throw new TransportException("Error during Replica serialization");
    }
  }
}

/*
 * Reads WSDL documents and turns their port types into a model. parse reads each document through
 * the javax.wsdl API and hands every embedded XML Schema to one SchemaFactory shared by all
 * documents. It then converts each port type with processPortType, which maps operations to
 * methods and message parts to parameters. Part types are resolved through the factory, which
 * caches built-in types, structures built from sequence complex types, and array types by name, so
 * one name yields one model object. setOptions must be called before parse for the credentials to
 * take effect.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.wsdl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendBase;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendSpec;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.ArrayType;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.FactoryBase;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.StructureType;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.TypeBase;
import com.lanvebex.catjwsinfra.catjwsitools.model.IArrayType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IInterface;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModel;
import com.lanvebex.catjwsinfra.catjwsitools.model.IParameter;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;

import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of a front-end that transforms the port types of WSDL documents into a model:
 * port types become interfaces, operations methods, message parts typed parameters, XML Schema
 * built-in types and sequences types.
 */
public class WSDLFrontend extends FrontendBase {

  // Credentials for a WSDL server demanding authentication, read by WSDLAuthenticator
  String _user;
  String _password;

  public WSDLFrontend(FrontendSpec spec) {
    super(spec);
  }

  /**
   * Process the -user and -password options.
   */
  public void setOptions(Map options) throws FrontendException {
    // An option missing from the map leaves the field as it was, so a later call without -user
    // keeps an earlier user.
    if (options.containsKey("-user")) {
      _user = (String)options.get("-user");
    }
    if (options.containsKey("-password")) {
      _password = (String)options.get("-password");
    }
  }

  /**
   * Transform the port types of the WSDL documents into a model.
   * @param  wsdlLocations  file names or URLs of the WSDL documents
   */
  public IModel parse(String[] wsdlLocations) throws FrontendException {
    // Sets the process-wide default Authenticator; with no -user it clears any default, so a
    // -password given alone installs nothing.
    Authenticator.setDefault(_user != null ? new WSDLAuthenticator(this) : null);
    // One factory for all documents, so types are shared across interfaces, and a schema read from
    // an earlier document also serves parts of later documents.
    SchemaFactory factory = new SchemaFactory();
    Set interfaces = new HashSet();
    for (int i = 0; i < wsdlLocations.length; i++) {
      Definition definition;
      try {
        // A new reader for each document; turning verbose off stops the reader's progress
        // messages.
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        definition = reader.readWSDL(wsdlLocations[i]);
      } catch (WSDLException e) {
        throw new FrontendException("WSDLFrontend error: Unable to read " + wsdlLocations[i] + ": " + e.getMessage(), e);
      }
      // A document without a types section adds no schemas, and only extensibility elements that
      // are schemas are indexed.
      if (definition.getTypes() != null) {
        for (Iterator t = definition.getTypes().getExtensibilityElements().iterator(); t.hasNext();) {
          Object schema = t.next();
          if (schema instanceof Schema) {
            factory.addSchema(((Schema)schema).getElement());
          }
        }
      }
      // Interfaces are collected in a set, so the order of the port types is not kept here.
      for (Iterator p = definition.getPortTypes().values().iterator(); p.hasNext();) {
        interfaces.add(processPortType((PortType)p.next(), factory));
      }
    }
    return factory.createModel(new QName("Default model"), null, null, interfaces);
  }

  /**
   * Create an interface from a port type.
   */
  IInterface processPortType(PortType portType, SchemaFactory factory) throws FrontendException {
    // Shared by all parameters of the port type; each Parameter copies the set it is given, so
    // sharing them does not tie parameters together.
    Set inSet = new TreeSet(Arrays.asList(new Object[] { IParameter.Direction.IN }));
    Set outSet = new TreeSet(Arrays.asList(new Object[] { IParameter.Direction.OUT }));
    Set inoutSet = new TreeSet(Arrays.asList(new Object[] { IParameter.Direction.IN, IParameter.Direction.OUT }));

    List methods = new ArrayList();
    for (Iterator o = portType.getOperations().iterator(); o.hasNext();) {
      Operation operation = (Operation)o.next();

      // Input parts are IN parameters, IN/OUT when the output message has a part of the same name
      List inParts = parts(operation.getInput() != null ? operation.getInput().getMessage() : null);
      // A missing output message gives an empty list, so a one-way operation gets no OUT
      // parameters and a null return parameter.
      List outParts = parts(operation.getOutput() != null ? operation.getOutput().getMessage() : null);
      Set outNames = new HashSet();
      for (int i = 0; i < outParts.size(); i++) {
        outNames.add(((Part)outParts.get(i)).getName());
      }
      List parameters = new ArrayList();
      Set inNames = new HashSet();
      for (int i = 0; i < inParts.size(); i++) {
        Part part = (Part)inParts.get(i);
        inNames.add(part.getName());
        // An input part is IN/OUT when some output part has the same name, otherwise IN.
        parameters.add(factory.createParameter(partType(part, factory), null, null, new QName(part.getName()),
                                               outNames.contains(part.getName()) ? inoutSet : inSet));
      }

      // The first output part that is not an input one is the return value, the others OUT
      // parameters
      IParameter returnParameter = null;
      // Example: input parts (a, b) and output parts (b, c, d) give parameters a IN, b IN/OUT,
      // then d OUT appended after them, while c becomes the return value.
      for (int i = 0; i < outParts.size(); i++) {
        Part part = (Part)outParts.get(i);
        // Already added as an IN/OUT parameter by the input loop, so skipped to avoid a duplicate.
        if (inNames.contains(part.getName())) {
          continue;
        }
        IParameter parameter = factory.createParameter(partType(part, factory), null, null, new QName(part.getName()), outSet);
        if (returnParameter == null) {
          returnParameter = parameter;
        } else {
          parameters.add(parameter);
        }
      }
      // Each method takes the operation's local name, with no namespace, and the document style.
      methods.add(factory.createMethod(new QName(operation.getName()), text(operation.getDocumentationElement()), null,
                                       parameters, returnParameter, "", IMethod.Style.DOCUMENT));
    }
    return factory.createInterface(portType.getQName(), text(portType.getDocumentationElement()), null, methods, -1);
  }

  static List parts(Message message) {
    // getOrderedParts(null) gives the parts in their declared order; the result is copied into a
    // new list.
    return message == null ? new ArrayList() : new ArrayList(message.getOrderedParts(null));
  }

  /**
   * A part with a type attribute is looked up as a type; one with an element attribute takes that
   * element's type; the type attribute wins when both are set.
   */
  static IType partType(Part part, SchemaFactory factory) throws FrontendException {
    if (part.getTypeName() != null) {
      return factory.createType(part.getTypeName());
    }
    if (part.getElementName() != null) {
      return factory.createElementType(part.getElementName());
    }
    throw new FrontendException("WSDLFrontend error: The part " + part.getName() + " has neither a type nor an element");
  }

  static String text(Element documentation) {
    // Null when there is no documentation element; otherwise its text content with surrounding
    // whitespace removed.
    return documentation == null ? null : documentation.getTextContent().trim();
  }

  /**
   * Builds the model types from XML Schema: the built-in types, and the complex types made of a
   * sequence of elements, an element that may occur more than once giving an array.
   */
  static class SchemaFactory extends FactoryBase {

    /**
     * Types already created, by name
     */
    Map _types = new HashMap();

    /**
     * Top-level declarations of the schemas, by name
     */
    Map _elements = new HashMap();
    /**
     * Top-level complexType declarations of the schemas, by name; createType builds a structure
     * from one on first use.
     */
    Map _complexTypes = new HashMap();

    SchemaFactory() {
      // Only these nine XML Schema types are built in; any other simple type name makes createType
      // fail.
      QName[] builtins = { IType.BOOLEAN_QNAME, IType.BYTE_QNAME, IType.SHORT_QNAME, IType.INT_QNAME,
                           IType.LONG_QNAME, IType.FLOAT_QNAME, IType.DOUBLE_QNAME, IType.STRING_QNAME,
                           IType.DATETYPE_QNAME };
      for (int i = 0; i < builtins.length; i++) {
        _types.put(builtins[i], new TypeBase(builtins[i]));
      }
    }

    /**
     * Only the direct children of the schema element are indexed, under the schema's target
     * namespace; a declaration with a name already indexed replaces the earlier one.
     */
    void addSchema(Element schema) {
      String targetNamespace = schema.getAttribute("targetNamespace");
      for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element) {
          Element declaration = (Element)n;
          QName name = new QName(targetNamespace, declaration.getAttribute("name"));
          if ("element".equals(declaration.getLocalName())) {
            _elements.put(name, declaration);
          } else if ("complexType".equals(declaration.getLocalName())) {
            _complexTypes.put(name, declaration);
          }
        }
      }
    }

    public IType createType(QName name) throws FrontendException {
      IType type = (IType)_types.get(name);
      // Built-ins, and structures or arrays already built, come from the cache; otherwise the name
      // must be a top-level complexType.
      if (type == null) {
        Element complexType = (Element)_complexTypes.get(name);
        if (complexType == null) {
          throw new FrontendException("WSDLFrontend error: Unsupported or unknown type " + name);
        }
        type = createStructure(name, complexType);
      }
      return type;
    }

    /**
     * Returns the type of a top-level element: its named type, or its own anonymous complex type.
     */
    IType createElementType(QName name) throws FrontendException {
      Element element = (Element)_elements.get(name);
      if (element == null) {
        throw new FrontendException("WSDLFrontend error: Unknown element " + name);
      }
      // A type attribute wins over an anonymous complexType child; its prefix is resolved with the
      // namespaces in scope at the element.
      if (element.hasAttribute("type")) {
        return createType(resolve(element, element.getAttribute("type")));
      }
      Element complexType = child(element, "complexType");
      if (complexType == null) {
        throw new FrontendException("WSDLFrontend error: The element " + name + " has no type");
      }
      // An anonymous type is cached under the element's name, so reading the same element twice
      // gives the same structure.
      IType type = (IType)_types.get(name);
      return type != null ? type : createStructure(name, complexType);
    }

    IType createStructure(QName name, Element complexType) throws FrontendException {
      // The structure's documentation is the text of its annotation child, or null when there is
      // none; its CAA level is -1.
      StructureType structure = new StructureType(name, text(child(complexType, "annotation")), null, -1);
      // Registered before its fields are built, so a field of this type resolves from the cache
      _types.put(name, structure);
      List fields = new ArrayList();
      Element sequence = child(complexType, "sequence");
      // A complexType without a sequence gives a structure with no fields; only the element
      // children of the first sequence become fields.
      for (Node n = sequence == null ? null : sequence.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (!(n instanceof Element) || !"element".equals(n.getLocalName())) {
          continue;
        }
        Element field = (Element)n;
        IType fieldType;
        String fieldName;
        // A ref attribute wins: the field takes the referenced element's local name and type;
        // otherwise name and type are used, and a field with an inline anonymous type is refused.
        if (field.hasAttribute("ref")) {
          QName ref = resolve(field, field.getAttribute("ref"));
          fieldName = ref.getLocalPart();
          fieldType = createElementType(ref);
        } else if (field.hasAttribute("type")) {
          fieldName = field.getAttribute("name");
          fieldType = createType(resolve(field, field.getAttribute("type")));
        } else {
          throw new FrontendException("WSDLFrontend error: The element " + field.getAttribute("name") + " of " + name + " has no named type");
        }
        String maxOccurs = field.getAttribute("maxOccurs");
        // Example: maxOccurs "unbounded" or "5" makes the field an array, while "1" or an absent
        // attribute keeps it single; any other non-numeric value makes parseInt throw
        // NumberFormatException.
        if (maxOccurs.equals("unbounded") || (maxOccurs.length() > 0 && Integer.parseInt(maxOccurs) > 1)) {
          fieldType = createArrayType(fieldType, fieldName);
        }
        fields.add(createField(new QName(fieldName), null, null, fieldType));
      }
      // Set once all fields exist; setFields registers the structure as a referent of each field
      // type.
      structure.setFields(fields);
      return structure;
    }

    /**
     * Array of the given type; arrays of built-in types take the predefined names.
     */
    IType createArrayType(IType elementType, String itemName) throws FrontendException {
      QName elementName = elementType.getName();
      // Built-in element types move to the CATJWSInfra namespace, so xsd:int gives the predefined
      // intArrayType name; other types keep their namespace, so tns:Point gives
      // tns:PointArrayType.
      String namespace = elementName.getNamespaceURI().equals(IType.XSD_NAMESPACE) ? IArrayType.CATJWSINFRA_NAMESPACE : elementName.getNamespaceURI();
      QName name = new QName(namespace, elementName.getLocalPart() + "ArrayType");
      IType type = (IType)_types.get(name);
      if (type == null) {
        // One dimension whose maximum size is Integer.MAX_VALUE; the item name comes from the
        // field that first created this array type and is reused for every later field of that
        // type.
        type = new ArrayType(name, Arrays.asList(new Object[] { Integer.valueOf(Integer.MAX_VALUE) }), elementType, itemName);
        _types.put(name, type);
      }
      return type;
    }

    /**
     * Resolves a prefixed name against the namespace declarations in scope.
     */
    static QName resolve(Element scope, String prefixedName) {
      // Example: "tns:Point" looks up prefix tns and keeps the local part Point; "Point" has no
      // colon, so the null prefix looks up the default namespace and substring(0) keeps the whole
      // name; an unbound prefix gives no namespace.
      int colon = prefixedName.indexOf(':');
      String prefix = colon == -1 ? null : prefixedName.substring(0, colon);
      String namespace = scope.lookupNamespaceURI(prefix);
      return new QName(namespace == null ? "" : namespace, prefixedName.substring(colon + 1));
    }

    /**
     * Returns the first element child with that local name, in any namespace, or null; only direct
     * children are searched.
     */
    static Element child(Element parent, String localName) {
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element && localName.equals(n.getLocalName())) {
          return (Element)n;
        }
      }
      return null;
    }
  }
}

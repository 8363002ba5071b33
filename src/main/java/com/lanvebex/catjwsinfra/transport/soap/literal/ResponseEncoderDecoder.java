/*
 * Decodes and encodes the literal SOAP body element of a method response, named after the method
 * plus "Response". On decoding, startElement finds the method from the element name and maps child
 * local names to parameter positions, with -1 for the return value. startSubElement picks a
 * deserializer for each child, and endSubElement stores the decoded value into the return slot, an
 * argument slot or an out holder. endElement hands the return value to the first entry. On
 * encoding, serializeFirstPass registers referencable values from the return value and out
 * parameters, then serializeSecondPass writes the element and releases every namespace it
 * references.
 */
package com.lanvebex.catjwsinfra.transport.soap.literal;

import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.NamespaceRegistry;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;
import com.lanvebex.catjwsinfra.catjwsitools.model.IInterface;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModelElement;
import com.lanvebex.catjwsinfra.catjwsitools.model.IParameter;
import com.lanvebex.catjwsinfra.catjwsitools.model.IReplicaType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.catjwsitype.Holder;
import com.lanvebex.catjwsinfra.transport.soap.IDecodingContext;
import com.lanvebex.catjwsinfra.transport.soap.IEncodingContext;
import com.lanvebex.catjwsinfra.transport.soap.ISoapDeserializable;
import com.lanvebex.catjwsinfra.transport.soap.Response;
import com.lanvebex.catjwsinfra.transport.soap.Utilities;

import java.io.Writer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class ResponseEncoderDecoder extends EncoderDecoder {

	/**
	 * Decoding form: the list's first element must be a Response, whose params array receives
	 * decoded arguments and whose return value is set in endElement.
	 */
	public ResponseEncoderDecoder(List entries) {
		_entries = entries;
	}

	/**
	 * Encoding form: the response supplies the method, the return value and the arguments written
	 * by both serialize passes.
	 */
	public ResponseEncoderDecoder(Response response) {
		_response = response;
	}

	public void startElement(String namespaceURI, String localName, ParserAttributes atts, IDecodingContext context)
		throws ParserException {

		// Names such as "getQuoteResponse" pass; any name without the suffix fails before any
		// lookup is done.
		if (!localName.endsWith("Response")) {
			throw new ParserException();
		}

		// The lookup tables are rebuilt for each response element from the context's interface
		// descriptor, and any failure while building them surfaces as a ParserException with no
		// message.
		try {
			InterfaceDescriptor id = context.getInterfaceDescriptor();
			_interface = id.getInterface();
			_wsdlToJavaMethodMap = Utilities.getWsdlToJavaMethodMap(id);
			_nameToMethodMap = new HashMap();
			Iterator iterator = _interface.getMethods().iterator();
			while (iterator.hasNext()) {
				IMethod method = (IMethod) iterator.next();
				// Keys pair the interface's namespace with each method's local name, so a lookup
				// matches only when the element's namespace equals the interface namespace.
				_nameToMethodMap.put(new QName(_interface.getName().getNamespaceURI(), method.getName().getLocalPart()), method);    
			}

		} catch(Exception e) {
			throw new ParserException();
		}

		// Example: "getQuoteResponse" has 16 characters, and removing the 8 of "Response" gives
		// substring(0, 8) = "getQuote".
		String methodName = localName.substring(0, localName.length() - "Response".length());
		QName qName = new QName(namespaceURI, methodName);

		_method = (IMethod) _nameToMethodMap.get(qName);
		if (_method == null) {
			throw new ParserException("Unknown method " + qName);
		}

		// Java parameter types are indexed in step with the model's parameter list, so position i
		// describes the same argument in _argTypes, _parameters and _params.
		_javaMethod = (Method) _wsdlToJavaMethodMap.get(_method);
		_parameters = _method.getParameters();
		_argTypes = _javaMethod.getParameterTypes();

		// Per-position types that startSubElement uses to pick deserializers, so out parameters
		// decode to the holder's value type rather than to the holder.
		_serializedArgTypes = new Class[_argTypes.length];
		for (int i = 0; i < _argTypes.length; ++i) {
			// For out parameters the argument type is a holder; the serialized type is the return type of its getValue method
			boolean out = ((IParameter) _parameters.get(i)).getDirections().contains(IParameter.Direction.OUT);
			if (out) {
				Method m;
				try {
					m = _argTypes[i].getMethod("getValue");
				} catch(Exception e) {
					throw new ParserException();
				}
				_serializedArgTypes[i] = m.getReturnType();        	
			} else {
				_serializedArgTypes[i] = _argTypes[i];
			}
		}

		// The return parameter is entered first under -1, so a parameter with the same local name
		// would replace that entry in the loop below.
		_paramNameToIndex = new HashMap();
		IParameter returnParam = _method.getReturnParameter();
		if (returnParam != null) {
			String returnParamName = returnParam.getName().getLocalPart();
			_paramNameToIndex.put(returnParamName, new Integer(-1));
		}

		for (int i = 0, length = _parameters.size(); i < length; i++) {
			IParameter param = (IParameter) _parameters.get(i);
			String paramName = param.getName().getLocalPart();
			_paramNameToIndex.put(paramName, new Integer(i));
		}

		// This array is filled in place by endSubElement, so out positions must already hold
		// holder objects for their values to be stored.
		_params = ((Response) _entries.get(0)).getParams();
	}

	/**
	 * Stores whatever endSubElement last put in _returnParam on the first entry.
	 */
	public void endElement(String namespaceURI, String localName, IDecodingContext context) throws ParserException {
		((Response) _entries.get(0)).setReturnParam(_returnParam);
	}

	public ISaxParser startSubElement(String namespaceURI, String localName, ParserAttributes atts,
		IDecodingContext context) throws ParserException {

		// Children are matched by local name only; the namespace appears only in the error
		// message.
		String paramName = localName;
		if (!_paramNameToIndex.containsKey(paramName)) {
			throw new ParserException("Unknown parameter " + new QName(namespaceURI, localName));
		}

		_currentIndex = ((Integer) _paramNameToIndex.get(paramName)).intValue();
		Class deserializedClass = null;
		// -1 selects the Java return type; otherwise the serialized type is used, which for an out
		// parameter is the holder's value type.
		if (_currentIndex == -1) {
			deserializedClass = _javaMethod.getReturnType();
		} else {
			deserializedClass = _serializedArgTypes[_currentIndex];
		}

		ISoapDeserializable ser = context.getDeserializer(deserializedClass);
		// The pushed class is what a nested decoder such as StructureEncoderDecoder reads with
		// peekCurrentClass; endSubElement pops it.
		context.pushCurrentClass(deserializedClass);

		IParameter iParameter = null;
		if (_currentIndex == -1) {
			iParameter = _method.getReturnParameter();
		} else {
			iParameter = (IParameter) _method.getParameters().get(_currentIndex);
		}
		// For replica types the schema is handed to the context as extra decoding info before the
		// returned deserializer runs.
		if (iParameter != null) {
			IType iType = iParameter.getType();
			if (iType instanceof IReplicaType) {
				IReplicaType iReplicaType = (IReplicaType) iType;
				context.setDecodingExtraInfo(iReplicaType.getSchema());
			}
		}
		return ser;
	}

	public void endSubElement(String namespaceURI, String localName, IDecodingContext context) throws ParserException {

		// This pop matches the push in startSubElement; the decoded value is then read from the
		// context's current object, which the child decoder set in its endElement.
		context.popCurrentClass();

		Object arg = context.getCurrentObject();

		if (_currentIndex == -1) {
			//The return value
			_returnParam = arg;
		} else {
			boolean isOut = ((IParameter) _parameters.get(_currentIndex)).getDirections().contains(IParameter.Direction.OUT);
			// Out values are put into the existing holder by calling setValue with the serialized
			// type; when the slot is null the decoded value is not stored.
			if (isOut) {
				try {
					Method setValueMethod = _argTypes[_currentIndex].getMethod("setValue", new Class[] {_serializedArgTypes[_currentIndex] });
					if (_params[_currentIndex] != null)
						setValueMethod.invoke(_params[_currentIndex], new Object[] { arg });
				} catch(Exception e) {
					if (_trace.isActivated()) {
						_trace.printStackTrace(e);
					}
					throw new ParserException("Cannot set the value of " + _argTypes[_currentIndex].getName());
				}
			} else {
				// In-only parameters receive the decoded value directly in their slot.
				_params[_currentIndex] = arg;
			}
		}
	}

	/**
	 * First pass registers every referencable value reachable from the return value and out
	 * parameters, so the second pass can assign ids; errors are traced and rethrown.
	 */
	public void serializeFirstPass(IType type, Object value, IEncodingContext context) throws TransportException {
			
			try {
				// The return value is registered only when the method declares one and the value
				// is non-null, and its serializer walks into it only when registerFirstPass
				// returns true.
				if (_response.getMethod().getReturnParameter() != null) {
					Object returnParam = _response.getReturnParam();
					if (returnParam != null) {
						Class clazz = returnParam.getClass();
						if (context.isReferencable(clazz) && context.registerFirstPass(returnParam)) {
							IType returnParamType = _response.getMethod().getReturnParameter().getType();
							context.getSerializer(clazz).serializeFirstPass(returnParamType, returnParam, context);
						}
					}
				}

				List parameters = _response.getMethod().getParameters();
				Object[] args = _response.getParams();

				for (int i = 0, length = parameters.size(); i < length; i++) {
					IParameter param = (IParameter) parameters.get(i);
					// Only out parameters appear in a response, so in-only ones are skipped here
					// just as in the second pass.
					if (!param.getDirections().contains(IParameter.Direction.OUT)) {
						continue;
					}

					// Holders are unwrapped first so the referencable check and the serializer
					// lookup use the held value's class.
					Object arg = dereference(args[i]);
					IType itype = param.getType();
					if (arg == null) {
						continue;
					}

					Class clazz = arg.getClass();
					if (context.isReferencable(clazz) && context.registerFirstPass(arg)) {
						context.getSerializer(clazz).serializeFirstPass(itype, arg, context);
					}
				}
			} catch(Exception e) {
				if (_trace.isActivated()) {
					_trace.printStackTrace(e);
				}
				throw new TransportException("Exception while registering the response of " + _response.getMethod().getName(), e);
			}
	}

	public void serializeSecondPass(
		Writer writer,
		IType type,
		Object value,
		NamespaceRegistry registry,
		IEncodingContext context)
		throws TransportException {

		// Snapshot of the namespace reference count, compared at the end to check that each
		// referenceNamespace below is paired with a dereferenceNamespace.
		int refCount = registry.getReferencedNamespaceCount();

		try {
			String namespaceURI = _response.getMethod().getInterface().getName().getNamespaceURI();
			NamespaceRegistry.Reference ref = registry.referenceNamespace(namespaceURI);

			writer.write("<");
			writer.write(ref.getPrefix());
			writer.write(":");
			String elementName = _response.getMethod().getName().getLocalPart() + "Response";
			writer.write(elementName);
			// The xmlns declaration is written only for the first reference (count 1); otherwise
			// an enclosing element already declared the prefix.
			if (ref.getRefCount() == 1) {
				writer.write(" ");
				writer.write("xmlns:");
				writer.write(ref.getPrefix());
				writer.write("=\"");
				writer.write(namespaceURI);
				writer.write("\"");
			}

			// The xsi namespace is referenced here so that children can write xsi:nil attributes
			// with its prefix.
			String xsiNamespace = "http://www.w3.org/2001/XMLSchema-instance";
			NamespaceRegistry.Reference xsiRef = registry.referenceNamespace(xsiNamespace);
			if (xsiRef.getRefCount() == 1) {
				writer.write(" ");
				writer.write("xmlns:");
				writer.write(xsiRef.getPrefix());
				writer.write("=\"");
				writer.write(xsiNamespace);
				writer.write("\"");
			}

			writer.write(">");

			// The return element uses the parameter's unqualified local name, and a null value
			// becomes a self-closing element with xsi:nil="true".
			IModelElement returnParamElement = _response.getMethod().getReturnParameter();
			if (returnParamElement != null) {
				writer.write("<");
				String returnLocalName = returnParamElement.getName().getLocalPart();
				writer.write(returnLocalName);
				Object returnParamValue = _response.getReturnParam();
				if (returnParamValue == null) {
					writer.write(" ");
					writer.write("xsi:nil=\"true\"/>");
				} else {
					IType returnParamType = _response.getMethod().getReturnParameter().getType();
					String returnParamNamespaceURI = returnParamType.getName().getNamespaceURI();
					// Built-in XML Schema types take no namespace reference; other types are
					// referenced around the nested serializer and released after the closing tag.
					if (!returnParamNamespaceURI.equals("http://www.w3.org/2001/XMLSchema")) {
						NamespaceRegistry.Reference referenceNamespace = registry.referenceNamespace(returnParamNamespaceURI);
						if (referenceNamespace.getRefCount() == 1) {
							writer.write(" ");
							writer.write("xmlns:");
							writer.write(referenceNamespace.getPrefix());
							writer.write("=\"");
							writer.write(returnParamNamespaceURI);
							writer.write("\"");
						}
					}
					writer.write(">");
					context.getSerializer(returnParamValue.getClass())
						.serializeSecondPass(writer, returnParamType, returnParamValue, registry, context);
					writer.write("</");
					writer.write(returnLocalName);
					writer.write(">");
					if (!returnParamNamespaceURI.equals("http://www.w3.org/2001/XMLSchema"))
						registry.dereferenceNamespace(returnParamNamespaceURI);
				}
			}

			List parameters = _response.getMethod().getParameters();
			Object[] args = _response.getParams();

			for (int i = 0, length = parameters.size(); i < length; i++) {
				IParameter param = (IParameter) parameters.get(i);
				if (!param.getDirections().contains(IParameter.Direction.OUT)) {
					continue;
				}

				String paramLocalName = param.getName().getLocalPart();
				writer.write("<");
				writer.write(paramLocalName);
				// Here the namespace is referenced before the null check, so it is released after
				// both branches.
				Object arg = dereference(args[i]);
				IType itype = param.getType();
				String paramNamespaceURI = itype.getName().getNamespaceURI();
				if (!paramNamespaceURI.equals("http://www.w3.org/2001/XMLSchema")) {
					NamespaceRegistry.Reference referenceNamespace = registry.referenceNamespace(paramNamespaceURI);
					if (referenceNamespace.getRefCount() == 1) {
						writer.write(" ");
						writer.write("xmlns:");
						writer.write(referenceNamespace.getPrefix());
						writer.write("=\"");
						writer.write(paramNamespaceURI);
						writer.write("\"");
					}
				}
				if (arg == null) {
					writer.write(" ");
					writer.write("xsi:nil=\"true\"/>");
				} else {
					writer.write(">");
					context.getSerializer(arg.getClass()).serializeSecondPass(writer, itype, arg, registry, context);
					writer.write("</");
					writer.write(paramLocalName);
					writer.write(">");
				}
				if (!paramNamespaceURI.equals("http://www.w3.org/2001/XMLSchema"))
					registry.dereferenceNamespace(paramNamespaceURI);
			}

			writer.write("</");
			writer.write(ref.getPrefix());
			writer.write(":");
			writer.write(elementName);
			writer.write(">");

			// Released in reverse order of referencing, balancing the two references taken at the
			// start.
			registry.dereferenceNamespace(xsiNamespace);
			registry.dereferenceNamespace(namespaceURI);
		} catch(Exception e) {
			// Exceptions are only traced here; if one interrupted the writing before the releases,
			// the count check below throws, otherwise the method returns normally.
			if (_trace.isActivated()) {
				_trace.printStackTrace(e);
			}
		}

		// Every namespace referenced above must have been released again

		if (refCount != registry.getReferencedNamespaceCount())
			throw new TransportException("Invalid namespace refcount");
	}

	/**
	 * Unwraps a Holder by calling its getValue reflectively; any other value, including null, is
	 * returned unchanged.
	 */
	static Object dereference(Object o) throws TransportException {
		Object out = o;
		if (o instanceof Holder) {
			try {
				Class holderClass = o.getClass();
				Method getValue = holderClass.getMethod("getValue");
				out = getValue.invoke(o, (Object[]) null);
			} catch(Exception e) {
				throw new TransportException("Exception while derefencing value " + o, e);
			}
		}
		return out;
	}

	private Response _response;

	private IInterface _interface;

	private Map _wsdlToJavaMethodMap;

	private Map _nameToMethodMap;

	private Map _paramNameToIndex;

	private IMethod _method;
	/**
	 * The first entry's params array, filled in place while decoding.
	 */
	private Object[] _params;
	private Class[] _serializedArgTypes;
	private List _parameters;
	private Class[] _argTypes;
	/**
	 * -1 for the return value, otherwise a parameter position; set per child in startSubElement
	 * and read in endSubElement.
	 */
	private int _currentIndex;
	private Method _javaMethod;
	private Object _returnParam;

	private List _entries; // of type Response

	private static CATTrace _trace = CATTrace.getTrace("ServerSoapTransport");
}

/*
 * Encodes and decodes the request element of one call. On the server, the decoding context drives
 * startElement, which finds the model method from the element's qualified name, builds the
 * argument array with holders for the out parameters and publishes it in a Response.
 * startSubElement and endSubElement then read each parameter element into that array. On the
 * client, serializeFirstPass registers the shared objects reachable from the in arguments, and
 * serializeSecondPass writes them while keeping the NamespaceRegistry reference counts balanced.
 * Model parameter i is matched with Java argument i throughout.
 */
package com.lanvebex.catjwsinfra.transport.soap.literal;

import com.lanvebex.catjsystem.NamespaceRegistry;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;
import com.lanvebex.catjwsinfra.catjwsitools.model.IInterface;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.catjwsitools.model.IParameter;
import com.lanvebex.catjwsinfra.catjwsitools.model.IReplicaType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.transport.soap.IDecodingContext;
import com.lanvebex.catjwsinfra.transport.soap.IEncodingContext;
import com.lanvebex.catjwsinfra.transport.soap.Response;
import com.lanvebex.catjwsinfra.transport.soap.Utilities;

import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The request of a call, the sibling of ResponseEncoderDecoder: an element named after the method,
 * in the interface namespace, holding an element per in parameter. Decoding adds to the entries
 * list a Response holding the method and its arguments, holders made for the out parameters.
 */
public class RequestEncoderDecoder extends EncoderDecoder {

	/**
	 * Referenced around the parameters so that a null argument can be written with an xsi:nil
	 * attribute.
	 */
	private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Decoding constructor: the Response read is added to entries.
	 */
	public RequestEncoderDecoder(List entries) {
		_entries = entries;
	}

	/**
	 * Encoding constructor: the method and arguments to write.
	 */
	public RequestEncoderDecoder(Response request) {
		_request = request;
	}

	public void startElement(String namespaceURI, String localName, ParserAttributes atts, IDecodingContext context)
		throws ParserException {

		IInterface itf;
		try {
			InterfaceDescriptor id = context.getInterfaceDescriptor();
			itf = id.getInterface();
			for (Iterator i = itf.getMethods().iterator(); i.hasNext();) {
				IMethod method = (IMethod) i.next();
				// Matches on the interface namespace plus the method's local name; when several
				// methods match, the last one wins, as the loop does not stop.
				if (new QName(itf.getName().getNamespaceURI(), method.getName().getLocalPart())
					.equals(new QName(namespaceURI, localName))) {
					_method = method;
				}
			}
			if (_method == null) {
				throw new ParserException("Unknown method " + new QName(namespaceURI, localName));
			}
			// The Java parameter types fix the size of the argument array; a model method with no
			// Java method of the same name gives null here, which ends in the generic
			// ParserException below.
			_argTypes = ((Method) Utilities.getWsdlToJavaMethodMap(id).get(_method)).getParameterTypes();
			_params = new Object[_argTypes.length];
			// The out parameters are holders, filled with what the request holds
			for (int i = 0; i < _argTypes.length; i++) {
				if (isOut(i)) {
					// Holders need a public no-argument constructor; for an in-out parameter, the
					// value read later is put into this holder.
					_params[i] = _argTypes[i].getConstructor().newInstance();
				}
			}
		} catch(ParserException e) {
			throw e;
		} catch(Exception e) {
			throw new ParserException("Unable to read the request " + localName + ": " + e);
		}
		// The Response shares _params, so the values endSubElement fills in later are seen through
		// this entry.
		_entries.add(new Response(_method, _params));
	}

	public void endElement(String namespaceURI, String localName, IDecodingContext context) throws ParserException {
	}

	public ISaxParser startSubElement(String namespaceURI, String localName, ParserAttributes atts,
		IDecodingContext context) throws ParserException {

		// Parameters are matched on local name only, ignoring the namespace; the last match wins.
		_currentIndex = -1;
		List parameters = _method.getParameters();
		for (int i = 0; i < parameters.size(); i++) {
			if (((IParameter) parameters.get(i)).getName().getLocalPart().equals(localName)) {
				_currentIndex = i;
			}
		}
		if (_currentIndex == -1) {
			throw new ParserException("Unknown parameter " + new QName(namespaceURI, localName));
		}
		Class deserializedClass;
		try {
			// Example: an in-out parameter whose holder's getValue returns String is decoded as a
			// String, while an in parameter is decoded as its declared Java type.
			deserializedClass = isOut(_currentIndex) ? _argTypes[_currentIndex].getMethod("getValue").getReturnType()
				: _argTypes[_currentIndex];
		} catch(NoSuchMethodException e) {
			throw new ParserException("Invalid holder " + _argTypes[_currentIndex].getName());
		}
		IType type = ((IParameter) parameters.get(_currentIndex)).getType();
		if (type instanceof IReplicaType) {
			// The replica schema is left in the context for the deserializer of this element.
			context.setDecodingExtraInfo(((IReplicaType) type).getSchema());
		}
		// Pushed so that endSubElement pops the same class for the setValue lookup.
		context.pushCurrentClass(deserializedClass);
		return context.getDeserializer(deserializedClass);
	}

	public void endSubElement(String namespaceURI, String localName, IDecodingContext context) throws ParserException {
		Class deserializedClass = context.popCurrentClass();
		Object arg = context.getCurrentObject();
		if (isOut(_currentIndex)) {
			try {
				// getMethod needs exact parameter types, so the holder's setValue must take
				// exactly the class that getValue returns.
				_argTypes[_currentIndex].getMethod("setValue", deserializedClass).invoke(_params[_currentIndex], arg);
			} catch(Exception e) {
				throw new ParserException("Cannot set the value of " + _argTypes[_currentIndex].getName());
			}
		} else {
			_params[_currentIndex] = arg;
		}
	}

	/**
	 * Registers what the in parameters hold.
	 */
	public void serializeFirstPass(IType type, Object value, IEncodingContext context) throws TransportException {
		List parameters = _request.getMethod().getParameters();
		for (int i = 0; i < parameters.size(); i++) {
			// Only in arguments are walked, and only arrays and structures are counted;
			// registerFirstPass is true just the first time an object is met, so a shared object's
			// contents are registered once.
			Object arg = ResponseEncoderDecoder.dereference(_request.getParams()[i]);
			if (((IParameter) parameters.get(i)).getDirections().contains(IParameter.Direction.IN) && arg != null
				&& context.isReferencable(arg.getClass()) && context.registerFirstPass(arg)) {
				context.getSerializer(arg.getClass()).serializeFirstPass(((IParameter) parameters.get(i)).getType(), arg, context);
			}
		}
	}

	public void serializeSecondPass(Writer writer, IType type, Object value, NamespaceRegistry registry,
		IEncodingContext context) throws TransportException {

		// Taken on entry and compared at the end: the method element and xsi add two references,
		// each parameter in a non-XSD namespace adds and releases one, and the closing releases
		// the two, so a balanced write leaves the count unchanged.
		int refCount = registry.getReferencedNamespaceCount();
		try {
			String namespaceURI = _request.getMethod().getInterface().getName().getNamespaceURI();
			NamespaceRegistry.Reference ref = registry.referenceNamespace(namespaceURI);
			String elementName = ref.getPrefix() + ":" + _request.getMethod().getName().getLocalPart();
			writer.write("<" + elementName);
			declare(writer, ref, namespaceURI);
			NamespaceRegistry.Reference xsiRef = registry.referenceNamespace(XSI_NAMESPACE);
			declare(writer, xsiRef, XSI_NAMESPACE);
			writer.write(">");

			List parameters = _request.getMethod().getParameters();
			for (int i = 0; i < parameters.size(); i++) {
				IParameter param = (IParameter) parameters.get(i);
				if (!param.getDirections().contains(IParameter.Direction.IN)) {
					continue;
				}
				String paramName = param.getName().getLocalPart();
				Object arg = ResponseEncoderDecoder.dereference(_request.getParams()[i]);
				String paramNamespaceURI = param.getType().getName().getNamespaceURI();
				writer.write("<" + paramName);
				// Types in the XSD namespace need no declaration; any other type's namespace is
				// referenced just for this parameter element.
				if (!paramNamespaceURI.equals(IType.XSD_NAMESPACE)) {
					declare(writer, registry.referenceNamespace(paramNamespaceURI), paramNamespaceURI);
				}
				if (arg == null) {
					writer.write(" xsi:nil=\"true\"/>");
				} else {
					writer.write(">");
					// The serializer is chosen by the argument's runtime class and is given the
					// parameter's model type.
					context.getSerializer(arg.getClass()).serializeSecondPass(writer, param.getType(), arg, registry, context);
					writer.write("</" + paramName + ">");
				}
				if (!paramNamespaceURI.equals(IType.XSD_NAMESPACE)) {
					registry.dereferenceNamespace(paramNamespaceURI);
				}
			}
			writer.write("</" + elementName + ">");
			// Released in the reverse order of referencing.
			registry.dereferenceNamespace(XSI_NAMESPACE);
			registry.dereferenceNamespace(namespaceURI);
		} catch(TransportException e) {
			throw e;
		} catch(Exception e) {
			throw new TransportException("Exception while serializing the request of " + _request.getMethod().getName(), e);
		}
		if (refCount != registry.getReferencedNamespaceCount())
			throw new TransportException("Invalid namespace refcount");
	}

	/**
	 * Writes the declaration of a namespace on its first reference.
	 */
	private static void declare(Writer writer, NamespaceRegistry.Reference ref, String namespaceURI)
		throws java.io.IOException {
		if (ref.getRefCount() == 1) {
			writer.write(" xmlns:" + ref.getPrefix() + "=\"" + namespaceURI + "\"");
		}
	}

	/**
	 * In-out parameters count as out too, since only OUT is checked.
	 */
	private boolean isOut(int index) {
		return ((IParameter) _method.getParameters().get(index)).getDirections().contains(IParameter.Direction.OUT);
	}

	/**
	 * Set only by the encoding constructor and null when decoding.
	 */
	private Response _request;
	/**
	 * Set only by the decoding constructor.
	 */
	private List _entries;
	private IMethod _method;
	private Class[] _argTypes;
	private Object[] _params;
	/**
	 * Index of the parameter whose element is open, set in startSubElement and read by
	 * endSubElement.
	 */
	private int _currentIndex;
}

/*
 * Decodes and encodes a structure value by mapping each child element to a bean property through
 * "get" and "set" plus the element's local name. Decoding creates an instance of the class on top
 * of the context's class stack and keeps per-structure state on the context's array-or-structure
 * stack. For each child it finds the accessor pair, delegates to a deserializer for the getter's
 * return type, then assigns the result or defers it through a ResolveCallback when an href names
 * an id not yet decoded. Encoding walks the type's fields twice: first registering referencable
 * values, then writing qualified field elements with inline content, an id or an href.
 */
package com.lanvebex.catjwsinfra.transport.soap.literal;

import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.NamespaceRegistry;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;
import com.lanvebex.catjwsinfra.catjwsitools.model.IField;
import com.lanvebex.catjwsinfra.catjwsitools.model.IStructureType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.transport.soap.IDecodingContext;
import com.lanvebex.catjwsinfra.transport.soap.IEncodingContext;
import com.lanvebex.catjwsinfra.transport.soap.ISoapDeserializable;
import com.lanvebex.catjwsinfra.transport.soap.ISoapResolveCallback;

import java.io.Writer;
import java.lang.reflect.Method;
import java.util.List;

public class StructureEncoderDecoder extends EncoderDecoder {

	public void startElement(String namespaceURI, String localName, ParserAttributes atts, IDecodingContext context)
		throws ParserException {

		// The class was pushed by the parent decoder's startSubElement, and newInstance needs an
		// accessible no-argument constructor.
		Class currentClass = context.peekCurrentClass();

		StructureContext ctx = new StructureContext();
		// The object is created even for an xsi:nil element; endElement then yields null instead
		// of it.
		ctx._isNull = context.isNullValue(atts);
		try {
			ctx._structureObject = currentClass.newInstance();
		} catch(Throwable e) {
			String buf = "Cannot instantiate " + currentClass.getName() + " " + e.getMessage();
			throw new ParserException(buf);
		}
		// The context stays on the stack while the fields are decoded and is popped in endElement.
		context.pushArrayOrStructureContext(ctx);
	}

	public void endElement(String namespaceURI, String localName, IDecodingContext context) throws ParserException {
		StructureContext ctx = (StructureContext) context.popArrayOrStructureContext();
		context.setCurrentObject(ctx._isNull ? null : ctx._structureObject);
	}

	/**
	 * Character data between field elements is ignored.
	 */
	public void characters(char buf[], int offset, int len) throws ParserException {
	}

	public ISaxParser startSubElement(String namespaceURI, String localName, ParserAttributes atts, IDecodingContext context)
		throws ParserException {
	    
		StructureContext ctx = (StructureContext) context.peekArrayOrStructureContext();

		// Example: the child "Price" gives getPrice and setPrice; the local name's case is used
		// unchanged.
		String getterName = "get" + localName;
		String setterName = "set" + localName;

		// Reset because the same context is reused for each field of the structure.
		ctx._getter = null;
		ctx._setter = null;
		ctx._returnClass = null;

		// The id and href attributes are kept until endSubElement, after the child value has been
		// decoded.
		ctx._globalId = context.getIdAttribute(atts);

		ctx._hrefId = context.getHrefAttribute(atts);

		try {

			try {
				// Lookup failures are only traced; the null check below turns them into a
				// ParserException.
				ctx._getter = ctx._structureObject.getClass().getMethod(getterName);
			} catch(SecurityException e) {
				if (_trace.isActivated()) {
					_trace.printStackTrace(e);
				}
			} catch(NoSuchMethodException e) {
				if (_trace.isActivated()) {
					_trace.printStackTrace(e);
				}
			}

			// A missing getter makes this call throw; the outer catch traces it and leaves
			// _returnClass null for the check below.
			ctx._returnClass = ctx._getter.getReturnType();

			try {
				// The setter must take exactly the getter's return type as its one parameter.
				ctx._setter = ctx._structureObject.getClass().getMethod(setterName, new Class[] {ctx._returnClass });
			} catch(SecurityException e) {
				if (_trace.isActivated()) {
					_trace.printStackTrace(e);
				}
			} catch(NoSuchMethodException e) {
				if (_trace.isActivated()) {
					_trace.printStackTrace(e);
				}
			}

		} catch(Exception e) {
			if (_trace.isActivated()) {
				_trace.printStackTrace(e);
			}
		}

		// A getter returning void is rejected as well as any missing accessor.
		if (ctx._getter == null || ctx._setter == null || ctx._returnClass == null || ctx._returnClass == void.class) {
			String buf =
				"cannot find property " + localName + " on class " + ctx._structureObject.getClass().getName();
			throw new ParserException(buf);

		} else {
			ISoapDeserializable ser = context.getDeserializer(ctx._returnClass);
			// Pushed so that a nested structure decoder creates an instance of the property type;
			// endSubElement pops it.
			context.pushCurrentClass(ctx._returnClass);
			return ser;
		}
	}

	public void endSubElement(String namespaceURI, String localName, IDecodingContext context) throws ParserException {

		context.popCurrentClass();
		StructureContext ctx = (StructureContext) context.peekArrayOrStructureContext();

		// An element carrying an id records its decoded value so a later href can find it.
		if (ctx._globalId != null) {
			context.putIdObject(ctx._globalId, context.getCurrentObject());
		}

		try {
			// An href to an already decoded id assigns that object; an unknown id registers a
			// callback that assigns it later through the same setter.
			if (ctx._hrefId != null) {
				Object object = context.getIdObject(ctx._hrefId);
				if (object == null) {
					context.setResolveCallback(ctx._hrefId, new ResolveCallback(ctx, ctx._setter));
				} else {
					ctx._setter.invoke(ctx._structureObject, new Object[] { object });
				}
			} else {
				ctx._setter.invoke(ctx._structureObject, new Object[] { context.getCurrentObject()});
			}
		} catch(Exception e) {
			String buf =
				"cannot set property " + localName + " on class " + ctx._structureObject.getClass().getName();
			throw new ParserException(buf);
		}
	}

	public void serializeFirstPass(IType type, Object value, IEncodingContext context)
		throws TransportException {

		try {
			IStructureType structType = (IStructureType) type;

			// Field values are read with getters named "get" plus the field's local name, looked
			// up on the value's runtime class.
			Class clazz = value.getClass();

			List fields = structType.getFields();

			for (int i = 0, length = fields.size(); i < length; i++) {
				IField field = (IField) fields.get(i);
				String fieldName = field.getName().getLocalPart();
				String getterMethodName = "get" + fieldName;
				Method getterMethod = clazz.getMethod(getterMethodName);
				Object arg = getterMethod.invoke(value, (Object[]) null);
				if (arg == null) {
					continue;
				}

				Class argClass = arg.getClass();
				// Only referencable values are registered, and their serializer walks into them
				// only when registerFirstPass returns true.
				if (context.isReferencable(argClass)) {
					IType itype = field.getType();
					if (context.registerFirstPass(arg)) {
						context.getSerializer(argClass).serializeFirstPass(itype, arg, context);
					}
				}
			}
		} catch(TransportException e) {
			throw e;
		} catch(Exception e) {
			throw new TransportException(
				"Exception while serializing type " + type.getName() + " value = " + value,
				e);
		}
	}

	public void serializeSecondPass(
		Writer writer,
		IType type,
		Object value,
		NamespaceRegistry registry,
		IEncodingContext context)
		throws TransportException {

		int refCount = registry.getReferencedNamespaceCount();

		try {
			IStructureType structType = (IStructureType) type;

			Class clazz = value.getClass();

			List fields = structType.getFields();

			for (int i = 0, length = fields.size(); i < length; i++) {
				// This holds the structure type's namespace, which all field
				// elements are qualified with.
				String typeNamespaceURI = structType.getName().getNamespaceURI();
				NamespaceRegistry.Reference typeRef = registry.referenceNamespace(typeNamespaceURI);
				IField field = (IField) fields.get(i);
				String fieldName = field.getName().getLocalPart();
				writer.write("<");
				writer.write(typeRef.getPrefix());
				writer.write(":");
				writer.write(fieldName);
				if (typeRef.getRefCount() == 1) {
					writer.write(" ");
					writer.write("xmlns:");
					writer.write(typeRef.getPrefix());
					writer.write("=\"");
					writer.write(typeNamespaceURI);
					writer.write("\"");
				}

				// The xsi namespace is referenced per field so that a nil field can write xsi:nil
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

				String getterMethodName = "get" + fieldName;
				Method getterMethod = clazz.getMethod(getterMethodName);
				Object arg = getterMethod.invoke(value, (Object[]) null);
				// A null field becomes a self-closing nil element, and no namespace reference is
				// taken for its type.
				if (arg == null) {
					writer.write(" ");
					writer.write("xsi:nil=\"true\"/>");
				} else {
					IType itype = field.getType();
					String fieldNamespaceURI = itype.getName().getNamespaceURI();
					if (!fieldNamespaceURI.equals("http://www.w3.org/2001/XMLSchema")) {
						NamespaceRegistry.Reference referenceNamespace = registry.referenceNamespace(fieldNamespaceURI);
						if (referenceNamespace.getRefCount() == 1) {
							writer.write(" ");
							writer.write("xmlns:");
							writer.write(referenceNamespace.getPrefix());
							writer.write("=\"");
							writer.write(fieldNamespaceURI);
							writer.write("\"");
						}
					}
					
					// Check if already serialized
					int id = context.registerSecondPass(arg);
					if (id < 0) {
						// Already serialized => write the href id
						writer.write(" ");
						writer.write("href=\"#id-");
						writer.write(Integer.toString(-id));
						writer.write("\"/>");
					} else {
						// Not yet serialized => serialize...
						if (id == 0) {
							writer.write(">");
						} else {
							writer.write(" ");
							writer.write("id=\"id-");
							writer.write(Integer.toString(id));
							writer.write("\">");
						}
						
						context.getSerializer(arg.getClass()).serializeSecondPass(writer, itype, arg, registry, context);
	
						// The closing tag uses the same type prefix as the opening tag.
						writer.write("</");
						writer.write(typeRef.getPrefix());
						writer.write(":");
						writer.write(fieldName);
						writer.write(">");
					}
					
					if (!fieldNamespaceURI.equals("http://www.w3.org/2001/XMLSchema"))
						registry.dereferenceNamespace(fieldNamespaceURI);
				}
				
				// Both references of this field are released before the next field, in reverse
				// order of referencing.
				registry.dereferenceNamespace(xsiNamespace);
				registry.dereferenceNamespace(typeNamespaceURI);
			}
		} catch(TransportException e) {
			throw e;
		} catch(Exception e) {
			throw new TransportException(
				"Exception while serializing type " + type.getName() + " value = " + value,
				e);
		}

		// Every namespace referenced above must have been released again

		if (refCount != registry.getReferencedNamespaceCount())
			throw new TransportException("Invalid namespace refcount");

	}

	/**
	 * Assigns an href target once the object with that id has been decoded; failures surface as a
	 * RuntimeException because resolve declares no checked exception.
	 */
	private static class ResolveCallback implements ISoapResolveCallback {

		public ResolveCallback(StructureContext ctx, Method setter) {
			_structureContext = ctx;
			_setter = setter;
		}

		public void resolve(Object object) {
			try {
				_setter.invoke(_structureContext._structureObject, new Object[] { object });
			} catch(Exception e) {
				throw new RuntimeException(
					"cannot set property on class " + _structureContext._structureObject.getClass().getName());
			}
		}

		private StructureContext _structureContext;
		private Method _setter;
	}

	/**
	 * Per-structure decoding state; the accessor, class and id fields are overwritten by each
	 * child's startSubElement and hold only until the matching endSubElement.
	 */
	private static class StructureContext {
		public Object _structureObject;
		public boolean _isNull;
		public Method _getter;
		public Method _setter;
		public Class _returnClass;
		public String _globalId;
		public String _hrefId;
	}

	/**
	 * Trace channel shared with ResponseEncoderDecoder, used to print stack traces only when
	 * activated.
	 */
	private static CATTrace _trace = CATTrace.getTrace("ServerSoapTransport");
}

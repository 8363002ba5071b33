/*
 * Maps external type names (QNames) to model types and keeps every type it builds in a registry
 * keyed by the requested name. The constructor fills that registry with the primitive, String,
 * GregorianCalendar and untyped Replica types and their one-dimensional arrays. createType then
 * builds other types on demand and tries, in order: a registry hit, a replica namespace (with an
 * optional XSD check through findXsd), a Holder class unwrapped to its getValue type, an array
 * built from its component, and otherwise a bean structure made from matching getter/setter pairs.
 * Arrays and structures are registered before their element or field types are resolved, so a type
 * that refers back to itself gets the instance already being built instead of recursing without
 * end.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.java;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsyreplica.Element;
import com.lanvebex.catjsystem.catjsyreplica.Replica;
import com.lanvebex.catjwsinfra.CATServiceUtilities;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.IFactory;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.MainUtils;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.java.parser.ParserModel;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.java.parser.ParserResult;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.javadoc.parser.CommentModel;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.javadoc.parser.CommentResult;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.ArrayType;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.FactoryBase;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.GUID;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.JavaType;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.ReplicaType;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.StructureType;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.TypeBase;
import com.lanvebex.catjwsinfra.catjwsitools.model.IArrayType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModelElement;
import com.lanvebex.catjwsinfra.catjwsitools.model.IReplicaType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.catjwsitools.model.Namespaces;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * An IFactory implementation building model types from Java classes
 */
class JavaFactory extends FactoryBase implements IFactory {

	/**
	 * Primitive Java names mapped to JVM descriptor letters; getInternalName reads it to build
	 * array class names such as "[I". The map is static and shared by all instances.
	 */
	private static Map/*<String,String>*/ _nativeTypes =
		new HashMap/*<String,String>*/();

	/**
	 * Registry of the types already created, by external name
	 */
	private Map/*<QName,TypeBase>*/ _types = new HashMap/*<QName,TypeBase>*/();

	/**
	 * May be null; createType checks it and then uses the location defaults and skips comment
	 * parsing, so _commentParser is only used when this is set.
	 */
	private ParserModel _javaParser;
	private CommentModel _commentParser;
	/**
	 * Source directory paths that findXsd climbs upward from; it must be non-null whenever a
	 * replica XSD lookup runs.
	 */
	Set/*<String>*/ _srcDirs;

	// JVM codes of the primitive types
	static {
		_nativeTypes.put("boolean","Z");
		_nativeTypes.put("byte","B");
		_nativeTypes.put("char","C");
		_nativeTypes.put("short","S");
		_nativeTypes.put("int","I");
		_nativeTypes.put("long","J");
		_nativeTypes.put("float","F");
		_nativeTypes.put("double","D");
	}

	/**
	 * Getter/setter pair of a bean property
	 */
	private static class AccessorPair {
		/**
		 * createType only builds a pair when the setter takes exactly one parameter whose class
		 * equals this getter's return type.
		 */
		Method _getter;
		Method _setter;

		AccessorPair(Method getter, Method setter) {
			_getter = getter;
			_setter = setter;
		}
	}

	/**
	 * Method for building external type name
	 * To clarify, external type name is:
	 * int[][] is mapped on "int[][]" while its fqcn in the jvm is "[[I"
	 * @param clazz the class for which we like the name
	 * @return an external type name
	 */
	static QName getExternalName(Class/*<?>*/ clazz) {
		// Recursion strips one array level per call and appends "[]" to the local part. For
		// int[][] it goes int[][] → int[] → int, then builds "int" → "int[]" → "int[][]", with the
		// namespace of the innermost component.
		if(clazz.isArray()) {
			QName ext = getExternalName(clazz.getComponentType());
			return new QName(ext.getNamespaceURI(),ext.getLocalPart() + "[]");
		}
		return MainUtils.typeNameToQName(clazz.getName());
	}

	/**
	 * Method for building internal type name. Typically, used to build
	 * the JVM representation of a type
	 * @param name an external name for a type
	 * @return the jvm representation of the input external type name 
	 */
	static String getInternalName(QName name) {
		// Names without a bracket go to Class.forName unchanged. Array names are turned into JVM
		// descriptors, for example "int[][]" → "[[I" and "java.lang.String[]" →
		// "[Ljava.lang.String;".
		String javaName = MainUtils.QNametoTypeName(name);
		int bracketIndex = javaName.indexOf("[");
		if(bracketIndex == -1)
			return javaName;

		// Each "[]" takes two characters after the first bracket. For "int[][]" the bracket index
		// is 3 and the length is 7, so (7-3)/2 = 2 leading '[' characters.
		char[] brackets = new char[(javaName.length() - bracketIndex) / 2];
		for(int i = 0; i < brackets.length; i++)
			brackets[i] = '[';

		String baseName = javaName.substring(0,bracketIndex);
		boolean isNative = _nativeTypes.containsKey(baseName);
		if(isNative)
			baseName = (String)_nativeTypes.get(baseName);

		StringBuffer internalName = new StringBuffer();
		internalName.append(new String(brackets));
		if(!isNative)
			internalName.append("L");
		internalName.append(baseName);
		if(!isNative)
			internalName.append(";");
		return internalName.toString();
	}

	/**
	 * Each seeded type carries a "java.type" extension holding its Java name and the literal used
	 * as its default value, and it is keyed by the QName of its Java name, so createType finds
	 * these before any reflection. The byte[] type gets a null item name, while the other arrays
	 * get "<type>Item".
	 */
	JavaFactory(ParserModel parser, CommentModel commentParser, Set/*<String>*/ srcDirs) throws FrontendException {
		TypeBase booleanType = new TypeBase(IType.BOOLEAN_QNAME);
		booleanType.addExtension("java.type",new JavaType("boolean","false",booleanType));
		_types.put(MainUtils.typeNameToQName("boolean"),booleanType);
		TypeBase byteType = new TypeBase(IType.BYTE_QNAME);
		byteType.addExtension("java.type",new JavaType("byte","(byte)0",byteType));
		_types.put(MainUtils.typeNameToQName("byte"),byteType);
		TypeBase shortType = new TypeBase(IType.SHORT_QNAME);
		shortType.addExtension("java.type",new JavaType("short","(short)0",shortType));
		_types.put(MainUtils.typeNameToQName("short"),shortType);
		TypeBase intType = new TypeBase(IType.INT_QNAME);
		intType.addExtension("java.type",new JavaType("int","0",intType));
		_types.put(MainUtils.typeNameToQName("int"),intType);
		TypeBase longType = new TypeBase(IType.LONG_QNAME);
		longType.addExtension("java.type",new JavaType("long","0",longType));
		_types.put(MainUtils.typeNameToQName("long"),longType);
		TypeBase floatType = new TypeBase(IType.FLOAT_QNAME);
		floatType.addExtension("java.type",new JavaType("float","0.0f",floatType));
		_types.put(MainUtils.typeNameToQName("float"),floatType);
		TypeBase doubleType = new TypeBase(IType.DOUBLE_QNAME);
		doubleType.addExtension("java.type",new JavaType("double","0.0",doubleType));
		_types.put(MainUtils.typeNameToQName("double"),doubleType);
		TypeBase stringType = new TypeBase(IType.STRING_QNAME);
		stringType.addExtension("java.type",new JavaType("java.lang.String","null",stringType));
		_types.put(MainUtils.typeNameToQName("java.lang.String"),stringType);
		TypeBase dateType = new TypeBase(IType.DATETYPE_QNAME);
		dateType.addExtension("java.type",new JavaType("java.util.GregorianCalendar","null",dateType));
		_types.put(MainUtils.typeNameToQName("java.util.GregorianCalendar"),dateType);

		IModelElement replicaType = new ReplicaType(IReplicaType.UNTYPED_QNAME,null,null);
		replicaType.addExtension("java.type",
				new JavaType("com.lanvebex.catjsystem.catjsyreplica.Replica","null",replicaType));
		_types.put(MainUtils.typeNameToQName("com.lanvebex.catjsystem.catjsyreplica.Replica"),replicaType);

		// A single Integer.MAX_VALUE entry stands for one unbounded dimension; every seeded array
		// type shares this one list instance.
		List/*<Integer>*/ dimensions = new ArrayList/*<Integer>*/();
		dimensions.add(new Integer(Integer.MAX_VALUE));

		IModelElement arrayType;
		arrayType = new ArrayType(IArrayType.BOOLEANARRAY_QNAME,dimensions,booleanType,"booleanItem");
		arrayType.addExtension("java.type",new JavaType("boolean[]","null",arrayType));
		_types.put(MainUtils.typeNameToQName("boolean[]"),arrayType);
		arrayType = new ArrayType(IArrayType.BYTEARRAY_QNAME,dimensions,byteType,null);
		arrayType.addExtension("java.type",new JavaType("byte[]","null",arrayType));
		_types.put(MainUtils.typeNameToQName("byte[]"),arrayType);
		arrayType = new ArrayType(IArrayType.SHORTARRAY_QNAME,dimensions,shortType,"shortItem");
		arrayType.addExtension("java.type",new JavaType("short[]","null",arrayType));
		_types.put(MainUtils.typeNameToQName("short[]"),arrayType);
		arrayType = new ArrayType(IArrayType.INTARRAY_QNAME,dimensions,intType,"intItem");
		arrayType.addExtension("java.type",new JavaType("int[]","null",arrayType));
		_types.put(MainUtils.typeNameToQName("int[]"),arrayType);
		arrayType = new ArrayType(IArrayType.LONGARRAY_QNAME,dimensions,longType,"longItem");
		arrayType.addExtension("java.type",new JavaType("long[]","null",arrayType));
		_types.put(MainUtils.typeNameToQName("long[]"),arrayType);
		arrayType = new ArrayType(IArrayType.FLOATARRAY_QNAME,dimensions,floatType,"floatItem");
		arrayType.addExtension("java.type",new JavaType("float[]","null",arrayType));
		_types.put(MainUtils.typeNameToQName("float[]"),arrayType);
		arrayType = new ArrayType(IArrayType.DOUBLEARRAY_QNAME,dimensions,doubleType,"doubleItem");
		arrayType.addExtension("java.type",new JavaType("double[]","null",arrayType));
		_types.put(MainUtils.typeNameToQName("double[]"),arrayType);
		arrayType = new ArrayType(IArrayType.STRINGARRAY_QNAME,dimensions,stringType,"stringItem");
		arrayType.addExtension("java.type",new JavaType("java.lang.String[]","null",arrayType));
		_types.put(MainUtils.typeNameToQName("java.lang.String[]"),arrayType);
		arrayType = new ArrayType(IArrayType.DATETIMEARRAY_QNAME,dimensions,dateType,
									"dateTimeItem");
		arrayType.addExtension("java.type",new JavaType("java.util.GregorianCalendar[]","null",arrayType));
		_types.put(MainUtils.typeNameToQName("java.util.GregorianCalendar[]"),arrayType);
		_javaParser = parser;
		_commentParser = commentParser;
		_srcDirs = srcDirs;
	}

	/**
	 * (non-javadoc)
	 * @see IFactory#createType(javax.xml.namespace.QName)
	 */
	public IType createType(QName name) throws FrontendException {
		// A null name is rejected here because the later steps read its namespace and local part.
		if (name == null)
			throw new FrontendException("Invalid type name");
		// Registry values are all TypeBase subclasses, so this cast holds for the types seeded in
		// the constructor and for those added below.
		TypeBase type = (TypeBase) _types.get(name);
		if (type == null) {
			String namespaceURI = name.getNamespaceURI();
			// Names in this namespace become Replica-backed types without any reflection. The XSD
			// file name is the text after the last colon, so a namespace ending in ":Foo" looks up
			// "Foo.xsd".
			if (namespaceURI.startsWith("urn:com:lanvebex:plmdataset")) {
				type = new ReplicaType(name, null, null);
				type.addExtension("java.type", new JavaType(
						"com.lanvebex.catjsystem.catjsyreplica.Replica", "null",
						type));
				// The XSD is only checked when the level is non-negative, and every failure only
				// prints a warning: the type is registered and returned whatever the outcome.
				if (type.getCaaLevel() >= 0) {
					int separator = namespaceURI.lastIndexOf(':');
					if (separator != -1) {
						String filename = namespaceURI.substring(separator + 1);
						if (filename.length() > 0) {
							filename += ".xsd";
							// Lookup file
							File xsdfile = findXsd(filename);
							if (xsdfile != null) {
								Element replica = Replica.readFromXmlFile(xsdfile.getAbsolutePath());
								if (replica != null) {
									// The requested local part must equal the name read from the
									// XSD; a mismatch is reported but not rejected.
									if (name == null || !name.getLocalPart().equals(replica.getName())) {
										// Value does not match what the xsd file contains
										MainUtils.trace.println("WARNING: Invalid Replica name:"
												+ name.getLocalPart() + " in replica file:"
												+ xsdfile.getAbsolutePath());
									}
								} else {
									// XSD file could not be parsed as a valid Replica XSD
									MainUtils.trace.println(
											"WARNING: Unable to parse Replica xsd:" + xsdfile.getAbsolutePath());
								}
							} else {
								// Replica XSD file could not be found
								MainUtils.trace.println("WARNING: Unable to find Replica xsd:" + filename);
							}
						} else {
							MainUtils.trace.println("WARNING: Unable to create Replica type:" + name);
						}
					} else {
						MainUtils.trace.println(
								"WARNING: Invalid replica URI:" + namespaceURI + " for type:" + name);
					}
				}
				// Registering here makes later lookups of the same name return this instance
				// without repeating the file search.
				_types.put(name, type);
				return type;
			}
			Class/*<?>*/ clazz = null;
			try {
				// The external name is first turned into a JVM name, so array names such as
				// "foo.Bar[]" load as "[Lfoo.Bar;".
				clazz = Class.forName(getInternalName(name));
			} catch (ClassNotFoundException e) {
				throw new FrontendException("Unable to find class " + name,e);
			}
			// _classForName raises NoClassDefFoundError rather than FrontendException if the
			// Holder class cannot be loaded.
			if (_classForName("com.lanvebex.catjwsinfra.catjwsitype.Holder").isAssignableFrom(clazz)) {
				Method getValueMethod = null;
				try {
					getValueMethod = clazz.getMethod("getValue");
				} catch (NoSuchMethodException e) {
					throw new FrontendException(
							"The " + clazz + " holder class is invalid",e);
				}
				// A holder is resolved as the type of its getValue result and is never registered
				// itself, so each lookup of a holder repeats this reflection.
				return createType(getExternalName(getValueMethod.getReturnType()));
			} else {
				if (clazz.isArray()) {
					// Must be array
					List/*<Integer>*/ dimensions = new ArrayList/*<Integer>*/();
					// Counts nesting levels: int[][] adds two MAX_VALUE entries and ends with
					// componentType int.
					Class/*<?>*/ componentType = clazz;
					while (componentType.isArray()) {
						dimensions.add(new Integer(Integer.MAX_VALUE));
						componentType = componentType.getComponentType();
					}
					// The local name is the component's local part, then one "Array" per
					// dimension, then "Type": a two-level int array gives "intArrayArrayType".
					QName componentName = MainUtils.typeNameToQName(componentType.getName());
					StringBuffer arrayLocalName = new StringBuffer();
					arrayLocalName.append(componentName.getLocalPart());
					int dimensionCount = dimensions.size();
					for(int i = 0; i < dimensionCount; i++) {
						arrayLocalName.append("Array");
					}
					arrayLocalName.append("Type");
					String v5loc = "framework";
					// When a parser is present, the source location of the component class picks
					// the XSD namespace; otherwise "framework" is used.
					if (_javaParser != null) {
						ParserResult result = _javaParser.parseClass(componentType.getName());
						v5loc = JavaFrontend.getV5Location(result.getFile())[0];
					}
					QName arrayTypeName = new QName(Namespaces.getXsdNamespace(v5loc),arrayLocalName.toString());
					ArrayType arrayType = new ArrayType(arrayTypeName,dimensions,"Item");
					arrayType.addExtension("java.type",new JavaType(MainUtils.QNametoTypeName(name),
																 "null",arrayType));
					// Registered before the element type is resolved, so a component bean with a
					// field of this same array type finds this instance.
					_types.put(name,arrayType);
					arrayType.setElementType(createType(componentName));
					return arrayType;
				} else {
					// Should be bean
					try {
						// Beans must have a public no-arg constructor; getConstructor fails
						// otherwise and the failure is rethrown as FrontendException.
						clazz.getConstructor();
					} catch (NoSuchMethodException e) {
						throw new FrontendException(
								"Bean " + clazz + " does not have a no-arg constructor",
								e);
					}
					// getMethods returns public methods, inherited ones included. Object's
					// getClass matches the "get" prefix but has no "setClass", so it never becomes
					// a property.
					Method[] domain = clazz.getMethods();
					if(domain == null || domain.length <= 0)
						throw new FrontendException("Bean "
													+ clazz
													+ " does not have any method");

					// Keyed by name alone, so of several overloads only the last one in array
					// order is kept and checked as the setter.
					Map/*<String,Method>*/ methodsByName = new HashMap/*<String,Method>*/(domain.length);
					List/*<AccessorPair>*/ accessorPairs = new ArrayList/*<AccessorPair>*/();
					for(int i = 0; i < domain.length; i++)
						methodsByName.put(domain[i].getName(),domain[i]);
					for(int i = 0 ; i < domain.length ; i++) {
						Class[] paramTypes;
						String prefix;
						String methodName = domain[i].getName();
						// A getter is a "get" method with no parameters whose "set"+suffix partner
						// takes one parameter of exactly its return type, e.g. getName():String
						// with setName(String).
						if("get" != null && methodName.startsWith("get")) {
							prefix = "get";
							paramTypes = domain[i].getParameterTypes();
							if (paramTypes == null || paramTypes.length == 0) {
								// This is an accessor
								Method setter = (Method) methodsByName.get("set"
										+ domain[i].getName().substring(prefix.length()));
								if (setter != null) {
									paramTypes = setter.getParameterTypes();
									if (paramTypes != null && paramTypes.length == 1
											&& paramTypes[0].equals(domain[i].getReturnType()))
										accessorPairs.add(
												new AccessorPair(domain[i], setter));
								}
							}
						} else if ("is" != null && methodName.startsWith("is")) {
							prefix = "is";
							paramTypes = domain[i].getParameterTypes();
							if (paramTypes == null || paramTypes.length == 0) {
								// "is" getters count only when they return primitive boolean; a
								// java.lang.Boolean return is skipped.
								if (prefix.equals("is") && !domain[i].getReturnType().equals(Boolean.TYPE))
									continue;
								// This is an accessor
								Method setter = (Method) methodsByName.get("set"
										+ domain[i].getName().substring(prefix.length()));
								if (setter != null) {
									paramTypes = setter.getParameterTypes();
									if (paramTypes != null && paramTypes.length == 1
											&& paramTypes[0].equals(domain[i].getReturnType())) {
										accessorPairs.add(
												new AccessorPair(domain[i], setter));
									}
								}
							}
						}
					}
					// A bean with no matching pair cannot yield a structure, so it is rejected
					// rather than given an empty field list.
					if(accessorPairs.size() == 0) {
						throw new FrontendException(
								"Bean " + clazz
										+ " does not have any properties");
					}
					// Create the type and add it to register
					String v5loc = "framework";
					// These defaults stand when no parser is set; caaLevel -1 and a null iid then
					// go into the structure unchanged.
					String module = "moduleName";
					String description = null;
					List otherComments = null;
					int caaLevel = -1;
					GUID iid = null;
					ParserResult result = null;
					// location[0] picks the namespace and location[1] the module. The class
					// comment, when present, supplies the description, the other comments, the
					// level and the iid.
					if (_javaParser != null) {
						result = _javaParser.parseClass(MainUtils.QNametoTypeName(name));
						String[] location = JavaFrontend.getV5Location(result.getFile());
						v5loc = location[0];
						module = location[1];
						String comment = result.getComment(clazz.getName());
						if (comment != null) {
							CommentResult commentResult = _commentParser.parseComment(comment);
							description = commentResult.getDescription();
							otherComments = commentResult.getOtherComments();
							caaLevel = commentResult.getCaaLevel();
							iid = commentResult.getIid();
						}
					}
					// The structure's own QName uses the location namespace plus the requested
					// local part, so it differs from the Java-name key it is registered under.
					QName typeName = new QName(Namespaces.getXsdNamespace(v5loc),
													 name.getLocalPart());
					StructureType structureType = new StructureType(typeName,description,otherComments,caaLevel);
					structureType.addExtension("java.type",new JavaType(clazz.getName(),
																"null",structureType,iid));
					structureType.addExtension("java.v5location",new V5LocationInfo(v5loc,module,structureType));
					// Registered before fields are resolved so that a bean with a field of its own
					// type gets this same instance back.
					_types.put(name,structureType);
					List/*<IField>*/ fields = new ArrayList/*<IField>*/();
					for(int i = 0, j = accessorPairs.size() ; i < j ; i++){
						AccessorPair pair = (AccessorPair)accessorPairs.get(i);
						String methodName = pair._getter.getName();
						String prefix = "get";
						// "get" is tried first, then prefix is reassigned to "is". The property
						// name keeps the getter's casing: getName gives "Name".
						if(prefix != null && methodName.startsWith(prefix) || (
														   (prefix = "is") != null && methodName.startsWith(prefix))){
							String propertyName = methodName.substring(prefix.length());
							String fieldDescription = null;
							List fieldComments = null;
							QName fieldTypeName = null;
							if (result != null) {
								// Field comments are looked up under the class name plus "._" plus
								// the property, e.g. "foo.Bean._Name".
								String comment = result.getComment(clazz.getName()
										+ "._" + propertyName);
								if (comment != null) {
									CommentResult commentResult = _commentParser.parseComment(comment);
									fieldDescription = commentResult.getDescription();
									fieldComments = commentResult.getOtherComments();
									// A replica entry named "_" plus the property in the field
									// comment replaces the type that reflection would give.
									fieldTypeName = (QName) (commentResult.getReplicas().get("_"
											+ propertyName));
								}
							}
							if (fieldTypeName == null) {
								fieldTypeName = getExternalName(pair._getter.getReturnType());
							}
							// Each field type goes back through createType, so nested beans,
							// arrays and holders are built and registered recursively.
							IType fieldType = createType(fieldTypeName);
							fields.add(this.createField(
									new QName(propertyName), fieldDescription,
									fieldComments, fieldType));
						}
					}
					structureType.setFields(fields);
					return structureType;
				}
			}
		}
		// Reached only on a registry hit; every other path returns or throws above.
		return type;
	}

	/**
	* Find xsd file for Replica
	* @param fname the xsd file name
	* @return the xsd file found, or null
	*/
	File findXsd(String fname) throws FrontendException {

		// Stays null unless one of the two searches below finds an existing file.
		File xsdfile = null;

		// 1. Based on input source dirs, compute the sets of second and third order parent dirs

		Set/*<File>*/ parentDirs = new HashSet();
		// For a source dir "/ws/Fw/Mod/src" the grandparent "/ws/Fw" goes into xparentDirs and the
		// great-grandparent "/ws" into parentDirs. The sets drop duplicates when several source
		// dirs share ancestors.
		Set/*<File>*/ xparentDirs = new HashSet();

		Iterator/*<String>*/ srcdirs = _srcDirs.iterator();
		String parent;
		String xparent;
		while (srcdirs.hasNext()) {
			// Source dirs too shallow to have these ancestors are skipped silently.
			parent = new File((String) srcdirs.next()).getParent();
			if (parent != null) {
				xparent = new File(parent).getParent();
				if (xparent != null) {
					File f = new File(xparent);
					if (!xparentDirs.contains(f)) {
						xparentDirs.add(f);
					}
					xparent = new File(xparent).getParent();
					if (xparent != null) {
						f = new File(xparent);
						if (!parentDirs.contains(f)) {
							parentDirs.add(f);
						}
					}
				}
			}
		}

		// 2. Search for xsd on second order xparents
		StringBuffer path = new StringBuffer();
		// The first search looks in "<grandparent>/CNext/resources/xsd/<fname>", e.g.
		// "/ws/Fw/CNext/resources/xsd/Foo.xsd".
		path.append(File.separator);
		path.append("CNext");
		path.append(File.separator);
		path.append("resources");
		path.append(File.separator);
		path.append("xsd");
		path.append(File.separator);
		path.append(fname);

		String rpath = path.toString();
		Iterator/*<File>*/ xparents = xparentDirs.iterator();
		// HashSet order is unspecified, so when several grandparents hold the file, which one is
		// chosen is not fixed.
		while (xparents.hasNext()) {
			File f = new File((File) xparents.next(), rpath);
			if (f.exists()) {
				xsdfile = f;
				break;
			}
		}

		// 3. If MkmkOS_VAR is defined, search on third order parents

		path.setLength(0);
		// The buffer is reused; the second relative path starts with the environment value instead
		// of "CNext".
		path.append(File.separator);
		String phase = null;
		// With MkmkOS_VAR set to X, the search looks in
		// "<great-grandparent>/X/resources/xsd/<fname>".
		CATEnvironment env = CATServiceUtilities.getInstance().getCurrentEnvironment();
		if (env != null) {
			phase = env.getValue("MkmkOS_VAR", null);
		}
		if (phase != null) {
			path.append(phase);
			path.append(File.separator);
			path.append("resources");
			path.append(File.separator);
			path.append("xsd");
			path.append(File.separator);
			path.append(fname);
			rpath = path.toString();
			Iterator/*<File>*/ parents = parentDirs.iterator();
			while (parents.hasNext()) {
				File f = new File((File) parents.next(), rpath);
				// This search runs even after the first one found a file, and a match here
				// replaces that earlier result.
				if (f.exists()) {
					xsdfile = f;
					break;
				}
			}
		} else {
			// Without the variable only the first search counts, and its result, possibly null, is
			// returned.
			MainUtils.trace.println("WARNING: MkmkOS_var is not defined / Unable to validate input replica tags");

		}

		return xsdfile;

	}

	/**
	  * Helper method for class for name
	 * @param name the name of a class
	 * @return the corresponding class or throws a NoClassDefFoundError
	 */
	static Class  /*<?>*/ _classForName(String name) {
		// The checked exception is turned into NoClassDefFoundError so that callers such as
		// createType need no catch block.
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

	}

}

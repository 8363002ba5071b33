package com.lanvebex.catjwsinfra.catjwsitools.model;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * An array type; the arrays of built-in types have predefined names.
 */
public interface IArrayType extends IType
{
	/**
	 * Namespace of the predefined array type names below; it differs from the XML Schema namespace
	 * that IType uses for the built-in element types.
	 */
	static final String CATJWSINFRA_NAMESPACE = "urn:com:lanvebex:CATJWSInfra";

	/**
	 * One predefined name for each built-in type named in IType, listed in the same order as those
	 * names.
	 */
	static final QName BOOLEANARRAY_QNAME = new QName(CATJWSINFRA_NAMESPACE, "booleanArrayType");
	static final QName BYTEARRAY_QNAME = new QName(CATJWSINFRA_NAMESPACE, "byteArrayType");
	static final QName SHORTARRAY_QNAME = new QName(CATJWSINFRA_NAMESPACE, "shortArrayType");
	static final QName INTARRAY_QNAME = new QName(CATJWSINFRA_NAMESPACE, "intArrayType");
	static final QName LONGARRAY_QNAME = new QName(CATJWSINFRA_NAMESPACE, "longArrayType");
	static final QName FLOATARRAY_QNAME = new QName(CATJWSINFRA_NAMESPACE, "floatArrayType");
	static final QName DOUBLEARRAY_QNAME = new QName(CATJWSINFRA_NAMESPACE, "doubleArrayType");
	static final QName STRINGARRAY_QNAME = new QName(CATJWSINFRA_NAMESPACE, "stringArrayType");
	static final QName DATETIMEARRAY_QNAME = new QName(CATJWSINFRA_NAMESPACE, "dateTimeArrayType");

	/**
	 * Returns one Integer per dimension, its maximum size.
	 */
	List getDimensions();

	IType getElementType();

	/**
	 * Returns the name of the elements holding the items, or null.
	 */
	String getElementName();
}

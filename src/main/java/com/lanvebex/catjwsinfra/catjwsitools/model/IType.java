package com.lanvebex.catjwsinfra.catjwsitools.model;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A type of the model; the built-in types are named after XML Schema.
 */
public interface IType extends IModelElement
{
	/**
	 * Namespace shared by every built-in type name declared below.
	 */
	static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Each built-in type has an array counterpart of the same kind declared in IArrayType.
	 */
	static final QName BOOLEAN_QNAME = new QName(XSD_NAMESPACE, "boolean");
	static final QName BYTE_QNAME = new QName(XSD_NAMESPACE, "byte");
	static final QName SHORT_QNAME = new QName(XSD_NAMESPACE, "short");
	static final QName INT_QNAME = new QName(XSD_NAMESPACE, "int");
	static final QName LONG_QNAME = new QName(XSD_NAMESPACE, "long");
	static final QName FLOAT_QNAME = new QName(XSD_NAMESPACE, "float");
	static final QName DOUBLE_QNAME = new QName(XSD_NAMESPACE, "double");
	static final QName STRING_QNAME = new QName(XSD_NAMESPACE, "string");
	static final QName DATETYPE_QNAME = new QName(XSD_NAMESPACE, "dateTime");

	/**
	 * Returns the elements (arrays, structures) that use this type.
	 */
	Set getReferents();

	/**
	 * Records an element that uses this type, so that getReferents includes it.
	 */
	void addReferent(IModelElement element);
}

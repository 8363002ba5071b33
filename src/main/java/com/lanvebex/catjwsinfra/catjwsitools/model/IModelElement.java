package com.lanvebex.catjwsinfra.catjwsitools.model;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Element of the model: a name, its documentation, its extensions and the types it uses.
 */
public interface IModelElement
{
	/**
	 * Returns the qualified name of the element.
	 */
	QName getName();

	/**
	 * Returns the documentation of the element, or null.
	 */
	String getDocumentation();

	/**
	 * Returns the other documentation entries of the element (never null).
	 */
	List getAdditionalDocumentation();

	/**
	 * Returns the extension stored under the given identifier, or null.
	 */
	IModelExtension getExtension(String identifier);

	/**
	 * Returns all the extensions of the element.
	 */
	List getExtensions();

	/**
	 * Attaches an extension under the given identifier (see IModelExtension).
	 */
	void addExtension(String identifier, Object extension);

	/**
	 * Returns the CAA level of the element, -1 when none.
	 */
	int getCaaLevel();

	/**
	 * Returns every type used by the element, directly or not.
	 */
	Set getTypes();

	/**
	 * Returns the types used directly by the element.
	 */
	Set getDirectTypes();
}

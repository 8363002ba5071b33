package com.lanvebex.catjwsinfra.catjwsitools.frontend;

import com.lanvebex.catjwsinfra.catjwsitools.model.IField;
import com.lanvebex.catjwsinfra.catjwsitools.model.IInterface;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModel;
import com.lanvebex.catjwsinfra.catjwsitools.model.IParameter;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Creates the elements of a model; a frontend supplies the types.
 */
public interface IFactory
{
	IModel createModel(QName name, String documentation, List additionalDocumentation, Set interfaces)
		throws FrontendException;

	/**
	 * Main's printer shows a CAA level only when it is zero or more, and JavaFactory uses -1 for a
	 * class without one.
	 */
	IInterface createInterface(QName name, String documentation, List additionalDocumentation, List methods,
		int caaLevel) throws FrontendException;

	/**
	 * returnParameter may be null. Main's printer then lists only the regular parameters.
	 */
	IMethod createMethod(QName name, String documentation, List additionalDocumentation, List parameters,
		IParameter returnParameter, String soapAction, IMethod.Style style) throws FrontendException;

	/**
	 * @param directions set of IParameter.Direction
	 */
	IParameter createParameter(IType type, String documentation, List additionalDocumentation, QName name,
		Set directions) throws FrontendException;

	IField createField(QName name, String documentation, List additionalDocumentation, IType type)
		throws FrontendException;

	/**
	 * Returns the type of the given name, creating it on first use.
	 */
	IType createType(QName name) throws FrontendException;
}

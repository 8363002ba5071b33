/*
 * Builds the concrete model classes of this package behind the IFactory methods, so a frontend
 * subclasses it only to decide how a QName becomes a type.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.IFactory;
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
 * Creates the model elements of this package; each frontend supplies createType.
 */
public abstract class FactoryBase implements IFactory
{
	public IModel createModel(QName name, String documentation, List additionalDocumentation, Set interfaces)
	{
		// The interfaces passed here must be this package's Interface objects, such as those from
		// createInterface, because Model casts each one and links it back to itself.
		return new Model(name, documentation, additionalDocumentation, interfaces);
	}

	public IInterface createInterface(QName name, String documentation, List additionalDocumentation,
		List methods, int caaLevel) throws FrontendException
	{
		return new Interface(name, documentation, additionalDocumentation, methods, caaLevel);
	}

	public IMethod createMethod(QName name, String documentation, List additionalDocumentation,
		List parameters, IParameter returnParameter, String soapAction, IMethod.Style style)
	{
		// soapAction and style are not passed to Method, so the element built here does not keep
		// them.
		return new Method(name, documentation, additionalDocumentation, parameters, returnParameter);
	}

	public IParameter createParameter(IType type, String documentation, List additionalDocumentation,
		QName name, Set directions)
	{
		return new Parameter(type, documentation, additionalDocumentation, name, directions);
	}

	public IField createField(QName name, String documentation, List additionalDocumentation, IType type)
	{
		return new Field(name, documentation, additionalDocumentation, type);
	}

	/**
	 * Left to each frontend; with createInterface, the only factory method here declared to throw.
	 */
	public abstract IType createType(QName name) throws FrontendException;
}

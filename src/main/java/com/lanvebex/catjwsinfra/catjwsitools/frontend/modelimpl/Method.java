/*
 * Keeps a method's own copy of its parameter list and its return parameter, and answers type
 * queries over both by merging what each parameter reports. The CAA level comes from the interface
 * that owns the method, reached through _interface.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.MainUtils;
import com.lanvebex.catjwsinfra.catjwsitools.model.IInterface;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.catjwsitools.model.IParameter;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Implementation of a method model element: its parameters, its return parameter and the interface
 * holding it.
 */
class Method extends Base implements IMethod
{
	Method(QName name, String documentation, List additionalDocumentation, List parameters,
		IParameter returnParameter)
	{
		super(name, documentation, additionalDocumentation);
		// Copying means later changes to the caller's list do not reach the method; a null list
		// becomes empty.
		_parameters = parameters != null ? new ArrayList(parameters) : new ArrayList();
		_returnParameter = returnParameter;
	}

	/**
	 * {@inheritDoc}
	 */
	public IInterface getInterface()
	{
		return _interface;
	}

	/**
	 * {@inheritDoc}
	 */
	public List getParameters()
	{
		// Each call returns a new list, so a caller can append to it without touching _parameters.
		return new ArrayList(_parameters);
	}

	/**
	 * {@inheritDoc}
	 */
	public IParameter getReturnParameter()
	{
		return _returnParameter;
	}

	/**
	 * Parameters, then the return parameter.
	 */
	private List allParameters()
	{
		// The return parameter goes last and is left out when null.
		List all = new ArrayList(_parameters);
		if (_returnParameter != null)
			all.add(_returnParameter);
		return all;
	}

	/**
	 * {@inheritDoc}
	 */
	public Set getTypes()
	{
		Set result = new HashSet();
		// Merges the reachable types of every parameter; getDirectTypes below takes only each
		// parameter's own type.
		for (Iterator i = allParameters().iterator(); i.hasNext();)
			MainUtils.addAll(result, ((IParameter)i.next()).getTypes());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Set getDirectTypes()
	{
		Set result = new HashSet();
		for (Iterator i = allParameters().iterator(); i.hasNext();)
			result.add(((IParameter)i.next()).getType());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public void acceptVisitor(IVisitor visitor) throws CompilerException
	{
		visitor.visitMethod(this);
	}

	/**
	 * A method has the CAA level of its interface.
	 */
	public int getCaaLevel()
	{
		// Until an interface sets _interface, the method reports -1, the value used for no level.
		return _interface != null ? _interface.getCaaLevel() : -1;
	}

	/**
	 * Interface holding the method, set by the interface.
	 */
	IInterface _interface;

	List _parameters;

	IParameter _returnParameter;
}

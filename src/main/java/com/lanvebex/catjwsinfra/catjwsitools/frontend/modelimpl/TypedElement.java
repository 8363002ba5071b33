package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.model.IType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Base implementation of an element having a type: a parameter or a field.
 */
abstract class TypedElement extends Base
{
	TypedElement(QName name, String documentation, List additionalDocumentation, IType type)
	{
		super(name, documentation, additionalDocumentation);
		_type = type;
	}

	public IType getType()
	{
		return _type;
	}

	/**
	 * {@inheritDoc}
	 */
	public Set getTypes()
	{
		// The element's own type is added to the types reachable from it, so a field of type int
		// yields at least int. A null type throws.
		Set result = new HashSet(_type.getTypes());
		result.add(_type);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Set getDirectTypes()
	{
		Set result = new HashSet();
		result.add(_type);
		return result;
	}

	/**
	 * The element has the CAA level of its type.
	 */
	public int getCaaLevel()
	{
		// A null type throws NullPointerException here.
		return _type.getCaaLevel();
	}

	IType _type;
}

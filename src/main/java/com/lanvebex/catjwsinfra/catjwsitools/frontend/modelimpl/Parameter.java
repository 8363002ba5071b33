/*
 * Parameter model element: a typed, named element that also holds the set of directions it is
 * passed in, and hands itself to a visitor's parameter method.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;
import com.lanvebex.catjwsinfra.catjwsitools.model.IParameter;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitor;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * Implementation of a parameter model element.
 */
class Parameter extends TypedElement implements IParameter
{
	Parameter(IType type, String documentation, List additionalDocumentation, QName name, Set directions)
	{
		super(name, documentation, additionalDocumentation, type);
		// Copied into a TreeSet, so the directions are kept in Direction order (IN before OUT),
		// and later changes to the caller's set do not reach this parameter.
		_directions = new TreeSet(directions);
	}

	/**
	 * {@inheritDoc}
	 */
	public Set getDirections()
	{
		// A fresh copy on each call, so callers cannot change the parameter's directions through
		// the result.
		return new TreeSet(_directions);
	}

	/**
	 * {@inheritDoc}
	 */
	public void acceptVisitor(IVisitor visitor) throws CompilerException
	{
		visitor.visitParameter(this);
	}

	Set _directions;
}

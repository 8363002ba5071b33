package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;
import com.lanvebex.catjwsinfra.catjwsitools.model.IStructureType;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Implementation of a structure type model element.
 */
public class StructureType extends TypeBase implements IStructureType
{
	public StructureType(QName name, String documentation, List additionalDocumentation, int caaLevel)
	{
		super(name, documentation, additionalDocumentation);
		_caaLevel = caaLevel;
		// Starts with no fields, so a structure can be registered before its fields exist and
		// filled later by setFields.
		_fields = new ArrayList();
	}

	/**
	 * Sets the fields, and registers this structure as a referent of each field type.
	 */
	public void setFields(List fields)
	{
		// Each element must be a Field whose type is a TypeBase. The list is copied, so later
		// changes to the caller's list are not seen.
		_fields = new ArrayList(fields);
		for (Iterator i = _fields.iterator(); i.hasNext();)
			((TypeBase)((Field)i.next())._type).addReferent(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public List getFields()
	{
		// Returns a copy, so callers cannot change the fields.
		return new ArrayList(_fields);
	}

	/**
	 * {@inheritDoc}
	 */
	public Set getDirectTypes()
	{
		Set result = new HashSet();
		// A type used by several fields appears once.
		for (Iterator i = _fields.iterator(); i.hasNext();)
			result.add(((Field)i.next())._type);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public void acceptVisitor(IVisitor visitor) throws CompilerException
	{
		visitor.visitStructureType(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getCaaLevel()
	{
		return _caaLevel;
	}

	/**
	 * Fields of the structure, in declaration order.
	 */
	List _fields;

	int _caaLevel;
}

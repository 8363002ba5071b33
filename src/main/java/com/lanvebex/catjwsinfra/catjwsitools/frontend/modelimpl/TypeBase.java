/*
 * Models a named type that other elements can refer to. Equality and hashing go by qualified name
 * alone. ArrayType and StructureType record themselves as referents of the types they use, and
 * getTypes walks fields and element types to collect every type reachable from this one. A plain
 * type has no direct types, has CAA level 1, and dispatches to visitType.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.MainUtils;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModelElement;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Implementation of a type model element.
 */
public class TypeBase extends Base implements IType
{
	public TypeBase(QName name)
	{
		this(name, null, null);
	}
	
	public TypeBase(QName name, String documentation, List additionalDocumentation)
	{
		super(name, documentation, additionalDocumentation);
		_referents = new HashSet();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object o)
	{
		if (o instanceof TypeBase)
		{
			TypeBase other = (TypeBase)o; 
			return getName().equals(other.getName());
		}
		else
			return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int hashCode()
	{
		return getName().hashCode();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		return _name.toString();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Set getReferents()
	{
		// The live set is returned, so changes made by a caller show up in this type.
		return _referents;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addReferent(IModelElement element)
	{
		MainUtils.assert_(element != null);
		_referents.add(element);
	}

	/**
	 * {@inheritDoc}
	 */
	public Set getTypes()
	{
		Set result = new HashSet();
		
		List pending = new ArrayList();
		pending.add(this);
		
		while (pending.size() > 0)
		{
			// Taking from the end makes the walk depth-first; the loop ends when no newly found
			// type is left to expand.
			IType type = (IType)pending.remove(pending.size() - 1);
			
			if (type instanceof StructureType)
			{
				StructureType structureType = (StructureType)type;
				
				for (Iterator i = structureType._fields.iterator(); i.hasNext();)
				{
					Field f = (Field)i.next();
					
					// Skipping this type and anything already in result keeps cycles finite. For
					// structure A with a field of type B[] and B holding a field of type A, the
					// walk adds B[], then B, then meets A and stops, giving {B[], B}.
					if (!f._type.equals(this) && !result.contains(f._type))
					{
						result.add(f._type);
						pending.add(f._type);
					}
				}
			}
			else if (type instanceof ArrayType)
			{
				ArrayType arrayType = (ArrayType)type;
				
				if (!arrayType._elementType.equals(this) && !result.contains(arrayType._elementType))
				{
					result.add(arrayType._elementType);
					pending.add(arrayType._elementType);
				}
			}
		}
		
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Set getDirectTypes()
	{
		// ArrayType overrides this to return its element type.
		return new HashSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public void acceptVisitor(IVisitor visitor) throws CompilerException
	{
		visitor.visitType(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getCaaLevel()
	{
		return 1;
	}

	/**
	 * Elements which use this type. These elements are:</br>
	 * ArrayType elements if the TypeBase represents an array element type</br>
	 * StructureType elements if the TypeBase represents a field type</br>
	 */
	Set _referents;
}

package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;
import com.lanvebex.catjwsinfra.catjwsitools.model.IArrayType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Implementation of an array type model element.
 */
public class ArrayType extends TypeBase implements IArrayType
{
	/**
	 * Builds the array with no documentation, then sets the element type, which also registers
	 * this array as a referent of that type.
	 */
	public ArrayType(javax.xml.namespace.QName name, List dimensions, IType elementType, String elementName) throws FrontendException
	{
		this(name, null, null, dimensions, elementName);
		setElementType(elementType);
	}
	
	public ArrayType(QName name, List dimensions, String elementName) throws FrontendException
	{
		this(name, null, null, dimensions, elementName);
	}

	/**
	 * Rejects an empty dimension list with FrontendException; the list is copied, so later changes
	 * to the caller's list are not seen here.
	 */
	public ArrayType(QName name, String documentation, List additionalDocumentation, List dimensions, String elementName) throws FrontendException
	{
		super(name, documentation, additionalDocumentation);		 

		if (dimensions.size() == 0)
			throw new FrontendException("No array dimensions specified");

		_dimensions = new ArrayList(dimensions);
		// Each instance takes the next value of the shared static counter, so two arrays with
		// identical names and dimensions still get distinct ids.
		_id = id++;
		_elementName = elementName;
	}
	
	/**
	 * Two array types are equal only if they are the same instance id.
	 */
	public boolean equals(Object type)
	{
		if (type instanceof ArrayType)
			return _id == ((ArrayType)type)._id;
		
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int hashCode()
	{
		// Hashes on the instance id, as equals compares it.
		return _id;
	}

	/**
	 * {@inheritDoc}
	 */
	public List getDimensions()
	{
		return _dimensions;
	}

	/**
	 * {@inheritDoc}
	 */
	public IType getElementType()
	{
		return _elementType;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setElementType(IType type) throws FrontendException
	{
		// Replica element types are refused before anything is stored, so a failed call leaves the
		// previous element type and referents untouched.
		if (type instanceof ReplicaType)
			throw new FrontendException("Arrays of com.lanvebex.catjsystem.catjsyreplica.Replica are not supported");

		// The cast requires the element type to be a TypeBase; the referent link is what lets the
		// element type find the arrays built on it.
		_elementType = type;
		((TypeBase)_elementType).addReferent(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Set getDirectTypes()
	{
		Set result = new HashSet();
		// Only the element type is returned, even if it is itself an array; deeper types come from
		// getTypes.
		result.add(_elementType);
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void acceptVisitor(IVisitor visitor) throws CompilerException
	{
		visitor.visitArrayType(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getElementName()
	{
		return _elementName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getCaaLevel()
	{
		// array has the same caa level as its element type
		return _elementType.getCaaLevel();
	}
	
	/**
	 * List of array dimensions.
	 */
	List _dimensions;

	/**
	 * Element type.
	 */
	IType _elementType;
	
	/**
	 * Unique id of this array type, taken from the id counter.
	 */
	int _id;
	
	/**
	 * Name of bean attribute that contains array elements.
	 */
	String _elementName;
	
	/**
	 * Shared across all instances and incremented without synchronization, so ids are unique only
	 * while arrays are created on one thread.
	 */
	static int id = 0;
}

/*
 * Holds the state every model element shares: a qualified name, documentation text, a private copy
 * of additional documentation, a map of extensions keyed by identifier string, and an id drawn
 * from MainUtils.generateId at construction. Subclasses supply the type queries, CAA level and
 * visitor dispatch through the abstract methods. Elements sort by the string form of their names,
 * and the list getters hand out fresh copies, so callers can't change the stored lists.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.MainUtils;
import com.lanvebex.catjwsinfra.catjwsitools.model.IIdentified;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModelElement;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModelExtension;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitable;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Base implementation of a model element.
 */
public abstract class Base implements Comparable, IModelElement, IVisitable, IIdentified
{
	public Base(QName name, String documentation, List additionalDocumentation)
	{
		_name = name;
		_documentation = documentation;
		// A null list becomes an empty one, so the getter never has to check for null; copying
		// keeps later changes to the caller's list out of the element.
		_additionalDocummentation = additionalDocumentation != null ? new ArrayList(additionalDocumentation) : new ArrayList();
		
		_extensions = new HashMap();
		_id = MainUtils.generateId();
	}

	/**
	 * {@inheritDoc}
	 */
	public int compareTo(Object o)
	{
		// The cast throws ClassCastException for anything that is not a Base, and a null name on
		// either side throws NullPointerException.
		Base other = (Base)o;
		return getName().toString().compareTo(other.getName().toString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public QName getName()
	{
		return _name;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setName(QName name)
	{
		_name = name;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDocumentation()
	{
		return _documentation;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List getAdditionalDocumentation()
	{
		return new ArrayList(_additionalDocummentation);
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelExtension getExtension(String identifier)
	{
		// addExtension stores values as Object, so a value that is not an IModelExtension fails
		// this cast with ClassCastException.
		return (IModelExtension)_extensions.get(identifier);
	}

	/**
	 * {@inheritDoc}
	 */
	public List getExtensions()
	{
		return new ArrayList(_extensions.values());
	}

	/**
	 * {@inheritDoc}
	 */
	public void addExtension(String identifier, Object extension)
	{
		// A second call with the same identifier replaces the earlier extension.
		_extensions.put(identifier, extension);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getIdentifier()
	{
		return _id;
	}
	
	/**
	 * {@inheritDoc}
	 */	 
	public abstract int getCaaLevel();
	
	/**
	 * {@inheritDoc}
	 */	 
	public abstract Set getTypes();
	
	/**
	 * {@inheritDoc}
	 */	 
	public abstract Set getDirectTypes();
	
	/**
	 * {@inheritDoc}
	 */	 
	public abstract void acceptVisitor(IVisitor visitor) throws CompilerException;

	/**
	 * Unique id assigned to the element.
	 */
	int _id;

	/**
	 * Element name.
	 */
	QName _name;
	
	/**
	 * Element documentation.
	 */
	String _documentation;
	List _additionalDocummentation;
	
	/**
	 * Model extensions attached to the element.
	 */
	Map _extensions;

}

/*
 * Models an interface as a named set of methods with a fixed CAA level. The constructor takes each
 * Method, points it back at this interface, rejects a second method with the same name and stores
 * the methods in a TreeSet, so iteration follows the methods' own ordering. Type queries walk that
 * set and merge each method's types into one HashSet, and equality compares the name and the
 * ordered method lists.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.MainUtils;
import com.lanvebex.catjwsinfra.catjwsitools.model.IInterface;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModel;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * Implementation of a model element representing an interface.
 */
class Interface extends Base implements IInterface
{
	Interface(QName name, String documentation, List additionalDocumentation, List methods, int caaLevel) throws FrontendException
	{
		super(name, documentation, additionalDocumentation);
		
		// The check comes after super, which accepts a null name; failing here keeps toString and
		// hashCode, which dereference _name, from meeting null.
		if (name == null)
			throw new NullPointerException("Null interface name");
		
		_caaLevel = caaLevel;
		
		_methods = new TreeSet();

		if (methods != null)
		{			
			Set names = new HashSet();
		
			int c = methods.size();
			
			for (int i = 0; i < c; i++)
			{
				Method m = (Method)methods.get(i);
				// The back-reference is set before the duplicate check, so if a later method is
				// rejected, the earlier ones still point at this unfinished interface.
				m._interface = this;
				
				QName methodName = m.getName();
				
				// Only names are compared, not parameters: for methods named a, b, a, the third
				// one throws.
				if (names.contains(methodName))
					throw new FrontendException("Method overloading is not supported " + methodName);

				names.add(methodName);
				
				_methods.add(m);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object o)
	{
		if (o instanceof Interface)
		{
			Interface other = (Interface)o;
			// Both sides return copies in set order, so two interfaces match when they share a
			// name and hold equal methods in the same order.
			return _name.equals(other.getName()) && getMethods().equals(other.getMethods());
		}
		else
			return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int hashCode()
	{
		return _name.hashCode() ^ _methods.hashCode();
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
	public IModel getModel()
	{
		return _model;
	}

	/**
	 * {@inheritDoc}
	 */
	public List getMethods()
	{
		return new ArrayList(_methods);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public java.util.Set getTypes()
	{
		HashSet result = new HashSet();
		
		for (Iterator i = _methods.iterator(); i.hasNext();)
		{
			IMethod m = (IMethod)i.next();
			// A type reached through several methods appears once, as the HashSet drops
			// duplicates.
			MainUtils.addAll(result, m.getTypes());
		}
		
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public java.util.Set getDirectTypes()
	{
		HashSet result = new HashSet();

		for (Iterator i = _methods.iterator(); i.hasNext();)
		{
			IMethod m = (IMethod)i.next();
			MainUtils.addAll(result, m.getDirectTypes());
		}
		
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public void acceptVisitor(IVisitor visitor) throws CompilerException
	{
		visitor.visitInterface(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getCaaLevel()
	{
		return _caaLevel; 
	}
	
	/**
	 * Parent model.
	 */
	IModel _model;

	/**
	 * Interface methods, sorted by name.
	 */
	Set _methods;
	
	/**
	 * CAA level.
	 */
	int _caaLevel;
}

/*
 * Holds the model's interfaces in a sorted set and links each interface back to this model. Type
 * queries union the answers of every interface, and acceptVisitor hands the model to visitModel.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.MainUtils;
import com.lanvebex.catjwsinfra.catjwsitools.model.IInterface;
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
 * Implementation of the model: the interfaces, sorted by name.
 */
class Model extends Base implements IModel
{
	Model(QName name, String documentation, List additionalDocumentation, Set interfaces)
	{
		super(name, documentation, additionalDocumentation);

		// A TreeSet without a comparator orders by the interfaces' own ordering, and of two
		// interfaces that compare equal only the first is kept.
		_interfaces = new TreeSet();
		if (interfaces != null)
		{
			for (Iterator i = interfaces.iterator(); i.hasNext();)
			{
				// Each element must be this package's Interface, since its _model field is written
				// directly; any other IInterface fails the cast.
				Interface itf = (Interface)i.next();
				itf._model = this;
				_interfaces.add(itf);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List getInterfaces()
	{
		// A copy, so callers cannot change the sorted set.
		return new ArrayList(_interfaces);
	}

	/**
	 * {@inheritDoc}
	 */
	public Set getTypes()
	{
		Set result = new HashSet();
		for (Iterator i = _interfaces.iterator(); i.hasNext();)
			MainUtils.addAll(result, ((IInterface)i.next()).getTypes());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Set getDirectTypes()
	{
		Set result = new HashSet();
		for (Iterator i = _interfaces.iterator(); i.hasNext();)
			MainUtils.addAll(result, ((IInterface)i.next()).getDirectTypes());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public void acceptVisitor(IVisitor visitor) throws CompilerException
	{
		visitor.visitModel(this);
	}

	/**
	 * A model has no CAA level of its own.
	 */
	public int getCaaLevel()
	{
		return -1;
	}

	/**
	 * Interfaces of the model, sorted by name.
	 */
	Set _interfaces;
}

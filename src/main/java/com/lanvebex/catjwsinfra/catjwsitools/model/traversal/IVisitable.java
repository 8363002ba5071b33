package com.lanvebex.catjwsinfra.catjwsitools.model.traversal;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.CompilerException;

/**
 * Element that a visitor can walk.
 */
public interface IVisitable
{
	/**
	 * Calls the visitor method for this element's model class; any CompilerException passes to the
	 * caller.
	 */
	void acceptVisitor(IVisitor visitor) throws CompilerException;
}

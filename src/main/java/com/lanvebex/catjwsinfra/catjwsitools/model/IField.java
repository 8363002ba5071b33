package com.lanvebex.catjwsinfra.catjwsitools.model;

/**
 * A field of a structure type.
 */
public interface IField extends IModelElement
{
	/**
	 * Returns the type of the value held by this field of its structure.
	 */
	IType getType();
}

package com.lanvebex.catjwsinfra.catjwsitools.model;

import java.util.List;

/**
 * Root of the model: the interfaces produced by a frontend.
 */
public interface IModel extends IModelElement
{
	/**
	 * Returns the interfaces of the model, sorted by name.
	 */
	List getInterfaces();
}

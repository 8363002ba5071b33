package com.lanvebex.catjwsinfra.catjwsitools.model;

import java.util.List;

/**
 * An interface (WSDL port type) and its methods.
 */
public interface IInterface extends IModelElement
{
	/**
	 * Returns the model holding this interface.
	 */
	IModel getModel();

	/**
	 * Returns the methods of the interface, sorted by name.
	 */
	List getMethods();
}

package com.lanvebex.catjwsinfra.catjwsitools.model;

import java.util.List;

/**
 * A method (WSDL operation) of an interface.
 */
public interface IMethod extends IModelElement
{
	/**
	 * Token for the binding style of a method.
	 */
	public static class Style
	{
		/**
		 * The only style token. Style does not override equals, so tokens compare by identity.
		 */
		public static final Style DOCUMENT = new Style("document");

		private String _name;

		/**
		 * Private, so no tokens can exist beyond the declared constants.
		 */
		private Style(String name) { _name = name; }

		public String toString() { return _name; }
	}

	/**
	 * Returns the interface holding this method.
	 */
	IInterface getInterface();

	/**
	 * Returns the parameters of the method, in declaration order.
	 */
	List getParameters();

	/**
	 * Returns the return parameter, or null for a void method.
	 */
	IParameter getReturnParameter();
}

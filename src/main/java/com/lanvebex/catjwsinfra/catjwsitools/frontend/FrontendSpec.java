package com.lanvebex.catjwsinfra.catjwsitools.frontend;

/**
 * Names a frontend and the class implementing it; the class has a constructor taking its spec.
 */
public class FrontendSpec
{
	private String _name;
	private String _className;

	public FrontendSpec(String name, String className)
	{
		_name = name;
		_className = className;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * Creates the frontend.
	 */
	public IFrontend createFrontend() throws FrontendException
	{
		try {
			// The class needs a public constructor taking a FrontendSpec and must implement
			// IFrontend. Any failure, a ClassCastException included, becomes a FrontendException
			// naming the frontend.
			return (IFrontend) Class.forName(_className).getConstructor(FrontendSpec.class).newInstance(this);
		} catch (Exception e) {
			throw new FrontendException("Unable to create the " + _name + " frontend " + _className, e);
		}
	}
}

package com.lanvebex.catjwsinfra.catjwsitools.model;

/**
 * Builds the namespaces of the model elements from their V5 location.
 */
public class Namespaces
{
	private static final String PREFIX = "urn:com:lanvebex:";

	/**
	 * Namespace of the WSDL of an interface.
	 */
	public static String getWsdlNamespace(String framework, String module, String name)
	{
		// Framework "F", module "M" and name "N" give "urn:com:lanvebex:F:M:N". The parts are
		// joined as given, with nothing escaped.
		return PREFIX + framework + ":" + module + ":" + name;
	}

	/**
	 * Namespace of the schema types of a framework.
	 */
	public static String getXsdNamespace(String framework)
	{
		// Framework "F" gives "urn:com:lanvebex:F", which begins every WSDL namespace of that
		// framework.
		return PREFIX + framework;
	}
}

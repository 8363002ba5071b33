package com.lanvebex.catjwsinfra.catjwsitools.frontend;

import com.lanvebex.catjwsinfra.catjwsitools.model.IModel;

import java.util.Map;

/**
 * A frontend turns artifacts (Java interfaces, WSDL documents) into a model.
 */
public interface IFrontend
{
	/**
	 * Takes the frontend's options: option name to a String, or to a List of Strings when the
	 * option is repeated.
	 */
	void setOptions(Map options) throws FrontendException;

	/**
	 * Parse the artifacts.
	 * @return a model instance
	 */
	IModel parse(String[] artifactLocations) throws FrontendException;
}

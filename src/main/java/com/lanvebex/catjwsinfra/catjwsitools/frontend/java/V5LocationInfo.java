/*
 * Holds the framework and module of a model element's source under the JAVA_V5LOCATION_EXTENSION
 * identifier; Main's printer reads both back as one "location: framework/module" line.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.java;

import com.lanvebex.catjwsinfra.catjwsitools.model.IModelElement;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModelExtension;

/**
 * The java.v5location extension: the framework and the module holding the source of a model
 * element.
 */
public class V5LocationInfo implements IModelExtension
{
	/**
	 * Only stores the element; it does not attach itself to it.
	 */
	public V5LocationInfo(String framework, String module, IModelElement element)
	{
		_framework = framework;
		_module = module;
		_element = element;
	}

	public String getExtensionIdentifier()
	{
		return JAVA_V5LOCATION_EXTENSION;
	}

	public IModelElement getModelElement()
	{
		return _element;
	}

	public String getFramework()
	{
		return _framework;
	}

	public String getModule()
	{
		return _module;
	}

	private String _framework;
	private String _module;
	private IModelElement _element;
}

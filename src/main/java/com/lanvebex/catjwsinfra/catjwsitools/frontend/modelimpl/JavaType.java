package com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl;

import com.lanvebex.catjwsinfra.catjwsitools.model.IModelElement;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModelExtension;

/**
 * The java.type extension: the Java type of a model element and, for an interface or a structure,
 * its interface id.
 */
public class JavaType implements IModelExtension
{
	public JavaType(String typeName, String defaultValue, IModelElement element)
	{
		// Same as the four-argument form with a null interface id.
		this(typeName, defaultValue, element, null);
	}

	/**
	 * The interface id may be null; getIid then returns null.
	 */
	public JavaType(String typeName, String defaultValue, IModelElement element, GUID iid)
	{
		_typeName = typeName;
		_element = element;
		_iid = iid;
	}

	public String getExtensionIdentifier()
	{
		return JAVA_TYPE_EXTENSION;
	}

	public IModelElement getModelElement()
	{
		return _element;
	}

	/**
	 * Returns the Java name of the type, "int[]" for an array of int.
	 */
	public String getTypeName()
	{
		return _typeName;
	}

	/**
	 * Returns the interface id, or null.
	 */
	public GUID getIid()
	{
		return _iid;
	}

	private String _typeName;
	private IModelElement _element;
	private GUID _iid;
}

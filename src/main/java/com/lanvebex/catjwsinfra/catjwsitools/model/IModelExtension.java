/*
 * Declares the identifier strings for model extensions, grouped by prefix, and the two queries
 * every extension answers: its identifier and the element it is attached to. All the constant
 * values are distinct strings, so no two identifiers collide.
 */
package com.lanvebex.catjwsinfra.catjwsitools.model;

/**
 * Represents a grouping set of properties associated with a model element.
 * The properties are grouped by generator, and serve to generators as a method<br>
 * of retaining per-output configuration of the elements.
 */
public interface IModelExtension
{	
	public static final String JAVA_TYPE_EXTENSION = "java.type";
	public static final String JAVA_V5LOCATION_EXTENSION = "java.v5location";
	public static final String JAVA_FILE_EXTENSION = "java.file";
	public static final String COM_TYPE_EXTENSION = "com.type";
	public static final String COM_INTERFACE_EXTENSION = "com.interface";
	public static final String COM_TIE_EXTENSION = "com.tie";
	public static final String COM_PROXYH_EXTENSION = "com.proxy.h";
	/**
	 * Names ending in .h and .cpp come in pairs, one for a C++ header and one for its source file;
	 * the same pairing runs through the com, jni and tst groups.
	 */
	public static final String COM_PROXYCPP_EXTENSION = "com.proxy.cpp";
	public static final String COM_STUBH_EXTENSION = "com.stub.h";
	public static final String COM_STUBCPP_EXTENSION = "com.stub.cpp";
	public static final String COM_BEANH_EXTENSION = "com.bean.h";
	public static final String COM_BEANCPP_EXTENSION = "com.bean.cpp";
	public static final String COM_BEANARRAY_H_EXTENSION = "com.bean.array.h";
	public static final String COM_BEANARRAY_CPP_EXTENSION = "com.bean.array.cpp";
	/**
	 * These four identifiers carry no group prefix and no dot.
	 */
	public static final String WSDL_EXTENSION = "wsdl";
	public static final String SCHEMA_EXTENSION = "schema";
	public static final String UDDI_EXTENSION = "uddi";
	public static final String DESCRIPTOR_EXTENSION = "descriptor";
	/**
	 * This pair joins a header with a source file but spells the header as cpp.header rather than
	 * with a .h suffix.
	 */
	public static final String CPP_HEADER_EXTENSION = "cpp.header";
	public static final String CPP_CPP_EXTENSION = "cpp.cpp";
	public static final String CPP_TYPE_EXTENSION = "cpp.type";
	public static final String CPP_TIE_EXTENSION = "cpp.tie";
	public static final String JNI_PROXYH_EXTENSION = "jni.proxy.h";
	public static final String JNI_PROXYCPP_EXTENSION = "jni.proxy.cpp";
	public static final String JNI_STUBH_EXTENSION = "jni.stub.h";
	public static final String JNI_STUBCPP_EXTENSION = "jni.stub.cpp";
    public static final String JNI_STUBJAVA_EXTENSION = "jni.stub.java";
    public static final String JNI_BEANH_EXTENSION = "jni.bean.h";	        
	public static final String JNI_BEANCPP_EXTENSION = "jni.bean.cpp";
	public static final String JNI_BEANARRAY_H_EXTENSION = "jni.bean.array.h";
	public static final String JNI_BEANARRAY_CPP_EXTENSION = "jni.bean.array.cpp";
	/**
	 * Unlike the other jni identifiers, this value has no dot, so a lookup written as jni.type
	 * would not match it.
	 */
	public static final String JNI_TYPE_EXTENSION = "jnitype";
	public static final String TST_H_EXTENSION = "tst.h";
	public static final String TST_CPP_EXTENSION = "tst.cpp";
	public static final String TST_IMPLH_EXTENSION = "tst.impl.h";
	public static final String TST_IMPLCPP_EXTENSION = "tst.impl.cpp";
	/**
	 * tst.shell is the only tst identifier outside the .h and .cpp pairs.
	 */
	public static final String TST_SHELL_EXTENSION = "tst.shell";

	/**
	 * Returns the identifier of this extension.
	 */
	String getExtensionIdentifier();
	
	/**
	 * Returns the model element which this extension is attached to.
	 */
	IModelElement getModelElement();
}

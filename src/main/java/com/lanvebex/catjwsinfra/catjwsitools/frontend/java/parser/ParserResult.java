package com.lanvebex.catjwsinfra.catjwsitools.frontend.java.parser;

import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.nodeTypes.NodeWithJavadoc;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.MainUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * The parsed source of one class: its file, its javadoc comments and its parameter names.
 */
public class ParserResult
{
	ParserResult(File file, String className, TypeDeclaration type)
	{
		_file = file;
		_className = className;
		_type = type;
	}

	/**
	 * Returns the source file of the class.
	 */
	public File getFile()
	{
		return _file;
	}

	/**
	 * Returns the javadoc text of an element of the class, or null.
	 * @param key the class name, a java.lang.reflect.Method.toString() of one of its methods, or
	 *            "&lt;class&gt;._&lt;Property&gt;" for the getter of a bean property
	 */
	public String getComment(String key)
	{
		NodeWithJavadoc node;
		if (key.equals(_className)) {
			node = _type;
		} else if (key.startsWith(_className + "._")) {
			// For example, with class a.B the key a.B._Size looks up getSize() and then isSize(),
			// both without parameters.
			String property = key.substring(_className.length() + 2);
			node = findMethod("get" + property, new ArrayList());
			if (node == null)
				node = findMethod("is" + property, new ArrayList());
		} else {
			// Any other key must be a Method.toString() with a parameter list.
			node = findMethod(key);
		}
		if (node == null)
			return null;
		Optional comment = node.getJavadocComment();
		return comment.isPresent() ? ((JavadocComment)comment.get()).getContent() : null;
	}

	/**
	 * Returns the parameter names of a method, or null when the source has no such method.
	 * @param methodString a java.lang.reflect.Method.toString() of the method
	 */
	public List getParameterNames(String methodString)
	{
		MethodDeclaration method = findMethod(methodString);
		if (method == null)
			return null;
		List names = new ArrayList();
		for (int i = 0; i < method.getParameters().size(); i++)
			names.add(method.getParameter(i).getNameAsString());
		return names;
	}

	/**
	 * Finds the method that a java.lang.reflect.Method.toString() names.
	 */
	private MethodDeclaration findMethod(String methodString)
	{
		int open = methodString.indexOf('(');
		// For example, "public abstract int a.B.f(java.lang.String,int) throws x.E" gives the name
		// a.B.f and the parameters "java.lang.String,int".
		String qualifiedName = methodString.substring(methodString.lastIndexOf(' ', open) + 1, open);
		String params = methodString.substring(open + 1, methodString.indexOf(')', open));
		List types = new ArrayList();
		if (params.length() > 0) {
			// Reflection prints erased types, so no comma appears inside generics.
			String[] names = params.split(",");
			for (int i = 0; i < names.length; i++)
				types.add(simpleName(names[i]));
		}
		return findMethod(MainUtils.getLocalName(qualifiedName), types);
	}

	/**
	 * Finds the method of the given name whose parameter types have the given simple names.
	 */
	private MethodDeclaration findMethod(String name, List types)
	{
		for (Iterator i = _type.getMembers().iterator(); i.hasNext();) {
			BodyDeclaration member = (BodyDeclaration)i.next();
			if (!(member instanceof MethodDeclaration))
				continue;
			MethodDeclaration method = (MethodDeclaration)member;
			// Matching uses simple names only, so overloads differing just by the package of a
			// parameter type resolve to the first declared.
			if (!method.getNameAsString().equals(name) || method.getParameters().size() != types.size())
				continue;
			boolean same = true;
			for (int p = 0; same && p < types.size(); p++) {
				// Type arguments are stripped greedily, so Map<K, List<V>> gives Map, matching the
				// erased name from reflection. Reflection shows varargs as arrays, hence the
				// appended [].
				String type = method.getParameter(p).getType().asString().replaceAll("<.*>", "");
				if (method.getParameter(p).isVarArgs())
					type += "[]";
				same = simpleName(type).equals(types.get(p));
			}
			if (same)
				return method;
		}
		return null;
	}

	/**
	 * "java.util.Map$Entry[]" and "Map.Entry[]" both give "Entry[]".
	 */
	private static String simpleName(String typeName)
	{
		String name = typeName.trim();
		return name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
	}

	private File _file;
	private String _className;
	private TypeDeclaration _type;
}

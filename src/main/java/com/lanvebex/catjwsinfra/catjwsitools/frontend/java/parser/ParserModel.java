package com.lanvebex.catjwsinfra.catjwsitools.frontend.java.parser;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.MainUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

/**
 * Finds and parses the Java sources of classes in a set of source folders.
 */
public class ParserModel
{
	/**
	 * @param srcDirs the source folders (Strings), each the root of a package tree
	 */
	public ParserModel(Set srcDirs)
	{
		_srcDirs = srcDirs;
		// Sources are parsed at the Java 17 language level, and newer syntax fails the parse.
		_parser = new JavaParser(new ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17));
	}

	/**
	 * Parses the source of a class; a nested class (a.B$C) is read from the file of its outer
	 * class.
	 * @throws FrontendException when no source folder holds the class, or its source does not parse
	 */
	public ParserResult parseClass(String className) throws FrontendException
	{
		// For example, a.B$C$D reads a/B.java, then looks for C inside B and D inside C.
		String[] names = className.split("\\$");
		String relPath = names[0].replace('.', File.separatorChar) + ".java";
		// The first folder in the set's iteration order that holds the file decides. A parse
		// failure or a missing declaration there is thrown, not retried in another folder.
		for (Iterator i = _srcDirs.iterator(); i.hasNext();) {
			File file = new File((String)i.next(), relPath);
			if (!file.isFile())
				continue;
			ParseResult parsed;
			try {
				parsed = _parser.parse(file);
			} catch (Exception e) {
				throw new FrontendException("Unable to read " + file, e);
			}
			if (!parsed.isSuccessful())
				throw new FrontendException("Unable to parse " + file + ": " + parsed.getProblems());
			CompilationUnit unit = (CompilationUnit)parsed.getResult().get();
			String simpleName = MainUtils.getLocalName(names[0]);
			TypeDeclaration type = null;
			// Only the file's top-level types are matched against the outer class's simple name.
			for (Iterator t = unit.getTypes().iterator(); type == null && t.hasNext();) {
				TypeDeclaration candidate = (TypeDeclaration)t.next();
				if (candidate.getNameAsString().equals(simpleName))
					type = candidate;
			}
			for (int n = 1; n < names.length && type != null; n++) {
				TypeDeclaration outer = type;
				type = null;
				for (Iterator m = outer.getMembers().iterator(); type == null && m.hasNext();) {
					Object member = m.next();
					if (member instanceof TypeDeclaration && ((TypeDeclaration)member).getNameAsString().equals(names[n]))
						type = (TypeDeclaration)member;
				}
			}
			if (type == null)
				throw new FrontendException("The class " + className + " is not declared in " + file);
			return new ParserResult(file, className, type);
		}
		throw new FrontendException("Unable to find the source of class " + className + " in " + _srcDirs);
	}

	private Set _srcDirs;
	private JavaParser _parser;
}

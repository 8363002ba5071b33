/*
 * Builds one model from a list of Java interface names. setOptions must run first, because parse
 * reads the URLs, source directories and auto flag it stores. parse loads each interface through a
 * single classloader and hands it to processInterface. processInterface reflects over the
 * interface's methods, checks their throws clauses and, when a source parser exists, reads the
 * javadoc, parameter names and replica types from source. It then asks the factory for types,
 * parameters, methods and the interface. Framework and module names come from the source file path
 * through getV5Location, and parsed holder sources are cached across interfaces.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend.java;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendBase;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendSpec;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.MainUtils;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.java.parser.ParserModel;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.java.parser.ParserResult;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.javadoc.parser.CommentModel;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.javadoc.parser.CommentResult;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.GUID;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.JavaType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IInterface;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModel;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModelElement;
import com.lanvebex.catjwsinfra.catjwsitools.model.IParameter;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.catjwsitools.model.Namespaces;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * Implementation of a front-end that transforms some Java interfaces into a single WSDL model.
 */
public class JavaFrontend extends FrontendBase {

  // Utility members
  JavaFactory           _factory;

  // Java-specific members
  List                  _urls       = new ArrayList();
  /**
   * Source directories given to both the parser and the factory; as a set, repeated -src entries
   * collapse.
   */
  Set                   _srcDirs    = new HashSet();
  /**
   * Stays null unless parse ran with _auto false; while null, parameter names are synthesized and
   * framework and module keep their default strings.
   */
  ParserModel           _javaParser;
  /**
   * Static, so one comment parser is shared by every JavaFrontend instance.
   */
  static CommentModel   _commentParser = new CommentModel();
  /**
   * Maps a holder Class to its ParserResult so each holder source file is parsed at most once per
   * frontend, even across several parse calls.
   */
  Map                   _holderToParsedHolder = new HashMap();

  // Options
  boolean               _auto;

  public JavaFrontend(FrontendSpec spec) {
    super(spec);
  }

  /**
   * Transform the Java interfaces into a model.
   * @param  javaInterfaces  names of the Java interfaces
   * @return the resulting model
   */
  public IModel parse(String[] javaInterfaces) throws FrontendException {

    // Initialize the parser and the factory
    if (!_auto) {
      // With -auto true this is skipped and _javaParser keeps its current value, which is null on
      // a fresh instance, so no source is read.
      _javaParser = new ParserModel(_srcDirs);
    }
    // A new factory is built on every parse call and may receive a null parser.
    _factory = new JavaFactory(_javaParser, _commentParser, _srcDirs);

    // Initialize a classloader using the user-specified url list.
    ClassLoader classLoader = this.getClass().getClassLoader();
    // Without -url entries the frontend's own classloader is used. A failure while building the
    // URLClassLoader is printed and ends the parse.
    if (_urls.size() > 0) {
      try {
        // The URLClassLoader is made reflectively from the URL[] constructor, whose parent is the
        // system classloader rather than the frontend's own loader.
        classLoader = (ClassLoader)Class.forName("java.net.URLClassLoader")
          .getConstructor(new Class[] { urlClass == null ? (urlClass = classForName("[Ljava.net.URL;")) : urlClass })
          .newInstance(new Object[] { (URL[])_urls.toArray(new URL[_urls.size()]) });
      } catch (Throwable t) {
        t.printStackTrace();
        throw new FrontendException("Unable to load classes from " + _urls, t);
      }
    }

    // Properly load the classes using a single classloader, then transform them into CatInterfaces
    Map cloaderToCatInterface = new HashMap();
    // The first class that is missing or is not an interface throws, and the interfaces already
    // processed are discarded.
    for (int i=0; i < javaInterfaces.length; i++) {
      try {
        Class c;
        // getClassLoader may return null for the bootstrap loader, hence the Class.forName
        // fallback.
        if (classLoader != null) {
          c = classLoader.loadClass(javaInterfaces[i]);
        } else {
          c = Class.forName(javaInterfaces[i]);
        }
        if (c.isInterface()) {
          IInterface ii = processInterface(c);
          // Keyed by class name, so a name listed twice yields one interface, the last one built,
          // although processInterface runs for each occurrence.
          cloaderToCatInterface.put(c.getName(), ii);
        } else {
          throw new FrontendException("JavaFrontend error: The class " + javaInterfaces[i] + " is not an interface");
        }
      } catch (ClassNotFoundException e) {
        throw new FrontendException("JavaFrontend error: Unable to find class " + javaInterfaces[i], e);
      }
    }

    // Create and return the model
    return _factory.createModel(new QName("Default model"), null, null, new HashSet(cloaderToCatInterface.values()));
  }

  /**
   * Process the -url, -src and -auto options.
   */
  public void setOptions(Map options) throws FrontendException {
    // Keys other than -url, -src and -auto are ignored.
    Iterator iter = options.entrySet().iterator();
    while (iter.hasNext()) {


      Map.Entry entry = (Map.Entry)iter.next();
      String key = (String)entry.getKey();
      if (key.equals("-url")) {
        List urls;
        // Each option value is either a single String or a List of Strings; both become a list
        // here.
        if (entry.getValue() instanceof String) {
          urls = new ArrayList();
          urls.add(entry.getValue());
        } else {
          urls = (List)entry.getValue();
        }
        for (int i=0, n=urls.size(); i < n; i++) {
          try {
            // URLs accumulate across setOptions calls and keep their order.
            _urls.add(new URL((String)urls.get(i)));
          } catch (MalformedURLException e) {
            throw new FrontendException("JavaFrontend error: Malformed URL " + urls.get(i), e);
          }
        }
      } else if (key.equals("-src")) {
        List srcs;
        if (entry.getValue() instanceof String) {
          srcs = new ArrayList();
          srcs.add(entry.getValue());
        } else {
          srcs = (List)entry.getValue();
        }
        MainUtils.addAll(_srcDirs, srcs);
      } else if (key.equals("-auto")) {
        try {
          // Boolean.valueOf yields true only for "true" in any case, so any other string means
          // false; a non-String value fails the cast and is reported as invalid.
          _auto = Boolean.valueOf((String)entry.getValue()).booleanValue();
        } catch (Throwable t) {
          throw new FrontendException("JavaFrontend error: Invalid -auto value:" + entry.getValue(), t);
        }
      }
    }
  }

  /**
   * Create a CatInterface from a Java interface.
   */
  IInterface processInterface(Class c) throws FrontendException {

    String className = c.getName();
    // Only the PUBLIC bit is checked; the class is already known to be an interface.
    int modifiers = c.getModifiers();

    // The interface has to be public
    if ((modifiers & Modifier.PUBLIC) == 0) {
      throw new FrontendException("JavaFrontend error: The " + className + " interface is not public");
    }

    // Compute the local name using the class name
    String localName = MainUtils.getLocalName(className);

    // Is there a parser for this class ?
    String frameworkName = "framework";
    String moduleName = "module";
    ParserResult cIfaceResult = null;
    if (_javaParser != null) {
      // The parsed result's file path gives the framework and module; getV5Location throws if that
      // path holds no recognized marker.
      cIfaceResult = _javaParser.parseClass(className);
      String[] v5LocalElements = getV5Location(cIfaceResult.getFile());
      frameworkName = v5LocalElements[0];
      moduleName = v5LocalElements[1];
    }

    // Compute the qname using the v5 location information
    QName interfaceQName = new QName(Namespaces.getWsdlNamespace(frameworkName, moduleName, localName), localName);

    // Direction sets shared by the parameters
    SortedSet inSet = new TreeSet();
    // The parameter loop compares these sets by identity, so these exact instances must be reused
    // rather than equal copies.
    inSet.add(IParameter.Direction.IN);
    SortedSet outSet = new TreeSet();
    outSet.add(IParameter.Direction.OUT);
    SortedSet inoutSet = new TreeSet();
    inoutSet.add(IParameter.Direction.IN);
    inoutSet.add(IParameter.Direction.OUT);

    // Process the methods
    Method[] methods = c.getMethods();
    List methodArray = new ArrayList(methods.length);
    // Iterates from last to first, so methodArray holds the methods in the reverse of getMethods
    // order, inherited public methods included.
    for (int i=methods.length - 1; i >= 0; i--) {

      // Check that the throws clause starts with CATServiceException
      List excArray = new ArrayList();
      Class[] holderExcList = methods[i].getExceptionTypes();
      if (holderExcList != null) {
        for (int j=0; j < holderExcList.length; j++) {
          excArray.add(holderExcList[j]);
        }
      }
      // The first declared exception must equal CATServiceException exactly; a subclass, or a
      // method with no throws clause, is rejected.
      if (excArray.size() == 0 ||
          !excArray.get(0).equals(catServiceExceptionClass == null ? (catServiceExceptionClass = classForName("com.lanvebex.catjwsinfra.CATServiceException")) : catServiceExceptionClass)) {
        throw new FrontendException("The " + methods[i] + " method has an unexpected throws clause: " + excArray);
      }

      // Transform the javadoc comment into a comment structure
      String methodDesc = null;
      Map methodParamDescMap = null;
      Map methodParamReplMap = null;
      List methodOtherComments = null;
      if (cIfaceResult != null) {
        // Method comments are looked up with the full Method.toString() text as the key, which
        // includes modifiers, owner, parameter types and throws clause.
        String methodText = cIfaceResult.getComment(methods[i].toString());
        if (methodText != null) {
          CommentResult commResult = _commentParser.parseComment(methodText);
          methodDesc = commResult.getDescription();
          methodParamDescMap = commResult.getParametersDescription();
          methodParamReplMap = commResult.getReplicas();
          methodOtherComments = commResult.getOtherComments();
        }
      }

      // Process the parameters
      Class[] classParams = methods[i].getParameterTypes();
      List paramArray = new ArrayList(classParams.length);
      IParameter inFooParam = null;
      List paramNameArray = null;
      // Without a parser, names are generated by position: a method with two parameters gets
      // param0 and param1.
      if (_javaParser == null) {
        paramNameArray = new ArrayList();
        for (int k=0; k < classParams.length; k++) {
          paramNameArray.add("param" + k);
        }
      } else {
        paramNameArray = cIfaceResult.getParameterNames(methods[i].toString());
      }
      // A count mismatch means the compiled class and the parsed source disagree. This can only
      // happen with a parser present, so getFile is called on a non-null result.
      if (paramNameArray == null || paramNameArray.size() != classParams.length) {
        throw new FrontendException("The compiled version of the method " + methods[i] +
          " differs from the source version in " + cIfaceResult.getFile());
      }
      // A parameter whose type is assignable to Holder becomes in-out; every other parameter is in
      // only.
      for (int j=0; j < classParams.length; j++) {

        // Compute the parameter direction
        Set paramDirection = 
          ((holderClass == null ? (holderClass = classForName("com.lanvebex.catjwsinfra.catjwsitype.Holder")) : holderClass).isAssignableFrom(classParams[j])) ? inoutSet : inSet;

        // Compute the patameter type's QName
        String paramName = (String)paramNameArray.get(j);
        QName paramTypeQName;
        // A replica entry for the parameter name overrides the QName derived from the Java class;
        // the key "return" does the same for the return value.
        if (methodParamReplMap != null && methodParamReplMap.containsKey(paramName)) {
          paramTypeQName = (QName)methodParamReplMap.get(paramName);
        } else {
          paramTypeQName = JavaFactory.getExternalName(classParams[j]);
        }

        // Create the CatType
        IType catType = _factory.createType(paramTypeQName);
        String paramDesc = methodParamDescMap != null ? (String)methodParamDescMap.get(paramName) : null;
        IModelElement param = 
          _factory.createParameter(catType, paramDesc, null, new QName(paramName), paramDirection);
        // Holder parameters also get the holder's Java type and its own framework and module,
        // taken from the holder's source file.
        if (paramDirection == inoutSet) {
          String pframeworkName = "framework";
          String pmoduleName = "module";
          if (_javaParser != null) {
            // A cache hit avoids parsing the same holder source again.
            ParserResult holderResult = (ParserResult)_holderToParsedHolder.get(classParams[j]);
            if (holderResult == null) {
              holderResult = _javaParser.parseClass(classParams[j].getName());
              _holderToParsedHolder.put(classParams[j], holderResult);
            }
            String[] v5LocalElements = getV5Location(holderResult.getFile());
            pframeworkName = v5LocalElements[0];
            pmoduleName = v5LocalElements[1];
          }
          param.addExtension("java.type", new JavaType(classParams[j].getName(), "null", param));
          param.addExtension("java.v5location", new V5LocationInfo(pframeworkName, pmoduleName, param));
        }
        paramArray.add(param);
      }

      // Process the return type
      IParameter outRetValParam = null;
      // A void return adds no output; any other return type becomes an out-only parameter named
      // retval.
      if (methods[i].getReturnType() != null && !methods[i].getReturnType().equals(Void.TYPE)) {
        QName returnQName;
        if (methodParamReplMap != null && methodParamReplMap.containsKey("return")) {
          returnQName = (QName)methodParamReplMap.get("return");
        } else {
          returnQName = JavaFactory.getExternalName(methods[i].getReturnType());
        }
        IType returnType = _factory.createType(returnQName);
        String returnDesc = methodParamDescMap != null ? (String)methodParamDescMap.get("return") : null;
        outRetValParam = _factory.createParameter(returnType, returnDesc, null, new QName("retval"), outSet);
      }

      // Process the method
      IMethod method = _factory.createMethod(new QName(methods[i].getName()), methodDesc, methodOtherComments, paramArray, outRetValParam, "",
                                             IMethod.Style.DOCUMENT);
      methodArray.add(method);
    }

    // Create the interface model
    String comment = null;
    List otherComments = null;
    // Defaults of -1 and null remain when there is no parser or no class comment.
    int caaLevel = -1;
    GUID libID = null;
    if (cIfaceResult != null) {
      // The interface comment is looked up by the class's binary name, unlike methods, which use
      // Method.toString().
      String classText = cIfaceResult.getComment(c.getName());
      if (classText != null) {
        CommentResult commResult = _commentParser.parseComment(classText);
        comment = commResult.getDescription();
        otherComments = commResult.getOtherComments();
        caaLevel = commResult.getCaaLevel();
        libID = commResult.getIid();
      }
    }
    // The methods passed in are in reversed reflection order.
    IInterface iface = _factory.createInterface(interfaceQName, comment, otherComments, methodArray, caaLevel);

    // Attach the Java type and v5 location extensions
    iface.addExtension("java.type", new JavaType(className, "null", iface, libID));
    // The interface carries its Java type, including the GUID from its comment when present, plus
    // its framework and module.
    iface.addExtension("java.v5location", new V5LocationInfo(frameworkName, moduleName, iface));

    return iface;
  }

  /**
   * Return the [framework, module] couple.
   */
  public static String[] getV5Location(File f) throws FrontendException {

    // Use the filesystem path to get the framework name
    String[] v5LocalElements = new String[2];
    List fileElts = new ArrayList();
    // StringTokenizer skips empty tokens, so a leading separator adds no blank element. On
    // "/ws/FW/Mod.mj/src/a/B.java" the elements are ws, FW, Mod.mj, src, a, B.java.
    StringTokenizer strtok = new StringTokenizer(f.getAbsolutePath(), File.separator);
    while (strtok.hasMoreTokens()) {
      fileElts.add(strtok.nextToken());
    }
    // Scans from the file up toward the root, so the marker nearest the file wins. Index 0 is
    // never tested, so a marker must have a parent element.
    for (int i=fileElts.size() - 1; i > 0; i--) {
      String elt = (String)fileElts.get(i);
      if (elt.equals("ProtectedInterfaces") ||
          elt.equals("PublicInterfaces")) {
        // For ".../FW/PublicInterfaces/x/Y.java" the framework is FW and the module is
        // PublicInterfaces itself.
        v5LocalElements[0] = (String)fileElts.get(i - 1);
        v5LocalElements[1] = elt;
        break;
      } else if (elt.equals("src")) {
        String paren = (String)fileElts.get(i - 1);
        // A src folder counts only under a ".mj" folder with a grandparent. In the earlier
        // example, framework is FW and module is Mod. A src with any other parent lets the scan
        // continue upward.
        if (paren.endsWith(".mj") && i > 1) {
          v5LocalElements[0] = (String)fileElts.get(i - 2);
          v5LocalElements[1] = paren.substring(0, paren.lastIndexOf(".mj"));
          break;
        }
      }
    }
    // Only the framework is checked, because every branch that sets it also sets the module.
    if (v5LocalElements[0] == null) {
      throw new FrontendException("JavaFrontend error: Unable to compute the framework of file " + f);
    }

    return v5LocalElements;
  }


  /**
   * Lazily filled by classForName on first use, then reused by later lookups.
   */
  static Class urlClass;
  static Class catServiceExceptionClass;
  static Class holderClass;

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e) {
      // Turns the checked ClassNotFoundException into an Error, so callers need not declare it.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }



}

/*
 * Parses the command line into options and artifact paths, picks a frontend from FRONTENDS by the
 * -frontend value, hands it the remaining options, parses the artifacts into a model and prints
 * that model as a tree. The printer is a visitor: each visit method writes one line at the current
 * depth, then raises _depth around what belongs below it and lowers it after, so indentation stays
 * right only while every visit balances its own increments. A set shared over the whole print lets
 * each structure list its fields once.
 */
package com.lanvebex.catjwsinfra.catjwsitools.frontend;

import com.lanvebex.catjwsinfra.catjwsitools.frontend.java.V5LocationInfo;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.modelimpl.JavaType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IArrayType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IField;
import com.lanvebex.catjwsinfra.catjwsitools.model.IInterface;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModel;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModelElement;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModelExtension;
import com.lanvebex.catjwsinfra.catjwsitools.model.IParameter;
import com.lanvebex.catjwsinfra.catjwsitools.model.IReplicaType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IStructureType;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitable;
import com.lanvebex.catjwsinfra.catjwsitools.model.traversal.IVisitor;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Start of the web-service compiler: runs a frontend on the artifacts of the command line and
 * prints the resulting model.
 * <pre>
 * Main -frontend java|wsdl [-option value]... artifact...
 * </pre>
 * A repeated option gives its frontend the list of its values.
 */
public class Main
{
    /**
     * The frontends, by the name given to -frontend.
     */
    static final FrontendSpec[] FRONTENDS = {
        new FrontendSpec("java", "com.lanvebex.catjwsinfra.catjwsitools.frontend.java.JavaFrontend"),
        new FrontendSpec("wsdl", "com.lanvebex.catjwsinfra.catjwsitools.frontend.wsdl.WSDLFrontend"),
    };

    public static void main(String[] args)
    {
        // The writer flushes on each println. A CompilerException from run prints its message to
        // standard error, passes its cause to MainUtils.trace when there is one, and exits with
        // status 1; other exceptions are not caught here.
        PrintWriter out = new PrintWriter(System.out, true);
        try {
            run(args, out);
        } catch (CompilerException e) {
            System.err.println("error: " + e.getMessage());
            if (e.getCause() != null)
                MainUtils.trace.printStackTrace(e.getCause());
            System.exit(1);
        }
    }

    /**
     * Runs the frontend that the arguments name and prints its model.
     */
    public static void run(String[] args, PrintWriter out) throws CompilerException
    {
        // Every argument starting with "-" is an option and takes the next argument as its value,
        // even when that value itself starts with "-"; all others are artifacts. For "-frontend
        // java -opt a -opt b X.java" the map becomes -frontend→"java", -opt→["a", "b"] and the
        // artifacts are [X.java].
        Map options = new HashMap();
        List artifacts = new ArrayList();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                // An option in last position has no value and stops the run.
                if (i + 1 == args.length)
                    throw new FrontendException("Missing value of option " + args[i]);
                Object previous = options.get(args[i]);
                // The pre-increment keeps the loop from reading the value again as an option or
                // artifact, so args[i - 1] is the option name from here on.
                String value = args[++i];
                if (previous == null) {
                    options.put(args[i - 1], value);
                } else if (previous instanceof List) {
                    ((List)previous).add(value);
                } else {
                    // A second occurrence turns the single String into a List of both values; a
                    // third or later one is appended by the List branch above.
                    List values = new ArrayList();
                    values.add(previous);
                    values.add(value);
                    options.put(args[i - 1], values);
                }
            } else {
                artifacts.add(args[i]);
            }
        }
        // Removing -frontend means the frontend receives only the other options; a missing
        // -frontend or an empty artifact list throws the usage message.
        String name = (String)options.remove("-frontend");
        if (name == null || artifacts.isEmpty())
            throw new FrontendException("Usage: Main -frontend java|wsdl [-option value]... artifact...");
        FrontendSpec spec = null;
        // Names compare exactly, so "Java" matches nothing and ends in "Unknown frontend".
        for (int i = 0; i < FRONTENDS.length; i++) {
            if (FRONTENDS[i].getName().equals(name))
                spec = FRONTENDS[i];
        }
        if (spec == null)
            throw new FrontendException("Unknown frontend " + name);

        IFrontend frontend = spec.createFrontend();
        frontend.setOptions(options);
        IModel model = frontend.parse((String[])artifacts.toArray(new String[artifacts.size()]));
        ((IVisitable)model).acceptVisitor(new Printer(out));
        // run may be handed a writer without auto-flush, so it flushes before returning.
        out.flush();
    }

    /**
     * Prints each element of the model on a line of its own, indented under its parent.
     */
    static class Printer implements IVisitor
    {
        private PrintWriter _out;
        /**
         * Indent level, two spaces per level, raised by one for everything printed under an
         * element.
         */
        private int _depth;
        /**
         * Structures whose fields are printed already.
         */
        private Set _printed = new HashSet();

        Printer(PrintWriter out)
        {
            _out = out;
        }

        private void line(String text)
        {
            for (int i = 0; i < _depth; i++)
                _out.print("  ");
            _out.println(text);
        }

        /**
         * Prints each element one level deeper than the caller's line, in list order, and restores
         * the depth afterwards.
         */
        private void children(List elements) throws CompilerException
        {
            _depth++;
            for (Iterator i = elements.iterator(); i.hasNext();)
                ((IVisitable)i.next()).acceptVisitor(this);
            _depth--;
        }

        /**
         * Prints the documentation, the other comments, the Java type, the V5 location and the
         * CAA level of an element, when it has them.
         */
        private void details(IModelElement element)
        {
            // Details sit one level under the element's own line, the same level as its children.
            _depth++;
            if (element.getDocumentation() != null)
                line("documentation: " + element.getDocumentation());
            for (Iterator i = element.getAdditionalDocumentation().iterator(); i.hasNext();)
                line("comment: " + i.next());
            IModelExtension extension = element.getExtension(IModelExtension.JAVA_TYPE_EXTENSION);
            // The extension under JAVA_TYPE_EXTENSION must be a JavaType or the cast fails. Type
            // elements get no java type line, but any element whose JavaType carries an iid gets
            // an iid line.
            if (extension != null && !(element instanceof IType))
                line("java type: " + ((JavaType)extension).getTypeName());
            if (extension != null && ((JavaType)extension).getIid() != null)
                line("iid: " + ((JavaType)extension).getIid());
            extension = element.getExtension(IModelExtension.JAVA_V5LOCATION_EXTENSION);
            if (extension != null)
                line("location: " + ((V5LocationInfo)extension).getFramework() + "/"
                    + ((V5LocationInfo)extension).getModule());
            // Parameters and fields never print a CAA level; other elements print it only when it
            // is 0 or more, which hides the -1 that Method and Model report for none.
            if (!(element instanceof IParameter) && !(element instanceof IField) && element.getCaaLevel() >= 0)
                line("caaLevel: " + element.getCaaLevel());
            _depth--;
        }

        public void visitModel(IModel model) throws CompilerException
        {
            // The model prints no line of its own, so interfaces start at depth 0; with this
            // package's Model they arrive sorted by name.
            for (Iterator i = model.getInterfaces().iterator(); i.hasNext();)
                ((IVisitable)i.next()).acceptVisitor(this);
        }

        public void visitInterface(IInterface iface) throws CompilerException
        {
            line("interface " + iface.getName());
            details(iface);
            children(iface.getMethods());
        }

        public void visitMethod(IMethod method) throws CompilerException
        {
            line("method " + method.getName().getLocalPart());
            details(method);
            List parameters = method.getParameters();
            // With this package's Method, getParameters returns a fresh list, so appending the
            // return parameter prints it last without changing the method.
            if (method.getReturnParameter() != null)
                parameters.add(method.getReturnParameter());
            children(parameters);
        }

        public void visitParameter(IParameter parameter) throws CompilerException
        {
            line("parameter " + parameter.getName().getLocalPart() + " " + parameter.getDirections());
            details(parameter);
            _depth++;
            ((IVisitable)parameter.getType()).acceptVisitor(this);
            _depth--;
        }

        /**
         * Plain and replica types print only their name, with no details and nothing below.
         */
        public void visitType(IType type)
        {
            line("type " + type.getName());
        }

        public void visitArrayType(IArrayType type) throws CompilerException
        {
            line("array " + type.getName() + " of");
            _depth++;
            ((IVisitable)type.getElementType()).acceptVisitor(this);
            _depth--;
        }

        public void visitStructureType(IStructureType type) throws CompilerException
        {
            line("structure " + type.getName());
            // A structure met again, for example through a field that leads back to it, prints
            // only its header line; without this check such a structure would recurse until the
            // stack overflows.
            if (_printed.add(type)) {
                details(type);
                children(type.getFields());
            }
        }

        public void visitField(IField field) throws CompilerException
        {
            line("field " + field.getName().getLocalPart());
            details(field);
            _depth++;
            ((IVisitable)field.getType()).acceptVisitor(this);
            _depth--;
        }

        public void visitReplicaType(IReplicaType type)
        {
            line("replica " + type.getName());
        }
    }
}

package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.FrontendException;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.MainUtils;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.java.JavaFrontend;
import com.lanvebex.catjwsinfra.catjwsitools.model.IInterface;
import com.lanvebex.catjwsinfra.catjwsitools.model.IModel;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes the interface of a service, as read from an .xmlid file:
 * <pre>
 * &lt;id:interface xmlns:id="urn:com:lanvebex:CATJWSDescriptors"&gt;
 *   &lt;id:id&gt;...&lt;/id:id&gt;
 *   &lt;id:javaInterface&gt;...&lt;/id:javaInterface&gt;
 * &lt;/id:interface&gt;
 * </pre>
 */
public class InterfaceDescriptor
{
    private static CATTrace trace = CATTrace.getTrace("CATJWSInfra");

    private static final String EXTENSION = ".xmlid";

    private static final String NAMESPACE = "urn:com:lanvebex:CATJWSDescriptors";

    // Map: key = interface identifier, value = InterfaceDescriptor, read once.
    private static Map _idToDescriptorMap = null;

    private String _id;
    private String _javaInterfaceName;
    private IInterface _interface;
    private Class _javaInterface;
    private File _path;

    /**
     * @param itf the model of the interface, or null to build it from the Java interface
     * @param javaInterface the Java interface, or null to load it by its name
     * @param path the file the descriptor was read from, or null
     */
    public InterfaceDescriptor(String id, String javaInterfaceName, IInterface itf, Class javaInterface, File path)
    {
        _id = id;
        _javaInterfaceName = javaInterfaceName;
        _interface = itf;
        _javaInterface = javaInterface;
        _path = path;
    }

    /**
     * Returns the descriptor of the interface of the given identifier, read from the .xmlid files
     * of resources/descriptors and resources/descriptors/internal of each entry of CATInstallPath;
     * for an identifier declared twice, the first file read wins. Null when none declares it.
     */
    public static synchronized InterfaceDescriptor getDescriptor(String id)
    {
        // Built once under the class lock; later changes to the files or to CATInstallPath are not
        // seen, and an unset CATInstallPath leaves the map empty for good.
        if (_idToDescriptorMap == null)
        {
            _idToDescriptorMap = new HashMap();
            String installPath = CATServiceUtilities.getInstance().getCurrentEnvironment().getValue("CATInstallPath", null);
            // E.g. "/a:/b" with ':' as path separator gives two entries, read in that order.
            List entries = installPath != null ? MainUtils.split(installPath, File.pathSeparator) : Collections.EMPTY_LIST;
            for (int i = 0; i < entries.size(); i++)
            {
                File descriptors = new File(new File((String)entries.get(i), "resources"), "descriptors");
                readDescriptors(descriptors);
                // The public folder of an entry is read before its internal folder, so a public
                // descriptor wins over an internal one with the same id.
                readDescriptors(new File(descriptors, "internal"));
            }
        }
        return (InterfaceDescriptor)_idToDescriptorMap.get(id);
    }

    private static void readDescriptors(File directory)
    {
        DirectoryIterator files = new DirectoryIterator(directory);
        while (files.hasNextFile())
        {
            File file = files.nextFile();
            // The extension check is case-sensitive; other files are skipped without a trace.
            if (!file.getName().endsWith(EXTENSION))
                continue;
            InterfaceDescriptor descriptor = readDescriptor(file);
            // A later duplicate is dropped without a trace message.
            if (descriptor != null && !_idToDescriptorMap.containsKey(descriptor.getId()))
            {
                _idToDescriptorMap.put(descriptor.getId(), descriptor);
                if (trace.isActivated())
                    trace.println("Loaded: " + file);
            }
        }
    }

    /**
     * Reads one .xmlid file; null, traced, when it cannot be read or lacks an id or a Java
     * interface.
     */
    static InterfaceDescriptor readDescriptor(File file)
    {
        Reader input = null;
        try
        {
            input = new FileReader(file);
            XmlElement root = (XmlElement)XmlElement.xmlApplication.readXmlStream(input);
            if (!NAMESPACE.equals(root.getNamespaceURI()))
                throw new ConfigurationException("Not in namespace " + NAMESPACE);
            Map values = new HashMap();
            // Children are keyed by local name only; a repeated child keeps its last content, and
            // unknown children are ignored.
            for (Enumeration e = root.getChildren(); e.hasMoreElements();)
            {
                XmlElement element = (XmlElement)e.nextElement();
                values.put(element.getLocalName(), element.getContent());
            }
            String id = (String)values.get("id");
            String javaInterface = (String)values.get("javaInterface");
            if (id == null || javaInterface == null)
                throw new ConfigurationException("Missing id or javaInterface");
            // The model and the class stay null here and are loaded on first use.
            return new InterfaceDescriptor(id, javaInterface, null, null, file);
        }
        catch (Exception e)
        {
            // Any failure, including the ConfigurationException thrown above, ends as null; the
            // caller then skips the file.
            if (trace.isActivated())
                trace.println("Invalid interface descriptor " + file + ": " + e.getMessage());
            return null;
        }
        finally
        {
            try
            {
                // A failed close is traced only and does not change the result.
                if (input != null)
                    input.close();
            }
            catch (IOException e)
            {
                if (trace.isActivated())
                    trace.println("Unable to close " + file + ": " + e.getMessage());
            }
        }
    }

    public String getId()
    {
        return _id;
    }

    public String getJavaInterfaceName()
    {
        return _javaInterfaceName;
    }

    /**
     * Loads the Java interface.
     * @exception ConfigurationException if it cannot be loaded
     */
    public synchronized Class getJavaInterface() throws ConfigurationException
    {
        if (_javaInterface == null)
        {
            try
            {
                // Class.forName uses the class loader of InterfaceDescriptor and initializes the
                // class. Only ClassNotFoundException becomes a ConfigurationException; linkage
                // errors pass through.
                _javaInterface = Class.forName(_javaInterfaceName);
            }
            catch (ClassNotFoundException e)
            {
                throw new ConfigurationException("Unable to load interface " + _javaInterfaceName + " of " + this, e);
            }
        }
        return _javaInterface;
    }

    /**
     * Returns the model of the interface, built from the Java interface by the Java frontend
     * without sources, so that both ends of a call build the same one.
     * @exception ConfigurationException if the Java interface cannot be turned into a model
     */
    public synchronized IInterface getInterface() throws ConfigurationException
    {
        if (_interface == null)
        {
            try
            {
                JavaFrontend frontend = new JavaFrontend(null);
                frontend.setOptions(Collections.singletonMap("-auto", "true"));
                IModel model = frontend.parse(new String[] { getJavaInterface().getName() });
                // Only the first interface of the parsed model is kept; the result is cached for
                // later calls.
                _interface = (IInterface)model.getInterfaces().get(0);
            }
            catch (FrontendException e)
            {
                throw new ConfigurationException("Unable to build the model of " + _javaInterfaceName + " of " + this, e);
            }
        }
        return _interface;
    }

    /**
     * Names the interface and the file that describes it.
     */
    public String toString()
    {
        // E.g. "interface a:b (/opt/x/a.xmlid)"; the file part is left out when path is null.
        return "interface " + _id + (_path != null ? " (" + _path + ")" : "");
    }
}

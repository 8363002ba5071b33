package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.catjwsitools.frontend.MainUtils;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class representing a service as described in an XML file.
 */
public class ServiceDescriptor
{

// Trace
//------
    private static CATTrace trace = CATTrace.getTrace("CATJWSInfra");

// Extension of a descriptor file
//-------------------------------
    private static final String EXTENSION = ".xmlsd";

// Map: key = Service identifier, value= ServiceDescriptor.
//---------------------------------------------------------
    protected static Map _idToDescriptorMap = null;

// Service Directory
//------------------
    protected static ServiceDescriptor _serviceDirectory = null;

// Internal members describing the service.
//-----------------------------------------
    private String _id;
    private InterfaceDescriptor _itf;
    private String _description;
    private String _implementation;
    private Language _language;
    private Class _class;
    private String _cppApplication;
    private int _poolSize;
    private boolean _runsOnClient;
    private Hashtable _categories;
    private File _path;

    /**
     * Token for a service implementation language.
     */
   public static class Language implements Comparable 
    {
        /**
         * These are the only instances, because the constructor is private. The name strings are
         * the values expected in the language element of a descriptor file.
         */
        public static final Language CPP_LANGUAGE  = new Language("v5cpp");
        public static final Language JAVA_LANGUAGE = new Language("v5java");
        public static final Language COM_LANGUAGE = new Language("com");

        private String _name;

    /**
     * The language name.
     * @return
     * <br><b>Role:</b>Retrieves this object's name; may be used for output.
     */
        public String getName() { return _name; }

/**
 * Constructor.
 */
        private Language(String name) { _name = name; }

    /**
     * Indicates whether some other object is "equal to" this Language.
     */
        public boolean equals(Object o) {
            // Equality and hashing rest only on the name, so a Language compares equal to a
            // constant with the same name.
            return ((o instanceof Language) && (_name.equals(((Language)o)._name)));
        }

        public int hashCode() { return _name.hashCode(); }

    /**
     * Compares that this Language with the one given.
     */
        public int compareTo(Object o) { 
            // Comparing against anything that is not a Language throws ClassCastException; the
            // order follows the names as strings.
            Language l = (Language) o;
            return (getName().compareTo(l.getName())); 
        }

    }

    /**
     * Protected Constructor.
     */
    protected ServiceDescriptor(String id, InterfaceDescriptor itf, String description,
                                String implementation, Language language, String cppApplication, int poolSize,
                                boolean runsOnClient, Hashtable categories, File path) {
        _id = id;
        _itf = itf;
        _description = description;
        _implementation = implementation;
        _language = language;
        _cppApplication = cppApplication;
        _poolSize = poolSize;
        _runsOnClient = runsOnClient;
        _categories = categories;
        _path = path;
    }

    // Literals
    //---------
    public static final String ID_TAG             = "id";
    public static final String INTERFACEID_TAG    = "interfaceId";
    public static final String IMPLEMENTATION_TAG = "implementation";
    public static final String DESCRIPTION_TAG    = "description";
    public static final String LANGUAGE_TAG       = "language";
    public static final String CPPAPPLICATION_TAG = "cppApplication";
    public static final String POOLSIZE_TAG       = "poolSize";
    public static final String RUNSONCLIENT_TAG   = "runsOnClient";
    public static final String CATEGORIES_TAG     = "categories";
    public static final String CATEGORY_TAG       = "category";
    public static final String CATEGORYID_TAG     = "categoryId";
    public static final String CATEGORYVALUE_TAG  = "categoryValue";

    /**
     * Builds a ServiceDescriptor from the root element of a descriptor file.
     */
    static ServiceDescriptor fromXML(XmlElement root, File file)
    {
        // Get the namespace of the node:
        //
        String namespace = root.getNamespaceURI();

        // Get the prefix:
        //
        String prefix = root.getPrefix(namespace);

        // Traverse the root XML element:
        //
        Enumeration descriptors = root.getChildren();
        // These locals start at the defaults used when an element is missing. Only id and
        // implementation are required by the checks below.
        String      id        = null;
        String      interfaceId    = "";
        String      description    = null;
        String      implementation = null;
        Language    language       = null;
        String      cppApplication = null;
        String      poolSize       = "1";
        String      runsOnClient   = "false";
        String      categoryId     = null;
        String      categoryValue  = null;
        Hashtable   categories     = new Hashtable();

        // Tags:
        //------
        String idTag             = new StringBuffer().append(prefix).append(":").append(ID_TAG).toString();
        String interfaceIdTag    = new StringBuffer().append(prefix).append(":").append(INTERFACEID_TAG).toString();
        String descriptionTag    = new StringBuffer().append(prefix).append(":").append(DESCRIPTION_TAG).toString();
        String implementationTag = new StringBuffer().append(prefix).append(":").append(IMPLEMENTATION_TAG).toString();
        String languageTag       = new StringBuffer().append(prefix).append(":").append(LANGUAGE_TAG).toString();
        String cppApplicationTag = new StringBuffer().append(prefix).append(":").append(CPPAPPLICATION_TAG).toString();
        String poolSizeTag       = new StringBuffer().append(prefix).append(":").append(POOLSIZE_TAG).toString();
        String runsOnClientTag   = new StringBuffer().append(prefix).append(":").append(RUNSONCLIENT_TAG).toString();
        String categoriesTag     = new StringBuffer().append(prefix).append(":").append(CATEGORIES_TAG).toString();

        //
        // Tags for CPP (bis):
        //
        String cppClsidTag   = new StringBuffer().append(prefix).append(":cppClsid").toString();
        String javaImplTag   = new StringBuffer().append(prefix).append(":javaImplementation").toString();


        // Children whose tag matches none of the known tags are ignored. Tags are compared with
        // the namespace prefix of the root element.
        while (descriptors.hasMoreElements()){
            XmlElement element = (XmlElement)descriptors.nextElement();
            String tag = element.getTag();

            // First level read including categories.
            if (idTag.equals(tag))                id = element.getContent();
            else if (interfaceIdTag.equals(tag))  interfaceId = element.getContent();
            else if (descriptionTag.equals(tag))  description = element.getContent();
            else if (implementationTag.equals(tag)) implementation = element.getContent();
            else if (languageTag.equals(tag)) {
                String lName = element.getContent();
                // A language name that matches none of the three constants is ignored, so language
                // keeps its earlier value, which may be null.
                if (lName.equals(Language.JAVA_LANGUAGE.getName())) {
                    language = Language.JAVA_LANGUAGE;
                }
                else if (lName.equals(Language.CPP_LANGUAGE.getName())) {
                    language = Language.CPP_LANGUAGE;
                }
                else if (lName.equals(Language.COM_LANGUAGE.getName())) {
                    language = Language.COM_LANGUAGE;
                }
            }
            else if (cppClsidTag.equals(tag)) {
                // This element sets both the implementation and the language. Since every matching
                // element overwrites the same locals, the last of these elements in document order
                // decides the final values.
                implementation = element.getContent();
                language = Language.CPP_LANGUAGE;
            }
            else if (javaImplTag.equals(tag)) {
                implementation = element.getContent();
                language = Language.JAVA_LANGUAGE;
            }
            else if (cppApplicationTag.equals(tag)) cppApplication = element.getContent();
            else if (poolSizeTag.equals(tag)) poolSize = element.getContent();
            else if (runsOnClientTag.equals(tag)) runsOnClient = element.getContent();
            else if (categoriesTag.equals(tag)) {
                // Delve into categories.
                Enumeration catchildren = element.getChildren();
                while(catchildren.hasMoreElements()) {
                    // A child of categories that is not a category element is skipped without
                    // error.
                    String catTag = new StringBuffer().append(prefix).append(":").append(CATEGORY_TAG).toString();
                    XmlElement catElement = (XmlElement)catchildren.nextElement();
                    if(catElement.getTag().equals(catTag)) {
                        // Both values are reset for each category element so that a value from the
                        // previous category is not carried over into this one.
                        categoryId = null;
                        categoryValue = null;
                        String cidTag = new StringBuffer().append(prefix).append(":").append(CATEGORYID_TAG).toString();
                        String cvalTag =  new StringBuffer().append(prefix).append(":").append(CATEGORYVALUE_TAG).toString();
                        // Second level read.
                        Enumeration childen = catElement.getChildren();
                        while(childen.hasMoreElements()) {
                            XmlElement el = (XmlElement)childen.nextElement();
                            String elTag = el.getTag();
                            // Other children of a category are ignored. If an id or value element
                            // appears twice, the last one wins.
                            if(cidTag.equals(elTag)) categoryId = el.getContent();
                            else if(cvalTag.equals(elTag)) categoryValue = el.getContent();
                        }

                        // Register category couple:
                        if(categoryId != null && categoryId.length() > 0 &&
                                categoryValue != null && categoryValue.length() > 0) {
                            // When a category id appears twice, the later value replaces the
                            // earlier one in the table.
                            categories.put(categoryId, categoryValue);
                        } else {
                            // This exception leaves fromXML without a result; readDescriptor
                            // catches it, so the whole file is skipped.
                            throw new IllegalArgumentException("Invalid category in file "+file);
                        }
                    }
                }
            }
        }

        // interfaceId defaults to the empty string when the element is absent; the integrity check
        // below then rejects the file if no descriptor is found for it.
        InterfaceDescriptor itf = InterfaceDescriptor.getDescriptor(interfaceId);
        int _poolSize = 0;
        try {
            // poolSize defaults to "1", so a file with no poolSize element gives a pool of 1. Text
            // such as "abc" or "" makes the whole file invalid.
            _poolSize = Integer.parseInt(poolSize);
        } catch(NumberFormatException e) {
            throw new IllegalArgumentException("Invalid XML content in file "+file);
        }
        // Only "true", in any letter case, gives true; any other text, including "yes" or "1",
        // gives false.
        boolean _runsOnClient = new Boolean(runsOnClient).booleanValue();

        try {
            // Some integrity check.
            MainUtils.assert_(namespace.equals("urn:com:lanvebex:CATJWSDescriptors"));
            MainUtils.assert_(id != null);
            MainUtils.assert_(itf != null);
            MainUtils.assert_(implementation != null);
        } catch(Exception e) {
            if (trace.isActivated()) {
                trace.println("Invalid service descriptor " + file);
            }
            return null;
        }

        return new ServiceDescriptor(id, itf, description, implementation, language,
                                     cppApplication, _poolSize, _runsOnClient, categories, file);
    }

    /**
     * Retrieves the ServiceDescriptor corresponding to the given service identifier.
     * @param id The given Service Id
     * @return The corresponding ServiceDescriptor else {@code null}
     * @see com.lanvebex.catjwsinfra.ServiceDescriptor
     */
    public static ServiceDescriptor getDescriptorById(String id)
    {
        // The descriptor files are read lazily on the first lookup. After that the cached map is
        // reused.
        if (_idToDescriptorMap == null) {
            readDescriptors();
        }

        ServiceDescriptor descriptor = (ServiceDescriptor)_idToDescriptorMap.get(id);
        if (descriptor != null) {
            return descriptor;
        }

        if (_serviceDirectory == null)  {
            return null;
        }

        // The service directory is consulted only when the id is not in the map, so a file
        // descriptor with the same id takes precedence.
        if (_serviceDirectory.getId().equals(id)) {
            return _serviceDirectory;
        }

        return null;
    }

    /**
     * Reading of a File.
     * @param xmlfile - Given Service Descriptor XML File.
     * @return        - The corresponding ServiceDescriptor {@code ServiceDescriptor}
     */
    static ServiceDescriptor readDescriptor(File xmlfile)
    {
        // This stays null if reading fails or the descriptor does not pass the checks.
        ServiceDescriptor descriptor = null;

        try (InputStreamReader input = new FileReader(xmlfile))
        {
            if (trace.isActivated())
                trace.println("Reading: " + xmlfile);

            // The whole document is parsed before the reader is closed.
            XmlElement root = (XmlElement)XmlElement.xmlApplication.readXmlStream(input);

            descriptor = fromXML(root, xmlfile);
        }
        catch(Exception e)
        {
            // Any failure while reading or parsing makes this method return null for this file.
            e.printStackTrace();
            if (trace.isActivated())
                trace.println("Failure: " + e.getMessage());
        }

        return descriptor;
    }

    /**
     * Reading of the different service description files found in the CATIA
     * installation directory resources/descriptors and resources/descriptors/internal.
     * @return All available ServiceDescriptors maps {@link java.util.Map}
     */
    public static Map readDescriptors()
    {
        if (_idToDescriptorMap == null) {
            if (trace.isActivated()) {
                trace.println("ServiceDescriptor.readDescriptors()");
            }
            // The map is assigned before it is filled. Once it is non-null the scan never runs
            // again, even if it found no files.
            _idToDescriptorMap = new HashMap();

            // Read the descriptor files:
            //
            File dir = null;

            // The environment of the current session is used when there is one; otherwise the
            // service utilities supply it.
            CATSession session = CATSession.getCurrentSession();
            CATEnvironment env = null;

            if (session != null)
                env = session.getEnv();
            else env = CATServiceUtilities.getInstance().getCurrentEnvironment();

            // CATInstallPath may list several directories separated by the platform path
            // separator. For example, on Unix "/a:/b" gives the two entries /a and /b, and /a is
            // scanned first.
            String installDir = env.getValue("CATInstallPath",null);

            List part = MainUtils.split(installDir, File.pathSeparator);

            // This set holds file names only, without their directory. A file name that loaded
            // successfully under an earlier install entry, or under descriptors, shadows a file
            // with the same name found later.
            Set files = new HashSet();

            for (int i=0; i < part.size(); i++) {

                // Look for CAA Service descriptors:
                // ---------------------------
                File resourceDir = new File((String)part.get(i), "resources");
                File xmlsdDirectory = new File(resourceDir, "descriptors");

                // A missing or unreadable directory is skipped without error.
                if (xmlsdDirectory.exists() && xmlsdDirectory.isDirectory() && xmlsdDirectory.canRead()) {

                    DirectoryIterator directoryIterator = new DirectoryIterator(xmlsdDirectory);
                    while (directoryIterator.hasNextFile()) {
                        File xmlfile = directoryIterator.nextFile();
                        String name = xmlfile.getName();
                        // The suffix test is case-sensitive, so a file ending in ".XMLSD" is not
                        // read.
                        if (xmlfile.getName().endsWith(EXTENSION)) {
                            if (!files.contains(name)) {
                                ServiceDescriptor descriptor = readDescriptor(xmlfile);
                                if (descriptor != null) {
                                    String id = descriptor.getId();
                                    // When two files declare the same id, the first one read is
                                    // kept. The name of the second file is not recorded, so a file
                                    // with that name can still be loaded from a later directory.
                                    if (!_idToDescriptorMap.containsKey(id)) {
                                        _idToDescriptorMap.put(id, descriptor);
                                        // The name is recorded only after a successful load. A
                                        // file that failed to parse does not block a file with the
                                        // same name in a later directory.
                                        files.add(name);
                                        if (trace.isActivated()) {
                                            trace.println("Loaded: " + descriptor.getPath());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Look for CATIA internal
                // Service descriptors:
                // ---------------------------
                xmlsdDirectory = new File(resourceDir, "descriptors" + File.separator + "internal");

                if (xmlsdDirectory.exists() && xmlsdDirectory.isDirectory() && xmlsdDirectory.canRead()) {

                    DirectoryIterator directoryIterator = new DirectoryIterator(xmlsdDirectory);
                    while (directoryIterator.hasNextFile()) {
                        File xmlfile = directoryIterator.nextFile();
                        String name = xmlfile.getName();
                        if (xmlfile.getName().endsWith(EXTENSION)) {
                            if (!files.contains(name)) {
                                ServiceDescriptor descriptor = readDescriptor(xmlfile);
                                if (descriptor != null) {
                                    String id = descriptor.getId();
                                    if (!_idToDescriptorMap.containsKey(id)) {
                                        _idToDescriptorMap.put(id, descriptor);
                                        files.add(name);
                                        if (trace.isActivated()) {
                                            trace.println("Loaded: " + descriptor.getPath());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A copy is returned, so changes made by callers do not alter the cached map.
        return new HashMap(_idToDescriptorMap);
    }

    /**
     * Retrieves the object's Id.
     * @return TheServiceDescriptor Id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Retrieves the object's InterfaceDescriptor.
     * @return TheServiceDescriptor InterfaceDescriptor {@link com.lanvebex.catjwsinfra.InterfaceDescriptor}
     */
    public InterfaceDescriptor getInterfaceDescriptor()
    {
        return _itf;
    }

    /**
     * The description of the service.
     * @return The description
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * The object's implementation language.
     * @return The implementation language.
     */
    public Language getLanguage()
    {
        return _language;
    }

    /**
     * The object's C++ application.
     * @return The C++ application name
     */
    public String getCppApplication()
    {
        return _cppApplication;
    }

    /**
     * Returns the  interface's implementation.
     * @return If object's language is C++ returns a CLSID otherwise it returns a
     * class name java.<br><b>Role:</b>
     */
    public String getImplementation()
    {
        return _implementation;
    }

/**
 *  Loads class of this object's implementation.
 *  @return   The class
 *  @exception ConfigurationException if the class cannot be loaded.
 *  <br><b>Role:</b> Retrieve the implementation class of this object; for
 * use when the object's language is Java.
 * <br><dl>
 * <dt><b>Implementation Notes:</b><img src="{@docRoot}/help/catnotes.gif">
 *
 * <dd>The loaded class is cached, so that a given implementation is always
 * returned as the same instance of the <tt>Class</tt> class.
 * <br></dd>
 * </dl>
 */
    public Class getJavaClass() throws ConfigurationException
    {
        if (_class == null) {
            try {
                // The class is resolved once and then cached in this descriptor.
                _class = Class.forName(_implementation);
            }
            catch(ClassNotFoundException e) {
                // The ClassNotFoundException is passed on as the cause of the
                // ConfigurationException.
                throw new ConfigurationException("Unable to load implementation " + _implementation, e);
            }
        }
        return _class;
    }

/**
 * Retrieves the object's category table.
 * @return Hashtable Map an XML description category table.
 */
    public Hashtable getCategories()
    {
        return _categories;
    }

/**
 * Retrieves the file this descriptor was read from.
 * @return The descriptor file
 */
    public File getPath()
    {
        return _path;
    }

/**
 * Retrieves the size of the object's pool.
 * @return Pool size (int): the size of the pool associated with the object
 * reference; the default value is 1 <br><b>Role:</b> retrieves the size of the pool to be used for the servant instances of this object.
 */
    public int getPoolSize()
    {
        return _poolSize;
    }

/**
 * Retrieves this object's client boolean condition.
 * @return A boolean value specifying whether the object resides on the client
 * or not.<br><b>Role:</b>Finds out whether this object resides on the client
 * computer or not.
 */
    public boolean runsOnClient()
    {
        return _runsOnClient;
    }

/**
 * Indicates whether the descriptor was not read from the internal descriptors directory.
 * @return A boolean value: true if the service is defined as a CAA, false
 * otherwise.<br><b>Role:</b>Tests whether this object is a CAA service or not.
 */
    public boolean isCaa()
    {
        // This is a plain substring test on the path. Any path that contains descriptors/internal,
        // with the platform separator, counts as not CAA.
        return _path.getPath().indexOf("descriptors" + File.separator + "internal") == -1;
    }

    /*
     * Sets the service directory descriptor.
     * @param SD
     */
    protected static void setServiceDirectory(ServiceDescriptor SD)
    {
        // This descriptor is returned by getDescriptorById only when its id is absent from the map
        // read from files.
        _serviceDirectory = SD;
    } ;

};

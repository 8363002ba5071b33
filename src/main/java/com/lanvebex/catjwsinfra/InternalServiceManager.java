package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.CATServletManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjwsinfra.directory.CategorizationInfo;
import com.lanvebex.catjwsinfra.directory.IServiceDirectory;
import com.lanvebex.catjwsinfra.directory.InterfaceInfo;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;
import com.lanvebex.catjwsinfra.directory.impl.LocalServiceDirectory;
import com.lanvebex.catjwsinfra.directory.impl.ServiceDirectory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Gives the server service manager its service directory, and publishes this server's services
 * in it.
 */
public class InternalServiceManager
{
    /**
     * Used as the service id, the interface id and the service parameter in the directory's router
     * address.
     */
    static final String SERVICE_DIRECTORY_ID = "CATServiceDirectory";

    /**
     * Registers the descriptor of the service directory service, so that any server can serve it,
     * then gives the service manager its directory.
     */
    public static void initializeServiceDirectory(CATSession session) throws Exception
    {
        InterfaceDescriptor itf = new InterfaceDescriptor(SERVICE_DIRECTORY_ID, IServiceDirectory.class.getName(),
                                                          null, IServiceDirectory.class, null);
        // This descriptor is built in code with no file path; getDescriptorById returns it only
        // when no descriptor file declares the same id.
        ServiceDescriptor.setServiceDirectory(new ServiceDescriptor(SERVICE_DIRECTORY_ID, itf, "Service directory",
            ServiceDirectory.class.getName(), ServiceDescriptor.Language.JAVA_LANGUAGE, null, 1, false, new Hashtable(), null));
        // Must run after the descriptor is set, because the remote branch looks it up by
        // SERVICE_DIRECTORY_ID.
        setServiceDirectory(session);
    }

    /**
     * Gives the service manager the directory that CATJWSServiceDirectory names: this process's own
     * when it names this server, else the remote one; without the variable, a directory of the
     * local services.
     */
    public static void setServiceDirectory(CATSession session) throws Exception
    {
        CATServiceManagerBase manager = (CATServiceManagerBase)CATServiceManager.getInstance();
        // An unset variable reads as "", which normalizes to "" and selects the local directory.
        String uri = getServiceDirectoryUri(session.getEnv().getValue("CATJWSServiceDirectory", ""));
        IServiceDirectory directory;
        if (uri.length() == 0)
        {
            LocalServiceDirectory local = new LocalServiceDirectory();
            // The directory is unlocked only while it is filled; the finally block locks it again
            // even when adding fails.
            local.unlock();
            try
            {
                // The local directory holds all services, internal ones included.
                local.addServices(getServiceInfos(session, false));
            }
            finally
            {
                local.lock();
            }
            directory = local;
        }
        else if (namesThisServer(uri, session))
        {
            directory = new ServiceDirectory();
        }
        else
        {
            InterfaceDescriptor itf = ServiceDescriptor.getDescriptorById(SERVICE_DIRECTORY_ID).getInterfaceDescriptor();
            directory = (IServiceDirectory)GenericRemoteProxy.createProxy(itf,
                uri + "/servicerouter?service=" + SERVICE_DIRECTORY_ID, manager.getTransport());
        }
        manager.setServiceDirectory(directory);
    }

    /**
     * Adds this server's CAA services to the directory.
     */
    public static void publishServices(CATSession session) throws CATServiceException
    {
        directory().addServices(getServiceInfos(session, true));
    }

    /**
     * Removes this server's CAA services from the directory.
     */
    public static void unpublishServices(CATSession session) throws CATServiceException
    {
        // The ids come from the same CAA-only selection as publishServices, so the published set
        // is what gets removed.
        ServiceInfo[] services = getServiceInfos(session, true);
        String[] ids = new String[services.length];
        for (int i = 0; i < services.length; i++)
            ids[i] = services[i].getServiceId();
        directory().removeServices(ids);
    }

    /**
     * Normalizes a directory URI as typed: trimmed, "http://" added when it has no scheme, a
     * router address or a final '/' taken off. Empty for no directory.
     */
    public static String getServiceDirectoryUri(String text)
    {
        String uri = text.trim();
        int router = uri.indexOf("/servicerouter");
        if (router != -1)
            uri = uri.substring(0, router);
        // Runs after the router cut, so "host/ctx//servicerouter" loses both slashes; "/" alone
        // becomes "".
        while (uri.endsWith("/"))
            uri = uri.substring(0, uri.length() - 1);
        // The length test keeps an empty or all-slash input as "", which means no directory.
        if (uri.length() > 0 && uri.indexOf("://") == -1)
            uri = "http://" + uri;
        return uri;
    }

    private static IServiceDirectory directory()
    {
        return ((CATServiceManagerBase)CATServiceManager.getInstance()).getServiceDirectory();
    }

    /**
     * Tells whether the URI is this server's, with its context path.
     */
    private static boolean namesThisServer(String uri, CATSession session) throws Exception
    {
        // A URI the URL class cannot parse throws here, so setServiceDirectory ends before any
        // directory is set.
        URL url = new URL(uri);
        return url.getPath().equals(session.getProperty("HTTP.ContextPath"))
            && CATServletManager.isHostAlias(url.getProtocol() + "://" + url.getAuthority());
    }

    /**
     * Describes this server's services (its CAA ones only, or all) as the directory holds them,
     * each with its access point on this server.
     */
    private static ServiceInfo[] getServiceInfos(CATSession session, boolean caaOnly)
    {
        String router = session.getProperty("HTTP.Server") + "" + session.getProperty("HTTP.ContextPath")
            + "/servicerouter?service=";
        List services = new ArrayList();
        for (Iterator i = ServiceDescriptor.readDescriptors().values().iterator(); i.hasNext();)
        {
            ServiceDescriptor descriptor = (ServiceDescriptor)i.next();
            if (caaOnly && !descriptor.isCaa())
                continue;
            ServiceInfo service = new ServiceInfo();
            service.setServiceId(descriptor.getId());
            service.setDescription(descriptor.getDescription() != null ? descriptor.getDescription() : "");
            // Each ':' in the id becomes '!', so id "a:b" gives an access point ending in
            // "service=a!b".
            service.setAccessPoint(router + descriptor.getId().replace(':', '!'));
            InterfaceInfo itf = new InterfaceInfo();
            itf.setInterfaceId(descriptor.getInterfaceDescriptor().getId());
            service.setInterface(itf);
            Hashtable categories = descriptor.getCategories();
            // Categories follow the table's key order, not their order in the file.
            CategorizationInfo[] categorization = new CategorizationInfo[categories.size()];
            Enumeration names = categories.keys();
            for (int c = 0; c < categorization.length; c++)
            {
                categorization[c] = new CategorizationInfo();
                categorization[c].setName((String)names.nextElement());
                categorization[c].setValue((String)categories.get(categorization[c].getName()));
            }
            service.setCategorization(categorization);
            services.add(service);
        }
        return (ServiceInfo[])services.toArray(new ServiceInfo[services.size()]);
    }
}

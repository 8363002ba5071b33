package com.lanvebex.catjwsinfra.directory;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTabPage;
import com.lanvebex.catjdialog.CATUserDialog;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.CATServiceManager;
import com.lanvebex.catjwsinfra.InternalServiceManager;
import com.lanvebex.catjwsinfra.TraceUtils;

/**
 * Controller dialog for service directory plug-in.
 * This is a controller dialog for a UserDialogEditor.
 * @see CATUserDialog
 */
public class ServiceDirectoryController extends CATUserDialog
{
	
   
    // Tracer
    public static CATTrace SERVICE_DIRECTORY_TRACE = CATTrace.getTrace("ServiceDirectory");
    

    // Service directory property
    public final static String SERVICE_DIRECTORY_PROPERTY = "CATJWSServiceDirectory";

    public CATUserDialog _userDialogPublish;
    public CATUserDialog _userDialogInquiry;
    public CATTabPage    _tabPage;

    /**
     * Default constructor. 
     */
    public ServiceDirectoryController()
    {
        super();
    }

    /**
     * Constructor.
     *
     * @param parent Parent dialog.
     * @param name Name of the dialog.
     * @see CATDialog
     */
    public ServiceDirectoryController(CATDialog parent, String name)
    {
        super(parent, name, "ServiceDirectory");
    }

    /**
     * Execute code before frame display.
     *
     * @param source (CATDialog) Source of the event.
     * @param notfy (CATNotification) Data for the event.
     * @param userData (Object) User data for the event.
     */
    public void onCreate (CATDialog source, CATNotification notfy, Object userData)
    {
        boolean removeInquiryTab = true;

        // Check if we need to unlock this tab
        CATEnvironment environment = getEnvironment();
        if (environment != null)
        {
            // Defaults to an empty string so trim() never sees null.
            String unlock = environment.getValue("UnlockServiceDirectoryPane", "").trim();
            if (unlock.equalsIgnoreCase("true"))
            {
                removeInquiryTab = false;
            }
        }

        if (removeInquiryTab)
        {
            // The inquiry tab is removed unless the environment variable
            // "UnlockServiceDirectoryPane" is "true" in any letter case; a missing environment
            // also removes it.
            _tabPage.removeTab("UserDialogInquiry");
        }
    }

    /**
     * Execute code when a tab of _tabPage is activated.
     *
     * @param source (CATDialog) Source of the event.
     * @param notfy (CATNotification) Data for the event.
     * @param userData (Object) User data for the event.
     *
     * @see CATTabPage
     */
    public void onTabActivated (CATDialog source, CATNotification notfy, Object userData)
    {
        // Refresh labels
        String tab = ((CATTabPage)source).getSelection();
        // Both pages are refreshed together whichever of them was activated, so each shows the
        // current directory URI.
        if ("UserDialogPublish".equals(tab) ||
            "UserDialogInquiry".equals(tab))
        {
            ((ServiceDirectoryPublish)_userDialogPublish).updateLabels();
            ((ServiceDirectoryInquiry)_userDialogInquiry).updateLabels();
        }
    }

    /**
     * Get the CATEnvironment from session.
     *
     * @return The CATEnvironment.
     */
    public static CATEnvironment getEnvironment ()
    {
        // Returns null, after tracing an error, when there is no session or it has no environment.
        CATEnvironment environment = null;

        // Retrieve session
        CATSession session = CATSession.getCurrentSession();
        if (session != null)
        {
            // Retrieve session environment
            environment = session.getEnv();
            if (environment == null)
            {
                TraceUtils.traceError(SERVICE_DIRECTORY_TRACE, "CATEnvironment is null");
            }
        }
        else
        {
            TraceUtils.traceError(SERVICE_DIRECTORY_TRACE, "CATSession is null");
        }

        return environment;
    }

    /**
     * Get the CATMessageCatalog from session.
     *
     * @return The CATMessageCatalog.
     */
    public static CATMessageCatalog getMessageCatalog()
    {
        // Returns null, after tracing an error, when there is no session or it has no catalog.
        CATMessageCatalog messageCatalog = null;

        // Retrieve session
        CATSession session = CATSession.getCurrentSession();
        if (session != null)
        {
            // Retrieve session message catalog
            messageCatalog = session.getMessageCatalog();
            if (messageCatalog == null)
            {
                TraceUtils.traceError(SERVICE_DIRECTORY_TRACE, "CATMessageCatalog is null");
            }
        }
        else
        {
            TraceUtils.traceError(SERVICE_DIRECTORY_TRACE, "CATSession is null");
        }

        return messageCatalog;
    }

    /**
     * Get service directory from session.
     *
     * @return Service directory proxy.
     */
    public static IServiceDirectory getServiceDirectory()
    {
        IServiceDirectory serviceDirectory = null;

        // Retrieve session
        CATSession session = CATSession.getCurrentSession();
        if (session == null)
        {
            TraceUtils.traceError(SERVICE_DIRECTORY_TRACE, "CATSession is null");
        }
        else
        {
            // Look for service directory in session properties
            serviceDirectory = (IServiceDirectory)session.getProperty(SERVICE_DIRECTORY_PROPERTY);
            if (serviceDirectory == null)
            {
                // Service directory does not exist into session properties; retrieve it from CATServiceManager
                try
                {
                    // Any Throwable from the lookup is traced and swallowed, so callers get null
                    // and must handle it.
                    serviceDirectory = (IServiceDirectory)CATServiceManager.getInstance().findService("CATServiceDirectory");
                    if (serviceDirectory != null)
                    {
                        // Store service directory into session properties
                        session.setProperty(SERVICE_DIRECTORY_PROPERTY, serviceDirectory);
                    }
                }
                catch (Throwable t)
                {
                    TraceUtils.traceException(SERVICE_DIRECTORY_TRACE, t);
                    TraceUtils.traceError(SERVICE_DIRECTORY_TRACE, "Unable to create the proxy used to query the service directory");
                }
            }
        }

        return serviceDirectory;
    }

    /**
     * This method should be called when the service directory configuration has changed.
     * This method updates the proxy that references the service directory stored in session properties.
     * Then the controller can be aware of new configuration changes.
     * @see CATServiceManager
     */
    public static void updateServiceDirectory()
	{
    	// First reset the service directory of the session
        CATSession session = CATSession.getCurrentSession();
        
        if (session == null)
        {
            TraceUtils.traceError(SERVICE_DIRECTORY_TRACE, "CATSession is null");
        }        
        else
        {
            try
            {
                // The session's service directory is reset first so that the lookup below sees the
                // new configuration; a failure here is traced and the update still goes on.
                InternalServiceManager.setServiceDirectory(session);
            } catch (Throwable t)
            {
                TraceUtils.traceException(SERVICE_DIRECTORY_TRACE, t);
            }
            
            IServiceDirectory serviceDirectory = null;
            // Look for service directory in session properties
            serviceDirectory = (IServiceDirectory)session.getProperty(SERVICE_DIRECTORY_PROPERTY);
            // The session property is replaced only if a proxy was already cached; otherwise
            // getServiceDirectory creates it lazily on first use.
            if (serviceDirectory != null)
            {
                // Service directory exists into session properties; update it from CATServiceManager
                try
                {
                    serviceDirectory = (IServiceDirectory)CATServiceManager.getInstance().findService("CATServiceDirectory");
                    if (serviceDirectory != null)
                    {
                        // Store service directory into session properties
                        session.setProperty(SERVICE_DIRECTORY_PROPERTY, serviceDirectory);
                    }
                }
                catch (Throwable t)
                {
                    // On failure the old proxy stays in the session property; only the local
                    // variable is cleared.
                    serviceDirectory = null;
                    TraceUtils.traceException(SERVICE_DIRECTORY_TRACE, t);
                    TraceUtils.traceError(SERVICE_DIRECTORY_TRACE, "Unable to create the proxy used to query the service directory");
                }
            }
        }
    }
}

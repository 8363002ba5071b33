package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Entry point to the services: finds a service by its identifier, or the services of given
 * categories, and gives the descriptor of a service's interface.
 */
public abstract class CATServiceManager
{
    /**
     * The monitor is shared by the manager and its subclasses.
     */
    protected static CATIMonitor mon = CATMonitorManager.get("CATJWSInfra");

    /**
     * The one instance of the process.
     */
    private static CATServiceManager _instance;

    /**
     * Set when this process runs the service router, whose services are served here.
     */
    static boolean _serverProcess;

    /**
     * Returns the service manager of the process: the server one in the process that runs the
     * service router, initialized on first use, the client one elsewhere.
     */
    public static synchronized CATServiceManager getInstance()
    {
        // Because this method is synchronized, concurrent first calls still make one instance, and
        // init runs while the lock is held.
        if (_instance == null)
        {
            // _serverProcess must be set before the first call: once made, the instance is kept
            // whatever the flag later says.
            if (_serverProcess)
            {
                // Set before init, which asks for the instance again
                _instance = new CATServiceManagerServer();
                // Here init is called only for the server instance.
                _instance.init();
            }
            else
            {
                _instance = new CATServiceManagerClient();
            }
        }
        return _instance;
    }

    /**
     * Returns the service of the given identifier, or null when it cannot be found.
     */
    public abstract Object findService(String serviceId);

    /**
     * Returns the CategorizedService of each service having all the given categories
     * (category name to value).
     */
    public abstract Vector findServices(Hashtable categorizedServices);

    /**
     * Returns the InterfaceDescriptor of the given service, or null.
     */
    public abstract Object getInterface(String serviceId);

    /**
     * Called once when the instance is made.
     */
    protected void init()
    {
    }
}

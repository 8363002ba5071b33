// Stand-in for the platform's CATSession: the session of one HTTP client of the host, with its
// environment, its message catalog and its properties; the current session is kept per thread.
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.util.Hashtable;

public class CATSession
{
    private static final ThreadLocal<CATSession> current = new ThreadLocal<>();

    private final CATEnvironment env;
    private CATMessageCatalog catalog;
    private final Hashtable<String, Object> properties = new Hashtable<>();

    public CATSession(CATEnvironment env)
    {
        this.env = env;
    }

    public static CATSession getCurrentSession()
    {
        return current.get();
    }

    public static void setCurrentSession(CATSession session)
    {
        current.set(session);
    }

    public CATEnvironment getEnv()
    {
        return env;
    }

    public synchronized CATMessageCatalog getMessageCatalog()
    {
        if (catalog == null)
            catalog = new CATMessageCatalog(env, "English");
        return catalog;
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    /**
     * @param value the new value, or null to remove the property
     */
    public void setProperty(String name, Object value)
    {
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
    }
}

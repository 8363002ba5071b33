package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.catjwsicppdispatcher.Environment;

/**
 * Gives the environment of the current request: its session's, else the C++ side's once set up,
 * else the process's.
 */
public class CATServiceUtilities
{
    private static final CATServiceUtilities _instance = new CATServiceUtilities();

    /**
     * Built once, when the singleton is created.
     */
    private final CATEnvironment _processEnvironment = new CATEnvironment(System.getenv());

    public static CATServiceUtilities getInstance()
    {
        return _instance;
    }

    /**
     * Returns the environment of the current session, or else the environment of the C++ side
     * (see Environment), or else the environment of the process.
     */
    public synchronized CATEnvironment getCurrentEnvironment()
    {
        CATSession session = CATSession.getCurrentSession();
        // A session with no environment of its own falls through to the next source, as no session
        // does.
        if (session != null && session.getEnv() != null)
            return session.getEnv();
        if (Environment.getEnvironment() != null)
            return Environment.getEnvironment();
        return _processEnvironment;
    }
}

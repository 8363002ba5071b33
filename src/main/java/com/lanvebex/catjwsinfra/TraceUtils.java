package com.lanvebex.catjwsinfra;

import com.lanvebex.catjsystem.CATTrace;

/**
 * Writes errors, information and exceptions to a trace, when it is on.
 */
public class TraceUtils
{
    /**
     * These write nothing while the trace is off, but the caller's text is still built before the
     * call.
     */
    public static void traceError(CATTrace trace, String text)
    {
        if (trace.isActivated())
            trace.println("ERROR: " + text);
    }

    public static void traceInfo(CATTrace trace, String text)
    {
        if (trace.isActivated())
            trace.println(text);
    }

    public static void traceException(CATTrace trace, Throwable t)
    {
        if (trace.isActivated())
            trace.printStackTrace(t);
    }
}

// Stand-in for the platform's monitors: monitor <name> traces the levels up to the one the system
// property CATTrace.<name> gives ("true" for all), to standard error.
package com.lanvebex.catjsystem.catjsymonitor;

import com.lanvebex.catjsystem.CATTrace;

public class CATMonitorManager
{
    public static CATIMonitor get(final String name)
    {
        final CATTrace trace = CATTrace.getTrace(name);
        return new CATIMonitor() {
            public boolean isTracing(int level)
            {
                return level <= CATTrace.getLevel(name);
            }

            public void traceText(String text)
            {
                trace.println(text);
            }

            public void traceException(String text, Throwable t)
            {
                trace.println(text);
                trace.printStackTrace(t);
            }
        };
    }
}

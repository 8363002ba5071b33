// Stand-in for the platform's monitor interface (see CATMonitorManager).
package com.lanvebex.catjsystem.catjsymonitor;

public interface CATIMonitor
{
    boolean isTracing(int level);

    void traceText(String text);

    void traceException(String text, Throwable t);
}

// Stand-in for the platform's traces: trace <name> writes to standard error when the system
// property CATTrace.<name> is set (to anything but "false" or "0").
package com.lanvebex.catjsystem;

public class CATTrace
{
    private final String name;

    private CATTrace(String name)
    {
        this.name = name;
    }

    public static CATTrace getTrace(String name)
    {
        return new CATTrace(name);
    }

    /**
     * The level the trace is switched on at: 0 when off, Integer.MAX_VALUE for "true".
     */
    public static int getLevel(String name)
    {
        String value = System.getProperty("CATTrace." + name);
        if (value == null || value.equals("false"))
            return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public boolean isActivated()
    {
        return getLevel(name) > 0;
    }

    public void println(String text)
    {
        if (isActivated())
            System.err.println("[" + name + "] " + text);
    }

    public void printStackTrace(Throwable t)
    {
        if (isActivated()) {
            System.err.print("[" + name + "] ");
            t.printStackTrace();
        }
    }
}

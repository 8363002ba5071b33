package com.lanvebex.catjwsinfra.uddi;

import com.lanvebex.catjsystem.CATTrace;

/**
 * Helpers of the UDDI dialogs.
 */
public final class Utils {

    /** Trace of the UDDI dialogs (-DCATTrace.UDDI=true). */
    private static final CATTrace TRACE = CATTrace.getTrace("UDDI");

    /**
     * Not instantiable: only the static trace is offered.
     */
    private Utils() {
    }

    /**
     * Get the trace of the UDDI dialogs.
     * @return the trace "UDDI"
     */
    public static CATTrace getTrace() {
        return TRACE;
    }
}

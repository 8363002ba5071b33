package com.lanvebex.catjwsinfra.uddi;

/**
 * A connection to the UDDI registry could not be created.
 */
public class UDDIConnectionException extends Exception {

    /**
     * @param message what failed
     * @param cause the underlying exception, or null
     */
    public UDDIConnectionException(String message, Throwable cause) {
        // Passing a null cause leaves getCause() null, as with Exception.
        super(message, cause);
    }
}

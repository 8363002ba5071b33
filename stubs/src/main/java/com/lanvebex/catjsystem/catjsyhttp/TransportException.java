// Stand-in for the platform's transport error: an HTTP exchange failed or answered with an error.
package com.lanvebex.catjsystem.catjsyhttp;

public class TransportException extends Exception
{
    public TransportException(String message)
    {
        super(message);
    }

    public TransportException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

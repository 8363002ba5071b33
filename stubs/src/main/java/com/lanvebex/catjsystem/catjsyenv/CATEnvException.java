// Stand-in for the platform's environment error: the environment file cannot be read or written.
package com.lanvebex.catjsystem.catjsyenv;

public class CATEnvException extends Exception
{
    public CATEnvException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

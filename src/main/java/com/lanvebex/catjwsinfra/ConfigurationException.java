package com.lanvebex.catjwsinfra;

/**
 * A service or interface is configured in a way that cannot be used: a missing descriptor or
 * implementation class.
 */
public class ConfigurationException extends Exception
{
    public ConfigurationException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as ClassNotFoundException, as the cause.
     */
    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

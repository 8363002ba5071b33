// Stand-in for the platform's setting error: a settings repository cannot be read or written.
package com.lanvebex.catjsystem.catjsysetting;

public class CATSettingException extends Exception
{
    public CATSettingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

/**
 * A refusal or failure of a server manager, with its error id.
 */
public class ServerManagerException extends Exception
{
    private String _errorId;

    /**
     * The error id is stored apart from the message and read back only through getErrorId.
     */
    public ServerManagerException(String errorId, String message)
    {
        super(message);
        _errorId = errorId;
    }

    public String getErrorId()
    {
        return _errorId;
    }
}

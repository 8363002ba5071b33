// Stand-in for the platform's transaction error: no transaction, or one already open, on the thread.
package com.lanvebex.catjsystem.catjsytransaction;

public class CATTransactionException extends Exception
{
    public CATTransactionException(String message)
    {
        super(message);
    }
}

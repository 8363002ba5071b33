// Stand-in for the platform's CATTransactionId: the opaque id of one transaction of the host.
package com.lanvebex.catjsystem.catjsytransaction;

public class CATTransactionId
{
    private final String id;

    CATTransactionId(String id)
    {
        this.id = id;
    }

    public String toString()
    {
        return id;
    }
}

// Stand-in for the platform's CATTransactionManager: one transaction per thread, begun and
// committed by the host around each request, whose listeners are told of the commit.
package com.lanvebex.catjsystem.catjsytransaction;

import java.util.List;

public class CATTransactionManager
{
    private static final int STATUS_COMMITTED = 3;

    private static final CATTransactionManager instance = new CATTransactionManager();

    private final ThreadLocal<CATTransactionId> transaction = new ThreadLocal<>();

    private CATTransactionManager()
    {
    }

    public static CATTransactionManager getInstance()
    {
        return instance;
    }

    /**
     * @return the current thread's transaction, or null
     */
    public CATTransactionId getTransactionId() throws CATTransactionException
    {
        return transaction.get();
    }

    public void registerTransactionListener(CATTransactionListener l) throws CATTransactionException
    {
        transaction.get().listeners.add(l);
    }

    public void begin() throws CATTransactionException
    {
        transaction.set(new CATTransactionId());
    }

    /**
     * Tells every listener beforeCompletion, then every one afterCompletion(STATUS_COMMITTED), in
     * registration order, and ends the thread's transaction.
     */
    public void commit() throws CATTransactionException
    {
        List<CATTransactionListener> list = transaction.get().listeners;
        try {
            for (int i = 0; i < list.size(); i++)
                list.get(i).beforeCompletion();
            for (int i = 0; i < list.size(); i++)
                list.get(i).afterCompletion(STATUS_COMMITTED);
        } finally {
            transaction.remove();
        }
    }
}

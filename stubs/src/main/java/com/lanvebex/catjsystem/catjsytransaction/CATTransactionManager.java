// Stand-in for the platform's CATTransactionManager: one transaction per thread, begun and
// committed by the host around each request, whose listeners are told of the commit.
package com.lanvebex.catjsystem.catjsytransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CATTransactionManager
{
    public static final int STATUS_COMMITTED = 3;

    private static final CATTransactionManager instance = new CATTransactionManager();

    private final AtomicLong counter = new AtomicLong();
    private final ThreadLocal<CATTransactionId> transaction = new ThreadLocal<>();
    private final ThreadLocal<List<CATTransactionListener>> listeners = new ThreadLocal<>();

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
        if (transaction.get() == null)
            throw new CATTransactionException("No transaction on thread " + Thread.currentThread().getName());
        listeners.get().add(l);
    }

    public void begin() throws CATTransactionException
    {
        if (transaction.get() != null)
            throw new CATTransactionException("Transaction " + transaction.get() + " already open on thread "
                                              + Thread.currentThread().getName());
        transaction.set(new CATTransactionId("CATTX-" + counter.incrementAndGet()));
        listeners.set(new ArrayList<>());
    }

    /**
     * Tells every listener beforeCompletion, then every one afterCompletion(STATUS_COMMITTED), in
     * registration order, and ends the thread's transaction.
     */
    public void commit() throws CATTransactionException
    {
        if (transaction.get() == null)
            throw new CATTransactionException("No transaction on thread " + Thread.currentThread().getName());
        List<CATTransactionListener> list = listeners.get();
        try {
            for (int i = 0; i < list.size(); i++)
                list.get(i).beforeCompletion();
            for (int i = 0; i < list.size(); i++)
                list.get(i).afterCompletion(STATUS_COMMITTED);
        } finally {
            transaction.remove();
            listeners.remove();
        }
    }
}

package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import com.lanvebex.catjsystem.CATTrace;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The connections to C++ servers, per SSOKey: at most poolSize for a key, reused once handed back.
 * It also knows the host of this dispatcher, which the servers connect back to.
 */
public class RemoteConnectionPool
{
    private static CATTrace _trace = CATTrace.getTrace("CppDispatcher");

    private IRemoteConnectionFactory _factory;
    private String _hostServer = "localhost";
    private int _poolSize;
    private int _timeOut;

    // Map: key = SSOKey, value = its connections not in use
    private Map _idle = new HashMap();
    // Map: key = SSOKey, value = the number of its connections
    private Map _counts = new HashMap();

    public void init(IRemoteConnectionFactory factory, int poolSize)
    {
        _factory = factory;
        _poolSize = poolSize;
    }

    public void init(IRemoteConnectionFactory factory, String hostServer, int poolSize)
    {
        init(factory, poolSize);
        _hostServer = hostServer;
    }

    /**
     * @param timeOut how long a call waits for a connection of a full pool, in milliseconds
     */
    public void setAppliParameters(String application, int timeOut, int attempts)
    {
        _timeOut = timeOut;
    }

    public synchronized void setHostServer(String hostServer)
    {
        _hostServer = hostServer;
    }

    public synchronized String getHostServer()
    {
        return _hostServer;
    }

    /**
     * Returns a connection of the key not in use, a new one while the key has fewer than poolSize,
     * else waits for one to be handed back; null when none can be made or had in time.
     */
    public IRemoteConnection getRemoteConnection(SSOKey key)
    {
        // The lock covers only taking an idle connection or reserving a slot. The factory call
        // below runs outside it, so a slow connect does not hold up other callers or hand-backs.
        synchronized (this)
        {
            // The deadline is fixed once, so wake-ups meant for other keys do not lengthen the
            // wait. With _timeOut 5000, a call gives up about 5 seconds after it starts; with
            // _timeOut still 0, a full pool returns null at once.
            long end = System.currentTimeMillis() + _timeOut;
            while (true)
            {
                LinkedList idle = (LinkedList)_idle.get(key);
                if (idle != null && !idle.isEmpty())
                    return (IRemoteConnection)idle.removeFirst();
                if (count(key) < _poolSize)
                    break;
                long wait = end - System.currentTimeMillis();
                if (wait <= 0)
                    return null;
                try
                {
                    // putRemoteConnection and discount wake every waiter for every key, so the
                    // loop rechecks this key each time.
                    wait(wait);
                }
                catch (InterruptedException e)
                {
                    return null;
                }
            }
            // The slot is counted before the connection exists, so concurrent callers cannot pass
            // poolSize while it is being made.
            _counts.put(key, Integer.valueOf(count(key) + 1));
        }
        if (_trace.isActivated())
            _trace.println("new connection for " + key);
        IRemoteConnection connection = _factory.createRemoteConnection(key);
        // A failed creation gives its slot back and wakes the waiters.
        if (connection == null)
            discount(key);
        return connection;
    }

    public synchronized void putRemoteConnection(SSOKey key, IRemoteConnection connection)
    {
        LinkedList idle = (LinkedList)_idle.get(key);
        if (idle == null)
        {
            idle = new LinkedList();
            _idle.put(key, idle);
        }
        idle.addLast(connection);
        notifyAll();
    }

    public void deleteRemoteConnection(SSOKey key, IRemoteConnection connection)
    {
        connection.close();
        discount(key);
    }

    /**
     * Callers must hold the lock. A key never seen counts as 0.
     */
    private int count(SSOKey key)
    {
        Integer count = (Integer)_counts.get(key);
        return count == null ? 0 : count.intValue();
    }

    private synchronized void discount(SSOKey key)
    {
        _counts.put(key, Integer.valueOf(count(key) - 1));
        notifyAll();
    }
}

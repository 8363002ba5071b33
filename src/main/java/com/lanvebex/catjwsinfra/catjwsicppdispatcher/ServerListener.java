package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTrace;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

/**
 * Client-side loop that connects out to host:port and serves the requests framed by
 * RemoteConnectionManager.
 */
public class ServerListener implements Runnable
{
	private static CATTrace trace = CATTrace.getTrace("CppDispatcher");

    /**
     * Static state allows only one listener per JVM; this is not synchronized, so concurrent bind
     * calls can race.
     */
    private static Thread _messageLoopThread;
	private static volatile boolean _alive;

	private int _port;
	private String _host;

	private CppSoapEngine _engine;
	private CATSession _theSession;

	public static void bind(String host, int port, String authenticationCredential)
		throws IOException
	{
		// An empty credential leaves the previously stored one in place.
		if (authenticationCredential != null && authenticationCredential.length() > 0)
			SSOUtilities.setAuthenticationCredential(authenticationCredential);
		
        boolean traceEnabled = trace.isActivated();
        if (traceEnabled) trace.println("-> ServerListener.bind("+host+", "+port+")");

		// shutdown clears _messageLoopThread, so only a bind while one runs throws.
		if (_messageLoopThread != null)
			throw new IllegalStateException("A ServerListener is already running");

		ServerListener listener = new ServerListener(host, port);
		_alive = true;
		_messageLoopThread = new Thread(listener);
		_messageLoopThread.start();

        
        if (traceEnabled) trace.println("<- ServerListener.bind("+host+", "+port+")");
	}

	public static void shutdown() throws IOException
	{
        boolean traceEnabled = trace.isActivated();
        if (traceEnabled) trace.println("-> ServerListener.shutdown()");

		if (!_alive)
			throw new IllegalStateException("No ServerListener running");

		// The loop only notices this between reads, so a blocked read keeps join from returning;
		// the interrupt ends a wait() after marker 81 or the sleep between connection attempts.
		_alive = false;
		_messageLoopThread.interrupt();
		try
		{
			_messageLoopThread.join();
			_messageLoopThread = null;
		}
		catch (InterruptedException e)
		{
		    if ( trace.isActivated() )
		        trace.printStackTrace(e);
		}

        if (traceEnabled) trace.println("<- ServerListener.shutdown()");
	}

	public static boolean isAlive()
	{
		return _alive;
	}

	private ServerListener(String host, int port)
    	throws IOException
    {
		_host = host;
		_port = port;
		_engine = new CppSoapEngine();
		// The session is captured on the binding thread and installed in run, because the loop
		// thread does not inherit it.
		_theSession = CATSession.getCurrentSession();        
    }

	public void run()
	{
		CATSession.setCurrentSession(_theSession);
        
        boolean traceEnabled = trace.isActivated();
        if (traceEnabled) trace.println("-> ServerListener.run()");
		
        // re-register stub factory
        try
        {
            // Failures here are printed and ignored, so the loop still starts.
            reRegisterStubFactory();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        
		
        Socket socket=null;
		InputStream inputStream=null;

        while (_alive)
		{
			if (socket==null)
			{
                try
				{
					// A failed connect retries every second until shutdown clears _alive.
					socket = new Socket(_host, _port);
					inputStream=socket.getInputStream();
                    _engine.setSocket(socket);
                    if (traceEnabled) trace.println("->   bind succeded");
				}
				catch (IOException ioe)
				{
                    if (traceEnabled) trace.println("->   bind failed("+ioe.getMessage()+"). Retrying...");
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException ie)
					{
                        if (traceEnabled)
				            trace.printStackTrace(ie);
					}
				}
				continue;
			}

			try
			{
			    int marker = inputStream.read();

			    // end of stream: the dispatcher closed the connection, so connect again
			    if (marker == -1)
			        throw new IOException("Connection closed by the dispatcher");

                // request marker
                if (marker == 82)
                {
                    _engine.processRequest();
                }
                // suspend marker
                else if (marker == 81)
				{
				    // Nothing in this class calls notify, so resumption must come from outside or
				    // by interrupt (shutdown); an interrupt lands in the catch below and drops the socket.
				    synchronized(this){wait();}
				}
			}
			catch (Throwable t)
			{
                if (traceEnabled)
                {
                    StringWriter writer=new StringWriter();
                    t.printStackTrace(new PrintWriter(writer));

                    trace.println("->   Communication failure: " + t.getMessage());
                    trace.println("->   Stack trace: " + writer.toString());
                }

                // ensure cleanup
				try
                {
					socket.close();
				}
                catch (IOException ioe)
				{
                	if (traceEnabled)
                	{
				        trace.println("IOException caught while closing socket");
						trace.printStackTrace(ioe);
                	}
				}

                // Clearing these makes the next iteration reconnect.
                socket=null;
                inputStream=null;
			}
		}
		// shutdown between requests ends the loop while connected
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException ioe)
		{
			if (traceEnabled)
				trace.printStackTrace(ioe);
		}

        if (traceEnabled) trace.println("<- ServerListener.run()");
	}

	// implemented on the native side
	private native static void reRegisterStubFactory();
}

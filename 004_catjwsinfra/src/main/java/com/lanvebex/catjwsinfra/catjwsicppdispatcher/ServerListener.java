package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTrace;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

/**
 * Connects to the dispatcher on a background thread and processes the
 * requests it sends, reconnecting whenever the connection is lost.
 */
public class ServerListener implements Runnable
{
	private static CATTrace trace = 
		CATTrace.getTrace("CppDispatcher");

	private static Thread	_messageLoopThread;
	private static boolean	_alive;

	private int							_port;
	private String						_host;
	private CppSoapEngine	_engine;
	private CATSession 					_theSession;
	
	/**
	 * @throws IOException
	 */
	public static void bind(String host, int port, String credential) throws IOException {
		// The credential is installed before the listener thread starts, so requests handled on
		// that thread see it.
		if(credential!=null && credential.length()>0) {
			SSOUtilities.setAuthenticationCredential(credential);
		}
		boolean traceEnabled = trace.isActivated();
		if(traceEnabled) {
			trace.println("-> ServerListener.bind(" + host + ", " + port + ")");
		}

		// Only one listener may run per process, since the thread and alive flag are static.
		if(_messageLoopThread != null) {
			throw new IllegalStateException("A ServerListener is already running");
		}
		ServerListener l = new ServerListener(host, port);
		_alive = true;
		_messageLoopThread = new Thread(l);
		_messageLoopThread.start();
		if(traceEnabled) {
			trace.println("<- ServerListener.bind(" + host + ", " + port + ")");
		}
	}

	public static void shutdown() throws IOException {
		boolean traceEnabled = trace.isActivated();
		if(traceEnabled) {
			trace.println("-> ServerListener.shutdown()");
		}
		if(!_alive) {
			throw new IllegalStateException("No ServerListener running");
		}
		_alive = false;
		try {
			// Blocks until the loop sees _alive false; a thread stuck in a blocking read or wait
			// does not see the flag until it returns.
			_messageLoopThread.join();
		} catch (InterruptedException e) {
			if(trace.isActivated()) {
				trace.printStackTrace(e);
			}
		}
		if(traceEnabled) {
			trace.println("<- ServerListener.shutdown()");
		}
	}

	public static boolean isAlive() {
		return _alive;
	}

	private ServerListener(String host, int port) throws IOException
    {
        _host				= host;
        _port				= port;

        _engine = new CppSoapEngine();
        
        // The creating thread's session is captured here and installed on the listener thread in
        // run.
        _theSession = CATSession.getCurrentSession();
    }
    
    public void run() {

	   	CATSession.setCurrentSession(_theSession);
    	
    	boolean traceEnabled = trace.isActivated();

        if(traceEnabled) {
        	trace.println("-> ServerListener.run()");
        }

       try {
    	   reRegisterStubFactory();
       } catch (Throwable a) {
          a.printStackTrace();
       }

    	Socket socket = null;
    	InputStream stream = null;
        while(_alive)
        {
        	if(socket == null) {
        		// Not connected: (re)connect to the dispatcher
				try {
					socket = new Socket(_host, _port);
					stream = socket.getInputStream();
					_engine.setSocket(socket);
					if(traceEnabled) {
						trace.println("->   bind succeded");
					}
				} catch (IOException e) {
					if(traceEnabled) {
						trace.println("->   bind failed(" + e.getMessage() + "). Retrying...");
					}
					
					try {
						// Waits one second between reconnection attempts so an unreachable
						// dispatcher is not polled in a tight loop.
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						if(traceEnabled) {
							trace.printStackTrace(e1);
						}
					}
				}
        	} else { // socket != null
        		try {
        			// Each request is signalled by one byte: 'R' processes a request, 'Q' parks
        			// the thread on this object's monitor, and any other value, including -1 at
        			// end of stream, is ignored and the loop reads again.
        			int signal = stream.read();
        			if(signal == 'R') {
        				_engine.processRequest();
        			} else if(signal == 'Q') {
        				synchronized(this) {
        					this.wait();
        				}
        			}
				} catch (Throwable e) {
					if(traceEnabled) {
						StringWriter stringWriter = new StringWriter();
						e.printStackTrace(new PrintWriter(stringWriter));
						trace.println("->   Communication failure: " + e.getMessage());
						trace.println("->   Stack trace: " + stringWriter.toString());
					}
					// Any failure drops the connection; clearing socket makes the next loop
					// iteration reconnect.
					try {
						socket.close();
					} catch(IOException e1) {
						if(traceEnabled) {
							trace.println("IOException caught while closing socket");
							trace.printStackTrace(e1);
						}
					}
					socket = null;
					stream = null;
				}
        	}
        }

        if(traceEnabled) {
        	trace.println("<- ServerListener.run()");
        }
    }

    private static native void reRegisterStubFactory();
}

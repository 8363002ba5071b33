/*
 * Serves one binary service call: it reads the request through a BinaryEngine, runs the decoded
 * method on the service object, and writes the result back through the same engine switched to
 * response mode. Any failure while decoding or running the call becomes a CATServiceException,
 * which is sent as the response body with HTTP status 500. When tracing is on, the request and
 * response bytes are buffered so they can be logged, and the response is then encoded a second
 * time for the client.
 */
package com.lanvebex.catjwsinfra.transport.bin;

import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.catjsyhttp.HttpBinaryFormatter;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.CATServiceManager;
import com.lanvebex.catjwsinfra.CATServiceManagerServer;
import com.lanvebex.catjwsinfra.IWsRequest;
import com.lanvebex.catjwsinfra.IWsServerTransport;
import com.lanvebex.catjwsinfra.ServiceDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IWsServerTransportDsBinImpl implements IWsServerTransport 
{
    private static CATTrace _trace = CATTrace.getTrace("ServerSoapTransport"); 

    private static Class _environmentClr = null;

    /**
     * Reflective handle on getErrorInfo, cached in a static field after the first lookup; the
     * bridge class is only loaded once a call fails with a null target exception.
     */
    private static Method _getErrorInfo = null;
    
    
	public void invoke(IWsRequest httpServletRequest, Object object, ServiceDescriptor descriptor)
		    throws IOException
    {
			//Trace
            InputStream in = httpServletRequest.getInput();
            if (_trace.isActivated())
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int b = 0;
                
                byte[] buffer = new byte[1024];
                // Reads the whole request into memory so it can be logged, then replaces in with a
                // copy, because the original stream has been consumed.
                while ( b >= 0)
                {
                    b = in.read(buffer);
                    if (b != -1)
                    os.write(buffer, 0, b);
                }

                _trace.println("============ Request ==============");
                byte[] request = os.toByteArray();
                _trace.println(HttpBinaryFormatter.format(request));
                _trace.println("===================================");
                in = new ByteArrayInputStream(request);
            }
			
            //Deserialize 
            Object result = null;

            BinaryEngine deserializer = new BinaryEngine();
			try
			{
			    deserializer.setInterfaceDescriptor(descriptor.getInterfaceDescriptor());
			    // After decoding, the rest of the input is drained so the request body is fully
			    // consumed before the reply is written.
			    deserializer.deserialize(in);
		        //Read all stream
                while (in.read() != -1)
                    ;

				//Execute
				try
				{
				    Object impl = object;
				    // With no service object given, the running service is looked up by the
				    // descriptor's id; if none is found, error 101 is raised.
				    if (impl == null)
			        {
			            CATServiceManagerServer instance = (CATServiceManagerServer) CATServiceManager
	                    .getInstance();
	            
			            impl = instance.findService(descriptor.getId(), false);
			        }
	        
			        if (impl == null)
			        {
			            throw new CATServiceException(101);
			        }
	                Method javaMethod = deserializer.getJavaMethod();
			        Object paramList[] = deserializer.getParams();
	            
			        try   
			        {  
			            result = javaMethod.invoke(impl,paramList);
			        }
			        catch (InvocationTargetException ex)
			        {
			        	Throwable retError = ex.getTargetException();
			        	// A null target exception is taken as an error raised in the CLR bridge.
			        	// getErrorInfo returns the code text, the message and the argument
			        	// strings, so {"12", msg, args} gives code 12. If that lookup fails in any
			        	// way, a plain CATServiceException is used instead.
			        	if (retError == null)
			        	{
			        	    // fetch the error reported by the CLR bridge
			        	    try
			        	    {
			        	        if(_getErrorInfo == null){
			        	        	_environmentClr = Class.forName("com.lanvebex.catjwsinfra.clrbridge.EnvironmentClr");
					                
			        	        	Class params[] = {};
						            _getErrorInfo = _environmentClr.getMethod("getErrorInfo",params);
			        	        }

			        			Object[] args = {};

					            Object codes[] = (Object[]) _getErrorInfo.invoke(_environmentClr,args);

					            int code = Integer.parseInt((String) codes[0]);
					            String message = (String)codes[1];
					            String[] parameters = (String[]) codes[2];

					            retError=new CATServiceException(code,parameters,message);
			        	    }
			        	    catch(Throwable e2)
			        	    {
			        	        retError = new CATServiceException();
			        	    }		        		
			        	}
			        	// Rethrown so the catches below turn it into the result: a
			        	// CATServiceException is kept as it is, and any other Throwable is
			        	// wrapped.
			        	throw retError;
			        }

			        
				}
	            catch (CATServiceException e)
	            {
	                result = e;
	            }
				catch(Throwable e)
				{
			        result = new CATServiceException(e);
				}
			}
			catch(Throwable e)
			{
		        result = new CATServiceException(e);
			}			
			
			if (result instanceof CATServiceException)
			{
				// The status is set before any body is written, because the reply may be streamed
				// straight to the client below.
				httpServletRequest.sendError(500);
			}
        	deserializer.setReturnValue(result);
			deserializer.setResponse(true);
				
			//Serialize
        	try
        	{
                //Trace
				if (_trace.isActivated())
				{
		            ByteArrayOutputStream os = new ByteArrayOutputStream();
		            // This serialization only feeds the trace; the engine is serialized again
		            // below for the real reply.
		            deserializer.serialize(os);
		            

		            _trace.println("========= Response ================");
		            byte[] reponse = os.toByteArray();
		            _trace.println(HttpBinaryFormatter.format(reponse));
		            _trace.println("===================================");
				}
				
				httpServletRequest.setContentType("application/octetstream");
				// Error replies, and requests that carried a content length, get a buffered reply
				// with an explicit Content-Length; any other reply is streamed.
				if (result instanceof CATServiceException || httpServletRequest.getContentLength() != -1)
				{
					ByteArrayOutputStream os = new ByteArrayOutputStream();
	            	deserializer.serialize(os);
	            	byte[] response = os.toByteArray();
					// Content length needed
					httpServletRequest.setContentLength(response.length);
					httpServletRequest.getOutput().write(response);
					httpServletRequest.getOutput().flush();
        		}
        		else
        		{
        			OutputStream out = httpServletRequest.getOutput();
            		deserializer.serialize(out);
            		out.flush();
        		}
        	}
        	catch (Exception e)
        	{
            	// Any failure while writing the reply surfaces to the caller as an IOException
            	// with a fixed message.
            	throw new IOException("Internal error in response serialization");
        	}
    }
}

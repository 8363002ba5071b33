/*
 * Encodes and decodes one service call in a binary form: the request, which carries the method
 * name and named arguments, and the response, which carries the return value and the OUT parameter
 * values. One instance holds the state of a call: the model method, its Java method, the argument
 * array and the return value. The isResponse flag chooses which half of the exchange serialize and
 * deserialize handle. On the server, deserialize finds the method through the interface descriptor
 * and builds the arguments; after setReturnValue and setResponse(true), serialize writes the reply
 * from the same instance. Values go through an ObjectStreamHelper, and OUT parameters travel as
 * the values held inside their holder objects.
 */
package com.lanvebex.catjwsinfra.transport.bin;

import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;
import com.lanvebex.catjsystem.catjsyhttp.IDeserializable;
import com.lanvebex.catjsystem.catjsyhttp.ISerializable;
import com.lanvebex.catjsystem.catjsyhttp.TransportException;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;
import com.lanvebex.catjwsinfra.catjwsitools.model.IParameter;
import com.lanvebex.catjwsinfra.catjwsitools.model.IType;
import com.lanvebex.catjwsinfra.catjwsitype.Holder;
import com.lanvebex.catjwsinfra.transport.soap.Utilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Both layouts start with the VERSION string. A request then holds the method's local name, a
 * count and that many name/value pairs. A response holds the marker "Response" and the return
 * value, then, unless the return value is an exception, a count and name/value pairs for the OUT
 * parameters only.
 */
public class BinaryEngine implements ISerializable, IDeserializable
{
    private static CATTrace _trace = CATTrace.getTrace("ServerBinaryTransport"); 
    
    /**
     * Written first and compared for exact equality on read, so a stream whose first string
     * differs is rejected before anything else is read.
     */
    private static final String VERSION="BinarySoap 1.0";
    
    private InterfaceDescriptor itfDescriptor;

    /**
     * Java counterpart of method; its parameter classes decide whether each argument is passed
     * directly or inside a holder, and for a holder the return type of getValue gives the value
     * type.
     */
    private Method javaMethod;

    /**
     * Arguments by parameter position. Entries for OUT parameters are holder objects: the request
     * branch of deserialize creates them, and the response branch sets the received values into
     * the holders already present.
     */
    private Object[] params;

    private Object returnValue;

    private IMethod method;

    /**
     * false selects the request layout and true the response layout, in both serialize and
     * deserialize; it starts false, so a new instance reads or writes a request.
     */
    private boolean isResponse;

    BinaryEngine()
    {
    }

    protected void setInterfaceDescriptor(InterfaceDescriptor itf)
    {
        itfDescriptor = itf;
    }

    protected Method getJavaMethod()
    {
        return javaMethod;
    }
    
    protected void setJavaMethod(Method javaMethod)
    {
        this.javaMethod = javaMethod;
    }
    
    protected Object[] getParams()
    {
        return params;
    }

    protected void setParams(Object[] params)
    {
        this.params = params;
    }

    protected Object getReturnValue()
    {
        return returnValue;
    }

    protected void setReturnValue(Object returnValue)
    {
        this.returnValue = returnValue;
    }

    protected void setMethod(IMethod method)
    {
        this.method = method;
    }

    /**
     * Reads one message in the layout chosen by isResponse and stores what it reads in the fields.
     * Every failure, including the TransportExceptions thrown inside, is wrapped in a new
     * TransportException by the outer catch.
     */
    public void deserialize(InputStream input) throws TransportException
    {
        try
        {
            // A fresh helper per message, so the structure classes allowed for one method do not
            // carry over to another call.
            ObjectStreamHelper objectStreamHelper = new ObjectStreamHelper();
            ObjectInputStream in = new ObjectInputStream(input, objectStreamHelper);
            
            String version = (String)in.readObject();
            if (!version.equals(VERSION))
                throw new TransportException("incompatible binary stream");

            if (isResponse)
            {
                // The response branch needs method, javaMethod and params to be set beforehand,
                // since the OUT values are written into the holders already in params.
                objectStreamHelper.allowStructures(method.getTypes());
                List parameters = method.getParameters();

                Class[] parameterClasses = javaMethod.getParameterTypes(); 

                // types holds, per position, the class that setValue takes: the holder's getValue
                // return type for an OUT parameter, otherwise the declared class. Model parameters
                // and Java parameters are paired by index, so both lists must be in the same
                // order.
                Class[] types = new Class[parameterClasses.length];
                int nOut = 0;
                for (int i = 0; i < parameterClasses.length; i++)
                {
                    IParameter param = (IParameter) parameters.get(i);
                    
                    if (param.getDirections().contains(IParameter.Direction.OUT))
                    {
                        nOut++;
                    }
                }
                // indexParam maps the k-th OUT value in the stream to its parameter position. For
                // parameters (a IN, b OUT, c IN/OUT), nOut is 2 and indexParam is {1, 2}, which
                // matches the order in which serialize writes OUT parameters.
                int[] indexParam = new int[nOut];
                int index = 0;

                for (int i = 0; i < parameterClasses.length; i++)
                {
                    IParameter param = (IParameter) parameters.get(i);
                    
                    // handle out parameters
                    if (param.getDirections().contains(IParameter.Direction.OUT))
                    {
                        indexParam[index++]=i;
                        try
                        {
                            // A holder class without a public no-argument getValue cannot receive
                            // a value, so the response is refused.
                            Method m = parameterClasses[i].getMethod("getValue");
                            types[i] = m.getReturnType();
                        }
                        catch (Exception e)
                        {
                            _trace.println("getValue not found on class " + parameterClasses[i].getName());
                            _trace.printStackTrace(e);
                            throw new TransportException("getValue not found on class " + parameterClasses[i].getName());
                        }
                    }
                    else
                    {
                        types[i] = parameterClasses[i];
                    }
                }

                String marker;
                marker = (String) in.readObject();
                
                if (!marker.equals("Response"))
                    throw new TransportException("");
                // The return value comes right after the marker. When it decodes as a
                // CATServiceException, nothing more is read and the OUT holders are left
                // untouched.
                returnValue = objectStreamHelper.getObjectFromStream(in);
                if (!(returnValue instanceof CATServiceException))
                {
                    int nbParams;
    
                    // Each pair is placed through indexParam, so the i-th pair lands in the i-th
                    // OUT parameter whatever name it carries.
                    nbParams = in.readInt();
    
                    for (int i = 0; i < nbParams; i++)
                    {
                        // parameter name, not used
                        in.readObject();
                        index =indexParam[i];
                        try
                        {
                            Object value = objectStreamHelper.getObjectFromStream(in);
                            
                            // setValue is looked up with the type taken from getValue, so a holder
                            // whose getValue returns String must offer setValue(String).
                            Method m = parameterClasses[index].getMethod("setValue", types[index]);
                            // a null holder takes no value, as in the SOAP transport
                            if (params[index] != null)
                                m.invoke(params[index],value);
                        }
                        catch (Exception e)
                        {
                            _trace.printStackTrace(e);
                            throw new TransportException("Cannot set the out parameter " + index, e);
                        }
                    }
                }
            }
            else
            {
                // Request layout. The method is found by the local part of its model name; when
                // two interface methods share a local name, the map keeps the one put last.
                String methodName = (String) in.readObject();
    
                // Maps each model method of the interface to its Java method; the model method
                // found by name is the key.
                Map methodsMap = Utilities.getWsdlToJavaMethodMap(itfDescriptor);
    
                Map wsdlMethodsMap = new HashMap();
    
                for (Iterator iter = itfDescriptor.getInterface().getMethods().iterator(); iter.hasNext();)
                {
                    IMethod m = (IMethod) iter.next();
    
                    wsdlMethodsMap.put(m.getName().getLocalPart(), m);
                }
    
    
                method = (IMethod) wsdlMethodsMap.get(methodName);
    
                javaMethod = (Method) methodsMap.get(method);
    
                if (method == null)
                {
                    _trace.println("Cannot find method on service");
                    throw new java.lang.RuntimeException(
                                    "Cannot find method on service");
                }
                // Only the structure classes of this method's types may be created while its
                // arguments are read.
                objectStreamHelper.allowStructures(method.getTypes());
    
                List parameters = method.getParameters();
    
                Class[] parameterClasses = javaMethod.getParameterTypes();
                Class[] types = new Class[parameterClasses.length];
    
                for (int i = 0; i < parameterClasses.length; i++)
                {
                    IParameter param = (IParameter) parameters.get(i);
                    if (param.getDirections().contains(IParameter.Direction.OUT))
                    {
                        try
                        {
                            Method m = parameterClasses[i].getMethod("getValue");
                            types[i] = m.getReturnType();
                        }
                        catch (Exception e)
                        {
                            _trace.printStackTrace(e);
    
                            throw new java.lang.RuntimeException(
                                            "Cannot get parameters");
                        }
                    }
                    else
                        types[i] = parameterClasses[i];
                }
                Map parametersMap = new HashMap();
                
                 for(int i=0,nb = parameters.size();i<nb;i++)
                  {
                      IParameter parameter = (IParameter) parameters.get(i);

                      parametersMap.put(parameter.getName().getLocalPart(), new Integer(i));
                  }
    
                // One slot per model parameter; slots after the last argument read stay null.
                params = new Object[parameters.size()];
    
                int nbArgs = in.readInt();
    
                for (int i = 0; i < nbArgs; i++)
                {
                    String argName;
    
                    argName = (String) in.readObject();
                    Object ob = objectStreamHelper.getObjectFromStream(in);
                    
                    // arguments are matched by position
                    int indexArg = i;
                    
                    
                    // An OUT or IN/OUT argument is wrapped in a new holder made with the holder
                    // class's no-argument constructor, and the received value is set into it, so
                    // the Java method receives the holder type it declares.
                    if (((IParameter) parameters.get(indexArg)).getDirections().contains(
                                    IParameter.Direction.OUT))
                    {
                        try
                        {
                            params[indexArg] = parameterClasses[indexArg].newInstance();
                            Method m = parameterClasses[indexArg].getMethod("setValue",
                                            types[indexArg]);
                            m.invoke(params[indexArg], new Object[] { ob });
                        }
                        catch (Exception e)
                        {
                            _trace.printStackTrace(e);
    
                            throw new TransportException("");
                        }
    
                    }
                    else
                        params[indexArg] = ob;
    
                }
            }//!isResponse
            
            in.finish();
        }
        catch (Exception e)
        {
            _trace.println("Error in deserialization process");
            _trace.printStackTrace(e);
            throw new TransportException("Error in deserialization process", e);
        }
    }

    /**
     * Writes the message chosen by isResponse. A TransportException is traced and rethrown
     * unchanged; any other failure is wrapped in a new one.
     */
    public void serialize(OutputStream output) throws TransportException
    {
        try
        {   
            ObjectStreamHelper objectStreamHelper = new ObjectStreamHelper();
            ObjectOutputStream out = new ObjectOutputStream(output, objectStreamHelper);
            
            out.writeObject(VERSION);
            
            if (!isResponse) //Request
            {
                // Request layout. Every model parameter is written by position, with its model
                // type so that structures can be encoded; holders are unwrapped by dereference
                // first.
                out.writeObject(method.getName().getLocalPart());

                List parameters = method.getParameters();
                int nbParams = parameters.size();
                out.writeInt(nbParams);
                for (int i = 0; i < nbParams; i++)
                {
                    IParameter parameter = (IParameter) parameters.get(i);
                    out.writeObject(parameter.getName().getLocalPart());
                    Object ob = dereference(params[i],parameter.getDirections());
                    objectStreamHelper.putObjectToStream(out,parameter.getType(),ob);
                }
            }
            else
            {
                out.writeObject("Response");
                // A Throwable return value is written alone, with a null type and no OUT section;
                // any other value is followed by the OUT count and pairs.
                if (!(returnValue instanceof Throwable))
                {
                    IParameter returnParameter = method.getReturnParameter();
                    // A method with no return parameter writes its value with a null type.
                    IType returnType=null;
                    if (returnParameter!=null)
                    {
                        returnType = returnParameter.getType();
                    }
                    objectStreamHelper.putObjectToStream(out,returnType,returnValue);
                    
                    List parameters = method.getParameters();

                    // on compte les OUT
                    int nOut=0;
                    int size = parameters.size();
                    for (int i = 0; i < size; i++)
                    {
                        IParameter p = (IParameter) parameters.get(i);
                        if (p.getDirections().contains(IParameter.Direction.OUT))
                        {
                            nOut++;
                        }
                    }

                    // The count goes before the pairs because the reader loops on it, then places
                    // the pairs through its indexParam table.
                    out.writeInt(nOut);

                    // ecriture
                    
                    for (int i = 0; i < size; i++)
                    {
                        IParameter parameter = (IParameter) parameters.get(i);
                        if (parameter.getDirections().contains(IParameter.Direction.OUT))
                        {
                            
                            out.writeObject(parameter.getName().getLocalPart());
                            Object ob = dereference(params[i],parameter.getDirections());
                            objectStreamHelper.putObjectToStream(out,parameter.getType(),ob);
                        }
                    }
                }
                else
                {
                    objectStreamHelper.putObjectToStream(out,null,returnValue);
                }
            }
            
            out.finish();
        }
        catch (TransportException e)
        {
            _trace.printStackTrace(e);
            throw e;
                
        }
        catch (Exception e)
        {
            _trace.println("Error in serialization process");
            _trace.printStackTrace(e);
            throw new TransportException("Error in serialization process", e);
        }
    }

    protected void setResponse(boolean isResponse)
    {
        this.isResponse = isResponse;
    }
    
    /**
     * Returns the value to put on the wire for an argument: for a Holder, the content read through
     * its getValue method; otherwise the argument itself. A null argument is refused only when the
     * parameter is both IN and OUT, so a null OUT-only argument is written as null.
     */
    private Object dereference(Object initVal, Set directions) throws TransportException
    {
    	Object param = initVal;
    	
        // null,IN, OUT NOK
        if (initVal == null
                        && (directions.contains(IParameter.Direction.IN) && directions
                                        .contains(IParameter.Direction.OUT)))
            {
        	_trace.println("Null holder forbidden");
        	throw new TransportException("Null holder forbidden");
            }
        
        if (initVal instanceof Holder)
        {
            try {
                Method m = initVal.getClass().getMethod("getValue");
                param = m.invoke(initVal, null);
            }
            catch (Exception e)
            {
            	_trace.println("Exception while derefencing value "+initVal);
            	_trace.printStackTrace(e);
            	throw new TransportException("Exception while derefencing value "+initVal, e);
            }
        }
        
        return param;
    }
}//class

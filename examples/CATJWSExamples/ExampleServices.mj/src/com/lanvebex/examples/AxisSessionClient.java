package com.lanvebex.examples;

import com.lanvebex.catjwsinfra.handlers.axis10.SessionHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.encoding.XMLType;
import javax.xml.rpc.handler.HandlerInfo;

import org.apache.axis.client.Service;

/**
 * Calls an operation of a SOAP endpoint twice through Apache Axis 1.4, with SessionHandler in the handler
 * chain: it sends the user name and password, and the session cookie of the first answer with the next calls.
 */
public class AxisSessionClient
{
    public static void main(String[] args) throws Exception
    {
        // Five arguments are required: endpoint, user, password, namespace and operation; any
        // further ones are sent as string parameters.
        if (args.length < 5)
        {
            System.err.println("usage: AxisSessionClient <endpoint URL> <user> <password> <namespace> <operation> [string argument ...]");
            System.exit(1);
        }
        Service service = new Service();
        // Axis sends and reads the cookies only for calls that maintain a session
        service.setMaintainSession(true);
        // The handler is registered under this port name, so every call created below with the
        // same port goes through it.
        QName port = new QName(args[3], "SessionPort");
        Map config = new HashMap();
        config.put(Call.USERNAME_PROPERTY, args[1]);
        config.put(Call.PASSWORD_PROPERTY, args[2]);
        // The user name and password reach SessionHandler through this configuration map, not
        // through the calls.
        service.getHandlerRegistry().getHandlerChain(port).add(new HandlerInfo(SessionHandler.class, config, null));

        // Arguments from index 5 on become parameters arg0, arg1, ...; with exactly five arguments
        // the array is empty and the operation is called without parameters.
        Object[] params = Arrays.copyOfRange(args, 5, args.length);
        // Two calls: the second is the one that carries the session cookie of the first answer.
        for (int i = 1; i <= 2; i++)
        {
            // a new call each time: the session goes from one to the next through the handler
            Call call = service.createCall(port);
            call.setOperationName(new QName(args[3], args[4]));
            call.setTargetEndpointAddress(args[0]);
            for (int p = 0; p < params.length; p++)
                call.addParameter("arg" + p, XMLType.XSD_STRING, ParameterMode.IN);
            call.setReturnType(XMLType.XSD_STRING);
            System.out.println("call " + i + ": " + call.invoke(params));
        }
    }
}

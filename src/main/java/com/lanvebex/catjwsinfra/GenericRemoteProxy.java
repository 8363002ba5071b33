package com.lanvebex.catjwsinfra;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Dynamic proxy of a service's Java interface: each call goes to the service's endpoint through a
 * client transport.
 */
public class GenericRemoteProxy implements InvocationHandler
{
    private InterfaceDescriptor _descriptor;
    private String _endpoint;
    private IWsClientTransport _transport;

    private GenericRemoteProxy(InterfaceDescriptor descriptor, String endpoint, IWsClientTransport transport)
    {
        _descriptor = descriptor;
        _endpoint = endpoint;
        _transport = transport;
    }

    /**
     * Creates a proxy implementing the Java interface of the descriptor.
     * @exception ConfigurationException if the Java interface cannot be loaded
     */
    public static Object createProxy(InterfaceDescriptor descriptor, String endpoint, IWsClientTransport transport)
        throws ConfigurationException
    {
        Class itf = descriptor.getJavaInterface();
        return Proxy.newProxyInstance(itf.getClassLoader(), new Class[] { itf },
                                      new GenericRemoteProxy(descriptor, endpoint, transport));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Object methods are answered locally and never reach the transport.
        if (method.getDeclaringClass() == Object.class)
        {
            if (method.getName().equals("equals"))
                return Boolean.valueOf(proxy == args[0]);
            if (method.getName().equals("hashCode"))
                return Integer.valueOf(System.identityHashCode(proxy));
            // A proxy dispatches only equals, hashCode and toString from Object, so this is
            // toString.
            return "Proxy of " + _descriptor + " at " + _endpoint;
        }
        // A method with no parameters gives null args; the transport always gets an array.
        return _transport.invoke(_descriptor, _endpoint, method, args != null ? args : new Object[0]);
    }
}

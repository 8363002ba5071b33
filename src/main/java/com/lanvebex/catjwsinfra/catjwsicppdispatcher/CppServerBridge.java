package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import com.lanvebex.catjwsinfra.ServiceDescriptor;
import com.lanvebex.catjwsinfra.jnibridge.ServerStub;

/**
 * Makes in this process the C++ services that run on the client: the generated stub of the
 * service's interface, p.IFoo giving p.IFooServerStub, bound to a new C++ object of the class id
 * the descriptor names as implementation.
 */
public class CppServerBridge
{
    private static final CppServerBridge _instance = new CppServerBridge();

    public static CppServerBridge getInstance()
    {
        return _instance;
    }

    public Object instantiateService(ServiceDescriptor descriptor) throws Exception
    {
        // The stub class must be loadable under the interface name plus "ServerStub", or
        // Class.forName throws ClassNotFoundException.
        Class stubClass = Class.forName(descriptor.getInterfaceDescriptor().getJavaInterfaceName() + "ServerStub");
        // Each call makes a new C++ object, so callers cache the result.
        return ServerStub.createStub(stubClass, descriptor.getImplementation());
    }
}

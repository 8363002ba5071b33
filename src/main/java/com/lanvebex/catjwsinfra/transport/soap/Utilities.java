package com.lanvebex.catjwsinfra.transport.soap;

import com.lanvebex.catjwsinfra.ConfigurationException;
import com.lanvebex.catjwsinfra.InterfaceDescriptor;
import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Helpers of the transports.
 */
public class Utilities
{
    // Map: key = InterfaceDescriptor, value = its map of methods.
    private static Map _descriptorToMethodMap = new WeakHashMap();

    /**
     * Maps each method of the model of an interface (IMethod) to the method of its Java interface
     * (java.lang.reflect.Method) of the same name.
     * @exception ConfigurationException if the interface or its model cannot be had
     */
    public static synchronized Map getWsdlToJavaMethodMap(InterfaceDescriptor descriptor) throws ConfigurationException
    {
        // Built once per descriptor and cached; the method is synchronized because WeakHashMap is
        // not thread-safe. Weak keys let a descriptor no longer used drop its map.
        Map map = (Map)_descriptorToMethodMap.get(descriptor);
        if (map == null)
        {
            Map javaMethods = new HashMap();
            Method[] methods = descriptor.getJavaInterface().getMethods();
            for (int i = 0; i < methods.length; i++)
                javaMethods.put(methods[i].getName(), methods[i]);
            map = new HashMap();
            for (Iterator i = descriptor.getInterface().getMethods().iterator(); i.hasNext();)
            {
                IMethod method = (IMethod)i.next();
                // Matched on the local part of the model method's QName, namespace ignored; a
                // model method with no Java method of that name maps to null.
                map.put(method, javaMethods.get(method.getName().getLocalPart()));
            }
            _descriptorToMethodMap.put(descriptor, map);
        }
        return map;
    }

    /**
     * Returns the method of the model of an interface that maps to that method of its Java interface,
     * or null.
     */
    public static IMethod getMethod(InterfaceDescriptor descriptor, Method method) throws ConfigurationException
    {
        IMethod found = null;
        Map methods = getWsdlToJavaMethodMap(descriptor);
        // No early exit: if several model methods map to the same Java method, the last in the
        // map's iteration order is returned.
        for (Iterator i = methods.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry)i.next();
            if (method.equals(entry.getValue()))
                found = (IMethod)entry.getKey();
        }
        return found;
    }
}

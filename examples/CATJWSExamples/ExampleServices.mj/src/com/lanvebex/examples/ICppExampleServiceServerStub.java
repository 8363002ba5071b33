package com.lanvebex.examples;

import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.jnibridge.ServerStub;

/**
 * Stub of ICppExampleService, as the compiler generates one, except that each method computes its
 * answer in Java, standing in for the C++ component whose handle the stub holds.
 */
public class ICppExampleServiceServerStub extends ServerStub implements ICppExampleService
{
    protected String getIID()
    {
        // This must be the same iid as the one declared for ICppExampleService.
        return "{3A7C2E91-5B4D-4F60-9E1A-2C8B7D6F0E13}";
    }

    public String greet(String name) throws CATServiceException
    {
        // The handle of the C++ component is shown in hexadecimal.
        return "Hello, " + name + ", from C++ component 0x" + Long.toHexString(_cpphandle) + "!";
    }

    public int multiply(int a, int b) throws CATServiceException
    {
        // 6 * 7 gives 42; a product beyond the int range wraps around.
        return a * b;
    }
}

/*
 * Checks C++ example components in two ways. The first test looks up the example service through
 * CATServiceManager with the install path set, calls two methods on its stub, and checks that a
 * second lookup returns the same stub. The second test runs this class's main in a child process
 * with no native library path, then reads its traced output. That output shows the environment
 * class loading while its native setup fails, and both stub classes failing to initialize.
 */
package com.lanvebex.catjwsinfra.jnibridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.CATServiceManager;
import com.lanvebex.catjwsinfra.Routers;
import com.lanvebex.examples.ICppExampleServiceServerStub;

import java.util.Map;

import org.junit.Test;

/**
 * C++ components through the native stand-in, and without it.
 */
public class JniBridgeTest
{
    static final String ID = "urn:CATJWSExamples:CppExampleService";

    @Test
    public void clientServiceRunsThroughItsStub() throws Exception
    {
        // The service manager finds the component through the CATInstallPath given in the current
        // session's environment.
        CATSession.setCurrentSession(new CATSession(new CATEnvironment(Map.of("CATInstallPath", Routers.INSTALL))));
        ICppExampleServiceServerStub stub = (ICppExampleServiceServerStub) CATServiceManager.getInstance().findService(ID);
        // A nonzero handle shows the stub is bound to a native object. The greeting includes that
        // handle in hex.
        assertNotEquals(0, stub._cpphandle);
        assertEquals("Hello, Ada, from C++ component 0x" + Long.toHexString(stub._cpphandle) + "!", stub.greet("Ada"));
        assertEquals(42, stub.multiply(6, 7));
        // A second lookup returns the cached stub rather than a new one.
        assertSame(stub, CATServiceManager.getInstance().findService(ID));
    }

    @Test
    public void withoutTheLibraryOnlyTheEnvironmentClassLoads() throws Exception
    {
        // The child process gets an empty environment and the trace flag, and its output is
        // returned as text.
        String out = Routers.run(JniBridgeTest.class, Map.of(), "-DCATTrace.CATJWSInfra=true");
        assertTrue(out, out.contains("[CATJWSInfra] Unable to load CATJWSApiCppJni library"));
        // The environment class loads but fails on its native method. The two stub classes fail
        // because the library is not on java.library.path.
        assertTrue(out, out.contains("setup: java.lang.UnsatisfiedLinkError: 'java.lang.String " + CppEnvironmentJni.class.getName()));
        assertTrue(out, out.contains("JniStubBase: java.lang.UnsatisfiedLinkError: no CATJWSApiCppJni in java.library.path"));
        assertTrue(out, out.contains("ServerStub: java.lang.UnsatisfiedLinkError: no CATJWSApiCppJni in java.library.path"));
    }

    /**
     * What withoutTheLibraryOnlyTheEnvironmentClassLoads runs, without java.library.path.
     */
    public static void main(String[] args)
    {
        try
        {
            // Constructing the object works, and only the native setup call raises the link error.
            new CppEnvironmentJni().setup();
        }
        catch (UnsatisfiedLinkError e)
        {
            System.out.println("setup: " + e);
        }
        // Class.forName initializes each class, and Throwable catches whatever that initialization
        // throws.
        for (Class stub : new Class[] { JniStubBase.class, ServerStub.class })
        {
            try
            {
                Class.forName(stub.getName());
            }
            catch (Throwable e)
            {
                System.out.println(stub.getSimpleName() + ": " + e);
            }
        }
    }
}

package com.lanvebex.catjwsinfra.catjwsicppdispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanvebex.catjwsinfra.CATServiceUtilities;
import com.lanvebex.catjwsinfra.jnibridge.CppEnvironmentJni;

import org.junit.Test;

/**
 * The environment of the C++ side, from the native stand-in (surefire sets a variable holding the
 * separators, CATJWSTestSeparators).
 */
public class EnvironmentTest
{
    @Test
    public void nativeEnvironmentIsOfferedWithoutSession()
    {
        // The native environment, once converted, must equal the JVM's own variables.
        assertEquals(System.getenv(), Environment.convertToMap(CppEnvironmentJni.getNativeEnvironment()));
        new CppEnvironmentJni().setup();
        assertSame(Environment.getEnvironment(), CATServiceUtilities.getInstance().getCurrentEnvironment());
        // The value holds a backslash, a newline and '=', and must come back neither split nor
        // escaped.
        assertEquals("a\\b\nc=d", Environment.getEnvironment().getValue("CATJWSTestSeparators", null));
    }
}

/*
 * Checks that CATServiceException takes its message from the message catalog of the current
 * session. The test writes a catalog and an environment whose install path leads to it, makes a
 * session of that environment current, and compares the messages of three error codes; the current
 * session is cleared after each test.
 */
package com.lanvebex.catjwsinfra;

import static org.junit.Assert.assertEquals;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CATServiceExceptionTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void noSession()
    {
        CATSession.setCurrentSession(null);
    }

    @Test
    public void messageComesFromTheSessionCatalogWithItsArguments() throws Exception
    {
        File catalogs = tmp.newFolder("install", "resources", "msgcatalog");
        Files.writeString(new File(catalogs, "Orders.CATNls").toPath(),
            "Error_7 = Order /p1 has /p2 lines, /p1 is closed\nError_8 = No order\n");
        File envFile = tmp.newFile("env.properties");
        // catalogs is install/resources/msgcatalog, so going two levels up gives the install
        // folder itself.
        Files.writeString(envFile.toPath(), "CATInstallPath=" + catalogs.getParentFile().getParent().replace("\\", "/"));
        CATSession.setCurrentSession(new CATSession(new CATEnvironment(envFile)));

        CATServiceException e = new CATServiceException(7, new String[] { "A-1", "3" }, "Orders");
        // Each of the two places of /p1 takes the first argument, and /p2 takes the second.
        assertEquals("Order A-1 has 3 lines, A-1 is closed", e.getMessage());
        assertEquals(7, e.getErrorCode());
        assertEquals("No order", new CATServiceException(8, new String[0], "Orders").getMessage());
        // Code 9 has no catalog entry, so the message falls back to the code alone and the
        // argument is not used.
        assertEquals("Error Code: 9", new CATServiceException(9, new String[] { "x" }, "Orders").getMessage());
    }
}

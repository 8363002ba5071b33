package com.lanvebex.catjwsinfra.directory.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.Routers;
import com.lanvebex.catjwsinfra.directory.CategorizationInfo;
import com.lanvebex.catjwsinfra.directory.IServiceDirectory;
import com.lanvebex.catjwsinfra.directory.ServiceInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The queries and checks of the directory, on its database and in its local form.
 */
public class ServiceDirectoryTest
{
    static CategorizationInfo category(String name, String value)
    {
        CategorizationInfo c = new CategorizationInfo();
        c.setName(name);
        c.setValue(value);
        return c;
    }

    static ServiceInfo service(String id, CategorizationInfo... categories)
    {
        // nothing answers there, so a service added again is replaced
        return Routers.service(id, "urn:I" + id, "http://localhost:1/catjws/servicerouter?service=" + id, categories);
    }

    /**
     * Sorting the ids makes the comparison independent of result order, so services a and b always
     * print as "[a, b]".
     */
    static String ids(ServiceInfo[] services)
    {
        TreeSet<String> ids = new TreeSet<>();
        for (ServiceInfo s : services)
            ids.add(s.getServiceId());
        return ids.toString();
    }

    /**
     * The directory wraps the reason for a refusal, so the message is compared on the cause.
     */
    static void refused(IServiceDirectory directory, ServiceInfo info, String message)
    {
        try {
            directory.addServices(new ServiceInfo[] { info });
            fail(message);
        } catch (CATServiceException e) {
            assertEquals(message, e.getCause().getMessage());
        }
    }

    static void queries(IServiceDirectory directory) throws Exception
    {
        directory.addServices(new ServiceInfo[] {
            service("a", category("color", "red"), category("size", "big")),
            service("b", category("color", "red"), category("size", "small")),
            service("c", category("color", "blue"), category("size", "big")) });
        // A query with several categories returns only the services that have all of them. Red
        // alone matches a and b, while red and big matches only a.
        assertEquals("[a, b]", ids(directory.queryServices(new CategorizationInfo[] { category("color", "red") })));
        assertEquals("[a]", ids(directory.queryServices(new CategorizationInfo[] { category("color", "red"), category("size", "big") })));
        // An empty category list matches every service.
        assertEquals("[a, b, c]", ids(directory.queryServices(new CategorizationInfo[0])));
        assertEquals("urn:Ib", directory.queryService("b").getInterface().getInterfaceId());
        assertEquals(2, directory.queryService("b").getCategorization().length);
        // Removing b leaves a and c. The local test relies on this after it locks.
        directory.removeServices(new String[] { "b" });
        assertNull(directory.queryService("b"));
    }

    @Test
    public void databaseDirectoryQueriesChecksAndReplaces() throws Exception
    {
        ServiceDirectory directory = new ServiceDirectory();
        queries(directory);
        // Here a query with no match gives null, while the local directory gives an empty array.
        assertNull(directory.queryServices(new CategorizationInfo[] { category("color", "green") }));

        // Adding id a again replaces its description and categories, so a is now only green.
        ServiceInfo moved = service("a", category("color", "green"));
        moved.setDescription("moved");
        directory.addServices(new ServiceInfo[] { moved });
        assertEquals("moved", directory.queryService("a").getDescription());
        assertEquals("[a]", ids(directory.queryServices(new CategorizationInfo[] { category("color", "green") })));

        // The three refusals are a null description, a 256-character id, and a category without a
        // name.
        ServiceInfo bad = service("d");
        bad.setDescription(null);
        refused(directory, bad, "Error in ServiceInfo description");
        ServiceInfo longId = service(new String(new char[256]).replace('\0', 'x'));
        longId.setDescription("long id");
        refused(directory, longId, "Error in ServiceInfo serviceId");
        refused(directory, service("e", category(null, "v")), "Error in CategorizationInfo name");

        // a service row that the database refuses: the caller learns it, and none of its categories stays
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:JSystem"); Statement sql = db.createStatement()) {
            // The constraint is added on the in-memory database named JSystem, the one the
            // directory is shown to write to, so that service f alone is refused.
            sql.execute("ALTER TABLE \"SERVICES\" ADD CONSTRAINT \"NOT_F\" CHECK (\"SERVICE\" <> 'f')");
        }
        refused(directory, service("f", category("color", "pink")), "Unable to insert into SERVICES");
        // Service f's pink category is not left behind once the service row fails.
        assertNull(directory.queryServices(new CategorizationInfo[] { category("color", "pink") }));
    }

    @Test
    public void localDirectoryChangesOnlyWhenUnlocked() throws Exception
    {
        // A new local directory is locked and refuses any change.
        LocalServiceDirectory directory = new LocalServiceDirectory();
        try {
            directory.addServices(new ServiceInfo[] { service("x") });
            fail();
        } catch (CATServiceException e) {
            assertEquals("LocalServiceDirectory may not be changed", e.getCause().getMessage());
        }
        directory.unlock();
        queries(directory);
        assertEquals(0, directory.queryServices(new CategorizationInfo[] { category("color", "green") }).length);
        // After locking again, the removal is refused and a and c stay.
        directory.lock();
        try {
            directory.removeServices(new String[] { "a" });
            fail();
        } catch (CATServiceException e) {
            assertEquals(Arrays.asList("a", "c").toString(), ids(directory.queryServices(new CategorizationInfo[0])));
        }
    }
}

// Stand-in for the platform's CATPersistencyManager: one cached CATConnection per database name,
// over JDBC to the URL of setting <name>.url of repository CATPersistency (H2 in memory by default).
package com.lanvebex.catjsystem.catjsypersistency;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CATPersistencyManager
{
    private static final Map<String, CATConnection> connections = new HashMap<>();

    public static synchronized CATConnection getConnection(String name)
    {
        CATConnection conn = connections.get(name);
        if (conn == null) {
            String url;
            try {
                CATSession session = CATSession.getCurrentSession();
                CATEnvironment env = session != null ? session.getEnv() : new CATEnvironment((File) null);
                url = new CATSetting(env, true).getString("CATPersistency", name + ".url",
                                                          "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
            } catch (Exception e) {
                throw new RuntimeException("Unable to read the settings of database " + name, e);
            }
            conn = new CATConnection(url);
            connections.put(name, conn);
        }
        return conn;
    }
}

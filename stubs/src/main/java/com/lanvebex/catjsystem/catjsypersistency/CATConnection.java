// Stand-in for the platform's CATConnection: select, insert and delete on CATTables over one JDBC
// connection, each table created if missing on its first use; SQL errors become RuntimeExceptions.
package com.lanvebex.catjsystem.catjsypersistency;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public class CATConnection
{
    private final String url;
    private Connection connection;
    private final Set<String> created = new HashSet<>();

    CATConnection(String url)
    {
        this.url = url;
    }

    public synchronized CATResultSet select(CATTable table, String[] condCols, String[] condVals, String[] retCols)
    {
        StringBuilder sql = new StringBuilder("SELECT ").append(quote(retCols))
            .append(" FROM ").append(quote(table.name));
        appendWhere(sql, condCols, " LIKE ?");
        PreparedStatement st = null;
        try {
            st = prepare(table, sql.toString());
            for (int i = 0; i < condCols.length; i++)
                st.setString(i + 1, condVals[i]);
            return new CATResultSet(st, st.executeQuery());
        } catch (SQLException e) {
            closeQuietly(st);
            throw new RuntimeException("Unable to select from " + table.name, e);
        }
    }

    public synchronized void insert(CATTable table, String[] cols, String[][] rows)
    {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(table.name))
            .append(" (").append(quote(cols)).append(") VALUES (");
        for (int i = 0; i < cols.length; i++)
            sql.append(i == 0 ? "?" : ", ?");
        sql.append(")");
        try (PreparedStatement st = prepare(table, sql.toString())) {
            for (String[] row : rows) {
                for (int i = 0; i < cols.length; i++)
                    st.setString(i + 1, row[i]);
                st.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Unable to insert into " + table.name, e);
        }
    }

    public synchronized void delete(CATTable table, String[] cols, String[] vals)
    {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(table.name));
        appendWhere(sql, cols, " = ?");
        try (PreparedStatement st = prepare(table, sql.toString())) {
            for (int i = 0; i < cols.length; i++)
                st.setString(i + 1, vals[i]);
            st.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Unable to delete from " + table.name, e);
        }
    }

    /**
     * Reopens the JDBC connection if it is closed or no longer valid.
     */
    public synchronized void check()
    {
        try {
            if (connection != null && !connection.isClosed() && connection.isValid(5))
                return;
            if (connection != null)
                closeQuietly(connection);
            connection = null;
            created.clear();
            open();
        } catch (SQLException e) {
            throw new RuntimeException("Unable to connect to " + url, e);
        }
    }

    private Connection open() throws SQLException
    {
        if (connection == null)
            connection = DriverManager.getConnection(url);
        return connection;
    }

    private PreparedStatement prepare(CATTable table, String sql) throws SQLException
    {
        Connection conn = open();
        if (!created.contains(table.name)) {
            StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table.name)).append(" (");
            for (int i = 0; i < table.columns.length; i++) {
                if (i > 0)
                    ddl.append(", ");
                ddl.append(quote(table.columns[i].getName())).append(' ').append(table.columns[i].getSqlType());
            }
            ddl.append(")");
            try (Statement st = conn.createStatement()) {
                st.execute(ddl.toString());
            }
            created.add(table.name);
        }
        return conn.prepareStatement(sql);
    }

    private static void appendWhere(StringBuilder sql, String[] cols, String test)
    {
        for (int i = 0; i < cols.length; i++)
            sql.append(i == 0 ? " WHERE " : " AND ").append(quote(cols[i])).append(test);
    }

    /**
     * Names are quoted, so that any name (VALUE, NAME...) can be a column.
     */
    private static String quote(String... names)
    {
        StringBuilder quoted = new StringBuilder();
        for (String name : names)
            quoted.append(quoted.length() == 0 ? "" : ", ").append('"').append(name).append('"');
        return quoted.toString();
    }

    private static void closeQuietly(AutoCloseable c)
    {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception e) {
            // already failing; the first error is the one reported
        }
    }
}

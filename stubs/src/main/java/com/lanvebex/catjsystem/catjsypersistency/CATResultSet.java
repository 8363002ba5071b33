// Stand-in for the platform's CATResultSet: the rows of a CATConnection.select, read by column
// name; SQL errors become RuntimeExceptions.
package com.lanvebex.catjsystem.catjsypersistency;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CATResultSet
{
    private final Statement statement;
    private final ResultSet resultSet;

    CATResultSet(Statement statement, ResultSet resultSet)
    {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next()
    {
        try {
            return resultSet.next();
        } catch (SQLException e) {
            throw new RuntimeException("Unable to read the next row", e);
        }
    }

    public String getString(String column)
    {
        try {
            return resultSet.getString(column);
        } catch (SQLException e) {
            throw new RuntimeException("Unable to read column " + column, e);
        }
    }

    public void close()
    {
        try {
            resultSet.close();
            statement.close();
        } catch (SQLException e) {
            throw new RuntimeException("Unable to close the result set", e);
        }
    }
}

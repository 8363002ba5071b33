// Stand-in for the platform's CATTable: a table's name and columns, created by CATConnection on
// its first use.
package com.lanvebex.catjsystem.catjsypersistency;

public class CATTable
{
    final String name;
    final CATColumn[] columns;

    public CATTable(String name, CATColumn[] columns)
    {
        this.name = name;
        this.columns = columns.clone();
    }
}

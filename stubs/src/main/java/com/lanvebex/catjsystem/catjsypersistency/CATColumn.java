// Stand-in for the platform's CATColumn: one column of a CATTable, by name and SQL type.
package com.lanvebex.catjsystem.catjsypersistency;

public abstract class CATColumn
{
    private final String name;

    public CATColumn(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public abstract String getSqlType();
}

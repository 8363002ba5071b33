// Stand-in for the platform's CATColumnString: a text column, VARCHAR of the given length.
package com.lanvebex.catjsystem.catjsypersistency;

public class CATColumnString extends CATColumn
{
    private final int length;

    public CATColumnString(String name, int length)
    {
        super(name);
        this.length = length;
    }

    public String getSqlType()
    {
        return "VARCHAR(" + length + ")";
    }
}

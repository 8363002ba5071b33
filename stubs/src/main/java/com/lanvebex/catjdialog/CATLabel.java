// Stand-in for the dialog framework's CATLabel: a text, its title.
package com.lanvebex.catjdialog;

public class CATLabel extends CATDialog
{
    public CATLabel(CATDialog parent, String name)
    {
        super(parent, name);
    }
}

// Stand-in for the dialog framework's CATWebPartFrame: a titled frame holding other widgets.
package com.lanvebex.catjdialog;

public class CATWebPartFrame extends CATDialog
{
    public CATWebPartFrame(CATDialog parent, String name)
    {
        super(parent, name);
    }
}

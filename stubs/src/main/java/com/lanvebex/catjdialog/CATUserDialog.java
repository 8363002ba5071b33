// Stand-in for the dialog framework's CATUserDialog: a dialog of the project, built by the host
// from its layout resources/dialog/<layout> (see CATDialogHost).
package com.lanvebex.catjdialog;

public class CATUserDialog extends CATDialog
{
    public CATUserDialog()
    {
    }

    public CATUserDialog(CATDialog parent, String name, String layout)
    {
        super(parent, name);
    }
}

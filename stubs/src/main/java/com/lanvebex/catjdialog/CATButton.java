// Stand-in for the dialog framework's CATButton: a button, which the host clicks only when enabled.
package com.lanvebex.catjdialog;

public class CATButton extends CATDialog
{
    boolean _enabled = true;

    public CATButton(CATDialog parent, String name)
    {
        super(parent, name);
    }

    public void setEnable(boolean enabled)
    {
        _enabled = enabled;
    }

    String text()
    {
        return " [" + _title + "]" + (_enabled ? "" : " (disabled)");
    }
}

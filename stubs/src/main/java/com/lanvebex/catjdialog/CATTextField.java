// Stand-in for the dialog framework's CATTextField: a titled text the user types.
package com.lanvebex.catjdialog;

public class CATTextField extends CATDialog
{
    String _text = "";

    public CATTextField(CATDialog parent, String name)
    {
        super(parent, name);
    }

    public String getText()
    {
        return _text;
    }

    public void setText(String text)
    {
        _text = text;
    }

    String text()
    {
        return super.text() + " = " + _text;
    }
}

// Stand-in for the dialog framework's CATTabPage: its children are its tabs; it shows the selected
// one (the first one at first).
package com.lanvebex.catjdialog;

import java.util.List;

public class CATTabPage extends CATDialog
{
    String _selection;

    public CATTabPage(CATDialog parent, String name)
    {
        super(parent, name);
    }

    public String getSelection()
    {
        return _selection != null ? _selection : _children.isEmpty() ? null : _children.get(0)._name;
    }

    public void removeTab(String name)
    {
        _children.removeIf(tab -> tab._name.equals(name));
    }

    List<CATDialog> shown()
    {
        return _children.stream().filter(tab -> tab._name.equals(getSelection())).toList();
    }

    String text()
    {
        StringBuilder text = new StringBuilder(" tabs:");
        for (CATDialog tab : _children)
            text.append(tab._name.equals(getSelection()) ? " [" + tab._name + "]" : " " + tab._name);
        return text.toString();
    }
}

// Stand-in for the dialog framework's CATDialog: a widget of a dialog tree (parent, name, title,
// children, the callback its layout declares), rendered as text by the host (CATDialogHost).
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATSession;

import java.util.ArrayList;
import java.util.List;

public class CATDialog
{
    CATDialog _parent;
    String _name;
    String _title;
    String _callback;
    final List<CATDialog> _children = new ArrayList<>();

    public CATDialog()
    {
    }

    public CATDialog(CATDialog parent, String name)
    {
        _parent = parent;
        _name = name;
        if (parent != null)
            parent._children.add(this);
    }

    /**
     * The names from the root dialog down to this widget, joined by '.'.
     */
    public String getPath()
    {
        return _parent == null ? _name : _parent.getPath() + "." + _name;
    }

    /**
     * The session the host runs the dialog in.
     */
    public CATSession getSession()
    {
        return CATSession.getCurrentSession();
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    /**
     * The user dialog whose layout declares this widget, and whose method its callback names.
     */
    CATUserDialog owner()
    {
        CATDialog dialog = _parent;
        while (!(dialog instanceof CATUserDialog))
            dialog = dialog._parent;
        return (CATUserDialog) dialog;
    }

    /**
     * The children shown now.
     */
    List<CATDialog> shown()
    {
        return _children;
    }

    /**
     * What the widget shows after its name.
     */
    String text()
    {
        return _title == null ? "" : " \"" + _title + "\"";
    }

    void render(StringBuilder out, String indent)
    {
        out.append(indent).append(_name).append(text()).append('\n');
        for (CATDialog child : shown())
            child.render(out, indent + "  ");
    }
}

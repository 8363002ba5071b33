// Stand-in for the dialog framework's CATComboBox: a list of items, one of them selected (the first
// one at first).
package com.lanvebex.catjdialog;

public class CATComboBox extends CATDialog
{
    String[] _items = new String[0];
    int _selection;

    public CATComboBox(CATDialog parent, String name)
    {
        super(parent, name);
    }

    public void setItemList(String[] items)
    {
        _items = items;
    }

    public int getSelectionIndex()
    {
        return _selection;
    }

    public void setSelection(int index)
    {
        _selection = index;
    }

    /**
     * The selected item, or null when the selection is outside the list.
     */
    public String getSelection()
    {
        return _selection >= 0 && _selection < _items.length ? _items[_selection] : null;
    }

    String text()
    {
        StringBuilder text = new StringBuilder(super.text()).append(":");
        for (int i = 0; i < _items.length; i++)
            text.append(i == 0 ? " " : " | ").append(i == _selection ? "[" + _items[i] + "]" : _items[i]);
        return text.toString();
    }
}

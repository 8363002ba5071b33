// Stand-in for the dialog framework's CATCellSelection: the cell of a table the user selected, by
// the key of its row and its column.
package com.lanvebex.catjdialog;

public class CATCellSelection
{
    public String _key;
    public int _column;

    public CATCellSelection(String key, int column)
    {
        _key = key;
        _column = column;
    }
}

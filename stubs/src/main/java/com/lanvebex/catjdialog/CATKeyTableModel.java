// Stand-in for the dialog framework's CATKeyTableModel: the rows of a CATTable, each named by a
// key, their cells possibly links; refreshContent() makes the table read them again when it is next
// shown.
package com.lanvebex.catjdialog;

public abstract class CATKeyTableModel
{
    CATTable _table;

    public abstract int getColumnCount();

    public abstract String getColumnTitle(int column);

    public abstract int getKeyCount();

    /**
     * Fills keys with the keys of the rows from index on.
     */
    public abstract void getKeys(int index, String[] keys);

    public abstract String getCell(String key, int column);

    public int getColumnWidth(int column)
    {
        return 20;
    }

    /**
     * The kind of a cell: 4 for a link to getLink(key, column), 0 for a text.
     */
    public int getType(String key, int column)
    {
        return 0;
    }

    public String getLink(String key, int column)
    {
        return "";
    }

    public void refreshContent()
    {
        if (_table != null)
            _table._stale = true;
    }
}

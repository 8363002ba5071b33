// Stand-in for the dialog framework's CATKeyTableModel: the rows of a CATTable, each named by a
// key; refreshContent() makes the table read them again when it is next shown.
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

    public void refreshContent()
    {
        if (_table != null)
            _table._stale = true;
    }
}

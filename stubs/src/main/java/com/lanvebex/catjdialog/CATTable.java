// Stand-in for the dialog framework's CATTable: shows the rows of its key model (a link cell as its
// text and <link>), read again when it is next shown after the model is set or refreshed; keeps the
// cell the user selected.
package com.lanvebex.catjdialog;

public class CATTable extends CATDialog
{
    CATKeyTableModel _model;
    CATCellSelection _selection;
    boolean _stale;
    String[] _keys;
    String[][] _cells;

    public CATTable(CATDialog parent, String name)
    {
        super(parent, name);
    }

    public CATKeyTableModel getKeyModel()
    {
        return _model;
    }

    public void setKeyModel(CATKeyTableModel model)
    {
        _model = model;
        model._table = this;
        _stale = true;
    }

    public CATCellSelection getSelection()
    {
        return _selection;
    }

    public void setSelection(CATCellSelection selection)
    {
        _selection = selection;
    }

    /**
     * Selects the rows of those keys: this stand-in shows no row selection.
     */
    public void setSelectedKeys(String[] keys)
    {
    }

    void readRows()
    {
        if (!_stale)
            return;
        _stale = false;
        _keys = new String[_model.getKeyCount()];
        _model.getKeys(0, _keys);
        _cells = new String[_keys.length][_model.getColumnCount()];
        for (int row = 0; row < _keys.length; row++)
            for (int column = 0; column < _cells[row].length; column++)
                _cells[row][column] = _model.getCell(_keys[row], column)
                    + (_model.getType(_keys[row], column) == 4 ? " <" + _model.getLink(_keys[row], column) + ">" : "");
    }

    void render(StringBuilder out, String indent)
    {
        super.render(out, indent);
        if (_model == null)
            return;
        readRows();
        StringBuilder titles = new StringBuilder(indent).append("  #");
        for (int column = 0; column < _model.getColumnCount(); column++)
            titles.append(" | ").append(_model.getColumnTitle(column));
        out.append(titles).append('\n');
        for (int row = 0; row < _cells.length; row++)
            out.append(indent).append("  ").append(row).append(" | ").append(String.join(" | ", _cells[row])).append('\n');
    }
}

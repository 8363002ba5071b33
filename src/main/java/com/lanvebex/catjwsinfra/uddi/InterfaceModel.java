package com.lanvebex.catjwsinfra.uddi;

import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjwsinfra.TraceUtils;
import com.lanvebex.catjwsinfra.uddi.model.PortTypeTModelInfo;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface list table model for the UDDI Inquiry user dialog.
 */
public final class InterfaceModel extends CATKeyTableModel {

    /** Identifier for cached data (interfaces). */
    public static final String CACHED_DATA_KEY_INTERFACES = "PortTypeTModels";

    /** Parent user dialog. */
    private UDDIInquiry _parent = null;

    /** Query duration. */
    private long _queryDuration = -1;

    /**
     * Instanciate a new model for <code>UDDIInquiry</code> dialog usage.
     * @param parent parent user dialog
     */
    public InterfaceModel(UDDIInquiry parent) {
        // The parent owns the cache that every read method queries, so it must not be null once
        // any row is drawn.
        _parent = parent;
    }

    /**
     * Get the query duration.
     * @return query duration in milliseconds (-1 if not queried yet)
     */
    public long getQueryDuration() {
        // Stays -1 when the query throws before its end time is taken, so -1 also means the last
        // query failed early.
        return _queryDuration;
    }

    /**
     * Refresh the table content (queries the UDDI server).
     */
    public void refreshContent() {
        // Query the registry, then call super (firing update)
        queryInterfaces();
        // The query must run first so that the cache is filled before super fires the update and
        // the table reads its rows.
        super.refreshContent();
    }

    /**
     * Queries the UDDI registry for matching interfaces.
     * @return number of found interfaces
     */
    private int queryInterfaces() {
        // Stays 0 when the query throws, and the cache then receives null, which the read methods
        // treat as no search executed.
        int interfaceCount = 0;
        Hashtable interfaceTableKeys = null;
        try {
            // Launch query
            java.util.Date startDate = Calendar.getInstance().getTime();
            // Both a null connection and a null result end up in the catch below and leave the
            // count at 0.
            Vector resultSet = UDDI.getConnection().getInquiryProxy().getPortTypeTModelInfos();
            java.util.Date endDate = Calendar.getInstance().getTime();
            // Wall clock difference in milliseconds; a clock change during the call can make it
            // wrong or negative.
            _queryDuration = endDate.getTime() - startDate.getTime();
            // Update count
            interfaceCount = resultSet.size();
            // Map interfaces by keys for caching
            interfaceTableKeys = new Hashtable(interfaceCount);
            for (int i = 0; i < interfaceCount; i++) {
                PortTypeTModelInfo item = (PortTypeTModelInfo)resultSet.elementAt(i);
                String tModelKey = null;
                // Items without a tModel key are dropped, so the returned count can exceed the
                // number of rows shown.
                if ((tModelKey = item.getTModelKey()) != null) {
                    // A duplicate key overwrites the earlier item, so only the last item with that
                    // key is kept.
                    interfaceTableKeys.put(tModelKey, item);
                }
            }
        } catch (Throwable err) {
            // Every Throwable, including errors, is only traced, so the dialog keeps working with
            // an empty result.
            TraceUtils.traceError(Utils.getTrace(), "UDDI query failed");
            TraceUtils.traceException(Utils.getTrace(), err);
        }
        // Fill cache
        _parent.cacheData(CACHED_DATA_KEY_INTERFACES, interfaceTableKeys);
        // Return result
        return interfaceCount;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATTableModel#getColumnCount()
     */
    public int getColumnCount() {
        // Columns: 0 name, 1 WSDL link, 2 unpublish button.
        return 3;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATTableModel#getColumnWidth(int)
     */
    public int getColumnWidth(int column) {
        if (column == 0) {
            // Widths are in the units of the dialog framework; columns past 2 use the inherited
            // width.
            return 50;
        } else if (column == 1) {
            return 32;
        } else if (column == 2) {
            return 10;
        } else {
            return super.getColumnWidth(column);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATTableModel#getColumnAlignment(int)
     */
    public int getColumnAlignment(int column) {
        if (column == 0) {
            // Only the name column uses alignment 0; every other column returns 1.
            return 0;
        } else {
            return 1;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATTableModel#getColumnTitle(int)
     */
    public String getColumnTitle(int column) {
        if (column == 0) {
            // Title columns 1 and 2 are blank because their cells show button labels instead.
            return UDDI.getMessageCatalog() != null ? UDDI.getMessageCatalog().get("UDDIInquiry", "Interface.Name") : "";
        } else {
            return "";
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATKeyTableModel#getKeyCount()
     */
    public int getKeyCount() {
        // Forces an empty row
        Hashtable cachedInterfaces = (Hashtable)_parent.restoreFromCache(CACHED_DATA_KEY_INTERFACES);
        // Null means no search has run yet, and one row is still reported.
        if (cachedInterfaces != null) {
            int count = cachedInterfaces.size();
            // An empty result still reports one row, so the table shows a single NoData line
            // instead of nothing.
            return count != 0 ? count : count+1;
        } else {
            return 1;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATKeyTableModel#getKeys(int, java.lang.String[])
     */
    public void getKeys(int startingWith, String[] keys) {
        // Retrieve cached interfaces list (if null: no search executed)
        Hashtable cachedInterfaces = (Hashtable)_parent.restoreFromCache(CACHED_DATA_KEY_INTERFACES);
        if (cachedInterfaces != null) {
            // i counts the keys enumerated so far, and j is the next free slot in the caller's
            // array.
            int i = 0, j = 0;
            Enumeration keysEnum = cachedInterfaces.keys();
            while (keysEnum.hasMoreElements()) {
                String tModelKey = (String)keysEnum.nextElement();
                // Paging depends on Hashtable enumeration order, which is fixed only while the
                // cache is unchanged. Extra slots in keys are left as they are.
                if (i >= startingWith && j < keys.length) {
                    keys[j++] = tModelKey;			
                }
                i++;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATKeyTableModel#getCell(java.lang.String, int)
     */
    public String getCell(String key, int column) {
        // Retrieve message catalog
        CATMessageCatalog mco = UDDI.getMessageCatalog();
        // Retrieve cached interfaces list (if null: no search executed)
        Hashtable cachedInterfaces = (Hashtable)_parent.restoreFromCache(CACHED_DATA_KEY_INTERFACES);
        // The forced empty row and unknown keys fall through to the NoData text.
        if (cachedInterfaces != null && key != null) {
            // Retrieve item
            PortTypeTModelInfo item = (PortTypeTModelInfo)cachedInterfaces.get(key);
            // Find element according to column
            if (column == 0) {
                // column 0 = interface name
                if (item != null && item.getTModelName() != null) {
                    // Column 0 has no catalog text; the registry name is returned as it is.
                    return item.getTModelName();
                }
            } else if (column == 1) {
                // column 1 = button for WSDL file download
                if (item != null && item.getWsdlItfOverviewUrl() != null) {
                    // The cell shows only the catalog label; the URL itself comes from getLink for
                    // the same column.
                    return mco != null ? mco.get("UDDIInquiry", "Interface.WSDL") : "";
                }
            } else if (column == 2) {
                // column 2 = button for unpublishing the interface
                return mco != null ? mco.get("UDDIInquiry", "Interface.Unpublish") : "";
            }
        }
        // Also reached for a known item that has no name, has no WSDL URL, or is in an out of
        // range column.
        return mco != null ? mco.get("UDDIInquiry", "NoData") : "";
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATKeyTableModel#getLink(java.lang.String, int)
     */
    public String getLink(String key, int column) {
        // Retrieve cached interfaces list (if null: no search executed)
        Hashtable cachedInterfaces = (Hashtable)_parent.restoreFromCache(CACHED_DATA_KEY_INTERFACES);
        // Only column 1 carries a link; every other column gets an empty string.
        if (cachedInterfaces != null && key != null && column == 1) {
            // Retrieve item
            PortTypeTModelInfo item = (PortTypeTModelInfo)cachedInterfaces.get(key);
            if (item != null) {
                // An item without a WSDL URL gets an empty link, which matches the type 0 given by
                // getType.
                return item.getWsdlItfOverviewUrl() != null ? item.getWsdlItfOverviewUrl() : "";
            }
        }
        return "";
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATKeyTableModel#getType(java.lang.String, int)
     */
    public int getType(String key, int column) {
        // Retrieve cached interfaces list (if null: no search executed)
        Hashtable cachedInterfaces = (Hashtable)_parent.restoreFromCache(CACHED_DATA_KEY_INTERFACES);
        // Type 4 is used only for column 1 cells that have a WSDL URL; everything else is type 0.
        if (cachedInterfaces != null && key != null && column == 1) {
            // Retrieve item
            PortTypeTModelInfo item = (PortTypeTModelInfo)cachedInterfaces.get(key);
            if (item != null) {
                return item.getWsdlItfOverviewUrl() != null ? 4 : 0;
            }
        }
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATKeyTableModel#getLinkTarget(java.lang.String, int)
     */
    public int getLinkTarget(String key, int column) {
        // Retrieve cached interfaces list (if null: no search executed)
        Hashtable cachedInterfaces = (Hashtable) _parent.restoreFromCache(CACHED_DATA_KEY_INTERFACES);
        if (cachedInterfaces != null && key != null && column == 1) {
        	// Returns 3 for any key while the cache exists, even one with no URL; getType 0 then
        	// marks the cell as having no link.
        	return 3;
        }
        return 0;
    }
}

/*
 * Supplies a one-column table of interface ids, built from the ServiceInfo hashtable that the
 * parent inquiry dialog caches under its implementations key. getKeyCount, getKeys and getCell
 * each re-read that cache through the parent, so the table shows whatever was cached most
 * recently. Any cell that cannot be resolved shows the catalog's NoData text, or an empty string
 * when there is no catalog.
 */
package com.lanvebex.catjwsinfra.directory;

import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjsystem.CATMessageCatalog;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * CATKeyTableModel implementation for a service interface.
 */
public final class InterfaceInfoModel extends CATKeyTableModel
{

    /**
     * Constructor.
     *
     * @param parent Parent dialog.
     */
    public InterfaceInfoModel(ServiceDirectoryInquiry parent)
    {
        super();

        // The key methods call restoreFromCache on this parent without a null check, so it must be
        // non-null before the table asks for rows.
        _parent = parent;
    }

    /**
     * Returns the query duration.
     *
     * @return Time (in ms) for the query to execute.
     */
    public long getQueryDuration()
    {
        // Stays -1 unless assigned; the inquiry dialog's feedback label skips -1 when it sums
        // query durations.
        return _queryDuration;
    }

    //============================================================================================
    // CATTable
    //============================================================================================

    public int getColumnCount()
    {
    	return 1;
    }

    public int getColumnWidth(int column)
    {
        // Column 0 is fixed at 50; any other index falls back to the base class width.
        if (column == 0) return 50;
		return super.getColumnWidth(column);
	}

    public int getColumnAlignment(int column)
    {
        return 0;
    }

    public String getColumnTitle(int column)
    {
        // Yields an empty title when the session has no message catalog.
        if (column == 0)
        	return ((ServiceDirectoryController.getMessageCatalog() != null) ? ServiceDirectoryController.getMessageCatalog().get(ServiceDirectoryInquiry.CATALOG_NAME, "Interface.Name") : "");
        return "";
    }



    //============================================================================================
    // CATKeyTableModel
    //============================================================================================

    public int getKeyCount()
    {
        Hashtable cachedInfos = (Hashtable)_parent.restoreFromCache(ServiceDirectoryInquiry.CACHED_DATA_KEY_IMPLEMENTATIONS);

        if (cachedInfos != null)
        {
            // At least one row is always reported
            int count = cachedInfos.size();
            // For example, three cached entries give 3 rows, and an empty table gives 1, whose key
            // is never filled by getKeys, so getCell shows NoData for it.
            return ((count != 0) ? count : (count+1));
        }
        else return 1;
    }

    public void getKeys(int index, String[] keys)
    {
        Hashtable cachedInfos = (Hashtable)_parent.restoreFromCache(ServiceDirectoryInquiry.CACHED_DATA_KEY_IMPLEMENTATIONS);

        if (cachedInfos != null)
        {
        	int i = 0;
        	int j = 0;
        	// Hashtable keys come in unsorted enumeration order, and paging relies on that order
        	// staying the same between calls.
        	for (Enumeration e = cachedInfos.keys() ; e.hasMoreElements() ;)
            {
        		String uuid = (String)e.nextElement();
                // Copies keys from enumeration position index onward until the array is full: with
                // 5 entries, index 2 and keys.length 2, positions 2 and 3 are copied.
                if ((i >= index) && (j < keys.length))
                {
                	keys[j++] = uuid;
                }
                i++;
            }
        }
    }

    public String getCell(String key, int column)
    {
        CATMessageCatalog catalog = ServiceDirectoryController.getMessageCatalog();

        Hashtable cachedInfos = (Hashtable)_parent.restoreFromCache(ServiceDirectoryInquiry.CACHED_DATA_KEY_IMPLEMENTATIONS);

        if ((cachedInfos != null) && (key != null))
        {
 
        // Keys are cache keys mapping to ServiceInfo values, so an unknown key yields null and
        // falls through to the default text.
        ServiceInfo serviceInfo = (ServiceInfo) cachedInfos.get(key);
        if (serviceInfo != null)
        {

        	InterfaceInfo interfaceInfo = serviceInfo.getInterface();
        	if (interfaceInfo != null)
        	{

        		switch (column)
                {
                case 0:
                    // interface name
                    String info = interfaceInfo.getInterfaceId();
                	// A null interface id, or any column other than 0, leaves the switch and
                	// returns the default text.
                	if(info != null)
                		return info;
                    break;
                }
        	}
        }}
        // Set cell default value
        return (catalog != null) ? catalog.get(ServiceDirectoryInquiry.CATALOG_NAME, "NoData") : "";
    }

    //============================================================================================
    // Private data
    //============================================================================================

    // Parent of the model
    private ServiceDirectoryInquiry _parent = null;

    // Query duration (in ms)
    private long _queryDuration = -1;
}

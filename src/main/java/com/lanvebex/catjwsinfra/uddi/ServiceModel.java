package com.lanvebex.catjwsinfra.uddi;

import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjwsinfra.TraceUtils;
import com.lanvebex.catjwsinfra.uddi.model.BusinessServiceInfo;
import com.lanvebex.catjwsinfra.uddi.model.PortTypeTModelInfo;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Service list table model for the UDDI Inquiry user dialog.
 */
public final class ServiceModel extends CATKeyTableModel {

    /** Identifier for cached data (implementations). */
    public static final String CACHED_DATA_KEY_IMPLEMENTATIONS = "BusinessServices";
    /** Identifier for cached data (interfaces names). */
    public static final String CACHED_DATA_KEY_INTERFACES_NAMES = "PortTypeTModelNames";

    /** Parent user dialog. */
    private UDDIInquiry _parent = null;

    /** Interface (portType TModel) key used as filter for service search. */
    private String _portTypeTModelKeyFilter = null;

    /** Query duration. */
    private long _queryDuration = -1;

    /**
     * Instanciate a new model for <code>UDDIInquiry</code> dialog usage.
     * @param parent parent user dialog
     */
    public ServiceModel(UDDIInquiry parent) {
        // The parent owns the shared cache; the table reads keys and rows only through it.
        _parent = parent;
    }

    /**
     * Get the query duration.
     * @return query duration in milliseconds (-1 if not queried yet)
     */
    public long getQueryDuration() {
        // Stays -1 until a query succeeds past its end time; a failed query keeps the previous
        // value.
        return _queryDuration;
    }

    /**
     * Set the filter (this filter will be used in the next call to 
     * the inquiry method <code>getBusinessServices()</code>).
     * This method retrieves the portType key for the specified interface (call 
     * <code>getPortTypeTModelKey()</code> method inside the UDDI API service).
     * @param filter the interface name to set as filter, null for no filtering
     */
    public void setFilter(String filter) {
        // Update filter property
        if (filter != null) {
            // The filter is applied only by the next refreshContent; this call just resolves the
            // interface name to a key.
            try {
                // Retrieve entry PortTypeTModel key
                _portTypeTModelKeyFilter = UDDI.getConnection().getInquiryProxy().getPortTypeTModelKey(filter);
            } catch (Throwable err) {
                // A failure here clears the previous filter key, so no later search uses it.
                TraceUtils.traceError(Utils.getTrace(), "UDDI query failed");
                TraceUtils.traceException(Utils.getTrace(), err);
                _portTypeTModelKeyFilter = null;
            }
            // A null key here makes the next query run without a filter and rebuild the interface
            // name list.
            if (_portTypeTModelKeyFilter != null) {
                TraceUtils.traceInfo(Utils.getTrace(), "Filtering by portType tModel key: " + _portTypeTModelKeyFilter);
            } else {
                TraceUtils.traceError(Utils.getTrace(), "Unable to retrieve portType tModel key for interface name: " + filter);
            }
        } else {
            // No filter selected
            TraceUtils.traceInfo(Utils.getTrace(), "No filter selected");
            // Clearing the filter makes queryImplementations list every service and refresh the
            // name list.
            _portTypeTModelKeyFilter = null;
        }
    }

    /**
     * Refresh the table content (queries the UDDI server).
     */
    public void refreshContent() {
        // Query the registry, then call super (firing update)
        queryImplementations();
        // The registry query and the cache update must finish before super fires the table update.
        super.refreshContent();
    }

    /**
     * Updates the cached list of portType names (built by querying each business service
     * and retrieving the interface name for each of these). Caches <code>null</code> if
     * there is no cached list of services.
     */
    private void updateInterfaceList() {
        // Retrieve cached services list (if null: no search executed)
        Hashtable cachedServices = (Hashtable)_parent.restoreFromCache(CACHED_DATA_KEY_IMPLEMENTATIONS);
        // Caching null here when no service list exists tells readers that no search has run.
        Hashtable names = null;
        if (cachedServices != null) {
            names = new Hashtable();
            // Fill portType names list with retrieved elements
            for (Enumeration servicesEnum = cachedServices.elements(); servicesEnum.hasMoreElements();) {
                BusinessServiceInfo item = (BusinessServiceInfo)servicesEnum.nextElement();
                // Each service is guarded on its own, so one failing lookup does not stop the rest
                // of the list.
                try {
                    // This is one registry round trip per service, so the list costs N plus 1
                    // queries for N services.
                    String portTypeKey = item.getBindingTemplateInfo().getPortTypeTModelKey();
                    if (portTypeKey != null) {
                        // Query TModel
                        PortTypeTModelInfo itemTModel = UDDI.getConnection().getInquiryProxy().getPortTypeTModelInfo(portTypeKey);
                        String name = itemTModel != null ? itemTModel.getTModelName() : null;
                        // contains checks the values (names), not the keys, so two portType keys
                        // with the same name keep only the first one enumerated.
                        if (name != null && !names.contains(name)) {
                            names.put(portTypeKey, name);
                        }
                    }
                } catch (Throwable err) {
                    TraceUtils.traceError(Utils.getTrace(), "UDDI query failed");
                    TraceUtils.traceException(Utils.getTrace(), err);
                }
            }
        }
        // Fill the cache
        _parent.cacheData(CACHED_DATA_KEY_INTERFACES_NAMES, names);
    }

    /**
     * Queries the UDDI registry for matching implementations (business service listing).
     * When no filter is set, this also queries each implementation details (finds the
     * associated interfaces through binding templates and gets the corresponding tModels
     * with names), in order to fill the dedicated interfaces list.
     * @return number of found services
     */
    private int queryImplementations() {
        // Stays 0 and the cache gets null when the query throws, including when there is no
        // connection.
        int serviceCount = 0;
        Hashtable businessServiceKeys = null;
        try {
            // Retrieve connection
            Connection c = UDDI.getConnection();
            // Launch query
            Vector resultSet = null;
            java.util.Date startDate = Calendar.getInstance().getTime();
            // A null filter lists all services; otherwise only services implementing that portType
            // key are listed.
            if (_portTypeTModelKeyFilter == null) { // No filter
                resultSet = c.getInquiryProxy().getBusinessServices();
            } else { // Filtered search: search for implementating services
                resultSet = c.getInquiryProxy().getBusinessServices(_portTypeTModelKeyFilter);
            }
            java.util.Date endDate = Calendar.getInstance().getTime();
            // Measures only the listing call; the name lookups in updateInterfaceList are not
            // included.
            _queryDuration = endDate.getTime() - startDate.getTime();
            // Update count
            serviceCount = resultSet.size();
            // Sized for the full result; services with a null key are left out of the map below.
            businessServiceKeys = new Hashtable(serviceCount);
            // Map services by keys for caching
            for (int i = 0; i < serviceCount; i++) {
                BusinessServiceInfo item = (BusinessServiceInfo)resultSet.elementAt(i);
                String itemKey = item.getServiceKey();
                if (itemKey != null) {
                    // A duplicate service key keeps only the last item, so rows can be fewer than
                    // serviceCount.
                    businessServiceKeys.put(itemKey, item);
                }
            }
        } catch (Throwable err) {
            TraceUtils.traceError(Utils.getTrace(), "UDDI query failed");
            TraceUtils.traceException(Utils.getTrace(), err);
        }
        // Fill cache
        _parent.cacheData(CACHED_DATA_KEY_IMPLEMENTATIONS, businessServiceKeys);
        // Update the list of interfaces (in case of non-filtered query)
        if (_portTypeTModelKeyFilter == null) {
            // Filtered results would give an incomplete name list, so the name list is rebuilt
            // only for an unfiltered search.
            updateInterfaceList();
        }
        // Return result
        return serviceCount;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATTableModel#getColumnCount()
     */
    public int getColumnCount() {
        // - Column 0: Implementation name
        // - Column 1: Interface name
        // - Column 2: WSDL link
        // - Column 3: Unpublish button
        return 4;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATTableModel#getColumnWidth(int)
     */
    public int getColumnWidth(int column) {
    	if (column == 0) {
            // Width units come from the dialog framework; the two name columns share the widest
            // value.
            return 50;
    	} else if (column == 1) {
            return 50;
    	} else if (column == 2) {
            return 32;
        } else if (column == 3) {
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
            // Only the name column uses alignment 0.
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
        CATMessageCatalog mco = UDDI.getMessageCatalog();
    	if (column == 0) {
            // Columns 2 and 3 hold button labels and keep blank titles.
            return mco != null ? mco.get("UDDIInquiry", "Implementation.Name") : "";
        } else if (column == 1) {
            return mco != null ? mco.get("UDDIInquiry", "Implementation.InterfaceName") : "";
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
        Hashtable cache = (Hashtable)_parent.restoreFromCache(CACHED_DATA_KEY_IMPLEMENTATIONS);
        if (cache != null) {
            int count = cache.size();
            // Empty results still report one row so that NoData is shown.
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
        // Retrieve cached implementations list (if null: no search executed)
        Hashtable cachedServices = (Hashtable)_parent.restoreFromCache(CACHED_DATA_KEY_IMPLEMENTATIONS);
        if (cachedServices != null) {
            // Paging follows Hashtable order, which stays consistent only while the cached table
            // is unchanged.
            int i = 0, j = 0;
            Enumeration keysEnum = cachedServices.keys();
            while (keysEnum.hasMoreElements()) {
                String key = (String)keysEnum.nextElement();
                if (i >= startingWith && j < keys.length) {
                    keys[j++] = key;			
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
        // Retrieve cached implementations list (if null: no search executed)
        Hashtable cachedServices = (Hashtable)_parent.restoreFromCache(CACHED_DATA_KEY_IMPLEMENTATIONS);
        // Null cache, null key, or unknown key all fall through to NoData.
        if (cachedServices != null && key != null) {
            // Retrieve item
            BusinessServiceInfo item = (BusinessServiceInfo)cachedServices.get(key);
            // Find element according to column
            if (column == 0) {
                // column 0 = business service name
                if (item != null && item.getServiceName() != null) {
                    return item.getServiceName();
                }
            } else if (column == 1) {
                // column 1 = interface name
                // (get implemented interface name, otherwise leave empty)
                if (item != null && item.getServiceName() != null) {
                    // This queries the registry every time the cell is drawn, with no caching, so
                    // it costs two round trips per row repaint.
                    try {
                        Connection c = UDDI.getConnection();
                        String portTypeKey = c.getInquiryProxy().getBindingTemplate(item.getServiceKey())
                                .getPortTypeTModelKey();
                        if (portTypeKey != null) {
                            PortTypeTModelInfo itemTModel = c.getInquiryProxy().getPortTypeTModelInfo(portTypeKey);
                            if (itemTModel != null) {
                                // Can return null when the tModel has no name, instead of NoData.
                                return itemTModel.getTModelName();
                            }
                        }
                    } catch (Throwable err) {
                        TraceUtils.traceError(Utils.getTrace(), "UDDI query failed");
                        TraceUtils.traceException(Utils.getTrace(), err);
                    }
                } else {
                    // Reached only for an item that is missing or has no name; a lookup that finds
                    // nothing falls through to NoData without this trace.
                    Utils.getTrace().println("Unable to retrieve interface name / portType tModel key is null");
                }
            } else if (column == 2) {
                // column 2 = button for WSDL file download
                if (item != null && item.getWsdlImplOverviewUrl() != null) {
                    // Only the label is returned here; getLink supplies the URL for column 2.
                    return mco != null ? mco.get("UDDIInquiry", "Implementation.WSDL") : "";
                }
            } else if (column == 3) {
                // column 3 = button for unpublishing the service
                return mco != null ? mco.get("UDDIInquiry", "Implementation.Unpublish") : "";
            }
        }
        // Also covers a failed interface lookup in column 1 and columns outside 0 to 3.
        return mco != null ? mco.get("UDDIInquiry", "NoData") : "";
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATKeyTableModel#getLink(java.lang.String, int)
     */
    public String getLink(String key, int column) {
        // Retrieve cached implementations list (if null: no search executed)
        Hashtable cachedServices = (Hashtable)_parent.restoreFromCache(CACHED_DATA_KEY_IMPLEMENTATIONS);
        // Only column 2 is a link in this table, one column later than in the interface table.
        if (cachedServices != null && key != null && column == 2) {
            // Retrieve item
            BusinessServiceInfo item = (BusinessServiceInfo)cachedServices.get(key);
            if (item != null) {
                // An empty string is returned when there is no URL, matching type 0 from getType.
                return item.getWsdlImplOverviewUrl() != null ? item.getWsdlImplOverviewUrl() : "";
            }
        }
        return "";
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATKeyTableModel#getType(java.lang.String, int)
     */
    public int getType(String key, int column) {
        // Retrieve cached implementations list (if null: no search executed)
        Hashtable cachedServices = (Hashtable)_parent.restoreFromCache(CACHED_DATA_KEY_IMPLEMENTATIONS);
        if (cachedServices != null && key != null && column == 2) {
            // Retrieve item
            BusinessServiceInfo item = (BusinessServiceInfo)cachedServices.get(key);
            if (item != null) {
                // Type 4 marks a link cell only when a WSDL URL exists.
                return item.getWsdlImplOverviewUrl() != null ? 4 : 0;
            }
        }
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvebex.catjdialog.CATKeyTableModel#getLinkTarget(java.lang.String, int)
     */
    public int getLinkTarget(String key, int column) {
        // Retrieve cached implementations list (if null: no search executed)
        Hashtable cachedServices = (Hashtable) _parent.restoreFromCache(CACHED_DATA_KEY_IMPLEMENTATIONS);
        if (cachedServices != null && key != null && column == 2) {
        	// The target is set for every key in column 2; whether a link is actually shown is
        	// decided by getType.
        	return 3;
        }
        return 0;
    }
}

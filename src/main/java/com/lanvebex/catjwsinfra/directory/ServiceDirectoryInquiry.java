package com.lanvebex.catjwsinfra.directory;

import com.lanvebex.catjdialog.CATCellSelection;
import com.lanvebex.catjdialog.CATComboBox;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.CATUserDialog;
import com.lanvebex.catjdialog.CATWebPartFrame;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.TraceUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * User dialog for service directory plug-in.
 * This is a controller dialog for a UserDialogEditor.
 *
 * @see CATUserDialog
 */
public class ServiceDirectoryInquiry extends CATUserDialog
{

    // Localization
    public static final String CATALOG_NAME = "ServiceDirectoryInquiry";

    // Cache key of the service infos
    public static final String CACHED_DATA_KEY_IMPLEMENTATIONS = "ServiceInfos";

    public CATLabel        _labelServiceDirectoryUriValue;
    public CATTable        _tableInterfaces;
    public CATWebPartFrame _webPartFrameImplementations;
    public CATTable        _tableImplementations;
    public CATComboBox     _comboBoxInterfaces;
    public CATLabel        _labelFeedback;

    /**
     * Default constructor.
     */
    public ServiceDirectoryInquiry()
    {
        super();
    }

    /**
     * Constructor.
     *
     * @param parent Parent dialog.
     * @param name Name of the dialog.
     * @see CATDialog
     */
    public ServiceDirectoryInquiry(CATDialog parent, String name)
    {
        super(parent, name, "ServiceDirectoryInquiry");
    }

    /**
     * Application-specific method to cache data to improve data access performance.
     * The data is cached as a property of the active session.
     *
     * @param key Identifier of the data.
     * @param data Data to be cached.
     */
    public void cacheData(String key, Object data)
    {
        // Store in cache
        getSession().setProperty(getPath() + "&" + key, data);
    }

    /**
     * Application-specific method to retrieve data from the cache.
     * The data is cached as a property of the active session.
     *
     * @param key Identifier of the data.
     *
     * @return Data stored in cache with the specified key.
     */
    public Object restoreFromCache(String key)
    {
        // Retrieve from cache
        return getSession().getProperty(getPath() + "&" + key);
    }

    /**
     * Update the labels.
     */
    public void updateLabels()
    {
        // Retrieve service directory URI
        CATEnvironment environment = ServiceDirectoryController.getEnvironment();
        // A missing environment or variable falls back to the catalog placeholder text, or to an
        // empty string without a catalog.
        String serviceDirectoryUri = ((environment != null) ? environment.getValue("CATJWSServiceDirectory", null) : null);

        CATMessageCatalog catalog = ServiceDirectoryController.getMessageCatalog();
        if (serviceDirectoryUri == null)
        {
            serviceDirectoryUri = ((catalog != null) ? catalog.get(ServiceDirectoryInquiry.CATALOG_NAME, "FrameServiceDirectoryInfo.LabelServiceDirectoryUriValue.Title") : "");
        }

        // Refresh label
        _labelServiceDirectoryUriValue.setTitle(serviceDirectoryUri);

        // Clear feedback label
        _labelFeedback.setTitle(" ");
    }

    /**
     * Update feedback label.
     */
    private void updateFeedbackLabel()
    {
        StringBuffer feedback = new StringBuffer();

        // Compute total query duration
        InterfaceInfoModel interfaceInfoModel = (InterfaceInfoModel)_tableInterfaces.getKeyModel();
        ServiceInfoModel implementationInfoModel = (ServiceInfoModel)_tableImplementations.getKeyModel();
        long duration = 0;
        // -1 marks a duration that was never measured and is left out of the sum; with 120 and -1
        // the label shows 120 ms.
        if (interfaceInfoModel.getQueryDuration() != -1)
        {
            duration += interfaceInfoModel.getQueryDuration();
        }
        if (implementationInfoModel.getQueryDuration() != -1)
        {
            duration += implementationInfoModel.getQueryDuration();
        }

        CATMessageCatalog catalog = ServiceDirectoryController.getMessageCatalog();
        // The duration part is omitted when the total is 0, which includes the case where neither
        // model was measured.
        if ((catalog != null) && (duration != 0))
        {
        	// Set query duration
            feedback.append(catalog.get(ServiceDirectoryInquiry.CATALOG_NAME, "LabelFeedback.Title.QueryDuration"));
            feedback.append(duration + " ms");
        }

        Hashtable cachedInfos = (Hashtable)restoreFromCache(ServiceDirectoryInquiry.CACHED_DATA_KEY_IMPLEMENTATIONS);
        if (cachedInfos != null)
        {
        	// The separator goes in only when a duration was written before it.
        	if (feedback.length() > 0) feedback.append(" / ");
            
        	// set InterfaceInfoModel feedback info
            feedback.append("Interfaces(" + cachedInfos.size() + "), ");

        	// set ServiceInfoModel feedback info
            feedback.append("Implementations(" + cachedInfos.size() + ")");
        }

        // Set label text
        _labelFeedback.setTitle(feedback.toString());

        TraceUtils.traceInfo(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "Feedback: " + feedback);
    }

    /**
     * Update the content of interface list.
     */
    private void updateInterfaceList()
    {
        Hashtable cachedInfos = (Hashtable)restoreFromCache(ServiceDirectoryInquiry.CACHED_DATA_KEY_IMPLEMENTATIONS);

        CATMessageCatalog catalog = ServiceDirectoryController.getMessageCatalog();
        // Slot 0 is kept for the default filter entry, so the array holds one more than the cache
        // size; it stays null if the catalog has no "DefaultFilter".
        String[] interfaceInfoList = new String[(cachedInfos != null) ? (cachedInfos.size() + 1) : 1];
        if (catalog != null && catalog.get(ServiceDirectoryInquiry.CATALOG_NAME, "DefaultFilter") != null)
        {
            interfaceInfoList[0] = catalog.get(ServiceDirectoryInquiry.CATALOG_NAME, "DefaultFilter");
        }

        if (cachedInfos != null)
        {
        	int index = 1;
        	for (Enumeration e = cachedInfos.elements() ; e.hasMoreElements() ;)
            {
        		ServiceInfo infos = (ServiceInfo)e.nextElement();
            	InterfaceInfo intf = (infos != null) ? infos.getInterface() : null;
                // Entries with no ServiceInfo or interface become empty strings so every slot
                // after 0 is filled.
                interfaceInfoList[index++] = ((intf != null) ? intf.getInterfaceId() : "");
            }
        }
        
        // Update order list
        int selection = _comboBoxInterfaces.getSelectionIndex();
        _comboBoxInterfaces.setItemList(interfaceInfoList);

        // Update selection
        _comboBoxInterfaces.setSelection(selection);
    }

    //============================================================================================
    // Dialog Callbacks
    //============================================================================================

    /**
     * Execute code before frame display.
     *
     * @param source (CATDialog) Source of the event.
     * @param notfy (CATNotification) Data for the event.
     * @param userData (Object) User data for the event.
     */
    public void onCreate (CATDialog source, CATNotification notfy, Object userData)
    {
        // Intialize table models
        if (_tableInterfaces.getKeyModel() == null)
        {
            InterfaceInfoModel interfaceInfoModel = new InterfaceInfoModel(this);
            _tableInterfaces.setKeyModel(interfaceInfoModel);
        }
        if (_tableImplementations.getKeyModel() == null)
        {
            ServiceInfoModel implementationInfoModel = new ServiceInfoModel(this);
            _tableImplementations.setKeyModel(implementationInfoModel);
            
        }

        // Refresh labels
        updateLabels();
    }

    /**
     * Execute code when button _buttonQuery is activated.
     *
     * @param source (CATDialog) Source of the event.
     * @param notfy (CATNotification) Data for the event.
     * @param userData (Object) User data for the event.
     */
    public void onButtonQueryActivated(CATDialog source, CATNotification notfy, Object userData)
    {
        // Refresh table content
        ((InterfaceInfoModel)_tableInterfaces.getKeyModel()).refreshContent();
        ((ServiceInfoModel)_tableImplementations.getKeyModel()).refreshContent();

        // Refresh combo box
        updateInterfaceList();

        // Refresh labels
        updateFeedbackLabel();
    }

    /**
     * Execute code when combo _comboBoxInterfaces is activated.
     *
     * @param source (CATDialog) Source of the event.
     * @param notfy (CATNotification) Data for the event.
     * @param userData (Object) User data for the event.
     *
     * @see CATComboBox
     */
    public void onComboActivated (CATDialog source, CATNotification notfy, Object userData)
    {
        // Retrieve selected interface name
        String selection = ((CATComboBox)source).getSelection();
        TraceUtils.traceInfo(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "Selected interface name: " + selection);

        ServiceInfoModel implementationInfoModel = (ServiceInfoModel)_tableImplementations.getKeyModel();

        CATMessageCatalog catalog = ServiceDirectoryController.getMessageCatalog();
        if ((selection != null) && (catalog != null) &&
            (selection.equals(catalog.get(ServiceDirectoryInquiry.CATALOG_NAME, "DefaultFilter"))))
        {
            // Clear the filter so that any interface name matches
        	implementationInfoModel.setFilter(null);
        }
        else
        {
            // Filter on the selected interface name
        	implementationInfoModel.setFilter(selection);
        }

        // Reexecute query
        implementationInfoModel.refreshContent();

        updateFeedbackLabel();
    }

    /**
     * Execute code when the _tableInterfaces is selected.
     *
     * @param source (CATDialog) Source of the event.
     * @param notfy (CATNotification) Data for the event.
     * @param userData (Object) User data for the event.
     *
     * @see CATTable
     */
    public void onTableInterfacesCellSelect (CATDialog source, CATNotification notfy, Object userData)
    {
        // Retrieve selected cell
        CATCellSelection selection = ((CATTable)source).getSelection();
        if ((selection != null) && (selection._key != null))
        {
            // Only a click in column 2 triggers the refresh; any other cell just clears the
            // selection.
            if (selection._column == 2)
            {
                try
                {
                    TraceUtils.traceInfo(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "Unpublishing interface... / Interface ID: " + selection._key);

                    // Refresh table content
                    ((InterfaceInfoModel)_tableInterfaces.getKeyModel()).refreshContent();

                    updateFeedbackLabel();
                }
                catch (Throwable t)
                {
                    TraceUtils.traceError(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "UDDI query failed");
                    TraceUtils.traceException(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, t);
                }
            }
        }

        // Revert cell selection
        ((CATTable)source).setSelectedKeys(null);
        ((CATTable)source).setSelection(null);
    }

    /**
     * Execute code when the _tableImplementations is selected.
     *
     * @param source (CATDialog) Source of the event.
     * @param notfy (CATNotification) Data for the event.
     * @param userData (Object) User data for the event.
     *
     * @see CATTable
     */
    public void onTableImplementationsCellSelect (CATDialog source, CATNotification notfy, Object userData)
    {
        // Retrieve selected cell
        CATCellSelection selection = ((CATTable)source).getSelection();
        if ((selection != null) && (selection._key != null))
        {
            // Only a click in column 3 triggers the refresh and combo update.
            if (selection._column == 3)
            {
                try
                {
                    TraceUtils.traceInfo(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "Unpublishing implementation... / Implementation ID: " + selection._key);

                    // Refresh table content
                    ((ServiceInfoModel)_tableImplementations.getKeyModel()).refreshContent();

                    // Refresh combo box
                    updateInterfaceList();

                    updateFeedbackLabel();
                }
                catch (Throwable t)
                {
                    TraceUtils.traceError(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "UDDI query failed");
                    TraceUtils.traceException(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, t);
                }
            }
        }

        // Revert cell selection
        ((CATTable)source).setSelectedKeys(null);
        ((CATTable)source).setSelection(null);
    }
}

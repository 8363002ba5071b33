package com.lanvebex.catjwsinfra.uddi;

import com.lanvebex.catjdialog.CATComboBox;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.CATUserDialog;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.TraceUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * User dialog for inquiring the UDDI registry: its interfaces (portType tModels) and the
 * implementations (business services), filtered by interface.
 */
public class UDDIInquiry extends CATUserDialog {

    /** Localization. */
    public static final String CATALOG_NAME = "UDDIInquiry";

    public CATLabel    _labelRegistryUrlValue;
    public CATTable    _tableInterfaces;
    public CATTable    _tableImplementations;
    public CATComboBox _comboBoxInterfaces;
    public CATLabel    _labelFeedback;

    /**
     * Constructor.
     * @param parent the parent dialog agent
     * @param name the dialog name
     */
    public UDDIInquiry(CATDialog parent, String name) {
        super(parent, name, CATALOG_NAME);
    }

    /**
     * Cache data as a property of the active session.
     * @param key identifier of the data
     * @param data data to be cached
     */
    public void cacheData(String key, Object data) {
        // The key is prefixed with getPath() and "&", so dialogs with different paths keep
        // separate entries in one session. For example, key "x" under path "/a" is stored as
        // "/a&x".
        getSession().setProperty(getPath() + "&" + key, data);
    }

    /**
     * Retrieve data from the cache (a property of the active session).
     * @param key identifier of the data
     * @return data stored in cache with the specified key
     */
    public Object restoreFromCache(String key) {
        // Must build the key exactly as cacheData does, or a cached value is never found.
        return getSession().getProperty(getPath() + "&" + key);
    }

    /**
     * Update the labels: the registry URL of the environment; clears the feedback.
     */
    public void updateLabels() {
        CATEnvironment environment = UDDI.getEnvironment();
        // The environment's registry variable wins. The catalog title is only a fallback, and with
        // no catalog either the label is empty.
        String url = environment != null ? environment.getValue(Connection.REGISTRY_VARIABLE, null) : null;
        if (url == null) {
            CATMessageCatalog catalog = UDDI.getMessageCatalog();
            url = catalog != null ? catalog.get(CATALOG_NAME, "FrameRegistryInfo.LabelRegistryUrlValue.Title") : "";
        }
        _labelRegistryUrlValue.setTitle(url);
        // Clears any feedback of an earlier query.
        _labelFeedback.setTitle(" ");
    }

    /**
     * Update the feedback label: query duration, numbers of interfaces and implementations.
     */
    private void updateFeedbackLabel() {
        StringBuffer feedback = new StringBuffer();
        // A total of 0, whether nothing was measured or both durations are -1, leaves the duration
        // out of the text. For example, 120 and -1 give "120 ms".
        long duration = 0;
        // -1 marks a duration never measured, left out of the sum
        long[] durations = { ((InterfaceModel)_tableInterfaces.getKeyModel()).getQueryDuration(),
                             ((ServiceModel)_tableImplementations.getKeyModel()).getQueryDuration() };
        for (long d : durations) {
            if (d != -1) {
                duration += d;
            }
        }
        CATMessageCatalog catalog = UDDI.getMessageCatalog();
        if (catalog != null && duration != 0) {
            feedback.append(catalog.get(CATALOG_NAME, "LabelFeedback.Title.QueryDuration")).append(duration + " ms");
        }
        Hashtable interfaces = (Hashtable)restoreFromCache(InterfaceModel.CACHED_DATA_KEY_INTERFACES);
        Hashtable services = (Hashtable)restoreFromCache(ServiceModel.CACHED_DATA_KEY_IMPLEMENTATIONS);
        // The counts show as soon as either table has cached data; a missing table counts as 0.
        if (interfaces != null || services != null) {
            // The separator is added only when the duration text came first.
            if (feedback.length() > 0) feedback.append(" / ");
            feedback.append("Interfaces(" + (interfaces != null ? interfaces.size() : 0) + "), ");
            feedback.append("Implementations(" + (services != null ? services.size() : 0) + ")");
        }
        _labelFeedback.setTitle(feedback.toString());
        TraceUtils.traceInfo(Utils.getTrace(), "Feedback: " + feedback);
    }

    /**
     * Update the interface list of the combo: the default entry, then the interface names of the
     * services (cached by the service model).
     */
    private void updateInterfaceList() {
        Hashtable names = (Hashtable)restoreFromCache(ServiceModel.CACHED_DATA_KEY_INTERFACES_NAMES);
        CATMessageCatalog catalog = UDDI.getMessageCatalog();
        // Slot 0 holds the default filter entry, so the array is one longer than the name count.
        // For example, 3 names give 4 items, and no names give only the default.
        String[] items = new String[names != null ? names.size() + 1 : 1];
        // Without a catalog the default entry is null.
        items[0] = catalog != null ? catalog.get(CATALOG_NAME, "DefaultFilter") : null;
        if (names != null) {
            int index = 1;
            // Hashtable enumeration order is unspecified, so the combo order may differ between
            // queries.
            for (Enumeration e = names.elements(); e.hasMoreElements();) {
                items[index++] = (String)e.nextElement();
            }
        }
        // The index, not the text, is restored after the list is replaced. If the list changed,
        // the same position may now hold another interface.
        int selection = _comboBoxInterfaces.getSelectionIndex();
        _comboBoxInterfaces.setItemList(items);
        _comboBoxInterfaces.setSelection(selection);
    }

    // ---------------------------------------------------------------------------
    // ---------------------------- DIALOG CALLBACKS -----------------------------
    // ---------------------------------------------------------------------------

    /**
     * Execute code before frame display: creates the table models.
     * @param source source of the event
     * @param notfy data for the event
     * @param userData user data for the event
     */
    public void onCreate(CATDialog source, CATNotification notfy, Object userData) {
        // Models are created only once; a model already set is kept when onCreate runs again.
        if (_tableInterfaces.getKeyModel() == null) {
            _tableInterfaces.setKeyModel(new InterfaceModel(this));
        }
        if (_tableImplementations.getKeyModel() == null) {
            _tableImplementations.setKeyModel(new ServiceModel(this));
        }
        updateLabels();
    }

    /**
     * Execute code when button ButtonQuery is activated: queries the registry.
     * @param source source of the event
     * @param notfy data for the event
     * @param userData user data for the event
     */
    public void onButtonQueryActivated(CATDialog source, CATNotification notfy, Object userData) {
        ((InterfaceModel)_tableInterfaces.getKeyModel()).refreshContent();
        ((ServiceModel)_tableImplementations.getKeyModel()).refreshContent();
        // Runs after both refreshes: it reads the interface names the service model just cached.
        updateInterfaceList();
        // Last, since it reads the durations and cached tables of both refreshed models.
        updateFeedbackLabel();
    }

    /**
     * Execute code when combo _comboBoxInterfaces is activated: filters the implementations by the
     * interface selected, or clears the filter for the default entry.
     * @param source source of the event
     * @param notfy data for the event
     * @param userData user data for the event
     */
    public void onComboActivated(CATDialog source, CATNotification notfy, Object userData) {
        String selection = ((CATComboBox)source).getSelection();
        TraceUtils.traceInfo(Utils.getTrace(), "Selected interface name: " + selection);
        ServiceModel serviceModel = (ServiceModel)_tableImplementations.getKeyModel();
        CATMessageCatalog catalog = UDDI.getMessageCatalog();
        // Text equal to the catalog's default entry maps the first combo item back to "no filter".
        // Without a catalog, every selection, even null, is passed as the filter.
        if (selection != null && catalog != null && selection.equals(catalog.get(CATALOG_NAME, "DefaultFilter"))) {
            serviceModel.setFilter(null);
        } else {
            serviceModel.setFilter(selection);
        }
        // Only the implementations are queried again. The feedback still adds the interface
        // model's last duration.
        serviceModel.refreshContent();
        updateFeedbackLabel();
    }
}

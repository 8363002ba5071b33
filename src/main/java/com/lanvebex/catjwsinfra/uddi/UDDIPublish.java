package com.lanvebex.catjwsinfra.uddi;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATUserDialog;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

/**
 * User dialog for publishing to the UDDI registry: shows the registry.
 */
public class UDDIPublish extends CATUserDialog {

    /** Localization. */
    public static final String CATALOG_NAME = "UDDIPublish";

    public CATLabel _labelRegistryUrlValue;

    /**
     * Constructor.
     * @param parent the parent dialog agent
     * @param name the dialog name
     */
    public UDDIPublish(CATDialog parent, String name) {
        super(parent, name, CATALOG_NAME);
    }

    /**
     * Update the labels: the registry URL of the environment.
     */
    public void updateLabels() {
        CATEnvironment environment = UDDI.getEnvironment();
        // The environment's registry variable wins. The catalog title is only a fallback, and with
        // no catalog either the label is empty. This is the same rule as UDDIInquiry.updateLabels.
        String url = environment != null ? environment.getValue(Connection.REGISTRY_VARIABLE, null) : null;
        if (url == null) {
            CATMessageCatalog catalog = UDDI.getMessageCatalog();
            url = catalog != null ? catalog.get(CATALOG_NAME, "FrameRegistryInfo.LabelRegistryUrlValue.Title") : "";
        }
        _labelRegistryUrlValue.setTitle(url);
    }

    /**
     * Execute code before frame display.
     * @param source source of the event
     * @param notfy data for the event
     * @param userData user data for the event
     */
    public void onCreate(CATDialog source, CATNotification notfy, Object userData) {
        // Only the registry label is shown; this dialog has no feedback label.
        updateLabels();
    }
}

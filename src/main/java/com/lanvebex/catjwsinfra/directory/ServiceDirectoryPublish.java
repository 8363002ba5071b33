package com.lanvebex.catjwsinfra.directory;

import com.lanvebex.catjdialog.CATButton;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATUserDialog;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.InternalServiceManager;
import com.lanvebex.catjwsinfra.TraceUtils;

import java.util.Calendar;

/**
 * User dialog for service directory.
 * This is a controller dialog for a UserDialogEditor.
 *
 * @see CATUserDialog
 */
public class ServiceDirectoryPublish extends CATUserDialog
{
    // Localization
    public static final String CATALOG_NAME = "ServiceDirectoryPublish";

    public CATLabel  _labelServiceDirectoryUriValue;
    public CATLabel  _labelFeedback;
    public CATButton _publishButton;
    public CATButton _unpublishButton;

    /**
     * Default constructor.
     */
    public ServiceDirectoryPublish()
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
    public ServiceDirectoryPublish(CATDialog parent, String name)
    {
        // CATALOG_NAME doubles as the dialog resource name passed to the superclass.
        super(parent, name, CATALOG_NAME);
    }

    /**
     * Update the labels.
     */
    public void updateLabels()
    {
        // Retrieve service directory URI
        CATEnvironment environment = ServiceDirectoryController.getEnvironment();
        String serviceDirectoryUri = ((environment != null) ? environment.getValue("CATJWSServiceDirectory", null) : null);

        CATMessageCatalog catalog = ServiceDirectoryController.getMessageCatalog();
        if (serviceDirectoryUri == null)
        {
            serviceDirectoryUri = ((catalog != null) ? catalog.get(ServiceDirectoryPublish.CATALOG_NAME, "FrameServiceDirectoryInfo.LabelServiceDirectoryUriValue.Title") : "");

            // Block publish/unpublish buttons
            _publishButton.setEnable(false);
            _unpublishButton.setEnable(false);
        }
        else
        {
            // Unblock publish/unpublish buttons
            _publishButton.setEnable(true);
            _unpublishButton.setEnable(true);
        }

        // Refresh label
        _labelServiceDirectoryUriValue.setTitle(serviceDirectoryUri);

        // Clear feedback label
        _labelFeedback.setTitle(" ");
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
        // Refresh labels
        updateLabels();
    }

    /**
     * Execute code when button _publishButton is activated.
     *
     * @param source (CATDialog) Source of the event.
     * @param notfy (CATNotification) Data for the event.
     * @param userData (Object) User data for the event.
     */
    public void onPublishAll (CATDialog source, CATNotification notfy, Object userData)
    {
        CATMessageCatalog catalog = ServiceDirectoryController.getMessageCatalog();
        try
        {
            // Get current time
            long tStart = Calendar.getInstance().getTime().getTime();

            // publish services
        	InternalServiceManager.publishServices(source.getSession());
            TraceUtils.traceInfo(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "Publishing services...");

            // Get current time
            long tEnd = Calendar.getInstance().getTime().getTime();

            // Without a catalog a single space is shown instead of the timed message.
            _labelFeedback.setTitle((catalog != null) ? (catalog.get(ServiceDirectoryPublish.CATALOG_NAME, "LabelFeedback.Title.PublishSuccess") + (tEnd - tStart) + " ms") : " ");
            TraceUtils.traceInfo(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "Publish process duration: " + (tEnd - tStart) + " ms");
        }
        catch (Throwable t)
        {
            // Any Throwable from publishing is shown as a failure message and traced, not
            // rethrown.
            _labelFeedback.setTitle((catalog != null) ? catalog.get(ServiceDirectoryPublish.CATALOG_NAME, "LabelFeedback.Title.PublishFailure") : " ");
            TraceUtils.traceError(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "Publish failed");
            TraceUtils.traceException(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, t);
        }
    }

    /**
     * Execute code when button _unpublishButton is activated.
     *
     * @param source (CATDialog) Source of the event.
     * @param notfy (CATNotification) Data for the event.
     * @param userData (Object) User data for the event.
     */
    public void onUnpublishAll (CATDialog source, CATNotification notfy, Object userData)
    {
        CATMessageCatalog catalog = ServiceDirectoryController.getMessageCatalog();
        try
        {
            // Get current time
            long tStart = Calendar.getInstance().getTime().getTime();

            // unpublish services
        	InternalServiceManager.unpublishServices(source.getSession());
            TraceUtils.traceInfo(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "Unpublishing services...");

            // Get current time
            long tEnd = Calendar.getInstance().getTime().getTime();

            // The duration covers only the unpublish call; without a catalog a single space is
            // shown.
            _labelFeedback.setTitle((catalog != null) ? (catalog.get(ServiceDirectoryPublish.CATALOG_NAME, "LabelFeedback.Title.UnpublishSuccess") + (tEnd - tStart) + " ms") : " ");
            TraceUtils.traceInfo(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "Unpublish process duration: " + (tEnd - tStart) + " ms");
        }
        catch (Throwable t)
        {
            // Any Throwable from unpublishing is shown as a failure message and traced, not
            // rethrown.
            _labelFeedback.setTitle((catalog != null) ? catalog.get(ServiceDirectoryPublish.CATALOG_NAME, "LabelFeedback.Title.UnpublishFailure") : " ");
            TraceUtils.traceError(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, "Unpublish failed");
            TraceUtils.traceException(ServiceDirectoryController.SERVICE_DIRECTORY_TRACE, t);
        }
    }


}

package com.lanvebex.catjwsinfra.uddi;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTabPage;
import com.lanvebex.catjdialog.CATUserDialog;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.TraceUtils;

/**
 * User dialog "placeholder" for the whole UDDI interface.
 */
public class UDDI extends CATUserDialog {

    /** Property name for storing UDDI connection instance. */
    public static final String CONNECTION_PROPERTY = "CATJWSUddiConnection";

    /** The inner user dialog for publishing to the UDDI registry. */
    public CATUserDialog _userDialogPublish = null;
    /** The inner user dialog for inquiring the UDDI registry. */
    public CATUserDialog _userDialogInquiry = null;

    /**
     * Default constructor.
     */
    public UDDI() {
        // Nothing to do
    }

    /**
     * Constructor.
     * @param parent
     *            the parent dialog agent
     * @param name
     *            the dialog name
     */
    public UDDI(CATDialog parent, String name) {
        // "UDDI" is passed as the third argument to the CATUserDialog constructor.
        super(parent, name, "UDDI");
    }

    /**
     * Called by the CATTabPage when a tab is activated. When a tab is clicked, the
     * labels of both the publish and inquiry tabs are updated.
     * @param dialog active tab
     * @param notification active tab notification
     * @param data transfered data
     */
    public void onTabActivated(CATDialog dialog, CATNotification notification, Object data) {
        // Retrieve activated tab name
        String activeTabName = ((CATTabPage) dialog).getSelection();
        // Both tabs relabel together whichever one was picked; other tab names are ignored. The
        // casts require the two inner dialogs to be set to those types first.
        if ("UserDialogPublish".equals(activeTabName) || "UserDialogInquiry".equals(activeTabName)) {
            ((UDDIPublish)_userDialogPublish).updateLabels();
            ((UDDIInquiry)_userDialogInquiry).updateLabels();
        }
    }

    // ---------------------------------------------------------------------------
    // ---------------------------- PUBLIC INTERFACE -----------------------------
    // ---------------------------------------------------------------------------

    /**
     * Get the <code>Connection</code> instance to the UDDI registry.
     * @return instance of connection (or <code>null</code> if creation fails)
     */
    public static Connection getConnection() {
        // The connection is cached per session under CONNECTION_PROPERTY, so every model in a
        // session shares one instance.
        CATSession s = CATSession.getCurrentSession();
        Connection c = null;
        if (s != null) {
            c = (Connection)s.getProperty(CONNECTION_PROPERTY);
            // A failed creation caches nothing, so each later call tries to connect again.
            if (c == null) {
                // Create UDDI connection
                try {
                    c = new Connection(s);
                    // Always true after a constructor that returns normally; a failure arrives as
                    // the exception instead.
                    if (c != null) {
                        s.setProperty(CONNECTION_PROPERTY, c);
                    }
                } catch (UDDIConnectionException ce) {
                    TraceUtils.traceException(Utils.getTrace(), ce);
                    TraceUtils.traceError(Utils.getTrace(), "UDDI registry connection creation failed");
                }
            }
        } else {
            // Callers get null and must handle it; the table models catch the resulting exception.
            TraceUtils.traceError(Utils.getTrace(), "CATSession is null");
        }
        return c;
    }

    /**
     * Get the <code>CATEnvironment</code> associated with the current session.
     * @return instance of current environment (or <code>null</code> if unavailable)
     */
    public static CATEnvironment getEnvironment() {
        CATSession s = CATSession.getCurrentSession();
        CATEnvironment e = null;
        if (s != null) {
            // A null environment is traced but still returned to the caller.
            e = s.getEnv();
            if (e == null) {
            	TraceUtils.traceError(Utils.getTrace(), "CATEnvironment is null");
            }
        } else {
            TraceUtils.traceError(Utils.getTrace(), "CATSession is null");
        }
        return e;
    }

    /**
     * Get the <code>CATMessageCatalog</code> associated with the current session.
     * @return instance of message catalog (or <code>null</code> if unavailable)
     */
    public static CATMessageCatalog getMessageCatalog() {
        CATSession s = CATSession.getCurrentSession();
        CATMessageCatalog mc = null;
        if (s != null) {
            // Callers fall back to empty strings when this returns null.
            mc = s.getMessageCatalog();
            if (mc == null) {
            	TraceUtils.traceError(Utils.getTrace(), "CATMessageCatalog is null");
            }
        } else {
            TraceUtils.traceError(Utils.getTrace(), "CATSession is null");
        }
        return mc;
    }
}

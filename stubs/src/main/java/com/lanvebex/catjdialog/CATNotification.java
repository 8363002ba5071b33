// Stand-in for the dialog framework's CATNotification: the event a callback receives when a widget
// is used (it carries nothing here).
package com.lanvebex.catjdialog;

public class CATNotification
{
}

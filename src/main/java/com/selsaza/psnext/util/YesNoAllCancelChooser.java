package com.selsaza.psnext.util;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Choose between Yes, Yes to All, No, No to All, Cancel.
 */
public class YesNoAllCancelChooser
{

    public static ResourceBundle resources = ExtResourceBundle.forBaseName("util.YesNoAllCancelChooser");

    /**
     * Show a dialog for choosing Yes, Yes to All, No, No to All or Cancel.
     * 
     * @param parent
     *            A parent component, or <code>null</code>
     * @param message
     *            Message to display
     * @param params
     *            Optional parameters to add to formatted message
     * @param title
     *            Title to display
     * @param helpTopicID
     *            Help topic ID
     * @return Index of the chosen button; the Cancel index if the dialog was closed
     */
    public static int showYesNoAllCancel(Component parent, BundleString message, Object[] params, BundleString title, String helpTopicID)
    {
        // With dialogs suppressed, this returns 1, which is the Yes_All index.
        if (!Util.areDialogsEnabled())
        {
            Verify.check(false, "Attempting to show dialog when dialogs are suppressed.");
            return 1;
        }

        // The returned index follows this array order, so reordering these entries changes what
        // each index means.
        String[] buttons = { "Yes", "Yes_All", "No", "No_All", "Cancel" };
        int result = ExtJOptionPane.showFullOptionDialog(parent, resources, message, params, title, null, JOptionPane.PLAIN_MESSAGE,
                3, null, buttons, 0, helpTopicID);
        // Closing the dialog maps to 4, the Cancel index here.
        return (result == JOptionPane.CLOSED_OPTION) ? 4 : result;
    }

    /**
     * Show a dialog for choosing Yes, Yes to All, No or Cancel.
     * 
     * @param parent
     *            A parent component, or <code>null</code>
     * @param message
     *            Message to display
     * @param params
     *            Optional parameters to add to formatted message
     * @param title
     *            Title to display
     * @param helpTopicID
     *            Help topic ID
     * @return Index of the chosen button; the Cancel index if the dialog was closed
     */
    public static int showYesNoCancel(Component parent, BundleString message, Object[] params, BundleString title, String helpTopicID)
    {
        if (!Util.areDialogsEnabled())
        {
            Verify.check(false, "Attempting to show dialog when dialogs are suppressed.");
            return 1;
        }

        // This list has no No_All, so Cancel is at index 3, which differs from showYesNoAllCancel.
        String[] buttons = { "Yes", "Yes_All", "No", "Cancel" };
        int result = ExtJOptionPane.showFullOptionDialog(parent, resources, message, params, title, null, JOptionPane.PLAIN_MESSAGE,
                3, null, buttons, 0, helpTopicID);
        return (result == JOptionPane.CLOSED_OPTION) ? 3 : result;
    }
}

/*
 * Records whether resources of a soft assignment were purged and, once markPurged has been called,
 * shows a notice dialog each time showPurgedMessage is called.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.util.ResourceBundle;

/**
 * Tracks whether resources of a soft assignment/booking were purged.
 */
public class SoftAssignmentStatus {

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.SoftAssignmentStatus");

    /**
     * Not reset by anything in this class once set.
     */
    public boolean purged = false;

    public void markPurged() {
        purged = true;
    }

    public void showPurgedMessage() {
        // Does nothing until markPurged has been called; the notice uses the bundle key
        // "ResPurgedMsg" and the help id "dlgSoftAssignmentMessage".
        if (purged) {
            MessageDialog.showNotice(
                Util.getParentFrame(),
                resourceBundle, "ResPurgedMsg", "dlgSoftAssignmentMessage");
        }
    }

}

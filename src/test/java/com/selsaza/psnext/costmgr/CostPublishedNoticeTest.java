/*
 * Checks that the notice for published cost items opens as a dialog whose title is the "PSNext"
 * string from MessageDialog's resource bundle. The test posts the notice to the event thread and
 * polls the open windows until a dialog shows. It then reads the title, closes the dialog and
 * drains the event queue before comparing. The exclusive container and client mode are reset in
 * finally, so later tests do not inherit them.
 */
package com.selsaza.psnext.costmgr;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Cost Items > Publish: the notice CostGridDataModel.publishSelected shows with the count of
 * published items; needs a display for the dialog.
 */
public class CostPublishedNoticeTest {

    @Test
    public void thePublishedNoticeHasTheProgramsTitle() throws Throwable {
        // Skipped rather than failed on a headless machine, where no dialog can be shown.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StaticContainer.createExclusiveContainer();
        Util.setClientMode(true);
        try {
            // Posted without waiting, so the test thread stays free to find the dialog and close
            // it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    MessageDialog.showInformation(CostGridDataModel.bundle, "_0_Cost_Items_successfully",
                            new Object[] { new Integer(2) }, "dlgPublishedCostItems");
                }
            });
            Dialog shown = null;
            // Polls up to 100 times with 100 ms pauses, about 10 seconds in all; if several
            // dialogs are showing in a pass, the last one listed is kept.
            for (int i = 0; i < 100 && shown == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing())
                        shown = (Dialog) w;
            }
            assertNotNull(shown);
            String title = shown.getTitle();
            shown.dispose();
            // the notice's own code runs on when its dialog closes
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            assertEquals(MessageDialog.resourceBundle.getString("PSNext"), title);
        } finally {
            Util.setClientMode(false);
            StaticContainer.clearExclusiveContainer();
        }
    }
}

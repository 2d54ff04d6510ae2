/*
 * Shows the timesheet plug-in's save question for a modified, unsaved timesheet and checks the
 * dialog's title and message. The question is posted to the event thread while the test thread
 * polls the open windows for a showing JDialog, reads it and closes it unanswered. Client mode and
 * the static container are reset in the finally block.
 */
package com.selsaza.psnext.mywork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * My Work > Timesheet with hours typed and not saved, then Evaluate Time Rules: the question the
 * plug-in asks first (TimesheetPlugin.confirmSaveChanges); needs a display for the dialog, which
 * the other My Work tests, headless, cannot show.
 */
public class TimesheetSaveQuestionTest {

    @Test
    public void theSaveQuestionReadsItsMessageUnderTheTimesheetTitle() throws Exception {
        // Skipped, not failed, without a display, since the dialog cannot be shown headless.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        LoggedInClient admin = LoggedInClient.start("timesheetsave");
        Util.setClientMode(true);
        try {
            final TimesheetPlugin timesheet = new TimesheetPlugin(admin.sandbox, new MyWorkComponent());
            timesheet.resourceControl.setPerson(admin.getUser().getPerson());
            timesheet.trackingDateComponent.setDate(new PlainDate());
            timesheet.applyDate(timesheet.trackingDateComponent, false);
            // a cell typed into marks the timesheet modified
            timesheet.dataModel.setModified(true);
            // Posted rather than called here, so the test thread stays free to find and close the
            // dialog while the question waits for its answer.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    timesheet.confirmSaveChanges();
                }
            });
            JDialog shown = null;
            // Checks every 100 ms for at most 100 rounds, about ten seconds, and stops after the
            // first round in which a showing JDialog was seen.
            for (int i = 0; i < 100 && shown == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing())
                        shown = (JDialog) w;
            }
            assertNotNull(shown);
            String title = shown.getTitle();
            // Expects the option pane as the content pane's first component; otherwise the cast
            // fails.
            Object message = ((JOptionPane) shown.getContentPane().getComponent(0)).getMessage();
            // closed unanswered: nothing is saved
            shown.dispose();
            // The empty task lets the event thread handle the dispose before the asserts and the
            // cleanup in the finally block.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            assertEquals("Timesheet", title);
            assertEquals(TimesheetPlugin.resourceBundle.getString("Confirm_Save"), message);
        } finally {
            Util.setClientMode(false);
            StaticContainer.clearExclusiveContainer();
        }
    }
}

package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlow;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Planner > File > Save and Publish of a project that its Publish-only validation rule refuses:
 * the server's message shows in a dialog (Project.save); needs a display for the dialog, which
 * PlannerProjectJobsTest, headless, cannot show.
 */
public class SavePublishMessageTest {

    /** the text pane of a message dialog (ScrollableMsgDlg) */
    static JEditorPane editorIn(Container c) {
        for (Component child : c.getComponents()) {
            JEditorPane pane = child instanceof JEditorPane ? (JEditorPane) child
                    : child instanceof Container ? editorIn((Container) child) : null;
            if (pane != null)
                return pane;
        }
        return null;
    }

    @Test
    public void theServersRefusalOfThePublishIsShown() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        LoggedInClient admin = LoggedInClient.start("savepublishmessage");
        Util.setClientMode(true);
        try {
            // System > Project Validation Rules, Edit Mode: Project, Id != "KX-0", Publish only; Save
            Sandbox sandbox = admin.sandbox;
            ProjectValidationRule rule = new ProjectValidationRule("Keel Id Rule");
            FilterField filter = new FilterField(sandbox, 1, -1, 4, FieldDataOperator.getDefault());
            assertTrue(filter.tryParse(sandbox, sandbox.getProjectFieldListProvider(), "Id != \"KX-0\""));
            rule.getValidationItems().add(new WorkFlow.ValidationItem(filter, false, true));
            sandbox.getProjectValidationRules().insertSorted(rule);
            sandbox.storeValidationRules(true);
            sandbox.saveValidationRules();

            // a new project (NewAction.execute) that the rule holds
            final Project keel = new Project(sandbox, true, 1);
            keel.getAccess().grantFullAccess();
            keel.initDefaults();
            sandbox.getOpenProjects().add(keel);
            sandbox.addProject(4L, keel);
            keel.setName6("Keel Works");
            keel.setId("KX-0");
            keel.setValidationRule("Keel Id Rule");
            // SaveAction.execute for SavePublishAction: the save's flag 0x10 publishes it
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    keel.saveDefault(1, null, 0x10);
                }
            });
            JDialog shown = null;
            for (int i = 0; i < 150 && shown == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing())
                        shown = (JDialog) w;
            }
            assertNotNull(shown);
            String message = editorIn(shown).getText();
            shown.dispose();
            assertEquals("The Project \"Keel Works\" does not meet the requirement \"Id != \"KX-0\"\".\n", message);
        } finally {
            Util.setClientMode(false);
            StaticContainer.clearExclusiveContainer();
        }
    }
}

/*
 * Builds the view definition dialog on a fresh sandbox made current, then reaches its central
 * field panel and private fields by reflection. The first test types names and calls save,
 * collecting what MessageDialog logs to see why each save is refused. The second adds a column and
 * writes its name through the grid model, then reads it back from the panel's view fields. Both
 * tests are skipped when there is no display.
 */
package com.selsaza.psnext.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.dbinterface.ViewDefinitionDlg;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Assume;
import org.junit.Test;

/** System > View Definitions > New: the dialog's OK and the name typed; needs a display for the dialog. */
public class ViewDefinitionNameTest {

    @Test
    public void theDialogRefusesTheNameOfAViewThereIs() throws Throwable {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StaticContainer.createExclusiveContainer();
        Sandbox sandbox = new Sandbox();
        Util.setCurrentSandbox(sandbox);
        // This stored view is the one the first typed name collides with.
        sandbox.getViewDefinitions().insertSorted(new ViewDefinition("Crew View", "CREWVIEW"));
        // Filled in the order messages are logged; the final assertion compares the whole list, so
        // the two refused saves must log these two messages between them, in this order.
        final List<String> shown = new ArrayList<String>();
        // out of client mode MessageDialog logs what it would show
        Log.getLoggerFor(MessageDialog.class).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                shown.add(String.valueOf(event.getMessage()));
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        ViewDefinitionDlg dialog = new ViewDefinitionDlg(sandbox, null, false);
        // The field panel is the component the content pane's BorderLayout holds in CENTER; the
        // cast fails if another component sits there.
        ViewDefinitionDlg.FieldTableViewPanel panel = (ViewDefinitionDlg.FieldTableViewPanel)
                ((BorderLayout) dialog.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
        java.lang.reflect.Field name = ViewDefinitionDlg.FieldTableViewPanel.class.getDeclaredField("nameField");
        name.setAccessible(true);
        // Both saves are refused: "Crew View" for its clash with the stored view, "Staff View"
        // because the dialog has no columns yet.
        for (String typed : new String[] { "Crew View", "Staff View" }) {
            ((JTextField) name.get(panel)).setText(typed);
            assertFalse(panel.save());
        }
        // Disposed only after the loop, so a failed assertion leaves the dialog undisposed.
        dialog.dispose();
        // a new name passes on to the next check (a view has a column at least)
        assertEquals(Arrays.asList("The name must be unique.", "No View Columns"), shown);
    }

    @Test
    public void aNewColumnTakesTheNameTypedInItsNameCell() throws Throwable {
        // System > View Definitions > New, New (a column), its Field Name cell: the name typed is
        // taken and the cell can be left
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StaticContainer.createExclusiveContainer();
        Sandbox sandbox = new Sandbox();
        Util.setCurrentSandbox(sandbox);
        ViewDefinitionDlg dialog = new ViewDefinitionDlg(sandbox, null, false);
        ViewDefinitionDlg.FieldTableViewPanel panel = (ViewDefinitionDlg.FieldTableViewPanel)
                ((BorderLayout) dialog.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
        // Adds the first column, at row 0, which the cell write below targets.
        panel.insertField();
        java.lang.reflect.Field grid = ViewDefinitionDlg.FieldTableViewPanel.class.getDeclaredField("fieldGrid");
        grid.setAccessible(true);
        // The write must report success, and the view field itself must then carry the typed name.
        assertTrue(((GridDataModel) grid.get(panel)).setCellValue("Crane Notes", 0, 10));
        assertEquals("Crane Notes", ((ViewField) panel.getViewFields().get(0)).getName());
        dialog.dispose();
    }
}

/*
 * Tests help editing in three ways. With test mode on, a newly made ExtJButton carries a
 * PopupHelpEditListener. Editing real buttons through Help.editHelpBundle and its dialog leaves
 * each caption as its bare label. ResBundleFile writes edited texts, including an empty one and
 * texts with backslashes, and reads them back. The GUI tests are skipped on headless machines, and
 * the file tests work only on temporary copies of the bundle source.
 */
package com.selsaza.psnext.help;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.OrganizedPOMgr;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * Help editing: the client's HelpEditMode setting (Util.setTestMode) puts the edit listener on the
 * controls, and ResBundleFile reads and writes the texts of the project's bundle sources.
 */
public class HelpEditTest
{
    /**
     * Set only by the listener test, and disposed on the event thread in tearDown.
     */
    JFrame frame;

    @After
    public void tearDown() throws Exception
    {
        // Test mode is switched off after each test so that controls made by later tests get no
        // edit listener.
        Util.setTestMode(false);
        if (frame != null)
            SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    public void helpEditModeAddsEditListener() throws Exception
    {
        // The test needs a display; Assume turns a headless run into a skip rather than a failure.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Util.setTestMode(true);
        // A one-element array lets the lambda running on the event thread hand the button back,
        // since a lambda can capture only effectively final locals.
        final ExtJButton[] button = new ExtJButton[1];
        // invokeAndWait makes sure the button is fully built on the event thread before its
        // listeners are checked.
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            button[0] = new ExtJButton("Save");
            frame.add(button[0]);
            frame.pack();
        });
        boolean found = false;
        for (MouseListener l : button[0].getMouseListeners())
            found |= l instanceof PopupHelpEditListener;
        assertTrue(found);
    }

    /**
     * Edit on the Resources toolbar's Save and Undo (HelpEditMode), only the tooltip changed, then
     * OK: the caption is the label alone at once, not the stored "label#accelerator".
     */
    @Test
    public void anEditedButtonShowsItsLabelWithoutItsAccelerator() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        LoggedInClient.start("helpedit");
        // A temporary help root with a framework folder holding a copy of the bundle source, so
        // the edits are written there.
        File root = Files.createTempDirectory("helproot").toFile();
        new File(root, "framework").mkdir();
        Files.copy(new File("src/main/java/com/selsaza/psnext_en/framework/OrganizedPOMgr_en.java").toPath(),
                new File(root, "framework/OrganizedPOMgr_en.java").toPath());
        // user.home points to the temporary directory so that the user properties saved below land
        // there; the finally block restores it.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", root.getPath());
        try
        {
            // the Source Help Location, as the first Edit asks it
            Properties props = Util.getUserProperties();
            props.setProperty("enHelpRoot50", root.getPath());
            Util.saveUserProperties(props);
            // Each row holds the label's resource key, the tooltip's key and the caption expected
            // after the edit, e.g. "Undo_CtrlZ" must end as "Undo".
            String[][] buttons = { { "Save", "Save_Tip", "Save" }, { "Undo_CtrlZ", "Undo_last_operation", "Undo" } };
            for (String[] b : buttons)
            {
                final ExtJButton button = new ExtJButton(new ExtAction(OrganizedPOMgr.bundle, b[0], b[1], null, null));
                // Posted without waiting, so this thread can look for the dialog while the event
                // thread shows it.
                SwingUtilities.invokeLater(() -> Help.editHelpBundle(button));
                ComponentHelpEditDialog shown = null;
                // Polls every 100 ms, up to 100 times (about 10 seconds), for a showing edit
                // dialog. If none appears, shown stays null and the next step fails.
                for (int i = 0; i < 100 && shown == null; i++)
                {
                    Thread.sleep(100);
                    for (Window w : Window.getWindows())
                        if (w instanceof ComponentHelpEditDialog && w.isShowing())
                            shown = (ComponentHelpEditDialog) w;
                }
                // Copied into a final local so the lambda can capture it.
                final ComponentHelpEditDialog edit = shown;
                SwingUtilities.invokeAndWait(() -> {
                    edit.tooltipArea.setText("Tip of " + b[2]);
                    edit.okButton.doClick();
                });
                // The empty task returns only after the events queued by the OK click have run, so
                // the caption is read after them.
                SwingUtilities.invokeAndWait(() -> {});
                assertEquals(b[2], button.getText());
            }
        }
        finally
        {
            // Restores user.home and clears the static container for the tests that follow.
            System.setProperty("user.home", home);
            StaticContainer.clearExclusiveContainer();
        }
    }

    @Test
    public void bundleTextWrittenAndReadAgain() throws Exception
    {
        File dir = Files.createTempDirectory("helproot").toFile();
        File file = new File(dir, "OrganizedPOMgr_en.java");
        Files.copy(new File("src/main/java/com/selsaza/psnext_en/framework/OrganizedPOMgr_en.java").toPath(),
                file.toPath());
        // The copied source's Save_Tip entry starts as "Save".
        ResBundleFile bundle = new ResBundleFile(file, "en");
        assertEquals("Save", bundle.getEntries().get("Save_Tip").toString());

        Map<String, ResBundleStringInfo> edits = new HashMap<String, ResBundleStringInfo>();
        edits.put("Save_Tip", new ResBundleStringInfo("Save_Tip", "Save all changes"));
        edits.put("Undo_last_operation", new ResBundleStringInfo("Undo_last_operation", ""));
        // saveBundle reports failure with a string starting with "ERROR"; only that prefix is
        // checked.
        assertFalse(bundle.saveBundle(edits).startsWith("ERROR"));

        // A new ResBundleFile reads the file again, so the values come from disk.
        Map<String, ResBundleStringInfo> again = new ResBundleFile(file, "en").getEntries();
        assertEquals("Save all changes", again.get("Save_Tip").toString());
        assertEquals("", again.get("Undo_last_operation").toString());
        // Save was not among the edits and keeps its stored "label#accelerator" value.
        assertEquals("Save#ctrl S", again.get("Save").toString());
    }

    /** texts with backslashes (a Windows path, a backslash before a quote) come back as typed */
    @Test
    public void bundleTextWithBackslashesWrittenAndReadAgain() throws Exception
    {
        File dir = Files.createTempDirectory("helproot").toFile();
        File file = new File(dir, "OrganizedPOMgr_en.java");
        Files.copy(new File("src/main/java/com/selsaza/psnext_en/framework/OrganizedPOMgr_en.java").toPath(),
                file.toPath());
        Map<String, ResBundleStringInfo> edits = new HashMap<String, ResBundleStringInfo>();
        // The Java literal holds single backslashes, which must not come back as escapes such as a
        // newline or a tab.
        edits.put("Save_Tip", new ResBundleStringInfo("Save_Tip", "Save to C:\\new\\temp"));
        // The text itself holds a backslash before each quote.
        edits.put("Tree", new ResBundleStringInfo("Tree", "Tree \\\"root\\\""));
        assertFalse(new ResBundleFile(file, "en").saveBundle(edits).startsWith("ERROR"));

        Map<String, ResBundleStringInfo> again = new ResBundleFile(file, "en").getEntries();
        assertEquals("Save to C:\\new\\temp", again.get("Save_Tip").toString());
        assertEquals("Tree \\\"root\\\"", again.get("Tree").toString());
        assertEquals("Save#ctrl S", again.get("Save").toString());
    }
}

package unnamed;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.URLCellEditor;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.SingleInputDialog;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The recorder's script for a click on a dialog's OK button (the path ComponentEventRecorder's
 * ButtonRecorder builds), then its replay through ScriptRunner on a dialog of the program.
 */
public class ScriptReplayTest
{
    SingleInputDialog dialog;
    JFrame owner;
    JFrame gridFrame;

    @After
    public void tearDown() throws Exception
    {
        if (dialog != null)
            SwingUtilities.invokeAndWait(() -> { dialog.dispose(); owner.dispose(); });
        if (gridFrame != null)
            SwingUtilities.invokeAndWait(() -> gridFrame.dispose());
        StaticContainer.clearExclusiveContainer();
    }

    @Test
    public void recordedClickReplays() throws Exception
    {
        ComponentPath path = new ComponentPath();
        path.addStep(new NamedSelector("dlgSingleInput"));
        path.addStep(new ButtonSelector("OK"));
        path.addStep(new ButtonClick());
        String script = path.toString();
        assertEquals("dialog(\"dlgSingleInput\").button(\"OK\").click();", script);

        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StaticContainer.createExclusiveContainer();
        SwingUtilities.invokeAndWait(() -> {
            owner = new JFrame();
            dialog = new SingleInputDialog(owner, URLCellEditor.resourceBundle, "URL_definition",
                    "Input_a_URI_or_use_the_", "http://example.org/a");
        });
        // the dialog is modal: shown later on the event thread, it waits there for the replayed click.
        // It is shown where pack() placed its window: a window moved before it is first shown may, on a
        // busy display, be reported at its old place, and the robot's click would miss it.
        SwingUtilities.invokeLater(() -> dialog.b(0, 0));
        while (!dialog.isShowing())
            Thread.sleep(20);
        final String[] result = { "none" };
        final CountDownLatch done = new CountDownLatch(1);
        ScriptRunner runner = new ScriptRunner();
        runner.addListener(ev -> { result[0] = ev.text; done.countDown(); });
        runner.runCommand(script);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertNull(result[0]);
        assertTrue(dialog.confirmed);
        assertEquals("http://example.org/a", dialog.getValue());
    }

    /** One row of names the grid writes back to. */
    static class RowModel implements GridDataModel
    {
        final Object[] cells = { "Alpha", "Beta" };

        public int getNumRows() { return 1; }
        public int getNumColumns() { return cells.length; }
        public Object getRowHeaderValue(int row) { return "1"; }
        public Object getColumnHeaderValue(int column) { return "C" + column; }
        public HelpInfo getColumnHeaderHelpInfo(int column) { return null; }
        public Object getCellValue(int row, int column) { return cells[column]; }
        public boolean isCellEditable(int row, int column) { return true; }
        public boolean clear(int row, int column) { cells[column] = null; return true; }
        public boolean setCellValue(Object value, int row, int column) { cells[column] = value; return true; }
    }

    /** Runs a script and answers its error text (null when it ran through). */
    static String replay(String script) throws Exception
    {
        final String[] result = { "none" };
        final CountDownLatch done = new CountDownLatch(1);
        ScriptRunner runner = new ScriptRunner();
        runner.addListener(ev -> { result[0] = ev.text; done.countDown(); });
        runner.runCommand(script);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return result[0];
    }

    /**
     * The recorder's script for a value typed into a grid cell (GridRecorder's path), replayed
     * through the grid fixture: the cell gets the value again and its check reads it back.
     */
    @Test
    public void recordedGridEntryReplays() throws Exception
    {
        ComponentPath path = new ComponentPath();
        path.addStep(new FrameSelector("frmScriptGrid"));
        path.addStep(new GridSelector("gridNames"));
        path.addStep(new CellPosition(0, 1));
        path.addStep(new SetValue("Gamma"));
        String script = path.toString();
        assertEquals("frame(\"frmScriptGrid\").grid(\"gridNames\").cell(0,1).setValue(\"Gamma\");", script);

        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final RowModel model = new RowModel();
        SwingUtilities.invokeAndWait(() -> {
            gridFrame = new JFrame();
            gridFrame.setName("frmScriptGrid");
            Grid grid = new Grid(model, null, null);
            grid.setRowModel(new DefaultGridRowModel(grid));
            grid.setName("gridNames");
            gridFrame.getContentPane().add(grid);
            gridFrame.setBounds(0, 0, 400, 200);
            gridFrame.setVisible(true);
        });
        assertNull(replay(script
                + "\nframe(\"frmScriptGrid\").grid(\"gridNames\").cells(0,0,1,2).requireValues(new String[][]{{\"Alpha\",\"Gamma\"}});"));
        assertEquals("Gamma", model.cells[1]);

        // a check that does not hold ends the run with its message
        String error = replay("frame(\"frmScriptGrid\").grid(\"gridNames\").cell(0,0).requireValue(\"Beta\");");
        assertTrue(error, error.contains("expected [[Beta]] but was [[Alpha]]"));
    }
}

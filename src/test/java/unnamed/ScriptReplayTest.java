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
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTree;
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
    JFrame listFrame;
    ScriptFrame scriptFrame;
    ComponentEventRecorder recorder;

    @After
    public void tearDown() throws Exception
    {
        if (recorder != null)
            recorder.stop();
        if (listFrame != null)
            SwingUtilities.invokeAndWait(() -> listFrame.dispose());
        if (scriptFrame != null)
            SwingUtilities.invokeAndWait(() -> scriptFrame.dispose());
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
        SwingUtilities.invokeLater(() -> dialog.showAt(0, 0));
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

    /**
     * Ctrl+R over a tree with nothing selected, recording by names (TreeRecorder.recordState): the
     * recorder writes a check of the empty selection, as it does recording by indices.
     */
    @Test
    public void stateOfATreeWithoutSelectionIsRecorded() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final JTree tree = new JTree();
        SwingUtilities.invokeAndWait(() -> {
            gridFrame = new JFrame();
            gridFrame.setName("frmScriptTree");
            tree.setName("treeNames");
            gridFrame.getContentPane().add(tree);
            gridFrame.setBounds(0, 0, 300, 300);
            gridFrame.setVisible(true);
        });
        final List<String> lines = new ArrayList<String>();
        final ComponentEventRecorder recorder = new ComponentEventRecorder(new ComponentEventRecorder.RecorderHost() {
            public void accept(ComponentPath path) { lines.add(path.toString()); }
            public boolean useItemNames() { return true; }
            public boolean useSnapshots() { return false; }
        });
        SwingUtilities.invokeAndWait(() -> recorder.treeRecorder.recordState(tree));
        assertEquals("frame(\"frmScriptTree\").tree(\"treeNames\").separator(\"|\").requireSelection(new String[]{});",
                lines.get(lines.size() - 1));
    }

    /** A run that ends in an error without a message (a script recursing without end) is no success. */
    @Test
    public void errorWithoutMessageIsReported() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        String error = replay("void down() { down(); } down();");
        assertNotNull(error);
        assertTrue(error, error.contains("StackOverflowError"));
    }

    /** A recorder host that keeps the recorded script lines. */
    static ComponentEventRecorder.RecorderHost host(final List<String> lines)
    {
        return new ComponentEventRecorder.RecorderHost() {
            public void accept(ComponentPath path) { lines.add(path.toString()); }
            public boolean useItemNames() { return false; }
            public boolean useSnapshots() { return false; }
        };
    }

    /** A click on a list item (press, then release) is recorded as one selection. */
    @Test
    public void listClickIsRecordedOnce() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final List<String> lines = new ArrayList<>();
        recorder = new ComponentEventRecorder(host(lines));
        recorder.start();
        SwingUtilities.invokeAndWait(() -> {
            listFrame = new JFrame();
            listFrame.setName("frmScriptList");
            JList<String> list = new JList<>(new String[] { "Alpha", "Beta" });
            list.setName("listNames");
            listFrame.getContentPane().add(list);
            listFrame.setBounds(0, 0, 200, 200);
            listFrame.setVisible(true);
            Rectangle item = list.getCellBounds(1, 1);
            for (int id : new int[] { MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                list.dispatchEvent(new MouseEvent(list, id, 0, 0, item.x + 2, item.y + 2, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(Arrays.asList("frame(\"frmScriptList\").list(\"listNames\").selectItem(1);"), lines);
    }

    /** While recording, a press on a grid's cells reaches the cells' own listeners from the cells. */
    @Test
    public void recordingLeavesGridPressesToTheCells() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        recorder = new ComponentEventRecorder(host(new ArrayList<>()));
        recorder.start();
        final Object[] source = { null };
        final Grid.CellPane[] cells = { null };
        SwingUtilities.invokeAndWait(() -> {
            gridFrame = new JFrame();
            Grid grid = new Grid(new RowModel(), null, null);
            grid.setRowModel(new DefaultGridRowModel(grid));
            gridFrame.getContentPane().add(grid);
            gridFrame.setBounds(0, 0, 400, 200);
            gridFrame.setVisible(true);
            cells[0] = grid.getCellPane();
            cells[0].addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent ev) { source[0] = ev.getSource(); }
            });
            cells[0].dispatchEvent(new MouseEvent(cells[0], MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        assertSame(cells[0], source[0]);
    }

    /** A script window that records; the paths are handed to it as the recorder does. */
    void recordInScriptFrame(final ComponentPath... paths) throws Exception
    {
        StaticContainer.createExclusiveContainer();
        SwingUtilities.invokeAndWait(() -> {
            scriptFrame = new ScriptFrame();
            scriptFrame.recording = true;
            for (ComponentPath path : paths)
                scriptFrame.accept(path);
        });
    }

    /** The chooser's approval, recorded after the click on its "file exists" question, goes before that click. */
    @Test
    public void chooserApprovalGoesBeforeFileExistsClick() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ComponentPath yes = new ComponentPath();
        yes.addStep(new NamedSelector("dlgFileExists"));
        yes.addStep(new ButtonSelector("Yes"));
        yes.addStep(new ButtonClick());
        ComponentPath approve = new ComponentPath();
        approve.addStep(new NamedSelector("dlgScriptSave"));
        approve.addStep(new FileChooserSelector("fchScript"));
        approve.addStep(new Approve());
        recordInScriptFrame(yes, approve);
        String nl = System.getProperty("line.separator");
        assertEquals(approve + nl + yes + nl, scriptFrame.editor.getText());
    }

    /** The same grid cell selected twice in a row (as one click reports it) is recorded once. */
    @Test
    public void repeatedCellSelectionIsRecordedOnce() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ComponentPath[] select = new ComponentPath[2];
        for (int i = 0; i < select.length; i++) {
            select[i] = new ComponentPath();
            select[i].addStep(new FrameSelector("frmScriptGrid"));
            select[i].addStep(new GridSelector("gridNames"));
            select[i].addStep(new CellPosition(0, 1));
            select[i].addStep(new SelectAction(false));
        }
        recordInScriptFrame(select);
        assertEquals(select[0] + System.getProperty("line.separator"), scriptFrame.editor.getText());
    }
}

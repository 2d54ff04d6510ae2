package com.selsaza.psnext.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.OutlineLevelProvider;
import com.selsaza.psnext.util.Util;

import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the report jobs rest on: which projects the version and status filter lets into the
 * trees, what a report block iterates (its loop, a loop kind, a custom view), the fields of the
 * default text blocks against the kind of their loops, the kind a chart counts over, and the
 * single-object iterator the report iterator reads its root row through.
 */
public class ReportRulesTest {

    Sandbox sandbox;

    @Before
    public void setUp() {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        sandbox = new Sandbox();
    }

    @After
    public void tearDown() {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    @Test
    public void versionAndStatusFilterOfTheProjectTrees() {
        // all versions (mask 511), active projects
        sandbox.setVersionFilter(511, 0);
        assertTrue(sandbox.isVersionVisible(1, true));
        assertFalse(sandbox.isVersionVisible(1, false));
        assertTrue(sandbox.canViewVersion(0, true));
        // inactive only
        sandbox.setVersionFilter(511, 1);
        assertFalse(sandbox.isVersionVisible(1, true));
        assertTrue(sandbox.isVersionVisible(1, false));
        // all statuses, only version 1 (bit 1)
        sandbox.setVersionFilter(2, 2);
        assertTrue(sandbox.isVersionVisible(1, true));
        assertTrue(sandbox.isVersionVisible(1, false));
        assertFalse(sandbox.isVersionVisible(0, true));
        assertFalse(sandbox.isVersionVisible(9, true));
    }

    @Test
    public void resourceStatusComboLetsItsStatusThrough() {
        FieldIteratorProvider fip = new FieldIteratorProvider(sandbox);
        fip.setFilterMode(0); // Res Active
        assertTrue(fip.matchesFilterMode(LaborResource.STATUS_ACTIVE));
        assertFalse(fip.matchesFilterMode(LaborResource.STATUS_INACTIVE));
        fip.setFilterMode(2); // Res Planned
        assertTrue(fip.matchesFilterMode(LaborResource.STATUS_TEMPORARY));
        assertFalse(fip.matchesFilterMode(LaborResource.STATUS_ACTIVE));
        fip.setFilterMode(3); // Res All
        assertTrue(fip.matchesFilterMode(LaborResource.STATUS_INACTIVE));
    }

    @Test
    public void whatABlockIterates() {
        Block root = new Block(99);
        Block projects = new Block(1);
        root.getChildList().add(projects);
        projects.setParent(root);
        assertEquals(99, root.getIterateType());
        assertEquals(1, projects.getIterateType());
        assertEquals(1, projects.getProviderId());
        // a block under a different loop does not reuse its parent's rows
        assertFalse(projects.isParentReference());
        // a field loop (field index + 1000) is iterated as such
        projects.loopType = 1004;
        assertEquals(1004, projects.getIterateType());
        // a block built on a custom view or with a view override works on that view
        Block view = new Block(1);
        view.viewDefinitionId = -7;
        assertEquals(-7, view.getDataProviderId());
        view.viewOverride = 103;
        assertEquals(103, view.getDataProviderId());
    }

    /** A forms grid's Loop On (Task) is kept when the form is saved and read again. */
    @Test
    public void theLoopOfAGridIsKeptWhenItIsStored() throws Exception {
        Util.setCurrentSandbox(sandbox);
        GridBlock grid = new GridBlock(1);
        grid.setLoopLevel(2);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
        grid.writeExternal(out);
        out.close();
        GridBlock again = new GridBlock(1);
        again.readExternal(new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, again.getDataProviderId());
    }

    @Test
    public void defaultTextBlocksShowTheFieldsOfTheirLoops() {
        assertLoopFields(DefaultReports.createReport(sandbox, 10), 1);
        assertLoopFields(DefaultReports.createReport(sandbox, 12), 6);
        assertLoopFields(DefaultReports.createReport(sandbox, 100), 1, 2);
        assertLoopFields(DefaultReports.createReport(sandbox, 101), 1, 6);
        assertLoopFields(DefaultReports.createReport(sandbox, 102), 6, 1);
    }

    /** The block dialog's node tree reads each cell's outline level as it reads a line's. */
    @Test
    public void theCellsOfABlockGiveTheirOutlineLevel() {
        Block root = DefaultReports.createReport(sandbox, 100);
        int cells = 0;
        for (Object o : root.getChildList())
            if (o instanceof Block)
                for (Object l : ((Block) o).getChildList())
                    if (l instanceof Line)
                        for (Iterator c = ((Line) l).getCells().getItems().iterator(); c.hasNext(); cells++) {
                            OutlineLevelProvider cell = (Cell) c.next();
                            assertEquals(((Cell) cell).getDepth(), cell.getLevel());
                            assertEquals(((Cell) cell).getDepth(), cell.getOutlineLevel());
                        }
        assertTrue(cells > 0);
    }

    /** Each data cell of the nested loops shows a field of the kind its loop iterates. */
    static void assertLoopFields(Block root, int... kinds) {
        Block block = root;
        for (int kind : kinds) {
            Block inner = null;
            for (Object o : block.getChildList())
                if (o instanceof Block)
                    inner = (Block) o;
            assertEquals(kind, inner.getIterateType());
            for (Object o : inner.getChildList())
                if (o instanceof Line)
                    for (Iterator c = ((Line) o).getCells().getItems().iterator(); c.hasNext();) {
                        Cell cell = (Cell) c.next();
                        if (cell.getField() != null && cell.getField().getProviderId() > 0)
                            assertEquals(kind, cell.getField().getProviderId());
                    }
            block = inner;
        }
    }

    @Test
    public void aChartCountsOverTheKindOfItsScale() {
        ReportGraph resources = DefaultReports.createGraph(sandbox, 0, 3);
        assertEquals(6, resources.chartParams.getSource());
        ReportGraph tasks = DefaultReports.createGraph(sandbox, 0, 1);
        assertEquals(2, tasks.chartParams.getSource());
        // the chart dialog's scale
        resources.setScale(1);
        assertEquals(1, resources.chartParams.getSource());
    }

    @Test
    public void theRootRowIsReadThroughEveryNameOfTheSingleObjectIterator() {
        Object global = new Object();
        OneObjectExtIterator it = new OneObjectExtIterator(global);
        it.reset();
        assertSame(global, it.peek());
        assertSame(global, it.current());
        assertSame(global, it.peekNext());
        assertSame(global, it.next());
        assertFalse(it.hasNext());
    }

    /**
     * Edit Block on the projects block of a text block: its Loop On list offers the kinds a report
     * loops over (projects, tasks, resources...), each standing for its provider id, and shows the
     * block's own loop (projects) as chosen.
     */
    @Test
    public void theLoopOnListOfABlockUnderTheGlobalBlock() throws Exception {
        Block root = DefaultReports.createReport(sandbox, 10);
        Block projects = null;
        for (Object o : root.getChildren3())
            if (o instanceof Block)
                projects = (Block) o;
        BlockEditPanel panel = new BlockEditPanel(sandbox, null, projects, null);
        java.lang.reflect.Field combo = BlockEditPanel.class.getDeclaredField("loopOnCombo");
        combo.setAccessible(true);
        javax.swing.JComboBox loopOn = (javax.swing.JComboBox) combo.get(panel);
        java.util.List<Integer> kinds = new java.util.ArrayList<Integer>();
        for (int i = 0; i < loopOn.getItemCount(); i++)
            kinds.add(((com.selsaza.psnext.fieldengine.FieldListProvider.LoopOn) loopOn.getItemAt(i)).level);
        // projects (1), tasks (2), resources (6), users (10), costs (11), portfolio folders (19)
        assertTrue(kinds.toString(), kinds.contains(1) && kinds.contains(2) && kinds.contains(6)
                && kinds.contains(10) && kinds.contains(11) && kinds.contains(19));
        assertEquals(1, ((com.selsaza.psnext.fieldengine.FieldListProvider.LoopOn) loopOn.getSelectedItem()).level);
    }

    /**
     * A custom view's rows in a report iterating chosen work packages (its task keys): a row of a
     * task inside a chosen work package is kept, a row of a task outside any is not.
     */
    @Test
    public void aViewRowIsKeptWhenItsTaskLiesInAChosenWorkPackage() throws Exception {
        Project project = new Project(sandbox, true, 1);
        project.initDefaults();
        project.setInternalId(42L);
        sandbox.addProject(0, project);
        Task wp = new Task(sandbox, project);
        Task inside = new Task(sandbox, project);
        Task outside = new Task(sandbox, project);
        project.addTask(wp);
        project.addTask(inside);
        project.addTask(outside);
        project.indent(new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Collections.singletonList(inside))));
        wp.setWorkPackageId("WP1");
        wp.setInternalId(43L);
        inside.setInternalId(44L);
        outside.setInternalId(45L);
        FieldIteratorProvider fip = new FieldIteratorProvider(sandbox);
        fip.taskKeys.add(new FieldIteratorProvider.SPKey(wp));
        assertTrue(fip.matchesContext(viewRowOf(inside), fip.copyGrabber()));
        assertFalse(fip.matchesContext(viewRowOf(outside), fip.copyGrabber()));
    }

    /** the row a custom view (over tasks) makes for a task */
    com.selsaza.psnext.fieldengine.ViewFieldDataProvider viewRowOf(Task task) {
        com.selsaza.psnext.fieldengine.ViewFieldListProvider view = new com.selsaza.psnext.fieldengine.ViewFieldListProvider(
                new com.selsaza.psnext.dbinterface.ViewDefinition("Task view", "TASKVIEW"));
        return com.selsaza.psnext.fieldengine.ViewFieldDataProvider.create(sandbox, view, task, false);
    }

    /** A shape painted in a short panel draws a smaller shadow but keeps the shadow width chosen. */
    @Test
    public void aShortShapeKeepsItsShadowWidth() {
        ReportShapeObject shape = new ReportShapeObject();
        shape.shadowWidth = 20;
        javax.swing.JPanel panel = shape.createPanel(new FieldIteratorProvider(sandbox));
        panel.setSize(200, 50);
        panel.paint(new java.awt.image.BufferedImage(200, 50, java.awt.image.BufferedImage.TYPE_INT_ARGB).createGraphics());
        assertEquals(20, shape.shadowWidth);
    }

    /** A form cell's editor and a swimlane's pass on an inner editor's start, stop and cancel as they came. */
    @Test
    public void aFormCellEditorPassesOnItsEditEvents() {
        FieldIteratorProvider provider = new FieldIteratorProvider(sandbox);
        StaticContainer.getInstance().sandbox = sandbox;
        Object[] editors = { new MultiFormCell().createEditor(provider),
                new SwimlaneGrid(provider, new SwimlaneObject.SwimlaneDefinition(sandbox)).getCellEditor(1, 1, null) };
        for (Object each : editors) {
            com.selsaza.psnext.spreadsheet.AbstractGridCellEditor editor = (com.selsaza.psnext.spreadsheet.AbstractGridCellEditor) each;
            final StringBuilder seen = new StringBuilder();
            editor.addEditorListener(new com.selsaza.psnext.spreadsheet.GridCellEditorListener() {
                public void editingStarted(com.selsaza.psnext.spreadsheet.GridEditorEvent e) { seen.append("started "); }
                public void editingStopped(com.selsaza.psnext.spreadsheet.GridEditorEvent e) { seen.append("stopped " + e.committed + " "); }
                public void editingCanceled(com.selsaza.psnext.spreadsheet.GridEditorEvent e) { seen.append("cancelled "); }
            });
            com.selsaza.psnext.spreadsheet.GridCellEditorListener inner = (com.selsaza.psnext.spreadsheet.GridCellEditorListener) editor;
            inner.editingStarted(new com.selsaza.psnext.spreadsheet.GridEditorEvent(this));
            inner.editingStopped(new com.selsaza.psnext.spreadsheet.GridEditorEvent(this, false, true));
            inner.editingCanceled(new com.selsaza.psnext.spreadsheet.GridEditorEvent(this));
            assertEquals("started stopped false cancelled ", seen.toString());
        }
    }
}

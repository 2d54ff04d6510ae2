package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtAction;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class ProbeTest {
    static final long DAY = 86400000L;
    static Scheduler s;
    static void dump(Grid g) {
        GridDataModel m = g.getDataModel();
        System.out.println("ROWS " + g.getRowCount());
        for (int r = 0; r < g.getRowCount(); r++) {
            StringBuilder sb = new StringBuilder("  row " + r + ":");
            for (int c = 0; c < Math.min(9, g.getColumnCount()); c++) {
                Object v = null;
                try { v = m.getCellValue(r, c); } catch (Throwable t) { v = "EXC " + t; }
                sb.append(" | ").append(v);
            }
            System.out.println(sb);
        }
    }
    static void snap(java.awt.Component c, String name) throws Exception {
        BufferedImage img = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> c.paint(img.getGraphics()));
        javax.imageio.ImageIO.write(img, "png", new java.io.File("/tmp/h25b-" + name + ".png"));
    }
    static void act(Integer id, String what) throws Exception {
        Object item = s.getItemMap().get(id);
        System.out.println("ACT " + what + " item " + item + " enabled " + (item instanceof ExtAction ? ((ExtAction) item).isEnabled() : "?"));
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((ExtAction) item).actionPerformed(new ActionEvent(s, ActionEvent.ACTION_PERFORMED, what));
            } catch (Throwable t) { System.out.println("ACTFAIL " + what + " " + t); t.printStackTrace(System.out); }
        });
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> {});
    }
    static void clickCell(Grid g, int row, int col) throws Exception {
        final java.awt.Point[] pt = new java.awt.Point[1];
        SwingUtilities.invokeAndWait(() -> {
            java.awt.Rectangle r = g.getCellRect(row, col);
            java.awt.Point o = g.getCellPane().getLocationOnScreen();
            pt[0] = new java.awt.Point(o.x + r.x + r.width / 2, o.y + r.y + r.height / 2);
        });
        java.awt.Robot robot = new java.awt.Robot();
        robot.mouseMove(pt[0].x, pt[0].y);
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> {});
    }
    @Test
    public void probe() throws Exception {
        System.setProperty("java.awt.headless", "false");
        java.awt.GraphicsEnvironment.isHeadless();
        com.selsaza.psnext.util.Util.initLookAndFeel(false);
        LoggedInClient admin = LoggedInClient.start("probe");
        final Sandbox sandbox = admin.sandbox;
        java.lang.reflect.Field imf = com.selsaza.psnext.client.Client.class.getDeclaredField("instanceManager");
        imf.setAccessible(true);
        imf.set(admin.client, new com.selsaza.psnext.client.InstanceManager());
        sandbox.setActiveTab(4);
        JFrame f = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            s = new Scheduler();
            f.getContentPane().add(s); f.setSize(1250, 600); f.setVisible(true);
            s.applyDefaultLayout();
            s.saveState();
        });
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        project.setName("Alpha");
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(4, project);
        sandbox.getUpdateNotifier().fireUpdate(this, 113);
        SwingUtilities.invokeAndWait(() -> {});
        TaskGanttView view = s.getTaskGanttView();
        System.out.println("VIEW " + view);
        final Grid g = view.getGrid();
        String[] names = { "Design", "Build", "Test" };
        for (int i = 0; i < 3; i++) {
            final int row = i + 1; final String n = names[i];
            SwingUtilities.invokeAndWait(() -> {
                g.setFocusCell(row, 4);
                g.startEditing(row, 4, null);
                ((com.selsaza.psnext.spreadsheet.GridCellTextEditor) ((com.selsaza.psnext.spreadsheet.OutlineNodeEditor) g.getCurrentEditor()).getEditor()).setText(n);
                ((com.selsaza.psnext.spreadsheet.GridCellTextEditor) ((com.selsaza.psnext.spreadsheet.OutlineNodeEditor) g.getCurrentEditor()).getEditor()).setModified();
                g.stopEditing();
                g.setFocusCell(row, 5);
                g.startEditing(row, 5, null);
                ((com.selsaza.psnext.spreadsheet.GridCellTextEditor) g.getCurrentEditor()).setText("" + (row + 1));
                ((com.selsaza.psnext.spreadsheet.GridCellTextEditor) g.getCurrentEditor()).setModified();
                g.stopEditing();
            });
        }
        Thread.sleep(300);
        dump(g);
        if (Boolean.getBoolean("indent")) {
            Task b = (Task) project.getTaskList().get(1);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    sandbox.getUndoManager().beginOperation("Indent_Tasks", 101);
                    com.selsaza.psnext.util.CollectionExtIterator it = new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Arrays.asList(b)));
                    project.indent(it);
                    Task.refreshOutline(it);
                    project.updateOutline();
                    sandbox.getUndoManager().endOperation();
                    sandbox.getMessageDispatcher().sendMessage(this, 101);
                } catch (Exception e) { e.printStackTrace(System.out); }
            });
            Thread.sleep(500);
            for (Object o : project.getTaskList()) { Task t = (Task) o; System.out.println("T " + t.getName() + " lvl " + t.getLevel() + " parent " + t.getParent() + " children " + t.hasChildren() + " start " + new java.util.Date(t.getStart()) + " fin " + new java.util.Date(t.getFinish()) + " id " + t.getTaskId()); }
            dump(g);
            snap(s, "indent");
            if (Boolean.getBoolean("summ")) {
                SwingUtilities.invokeAndWait(() -> {
                    g.selectRow(1);
                    int[] rows = g.getSelectedRows(true);
                    System.out.println("SELROWS " + java.util.Arrays.toString(rows));
                    com.selsaza.psnext.util.ExtIterator pi = ((com.selsaza.psnext.framework.IndexerFieldGridDataModel) g.getDataModel()).getProviders(rows, false);
                    for (pi.reset(); pi.hasNext();) { Object o = pi.next(); System.out.println("SELPROV " + o + " expandable " + view.outliner.isExpandable(o)); }
                    ((OutlinerGrid) g).summarizeAll(true);
                });
                Thread.sleep(500);
                System.out.println("COLLAPSED " + ((Task) project.getTaskList().get(0)).isExpanded());
                dump(g);
            }
        }
        if (Boolean.getBoolean("link")) {
            Task a = (Task) project.getTaskList().get(0), c = (Task) project.getTaskList().get(2);
            try { TaskLink.create(sandbox, a, c); System.out.println("LINK ok"); } catch (Throwable t) { System.out.println("LINK fail " + t); t.printStackTrace(System.out); }
        }
        if (Boolean.getBoolean("find")) {
            com.selsaza.psnext.framework.InstanceState.FilterManager manager = s.getInstanceState().getFilterManager(2);
            com.selsaza.psnext.util.ExtIterator it = new TaskIterator(sandbox.getContextProjects(4), new TaskFilterCriteria(sandbox, manager, 4));
            int n = 0; for (it.reset(); it.hasNext();) { System.out.println("FINDIT " + it.next()); n++; }
            System.out.println("FINDCOUNT " + n);
            TaskFilterCriteria tfc = new TaskFilterCriteria(sandbox, manager, 4);
            for (Object o : project.getTaskList()) System.out.println("TFC " + o + " " + tfc.accepts(o));
            com.selsaza.psnext.util.ExtIterator pi = sandbox.getContextProjects(4); pi.reset(); System.out.println("PI hasNext " + pi.hasNext() + " current " + pi.current());
            com.selsaza.psnext.util.ExtIterator ti = project.getTaskListIterator(); ti.rewind(); System.out.println("TI hasNext " + ti.hasNext() + " current " + ti.current());
            com.selsaza.psnext.fieldengine.FieldDataProvider fl = (com.selsaza.psnext.fieldengine.FieldDataProvider) null;
            com.selsaza.psnext.fieldengine.Field name = sandbox.getTaskFieldList().nameField;
            com.selsaza.psnext.fieldengine.FieldStringData d = new com.selsaza.psnext.fieldengine.FieldStringData(sandbox, "Test");
            com.selsaza.psnext.fieldengine.FilterFieldBuilder ffb = new com.selsaza.psnext.fieldengine.FilterFieldBuilder(sandbox, (com.selsaza.psnext.fieldengine.DefaultFieldListProvider) sandbox.getFieldListProvider(2));
            com.selsaza.psnext.util.LinkedNodeList v = new com.selsaza.psnext.util.LinkedNodeList();
            v.add(name); v.add(new com.selsaza.psnext.fieldengine.OperatorField(sandbox, com.selsaza.psnext.fieldengine.FieldDataOperator.getOperator(com.selsaza.psnext.fieldengine.FilterField.filterOperatorCodes[0]))); v.add(new com.selsaza.psnext.fieldengine.ConstantField(d));
            com.selsaza.psnext.fieldengine.FilterField ff = ffb.buildFilter(null, null, -1, 4, v, com.selsaza.psnext.fieldengine.FieldDataOperator.getParentOperator());
            System.out.println("FILTER " + ff);
            for (Object o : project.getTaskList()) {
                Task t = (Task) o;
                Object r; try { r = ff == null ? null : ff.getDataForced(sandbox, t, null, t.getSummaryIterator(), null); } catch (Throwable e) { r = e; }
                System.out.println("EVAL " + t + " -> " + r);
            }
        }
        if (Boolean.getBoolean("sort")) {
            SortDialog.Options o = com.selsaza.psnext.client.Client.getUserOptions().getSortOptions();
            System.out.println("SORTOPT count " + o.getOptionCount() + " field " + o.getField() + " class " + (o.getField() == null ? null : o.getField().getClass()) + " asc " + o.isAscending());
            if (o.getField() != null) for (Object t : project.getTaskList()) { Object d; try { d = o.getField().getData(sandbox, (Task) t, null); } catch (Throwable e) { d = e; } System.out.println("SORTDATA " + t + " " + d); }
            project.a(o);
            System.out.println("SORTED " + project.getTaskList());
        }
        if (Boolean.getBoolean("fields")) {
            for (com.selsaza.psnext.fieldengine.DefaultFieldListProvider l : new com.selsaza.psnext.fieldengine.DefaultFieldListProvider[] { sandbox.getFieldManager(), sandbox.getTaskFieldList() }) {
                StringBuilder b = new StringBuilder("FIELDS " + l + ":");
                for (com.selsaza.psnext.util.ExtIterator i = l.getFields(8203); i.hasNext();) { com.selsaza.psnext.fieldengine.Field fx = (com.selsaza.psnext.fieldengine.Field) i.next(); b.append(" [").append(fx.getName()).append(" t").append(fx.getDataType2()).append(fx.isOptionOne() ? " o1" : "").append("]"); }
                System.out.println(b);
            }
        }
        if (Boolean.getBoolean("av")) {
            System.out.println("ACTIVEVIEW " + s.mainPanel.getActiveView() + " cargo " + s.mainPanel.getActiveCargo());
            com.selsaza.psnext.util.ExtIterator ci = s.mainPanel.cargoIterator(); ci.reset();
            while (ci.hasNext()) { Object c = ci.next(); System.out.println("CARGO " + c + " comp " + ((com.selsaza.psnext.docking.Cargo) c).getComponent()); }
        }
        String[] jobs = System.getProperty("jobs", "").split(",");
        for (String job : jobs) {
            if (job.isEmpty()) continue;
            String[] p = job.split(":");
            int row = Integer.parseInt(p[1]);
            clickCell(g, row, 0);
            act((Integer) ExtActionIDs.class.getField(p[0]).get(null), p[0]);
            dump(g);
        }
        snap(s, "sched");
    }
}

package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.actions.RedoAction;
import com.selsaza.psnext.actions.UndoAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.criticalchain.actions.IdentifyCritChainAction;
import com.selsaza.psnext.criticalchain.actions.InsertBuffersAction;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.FormHelper;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The planner's project information form, its outline summarize / unsummarize, the enabling of
 * its menu items and of Set Task Filter, the critical chain menu on a project made a critical
 * chain one in its form, its buffers' round-up unit, a new project's start constraint and the
 * grid refresh of a model change, behind the log-in (LoggedInClient), on projects with tasks
 * typed as the task grid types them.
 */
public class PlannerOutlineInfoTest
{
    /** the planner workspace's instance (Scheduler) */
    static final long PLANNER = 4L;

    static LoggedInClient admin;
    static Sandbox sandbox;

    @BeforeClass
    public static void logIn() throws Exception
    {
        admin = LoggedInClient.start("planneroutline");
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        sandbox = admin.sandbox;
        // the planner tab selected (Client.respondToComponentChange)
        sandbox.setActiveTab(PLANNER);
    }

    @AfterClass
    public static void clientModeOff()
    {
        Util.setClientMode(false);
    }

    /** NewAction.execute, up to its dialog */
    Project newProject(String name)
    {
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6(name);
        return project;
    }

    Task typeTask(Project project, String name) throws Exception
    {
        sandbox.getUndoManager().beginOperation("Edit_Planner_Field", 101);
        Task t = new Task(sandbox, project);
        project.addTask(t);
        sandbox.getTaskFields().nameField.putData(sandbox, t, name, (Slot) null, (FieldFormat) null);
        sandbox.getUndoManager().endOperation();
        return t;
    }

    /** the rows a task grid shows: its display list over the project's tasks, outlined */
    List<Object> rows(Project project)
    {
        LinkedNodeList types = new LinkedNodeList();
        types.add(new Integer(1));
        types.add(new Integer(2));
        GridDisplayList list = new GridDisplayList(new FieldSortObjectList[0], new FilterList[0], new DefaultOutliner(),
                new ProjectTaskIterator(new OneObjectExtIterator(project), null, 2), sandbox, types);
        list.refresh(false, true);
        List<Object> rows = new ArrayList<Object>();
        ExtIterator it = list.extIterator();
        for (it.reset(); it.hasNext();)
            rows.add(it.next());
        return rows;
    }

    @Test
    public void projectInfoFormLaysOutTheProjectsFields() throws Exception
    {
        Project project = newProject("Kappa");
        // ProjectControlDialog's tabs: the project forms of the planner tab, each in a pane
        ArrayList forms = FormHelper.getMasterReports(sandbox, project, PLANNER);
        assertFalse(forms.isEmpty());
        TemplateSetup.TemplateMasterReport form = (TemplateSetup.TemplateMasterReport) forms.get(0);
        ProjectControlDialog.PlannerProjectPane pane =
                new ProjectControlDialog.PlannerProjectPane(sandbox, form.duplicate(sandbox), PLANNER);
        // the pane is active on the planner tab, so its fields are laid out
        assertTrue(pane.isActive2());
        assertTrue(pane.panel.getComponentCount() > 0);
        assertSame(project, pane.createProvider());
    }

    /**
     * The form's fields carry names of their own (tf + EditReportInputField + their place in the
     * form), the names the script recorder writes for what is typed in them, so a replay finds
     * each field alone.
     */
    @Test
    public void projectInfoFormsFieldsAreNamedByTheirPlace() throws Exception
    {
        Project project = newProject("Mu");
        TemplateSetup.TemplateMasterReport form =
                (TemplateSetup.TemplateMasterReport) FormHelper.getMasterReports(sandbox, project, PLANNER).get(0);
        ProjectControlDialog.PlannerProjectPane pane =
                new ProjectControlDialog.PlannerProjectPane(sandbox, form.duplicate(sandbox), PLANNER);
        List<String> names = new ArrayList<String>();
        for (java.awt.Component c : allComponents(pane.panel))
            if (c instanceof javax.swing.text.JTextComponent)
                names.add(c.getName());
        assertTrue(names.contains("tfEditReportInputField0"));
        assertEquals(names.size(), new java.util.HashSet<String>(names).size());
    }

    static List<java.awt.Component> allComponents(java.awt.Container parent)
    {
        List<java.awt.Component> all = new ArrayList<java.awt.Component>();
        for (java.awt.Component c : parent.getComponents()) {
            all.add(c);
            if (c instanceof java.awt.Container)
                all.addAll(allComponents((java.awt.Container) c));
        }
        return all;
    }

    @Test
    public void summarizeHidesTheSubtasksAndUnsummarizeShowsThem() throws Exception
    {
        Project project = newProject("Lambda");
        Task design = typeTask(project, "Design");
        Task build = typeTask(project, "Build");
        Task test = typeTask(project, "Test");
        sandbox.getUndoManager().beginOperation("Indent_Tasks", 101);
        CollectionExtIterator it = new CollectionExtIterator(new ArrayList(Arrays.asList(build)));
        project.indent(it);
        Task.refreshOutline(it);
        project.updateOutline();
        sandbox.getUndoManager().endOperation();
        assertSame(design, build.getParent());
        assertEquals(Arrays.asList(project, design, build, test), rows(project));

        // OutlinerGrid.summarizeAll(true): the outliner collapses the selected summary task
        new DefaultOutliner().setExpanded(design, true);
        assertEquals(Arrays.asList(project, design, test), rows(project));
        // unsummarize
        new DefaultOutliner().setExpanded(design, false);
        assertEquals(Arrays.asList(project, design, build, test), rows(project));
    }

    @Test
    public void indentingTheFirstTaskLeavesItAtTheTopLevel() throws Exception
    {
        Project project = newProject("Kappa");
        Task design = typeTask(project, "Design");
        typeTask(project, "Build");
        Task test = typeTask(project, "Test");
        sandbox.getUndoManager().beginOperation("Indent_Tasks", 101);
        CollectionExtIterator it = new CollectionExtIterator(new ArrayList(Arrays.asList(design)));
        project.indent(it);
        project.updateOutline();
        sandbox.getUndoManager().endOperation();
        // no task stands above the first one, so it does not become a subtask of the last task
        assertNull(design.getParentTask());
        assertFalse(test.children.contains(design));
    }

    @Test
    public void menuItemsTakeTheStateOfTheMomentWhenTheMenuOpens() throws Exception
    {
        Project project = newProject("Mu");
        typeTask(project, "Plan");
        // Edit > Redo: nothing to redo after a fresh edit, something once it is undone
        RedoAction redo = new RedoAction(sandbox);
        ExtJMenu edit = new ExtJMenu("Edit");
        edit.addActionItem(redo);
        edit.setPopupMenuVisible(true);
        assertFalse(redo.isEnabled());
        edit.setPopupMenuVisible(false);
        new UndoAction(sandbox).actionPerformed(new ActionEvent(this, 0, "undo"));
        edit.setPopupMenuVisible(true);
        assertTrue(redo.isEnabled());
    }

    @Test
    public void setTaskFilterIsOffered()
    {
        // the status bar's Set Task Filter decides its state itself (its dialog needs no selection)
        TaskStatusPanel.SetFilterAction setFilter = new TaskStatusPanel.SetFilterAction(sandbox, null, PLANNER);
        assertTrue(setFilter.isEnabled());
    }

    @Test
    public void fileModeInTheProjectFormMakesACriticalChainProject() throws Exception
    {
        Project project = newProject("Nu");
        Task design = typeTask(project, "Design");
        Task build = typeTask(project, "Build");
        new TaskLink(sandbox, design, build).setTasks(design, build);
        IdentifyCritChainAction identify = new IdentifyCritChainAction(sandbox, PLANNER);
        InsertBuffersAction buffers = new InsertBuffersAction(sandbox, PLANNER);
        identify.applyEnabled(identify);
        assertFalse(identify.isEnabled());

        // the project tab's File Mode field, as the form puts it
        new Project.FileModeField(sandbox).putData(sandbox, project, new FieldIntegerData(sandbox, 1),
                (Slot) null, (FieldContext) null);
        identify.applyEnabled(identify);
        buffers.applyEnabled(buffers);
        assertTrue(identify.isEnabled());
        assertTrue(buffers.isEnabled());
    }

    @Test
    public void undoAfterProjectInfoRestoresTheId() throws Exception
    {
        Project project = newProject("Omicron");
        project.setId("P7");
        // ProjectInfoAction's undo step around the form, whose Id field the user changed
        sandbox.getUndoManager().beginStep("Modify_Project", 102);
        new Project.IdField(sandbox).putData(sandbox, project, new FieldStringData(sandbox, "P7X"),
                (Slot) null, (FieldContext) null);
        sandbox.getUndoManager().commitStep();
        sandbox.getUndoManager().endStep();
        assertEquals("P7X", project.getId());
        new UndoAction(sandbox).actionPerformed(new ActionEvent(this, 0, "undo"));
        assertEquals("P7", project.getId());
    }

    @Test
    public void aNewProjectStartsAtItsStartConstraint() throws Exception
    {
        Project project = newProject("Xi");
        Project.StartConstraintField field = new Project.StartConstraintField(sandbox);
        long today = ((FieldDateData) field.getFieldData(sandbox, project, (Slot) null)).getLongValue();
        assertEquals(project.getStartDate(), today);
        assertEquals(Util.getToday(), today);

        long later = today + 8 * 86400000L;
        field.putData(sandbox, project, new FieldDateData(sandbox, later), (Slot) null, (FieldContext) null);
        assertEquals(later, project.getStartTimeValue());
    }

    @Test
    public void aModelChangeLaysTheGridOutWithoutTheViewsRefresh() throws Exception
    {
        // ProjectView.refresh broadcasts 121, upon which every Projects view invalidates its model:
        // the model's change must lay its grids out, not run that refresh again (it looped)
        final int[] refreshes = new int[1];
        FieldGridDataModel model = new FieldGridDataModel(sandbox) {
            public FieldDataProvider getProvider(int row, int column, boolean create) { return null; }
            public void setProvider(int row, int column, FieldDataProvider provider) { }
            public DefaultField getField(int row, int column, FieldDataProvider provider) { return null; }
            public int getNumColumns() { return 1; }
            public int getNumRows() { return 1; }
            public Object getColumnHeaderValue(int col) { return "Name"; }
            public Object getRowHeaderValue(int row) { return "1"; }
            public HelpInfo getColumnHeaderHelpInfo(int col) { return null; }
        };
        Grid view = new Grid(model, null, null) {
            @Override
            public void refresh()
            {
                refreshes[0]++;
            }
        };
        model.invalidate();
        assertEquals(0, refreshes[0]);
    }

    @Test
    public void theBuffersRoundUpUnitGoesToTheServerAndBack() throws Exception
    {
        // Insert Buffers keeps its round-up unit on the project, which a save serializes
        Project project = newProject("Pi");
        assertSame(TimeScale.day, project.getTimeScale());
        project.setTimeScale(TimeScale.week);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(project);
        out.close();
        Project read = (Project) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertSame(TimeScale.week, read.getTimeScale());
    }
    @Test
    public void copyOfARowCarriesOnlyThatRowAndPasteSpecialNamesIt() throws Exception
    {
        Project project = newProject("Copy");
        Task design = typeTask(project, "Design");
        Task build = typeTask(project, "Build");
        typeTask(project, "Test");
        CollectionExtIterator it = new CollectionExtIterator(new ArrayList(Arrays.asList(build)));
        project.indent(it);
        project.updateOutline();
        assertSame(design, build.getParent());
        // Edit > Copy of Build's row (TaskGanttGrid.addFieldDataToTransfer), then Paste (importFieldData)
        build.setFlag(4);
        project.setFilter(1, null);
        com.selsaza.psnext.spreadsheet.GridTransferData data = new com.selsaza.psnext.spreadsheet.GridTransferData();
        data.addItem(Project.getTransferFlavor(), project.toTransferData());
        project.clearTaskFlag(4);
        Project pasted = Project.fromTransferData(data.getTransferData(TaskGanttView.projectFlavor));
        List<Object> names = new ArrayList<Object>();
        for (ExtIterator t = pasted.getTaskListIterator(); t.hasNext();)
            names.add(((Task) t.next()).getName());
        assertEquals(Arrays.asList("Build"), names);
        assertNull(((Task) pasted.getTaskListIterator().next()).getParentTask());
        assertEquals(3, project.getTaskCount());
        // Edit > Paste Special lists the flavor by its name (PasteSpecialDialog.FlavorRenderer)
        assertEquals("Project", data.getTransferDataFlavors()[0].toString());
    }
}

/*
 * Checks the rules the planner's save rests on, against one client logged in for the whole class,
 * with client mode on for every test and switched off after the last. Each test makes its own
 * project on the shared sandbox through newProject and checks one rule. These cover whether
 * SaveAction.validateForSave accepts a project, how a save action's name and enabled state follow
 * the project under its key, and whether the project forms are read anew after System > Forms
 * saves them. Others check that column lists name each column once and that a project's columns
 * come back from an object stream as they were written.
 */
package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.FormHelper;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the planner's save rests on: which projects SaveAction lets through, the columns a
 * project and a task write (each once, the key the readers select by among them), and a
 * project's columns read back from the save stream as they were written.
 */
public class ProjectSaveRulesTest
{
    static LoggedInClient admin;
    static Sandbox sandbox;

    /**
     * The client and its sandbox are static, so every test shares one login and works in the same
     * sandbox.
     */
    @BeforeClass
    public static void logIn() throws Exception
    {
        admin = LoggedInClient.start("projectsaverules");
        sandbox = admin.sandbox;
        Util.setClientMode(true);
    }

    @AfterClass
    public static void clientModeOff()
    {
        Util.setClientMode(false);
    }

    /**
     * The project gets full access and defaults but is not added to the sandbox; a test that needs
     * it found by key, as with key 41 below, adds it itself.
     */
    static Project newProject(String name)
    {
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        project.setName6(name);
        return project;
    }

    @Test
    public void aWholeProjectSavesWithoutWorkPackagesAPartOfOneOnlyWithLockedOnes() throws Exception
    {
        Project project = newProject("Rules");
        project.insertBefore(new Task(sandbox, project), project.getAnchorTask());
        assertTrue(SaveAction.validateForSave(project));

        // loaded as work packages only: nothing of it is locked for this user, nothing to save
        project.setPartiallyLoaded(true);
        // Loaded only in part, the project fails validation, and a null project fails too instead
        // of throwing.
        assertFalse(SaveAction.validateForSave(project));
        assertFalse(SaveAction.validateForSave(null));
    }

    @Test
    public void saveReadsTheCurrentProjectsNameAndPlainSaveOnceItIsClosed() throws Exception
    {
        // The action is bound to key 41, so its name and enabled state come from whatever project
        // the sandbox holds under that key when applyEnabled runs.
        SaveAction save = new SaveAction(sandbox, 41L);
        Project project = newProject("Beta");
        sandbox.addProject(41L, project);
        save.applyEnabled(save);
        assertEquals("Save Beta", save.getDisplayName());

        // With the project removed, the action falls back to the plain name and turns itself off.
        sandbox.getProjectList().removeProject(project, false);
        save.applyEnabled(save);
        assertEquals("Save", save.getDisplayName());
        assertFalse(save.isEnabled());
    }

    /** Project Info reads the project forms anew once System > Forms (its own copy of them) saved them. */
    @Test
    public void projectInfoReadsTheFormsSavedInSystemForms() throws Throwable
    {
        Project project = newProject("Forms");
        List shown = FormHelper.getMasterReports(sandbox, project, 4L);
        assertFalse(shown.isEmpty());
        // The same first report comes back on a second call, so the reports for this project and
        // key 4 are held between calls until the forms are saved.
        assertSame(shown.get(0), FormHelper.getMasterReports(sandbox, project, 4L).get(0));

        TemplateSetup.TemplateEditInfoList forms = new TemplateSetup.TemplateEditInfoList();
        forms.loadAll(sandbox, true);
        forms.saveAll(sandbox, true);
        assertNotSame(shown.get(0), FormHelper.getMasterReports(sandbox, project, 4L).get(0));
    }

    @Test
    public void projectAndTaskRowsNameEachColumnOnce() throws Exception
    {
        Project project = newProject("Columns");
        Task task = new Task(sandbox, project);
        project.insertBefore(task, project.getAnchorTask());

        // Each column list is checked by unquoted name, so the same column under different quoting
        // still counts as a repeat.
        List projectColumns = project.makeFullColDefList(sandbox.getProjectFields().getSavedFields());
        assertUnique(projectColumns);
        assertTrue(names(projectColumns).contains(ProjectTableDef.idVersionCol.getUnquotedName()));
        List taskColumns = task.makeFullColDefList(sandbox.getTaskFields().getSavedFields());
        assertUnique(taskColumns);
    }

    @Test
    public void projectColumnsReadBackAsWritten() throws Exception
    {
        Project project = newProject("Stream");
        project.setInternalId(37L);
        project.setId("ST-1");
        project.setInternalLock(5L);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The read goes through the same processColumns pass in READ_FROM_STREAM mode, so it takes
        // the columns in the order the write put them out.
        project.processColumns(new ProcessColControl(ProcessColControl.WRITE_TO_STREAM, out));
        out.close();

        Project read = new Project(sandbox, true, 1);
        read.processColumns(new ProcessColControl(ProcessColControl.READ_FROM_STREAM,
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        assertEquals(37L, read.getInternalId());
        assertEquals(1, read.getVersion());
        assertEquals("ST-1", read.getId());
        // The name was set through setName6 in newProject and comes back through getName.
        assertEquals("Stream", read.getName());
        assertEquals(5L, read.getInternalLock());
        assertTrue(read.isActive());
    }

    /**
     * Each list element must be a ColDef, or the cast throws.
     */
    static Set names(List columns)
    {
        Set names = new HashSet();
        for (Iterator i = columns.iterator(); i.hasNext();)
            names.add(((ColDef) i.next()).getUnquotedName());
        return names;
    }

    /**
     * A repeated name makes the set smaller than the list: five columns with one name twice give a
     * set of four, and the failure message prints the columns.
     */
    static void assertUnique(List columns)
    {
        assertEquals("columns " + columns, columns.size(), names(columns).size());
    }
}

package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.InterLinkMapEditPanel;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.ArrayExtIterator;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Inter-project links as Tools > Inter Link > Edit and Update run them: a task of Beta takes the
 * Duration of a task of Alpha through the link's user map.
 */
public class InterLinkJobsTest
{
    static final long DAY = 86400000L;
    static LoggedInClient admin;
    static Sandbox sandbox;

    @BeforeClass
    public static void logIn() throws Exception
    {
        admin = LoggedInClient.start("interlinks");
        sandbox = admin.sandbox;
    }

    /** A project as it is after its save: internal ids given by the server. */
    Project project(String id, long internalId) throws Exception
    {
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        project.setWorkSchedule(com.selsaza.psnext.framework.WorkSchedule.createDefault());
        project.setId(id);
        project.setInternalId(internalId);
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        sandbox.addProject(project);
        return project;
    }

    Task task(Project project, String name, long duration, long internalId) throws Exception
    {
        sandbox.getUndoManager().beginOperation("Insert_After", 103);
        Task t = new Task(sandbox, project);
        assertTrue(project.insertBefore(t, project.getAnchorTask()));
        t.initInserted();
        t.setName(name);
        t.setDuration(duration);
        t.setInternalId(internalId);
        sandbox.getUndoManager().endOperation();
        return t;
    }

    /** The user map grid of the edit dialog takes a source on its blank row, a target only on a row. */
    @Test
    public void userMapSourceIsEditableOnTheBlankRow()
    {
        FieldListProvider provider = sandbox.getViewFieldListProvider();
        InterLinkMapEditPanel panel = new InterLinkMapEditPanel(sandbox, provider, provider, new InterLink().getFieldMappings());
        List columns = panel.buildColumns(sandbox);
        assertTrue(((RowObjectGrid.ColumnObject) columns.get(0)).isEditable(null));
        assertFalse(((RowObjectGrid.ColumnObject) columns.get(1)).isEditable(null));
    }

    @Test
    public void linkedTaskTakesTheSourceTaskDurationOnUpdate() throws Exception
    {
        Project alpha = project("P1", 501L);
        Task test = task(alpha, "Test", DAY, 511L);
        Project beta = project("P2", 502L);
        Task plan = task(beta, "Plan", 2 * DAY, 512L);
        assertTrue(test.isInterLinkSource());

        FieldListProvider provider = sandbox.getViewFieldListProvider();
        Field duration = FieldSandboxUtilities.findFieldByName(provider.getFields(), "Duration");
        InterLink link = new InterLink();
        link.setInternalId(alpha.getInternalId());
        link.setSourceId(alpha.getId());
        link.setVersion(alpha.getVersion());
        link.setTaskInternalId(test.getInternalId());
        link.getFieldMappings().add(new InterLink.FieldMap(duration, duration));
        plan.setInterLink(link);

        assertTrue(link.applyTo(sandbox, plan));
        assertEquals(DAY, plan.getDuration());

        // Update: the dialog lists the links by the session's rights, then applies the chosen ones
        assertSame(Client.getRights(), Client.getConfiguration().getRights());
        plan.setDuration(3 * DAY);
        assertTrue(InterLink.applyToAll(sandbox, new ArrayExtIterator(new Object[] { plan })));
        assertEquals(DAY, plan.getDuration());
    }

    /**
     * Projects made with File > New and saved in the same session (not opened): the link to a task
     * of the saved Beta finds the open Beta, so Update takes its changed Duration.
     */
    @Test
    public void aLinkToAProjectNewInThisSessionTakesItsOpenSource() throws Exception
    {
        Project alpha = project("NA", -1L);
        Task ship = task(alpha, "Ship", 2 * DAY, -1L);
        Project beta = new Project(sandbox, true, 1);
        beta.getAccess().grantFullAccess();
        beta.initDefaults();
        beta.setWorkSchedule(com.selsaza.psnext.framework.WorkSchedule.createDefault());
        beta.setId("NB");
        sandbox.getOpenProjects().add(beta);
        sandbox.addProject(0, beta);   // as NewAction files it
        Task docs = task(beta, "Docs", 2 * DAY, -1L);
        beta.saveTasks(admin.session, false);   // the save gives the stored ids

        FieldListProvider provider = sandbox.getViewFieldListProvider();
        Field duration = FieldSandboxUtilities.findFieldByName(provider.getFields(), "Duration");
        InterLink link = new InterLink();
        link.setInternalId(beta.getInternalId());
        link.setSourceId(beta.getId());
        link.setVersion(beta.getVersion());
        link.setTaskInternalId(docs.getInternalId());
        link.getFieldMappings().add(new InterLink.FieldMap(duration, duration));
        ship.setInterLink(link);
        assertSame(beta, link.findSource(sandbox));

        docs.setDuration(4 * DAY);
        assertTrue(InterLink.applyToAll(sandbox, new ArrayExtIterator(new Object[] { ship })));
        assertEquals(4 * DAY, ship.getDuration());
    }
}

package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the planner's task jobs rest on: a task is performed by its own organizations, else
 * those of the task above it, else the project's (the assign dialog checks a resource against
 * them); the outliners read a task's isExpanded as "its subtasks are hidden"; a task typed into
 * a new row takes the next free id.
 */
public class PlannerTaskRulesTest
{
    Sandbox sandbox;
    Project project;

    @Before
    public void setUp()
    {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        sandbox = new Sandbox();
        project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
    }

    @After
    public void tearDown()
    {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    Task addTask(String name)
    {
        Task t = new Task(sandbox, project);
        project.addTask(t);
        t.setName(name);
        return t;
    }

    @Test
    public void performingOrgsComeFromTheTaskAboveThenTheProject() throws Exception
    {
        Task a = addTask("A");
        Task b = addTask("B");
        Organization org = new Organization.DummyOrganization(7);
        PerformingOrgs projectOrgs = PerformingOrgs.create(org);
        project.setPerformingOrgs(projectOrgs);
        assertSame(projectOrgs, a.getPerformingOrgs());
        project.indent(new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Collections.singletonList(b))));
        assertSame(a, b.getParent());
        assertSame(projectOrgs, b.getPerformingOrgs());
        assertTrue(b.getPerformingOrgs().contains(org));
    }

    @Test
    public void collapsedTaskHidesItsSubtasksAndNewTasksTakeTheNextId() throws Exception
    {
        Task a = addTask("A");
        Task b = addTask("B");
        assertEquals("1", a.getTaskId());
        assertEquals("2", b.getTaskId());
        project.indent(new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Collections.singletonList(b))));
        DefaultOutliner outliner = new DefaultOutliner();
        // shown at first; the outliner's hasChildrenOf answers whether the subtasks are hidden
        assertTrue(b.isShown());
        assertFalse(outliner.hasChildrenOf(a));
        // the Gantt's collapse (TaskGanttView hands the node's state on to setExpanded)
        a.setExpanded(true);
        assertTrue(outliner.hasChildrenOf(a));
        assertFalse(b.isShown());
        assertTrue(a.isCollapsedSummary());
        a.setExpanded(false);
        assertTrue(b.isShown());
        assertEquals("3", addTask("C").getTaskId());
    }

    /** the Gantt asks isDelayable(true) before it lets a bar be dragged: not in a project opened read-only */
    @Test
    public void aTaskOfAProjectOpenedReadOnlyDoesNotMove() throws Exception
    {
        Task a = addTask("A");
        assertTrue(a.isDelayable(true));
        project.setReadOnly(true);
        assertFalse(a.isDelayable(true));
        assertFalse(a.moveStartTo(a.getStart() + 86400000L));
    }

    @Test
    public void showNonSummarizedToggleReachesItsColumn() throws Exception
    {
        Task a = addTask("A");
        // TaskGrid's Show Non-Summarized toggle flips the flag; the Show Non Summarized column reads it
        a.setDualParent(!a.isDualParent());
        Task.ShowNonSummarizedField column = new Task.ShowNonSummarizedField(sandbox);
        assertTrue(((com.selsaza.psnext.fieldengine.FieldBooleanData) column.getFieldData(sandbox, a, null)).booleanValue());
        a.setDualParent(!a.isDualParent());
        assertFalse(((com.selsaza.psnext.fieldengine.FieldBooleanData) column.getFieldData(sandbox, a, null)).booleanValue());
    }

    @Test
    public void aTaskTrackingActualsShowsTheTrackedIconInTheOutlines() throws Exception
    {
        Task a = addTask("A");
        Task b = addTask("B");
        // the Is Tracking Actuals column (or the XML import's IsTrackingActuals) ticked on A
        new Task.IsTrackingActualsField(sandbox).putData(sandbox, a, new com.selsaza.psnext.fieldengine.FieldBooleanData(sandbox, true), null, null);
        PlannerOutlineIconProvider planner = new PlannerOutlineIconProvider();
        assertSame(planner.getTrackTaskIcon(), planner.getExpandedIcon(a));
        assertSame(planner.getTaskIcon(), planner.getExpandedIcon(b));
        // the task chooser's outline draws the same icon for it
        TaskChooserOutlineIconProvider chooser = new TaskChooserOutlineIconProvider();
        assertNotSame(chooser.getExpandedIcon(b), chooser.getExpandedIcon(a));
    }

    @Test
    public void aParentTaskShowsTheParentTaskIconInTheOutlines() throws Exception
    {
        Task a = addTask("A");
        Task b = addTask("B");
        project.indent(new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Collections.singletonList(b))));
        // ptaskicon.png, which the collaboration trees draw for a summary task
        PlannerOutlineIconProvider planner = new PlannerOutlineIconProvider();
        assertSame(planner.getPTaskIcon(), planner.getExpandedIcon(a));
        assertSame(planner.getTaskIcon(), planner.getExpandedIcon(b));
        TaskChooserOutlineIconProvider chooser = new TaskChooserOutlineIconProvider();
        assertNotSame(chooser.getExpandedIcon(b), chooser.getExpandedIcon(a));
    }

    @Test
    public void theLaborAssignmentsOfASummaryOnlyProjectAreTheirOwnProviders() throws Exception
    {
        LaborAssignment labor = new LaborAssignment(sandbox, addTask("A"), null);
        assertTrue(labor.getFDPHolder(sandbox) instanceof com.selsaza.psnext.fieldengine.FDPHolder.LaborAssignmentHolder);
        // as a project list's addProject (DeluxeProjectList) marks it; NonLaborAssignment's holder asks the same
        project.setSummaryOnly(true);
        assertSame(labor, labor.getFDPHolder(sandbox));
    }

    /** the Assignments form (LaborAssignmentView.iterateAssignments) lists a task's own labor assignments, not its cost items */
    @Test
    public void theOwnAssignmentsTheAssignmentsFormListsAreTheLaborAssignments() throws Exception
    {
        Task a = addTask("A");
        LaborAssignment labor = new LaborAssignment(sandbox, a, null);
        a.initAssignment(labor);
        a.initAssignment(new NonLaborAssignment(sandbox, a, null));
        com.selsaza.psnext.util.ExtIterator own = a.iterateOwnAssignments();
        assertSame(labor, own.next());
        assertFalse(own.hasNext());
    }

    /** a labor assignment sent in a stream (writeExternal, readExternal) keeps its Allow Non-Uniform setting */
    @Test
    public void aLaborAssignmentReadBackKeepsItsNonUniformRates() throws Exception
    {
        LaborAssignment labor = new LaborAssignment(sandbox, addTask("A"), null);
        labor.setAllowNonUniform(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(labor);
        out.close();
        LaborAssignment again = (LaborAssignment) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(again.isAllowNonUniform());
    }

    @Test
    public void aProjectHasAPublishedIdOnlyOncePublished() throws Exception
    {
        Task a = addTask("A");
        project.setInternalId(42L);
        // TaskGrid's delete counts a task published when its project's published id is 0 or more
        assertTrue(a.getProject().getPublishedId() < 0);
        project.setPublishDate(System.currentTimeMillis());
        assertEquals(42L, a.getProject().getPublishedId());
    }

    /** a task's Last Mod Date column (and its work package row) shows its project's last change */
    @Test
    public void aTasksLastModDateIsItsProjectsLastChange() throws Exception
    {
        Task a = addTask("A");
        long changed = project.markChanged();
        assertTrue(changed > 0);
        assertEquals(changed, new Task.LastModDateField(sandbox).getFieldData(sandbox, a, null).getLongValue());
    }

    @Test
    public void aProjectsDefaultCostSourceIsTheCostSourceOfItsNewAssignments() throws Exception
    {
        Task a = addTask("A");
        // the template's Default Resource Assignment Cost Source column (SampleProject) set to its fourth choice
        ResAssignmentCostSourceField column = new ResAssignmentCostSourceField(sandbox, 1, 84, Project.resourceBundle, "DefResAssignCostSourceFld", "fldProject.DefaultResourceAssignmentCostSource");
        column.storeData(sandbox, project, new com.selsaza.psnext.fieldengine.FieldStringData(sandbox, (String) column.getValueList().get(3)), null, null);
        assertEquals(column.getValueList().get(3), column.fetchData(sandbox, project, null).toString());
        assertEquals(3, new LaborAssignment(sandbox, a, null).getRateMode());
    }

    /**
     * The assign and select-resource dialogs and leveling count a task's work against the
     * commitments of its owner: the project when it holds the requests (Request Mode 1), the
     * task's work package when work packages do (2), none otherwise.
     */
    @Test
    public void aTaskCountsAgainstTheCommitmentsOfItsRequestModesOwner() throws Exception
    {
        Task wp = addTask("WP");
        Task b = addTask("B");
        project.indent(new com.selsaza.psnext.util.CollectionExtIterator(new java.util.ArrayList(java.util.Collections.singletonList(b))));
        project.setInternalId(42L);
        wp.setInternalId(43L);
        wp.setWorkPackageId("WP1");
        assertEquals(-1L, b.getOwnerInternalId());
        project.setResourceRequestMode(1);
        assertEquals(42L, b.getOwnerInternalId());
        project.setResourceRequestMode(2);
        assertEquals(43L, b.getOwnerInternalId());
        // the assign dialog's commitments of B are those its work package's requests hold
        com.selsaza.psnext.resourcemgr.ResourceCommitment c = new com.selsaza.psnext.resourcemgr.ResourceCommitment();
        com.selsaza.psnext.framework.ResourceCommitmentHash.getTaskCache(sandbox.getResourceCommitmentHash()).addToCache(43L, c);
        com.selsaza.psnext.util.ExtIterator commitments = b.getCommitments();
        assertTrue(commitments.hasNext());
        assertSame(c, commitments.next());
        wp.setWorkPackageId(null);
        assertEquals(-1L, b.getOwnerInternalId());
    }
}

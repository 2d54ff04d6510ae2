/*
 * Integration tests that run against a server client started once for the class. Each test logs in
 * again, saves and publishes a new labor resource, then publishes or saves projects that each have
 * one task assigned to that resource. After logging in once more, it checks what ProjectHash loads
 * for the resource or its organization. The last test builds Resource Utilization rows from
 * distribution options and checks how a row number maps to its resource row and field entry. The
 * sandbox field is only set by logIn, so every test calls logIn before it touches the sandbox.
 */
package com.selsaza.psnext.resourcemgr;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.DistrViewOptions;
import com.selsaza.psnext.projectplanner.DistrViewRowIterator;
import com.selsaza.psnext.projectplanner.FilteredColorField;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.ResFDP;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.lang.reflect.Field;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The allocation of a resource in the Resources tab (its Resource Utilization view): the published
 * projects that assign the resource, as the view's date range and rows load them from the
 * resource's project hash.
 */
public class ResourceAllocationTest {

    /**
     * Every project these tests build is passed with this id to both addProject and
     * SaveAction.saveProject.
     */
    static final long PLANNER = 4L;
    /**
     * Shared by all tests and started once in startServer; each logIn reuses this client instead
     * of starting a new one.
     */
    static LoggedInClient admin;
    /**
     * Reassigned by every logIn to the admin client's sandbox, because a new login gives a new
     * sandbox.
     */
    Sandbox sandbox;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starting the client is costly, so it is done once here rather than before each test.
        admin = LoggedInClient.start("resourceallocation");
    }

    @AfterClass
    public static void clientModeOff() {
        // logIn leaves client mode switched on, so it is turned off here to keep it from leaking
        // into later test classes.
        Util.setClientMode(false);
    }

    Sandbox logIn() throws Exception {
        // Client mode stays off while logging in again and is switched on only after the new
        // InstanceManager is in place.
        Util.setClientMode(false);
        admin.logInAgain();
        // getDeclaredField with setAccessible lets the test write the field whatever its access.
        // Each login then gets a fresh InstanceManager instead of keeping the earlier session's
        // one.
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        return sandbox = admin.sandbox;
    }

    /**
     * Scans the sandbox's labor resources for an exact name match. The tests save "Alice Smith"
     * but look up "Smith, Alice", so they rely on the loaded name being in the last-name-first
     * form.
     */
    LaborResource published(String name) {
        for (Object o : sandbox.getLaborResources().getAll())
            if (name.equals(((LaborResource) o).getName()))
                return (LaborResource) o;
        // Returns null when no name matches, and the callers pass that null on unchecked.
        return null;
    }

    /** a project with one task of the given days assigned to the resource, saved and published */
    void publishProjectAssigning(String name, String days, LaborResource resource) throws Throwable {
        Project project = saveProjectAssigning(name, days, resource);
        PublishAction publish = new PublishAction(sandbox);
        // The same one-project iterator is passed as both iterator arguments. Version 2 of the
        // saved project, addressed by its internal id, is what gets published.
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, project.getInternalId(), 1));
        // The test expects an empty result string from the command.
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));
    }

    /** a project with one task of the given days assigned to the resource, saved (its working version only) */
    Project saveProjectAssigning(String name, String days, LaborResource resource) throws Throwable {
        Project project = new Project(sandbox, true, 1);
        // Full access is granted before initDefaults and before any field is written.
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        // The project is both listed as open and added to the sandbox under PLANNER before its
        // fields are set.
        sandbox.addProject(PLANNER, project);
        project.setName6(name);
        Task task = new Task(sandbox, project);
        project.addTask(task);
        sandbox.getTaskFields().nameField.putData(sandbox, task, "Work on " + name, (Slot) null, (FieldFormat) null);
        // The duration is written as text through the task field, the same way as the name, for
        // example "5" for five days.
        sandbox.getTaskFields().durationField.putData(sandbox, task, days, (Slot) null, (FieldFormat) null);
        LaborAssignment assignment = new LaborAssignment(sandbox, task, resource, false);
        // The task is marked modified before the assignment is attached, so the save picks up the
        // change.
        task.markModified();
        task.initAssignment(assignment);
        // The save must succeed, or the later publish would have no stored project to publish.
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        return project;
    }

    @Test
    public void theProjectsThatAssignAResourceAreItsAllocation() throws Throwable {
        logIn();
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        // The resource is given this database state and version before its first save.
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, "Alice Smith", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(rs.getPersonInternalId()));
        // The resource is locked by its person id before publishResources is called.
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        // publishResources is expected to report exactly one published resource.
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sandbox, rs)).intValue());
        // Logging in again reloads the published resources, so published() can find them under
        // their stored names.
        logIn();
        publishProjectAssigning("Bridge", "5", published("Smith, Alice"));
        publishProjectAssigning("Tunnel", "3", published("Smith, Alice"));

        logIn();
        LaborResource alice = published("Smith, Alice");
        // Starts from an empty project list, passes -1 and false, and collects every project that
        // assigns the resource.
        ExtIterator projects = ProjectHash.loadAssignmentsAt(sandbox, new LinkedNodeList().extIterator(), alice, -1, false);
        TreeSet names = new TreeSet();
        Project bridge = null;
        for (projects.reset(); projects.hasNext();) {
            Project project = (Project) projects.next();
            names.add(project.getName());
            // the view's date range runs from the projects' starts to their finishes
            assertTrue(project.getName(), project.getFinishDate() > project.getStartDate() + 2 * 86400000L);
            if ("Bridge".equals(project.getName()))
                bridge = project;
        }
        // A TreeSet sorts the names, so the assertion does not depend on load order. The exact
        // match also shows that each project appears once and nothing else assigns this new
        // resource.
        assertEquals("[Bridge, Tunnel]", names.toString());

        // opened, the project's assignment names the resource the sandbox holds, not its stored id
        Project.loadProjects(sandbox, new OneObjectExtIterator(bridge), false, 2);
        // The iterator is reset before reading, and the first task is the only one the project
        // holds.
        ExtIterator tasks = bridge.getTasks();
        tasks.reset();
        ExtIterator assignments = ((Task) tasks.next()).assignmentIterator();
        // Identity, not equality: the assignment must point to the very object the sandbox loaded.
        assertSame(alice, ((LaborAssignment) assignments.next()).getResource());
    }

    /** The projects of an organization (as a report over it lists them) are those that assign its resources. */
    @Test
    public void theProjectsOfAnOrganizationAreThoseAssigningItsResources() throws Throwable {
        logIn();
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, "Dana Reed", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(rs.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        ResourceMgr.publishResources(sandbox, rs);
        logIn();
        publishProjectAssigning("Harbour", "2", published("Reed, Dana"));
        logIn();
        TreeSet names = new TreeSet();
        // Walks the projects of the resource's organization, which is the root organization the
        // resource was created under.
        for (ExtIterator it = ProjectHash.projectsFor(sandbox, new LinkedNodeList().extIterator(),
                published("Reed, Dana").getOrganization(), false); it.hasNext();)
            names.add(((Project) it.next()).getName());
        // contains rather than equality, because other tests also create resources under the root
        // organization and their projects may show up too.
        assertTrue(names.toString(), names.contains("Harbour"));
    }

    /** The Resources tab's Total cell of an assigned resource reads as an effort (hours), not in milliseconds. */
    @Test
    public void theTotalEffortOfAnAssignedResourceIsAnEffort() throws Throwable {
        logIn();
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, "Bob Stone", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(rs.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        ResourceMgr.publishResources(sandbox, rs);
        logIn();
        publishProjectAssigning("Quay", "1", published("Stone, Bob"));
        logIn();
        LaborResource bob = published("Stone, Bob");
        // The assignments must be loaded before the total is fetched, or the field would have
        // nothing to sum.
        ProjectHash.loadAllAssignments(sandbox, bob);
        FieldEffortData total = (FieldEffortData) new LaborResource.TotalEffortField(sandbox).fetchData(sandbox, bob, null);
        assertTrue(total.getHours() > 0);
        // The slot from 0 to Long.MAX_VALUE covers all time, and the tolerance of 1e-6 absorbs
        // floating-point rounding.
        assertEquals(LaborResource.loadOf(bob, new Slot(0, Long.MAX_VALUE)), total.getHours(), 1e-6);
    }

    /** A project with a working and a published version loads its resource once; one only saved counts too. */
    @Test
    public void eachProjectLoadsTheResourceOnceWhateverVersionsItHas() throws Throwable {
        logIn();
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, "Cleo Hart", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(rs.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        ResourceMgr.publishResources(sandbox, rs);
        logIn();
        publishProjectAssigning("Pier", "3", published("Hart, Cleo"));
        saveProjectAssigning("Dock", "1", published("Hart, Cleo"));
        logIn();
        LaborResource cleo = published("Hart, Cleo");
        ProjectHash.loadAllAssignments(sandbox, cleo);
        // Pier's 3 days plus Dock's 1 day make 4 days of 8 hours, which is 115200000 ms. Counting
        // Pier for both its working and published versions would give 7 days.
        assertEquals(4 * 8 * 3600000.0, LaborResource.loadOf(cleo, new Slot(0, Long.MAX_VALUE)), 1e-6);
    }

    /**
     * The view's rows: each resource takes one row per field of the distribution options, and a
     * row number gives its resource row (ResFDP) and the field's entry, as the view's grids read them.
     */
    @Test
    public void eachRowNumberGivesItsResourceAndEntry() throws Exception {
        logIn();
        LaborResource alice = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        LaborResource bob = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        // The options hold one field, and one more entry is added below. As the assertions show,
        // each resource then spans two rows.
        DistrViewOptions options = new DistrViewOptions(sandbox.getResourceFields().allocatedPercentField);
        options.addEntry(alice.getFieldDataProviderId(), new FilteredColorField(sandbox.getResourceFields().allocatedPercentField));
        LinkedNodeList rows = new LinkedNodeList();
        rows.add(new ResFDP(alice, alice));
        rows.add(new ResFDP(bob, bob));
        IteratorIndexer indexer = new IteratorIndexer(new DistrViewRowIterator(rows.extIterator(), options, true));

        // Two resources times two entries give four rows.
        assertEquals(4, indexer.size());
        assertSame(alice, ((ResFDP) indexer.get(0)).provider);
        assertSame(alice, ((ResFDP) indexer.get(1)).provider);
        assertSame(bob, ((ResFDP) indexer.get(2)).provider);
        // Row 3 is Bob's second row, so its entry index is 1. advanceTo can then move back to row
        // 0, whose entry index is 0.
        assertEquals(1, ((DistrViewRowIterator) indexer.advanceTo(3)).getEntryIndex());
        assertEquals(0, ((DistrViewRowIterator) indexer.advanceTo(0)).getEntryIndex());
        // A row number past the end returns null rather than throwing.
        assertNull(indexer.get(4));
    }
}

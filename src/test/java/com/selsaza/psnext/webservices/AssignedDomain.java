package com.selsaza.psnext.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.lang.reflect.Field;
import java.net.URL;

/**
 * Test support: a domain with work, made in the client as its user makes it (as MyWorkJobsTest
 * does): the administrator (a resource of the domain) and a labor resource made in the Resources
 * tab are assigned to the tasks of a project that is saved and published. The domain then holds the
 * token allocation a licence installed in it gives, so the services that log in on the server's
 * side (SOAP, the light client, the batch jobs) pass the licence check, in force.
 */
public class AssignedDomain {
    static final long DAY = 86400000L;
    /** the planner workspace's instance (Scheduler) */
    static final long PLANNER = 4L;

    public final LoggedInClient admin;
    public final String domain;
    public LaborResource resource;
    /** the administrator's own resource (made from the user, as ResourcesFromUsersTest), assigned to "Plan" */
    public LaborResource self;
    public Task plan;
    public Project project;
    public Task write;
    public Task review;

    private AssignedDomain(LoggedInClient admin) throws Exception {
        this.admin = admin;
        URL u = new URL(admin.url);
        domain = u.getHost() + "." + u.getPort() + ".psnext";
    }

    /** Starts the server and makes the work; the client is then closed (its JVM-wide mode off). */
    public static AssignedDomain start(String folder) throws Throwable {
        AssignedDomain d = new AssignedDomain(LoggedInClient.start(folder));
        Sandbox sandbox = d.logIn();
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, "Dana Reed", (Slot) null, (FieldFormat) null);
        sandbox.getLaborResourceFields().idField.putData(sandbox, rs, "DR-1", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        User user = Client.getUser();
        LaborResource self = new LaborResource(user.getPerson(), null, sandbox, (JobClassification) sandbox.getCurrent(8));
        self.setLoadState(1);
        self.setRights(user.getRights());
        self.setDBstate(2);
        self.getPersonRecord().setDBstate(3);
        self.getPersonalData().setDBstate(2);
        sandbox.addResource(self);
        sandbox.getImportedResources().add(self);
        sandbox.saveResources(false, true);

        // the resources published, as the Resources tab's publish does (ResourceJobsTest): the
        // Assign dialog lists published resources
        sandbox = d.logIn();
        d.resource = findWorking(sandbox);
        d.self = findWorking(sandbox, user.getPersonID());
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(Long.valueOf(d.resource.getPersonInternalId()));
        ids.add(Long.valueOf(d.self.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sandbox, d.resource)).intValue());
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sandbox, d.self)).intValue());
        sandbox = d.logIn();
        LaborResource published = sandbox.getLaborResources().findByPersonId(d.resource.getPersonInternalId());
        LaborResource publishedSelf = sandbox.getLaborResources().findByPersonId(d.self.getPersonInternalId());
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6("Omega");
        d.write = insert(sandbox, project, null, "Write", 2 * DAY);
        d.review = insert(sandbox, project, d.write, "Review", DAY);
        d.plan = insert(sandbox, project, d.review, "Plan", DAY);
        project.updateSchedule();
        assign(sandbox, d.write, published);
        assign(sandbox, d.review, published);
        assign(sandbox, d.plan, publishedSelf);
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = project.getInternalId();
        CloseAction close = new CloseAction(sandbox, PLANNER);
        close.getCommand().execute(sandbox, close, project, project);
        PublishAction publish = new PublishAction(sandbox);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, id, 1));
        assertEquals("", publish.getCommand().execute(sandbox, publish, selected, selected));
        d.project = project;

        sandbox = d.logIn();
        d.resource = findWorking(sandbox);
        d.self = findWorking(sandbox, user.getPersonID());

        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
        PSServlet.getConfigData(d.domain).getLicenseAllocation().setTokens(100);
        return d;
    }

    public static LaborResource findWorking(Sandbox sandbox) {
        for (Object o : sandbox.getWorkingResources().getAll())
            if ("Reed, Dana".equals(((LaborResource) o).getName()))
                return (LaborResource) o;
        return null;
    }

    public static LaborResource findWorking(Sandbox sandbox, long personId) {
        for (Object o : sandbox.getWorkingResources().getAll())
            if (((LaborResource) o).getPersonInternalId() == personId)
                return (LaborResource) o;
        return null;
    }

    /** a client logged in anew, with the main window's workspaces (as PlannerProjectJobsTest) */
    public Sandbox logIn() throws Exception {
        Util.setClientMode(false);
        admin.logInAgain();
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        return admin.sandbox;
    }

    /** TaskGrid.InsertAfterListener */
    static Task insert(Sandbox sandbox, Project project, Task after, String name, long duration) throws Exception {
        sandbox.getUndoManager().beginOperation("Insert_After", 103);
        Task t = new Task(sandbox, project);
        if (after == null)
            assertTrue(project.insertBefore(t, project.getAnchorTask()));
        else
            assertTrue(project.insertAfter(t, after));
        t.initInserted();
        t.setName(name);
        t.setDuration(duration);
        sandbox.getUndoManager().endOperation();
        return t;
    }

    /** AssignDialog's assign, then full time over the task as its units field puts it */
    static void assign(Sandbox sandbox, Task task, LaborResource resource) {
        LaborAssignment assignment = new LaborAssignment(sandbox, task, resource, false);
        task.markModified();
        task.initAssignment(assignment);
        assignment.setUnits(task.getStart(), task.getFinish(), 1.0);
    }
}

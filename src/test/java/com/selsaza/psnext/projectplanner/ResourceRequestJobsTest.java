package com.selsaza.psnext.projectplanner;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.resourcemgr.ContractDistrGridDataModel;
import com.selsaza.psnext.resourcemgr.ContractGrid;
import com.selsaza.psnext.resourcemgr.ContractGridDataModel;
import com.selsaza.psnext.resourcemgr.ContractToolBar;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.RacContractView;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.ToolBarPreference;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resource requests as the planner's Task Utilization view makes them in request mode (its Insert
 * After on a project row, TaskDistrView.FldGrid): the request's name, its resource chosen by name
 * and its effort are typed through the request's fields, the project is saved and a client that
 * logged in anew reads the request back with the project.
 */
public class ResourceRequestJobsTest
{
    static final long PLANNER = 4L;
    static final long DAY = 86400000L;

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;
    Sandbox sandbox;

    @BeforeClass
    public static void startServer() throws Exception
    {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("resourcerequests");
    }

    @AfterClass
    public static void clientModeOff()
    {
        Util.setClientMode(false);
    }

    Sandbox logIn() throws Exception
    {
        Util.setClientMode(false);
        admin.logInAgain();
        java.lang.reflect.Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        return sandbox = admin.sandbox;
    }

    /** a resource added in the Resources tab and published (Tools > Publish) */
    LaborResource publishedResource(String name, String listed) throws Throwable
    {
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, name, (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        logIn();
        LaborResource working = null;
        for (Object o : sandbox.getWorkingResources().getAll())
            if (listed.equals(((LaborResource) o).getName()))
                working = (LaborResource) o;
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(working.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sandbox);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sandbox, working)).intValue());
        return working;
    }

    @Test
    public void requestWithNameResourceAndEffortIsSavedWithItsProject() throws Throwable
    {
        logIn();
        publishedResource("Alice Smith", "Smith, Alice");
        publishedResource("Bob Jones", "Jones, Bob");
        logIn();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6("Alpha");
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));

        // Insert After on the project row in request mode
        ResourceRequest req = new ResourceRequest(sandbox, project);
        sandbox.getRequestMap().addRequest(req);
        SampleResourceRequest fields = sandbox.getResourceRequestProvider();
        Field resourceName = FieldSandboxUtilities.getFieldById(fields, 10);
        assertTrue(fields.nameField.isWritable(sandbox, req, null, null));
        assertTrue(resourceName.isWritable(sandbox, req, null, null));
        fields.nameField.putData(sandbox, req, "Java dev", (Slot) null, (FieldFormat) null);
        assertEquals("Java dev", req.getRequestName());

        // a name no resource has is refused, and no resource is renamed by it
        try {
            resourceName.putData(sandbox, req, "Nobody", (Slot) null, (FieldFormat) null);
            fail("a resource that does not exist was taken");
        } catch (FieldPutDataException e) {
            assertEquals("Resource does not exist.", e.getMessage());
        }
        for (Object o : sandbox.getLaborResources().getAll())
            assertFalse("Nobody".equals(((LaborResource) o).getName()));

        resourceName.putData(sandbox, req, "Smith, Alice", (Slot) null, (FieldFormat) null);
        assertEquals("Smith, Alice", req.getResource().getName());
        // the other resources keep their names
        boolean bob = false;
        for (Object o : sandbox.getLaborResources().getAll())
            bob |= "Jones, Bob".equals(((LaborResource) o).getName());
        assertTrue(bob);

        // 8 hours on one day of the distribution grid, over the project's work schedule
        long day = project.getStartDate();
        fields.requestEffortField.putData(sandbox, req, "8", new Slot(day, day + DAY), (FieldFormat) null);
        assertTrue(req.getTotalEffort() > 0);
        double effort = req.getTotalEffort();

        project.markModified();
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        long id = project.getInternalId();

        logIn();
        OpenAction open = new OpenAction(sandbox, false, PLANNER);
        OpenAction.launch(sandbox, open, true, 1, new OneObjectExtIterator(new ProjectOpenSave(2, id, 1)));
        Project again = sandbox.getProjectManager().getOpenProject(id, 1);
        HashMap byId = new HashMap();
        byId.put(new Long(id), again);
        sandbox.getRequestMap().loadRequests(sandbox, byId);
        ArrayList requests = sandbox.getRequestMap().getRequests(again);
        assertNotNull(requests);
        assertEquals(1, requests.size());
        ResourceRequest read = (ResourceRequest) requests.get(0);
        assertEquals("Java dev", read.getRequestName());
        assertEquals("Smith, Alice", read.getResource().getName());
        assertEquals(effort, read.getTotalEffort(), 0.001);
    }

    /**
     * A request with an organization and effort, submitted with the request toolbar's Submit and
     * saved with its project, is read by a client that logs in anew into the sandbox's request list
     * that the Resources tab's Resource Contract view shows, in its submitted state.
     */
    @Test
    public void submittedRequestIsReadByTheResourceContractView() throws Throwable
    {
        logIn();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6("Beta");
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));

        final ResourceRequest req = new ResourceRequest(sandbox, project);
        sandbox.getRequestMap().addRequest(req);
        SampleResourceRequest fields = sandbox.getResourceRequestProvider();
        fields.nameField.putData(sandbox, req, "Tester", (Slot) null, (FieldFormat) null);
        ResourceRequestToolBar.SubmitAction submit = new ResourceRequestToolBar.SubmitAction(sandbox,
                new ResourceRequestToolBar.IteratorProvider() {
                    public ExtIterator getSelectedRequestsIterator() {
                        return new OneObjectExtIterator(req);
                    }
                });
        long day = project.getStartDate();
        fields.requestEffortField.putData(sandbox, req, "8", new Slot(day, day + DAY), (FieldFormat) null);
        fields.organizationField.putData(sandbox, req, sandbox.getRootOrganization().getName(), (Slot) null, (FieldFormat) null);
        submit.actionPerformed(null);
        assertEquals(1, req.getState());

        project.markModified();
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        logIn();
        ResourceRequest read = (ResourceRequest) sandbox.getResourceRequestList().getById(req.getInternalId());
        assertNotNull(read);
        assertEquals(1, read.getState());
        assertEquals(sandbox.getRootOrganization().getInternalId(), read.getOrganization().getInternalId());
        // the contract grid (ContractGridDataModel.matchesFilter) shows it: the administrator
        // holds the contract rights of the entire organization
        assertTrue(read.getOrganization().canReadContracts());

        // Rework in the contract view is enabled only for a manager of the request's organization;
        // System > Organizations makes the administrator one by his name in the Manager 1 column
        final ResourceRequest shown = read;
        ContractToolBar.ReworkAction rework = new ContractToolBar.ReworkAction(sandbox, new ContractToolBar.ContractListener() {
            public ExtIterator getSelectedRequestsIterator() {
                return new OneObjectExtIterator(shown);
            }
            public void saveWithStatus(ResourceRequest request) {
            }
        });
        rework.applyEnabled(rework);
        assertFalse(rework.isEnabled());
        sandbox.getOrganizationFieldList().mgr1Field.putData(sandbox, read.getOrganization(), "Administrator", (Slot) null, (FieldFormat) null);
        rework.applyEnabled(rework);
        assertTrue(rework.isEnabled());
    }

    /**
     * A request submitted in the planner and saved with its project is filed at once in the
     * sandbox's request list that the Resources tab's Resource Contract view shows (no Refresh).
     */
    @Test
    public void aRequestSavedWithItsProjectJoinsTheResourceContractListAtOnce() throws Throwable
    {
        logIn();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6("Epsilon");
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        ResourceRequest req = new ResourceRequest(sandbox, project);
        sandbox.getRequestMap().addRequest(req);
        sandbox.getResourceRequestProvider().nameField.putData(sandbox, req, "Bob", (Slot) null, (FieldFormat) null);
        req.setState(1);
        project.markModified();
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));

        ResourceRequest listed = (ResourceRequest) sandbox.getResourceRequestList().getById(req.getInternalId());
        assertNotNull(listed);
        assertEquals("Bob", listed.getRequestName());
    }

    /**
     * The Resource Contract view's Insert After brings a submitted request to RM Working and saves
     * it (ContractDistrGridDataModel): it stays there for the commitment to be edited, unless the
     * user option override "Submit Resource Requests Automatically" is on (off by default).
     */
    @Test
    public void aRequestSavedInRMWorkingStaysThereWhenRequestsAreNotSubmittedAutomatically() throws Throwable
    {
        logIn();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6("Gamma");
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        ResourceRequest req = new ResourceRequest(sandbox, project);
        sandbox.getRequestMap().addRequest(req);
        sandbox.getResourceRequestProvider().nameField.putData(sandbox, req, "Welder", (Slot) null, (FieldFormat) null);
        req.setState(1);
        project.markModified();
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));

        req.setState(2);
        assertTrue(ResourceProcessor.saveResourceRequestWithRetry(req, false));
        assertEquals(2, req.getState());
        logIn();
        assertEquals(2, ((ResourceRequest) sandbox.getResourceRequestList().getById(req.getInternalId())).getState());
    }

    /** skills added below the domain's skill root, as System > Skills saves them; the client logs in anew */
    void addSkills(String... names) throws Throwable
    {
        for (String name : names) {
            Skill skill = (Skill) sandbox.getRootSkill().createAndAddChild(sandbox, Client.getNewIds(1));
            skill.setName(name);
            skill.setDBstate(2);
            skill.saveAndGetId();
        }
        logIn();
    }

    /**
     * A request given two skills in the Skills picker is saved by the server, whose copy of the
     * sandbox holds no skill tree (Skill.resolveIn), and a client that logs in anew reads both back.
     */
    @Test
    public void aRequestWithTwoSkillsIsSavedAndReadBackWithThem() throws Throwable
    {
        logIn();
        addSkills("Welding", "Painting");
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6("Theta");
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        ResourceRequest req = new ResourceRequest(sandbox, project);
        sandbox.getRequestMap().addRequest(req);
        sandbox.getResourceRequestProvider().nameField.putData(sandbox, req, "Welder", (Slot) null, (FieldFormat) null);
        LinkedNodeList picked = new LinkedNodeList();
        picked.add(sandbox.findSkill("Skills.Welding"));
        picked.add(sandbox.findSkill("Skills.Painting"));
        req.setSkills(picked);
        req.setState(1);
        ResourceProcessor.saveResourceRequest(Client.getDBReqHeader(), Client.getSessionData(), req);

        logIn();
        ResourceRequest read = (ResourceRequest) sandbox.getResourceRequestList().getById(req.getInternalId());
        assertEquals(2, read.getSkills().size());
        assertEquals("Welding", ((Skill) read.getSkills().getFirst()).getName());
        assertEquals("Painting", ((Skill) read.getSkills().getLast()).getName());
    }

    /**
     * The Resource Contract view's distribution grid, where a commitment's effort is typed, has
     * the time columns of the view's dates: its model takes the view's date range when its rows
     * are indexed (ContractDistrGridDataModel.refresh), after its Category and Field columns.
     */
    @Test
    public void theContractDistributionGridHasTheColumnsOfTheViewsDates() throws Throwable
    {
        logIn();
        // the view's models (its grids need a display and are left out)
        final ContractGridDataModel[] requests = new ContractGridDataModel[1];
        RacContractView view = new RacContractView(new ResourceMgr()) {
            public void initData() { }
            public void initLayout() { }
            public ContractGridDataModel getContractDataModel() {
                if (requests[0] == null)
                    requests[0] = (ContractGridDataModel) createDataModel();
                return requests[0];
            }
        };
        // Start / End on two days: the Category and Field columns, then a column for each day
        long first = TimeScale.day.floorTime(sandbox.getCalendar(), sandbox.getCurrentTime());
        long third = TimeScale.day.ceilTime(sandbox.getCalendar(), TimeScale.day.ceilTime(sandbox.getCalendar(), first));
        Client.getClient().getContractSettings().setSlot(new Slot(first, third));
        ContractDistrGridDataModel distr = new ContractDistrGridDataModel(view);
        assertEquals(4, distr.getNumColumns());
        assertEquals(first, distr.getSlot(0, 2).getStart());
        assertEquals(third, distr.getSlot(0, 3).getEnd());
    }

    /**
     * Resource Contract, Edit > Insert After on a request below the first row: the selection stays
     * on that request's row (ContractGridDataModel.indexOfPO finds it among the view's rows, which
     * its row iterator hands out as copies of itself), so the next entry goes to the same request
     * (the view's grids need a display).
     */
    @Test
    public void insertAfterInTheResourceContractViewKeepsTheSelectedRequest() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6("Zeta");
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        ResourceRequest tester = null;
        for (String name : new String[] { "Alpha builder", "Zeta tester" }) {
            tester = new ResourceRequest(sandbox, project);
            sandbox.getRequestMap().addRequest(tester);
            sandbox.getResourceRequestProvider().nameField.putData(sandbox, tester, name, (Slot) null, (FieldFormat) null);
            sandbox.getResourceRequestProvider().organizationField.putData(sandbox, tester, sandbox.getRootOrganization().getName(), (Slot) null, (FieldFormat) null);
            sandbox.getResourceRequestProvider().requestEffortField.putData(sandbox, tester, "8", new Slot(project.getStartDate(), project.getStartDate() + DAY), (FieldFormat) null);
            tester.setState(2);
        }
        project.markModified();
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));

        RacContractView view = new RacContractView(new ResourceMgr());
        view.registerListeners();
        ContractGridDataModel model = view.getContractDataModel();
        ContractGrid grid = (ContractGrid) view.getGrid();
        int row = 1;
        while (row < model.getNumRows() && (model.getPOAt(row) == null || model.getPOAt(row).getInternalID() != tester.getInternalId()))
            row++;
        grid.selectCell(row, 0);
        grid.insertCommitment();
        assertEquals(tester.getInternalId(), model.getPOAt(grid.getSelectedRow()).getInternalID());
        assertTrue(((ResourceRequest) model.getPOAt(grid.getSelectedRow())).hasCommitments());
    }

    /**
     * A request saved elsewhere (the planner's copy, saved with its project) after the Resources
     * tab read it: its lock there reports the newer version and asks to refresh, and View > Refresh
     * (Client.refreshAll) reads the newer version into the tab's request list.
     */
    @Test
    public void refreshReadsTheNewerVersionOfARequestSavedElsewhere() throws Throwable
    {
        logIn();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6("Delta");
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));
        ResourceRequest planned = new ResourceRequest(sandbox, project);
        sandbox.getRequestMap().addRequest(planned);
        sandbox.getResourceRequestProvider().nameField.putData(sandbox, planned, "Fitter", (Slot) null, (FieldFormat) null);
        sandbox.getResourceRequestProvider().organizationField.putData(sandbox, planned, sandbox.getRootOrganization().getName(), (Slot) null, (FieldFormat) null);
        planned.setState(1);
        project.markModified();
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, PLANNER));

        logIn();
        long id = planned.getInternalId();
        assertEquals(1, ((ResourceRequest) sandbox.getResourceRequestList().getById(id)).getState());
        planned.setState(5);
        assertTrue(ResourceProcessor.saveResourceRequestWithRetry(planned, false));
        assertEquals(1, ((ResourceRequest) sandbox.getResourceRequestList().getById(id)).getState());

        Client.refreshAll();
        ResourceRequest shown = (ResourceRequest) sandbox.getResourceRequestList().getById(id);
        assertEquals(5, shown.getState());
        assertEquals(planned.getGenerationNum(), shown.getGenerationNum());
    }

    /**
     * Build Req sums, per range, the work of the job-class assignments it groups
     * (ResourceRequestBuildDialog.createRequests: getActualWork plus getOvertimeWork): a task not
     * yet begun has planned work there and so gives a request.
     */
    @Test
    public void buildRequestsCountsThePlannedWorkOfAnAssignmentNotYetBegun() throws Throwable
    {
        logIn();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        Task task = new Task(sandbox, project);
        project.addTask(task);
        sandbox.getTaskFields().nameField.putData(sandbox, task, "Code", (Slot) null, (FieldFormat) null);
        sandbox.getTaskFields().durationField.putData(sandbox, task, "3", (Slot) null, (FieldFormat) null);
        // Tools > Resources > Assign, Job class (AssignDialog)
        LaborAssignment asgn = new LaborAssignment(sandbox, task, null, false);
        asgn.setJobClassification(sandbox.getRootJobClassification());
        task.initAssignment(asgn);
        sandbox.getRecalculator().refreshAll();
        long start = task.getStart();
        double firstDay = asgn.getActualWork(start, start + DAY);
        assertTrue(firstDay > 0);
        assertEquals(asgn.getTotalWork(), asgn.getActualWork(start, task.getFinish()), 1e-6);
    }

    /**
     * A commitment made in the Resource Contract view (Insert After, a resource picked) on the
     * request Build Req made on the project row stands, until it is fulfilled, for the assignment
     * the request was built from (the task's job-class one): Task Utilization in request mode
     * registers a commitment row's task through it (TaskDistrView.registerCommitment).
     */
    @Test
    public void aCommitmentBeforeFulfilStandsForTheAssignmentItsRequestWasBuiltFrom() throws Throwable
    {
        logIn();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        Task task = new Task(sandbox, project);
        project.addTask(task);
        sandbox.getTaskFields().durationField.putData(sandbox, task, "2", (Slot) null, (FieldFormat) null);
        LaborAssignment asgn = new LaborAssignment(sandbox, task, null, false);
        asgn.setJobClassification(sandbox.getRootJobClassification());
        task.initAssignment(asgn);
        ResourceRequest req = new ResourceRequest(sandbox, project);
        sandbox.getRequestMap().addRequest(req);

        LaborResource bob = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        sandbox.addResource(bob);
        ResourceCommitment commitment = req.createCommitment(0);
        assertTrue(commitment.assignResource(bob));
        assertSame(asgn, commitment.findLaborAssignment());
        assertSame(task, commitment.findLaborAssignment().getTask());
    }

    /**
     * A commitment's resource typed in the Resource Contract view (its Name column) that names no
     * resource is refused in words: the commitment's resource field asks its message of the field
     * bundle it inherits (DefaultField's).
     */
    @Test
    public void aCommitmentForAResourceThatDoesNotExistIsRefusedInWords() throws Throwable
    {
        logIn();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        ResourceRequest req = new ResourceRequest(sandbox, project);
        ResourceCommitment commitment = req.createCommitment(0);
        try {
            Field name = FieldSandboxUtilities.getFieldById(sandbox.getCommitmentFieldList(), 4);
            name.putData(sandbox, commitment, "Nobody", (Slot) null, (FieldFormat) null);
            fail("a resource that does not exist was taken");
        } catch (FieldPutDataException e) {
            assertEquals("Resource does not exist", e.getMessage());
        }
    }

    /**
     * In request mode the view's selection listener (TaskDistrView.onSelectionChanged) has the
     * request toolbar re-check its buttons, so Submit follows the selected rows without a focus
     * move.
     */
    @Test
    public void requestAndContractToolbarsFollowTheSelection() throws Throwable
    {
        logIn();
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        final ResourceRequest req = new ResourceRequest(sandbox, project);
        final LinkedNodeList selected = new LinkedNodeList();
        ResourceRequestToolBar bar = new ResourceRequestToolBar(sandbox, new ToolBarPreference(ResourceRequestToolBar.getDefaultActionIds()),
                new ResourceRequestToolBar.IteratorProvider() {
                    public ExtIterator getSelectedRequestsIterator() {
                        return selected.extIterator();
                    }
                });
        javax.swing.AbstractButton submit = null;
        for (java.awt.Component c : bar.getComponents())
            if (c instanceof javax.swing.AbstractButton
                    && ResourceRequestToolBar.resourceBundle.getString("SubmitBtn").equals(((javax.swing.AbstractButton) c).getText()))
                submit = (javax.swing.AbstractButton) c;
        assertNotNull(submit);
        bar.selectionChanged();
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        assertFalse(submit.isEnabled());
        selected.add(req);
        bar.selectionChanged();
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        assertTrue(submit.isEnabled());

        // so does the Resource Contract view's toolbar (RacContractView.onSelectionChanged, which
        // now also hears its request grid): Rework follows a submitted request of the manager
        sandbox.getResourceRequestProvider().organizationField.putData(sandbox, req, sandbox.getRootOrganization().getName(), (Slot) null, (FieldFormat) null);
        sandbox.getOrganizationFieldList().mgr1Field.putData(sandbox, req.getOrganization(), "Administrator", (Slot) null, (FieldFormat) null);
        req.setState(1);
        selected.clear();
        ContractToolBar contract = new ContractToolBar(new ToolBarPreference(ContractToolBar.initFocusPainting()),
                new ContractToolBar.ContractToolBarListener() {
                    public ExtIterator getSelectedRequestsIterator() { return selected.extIterator(); }
                    public void saveWithStatus(ResourceRequest request) { }
                    public boolean isValidStart(long date) { return true; }
                    public boolean isValidEnd(long date) { return true; }
                    public long getStartDate() { return 0L; }
                    public long getFinishDate() { return 0L; }
                });
        javax.swing.AbstractButton rework = null;
        for (java.awt.Component c : contract.getComponents())
            if (c instanceof javax.swing.AbstractButton
                    && ContractToolBar.resourceBundle.getString("ReworkBtn").equals(((javax.swing.AbstractButton) c).getText()))
                rework = (javax.swing.AbstractButton) c;
        assertNotNull(rework);
        contract.selectionChanged();
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        assertFalse(rework.isEnabled());
        selected.add(req);
        contract.selectionChanged();
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        assertTrue(rework.isEnabled());
    }

    /**
     * The request's Skills cell picker (multi-valued): three skills clicked together are written
     * into its text as "a, b, c", and OK takes all three (QuoteTokenizer starts each name after the
     * separator's space).
     */
    @Test
    public void threeSkillsPickedTogetherAreTakenByTheSkillsPicker() throws Throwable
    {
        Assume.assumeFalse(headless);
        logIn();
        CategoryTreeBrowseDialog picker = new CategoryTreeBrowseDialog(true, true, sandbox.getRootSkill(), new LinkedNodeList(), "Skills", 2);
        for (String name : new String[] { "Welding", "Scaffolding", "Painting" }) {
            Skill skill = (Skill) sandbox.getRootSkill().createAndAddChild(sandbox, Client.getNewIds(1));
            skill.setName(name);
            picker.toggleNode(skill);
        }
        Util.setClientMode(false); // a name refused is then not shown in a message dialog, which would wait for a click
        picker.okPressed(null);
        assertFalse(picker.isCancelled());
        assertEquals(3, picker.getSelection().size());
        assertEquals("Painting", ((Skill) picker.getSelection().getLast()).getName());
    }
}

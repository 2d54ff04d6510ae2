package com.selsaza.psnext.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.domainconfig.DomainConfigObject;
import com.selsaza.psnext.domainconfig.DomainConfigPanel;
import com.selsaza.psnext.domainconfig.DomainConfigStatics;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.DefaultTimeScaleOptions;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.projectplanner.actions.OpenAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.sysadmin.SysAdmin;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * XML export and import of a domain's users, as the Users tab's "Save As XML" and "Open XML" run
 * them (ExportXML with the users' section mask, ImportXML without its option dialog): the users
 * of one new domain written to a file, the file read into a second new domain on the same server,
 * and the users there after a new log-in. Both domains hold a token allocation, as an installed
 * licence leaves it.
 */
public class XMLExportImportTest {

    static final long USERS = 263L;
    /** the planner's File > Save As / Open mask (a project) */
    static final long PROJECT = 2117631L;
    /** the Resources tab's Save As XML / Open XML mask */
    static final long RESOURCES = 1182L;
    /** the planner workspace's instance (Scheduler) */
    static final long PLANNER = 4L;

    static LoggedInClient admin;
    static String otherUrl;

    @BeforeClass
    public static void startDomains() throws Exception {
        admin = LoggedInClient.start("xmlexport");
        URL url = new URL(admin.url);
        PSServlet.getConfigData(url.getHost() + "." + url.getPort() + ".psnext").getLicenseAllocation().setTokens(100);
        otherUrl = addDomain(url.getPort());
    }

    @After
    public void clientModeOff() {
        Util.setClientMode(false);
    }

    /**
     * A second new domain on the same server, reached under the loop-back address: its settings as
     * the first domain's with its own database, its tables made by the domain tool.
     */
    static String addDomain(int port) throws Exception {
        File config = new File(PSServlet.getConfigPath());
        String domain = "127.0.0.1." + port + ".psnext";
        String first = ".localhost." + port + ".psnext";
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(config)) {
            settings.load(in);
        }
        for (String name : new ArrayList<String>(settings.stringPropertyNames()))
            if (name.endsWith(first))
                settings.setProperty(name.substring(0, name.length() - first.length()) + "." + domain, settings.getProperty(name));
        settings.setProperty("Domain." + domain, domain);
        settings.setProperty("ServletURL." + domain, "127.0.0.1:" + port + "/psnext");
        settings.setProperty("JDBCURL." + domain, "jdbc:derby:" + new File(config.getParentFile(), "otherdb").getPath() + ";create=true");
        try (FileOutputStream out = new FileOutputStream(config)) {
            settings.store(out, null);
        }
        PSServlet.refreshDomainConfigObject(domain, null, false);
        DomainConfigObject configObject = new DomainConfigObject();
        DomainConfigStatics.readDomainConfig(config.getPath(), null, configObject);
        String result = DomainConfigPanel.createUpdateTables(configObject.getDomainObjects().findByDomain(domain), null);
        assertTrue(result, result.contains("*SUCCESSFUL*"));
        PSServlet.refreshDomainConfigObject(domain, null, false);
        PSServlet.getConfigData(domain).getLicenseAllocation().setTokens(100);
        return "http://127.0.0.1:" + port + "/psnext";
    }

    /** A user added as the Users grid adds one, saved as the grid saves it. */
    static void addUser(String loginId, String first, String last, String role) throws Throwable {
        Sandbox sandbox = admin.sandbox;
        new SysAdmin();
        SysAdmin.refreshLicenseInfo();
        User user = new User((Organization) sandbox.getOrganizationRoot());
        user.setDBstate(2);
        sandbox.registerUser(user, true);
        new User.LoginIDField(sandbox).putData(sandbox, user, new FieldStringData(sandbox, loginId), (Slot) null, (FieldContext) null);
        new User.FirstNameField(sandbox).putData(sandbox, user, new FieldStringData(sandbox, first), (Slot) null, (FieldContext) null);
        new User.LastNameField(sandbox).putData(sandbox, user, new FieldStringData(sandbox, last), (Slot) null, (FieldContext) null);
        for (Object o : sandbox.getUserRoleList())
            if (role.equals(((UserRoleObject) o).getName()))
                user.setUserRole((UserRoleObject) o);
        assertTrue(UserProcessor.saveUserInteractive(user, false));
    }

    /** Logs the administrator in to the second domain, in a new client. */
    static LoggedInClient.AdminSession logInToOther() throws Exception {
        StaticContainer.createExclusiveContainer();
        Client client = new Client(null, null, false);
        LoggedInClient.AdminSession session = new LoggedInClient.AdminSession(new URL(otherUrl));
        client.setSession(session);
        assertTrue(session.runLoginLoop());
        return session;
    }

    /** The workspaces of a client whose frame has started (the planner's save looks them up). */
    static void startWorkspaces() throws Exception {
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(Client.getClient(), new InstanceManager());
    }

    static User findUser(Sandbox sandbox, String loginId) {
        for (Object o : sandbox.getUsers().getSortedList())
            if (loginId.equals(((User) o).getLoginID()))
                return (User) o;
        return null;
    }

    @Test
    public void exportedUsersShowInAnotherDomain() throws Throwable {
        admin.logInAgain();
        addUser("amartin", "Anna", "Martin", "Team Member");
        addUser("bkhan", "Bilal", "Khan", "Project Manager");
        admin.exit();
        admin.logInAgain();
        File file = File.createTempFile("users", ".xml");
        new ExportXML(admin.sandbox, file.getPath(), USERS).export(null, file.getPath(), USERS);
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<LoginId>amartin</LoginId>") && xml.contains("<LoginId>bkhan</LoginId>"));

        LoggedInClient.AdminSession session = logInToOther();
        Sandbox other = session.getSandbox();
        // the administrator of the new domain has set the resource permissions of its organization
        Organization root = other.getRootOrganization();
        root.getResourceAcl().insertSorted(new AccessItem(3, Client.getUser().getPersonID()));
        ImportXML importer = new ImportXML(other, USERS);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), USERS, root.getName(), null, false, null, false, false));
        session.saveOnExit();

        other = logInToOther().getSandbox();
        User anna = findUser(other, "amartin");
        assertNotNull(anna);
        assertEquals("Martin, Anna", anna.getPersonName().getDisplayName());
        assertEquals("Khan, Bilal", findUser(other, "bkhan").getPersonName().getDisplayName());
    }

    /** A resource named in the Resources grid, saved, then published as its Publish action does. */
    static void addPublishedResource(String name, String shownName) throws Throwable {
        Sandbox sandbox = admin.sandbox;
        LaborResource rs = new LaborResource(sandbox.getRootOrganization(), sandbox.getRootJobClassification(), null, sandbox, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sandbox.addResource(rs);
        sandbox.getLaborResourceFields().nameField.putData(sandbox, rs, name, (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        admin.logInAgain();
        for (Object o : admin.sandbox.getWorkingResources().getAll())
            if (shownName.equals(((LaborResource) o).getName()))
                rs = (LaborResource) o;
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(rs.getPersonInternalId()));
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, admin.sandbox);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(admin.sandbox, rs)).intValue());
    }

    static ArrayList<String> resourceNames(Sandbox sandbox) {
        ArrayList<String> names = new ArrayList<String>();
        for (Object o : sandbox.getWorkingResources().getAll())
            names.add(((LaborResource) o).getName());
        return names;
    }

    /** A new planner project with tasks typed into its task grid. */
    static Project newProject(Sandbox sandbox, String name, String... tasks) throws Exception {
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(PLANNER, project);
        project.setName6(name);
        for (String taskName : tasks) {
            Task task = new Task(sandbox, project);
            project.addTask(task);
            sandbox.getTaskFields().nameField.putData(sandbox, task, taskName, (Slot) null, (FieldFormat) null);
            sandbox.getTaskFields().durationField.putData(sandbox, task, "2", (Slot) null, (FieldFormat) null);
        }
        return project;
    }

    /** a project's file states work and durations in the user's default scales (Options) */
    @Test
    public void aProjectIsExportedInTheUsersDefaultScales() throws Throwable {
        admin.logInAgain();
        DefaultTimeScaleOptions scales = admin.sandbox.getUserPreferences().getDefaultTimeScaleOptions();
        scales.setEffortScale(TimeScale.day);
        scales.setDurationScale(TimeScale.week);
        try {
            File file = File.createTempFile("scales", ".xml");
            new ExportXML(admin.sandbox, file.getPath(), PROJECT).export(null, file.getPath(), newProject(admin.sandbox, "Gamma", "Plan"));
            String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            assertTrue(xml, xml.contains("<WorkFormat>3</WorkFormat>") && xml.contains("<DurationFormat>9</DurationFormat>"));
        } finally {
            scales.setEffortScale(TimeScale.hour);
            scales.setDurationScale(TimeScale.day);
        }
    }

    /** a project whose tasks are linked is written with its links and opens back (File > Open) with them, no check failing */
    @Test
    public void aProjectWithLinksIsExportedAndOpensBackWithThem() throws Throwable {
        admin.logInAgain();
        Project project = newProject(admin.sandbox, "Bridge", "Dig", "Pour");
        Task dig = (Task) project.getTaskList().get(0);
        Task pour = (Task) project.getTaskList().get(1);
        new TaskLink(admin.sandbox, dig, pour).setTasks(dig, pour);
        File file = File.createTempFile("links", ".xml");
        new ExportXML(admin.sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<PredecessorUID>" + dig.getUid() + "</PredecessorUID>"));

        startWorkspaces();
        Util.setClientMode(true);
        // the failed checks ErrorProcessing reports: a project file hands out no temporary ids, so none are asked for
        final StringBuilder reported = new StringBuilder();
        org.apache.log4j.Logger.getRootLogger().addAppender(new org.apache.log4j.AppenderSkeleton() {
            protected void append(org.apache.log4j.spi.LoggingEvent event) {
                if (event.getLoggerName().equals(com.selsaza.psnext.util.ErrorProcessing.class.getName()))
                    reported.append(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        ImportXML importer = new ImportXML(admin.sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, admin.sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
        java.awt.EventQueue.invokeAndWait(() -> { }); // the report is logged on the event thread
        assertEquals("", reported.toString());
        Task read = (Task) importer.getProject().getTaskList().get(1);
        assertEquals("Dig", ((TaskLink) read.getPredecessorLinks().next()).getPredecessor().getName());
    }

    /** a project whose task has a cost item assignment beside a labor one is written (its labor resources listed once)
     *  and opens back (File > Open) with both assignments and no message: the cost item's MaxUnits is written as a number; it opens
     *  again in a new session */
    @Test
    public void aProjectWithACostItemAssignmentIsExportedAndOpensBack() throws Throwable {
        admin.logInAgain();
        Project project = newProject(admin.sandbox, "Crane Job", "Lift");
        Task lift = (Task) project.getTaskList().get(0);
        Cost crane = new Cost(admin.sandbox.getRootOrganization(), admin.sandbox, 2);
        crane.setName(admin.sandbox, "Crane");
        admin.sandbox.addCost(crane);
        lift.initAssignment(new LaborAssignment(admin.sandbox, lift, null, false));
        lift.initAssignment(new NonLaborAssignment(admin.sandbox, lift, crane));
        File file = File.createTempFile("costitem", ".xml");
        new ExportXML(admin.sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);
        assertTrue(file.length() > 0);

        startWorkspaces();
        Util.setClientMode(true);
        ImportXML importer = new ImportXML(admin.sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, admin.sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
        // the cost item's own calendar (its WorkSchedule after its CalendarUID) is not taken as a named work schedule
        assertEquals("", importer.getLogText());
        assertEquals(2, ((Task) importer.getProject().getTaskList().get(0)).getAssignmentCount());
        // the open leaves no lock behind (the time tracking setup's): after a new log-in the file opens again
        Util.setClientMode(false);
        admin.logInAgain();
        startWorkspaces();
        Util.setClientMode(true);
        importer = new ImportXML(admin.sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, admin.sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
    }

    /** a project's cost item assignment opens back (File > Open) on the published cost item it was written with: the
     *  file names the cost item, and the open gives no message and makes no cost item */
    @Test
    public void aCostItemAssignmentOpensBackOnItsCostItem() throws Throwable {
        admin.logInAgain();
        Sandbox sandbox = admin.sandbox;
        Cost working = new Cost(sandbox.getRootOrganization(), sandbox, 2);
        working.setDBstate(2);
        working.setVersion(1);
        sandbox.addCost(working);
        sandbox.getCostFields().idField.putData(sandbox, working, "CRN", (Slot) null, (FieldFormat) null);
        sandbox.getCostFields().descriptionField.putData(sandbox, working, "Crane", (Slot) null, (FieldFormat) null);
        // Publish's copy, listed among the published cost items the Assign dialog offers
        Cost crane = new Cost(working, true);
        sandbox.registerCost(crane);
        Project project = newProject(sandbox, "Harbor Wall", "Pour Wall");
        Task pour = (Task) project.getTaskList().get(0);
        pour.initAssignment(new NonLaborAssignment(sandbox, pour, crane));
        File file = File.createTempFile("harbor", ".xml");
        new ExportXML(sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);

        startWorkspaces();
        Util.setClientMode(true);
        ImportXML importer = new ImportXML(sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
        assertEquals("", importer.getLogText());
        Task read = (Task) importer.getProject().getTaskList().get(0);
        assertEquals(crane.getInternalID(), ((NonLaborAssignment) read.getAssignments().next()).getCost().getInternalID());
    }

    /** a project with two summary levels (the Gantt's Indent) is written with its outline levels and opens back (File >
     *  Open) with the same summaries and subtasks */
    @Test
    public void summaryTasksOpenBackOverTheirSubtasks() throws Throwable {
        admin.logInAgain();
        Project project = newProject(admin.sandbox, "Kiln", "Kiln build", "Firebox", "Lay firebricks", "Fit grate", "Chimney");
        java.util.List tasks = new ArrayList(project.getTaskList());
        project.indent(new com.selsaza.psnext.util.CollectionExtIterator(tasks.subList(1, 5)));
        project.indent(new com.selsaza.psnext.util.CollectionExtIterator(tasks.subList(2, 4)));
        File file = File.createTempFile("kiln", ".xml");
        new ExportXML(admin.sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<OutlineLevel>3</OutlineLevel>"));

        startWorkspaces();
        Util.setClientMode(true);
        ImportXML importer = new ImportXML(admin.sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, admin.sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
        java.util.List read = importer.getProject().getTaskList();
        assertEquals(null, ((Task) read.get(0)).getParentTask());
        assertSame(read.get(0), ((Task) read.get(1)).getParentTask());
        assertSame(read.get(1), ((Task) read.get(2)).getParentTask());
        assertSame(read.get(1), ((Task) read.get(3)).getParentTask());
        assertSame(read.get(0), ((Task) read.get(4)).getParentTask());
        assertEquals(((Task) read.get(2)).getFinish(), ((Task) read.get(1)).getFinish());
    }

    /** a project written (File > Save As) after a File > Open of its first file opens (File > Open) with no message: the
     *  first open adds no field of its own beside the cost item assignments' Allocated */
    @Test
    public void aProjectWrittenAfterAnOpenOpensAgainWithNoMessage() throws Throwable {
        admin.logInAgain();
        Sandbox sandbox = admin.sandbox;
        Cost crane = new Cost(sandbox.getRootOrganization(), sandbox, 2);
        crane.setName(sandbox, "Crane");
        sandbox.addCost(crane);
        Project project = newProject(sandbox, "Harbor Wall", "Pour Wall");
        Task pour = (Task) project.getTaskList().get(0);
        pour.initAssignment(new NonLaborAssignment(sandbox, pour, crane));
        File file = File.createTempFile("first", ".xml");
        new ExportXML(sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);

        startWorkspaces();
        Util.setClientMode(true);
        ImportXML importer = new ImportXML(sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
        File again = File.createTempFile("again", ".xml");
        new ExportXML(sandbox, again.getPath(), PROJECT).export(null, again.getPath(), importer.getProject());
        importer = new ImportXML(sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(again.getPath(), PROJECT, sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
        assertEquals("", importer.getLogText());
    }

    /** a project written (File > Save As) after a File > Open of its first file lists each of its labor resources and
     *  cost items once, though the open's assignments hold other objects of them than the published lists */
    @Test
    public void aProjectWrittenAfterAnOpenListsEachResourceOnce() throws Throwable {
        admin.logInAgain();
        addPublishedResource("Ivy Chen", "Chen, Ivy");
        admin.logInAgain();
        Sandbox sandbox = admin.sandbox;
        Cost working = new Cost(sandbox.getRootOrganization(), sandbox, 2);
        working.setDBstate(2);
        working.setVersion(1);
        sandbox.addCost(working);
        sandbox.getCostFields().idField.putData(sandbox, working, "HST", (Slot) null, (FieldFormat) null);
        Cost hoist = new Cost(working, true);
        sandbox.registerCost(hoist);
        Project project = newProject(sandbox, "Quay", "Lift");
        Task lift = (Task) project.getTaskList().get(0);
        lift.initAssignment(new NonLaborAssignment(sandbox, lift, hoist));
        lift.initAssignment(new LaborAssignment(sandbox, lift, sandbox.getLaborResources().findByName("Chen, Ivy"), false));
        File file = File.createTempFile("quay", ".xml");
        new ExportXML(sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);

        startWorkspaces();
        Util.setClientMode(true);
        ImportXML importer = new ImportXML(sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
        File again = File.createTempFile("quay", ".xml");
        new ExportXML(sandbox, again.getPath(), PROJECT).export(null, again.getPath(), importer.getProject());
        String xml = new String(Files.readAllBytes(again.toPath()), "UTF-8");
        long ivy = sandbox.getLaborResources().findByName("Chen, Ivy").getInternalId();
        for (long uid : new long[] { ivy, hoist.getInternalId() })
            assertEquals(xml, 1, xml.split("<Resource><UID>" + uid + "</UID>", -1).length - 1);
    }

    /** a project with progress (Update Progress through its task's finish) opens back (File > Open) with its actual work */
    @Test
    public void aProjectsProgressOpensBack() throws Throwable {
        admin.logInAgain();
        Project project = newProject(admin.sandbox, "Backfill Job", "Backfill");
        Task backfill = (Task) project.getTaskList().get(0);
        LaborAssignment assigned = new LaborAssignment(admin.sandbox, backfill, null, false);
        backfill.initAssignment(assigned);
        assigned.setUnits(backfill.getStart(), backfill.getFinish(), 1.0);
        backfill.propagateSchedule(null, backfill.getFinish(), true);
        double actual = assigned.getActualEffort();
        assertTrue(actual > 0);
        File file = File.createTempFile("progress", ".xml");
        new ExportXML(admin.sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);

        startWorkspaces();
        Util.setClientMode(true);
        ImportXML importer = new ImportXML(admin.sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, admin.sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
        Task read = (Task) importer.getProject().getTaskList().get(0);
        assertEquals(actual, ((Assignment) read.getAssignments().next()).getActualEffort(), 2000.0);
    }

    /** a project whose cost item has its own calendar (written after the default work schedule it is based on) opens
     *  (File > Open) leaving the default work schedule as it is */
    @Test
    public void openingAProjectLeavesTheDefaultWorkSchedule() throws Throwable {
        admin.logInAgain();
        Sandbox sandbox = admin.sandbox;
        Cost scaffold = new Cost(sandbox.getRootOrganization(), sandbox, 2);
        scaffold.setName(sandbox, "Scaffold");
        sandbox.addCost(scaffold);
        Project project = newProject(sandbox, "Harbor Wall", "Backfill");
        Task backfill = (Task) project.getTaskList().get(0);
        backfill.initAssignment(new NonLaborAssignment(sandbox, backfill, scaffold));
        File file = File.createTempFile("calendar", ".xml");
        new ExportXML(sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);

        startWorkspaces();
        Util.setClientMode(true);
        ImportXML importer = new ImportXML(sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
        assertEquals("default", sandbox.getDefaultWorkSchedule().getName());
    }

    /** a project opens (File > Open) with the progress Update Progress gave it, which its Gantt bars and utilization
     *  show: the completed date of a task without an assignment, the actual start and finish of tasks with a cost item
     *  assignment (at 1 ea/Hour), one linked after it and one not, and their actual and remaining units */
    @Test
    public void aProjectsTasksOpenBackWithTheirProgress() throws Throwable {
        admin.logInAgain();
        Cost scaffold = new Cost(admin.sandbox.getRootOrganization(), admin.sandbox, 2);
        scaffold.setName(admin.sandbox, "Scaffold");
        admin.sandbox.addCost(scaffold);
        Project project = newProject(admin.sandbox, "Harbor Wall", "Cure", "Pour Wall", "Backfill");
        Task cure = (Task) project.getTaskList().get(0);
        Task pour = (Task) project.getTaskList().get(1);
        admin.sandbox.getTaskFields().durationField.putData(admin.sandbox, (Task) project.getTaskList().get(2), "4", (Slot) null, (FieldFormat) null);
        new TaskLink(admin.sandbox, cure, pour).setTasks(cure, pour);
        project.reschedule();
        NonLaborAssignment[] assigned = new NonLaborAssignment[2];
        for (int i = 0; i < 2; i++) {
            Task task = (Task) project.getTaskList().get(i + 1);
            task.initAssignment(assigned[i] = new NonLaborAssignment(admin.sandbox, task, scaffold));
            assigned[i].setUnits(task.getStart(), task.getFinish(), 1.0 / TimeScale.hour.getTickLength());
        }
        for (Object task : project.getTaskList())
            ((Task) task).propagateSchedule(null, pour.getStart() + 86400000L, true);
        assertTrue(assigned[0].getRemainingTotalWork() > 0 && assigned[1].getRemainingTotalWork() > 0);
        File file = File.createTempFile("progress", ".xml");
        new ExportXML(admin.sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);

        startWorkspaces();
        Util.setClientMode(true);
        ImportXML importer = new ImportXML(admin.sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, admin.sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
        for (int i = 0; i < 3; i++) {
            Task saved = (Task) project.getTaskList().get(i);
            Task read = (Task) importer.getProject().getTaskList().get(i);
            assertEquals(saved.getName(), saved.getActualStart(), read.getActualStart());
            assertEquals(saved.getName(), saved.getActualFinish(), read.getActualFinish());
            assertEquals(saved.getName(), saved.getCompleteThrough(), read.getCompleteThrough());
            if (i > 0) {
                Assignment units = (Assignment) read.getAssignments().next();
                assertEquals(saved.getName(), assigned[i - 1].getActualEffort(), units.getActualEffort(), 1e-6);
                assertEquals(saved.getName(), assigned[i - 1].getRemainingTotalWork(), units.getRemainingTotalWork(), 1e-6);
            }
        }
    }

    /** a project opens back (File > Open) with the Id, File Mode and work schedule it was written with: a calendar
     *  whose day off is the task's last day in the default one, so its finish comes back too */
    @Test
    public void aProjectOpensBackWithItsIdFileModeAndWorkSchedule() throws Throwable {
        admin.logInAgain();
        Sandbox sandbox = admin.sandbox;
        Project project = newProject(sandbox, "River Bridge", "Deck");
        Task deck = (Task) project.getTaskList().get(0);
        WorkSchedule closure = new WorkSchedule(sandbox.getDefaultWorkSchedule());
        closure.setName("Closure W4");
        PlainDate day = new PlainDate(sandbox.getTimeZone(), deck.getFinish());
        day.truncateToDay();
        closure.addExceptionRanges(sandbox.getTimeZone(), day.getMillis(), day.getMillis() + 86400000L, new SlotLinkedList());
        sandbox.getWorkSchedules().insertSorted(closure);
        project.setId("RB1");
        project.setMode(1);
        project.setWorkSchedule(closure);
        // Deck's duration typed again, now worked on the project's calendar
        sandbox.getTaskFields().durationField.putData(sandbox, deck, "2", (Slot) null, (FieldFormat) null);
        assertTrue(deck.getFinish() > day.getMillis() + 86400000L);
        File file = File.createTempFile("closure", ".xml");
        new ExportXML(sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);

        startWorkspaces();
        Util.setClientMode(true);
        ImportXML importer = new ImportXML(sandbox, PROJECT, false);
        assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, sandbox.getRootOrganization().getName(), null, false, null, false, true));
        importer.finishSandboxChanges(true, true);
        Project read = importer.getProject();
        assertEquals("RB1", read.getId());
        assertEquals(1, read.getMode());
        assertEquals("Closure W4", read.getWorkSchedule().getName());
        assertEquals(deck.getFinish(), ((Task) read.getTaskList().get(0)).getFinish());
    }

    /** a project's job classes (two, their costs typed in System > Job Classifications) are written with their costs, and
     *  the file written (File > Save As) after a File > Open opens again (File > Open, all sections) with no message, the
     *  job classes keeping their costs, also after a new log-in */
    @Test
    public void jobClassCostsOpenBackAfterAnOpen() throws Throwable {
        admin.logInAgain();
        Sandbox sandbox = admin.sandbox;
        HierarchicalCategory.CostRateField cost = sandbox.getJobClassificationFields().costRateField;
        JobClassification welder = new JobClassification(sandbox, 0);
        welder.setName("Welder");
        sandbox.getRootJobClassification().adoptChild(welder);
        cost.putData(sandbox, sandbox.getRootJobClassification(), "300/day", (Slot) null, (FieldFormat) null);
        cost.putData(sandbox, welder, "42.50/hour", (Slot) null, (FieldFormat) null);
        String[] shown = { cost.getDefaultFormat().formatData(cost.getData(sandbox, sandbox.getRootJobClassification(), (Slot) null)),
                cost.getDefaultFormat().formatData(cost.getData(sandbox, welder, (Slot) null)) };
        assertEquals("$42.50/Hour", shown[1]);
        Project project = newProject(sandbox, "Foundry", "Cast Bell");
        startWorkspaces();
        Util.setClientMode(true);
        for (int i = 0; i < 2; i++) {
            File file = File.createTempFile("jobclass", ".xml");
            new ExportXML(sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);
            ImportXML importer = new ImportXML(sandbox, PROJECT, false);
            assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, sandbox.getRootOrganization().getName(), null, false, null, false, true));
            importer.finishSandboxChanges(true, true);
            assertEquals("", importer.getLogText());
            project = importer.getProject();
        }
        Util.setClientMode(false);
        admin.logInAgain();
        sandbox = admin.sandbox;
        cost = sandbox.getJobClassificationFields().costRateField;
        assertEquals(shown[0], cost.getDefaultFormat().formatData(cost.getData(sandbox, sandbox.getRootJobClassification(), (Slot) null)));
        assertEquals(shown[1], cost.getDefaultFormat().formatData(cost.getData(sandbox, sandbox.findJobClassification("Welder"), (Slot) null)));
    }

    /** File Save As of a saved project leaves it unchanged: Exit then asks nothing about it */
    @Test
    public void exportingASavedProjectLeavesItUnchanged() throws Throwable {
        admin.logInAgain();
        Project project = newProject(admin.sandbox, "Kappa", "Spec", "Ship");
        project.setModified(false);
        File file = File.createTempFile("unchanged", ".xml");
        new ExportXML(admin.sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);
        assertFalse(project.isModified());
    }

    /** a task's Required Date is written as its must-finish-on constraint; a task without one as type 0 */
    @Test
    public void aTasksRequiredDateIsExportedAsItsConstraint() throws Throwable {
        admin.logInAgain();
        Project project = newProject(admin.sandbox, "Delta", "Spec", "Ship");
        Task ship = (Task) project.getTaskList().get(1);
        ship.setRequiredDate(new GregorianCalendar(2027, 4, 14, 17, 0).getTimeInMillis());
        assertTrue(ship.hasDeadline());
        File file = File.createTempFile("required", ".xml");
        new ExportXML(admin.sandbox, file.getPath(), PROJECT).export(null, file.getPath(), project);
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<ConstraintType>0</ConstraintType>") && xml.contains("<ConstraintType>2</ConstraintType>"));
        assertEquals(xml, 1, xml.split("<ConstraintDate>2027-05-14", -1).length - 1);
    }

    @Test
    public void exportedProjectsAndResourcesShowInAnotherDomain() throws Throwable {
        admin.logInAgain();
        addPublishedResource("Ann Lee", "Lee, Ann");
        addPublishedResource("Omar Diaz", "Diaz, Omar");
        admin.logInAgain();
        File resources = File.createTempFile("resources", ".xml");
        new ExportXML(admin.sandbox, resources.getPath(), RESOURCES).export(null, resources.getPath(), RESOURCES);
        File[] projects = { File.createTempFile("alpha", ".xml"), File.createTempFile("beta", ".xml") };
        Project alpha = newProject(admin.sandbox, "Alpha", "Design", "Build");
        Project beta = newProject(admin.sandbox, "Beta", "Survey", "Report");
        long duration = ((Task) alpha.getTaskList().get(1)).getDuration();
        // Build is assigned full time to Ann Lee (as the Assign dialog and its units field do)
        Task build = (Task) alpha.getTaskList().get(1);
        LaborAssignment assigned = new LaborAssignment(admin.sandbox, build, admin.sandbox.getLaborResources().findByName("Lee, Ann"), false);
        build.initAssignment(assigned);
        assigned.setUnits(build.getStart(), build.getFinish(), 1.0);
        double work = assigned.getTotalEffort();
        assertTrue(work > 0);
        // Design is half done (the grid's Percent Complete column)
        admin.sandbox.getTaskFields().percentCompleteField.putData(admin.sandbox, (Task) alpha.getTaskList().get(0), "50", (Slot) null, (FieldFormat) null);
        // the projects start on the first of March and of April 2027 (Project Info's start date)
        long[] starts = { new GregorianCalendar(2027, 2, 1, 8, 0).getTimeInMillis(), new GregorianCalendar(2027, 3, 1, 8, 0).getTimeInMillis() };
        alpha.setStartConstraint(starts[0]);
        beta.setStartConstraint(starts[1]);
        FieldFormat gridFormat = admin.sandbox.getTaskFields().durationField.getDefaultFormat();
        // Survey is a hammock (task type 2, what the import makes of a ConstraintHammock)
        ((Task) beta.getTaskList().get(0)).setTaskType(2);
        new ExportXML(admin.sandbox, projects[0].getPath(), PROJECT).export(null, projects[0].getPath(), alpha);
        new ExportXML(admin.sandbox, projects[1].getPath(), PROJECT).export(null, projects[1].getPath(), beta);
        // the file carries Design's percent and its percent-complete item (type 11), Build's percent only
        String alphaXml = new String(Files.readAllBytes(projects[0].toPath()), "UTF-8");
        assertTrue(alphaXml, alphaXml.contains("<PercentComplete>50</PercentComplete>") && alphaXml.contains("<Type>11</Type>"));
        assertEquals(alphaXml, alphaXml.indexOf("<Type>11</Type>"), alphaXml.lastIndexOf("<Type>11</Type>"));
        String betaXml = new String(Files.readAllBytes(projects[1].toPath()), "UTF-8");
        assertTrue(betaXml, betaXml.contains("<ConstraintHammock>1</ConstraintHammock>") && !alphaXml.contains("ConstraintHammock"));
        // the task grid goes on showing durations in its own format, not the file's
        assertEquals(gridFormat.getClass(), admin.sandbox.getTaskFields().durationField.getDefaultFormat().getClass());

        LoggedInClient.AdminSession session = logInToOther();
        Sandbox other = session.getSandbox();
        Organization root = other.getRootOrganization();
        root.getResourceAcl().insertSorted(new AccessItem(3, Client.getUser().getPersonID()));
        startWorkspaces();
        // the import locks the calendars as a running client does
        Util.setClientMode(true);
        ImportXML importer = new ImportXML(other, RESOURCES);
        assertEquals(importer.getLogText(), 0, importer.importFile(resources.getPath(), RESOURCES, root.getName(), null, false, null, false, false));
        assertTrue(resourceNames(other).toString(), resourceNames(other).containsAll(Arrays.asList("Lee, Ann", "Diaz, Omar")));
        // the file names each resource's organization as the other domain finds it, and a resource
        // written without availability periods (available full time) is available full time there
        Matcher org = Pattern.compile("<Organization>([^<]*)</Organization>").matcher(new String(Files.readAllBytes(resources.toPath()), "UTF-8"));
        assertTrue(org.find());
        assertSame(root, other.findOrganization(org.group(1)));
        for (Object o : other.getWorkingResources().getAll())
            assertEquals(1.0, ((DatedDoubleSlot) ((LaborResource) o).getBaseResource().getAvailableRates().first()).getValue(), 0.0);
        long[] ids = new long[2];
        int[] versions = new int[2];
        for (int i = 0; i < 2; i++) {
            importer = new ImportXML(other, PROJECT, false);
            // the planner's File > Open of the file, past its option dialog
            assertEquals(importer.getLogText(), 0, importer.importFile(projects[i].getPath(), PROJECT, root.getName(), null, false, null, false, true));
            importer.finishSandboxChanges(true, true);
            Project imported = importer.getProject();
            assertEquals(i == 1, ((Task) imported.getTaskList().get(0)).isHammock());
            assertTrue(SaveAction.saveProject(imported, other.getSession().getProjectMRUList(), false, PLANNER));
            ids[i] = imported.getInternalId();
            versions[i] = imported.getVersion();
        }
        // the files' resources are matched by name to those the resource file imported
        assertEquals(resourceNames(other).toString(), 2, resourceNames(other).size());
        // the files' calendar (the standard "default", written without week days) keeps its work week
        assertFalse(other.getWorkSchedules().getDefaultSchedule().isEmpty());
        session.saveOnExit();
        Util.setClientMode(false);

        other = logInToOther().getSandbox();
        assertFalse(other.getWorkSchedules().getDefaultSchedule().isEmpty());
        assertTrue(resourceNames(other).toString(), resourceNames(other).containsAll(Arrays.asList("Lee, Ann", "Diaz, Omar")));
        assertEquals(resourceNames(other).toString(), 2, resourceNames(other).size());
        // the planner's File > Open list (of the working version 1) holds the imported projects
        ArrayList<Long> listed = new ArrayList<Long>();
        for (Object o : other.getSession().getHierarchyManager().loadPlannerProjectHierarchy(other.getSession(), null, 1, 0, new TreeSet(), false, true))
            listed.add(((BasicProject) o).getInternalId());
        assertTrue(listed.toString(), listed.contains(ids[0]) && listed.contains(ids[1]));
        startWorkspaces();
        Util.setClientMode(true);
        String[][] tasks = { { "Alpha", "Design", "Build" }, { "Beta", "Survey", "Report" } };
        for (int i = 0; i < 2; i++) {
            OpenAction.launch(other, new OpenAction(other, false, PLANNER), true, 1, new OneObjectExtIterator(new ProjectOpenSave(2, ids[i], versions[i])));
            Project project = other.getProjectManager().getOpenProject(ids[i], versions[i]);
            assertEquals(tasks[i][0], project.getName());
            // the project's start date (its start constraint) comes back as it was written
            assertEquals(starts[i], project.getStartConstraint());
            assertEquals(2, project.getTaskCount());
            assertEquals(tasks[i][1], ((Task) project.getTaskList().get(0)).getName());
            assertEquals(tasks[i][2], ((Task) project.getTaskList().get(1)).getName());
            assertEquals(duration, ((Task) project.getTaskList().get(1)).getDuration());
            assertEquals(i == 0 ? 50L : 0L, ((Task) project.getTaskList().get(0)).getPercentDone());
            if (i == 0) {
                // the assignment's work comes back from the file's timephased values (written in whole seconds)
                Assignment read = (Assignment) ((Task) project.getTaskList().get(1)).getAssignments().next();
                assertEquals(work, read.getTotalEffort(), 2000.0);
                // and keeps its resource, published by the project's import
                assertEquals("Lee, Ann", ((LaborResource) read.getResource()).getName());
            }
        }
    }

    /**
     * The File Save As scenario dialog's grid: its node editor, opened on a row for a click on the
     * node's icon, holds no edit (its text can't be edited), so a click on another row closes it
     * and opens that row; the Tasks section shown there opens on its field nodes.
     */
    @Test
    public void scenarioGridOpensTheTasksSectionOnItsFields() throws Throwable {
        admin.logInAgain();
        XMLExportGrid grid = new XMLExportGrid(ExportScenario.createProjectScenario(admin.sandbox, "All").getSection(), false, 0);
        GridCellEditorInfo info = new GridCellEditorInfo(grid);
        grid.configureEditor(0, 1, null, info, grid.root);
        grid.getCellEditor(0, 1, grid.root).prepareEditor(info, grid.root);
        assertFalse(grid.nodeEditor.hasEdit());
        grid.adjustmentChanged(new OutlineAdjustmentEvent(grid.root, null));
        int row = 0;
        while (!"Tasks".equals(String.valueOf(grid.nodeAt(row))))
            row++;
        int rows = grid.getNumRows();
        grid.adjustmentChanged(new OutlineAdjustmentEvent(grid.nodeAt(row), null));
        assertTrue(grid.getNumRows() > rows);
        assertTrue(((XMLExportSection) grid.nodeAt(row)).nodes.containsKey("Duration"));
    }
}

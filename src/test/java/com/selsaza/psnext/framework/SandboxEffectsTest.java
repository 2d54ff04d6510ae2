package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.ProjectValidationRule;
import com.selsaza.psnext.projectplanner.actions.CloseAction;
import com.selsaza.psnext.projectplanner.actions.PublishAction;
import com.selsaza.psnext.projectplanner.actions.SaveAction;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.CFGLoadInfo;
import com.selsaza.psnext.setup.CollaborationSetupPlugin;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.IssueTypeObject;
import com.selsaza.psnext.setup.SecurityObject;
import com.selsaza.psnext.setup.SetupComponent;
import com.selsaza.psnext.setup.SolutionSetup;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Members of the sandbox that its callers call for an effect do their work: the requirements a
 * project's save, a view or a reminder collects are read into the sandbox (from the database on the
 * server, from the server on a client); the references to assignments offer those of the sandbox's
 * projects; a modified project is an unsaved change; the portfolio rankings read the published
 * projects; the InterLink maps, custom commands, matrix lookups and fiscal periods the setup pages
 * edit are saved; a setup page holds its record locked from Edit Mode on, and its Save keeps the lock
 * while leaving edit mode gives it back with the stored state (log preferences, the documents options
 * of the issue types record, the work flows, style sheets, security settings, project validation
 * rules), and what they saved is read in a new log-in, as are the lists a configuration import saves.
 */
public class SandboxEffectsTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("sandboxeffects");
    }

    @AfterClass
    public static void clear() {
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
    }

    /** A labor resource saved as the Resources tab saves one, but not held by the client's sandbox. */
    static LaborResource saveResource(String name) throws Exception {
        Sandbox sandbox = admin.sandbox;
        LaborResource resource = new LaborResource(sandbox);
        resource.getPerson().initialize(sandbox, name);
        resource.setWorkSchedule(sandbox.getWorkSchedules().getDefaultSchedule());
        resource.setOrganization(sandbox.getRootOrganization());
        resource.setVersion(1);
        resource.getPerson().setDBstate(2);
        resource.getPersonalResData().setDBstate(2);
        resource.getBaseResource().setDBstate(2);
        ResourceProcessor.saveLaborResource(Client.getDBReqHeader(), Client.getSessionData(), resource);
        return resource;
    }

    static LaborResource held(Sandbox sandbox, long id) {
        LaborResource resource = sandbox.getWorkingResources().findById(id);
        return resource != null ? resource : sandbox.getPublishedResources().findById(id);
    }

    @Test
    public void aProjectSaveReadsTheResourcesItsProfilesNeed() throws Throwable {
        LaborResource carl = saveResource("Carl");
        DomainConfig cfg = PSServlet.getConfigData("localhost." + new URL(admin.url).getPort() + ".psnext");
        DBReqHeader h = cfg.getDBReqHeader();
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());
        try {
            // ProjectHash.updateResourceProfiles: the resources the saved project used
            Sandbox server = cfg.getServerSandboxCopy(db, Client.getSessionData());
            assertNull(held(server, carl.getInternalId()));
            server.laborFinder.getIdSet().add(Long.valueOf(carl.getInternalId()));
            server.validateWith(db, new ProjectHash.HashFinderReq(server), true);
            assertNotNull(held(server, carl.getInternalId()));
        } finally {
            db.close2();
        }
    }

    /**
     * System > Documents, Edit Mode: "Use Solr for doc searches" with its address, Save; the
     * server's copy of the sandbox, which the documents search and indexing connect with, reads them.
     */
    @Test
    public void theServersCopyHoldsTheDocumentsSolrAddress() throws Throwable {
        Sandbox sandbox = admin.sandbox;
        Util.setClientMode(true);
        sandbox.lock(137438953472L, 137438953472L, 0, false);
        sandbox.getIssueTypeObject().setCustomIcons(true);
        sandbox.getIssueTypeObject().setIconName("http://localhost:18984/solr");
        sandbox.getIssueTypeObject().save(false);
        sandbox.unlock(137438953472L);
        Util.setClientMode(false);
        DomainConfig cfg = PSServlet.getConfigData("localhost." + new URL(admin.url).getPort() + ".psnext");
        DBReqHeader h = cfg.getDBReqHeader();
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());
        try {
            Sandbox server = DomainConfig.getServerSandboxCopy(db, h, Client.getSessionData());
            assertTrue(server.getIssueTypeObject().getCustomIcons());
            assertEquals("http://localhost:18984/solr", server.getIssueTypeObject().getIconName());
        } finally {
            db.close2();
        }
    }

    @Test
    public void aClientSandboxReadsFromTheServerWhatAViewNeeds() throws Exception {
        // ResourceDistrView: the timesheets name a resource saved since the log-in
        LaborResource dora = saveResource("Dora");
        Sandbox sandbox = admin.sandbox;
        assertNull(held(sandbox, dora.getInternalId()));
        ValidateRequirements requirements = new ValidateRequirements();
        requirements.addIdTwo(dora.getInternalId());
        sandbox.validate(requirements, true);
        assertNotNull(held(sandbox, dora.getInternalId()));
    }

    static List<Object> list(ExtIterator it) {
        List<Object> result = new ArrayList<Object>();
        for (it.reset(); it.hasNext();)
            result.add(it.next());
        return result;
    }

    @Test
    public void assignmentReferencesOfferTheAssignmentsOfTheSandboxsProjects() {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        try {
            Sandbox sandbox = new Sandbox();
            Project project = new Project(sandbox, true, 1);
            project.getAccess().grantFullAccess();
            project.initDefaults();
            sandbox.getOpenProjects().add(project);
            sandbox.addProject(0, project);
            Task task = new Task(sandbox, project);
            project.addTask(task);
            // the Assign dialog's assignment
            LaborAssignment labor = new LaborAssignment(sandbox, task, null, false);
            task.initAssignment(labor);

            assertTrue(list(sandbox.getAssignableSource().listAll()).contains(labor));
            assertTrue(list(new LaborResource.LaborAssignmentReferenceField(sandbox).getIterator(sandbox)).contains(labor));
        } finally {
            Util.setAccessControlEnabled(true);
            StaticContainer.createExclusiveContainer();
        }
    }

    @Test
    public void unsavedChangesAndTheRankingsOfThePublishedProjects() throws Exception {
        long planner = 4L;
        Sandbox sandbox = admin.sandbox;
        // the main window's workspaces (the commands' providers are looked up among them)
        Field tabs = Client.class.getDeclaredField("instanceManager");
        tabs.setAccessible(true);
        tabs.set(admin.client, new InstanceManager());
        Util.setClientMode(true);
        // a new project saved, closed and published from the planner
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(planner, project);
        project.setName6("Ranked");
        // PublishAction asks first while the workspace holds unsaved changes (Workspace.hasUnsavedChanges)
        assertTrue(sandbox.hasPendingChanges());
        assertTrue(SaveAction.saveProject(project, sandbox.getSession().getProjectMRUList(), false, planner));
        assertFalse(sandbox.hasPendingChanges());
        long id = project.getInternalId();
        CloseAction close = new CloseAction(sandbox, planner);
        assertTrue(CloseAction.confirmClose(project, null, null, planner));
        close.getCommand().execute(sandbox, close, project, project);
        PublishAction publish = new PublishAction(sandbox);
        ExtIterator selected = new OneObjectExtIterator(new ProjectOpenSave(2, id, 1));
        publish.getCommand().execute(sandbox, publish, selected, selected);

        // PortFolderView's Open Objective Projects
        sandbox.loadRankingData();
        assertNotNull(sandbox.getCombinedProjects().get(Long.valueOf(id)));
        // PortfolioClientTab: a plan changed (message 52), the rankings read the projects again
        sandbox.getCombinedProjects().clear();
        sandbox.refreshTaskPlans();
        assertNotNull(sandbox.getCombinedProjects().get(Long.valueOf(id)));
    }

    @Test
    public void setupListsAreSavedAndReadInANewLogIn() throws Exception {
        // InterLinkMapPanel: New, then Apply
        InterLink.Map budget = new InterLink.Map(Client.nextInternalId());
        budget.setName("Budget link");
        admin.sandbox.getInterLinkMaps().insertSorted(budget);
        admin.sandbox.endInterLinkMapEdit(true);
        // UICommandPlugin: a new in-process command, then Apply
        CustomCommandEventInfo report = new CustomCommandEventInfo(-1L);
        report.setName("Weekly report");
        admin.sandbox.getCustomCommands().getCommands().insertSorted(report);
        admin.sandbox.endTransaction(true);
        // MatrixLookupListPanel: New, then Apply
        MatrixLookup rates = MatrixLookup.createDefault();
        rates.label.setText("Travel rates");
        admin.sandbox.getMatrixLookups().insertSorted(rates);
        admin.sandbox.endMatrixLookupChanges(true);
        // FiscalPeriodPanel: New, then Apply
        admin.sandbox.getFiscalTimeScales().insertSorted(new FiscalTimeScale("Fiscal 2027", TimeScale.month));
        admin.sandbox.finishEditing(true);
        Util.setClientMode(false);
        admin.logInAgain();
        assertNotNull(admin.sandbox.findMapByName("Budget link"));
        assertNotNull(admin.sandbox.getCustomCommands().getCommands().findByName("Weekly report"));
        assertNotNull(admin.sandbox.getMatrixLookup("Travel rates"));
        assertNotNull(admin.sandbox.getFiscalTimeScales().findByName("Fiscal 2027", null));
    }

    static Object itemNamed(Iterable<?> items, String name) {
        for (Object item : items)
            if (item instanceof NamedItem && name.equals(((NamedItem) item).getName()))
                return item;
        return null;
    }

    /** The lock the server holds on the setup record of a list (0: none). */
    static long storedLock(PersistentSetupList list) throws Throwable {
        list.loadRemote(false, true);
        return list.getInternalLock();
    }

    @Test
    public void setupPagesHoldTheirRecordsWhileInEditAndGiveThemBackWhenLeft() throws Throwable {
        Sandbox sandbox = admin.sandbox;
        // as the client's frame starts it (Util.initFrame): the locks are this client's
        Util.setClientMode(true);
        // LogPreferencePlugin: Edit Mode, New, Save
        sandbox.lock(16777216L, 16777216L, 0, false);
        assertTrue(storedLock(new PersistentParserLists()) != 0);
        sandbox.getAllLogPreferences().add(new LogPreference("Hours log", 0));
        sandbox.endLogPreferenceChanges(false);
        assertTrue(storedLock(new PersistentParserLists()) != 0);
        // another New, then leaving edit mode without saving it
        sandbox.getAllLogPreferences().add(new LogPreference("Scratch log", 1));
        sandbox.setLogPreferencesEditing(false);
        sandbox.unlock(16777216L);
        assertEquals(0, storedLock(new PersistentParserLists()));
        assertNotNull(sandbox.getLogPreferenceByName("Hours log"));
        assertNull(sandbox.getLogPreferenceByName("Scratch log"));

        // MatrixLookupListPanel: Edit Mode (the lookups and the field definitions), then leaving it
        sandbox.lock(4456448L, 4456448L, 0, false);
        assertTrue(storedLock(new Sandbox.PersistentMatrixLookupList()) != 0);
        assertTrue(storedLock(new PersistentFieldDefinitions()) != 0);
        sandbox.unlock(4456448L);
        assertEquals(0, storedLock(new Sandbox.PersistentMatrixLookupList()));
        assertEquals(0, storedLock(new PersistentFieldDefinitions()));

        // CollaborationSetupPlugin (Documents): Edit Mode, the Solr options, Save, leave edit mode
        sandbox.lock(137438953472L, 137438953472L, 0, false);
        assertTrue(IssueTypeObject.loadRemote(false, false).getInternalLock() != 0);
        sandbox.getIssueTypeObject().setCustomIcons(true);
        sandbox.getIssueTypeObject().setIconName("http://localhost:8983/solr");
        sandbox.getIssueTypeObject().save(false);
        sandbox.getIssueTypeObject().setCustomIcons(false);
        sandbox.unlock(137438953472L);
        assertEquals(0, IssueTypeObject.loadRemote(false, false).getInternalLock());
        assertTrue(sandbox.getIssueTypeObject().getCustomIcons());

        // WorkFlowPlugin: Edit Mode, then leaving it
        sandbox.lock(17180917760L, 17180917760L, 0, false);
        assertTrue(WorkFlowSetupObject.loadCurrent(false).getInternalLock() != 0);
        sandbox.unlockWorkFlows(false);
        assertEquals(0, WorkFlowSetupObject.loadCurrent(false).getInternalLock());

        // StyleSheetPanel: Edit Mode, New, then leaving edit mode with Yes
        sandbox.lock(562949953421312L, true);
        assertTrue(storedLock(new Sandbox.PersistentStyleSheetList()) != 0);
        sandbox.getStyleSheets().add(new StyleSheet("Late tasks"));
        sandbox.endEdit(true);
        assertEquals(0, storedLock(new Sandbox.PersistentStyleSheetList()));

        // SecurityPlugin: Edit Mode (the settings read locked), a value, then leaving edit mode with Yes
        sandbox.loadFlagged(0x400000000000L, true);
        sandbox.getSecuritySettings().setReminderDays(7);
        sandbox.getSecuritySettings().endEdit(true);
        sandbox.commitSecuritySettings();
        assertEquals(0, SecurityObject.loadCurrent(false).getInternalLock());

        // ProjectValidationRuleListPanel: New, Save, then leaving edit mode with Yes
        sandbox.getProjectValidationRules().add(new ProjectValidationRule("Needs manager"));
        sandbox.storeValidationRules(false);
        assertTrue(storedLock(new Sandbox.PersistentProjectValidationRuleList()) != 0);
        sandbox.storeValidationRules(true);
        sandbox.saveValidationRules();
        assertEquals(0, storedLock(new Sandbox.PersistentProjectValidationRuleList()));

        // ConfigItems.saveItems: the imported log preferences (item 39) and matrix lookups (item 37)
        sandbox.getAllLogPreferences().add(new LogPreference("Imported log", 2));
        MatrixLookup imported = MatrixLookup.createDefault();
        imported.label.setText("Imported rates");
        sandbox.getMatrixLookups().insertSorted(imported);
        ScalarArrayList items = new ScalarArrayList();
        items.addLong(39L);
        items.addLong(37L);
        ConfigItems.saveItems(new CFGLoadInfo(sandbox, items, 0L, null, null, null));
        assertTrue(items.isEmpty());
        assertEquals(0, storedLock(new PersistentParserLists()));

        Util.setClientMode(false);
        admin.logInAgain();
        assertEquals(7, admin.sandbox.getSecuritySettings().getReminderDays());
        assertNotNull(itemNamed(admin.sandbox.getProjectValidationRules(), "Needs manager"));
        assertNotNull(admin.sandbox.getLogPreferenceByName("Imported log"));
        assertNotNull(admin.sandbox.getMatrixLookup("Imported rates"));
        assertNotNull(admin.sandbox.getLogPreferenceByName("Hours log"));
        assertNotNull(itemNamed(admin.sandbox.getStyleSheets(), "Late tasks"));
        assertEquals("http://localhost:8983/solr", admin.sandbox.getIssueTypeObject().getIconName());
    }

    /** The first component of a page named so (the names the recorder uses). */
    static Component named(Container container, String name) {
        for (Component child : container.getComponents()) {
            if (name.equals(child.getName()))
                return child;
            Component found = child instanceof Container ? named((Container) child, name) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void setupPagesSaveInEditAndRedrawWhenLeftUnsaved() throws Throwable {
        Sandbox sandbox = admin.sandbox;
        Util.setClientMode(true);
        // SecurityPlugin: Save (the Save action, onDiscard) writes the settings and the edit goes on
        sandbox.getSecuritySettings().setMinLength(9);
        sandbox.getSecuritySettings().endEdit(false);
        assertEquals(9, SecurityObject.loadCurrent(false).getMinLength());
        assertEquals(9, sandbox.getSecuritySettings().getMinLength());

        // config import of the security item: locked for this user, then saved and released
        long locked = sandbox.lock(0x400000000000L, 0L);
        assertEquals(0x400000000000L, locked);
        assertTrue(sandbox.getSecurity().isLockedByCurrentUser());
        assertTrue(SecurityObject.loadCurrent(false).getInternalLock() != 0);
        sandbox.getSecurity().setHistorySize(4);
        sandbox.saveDepartments(true);
        SecurityObject stored = SecurityObject.loadCurrent(false);
        assertEquals(0, stored.getInternalLock());
        assertEquals(4, stored.getHistorySize());

        // System > Documents: Edit Mode, a typed address, then leaving edit mode with No
        CollaborationSetupPlugin page = new CollaborationSetupPlugin(new SetupComponent(), "ovrCollaboration");
        page.buildMenus();
        JTextField address = (JTextField) named(page, "tfSolrServerAddress");
        String shown = address.getText();
        page.onRemove();
        address.setText("http://localhost:1/typed");
        page.onEdited(true);
        page.onFinish();
        assertEquals(shown, address.getText());
        assertFalse(page.hasChanges());

        // config import of solution bundles (item 66): read locked, then released when the import stops
        sandbox.endSolutionEdit(true);
        sandbox.lockSolutionBundles(true, false);
        assertTrue(storedLock(new PersistentSolutionList()) != 0);
        sandbox.unlockPermissionRoles(false);
        assertEquals(0, storedLock(new PersistentSolutionList()));

        // the API's calendar list: lock, then unlock without saving
        sandbox.loadCategories(0x400L, 0x400L, 0, false);
        assertTrue(sandbox.getCalendarLock().isLockedByCurrentUser());
        assertTrue(storedLock(new Sandbox.PersistentWorkScheduleList()) != 0);
        sandbox.unlockCalendars(false);
        assertFalse(sandbox.getCalendarLock().isLockedByCurrentUser());
        assertEquals(0, storedLock(new Sandbox.PersistentWorkScheduleList()));

        // the Solutions page's collection dialog shows words, not keys
        assertEquals("Version", SolutionSetup.resources.getString("Version_data"));
        assertEquals("Name:", SolutionSetup.resources.getString("Name"));
    }

    /** A style sheet whose pairs override sheet A by B and B by A (StyleSheetOverrider) renders a cell and returns */
    @Test
    public void mutualStyleSheetOverridesRenderOnce() {
        StyleSheet a = new StyleSheet("A");
        a.setInternalId(-701L);
        StyleSheet b = new StyleSheet("B");
        b.setInternalId(-702L);
        StyleSheet both = new StyleSheet("Both");
        both.pairs.add(new StyleSheet.StylePair(a));
        both.pairs.add(new StyleSheet.StylePair(override(a, b)));
        both.pairs.add(new StyleSheet.StylePair(override(b, a)));
        java.util.Map<Long, StyleSheet> standIns = new java.util.HashMap<>();
        both.render(null, null, null, standIns);
        assertEquals(1, standIns.size());
    }

    static StyleSheetOverrider override(StyleSheet from, StyleSheet to) {
        StyleSheetOverrider o = new StyleSheetOverrider();
        o.fromSheetId = from.getInternalId();
        o.toSheetId = to.getInternalId();
        o.fromSheet = from;
        o.toSheet = to;
        return o;
    }
}

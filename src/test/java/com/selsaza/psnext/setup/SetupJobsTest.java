package com.selsaza.psnext.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.client.OnlineClientSession;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.DatedSlotListProvider;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import javax.swing.JComboBox;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.sysadmin.SysAdmin;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.Enigma;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.workflow.IssueWorkFlowItem;
import com.selsaza.psnext.workflow.WFActionCmdInfo;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PersistentTypeLists;
import com.selsaza.psnext.framework.PersistentSolutionList;
import com.selsaza.psnext.framework.ReOrganization;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.UserRoleTable;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleEditPanel;
import com.selsaza.psnext.framework.layout.PersistentWorkspaceList;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.framework.layout.WorkspaceDefinitionPanel;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.dbinterface.ViewDefinitionDlg;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.projectplanner.ProjectType;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.TriStateCheckBoxTree;
import com.selsaza.psnext.util.Util;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import com.selsaza.psnext.spreadsheet.GridDropTarget;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.spreadsheet.GridTransferHandler;
import com.selsaza.psnext.util.LocalizableString;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.CategoryGrid;
import com.selsaza.psnext.framework.customize.CustomCommandPanel;
import com.selsaza.psnext.framework.customize.ExternalCommandExtAction;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.framework.customize.UICommandInfo;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import com.selsaza.psnext.spreadsheet.GridDataModel;
import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The setup workspace's jobs as the administrator of a new domain does them, through the setup
 * pages' own save paths (edit mode takes the lock, leaving it writes the record to the server),
 * each checked after the client has logged in anew.
 */
public class SetupJobsTest {

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;

    @BeforeClass
    public static void logIn() throws Exception {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("setupjobs");
        // as the client's frame starts it: locks are taken for the logged-in session
        Util.setClientMode(true);
    }

    @After
    public void stayInClientMode() {
        Util.setClientMode(true);
    }

    /** Logs in anew (the client's frame is not shown in a test: client mode is off during the log-in). */
    static void restartClient() throws Exception {
        Util.setClientMode(false);
        admin.logInAgain();
        Util.setClientMode(true);
    }

    @Test
    public void calendarIsSavedAndReadInANewLogIn() throws Throwable {
        // a new domain's default calendar is the working week (5 days of 8 hours), not an empty one
        assertEquals(5 * 8 * 3600000L, WorkSchedule.getWeekTotal(admin.sandbox.getDefaultSchedule()));

        SetupComponent setup = new SetupComponent();
        WorkScheduleListPanel panel = new WorkScheduleListPanel(admin.sandbox, setup, "ovrCalendars");
        panel.onRemove();
        WorkSchedule night = new WorkSchedule(admin.sandbox.getTimeZone(), "Night shift");
        night.setDayHoursWithIds(admin.sandbox.getTimeZone(), 6, new int[] { 20, 23 }, new long[] { -1 });
        panel.getScheduleList().insertSorted(night);
        panel.onApply();

        restartClient();
        WorkSchedule kept = (WorkSchedule) admin.sandbox.getWorkScheduleList().getByName("Night shift");
        assertNotNull(kept);
        assertEquals(43 * 3600000L, WorkSchedule.getWeekTotal(kept));
        assertEquals("default", admin.sandbox.getDefaultSchedule().getName());

        // the calendar dialog: each day picked in a full week of the month shows its hours, the
        // weekend none
        admin.sandbox.loadObjects(256L, false);
        WorkScheduleEditPanel dialog = new WorkScheduleEditPanel(admin.sandbox, admin.sandbox.getDefaultSchedule());
        int workingDays = 0;
        for (int column = 0; column < 7; column++) {
            dialog.calendarPanel.getGrid().selectCell(1, column);
            dialog.refreshRangeFields();
            if (dialog.rangeStartFields[0].getText().length() > 0)
                workingDays++;
        }
        assertEquals(5, workingDays);
    }

    @Test
    public void aCalendarOfACollectionEditedOnItsPageIsRecordedAsChangedByTheCollection() throws Throwable {
        // the Calendars page's apply hands its edits (true deleted, false edited) to the sandbox; each
        // collection holding the calendar writes its changed-item record
        SetupComponent setup = new SetupComponent();
        WorkScheduleListPanel panel = new WorkScheduleListPanel(admin.sandbox, setup, "ovrCalendars");
        panel.onRemove();
        WorkSchedule calendar = admin.sandbox.getDefaultSchedule();
        SolutionBundle bundle = new SolutionBundle("Starter kit", "", admin.sandbox);
        bundle.getSolution().addReference(calendar);
        admin.sandbox.getSolutionBundles().add(bundle);
        panel.cache = new HashMap();
        panel.cache.put(calendar, Boolean.FALSE);
        panel.onApply();

        // the collection's changed items, read back from the database
        bundle.getSolution().loadChangedItems();
        assertTrue(bundle.getSolution().hasPendingChanges());
    }

    @Test
    public void calendarDayHoursTypedAreKeptWhenAnotherDayIsClicked() throws Throwable {
        // the calendar dialog: hours typed for a day are applied when the user clicks another day
        // (the grid tells its listeners of the click before the selection moves)
        admin.sandbox.loadObjects(256L, false);
        WorkScheduleEditPanel dialog = new WorkScheduleEditPanel(admin.sandbox, admin.sandbox.getDefaultSchedule());
        Grid grid = dialog.calendarPanel.getGrid();
        grid.setSize(300, 200);
        grid.doLayout();
        int day = 0;
        for (grid.selectCell(1, day), dialog.refreshRangeFields(); dialog.rangeStartFields[0].getText().length() == 0;) {
            grid.selectCell(1, ++day);
            dialog.refreshRangeFields();
        }
        dialog.rangeStartFields[0].setText("7:00 AM");
        Rectangle other = grid.getCellRect(2, day);
        Grid.CellPane pane = grid.getCellPane();
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK,
                other.x + 2, other.y + other.height / 2, 1, false, MouseEvent.BUTTON1));
        assertEquals(2, grid.getFocusRow());

        grid.selectCell(1, day);
        dialog.refreshRangeFields();
        assertEquals("7:00 AM", dialog.rangeStartFields[0].getText());
    }

    @Test
    public void timeTrackingSettingIsSavedAndTheLockReleased() throws Throwable {
        // the time tracking page: edit mode reads the settings locked, leaving it with "yes" saves them
        admin.sandbox.loadObjects(256L, true);
        TimeTrackingObject settings = admin.sandbox.getTimeTracking();
        assertTrue(settings.isLockedByCurrentUser());
        settings.setHideDailyPlanHours(true);
        admin.sandbox.commitTimeTracking(true, false);

        restartClient();
        admin.sandbox.loadObjects(256L, false);
        assertTrue(admin.sandbox.getTimeTracking().getHideDailyPlanHours());
        // released: this session can lock the settings again, and leaving without saving frees them
        admin.sandbox.loadObjects(256L, true);
        admin.sandbox.unlockObjects(256L);
        assertEquals(0L, admin.sandbox.getTimeTracking().getInternalLock());
    }

    @Test
    public void formulaFieldJoinsThePlannerFieldList() throws Throwable {
        FieldListProvider tasks = admin.sandbox.getSampleTask();
        ExpressionField formula = new ExpressionField(admin.sandbox, tasks.getFieldDataProviderId(), tasks.nextFieldId(),
                FieldDefinitionGrid.FORMULA, FieldDataOperator.getDefault());
        formula.setDefaultText("Double duration");
        assertTrue(formula.tryParse(admin.sandbox, tasks, "Duration * 2"));
        ((com.selsaza.psnext.fieldengine.DefaultFieldListProvider) tasks).addField(formula);
        // the fields page's save (DefineFieldsPanel.applyChanges)
        admin.sandbox.save(true);

        restartClient();
        com.selsaza.psnext.fieldengine.Field kept = admin.sandbox.getSampleTask().getFieldByName("Double duration");
        assertTrue(kept instanceof ExpressionField);
        assertEquals("Duration * 2", ((ExpressionField) kept).getExpressionText(admin.sandbox));
    }

    @Test
    public void aUserFieldsDataTypeAndKindPickedOnTheFieldsPageAreKeptAfterARestart() throws Throwable {
        // System > Fields, Edit Mode, the User Fields tab of the tasks, New > New User Field (String, Normal)
        DefineFieldsPanel panel = new DefineFieldsPanel(admin.sandbox, new SetupComponent());
        panel.onRemove();
        panel.enterEditMode();
        FieldDefinitionGrid grid = null;
        for (Component tab : panel.tabbedPane.getComponents())
            if (tab instanceof FieldDefinitionGrid.FieldDefinitionTab && "User_Fields".equals(((FieldDefinitionGrid.FieldDefinitionTab) tab).grid.prefs.name))
                grid = ((FieldDefinitionGrid.FieldDefinitionTab) tab).grid;
        DefaultFieldListProvider tasks = (DefaultFieldListProvider) admin.sandbox.getSampleTask();
        grid.addField(tasks.createUserField(admin.sandbox, "Girder log"));
        int row = grid.getCurrentRow(), typeColumn = -1, kindColumn = -1;
        for (int column = 0; column < grid.prefs.columnCount(); column++) {
            if (grid.prefs.getColumn(column).columnId == FieldDefinitionGrid.COL_DATA_TYPE)
                typeColumn = column;
            if (grid.prefs.getColumn(column).columnId == FieldDefinitionGrid.COL_KIND)
                kindColumn = column;
        }
        // Data Type: Duration, picked from the cell's list; Kind: Dated
        JComboBox types = ((GridCellComboBoxEditor) grid.getCellEditor(row, typeColumn, grid.getDataModel().getCellValue(row, typeColumn))).getComboBox();
        Object duration = null;
        for (int i = 0; i < types.getItemCount(); i++)
            if (((FieldData.Wrapper) types.getItemAt(i)).getOwner() instanceof FieldDurationData)
                duration = types.getItemAt(i);
        assertTrue(grid.getDataModel().setCellValue(duration, row, typeColumn));
        assertTrue(grid.getDataModel().setCellValue(FieldDefinitionGrid.getDistributionNames()[2], row, kindColumn));
        // Save
        panel.onDiscard();

        restartClient();
        Field kept = admin.sandbox.getSampleTask().getFieldByName("Girder log");
        assertTrue(kept instanceof DatedSlotListProvider);
        assertTrue(kept.getFieldData() instanceof FieldDurationData);
    }

    @Test
    public void aFormulaNamingATotalIsKeptWithTheTotalsShownName() throws Throwable {
        // the totals are named in the field list by their bundle text, as the built-in fields are
        FieldListProvider tasks = admin.sandbox.getSampleTask();
        assertEquals("Tot Labor Effort", tasks.getFieldById(65).getName());
        ExpressionField formula = new ExpressionField(admin.sandbox, tasks.getFieldDataProviderId(), tasks.nextFieldId(),
                FieldDefinitionGrid.FORMULA, FieldDataOperator.getDefault());
        formula.setDefaultText("Double effort");
        assertTrue(formula.tryParse(admin.sandbox, tasks, "Tot Labor Effort * 2"));
        ((com.selsaza.psnext.fieldengine.DefaultFieldListProvider) tasks).addField(formula);
        admin.sandbox.save(true);

        restartClient();
        Field kept = admin.sandbox.getSampleTask().getFieldByName("Double effort");
        assertEquals("Tot Labor Effort * 2", ((ExpressionField) kept).getExpressionText(admin.sandbox));
        // the built-in totals are not kept with the defined formulas: the list holds each once
        int totals = 0;
        for (com.selsaza.psnext.util.ExtIterator it = admin.sandbox.getSampleTask().getFields(); it.hasNext();)
            if (((Field) it.next()).getFieldId() == 65)
                totals++;
        assertEquals(1, totals);
    }

    @Test
    public void namesGivenInALanguageAreKeptByTheLocalizeDialogsOk() throws Throwable {
        // the localize dialog: its snapshot, a user role and the calendar named in French, then OK
        // saves each item id edited (commitLocks) and releases the rest
        admin.sandbox.updateLocks(0x800000400L, 2L, 0L, true);
        firstName(admin.sandbox.getUserRoles().getItemList(), 0x800000000L).setOverride("fr", "Article");
        firstName(admin.sandbox.getCalendars(), 0x400L).setOverride("fr", "Normal");
        admin.sandbox.unlockItems(0x800000000L);
        admin.sandbox.unlockItems(0x400L);
        admin.sandbox.updateLocks(0x800000400L, 0L, 2L, true);

        restartClient();
        assertEquals("Article", firstName(admin.sandbox.getUserRoles().getItemList(), 0x800000000L).getOverride("fr"));
        assertEquals("Normal", firstName(admin.sandbox.getCalendars(), 0x400L).getOverride("fr"));
    }

    @Test
    public void aNameGivenInALanguageIsDroppedByTheLocalizeDialogsCancel() throws Throwable {
        // the localize dialog: the calendar's cell edited (its items locked), then Cancel releases
        // them and reads them again
        admin.sandbox.setItemLocks(0x400L, true);
        firstName(admin.sandbox.getCalendars(), 0x400L).setOverride("fr", "Ordinaire");
        admin.sandbox.setItemLocks(0x400L, false);
        assertFalse("Ordinaire".equals(firstName(admin.sandbox.getCalendars(), 0x400L).getOverride("fr")));
    }

    @Test
    public void collectionsAndCostDataNamedInALanguageAreKeptByTheLocalizeDialogsOk() throws Throwable {
        // a collection (Solutions page) and a cost category (Cost Item page) as their pages save them
        PersistentSolutionList record = admin.sandbox.getParticipantSetup();
        assertTrue(record.loadRemote(true, true));
        record.getItemList().add(new SolutionBundle("Starter kit", "", admin.sandbox));
        record.saveRemote(true);
        com.selsaza.psnext.costmgr.CostCategory travel = new com.selsaza.psnext.costmgr.CostCategory(admin.sandbox);
        travel.setInternalId(com.selsaza.psnext.client.Client.nextInternalId());
        travel.setDBstate(2);
        admin.sandbox.addCategory(travel, false);
        travel.setName("Travel");
        HashMap<Object, Boolean> states = new HashMap<Object, Boolean>();
        states.put(travel, false);
        admin.sandbox.publishChanges(com.selsaza.psnext.costmgr.CostCategory.class, states);
        restartClient();

        // the dialog's kinds: collections 0x0040000000000000, cost data 0x2 (their lists as it collects them;
        // the client holds the collections' record once they are read)
        NamedItemList bundles = admin.sandbox.getSolutionBundles();
        admin.sandbox.updateLocks(0x0040000000000002L, 2L, 0L, true);
        firstName(bundles, 0x0040000000000000L).setOverride("fr", "Kit de base");
        firstName(admin.sandbox.getCostItemCategories(), 2L).setOverride("fr", "Voyage");
        admin.sandbox.unlockItems(0x0040000000000000L);
        admin.sandbox.unlockItems(2L);
        admin.sandbox.updateLocks(0x0040000000000002L, 0L, 2L, true);

        restartClient();
        // the dialog opened again reads its kinds anew
        bundles = admin.sandbox.getSolutionBundles();
        admin.sandbox.updateLocks(0x0040000000000002L, 2L, 0L, true);
        assertEquals("Kit de base", firstName(bundles, 0x0040000000000000L).getOverride("fr"));
        assertEquals("Voyage", firstName(admin.sandbox.getCostItemCategories(), 2L).getOverride("fr"));
    }

    @Test
    public void theLocalizeDialogListsTheEmailsBeforeTheEmailPageIsOpened() throws Throwable {
        // a batch e-mail saved on the e-mail page; in a new log-in the dialog collects the sandbox's
        // e-mail items (getEmailItems) with no e-mail page opened
        admin.sandbox.loadItem(17179869184L, true);
        EmailSetupObject.addBatchAsgnSumDueDefault(admin.sandbox, admin.sandbox.getEmailSetup());
        admin.sandbox.applyChanges(false);
        admin.sandbox.loadItem(17179869184L, false);

        restartClient();
        List<LocalizableItem> items = new ArrayList<LocalizableItem>();
        admin.sandbox.getEmailItems().getLocalizableItems(null, 0x400000000L, "", items);
        assertFalse(items.isEmpty());
    }

    @Test
    public void anEmailsNameAndSubjectGivenInALanguageAreKeptByTheLocalizeDialogsOk() throws Throwable {
        admin.sandbox.loadItem(17179869184L, true);
        EmailSetupObject.addBatchAsgnSumDueDefault(admin.sandbox, admin.sandbox.getEmailSetup());
        admin.sandbox.applyChanges(false);
        admin.sandbox.loadItem(17179869184L, false);
        restartClient();

        // the dialog's rows of the first e-mail: its name, then its subject
        admin.sandbox.updateLocks(0x400000000L, 2L, 0L, true);
        List<LocalizableItem> items = new ArrayList<LocalizableItem>();
        admin.sandbox.getEmailItems().getLocalizableItems(null, 0x400000000L, "", items);
        items.get(0).getLocalizableString().setOverride("fr", "Resume hebdo");
        items.get(1).getLocalizableString().setOverride("fr", "Taches a rendre");
        admin.sandbox.unlockItems(0x400000000L);
        admin.sandbox.updateLocks(0x400000000L, 0L, 2L, true);

        restartClient();
        items.clear();
        admin.sandbox.getEmailItems().getLocalizableItems(null, 0x400000000L, "", items);
        assertEquals("Resume hebdo", items.get(0).getLocalizableString().getOverride("fr"));
        assertEquals("Taches a rendre", items.get(1).getLocalizableString().getOverride("fr"));
    }

    @Test
    public void issueTemplatesSavedOnTheEmailPageAreReadInANewLogIn() throws Throwable {
        admin.sandbox.loadItem(17179869184L, true);
        // as the Template Lists' Issue dialog makes it: a name, a subject and an empty body
        EmailNamedItem template = new EmailNamedItem(new EmailItem(-1L, 17, null, new AccessControlList(), null,
                "Issue closed", false, new ExtForumPostDocument()), 17);
        template.setName("Issue Closed Note");
        admin.sandbox.getEmailSetup().addTemplateItem(17, template);
        admin.sandbox.applyChanges(false);
        admin.sandbox.loadItem(17179869184L, false);

        restartClient();
        assertTrue(EmailSetupObject.templateEmailExists(admin.sandbox.getEmailSetup().getFdpTemplateList(17), "Issue Closed Note", -1));
    }

    /** The localizable name of a setup list's first item, as the localize dialog lists it. */
    private static LocalizableString firstName(NamedItemList list, long id) {
        List<LocalizableItem> items = new ArrayList<LocalizableItem>();
        list.getLocalizableItems(null, id, "", items);
        return items.get(0).getLocalizableString();
    }

    /**
     * System > Workspaces, Edit Mode: the Permitted page takes a choice (its lists unlocked, as the
     * Basics fields are), and leaving edit mode writes it; a new log-in reads it again.
     */
    @Test
    public void aWorkspacesPermittedTypesAreChosenInEditModeAndKept() throws Throwable {
        WorkspaceSetup page = new WorkspaceSetup(admin.sandbox, new SetupComponent(), "ovrWorkspaces");
        page.buildMenus();
        // Edit Mode, as SetupComponent.toggleEditMode enters it
        page.onRemove();
        page.setChanged(false);
        page.enterEditMode();
        page.setPending(true);
        Workspace collaboration = admin.sandbox.getWorkspaceList().findById(64L);
        WorkspaceDefinitionPanel definition = (WorkspaceDefinitionPanel) SetupRulesTest.field(page, "definitionPanel");
        definition.loadWorkspace(collaboration);
        // the issue types Standard and Topic: Topic is unchecked, Standard alone stays allowed
        TriStateCheckBoxTree types = definition.allowedPanel.typesPanel.tree;
        types.togglePath(types.getPathForRow(1));
        page.onApply();

        restartClient();
        Workspace kept = admin.sandbox.getWorkspaceList().findById(64L);
        assertTrue(kept.hasFlag(3));
        assertEquals(Arrays.asList(Workspace.toKey(admin.sandbox.getSettableTypes(17).get(0))), new ArrayList<Object>(kept.itemKeys));
    }

    /**
     * System > Documents, Edit Mode, "Use Solr for doc searches" ticked with its address and saved;
     * then only the address typed anew: the page has a change to save, Save writes it, and a new
     * log-in reads it.
     */
    @Test
    public void aSolrAddressTypedAloneIsSavedAndReadInANewLogIn() throws Throwable {
        CollaborationSetupPlugin page = new CollaborationSetupPlugin(new SetupComponent(), "ovrCollaboration");
        // shown as SetupComponent shows a page, then Edit Mode as toggleEditMode enters it
        page.buildMenus();
        page.refresh();
        page.onRemove();
        page.onEdited(false);
        page.setChanged(false);
        page.enterEditMode();
        JTextField address = (JTextField) SetupRulesTest.field(page, "serverAddressField");
        try {
            ((AbstractButton) SetupRulesTest.field(page, "useSolrCheck")).doClick();
            address.setText("http://localhost:18984/solr");
            page.onDiscard();
            page.onEdited(false);

            address.setText("http://localhost:18985/solr");
            assertTrue(page.hasChanges());
            page.onDiscard();
            page.onEdited(false);
            page.onFinish();
            assertEquals("http://localhost:18985/solr", address.getText());

            restartClient();
            assertEquals("http://localhost:18985/solr", admin.sandbox.getIssueTypeObject().getIconName());
        } finally {
            // the domain's other documents go without Solr
            admin.sandbox.lock(137438953472L, 137438953472L, 0, false);
            admin.sandbox.getIssueTypeObject().setCustomIcons(false);
            admin.sandbox.getIssueTypeObject().save(false);
            admin.sandbox.unlock(137438953472L);
        }
    }

    @Test
    public void workspaceAndRoleGiveTheirUserTheTab() throws Throwable {
        long workspacesFlag = new PersistentWorkspaceList().getFlag();
        // the workspace page: edit mode locks the workspaces, leaving it saves them
        admin.sandbox.lockItems(workspacesFlag);
        Workspace scheduling = new Workspace("Scheduling", 4L);
        scheduling.setInternalId(-1L);
        admin.sandbox.getWorkspaceList().addWorkspace(scheduling);
        admin.sandbox.getWorkspaceSet().saveRemote(true);

        // the user roles page: a role whose menu holds the new workspace
        admin.sandbox.getUserRoles().loadRemote(true, false);
        UserRoleObject role = new UserRoleObject(Client.nextInternalId(), "Schedulers");
        role.addWorkspace(scheduling, -1);
        admin.sandbox.getUserRoleList().add(role);
        admin.sandbox.getUserRoles().saveRemote(true);

        restartClient();
        UserRoleObject kept = admin.sandbox.getUserRoleByName("Schedulers");
        assertNotNull(kept);
        admin.getUser().setUserRole(kept);
        assertEquals(1, kept.getResolvedMenuItems().size());
        assertEquals("Scheduling", ((Workspace) kept.getResolvedMenuItems().get(0)).getName());
        // a user of the role gets the workspace's tab, not the other workspaces' (the administrator
        // keeps his Users and System tabs)
        List<Long> tabs = createTabs();
        assertEquals(4L, tabs.get(0).longValue());
        assertFalse(tabs.toString(), tabs.contains(1L) || tabs.contains(8L) || tabs.contains(16L));
    }

    @Test
    public void rolesEditedOnTheRolesPageAreWritten() throws Throwable {
        // the roles page's Save (UserRolesPlugin.onDiscard): the role list, then each changed role's
        // own row; a built-in role of a new domain and a new role have no row yet
        admin.sandbox.getUserRoles().loadRemote(true, false);
        UserRoleObject builtIn = admin.sandbox.getUserRoleByName("Team Member");
        builtIn.setDescription("Works on tasks");
        builtIn.markChanged();
        UserRoleObject added = new UserRoleObject(Client.nextInternalId(), "Reviewers");
        added.markChanged();
        admin.sandbox.getUserRoleList().add(added);
        HashMap changed = new HashMap();
        changed.put(builtIn, Boolean.FALSE);
        changed.put(added, Boolean.FALSE);
        admin.sandbox.getUserRoles().saveRemote(true);
        admin.sandbox.commitChanges(UserRoleObject.class, changed);

        // written once, the rows are updated by the next save
        admin.sandbox.getUserRoles().loadRemote(true, false);
        added = admin.sandbox.getUserRoleByName("Reviewers");
        added.setDescription("Reviews the plans");
        added.markChanged();
        changed.clear();
        changed.put(added, Boolean.FALSE);
        admin.sandbox.getUserRoles().saveRemote(true);
        admin.sandbox.commitChanges(UserRoleObject.class, changed);

        assertEquals("Team Member", roleRow(builtIn.getInternalId()).getName());
        assertEquals("Reviewers", roleRow(added.getInternalId()).getName());

        restartClient();
        assertEquals("Works on tasks", admin.sandbox.getUserRoleByName("Team Member").getDescription());
        assertEquals("Reviews the plans", admin.sandbox.getUserRoleByName("Reviewers").getDescription());
    }

    @Test
    public void workspaceOfARoleIsATabForEachUserOfTheRole() throws Throwable {
        long workspacesFlag = new PersistentWorkspaceList().getFlag();
        admin.sandbox.lockItems(workspacesFlag);
        Workspace dispatch = new Workspace("Dispatch", 4L);
        dispatch.setInternalId(-1L);
        admin.sandbox.getWorkspaceList().addWorkspace(dispatch);
        admin.sandbox.getWorkspaceSet().saveRemote(true);
        admin.sandbox.getUserRoles().loadRemote(true, false);
        UserRoleObject role = new UserRoleObject(Client.nextInternalId(), "Dispatchers");
        role.addWorkspace(dispatch, -1);
        role.markChanged();
        admin.sandbox.getUserRoleList().add(role);
        HashMap changed = new HashMap();
        changed.put(role, Boolean.FALSE);
        admin.sandbox.getUserRoles().saveRemote(true);
        admin.sandbox.commitChanges(UserRoleObject.class, changed);

        // two users of the role, each logging in on his own client with the password set for him (the
        // domain checks passwords itself and holds an allocation)
        URL url = new URL(admin.url);
        String domain = url.getHost() + "." + url.getPort() + ".psnext";
        try (FileWriter out = new FileWriter(new File(PSServlet.getConfigPath()), true)) {
            out.write("EnableAuxUserPasswords." + domain + "=true\n");
            out.write("EnableAuxUserPasswordAuthentication." + domain + "=true\n");
        }
        PSServlet.refreshDomainConfigObject(domain, null, false);
        PSServlet.getConfigData(domain).getLicenseAllocation().setTokens(100);
        restartClient();
        for (String loginId : new String[] { "ddavis", "eevans" })
            addUser(loginId, "Dispatchers");
        for (String loginId : new String[] { "ddavis", "eevans" }) {
            Client client = logIn(loginId);
            assertEquals(loginId, Client.getUser().getLoginID());
            List<Long> tabs = createTabs(client);
            assertEquals(tabs.toString(), Arrays.asList(4L), tabs);
            assertEquals("Dispatch", Client.getUser().getUserRole().getResolvedMenuItems().get(0).toString());
        }
        restartClient();
    }

    /** The row of the role in the roles table. */
    static UserRoleObject roleRow(long internalId) throws Throwable {
        String where = "WHERE " + UserRoleTable.internalIdColumn.getFullName(Client.getDBReqHeader().getMetaData()) + " = " + internalId;
        ServletConnection select = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(),
                UserRoleObject.class.getName(), where, false, null);
        UserRoleObject row = (UserRoleObject) PersistentObject.getNextRemoteRecord(select);
        PersistentObject.endRemoteSelect(select);
        assertNotNull(row);
        return row;
    }

    /** A user of the role, as the Users grid's blank row makes and saves one. */
    static void addUser(String loginId, String roleName) throws Throwable {
        new SysAdmin();
        SysAdmin.refreshLicenseInfo();
        User user = new User((Organization) admin.sandbox.getOrganizationRoot());
        user.setDBstate(2);
        admin.sandbox.registerUser(user, true);
        new User.LoginIDField(admin.sandbox).putData(admin.sandbox, user, new FieldStringData(admin.sandbox, loginId), (Slot) null, (FieldContext) null);
        new User.LastNameField(admin.sandbox).putData(admin.sandbox, user, new FieldStringData(admin.sandbox, loginId), (Slot) null, (FieldContext) null);
        new User.RoleField(admin.sandbox).putData(admin.sandbox, user, new FieldStringData(admin.sandbox, roleName), (Slot) null, (FieldContext) null);
        assertTrue(UserProcessor.saveUserInteractive(user, false));
        user.resetPassword(Util.encryptPassword(loginId + "-pw", user), false);
        user.setDBstate(3);
        UserProcessor.saveUserRemote(Client.getDBReqHeader(), Client.getSessionData(), user);
    }

    /** The user's log-in on a client of his own, past the licence check (what a passed check leaves). */
    static Client logIn(String loginId) throws Exception {
        Util.setClientMode(false);
        StaticContainer.createExclusiveContainer();
        Client client = new Client(null, null, false);
        OnlineClientSession session = new OnlineClientSession(new Client.StatusUI(), null, new URL(admin.url), false,
                loginId, Enigma.encryptString(loginId + "-pw").toCharArray(), null, false) {
            @Override
            public boolean performLogin() {
                return true;
            }
        };
        client.setSession(session);
        assertTrue(session.runLoginLoop());
        Util.setClientMode(true);
        return client;
    }

    @Test
    public void configurationIsExportedAndReadBack() throws Throwable {
        Util.setCurrentSandbox(admin.sandbox);
        WorkSchedule early = new WorkSchedule(admin.sandbox.getTimeZone(), "Early shift");
        admin.sandbox.getWorkScheduleList().insertSorted(early);
        admin.sandbox.endWorkScheduleEdit(true);

        // File > Save As... with the calendars chosen (config item 140)
        BitSet calendars = new BitSet();
        calendars.set(140);
        File file = File.createTempFile("setup", ".cfg");
        new ConfigItems(calendars).writeFile(file.getPath());

        // File > Open... reads the file into the tree of items to import
        ConfigItems read = new ConfigItems(file.getPath());
        assertFalse(read.isLoaded());
        List<String> names = new ArrayList<String>();
        for (Enumeration e = ((DefaultMutableTreeNode) read.getTree().getModel().getRoot()).preorderEnumeration(); e.hasMoreElements();) {
            Object data = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            if (data instanceof ConfigItemsTree.NodeData && ((ConfigItemsTree.NodeData) data).getItem() instanceof WorkSchedule)
                names.add(((WorkSchedule) ((ConfigItemsTree.NodeData) data).getItem()).getName());
        }
        assertTrue(names.toString(), names.contains("Early shift"));
        // the workspaces opened afterwards still find the client's sandbox
        assertSame(admin.sandbox, Util.getSandbox());
    }

    @Test
    public void aFileThatHoldsNoConfigurationIsRefusedInWords() throws Throwable {
        // File > Open XML on an empty .cfg file: the load fails and its error says so in a sentence
        Util.setCurrentSandbox(admin.sandbox);
        ConfigItems read = new ConfigItems(File.createTempFile("empty", ".cfg").getPath());
        assertTrue(read.isLoaded());
        java.lang.reflect.Field message = ConfigItems.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("The file you selected does not hold a configuration.", message.get(read));
    }

    @Test
    public void theImportTreeListsEachKindOnce() throws Throwable {
        // File > Save As XML with e-mail, corporate sets, workspaces and user roles, then Open XML
        Util.setCurrentSandbox(admin.sandbox);
        BitSet kinds = new BitSet();
        kinds.set(25);
        kinds.set(128);
        kinds.set(145);
        kinds.set(147);
        File file = File.createTempFile("setup", ".cfg");
        new ConfigItems(kinds).writeFile(file.getPath());
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) new ConfigItems(file.getPath()).getTree().getModel().getRoot();
        List<String> names = new ArrayList<String>();
        for (Enumeration e = root.children(); e.hasMoreElements();)
            names.add(e.nextElement().toString());
        assertTrue(names.toString(), names.contains("Email") && names.contains("User Roles"));
        assertEquals(names.toString(), new java.util.HashSet<String>(names).size(), names.size());
    }

    @Test
    public void theWholeConfigurationIsExportedWhenTheDomainHasACustomView() throws Throwable {
        // File > Save As XML of every item once System > View Definitions holds a view: the file
        // holds the items after the fields too (the user roles), read back by File > Open XML
        Util.setCurrentSandbox(admin.sandbox);
        ViewDefinition definition = ViewDefinition.create(2, "CfgNotes", new ArrayList());
        definition.setName("Cfg Notes");
        definition.refreshIds();
        admin.sandbox.getViewDefinitionList().addDefinition(definition);
        assertNotNull(admin.sandbox.getViewProvider((int) definition.getInternalId()));
        admin.sandbox.getViewManager().refresh();
        BitSet all = new BitSet();
        all.set(0, 200);
        File file = File.createTempFile("setup", ".cfg");
        new ConfigItems(all).writeFile(file.getPath());
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) new ConfigItems(file.getPath()).getTree().getModel().getRoot();
        List<String> names = new ArrayList<String>();
        for (Enumeration e = root.children(); e.hasMoreElements();)
            names.add(e.nextElement().toString());
        assertTrue(names.toString(), names.contains("User Roles"));
    }

    @Test
    public void theSharedFieldAttributesAreExportedAndReadBack() throws Throwable {
        // System > Fields > Fields Properties: an icon map, an ACL, a field set and a pick list made
        // there are written by File > Save As XML (config items 88 to 91) and listed by Open XML
        Util.setCurrentSandbox(admin.sandbox);
        List<String> made = new ArrayList<String>();
        for (NamedItemList list : new NamedItemList[] {admin.sandbox.getStatusIconMapList(),
                admin.sandbox.getFieldACLList(), admin.sandbox.getFieldSetList(), admin.sandbox.getPickListCollection()}) {
            com.selsaza.psnext.util.MutableNamedItem item = ((com.selsaza.psnext.util.EditableNamedItemList) list).createItem(admin.sandbox, null);
            item.setName("Cfg " + made.size());
            list.insertSorted(item);
            made.add(item.getName());
        }
        BitSet all = new BitSet();
        all.set(0, 200);
        File file = File.createTempFile("fields", ".cfg");
        new ConfigItems(all).writeFile(file.getPath());
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) new ConfigItems(file.getPath()).getTree().getModel().getRoot();
        List<String> names = new ArrayList<String>();
        for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();)
            names.add(e.nextElement().toString());
        assertTrue(names.toString(), names.containsAll(made));
    }

    @Test
    public void organizationsAreAddedInATreeAndReadBack() throws Throwable {
        // the organizations page (OrganizationDefinitionPlugin, whose grids need a display): design
        // mode locks the tree and edits a copy of it; saving writes the copy's nodes to the server
        admin.sandbox.lockOrganizations(true);
        BasicHierarchicalCategory root = admin.sandbox.getOrgRoot().copyTree(null, true);
        root.setParentId(-1L);
        root.setDBStateRecursive(1, true);
        // Insert after on the top organization adds its first child, on a child a sibling
        BasicHierarchicalCategory research = root.insertChild(admin.sandbox, "Research");
        BasicHierarchicalCategory sales = research.insertNewAfterSelf(admin.sandbox, Client.getNewIds(1));
        sales.setName("Sales");
        sales.insertChild(admin.sandbox, "Field sales");
        research.setName("Research and development");
        root.setDBStateRecursive(3, true);
        LinkedNodeList triaged = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, triaged, true);
        admin.sandbox.saveOrganizations(triaged, new LinkedNodeList());
        admin.sandbox.unlockOrganizations(false);

        restartClient();
        BasicHierarchicalCategory kept = admin.sandbox.getOrgRoot();
        assertNotNull(kept.getChildList().toString(), childNamed(kept, "Research and development"));
        assertNotNull(childNamed(childNamed(kept, "Sales"), "Field sales"));
    }

    @Test
    public void organizationIndentedUnderItsSiblingIsKept() throws Throwable {
        // the organizations page's Indent (CategoryTreeDefinitionPlugin) on the second of two
        // organizations: it goes under the first, which stays under the top organization
        admin.sandbox.lockOrganizations(true);
        BasicHierarchicalCategory root = admin.sandbox.getOrgRoot().copyTree(null, true);
        root.setParentId(-1L);
        root.setDBStateRecursive(1, true);
        BasicHierarchicalCategory design = root.insertChild(admin.sandbox, "Design");
        BasicHierarchicalCategory build = design.insertNewAfterSelf(admin.sandbox, Client.getNewIds(1));
        build.setName("Build");
        assertTrue(build.demoteToPreviousSibling());
        assertSame(design, build.getParentCategory());
        assertSame(root, design.getParentCategory());
        root.setDBStateRecursive(3, true);
        LinkedNodeList triaged = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, triaged, true);
        admin.sandbox.saveOrganizations(triaged, new LinkedNodeList());
        admin.sandbox.unlockOrganizations(false);

        restartClient();
        assertNotNull(childNamed(childNamed(admin.sandbox.getOrgRoot(), "Design"), "Build"));
    }

    @Test
    public void approvalTriggersAreEditedInEditModeAndKeepTheirSummary() throws Throwable {
        // Time Tracking > Approval Triggers (FieldUpdaterPanel): its grid takes edits while the page
        // is in edit mode, also after a row has been added, and not in view mode
        admin.sandbox.loadObjects(256L, true);
        TimeTrackingObject settings = admin.sandbox.getTimeTracking();
        TimeTrackingPanel page = new TimeTrackingPanel(admin.sandbox, new SetupComponent(), "ovrTimeTracking");
        FieldUpdaterPanel triggers = new FieldUpdaterPanel();
        triggers.initialize(admin.sandbox, page, settings.getFieldUpdaters());
        triggers.setFieldUpdaters(settings.getFieldUpdaters());
        triggers.installActions(null, null, null, null, null);
        page.setChanged(false);
        triggers.insertUpdater();
        triggers.setDirty(true);
        triggers.updateActionStates();
        assertTrue(triggers.grid.isEnabled());
        page.setChanged(true);
        triggers.updateActionStates();
        assertFalse(triggers.grid.isEnabled());

        // the row's summary operator is written and read back as the same operator
        FieldUpdater trigger = (FieldUpdater) settings.getFieldUpdaters().get(0);
        trigger.operator = FieldDataOperator.getMinOperator();
        admin.sandbox.commitTimeTracking(true, false);
        restartClient();
        admin.sandbox.loadObjects(256L, false);
        FieldUpdater kept = (FieldUpdater) admin.sandbox.getTimeTracking().getFieldUpdaters().get(0);
        assertEquals(FieldDataOperator.getMinOperator(), kept.operator);
        // its fields are the sandbox's, shown by their names
        assertEquals(trigger.sourceField.toString(), kept.sourceField.toString());
    }

    @Test
    public void timeEntryRulesShowTheBasisAndTypeTheRuleDialogChose() {
        // Time Tracking > Time Entry Rules: the rule dialog keeps its Rule Basis as the rule's
        // enforcement and its Rule type as the source (the evaluation enforces a rule of source 1);
        // the rules grid shows each under its own column
        TimeTrackingPanel page = new TimeTrackingPanel(admin.sandbox, new SetupComponent(), "ovrTimeTracking");
        page.buildMenus();
        TimeRuleItem enforced = new TimeRuleItem("MinFourPerDay", "");
        enforced.setSource(1);
        page.timeEntryRules.add(enforced);
        int row = page.timeEntryRules.size() - 1;
        GridDataModel rules = TimeTrackingPanel.getRulesGrid(page).getDataModel();
        assertEquals("Rule Values", rules.getCellValue(row, 2));
        assertEquals("Enforced", rules.getCellValue(row, 3));
    }

    @Test
    public void overviewAlertCheckKeepsItsEditWhenTheTabIsShownAgain() throws Throwable {
        // Time Tracking > Overview Contents in Edit Mode: a check the user changes keeps its state
        // when the tab is shown again after another tab, so Save writes what the user chose
        TimeTrackingPanel page = new TimeTrackingPanel(admin.sandbox, new SetupComponent(), "ovrTimeTracking");
        page.buildMenus();
        // Edit Mode, as SetupComponent.toggleEditMode enters it
        page.onRemove();
        page.onEdited(false);
        page.setChanged(false);
        page.enterEditMode();
        page.selectTab(5);
        AbstractButton issueAlerts = (AbstractButton) componentNamed(page, "chkShowAlertsForIssues");
        boolean shown = issueAlerts.isSelected();
        issueAlerts.doClick();
        page.selectTab(4);
        page.selectTab(5);
        assertEquals(!shown, issueAlerts.isSelected());
        page.onFinish();
    }

    private static Component componentNamed(java.awt.Container parent, String name) {
        for (Component child : parent.getComponents()) {
            if (name.equals(child.getName()))
                return child;
            if (child instanceof java.awt.Container) {
                Component found = componentNamed((java.awt.Container) child, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void workFlowFieldUpdatersAreBoundToTheFieldsInANewLogIn() throws Throwable {
        // Work Flows > a workflow's Initial Commands > Set Field Values (FieldUpdaterDlg): the
        // updater's fields are written by name and bound to the sandbox's fields when read again
        admin.sandbox.lock(17180917760L, 17180917760L, 0, false);
        Field title = admin.sandbox.getFieldListProvider(17).getFieldByName("Title");
        FieldUpdater updater = new FieldUpdater();
        updater.targetField = title;
        updater.sourceField = title;
        List<FieldUpdater> updaters = new ArrayList<FieldUpdater>();
        updaters.add(updater);
        WFActionCmdInfo.MyFieldUpdaterItem item = new WFActionCmdInfo.MyFieldUpdaterItem();
        item.setUpdaters(updaters);
        IssueWorkFlowItem workFlow = new IssueWorkFlowItem();
        workFlow.setName("Updating flow");
        workFlow.getDefaultAction().getCommandList().add(new WFActionCmdInfo(2, item, null));
        admin.sandbox.getWorkFlowSetup().getItemList(17).add(workFlow);
        admin.sandbox.endWorkFlowsEdit(true);

        restartClient();
        admin.sandbox.loadObjects(0x100000L, false);
        WorkFlowItem kept = (WorkFlowItem) admin.sandbox.getWorkFlowSetup().getItemList(17).get(0);
        WFActionCmdInfo.MyFieldUpdaterItem command = null;
        for (WFActionCmdInfo info : kept.getDefaultAction().getCommandList())
            if (info.getCommandProvider() instanceof WFActionCmdInfo.MyFieldUpdaterItem)
                command = (WFActionCmdInfo.MyFieldUpdaterItem) info.getCommandProvider();
        assertEquals("Title", command.getSummary());
        FieldUpdater read = command.getUpdaters().get(0);
        assertSame(admin.sandbox.getFieldListProvider(17).getFieldByName("Title"), read.targetField);
    }

    @Test
    public void workFlowProjectCommandsAreOfferedUnderTheirOwnNames() {
        // Work Flows > Initial Commands > Project Command: the Name list shows the registered
        // project commands, each named from its action's bundle
        List<String> names = new ArrayList<String>();
        for (com.selsaza.psnext.framework.customize.ClientCommand command
                : com.selsaza.psnext.framework.customize.ClientCommands.getCommandsByProvider(1))
            names.add(command.getCommandName());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Save", "Publish", "Save All",
                "Save and Publish", "Activate Projects", "Save As", "New", "Insert Template", "Purge Project")));
    }

    @Test
    public void topOrganizationIsSavedOnItsOwn() throws Throwable {
        // the organizations page on a new domain's Entire Organization, which has no children: the
        // page's save checks the names of its locked working copy (the page's grids need a display,
        // so the copy is made and written here as its edit mode and applyChanges do); its Manager 1
        // is read in a new log-in
        restartClient();
        OrganizationDefinitionPlugin page = new OrganizationDefinitionPlugin(admin.sandbox, new SetupComponent(), "Organizations");
        admin.sandbox.lockOrganizations(true);
        Organization root = (Organization) admin.sandbox.getOrgRoot().copyTree(null, true);
        root.setParentId(-1L);
        root.setDBStateRecursive(1, true);
        page.setExplicitCategory(root);
        ReOrganization pending = (ReOrganization) admin.sandbox.getPendingOrgRoot().copyTree(null, false);
        pending.setParentId(-1L);
        pending.setDBStateRecursive(1, true);
        page.setPendingRoot(pending);
        root.setManager1Id(Client.getUser().getInternalID());
        root.setModified(true);
        assertTrue(page.validateNames());
        root.setDBStateRecursive(3, true);
        LinkedNodeList triaged = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, triaged, true);
        admin.sandbox.saveOrganizations(triaged, new LinkedNodeList());
        admin.sandbox.unlockOrganizations(false);

        restartClient();
        assertEquals(Client.getUser().getInternalID(), ((Organization) admin.sandbox.getOrgRoot()).getManager1Id());
    }

    @Test
    public void subOrganizationSavedOnThePageIsTheObjectLoadedItemsHold() throws Throwable {
        // a sub-organization as loaded items hold it (a request's organization); the page's save of
        // its working copy with Manager 1 set (written and merged into the sandbox's tree as
        // applyChanges does; the page's grids need a display) reaches that object, the tree whole
        admin.sandbox.lockOrganizations(true);
        BasicHierarchicalCategory copy = admin.sandbox.getOrgRoot().copyTree(null, true);
        copy.setParentId(-1L);
        copy.setDBStateRecursive(1, true);
        copy.insertChild(admin.sandbox, "East");
        copy.setDBStateRecursive(3, true);
        LinkedNodeList triaged = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(copy, triaged, true);
        admin.sandbox.saveOrganizations(triaged, new LinkedNodeList());
        admin.sandbox.unlockOrganizations(false);
        restartClient();
        Organization east = (Organization) childNamed(admin.sandbox.getOrgRoot(), "East");

        admin.sandbox.lockOrganizations(true);
        Organization root = (Organization) admin.sandbox.getOrgRoot().copyTree(null, true);
        root.setParentId(-1L);
        ((Organization) childNamed(root, "East")).setManager1Id(Client.getUser().getInternalID());
        root.setDBStateRecursive(3, true);
        triaged = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, triaged, true);
        admin.sandbox.saveOrganizations(triaged, new LinkedNodeList());
        BasicHierarchicalCategory.mergeIntoList(triaged, admin.sandbox.getOrgRoot(), false, admin.sandbox.getInactiveOrgRoot(), -1L, false);
        admin.sandbox.unlockOrganizations(false);

        assertSame(east, childNamed(admin.sandbox.getOrgRoot(), "East"));
        assertEquals(Client.getUser().getInternalID(), east.getManager1Id());
        int shown = 0;
        for (int i = 0; i < admin.sandbox.getOrgRoot().getChildCount(); i++)
            shown += admin.sandbox.getOrgRoot().getChildAt(i) == east ? 1 : 0;
        assertEquals(1, shown);
    }

    @Test
    public void siblingOrganizationsAreReadInTheOrderTheyWereAdded() throws Throwable {
        // "Eastern Region" added before "Western Region" under the top organization comes back
        // first when the client reads the tree (as at its log-in), as job classifications and
        // skills do, whatever the names
        admin.sandbox.lockOrganizations(true);
        BasicHierarchicalCategory root = admin.sandbox.getOrgRoot().copyTree(null, true);
        root.setParentId(-1L);
        root.setDBStateRecursive(1, true);
        root.insertChild(admin.sandbox, "Eastern Region");
        root.insertChild(admin.sandbox, "Western Region");
        root.setDBStateRecursive(3, true);
        LinkedNodeList triaged = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, triaged, true);
        admin.sandbox.saveOrganizations(triaged, new LinkedNodeList());
        admin.sandbox.unlockOrganizations(false);

        Organization kept = new Organization();
        kept.setSandbox(admin.sandbox);
        Organization.selectOrganizationBlobs(kept, -1L, true, null, Util.getCurrentTime());
        assertTrue(kept.getIndex(childNamed(kept, "Eastern Region")) < kept.getIndex(childNamed(kept, "Western Region")));
    }

    @Test
    public void folderPageCommandsServeInEditModeOnly() {
        // System > Portfolio Folders: Indent, Outdent, Insert and the others (their applyEnabled reads
        // canModifyGrid) are off until Edit Mode is on, and off again when it ends (SetupComponent.toggleEditMode)
        DefineFolderPortfoliosPanel page = new DefineFolderPortfoliosPanel(admin.sandbox, new SetupComponent(), "ovrPortfolioFolders");
        page.setChanged(false);
        assertTrue(page.canModifyGrid());
        page.setChanged(true);
        assertFalse(page.canModifyGrid());
        assertTrue(page.isReadOnly());
    }

    @Test
    public void folderPageKeepsItsSetPermissionsCommandThroughOnCreate() {
        // System > Portfolio Folders: onCreate after the actions are made, then the page's menus
        Assume.assumeFalse(headless);
        DefineFolderPortfoliosPanel page = new DefineFolderPortfoliosPanel(admin.sandbox, new SetupComponent(), "ovrPortfolioFolders");
        page.onCreate();
        page.buildMenus();
        javax.swing.JMenuItem item = ((javax.swing.JMenu) page.menuBar.getComponent(0)).getItem(2);
        assertEquals("PortfolioFolderPermissions", ((com.selsaza.psnext.util.ExtAction) item.getAction()).getResourceKey());
    }

    @Test
    public void skillsPageTakesTypingOnlyInEditModeAndKeepsItsRows() throws Throwable {
        // System > Skills shown as SetupComponent shows a page: before Edit Mode the blank row takes
        // no typing (the page is read-only until Edit Mode, as after Edit Mode was left)
        Assume.assumeFalse(headless);
        SkillsDefinitionPlugin page = new SkillsDefinitionPlugin(admin.sandbox, new SetupComponent(), "ovrSkills");
        page.buildMenus();
        page.refresh();
        CategoryGrid grid = page.getGrid();
        assertFalse("the blank row takes typing before Edit Mode",
                grid.isCellEditable(grid.getDataModel().getNumRows() - 1, 0));
        // Edit Mode, as SetupComponent.toggleEditMode enters it: two skills typed into the blank row, saved
        page.onRemove();
        page.onEdited(false);
        page.setChanged(false);
        page.enterEditMode();
        page.setPending(true);
        for (String name : new String[] { "Rigging Crew", "Crane Crew" }) {
            int blank = grid.getDataModel().getNumRows() - 1;
            assertTrue(grid.isCellEditable(blank, 0));
            grid.getDataModel().setCellValue(name, blank, 0);
        }
        page.onApply();

        restartClient();
        assertNotNull(childNamed(admin.sandbox.getRootSkill(), "Rigging Crew"));
        assertNotNull(childNamed(admin.sandbox.getRootSkill(), "Crane Crew"));
    }

    @Test
    public void skillsPageDeleteKeyRemovesARowOnlyInEditMode() throws Throwable {
        // System > Skills: a skill typed in Edit Mode and saved, then Edit Mode left as SetupComponent.toggleEditMode leaves it
        Assume.assumeFalse(headless);
        SkillsDefinitionPlugin page = new SkillsDefinitionPlugin(admin.sandbox, new SetupComponent(), "ovrSkills");
        page.buildMenus();
        page.refresh();
        CategoryGrid grid = page.getGrid();
        enterEditMode(page);
        int rows = grid.getDataModel().getNumRows();
        grid.getDataModel().setCellValue("Tiling Crew", rows - 1, 0);
        page.onApply();
        page.setPending(false);
        page.onEdited(false);
        page.exitEditMode();
        page.setChanged(true);
        assertEquals("Tiling Crew", String.valueOf(grid.getDataModel().getCellValue(rows - 1, 0)));

        // the Delete key on the skill's Description: read-only the rows stay, in Edit Mode its row goes
        pressDeleteOn(grid, rows - 1, 1);
        assertEquals("rows after the Delete key before Edit Mode", rows + 1, grid.getDataModel().getNumRows());
        enterEditMode(page);
        pressDeleteOn(grid, rows - 1, 1);
        assertEquals("rows after the Delete key in Edit Mode", rows, grid.getDataModel().getNumRows());
    }

    @Test
    public void skillsPageRowDraggedOntoTheBlankRowIsMovedOnlyInEditMode() throws Throwable {
        // System > Skills: a skill typed in Edit Mode and saved, then Edit Mode left
        Assume.assumeFalse(headless);
        SkillsDefinitionPlugin page = new SkillsDefinitionPlugin(admin.sandbox, new SetupComponent(), "ovrSkills");
        page.buildMenus();
        page.refresh();
        CategoryGrid grid = page.getGrid();
        enterEditMode(page);
        int rows = grid.getDataModel().getNumRows();
        grid.getDataModel().setCellValue("Plastering Crew", rows - 1, 0);
        page.onApply();
        page.setPending(false);
        page.onEdited(false);
        page.exitEditMode();
        page.setChanged(true);

        // the skill's Name dragged onto the blank row: read-only no row changes, in Edit Mode it is there once
        assertFalse("a drag before Edit Mode is taken", dragOnto(grid, rows - 1, 0, rows, 0));
        assertEquals("rows after a drag before Edit Mode", rows + 1, grid.getDataModel().getNumRows());
        enterEditMode(page);
        dragOnto(grid, rows - 1, 0, rows, 0);
        assertEquals("rows after a drag in Edit Mode", rows + 1, grid.getDataModel().getNumRows());
    }

    @Test
    public void skillsPageLinesAreDrawnAgainFromTheRowsAnEditModeSaveKept() throws Throwable {
        // System > Skills chosen in the System tab's list, the tab shown in a window
        Assume.assumeFalse(headless);
        SetupComponent setup = new SetupComponent();
        setup.saveState();
        int index = 0;
        while (!(setup.pluginList.getModel().getElementAt(index) instanceof SkillsDefinitionPlugin))
            index++;
        setup.pluginList.setSelectedIndex(index);
        CategoryGrid grid = ((SkillsDefinitionPlugin) SetupComponent.currentPluginOf(setup)).getGrid();
        javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.getContentPane().add(setup);
        frame.setSize(1000, 700);
        frame.setVisible(true);
        try {
            // Edit Mode, two skills typed with their descriptions, toolbar Save; one more typed and the
            // first cut and pasted on the blank row, toolbar Save again (Edit Mode stays on)
            assertTrue(setup.toggleEditMode());
            java.util.Map<String, String> typed = new HashMap<String, String>();
            typed.put("Scaffold Crew", "Tubes and boards");
            typed.put("Paving Crew", "Slabs and kerbs");
            typed.put("Glazing Crew", "Panes and frames");
            for (String name : new String[] { "Scaffold Crew", "Paving Crew" }) {
                int blank = grid.getDataModel().getNumRows() - 1;
                grid.getDataModel().setCellValue(name, blank, 0);
                grid.getDataModel().setCellValue(typed.get(name), blank, 1);
            }
            setup.saveAction.actionPerformed(null);
            int blank = grid.getDataModel().getNumRows() - 1;
            grid.getDataModel().setCellValue("Glazing Crew", blank, 0);
            grid.getDataModel().setCellValue(typed.get("Glazing Crew"), blank, 1);
            final int[] row = new int[1];
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                while (!"Scaffold Crew".equals(String.valueOf(grid.getDataModel().getCellValue(row[0], 0))))
                    row[0]++;
            });
            grid.setFocusCell(row[0], 0);
            assertTrue(grid.cutSelection());
            grid.setFocusCell(grid.getDataModel().getNumRows() - 1, 0);
            assertTrue(grid.pasteFromFlavor(null));
            final javax.swing.RepaintManager painter = javax.swing.RepaintManager.currentManager(grid.getCellPane());
            javax.swing.SwingUtilities.invokeAndWait(() -> painter.paintDirtyRegions());
            final Rectangle[] drawnAgain = new Rectangle[1];
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                setup.saveAction.actionPerformed(null);
                drawnAgain[0] = painter.getDirtyRegion(grid.getCellPane());
            });

            // each line of a typed skill holds its own name and description, and is drawn again from them
            // (read on the event thread, which paints the grid through the same data model)
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                Rectangle shown = new Rectangle(0, 0, grid.getCellPane().getWidth(), grid.getCellPane().getHeight());
                for (int line = 0; line < grid.getDataModel().getNumRows(); line++) {
                    String name = String.valueOf(grid.getDataModel().getCellValue(line, 0));
                    if (!typed.containsKey(name))
                        continue;
                    assertEquals("the description beside " + name, typed.get(name),
                            String.valueOf(grid.getDataModel().getCellValue(line, 1)));
                    for (int col = 0; col < grid.getDataModel().getNumColumns(); col++) {
                        Rectangle cell = grid.getCellRect(line, col).intersection(shown);
                        if (!cell.isEmpty())
                            assertTrue("line " + line + " (" + name + "), column " + col + " is not drawn again after the Save",
                                    drawnAgain[0].contains(cell));
                    }
                }
            });
            assertTrue(setup.toggleEditMode());
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void skillsPageRowDraggedOntoAnotherRowLandsThereInEditMode() throws Throwable {
        // System > Skills in Edit Mode: three skills typed into the blank row
        Assume.assumeFalse(headless);
        SkillsDefinitionPlugin page = new SkillsDefinitionPlugin(admin.sandbox, new SetupComponent(), "ovrSkills");
        page.buildMenus();
        page.refresh();
        CategoryGrid grid = page.getGrid();
        enterEditMode(page);
        int rows = grid.getDataModel().getNumRows();
        String[] names = { "Scaffold Crew", "Paving Crew", "Fencing Crew" };
        for (int i = 0; i < names.length; i++)
            grid.getDataModel().setCellValue(names[i], rows - 1 + i, 0);

        // the first one's Name dragged onto the third: it lands above the third, as Ctrl+X on it and Ctrl+V on the third put it
        assertTrue(dragOnto(grid, rows - 1, 0, rows + 1, 0));
        assertEquals("Paving Crew", String.valueOf(grid.getDataModel().getCellValue(rows - 1, 0)));
        assertEquals("Scaffold Crew", String.valueOf(grid.getDataModel().getCellValue(rows, 0)));
        assertEquals("Fencing Crew", String.valueOf(grid.getDataModel().getCellValue(rows + 1, 0)));
        assertEquals("rows after the drag", rows + 3, grid.getDataModel().getNumRows());
    }

    @Test
    public void skillsPageToolbarSaveRightAfterOneDragSavesTheDrop() throws Throwable {
        // System > Skills chosen in the System tab's list, the tab shown in a window; Edit Mode, two skills
        // typed, the second indented under the first (the page's Indent), toolbar Save
        Assume.assumeFalse(headless);
        SetupComponent setup = new SetupComponent();
        setup.saveState();
        int index = 0;
        while (!(setup.pluginList.getModel().getElementAt(index) instanceof SkillsDefinitionPlugin))
            index++;
        setup.pluginList.setSelectedIndex(index);
        SkillsDefinitionPlugin page = (SkillsDefinitionPlugin) SetupComponent.currentPluginOf(setup);
        CategoryGrid grid = page.getGrid();
        javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.getContentPane().add(setup);
        frame.setSize(1000, 700);
        frame.setVisible(true);
        try {
            assertTrue(setup.toggleEditMode());
            int row = grid.getDataModel().getNumRows() - 1;
            grid.getDataModel().setCellValue("Riveting Crew", row, 0);
            grid.getDataModel().setCellValue("Caulking Crew", row + 1, 0);
            grid.setFocusCell(row + 1, 0);
            page.new IndentCommand().actionPerformed(null);
            setup.saveAction.actionPerformed(null);
            assertNotNull(childNamed(childNamed(admin.sandbox.getRootSkill(), "Riveting Crew"), "Caulking Crew"));

            // one drag of Caulking Crew onto Riveting Crew, and no key or click after it: once the drop is
            // handled the toolbar's Save is enabled, and it saves the drop
            row = 0;
            while (!"Riveting Crew".equals(String.valueOf(grid.getDataModel().getCellValue(row, 0))))
                row++;
            assertEquals("Caulking Crew", String.valueOf(grid.getDataModel().getCellValue(row + 1, 0)));
            assertTrue(dragOnto(grid, row + 1, 0, row, 0));
            javax.swing.SwingUtilities.invokeAndWait(() -> { });
            assertTrue("the toolbar's Save right after one drag", setup.saveAction.isEnabled());
            setup.saveAction.actionPerformed(null);
            assertFalse("changes left after the Save", page.hasChanges());
            assertTrue(setup.toggleEditMode());
        } finally {
            frame.dispose();
        }
        restartClient();
        assertNotNull(childNamed(admin.sandbox.getRootSkill(), "Caulking Crew"));
    }

    /** A drag of a cell dropped on another, through the grid's own transfer handler and drop target; whether the drop was taken. */
    static boolean dragOnto(CategoryGrid grid, int row, int col, int toRow, int toCol) {
        grid.setFocusCell(row, col);
        GridTransferData data = new GridTransferData();
        assertTrue(grid.exportSelection(data));
        grid.setDragActive(true);
        Rectangle cell = grid.getCellRect(toRow, toCol);
        Point p = new Point(cell.x + 2, cell.y + 2);
        GridTransferHandler handler = (GridTransferHandler) grid.getCellPane().getTransferHandler();
        handler.setDropPoint(p);
        handler.setMode(((GridDropTarget) grid.getCellPane().getDropTarget()).computeDropAction(DnDConstants.ACTION_MOVE, p));
        boolean taken = handler.importData(grid.getCellPane(), data);
        handler.exportDone(grid.getCellPane(), data, DnDConstants.ACTION_MOVE);
        return taken;
    }

    @Test
    public void aPortfolioFolderCutAndPastedInEditModeIsKept() throws Throwable {
        // System > Portfolio Folders: a folder typed in Edit Mode and saved
        Assume.assumeFalse(headless);
        DefineFolderPortfoliosPanel page = new DefineFolderPortfoliosPanel(admin.sandbox, new SetupComponent(), "ovrPortfolioFolders");
        page.buildMenus();
        page.refresh();
        CategoryGrid grid = page.getGrid();
        enterEditMode(page);
        grid.getDataModel().setCellValue("Folder Swage", grid.getDataModel().getNumRows() - 1, 0);
        page.onApply();

        // Edit Mode again: the grid's own Cut on the folder's name, its Paste on the blank row, saved
        enterEditMode(page);
        int row = 0;
        while (!"Folder Swage".equals(String.valueOf(grid.getDataModel().getCellValue(row, 0))))
            row++;
        grid.setFocusCell(row, 0);
        assertTrue(grid.cutSelection());
        grid.setFocusCell(grid.getDataModel().getNumRows() - 1, 0);
        assertTrue(grid.pasteFromFlavor(null));
        page.onApply();

        restartClient();
        assertNotNull(childNamed(admin.sandbox.getRootPortfolioFolder(), "Folder Swage"));
    }

    /** Edit Mode on a category page, as SetupComponent.toggleEditMode enters it. */
    static void enterEditMode(CategoryTreeDefinitionPlugin page) throws Throwable {
        page.onRemove();
        page.onEdited(false);
        page.setChanged(false);
        page.enterEditMode();
        page.setPending(true);
    }

    /** The Delete key pressed on a cell of the grid, through the grid's own key handling. */
    static void pressDeleteOn(CategoryGrid grid, int row, int col) {
        grid.setFocusCell(row, col);
        for (KeyListener l : grid.getCellPane().getKeyListeners())
            l.keyPressed(new KeyEvent(grid.getCellPane(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    public void projectAccessListReadsTheProjectsWithTheirExposedFields() throws Throwable {
        // Add Project Access (and Purge) read the projects with the columns of the exposed project fields
        List exposed = com.selsaza.psnext.fieldengine.FieldSandboxUtilities.getExposedFields(admin.sandbox, 1);
        assertFalse(exposed.isEmpty());
        ServletConnection connection = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(),
                "com.selsaza.psnext.framework.PurgeProject", "WHERE " + ProjectTableDef.internalIdCol.getFullName(
                        Client.getDatabase().getMetaData()) + " != -99", false, exposed);
        while (PersistentObject.getNextRemoteRecord(connection) != null)
            ;
        PersistentObject.endRemoteSelect(connection);
    }

    @Test
    public void permissionRoleIsSavedAndReadBack() throws Throwable {
        // Permission Roles: edit mode reads the roles locked; "New" adds a role to the category's list
        PermRolesSetupItem roles = PermRolesSetupItem.loadRemoteFiltered(admin.sandbox, true);
        roles.getPortfolioFolderItems().add(new PermRolesSetupItem.RoleItem("Folder readers", 1L, "AccessPortfolioFolderBundle"));
        roles.getProjectItems().add(new PermRolesSetupItem.RoleItem("Planners", 3L, "AccessProjectBundle"));
        roles.saveItems(true);

        restartClient();
        PermRolesSetupItem kept = PermRolesSetupItem.loadRemoteFiltered(admin.sandbox, false);
        assertEquals("Folder readers", ((PermRolesSetupItem.RoleItem) kept.getPortfolioFolderItems().get(0)).getName());
        assertEquals(3L, ((PermRolesSetupItem.RoleItem) kept.getProjectItems().get(0)).getFlags());
        assertEquals(0L, kept.getInternalLock());
        // the page shows the stored roles of its first category (portfolio folders)
        PermRolesSetupPlugin page = new PermRolesSetupPlugin(new SetupComponent(), "ovrPermissionRoles");
        page.buildMenus();
        assertEquals(1, page.getRolesModel().getNumRows());
        assertEquals("Folder readers", page.getRolesModel().getRole(0).getName());
    }

    @Test
    public void currenciesOfANewDomainAreReadAndANewOneIsKept() throws Throwable {
        // a new domain stores the preset currencies; the client reads them at log-in
        LinkedNodeList formats = admin.sandbox.getCurrencyFormats();
        assertTrue(formats.size() > 2);
        assertEquals("US_Dollars", ((FieldCostData.costFormat) formats.get(0)).name);

        // the currency page: edit mode locks the list, leaving it saves the list unlocked
        CurrencySetup.setLocked(true);
        formats.add(new FieldCostData.costFormat("Tokens", 2.5, "TOK", "P", "$#,##0.00", true));
        new CurrencySetup.CurrencyList(formats).save(true);

        restartClient();
        FieldCostData.costFormat kept = null;
        for (Object format : admin.sandbox.getCurrencyFormats())
            if ("Tokens".equals(((FieldCostData.costFormat) format).name))
                kept = (FieldCostData.costFormat) format;
        assertNotNull(kept);
        assertEquals(2.5, kept.getRateOn(null), 0.0);
    }

    @Test
    public void typesAreSavedAndReadAfterTheLockIsReleased() throws Throwable {
        long typesFlag = admin.sandbox.getPersistentTypeLists().getFlag();
        // the types page: edit mode reads the types locked, leaving it with "yes" saves them unlocked
        admin.sandbox.loadObjects(typesFlag, typesFlag, 0, true);
        assertTrue(admin.sandbox.getPersistentTypeLists().isLockedByCurrentUser());
        ProjectType internal = new ProjectType("Internal", admin.sandbox.getSampleProject().getFieldDataProviderId(), Client.nextInternalId());
        PersistentTypeLists.TypeList projectTypes = admin.sandbox.getTypeList(internal.getProviderId());
        projectTypes.add(internal);
        // the page's save and leaving it (TypePlugin.commitTypes, onFinish): the sandbox's own hold goes too
        admin.sandbox.getLock().finish(true);
        admin.sandbox.commitTypes(true);
        admin.sandbox.getLock().update(admin.sandbox);
        admin.sandbox.getLock().setMyLock(false);
        assertFalse(admin.sandbox.getLock().isLockedByCurrentUser());
        // the page's headers read their words from the fields' bundles
        assertEquals("Type Name", new SettableType.SettableTypeNameField().getName());
        assertEquals("Initial Project Version", new ProjectType.TypeVersionField().getName());

        restartClient();
        assertNotNull(admin.sandbox.getTypeList(internal.getProviderId()).findByName("Internal"));
        // released: the page can lock the types again
        admin.sandbox.loadObjects(typesFlag, typesFlag, 0, true);
        admin.sandbox.getPersistentTypeLists().setMyLock(false);
    }

    @Test
    public void viewDefinitionAndPortfolioAreSavedAndReadInANewLogIn() throws Throwable {
        // the view definitions page: edit mode reads them, the save writes the sandbox's list
        admin.sandbox.reloadItems(537133056L);
        admin.sandbox.getViewDefinitions().insertSorted(new ViewDefinition("Proj Costs", "ProjCosts"));
        // Save keeps the lock for further edits, leaving the page (onFinish) releases it
        admin.sandbox.commitViewDefinitions(false);
        assertTrue(admin.sandbox.getViewDefinitionList().isLockedByCurrentUser());
        admin.sandbox.setViewDefinitionsEditing(false);
        assertFalse(admin.sandbox.getViewDefinitionList().isLockedByCurrentUser());
        // the portfolios page the same way
        admin.sandbox.reloadData(32768L, 32768L, 0, false);
        Portfolio active = new Portfolio(admin.sandbox);
        active.renameFilter("Active Projects");
        assertTrue(active.getFilterField().parseFilterText(admin.sandbox, admin.sandbox.getProjectFields(), "Name != \"\""));
        ((NamedItemList) admin.sandbox.getPortfolios()).insertSorted(active);
        admin.sandbox.commitPortfolios(false);
        admin.sandbox.releasePortfolios(false);
        assertFalse(admin.sandbox.getPortfolioListRecord().isLockedByCurrentUser());

        restartClient();
        admin.sandbox.reloadItems(537133056L);
        assertNotNull(admin.sandbox.getViewDefinitions().getByName("Proj Costs"));
        admin.sandbox.reloadData(32768L, 32768L, 0, false);
        Portfolio kept = (Portfolio) ((NamedItemList) admin.sandbox.getPortfolios()).getByName("Active Projects");
        // saved with an id of its own (the project-in-portfolio rows name a portfolio by its id), read
        // back with the field its filter names
        assertTrue(kept.getInternalId() > 0);
        assertEquals("Name != \"\"", kept.getFilterField().getFilterText(admin.sandbox));
    }

    @Test
    public void aCopiedViewOfColumnsOnlyLooksUpItsFieldNames() throws Throwable {
        // System > View Definitions > Copy of a view with no fields besides its columns: the copy
        // looks up a field name (as its dialog does for a new column's name)
        Util.setCurrentSandbox(admin.sandbox);
        ViewDefinition copy = new ViewDefinition(admin.sandbox, admin.sandbox.getViewDefinitions(),
                new ViewDefinition("Crane Shifts", "CraneShifts"));
        assertNull(copy.findFieldByName("Crane Notes"));
    }

    @Test
    public void twoColumnsGivenOneIndexNameAreSavedWithTwo() throws Throwable {
        // System > View Definitions > New, two indexed columns given the same index name, OK: each
        // column keeps an index name of its own (Create Tables makes one index per name)
        Assume.assumeFalse(headless);
        Util.setCurrentSandbox(admin.sandbox);
        ViewDefinitionDlg dialog = new ViewDefinitionDlg(admin.sandbox, null, false);
        ViewDefinitionDlg.FieldTableViewPanel panel = (ViewDefinitionDlg.FieldTableViewPanel)
                ((BorderLayout) dialog.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
        panel.insertField();
        panel.insertField();
        for (Object column : panel.getViewFields()) {
            ((ViewField) column).getColumnDef().setIndexed(true);
            ((ViewField) column).getColumnDef().setIndexName("NdxCraneShift");
        }
        java.lang.reflect.Field name = ViewDefinitionDlg.FieldTableViewPanel.class.getDeclaredField("nameField");
        name.setAccessible(true);
        ((JTextField) name.get(panel)).setText("Crane Shifts");
        java.lang.reflect.Field table = ViewDefinitionDlg.FieldTableViewPanel.class.getDeclaredField("tableNameField");
        table.setAccessible(true);
        ((JTextField) table.get(panel)).setText("CraneShifts");
        assertTrue(panel.save());
        List saved = dialog.getViewDefinition().getViewFields();
        assertEquals(2, saved.size());
        assertFalse(((ViewField) saved.get(0)).getColumnDef().getIndexName().equals(
                ((ViewField) saved.get(1)).getColumnDef().getIndexName()));
        dialog.dispose();
    }

    @Test
    public void emailSetupIsSavedAndReadInANewLogIn() throws Throwable {
        // the e-mail page: edit mode reads the setup for edit, Save writes it and keeps the edit
        admin.sandbox.loadItem(17179869184L, true);
        admin.sandbox.getEmailSetup().setServer("smtp.local");
        admin.sandbox.getEmailSetup().setAdmin("admin@example.org");
        admin.sandbox.applyChanges(false);
        // the stored setup is locked by the next edit; leaving that edit (onFinish) lets it go
        admin.sandbox.loadItem(17179869184L, true);
        assertTrue(admin.sandbox.getEmailSetup().isLockedByCurrentUser());
        admin.sandbox.loadItem(17179869184L, false);
        assertFalse(admin.sandbox.getEmailSetup().isLockedByCurrentUser());

        restartClient();
        admin.sandbox.loadItem(17179869184L, false);
        assertEquals("smtp.local", admin.sandbox.getEmailSetup().getServer());
        assertEquals("admin@example.org", admin.sandbox.getEmailSetup().getAdmin());
    }

    @Test
    public void corporatePreferenceIsSavedAndReadInANewLogIn() throws Throwable {
        // the corporate preferences page: edit mode reads them for edit, a tick puts an item in the set
        CorporatePrefsPanel page = new CorporatePrefsPanel(admin.sandbox, new SetupComponent());
        page.onRemove();
        int row = 0;
        while (!(((CorporatePrefsPanel.CorpPrefNode) page.grid.rowIndexer.getItem(row)).value instanceof PreferenceItem))
            row++;
        PreferenceItem item = (PreferenceItem) ((CorporatePrefsPanel.CorpPrefNode) page.grid.rowIndexer.getItem(row)).value;
        assertTrue(page.grid.setCellValue(Boolean.TRUE, row, 1));
        // the set's column is sized (the grid sizes its columns through moveColumn)
        assertEquals(40, page.grid.getGridColumnModel().getColumnWidth(1));
        // leaving the edit with its save writes them
        page.onApply();

        // File > Exit saves the user's options (with the user's copy of the sets) before the new log-in
        admin.exit();
        restartClient();
        CorporatePrefsPanel again = new CorporatePrefsPanel(admin.sandbox, new SetupComponent());
        // outside edit mode the page shows the user's own set, read at the log-in
        again.setPreferences(again.viewPreferences);
        assertEquals(Boolean.TRUE, again.grid.getCellValue(row, 1));
        again.onRemove();
        assertTrue(again.viewPreferences.getCorporateSets().getAt(0).getItemIds().containsId(item));
        again.onApply();
    }

    @Test
    public void externalCommandsSavedOnTheUICommandsPageAreKeptAndRunFromAWorkspacesMenu() throws Throwable {
        // System > UI Commands > External: Edit Mode, New twice, the toolbar Save
        UICommandPlugin page = new UICommandPlugin(admin.sandbox, new SetupComponent(), "ovrUICommands");
        page.onRemove();
        File[] touched = new File[2];
        for (int i = 0; i < 2; i++) {
            touched[i] = File.createTempFile("touched", ".txt");
            touched[i].delete();
            ExternalCommandInfo command = new ExternalCommandInfo(-1L);
            command.setName("Touch " + i);
            command.setLaunchApp("touch");
            command.setLaunchParam(touched[i].getPath());
            admin.sandbox.getCustomCommands().getCommands().insertSorted(command);
        }
        page.onDiscard();
        Sandbox.PersistentCustomCommandList stored = new Sandbox.PersistentCustomCommandList();
        stored.loadRemote(false, true);
        assertNotNull(stored.getCommands().findByName("Touch 1"));
        // leaving Edit Mode gives the lock back
        page.onApply();

        restartClient();
        // none is disabled for want of its jar: the log-in does not say so
        assertFalse(admin.session.login().isCustomCommandsEnabled());
        // the Planner's menus (DockableComponent.addCustomCommands) find each command's action by its id
        MasterToolbarItemMap menus = new MasterToolbarItemMap(admin.sandbox);
        menus.loadItems(4L);
        for (int i = 0; i < 2; i++) {
            UICommandInfo kept = admin.sandbox.getUICommands().findByName("Touch " + i);
            ExternalCommandExtAction action = (ExternalCommandExtAction) menus.get(new Long(kept.getInternalId()));
            action.actionPerformed(null);
            for (int wait = 0; wait < 50 && !touched[i].exists(); wait++)
                Thread.sleep(100);
            assertTrue(touched[i].delete());
        }
    }

    @Test
    public void anExternalCommandDeletedOnTheUICommandsPageStaysDeletedOnSave() throws Throwable {
        UICommandPlugin page = new UICommandPlugin(admin.sandbox, new SetupComponent(), "ovrUICommands");
        page.onRemove();
        ExternalCommandInfo command = new ExternalCommandInfo(-1L);
        command.setName("Scratch");
        admin.sandbox.getCustomCommands().getCommands().insertSorted(command);
        page.onDiscard();
        // Delete on the External tab (CustomCommandPanel.DeleteListener), then the toolbar Save
        admin.sandbox.getCustomCommands().getCommands().remove(command);
        CustomCommandPanel external = (CustomCommandPanel) page.getComponentAt(1);
        external.cache = new HashMap();
        external.cache.put(command, Boolean.TRUE);
        page.onDiscard();
        assertNull(admin.sandbox.getUICommands().findByName("Scratch"));
        page.onApply();
    }

    /** Saves the organizations page's working copy as applyChanges does, and logs in anew. */
    static void saveOrganizationsPage(BasicHierarchicalCategory copy) throws Throwable {
        copy.setDBStateRecursive(3, true);
        LinkedNodeList triaged = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(copy, triaged, true);
        for (Object org : triaged)
            ((Organization) org).updateAccessSelf(true, true);
        admin.sandbox.saveOrganizations(triaged, new LinkedNodeList());
        admin.sandbox.unlockOrganizations(false);
        restartClient();
    }

    /** The organizations page's working copy in edit mode, with a sub-organization of that name added. */
    static Organization editOrganizations(String child) throws Throwable {
        admin.sandbox.lockOrganizations(true);
        Organization copy = (Organization) admin.sandbox.getOrgRoot().copyTree(null, true);
        copy.setParentId(-1L);
        copy.setDBStateRecursive(1, true);
        if (child != null)
            copy.insertChild(admin.sandbox, child);
        return copy;
    }

    /** Resources > File > Permissions (OrgTreeView.setPermissions) once its dialog's OK has added the item. */
    static void permitOnResourcesPage(Organization org, AccessItem item, boolean propagate) throws Throwable {
        org.tryLock();
        org.saveChangeLists();
        AccessControlList edited = new AccessControlList(org.getResourceAcl());
        edited.add(item);
        org.getResourceAcl().copyFrom(edited);
        assertTrue(org.isDirty());
        if (propagate)
            org.setPropagate(true);
        org.setPending(false);
        org.prepareWrite();
        org.write(false, true);
        org.commitWrite();
        Organization.writeOrganizationTree(org, null);
    }

    @Test
    public void rightsSetInResourcesPermissionsAreKeptAndPropagatedOnYes() throws Throwable {
        // a right answered No to the question of propagating, then one answered Yes; Harbor keeps its own permissions
        Organization copy = editOrganizations("Harbor");
        AccessItem own = new AccessItem(-99, -99L, 1L);
        ((Organization) childNamed(copy, "Harbor")).getPermissionAcl().add(own);
        saveOrganizationsPage(copy);
        Organization root = admin.sandbox.getRootOrganization();
        AccessItem all = new AccessItem(-99, -99L, 1L);
        AccessItem harbor = new AccessItem(2, childNamed(root, "Harbor").getInternalId(), 1L);
        permitOnResourcesPage(root, all, false);
        permitOnResourcesPage(root, harbor, true);

        restartClient();
        root = admin.sandbox.getRootOrganization();
        assertNotNull(root.getResourceAcl().findItem(all));
        assertNotNull(root.getResourceAcl().findItem(harbor));
        assertNotNull(((Organization) childNamed(root, "Harbor")).getResourceAcl().findItem(harbor));
        assertNotNull(((Organization) childNamed(root, "Harbor")).getPermissionAcl().findItem(own));
    }

    @Test
    public void rightsSetOnTheOrganizationsPageAreKeptAndNotPropagatedOnNo() throws Throwable {
        saveOrganizationsPage(editOrganizations("Quay"));
        Organization copy = editOrganizations(null);
        childNamed(copy, "Quay").setName("Quay North");
        // Set Permissions (SetPermissionsCommand): the dialog's OK adds All Users, No to propagating
        copy.backupAccess();
        AccessItem all = new AccessItem(-99, -99L, 1L);
        copy.getPermissionAcl().add(all);
        assertTrue(copy.isAccessChanged());
        copy.setAccessDirty(false);
        copy.markChanged();
        saveOrganizationsPage(copy);

        Organization kept = (Organization) admin.sandbox.getOrgRoot();
        assertNotNull(kept.getPermissionAcl().findItem(all));
        assertNull(((Organization) childNamed(kept, "Quay North")).getPermissionAcl().findItem(all));
    }

    @Test
    public void rightsSetOnTheOrganizationsPageArePropagatedOnYesBesideTheChildrensOwn() throws Throwable {
        saveOrganizationsPage(editOrganizations("Wharf"));
        Organization copy = editOrganizations(null);
        Organization wharf = (Organization) childNamed(copy, "Wharf");
        AccessItem own = new AccessItem(2, wharf.getInternalId(), 1L);
        wharf.getPermissionAcl().add(own);
        // Set Permissions (SetPermissionsCommand): the dialog's OK adds All Users, Yes to propagating
        copy.backupAccess();
        AccessItem all = new AccessItem(-99, -99L, 1L);
        copy.getPermissionAcl().add(all);
        assertTrue(copy.isAccessChanged());
        copy.setAccessDirty(false);
        copy.markChanged();
        copy.propagateAccess(false);
        saveOrganizationsPage(copy);

        AccessControlList kept = ((Organization) childNamed(admin.sandbox.getOrgRoot(), "Wharf")).getPermissionAcl();
        assertNotNull(kept.findItem(all));
        assertNotNull(kept.findItem(own));
    }

    static BasicHierarchicalCategory childNamed(BasicHierarchicalCategory parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++)
            if (name.equals(((BasicHierarchicalCategory) parent.getChildAt(i)).getName()))
                return (BasicHierarchicalCategory) parent.getChildAt(i);
        return null;
    }

    /** Client.createTabs on the logged-in client, into a new instance manager; the tabs' ids. */
    static List<Long> createTabs() throws Exception {
        return createTabs(admin.client);
    }

    static List<Long> createTabs(Client client) throws Exception {
        InstanceManager tabs = new InstanceManager();
        java.lang.reflect.Field field = Client.class.getDeclaredField("instanceManager");
        field.setAccessible(true);
        field.set(client, tabs);
        Method method = Client.class.getDeclaredMethod("createTabs");
        method.setAccessible(true);
        assertTrue((Boolean) method.invoke(client));
        List<Long> ids = new ArrayList<Long>();
        for (Iterator it = tabs.iterator(); it.hasNext();)
            ids.add(tabs.getId((Component) it.next()));
        return ids;
    }
}

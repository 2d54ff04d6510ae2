package com.selsaza.psnext.resourcemgr;

import static org.junit.Assert.*;

import com.selsaza.psnext.actions.RedoAction;
import com.selsaza.psnext.actions.UndoAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPOGrid;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Resources tab's jobs without its window (its grid needs a display), along the path its grid
 * model takes: a labor resource made as LaborResourceGridDataModel.createNewPO makes it (in the
 * organization, job classification and skill selected in the tree views), named through its name
 * column, saved as the model's save does and read back by a new log-in; then renamed and deleted.
 */
public class ResourceJobsTest {

    static LoggedInClient admin;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;

    @BeforeClass
    public static void logIn() throws Exception {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("resourcejobs");
        // the tests' organizations, saved as System > Organizations saves them; their IDs are taken
        // far from the generation numbers that new resources take as theirs (both name rows of OrgOrg)
        Client.getNewIds(100000);
        Sandbox sb = admin.sandbox;
        sb.lockOrganizations(true);
        BasicHierarchicalCategory root = sb.getOrgRoot().copyTree(null, true);
        root.setParentId(-1L);
        root.setDBStateRecursive(1, true);
        for (String name : new String[] { "Engineering", "Baltic", "Purchasing" })
            root.insertChild(sb, name);
        ((Organization) root.insertChild(sb, "Pacific")).setManager1Id(Client.getCurrentUser().getInternalId());
        root.setDBStateRecursive(3, true);
        LinkedNodeList orgs = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, orgs, true);
        sb.saveOrganizations(orgs, new LinkedNodeList());
        sb.unlockOrganizations(false);
        admin.logInAgain();
    }

    /** LaborResourceGridDataModel.createNewPO and the name typed into the new row. */
    static LaborResource addResource(Sandbox sb, Organization org, JobClassification jobClass, Skill skill, String name)
            throws Exception {
        LaborResource rs = new LaborResource(org, jobClass, skill, sb, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sb.addResource(rs);
        sb.getLaborResourceFields().nameField.putData(sb, rs, name, (Slot) null, (FieldFormat) null);
        return rs;
    }

    static LaborResource findWorking(String name) {
        for (Object o : admin.sandbox.getWorkingResources().getAll())
            if (name.equals(((LaborResource) o).getName()))
                return (LaborResource) o;
        return null;
    }

    @Test
    public void laborResourceWithOrganizationSkillAndScheduleIsReadBack() throws Throwable {
        Sandbox sb = admin.sandbox;
        // a skill below the domain's skill root, as the skills setup saves it
        Skill java = (Skill) sb.getRootSkill().createAndAddChild(sb, Client.getNewIds(1));
        java.setName("Java");
        java.setDBstate(2);
        java.saveAndGetId();
        admin.logInAgain();
        sb = admin.sandbox;
        Skill skill = (Skill) sb.getRootSkill().getChildById(java.getInternalId(), false);
        assertNotNull(skill);

        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), skill, "Alice Smith");
        assertTrue(sb.getWorkingResources().getAll().contains(rs));
        assertEquals("default", rs.getWorkSchedule().getName());
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));

        admin.logInAgain();
        LaborResource alice = findWorking("Smith, Alice");
        assertNotNull(alice);
        assertEquals(1L, alice.getOrganization().getInternalId());
        assertEquals("Employee", alice.getJobClassification().getName());
        assertEquals(1, alice.getSkills().size());
        assertEquals("Java", ((Skill) alice.getSkills().getFirst()).getName());
        assertEquals("default", alice.getWorkSchedule().getName());
        assertEquals(1.0, alice.getBaseResource().getAvailableRate(System.currentTimeMillis()), 0.0);
    }

    /** File > Exit asks to save a changed resource by its name (the grid's data name), not its id. */
    @Test
    public void exitQuestionNamesTheChangedResource() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Cy Lee");
        assertEquals("Save changes to resource Lee, Cy?", LaborResourceGridDataModel.getSaveChangesMessage(rs));
    }

    /** A name typed in the form the Name column shows ("Last, First Middle") keeps its parts. */
    @Test
    public void aNameTypedAsTheColumnShowsItKeepsItsParts() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Stone, Bo Ray");
        assertEquals("Bo", rs.getFirstName());
        assertEquals("Ray", rs.getMiddleName());
        assertEquals("Stone", rs.getLastName());
        assertEquals("Stone, Bo Ray", rs.getName());
    }

    @Test
    public void laborResourceIsRenamedAndDeleted() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Bob Jones");
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        admin.logInAgain();

        // edit: the name column of the resource's row (the grid locks the resource first), saved again
        LaborResource bob = findWorking("Jones, Bob");
        assertNotNull(bob);
        assertTrue(Locker.Helper.tryLock(bob, true));
        admin.sandbox.getLaborResourceFields().nameField.putData(admin.sandbox, bob, "Robert Jones", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(bob, false));
        admin.logInAgain();
        assertNull(findWorking("Jones, Bob"));
        bob = findWorking("Jones, Robert");
        assertNotNull(bob);

        // delete: LaborResourceGridDataModel.deleteResource
        admin.sandbox.getWorkingResources().deleteResource(bob);
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(bob.getPersonInternalId()));
        ResourceProcessor.purgeLaborResources(Client.getConnection(), Client.getSessionData(), ids);
        admin.logInAgain();
        assertNull(findWorking("Jones, Robert"));
    }

    /**
     * The Resources grid's Organization, Skills and Work Schedule columns: a saved resource is given
     * an organization, skills typed by name and a calendar of the domain, saved and read back; an
     * unknown skill, calendar or organization, or one without the right to write resources, is
     * refused and changes nothing.
     */
    @Test
    public void organizationSkillsAndScheduleAreSetInTheGrid() throws Throwable {
        Sandbox sb = admin.sandbox;
        for (String name : new String[] { "SQL", "Testing" }) {
            Skill skill = (Skill) sb.getRootSkill().createAndAddChild(sb, Client.getNewIds(1));
            skill.setName(name);
            skill.setDBstate(2);
            skill.saveAndGetId();
        }
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Erin Black");
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        admin.logInAgain();

        sb = admin.sandbox;
        LaborResource erin = findWorking("Black, Erin");
        assertTrue(Locker.Helper.tryLock(erin, true));
        SampleResource fields = sb.getLaborResourceFields();
        try {
            fields.skillsField.putData(sb, erin, "SQL, Cobol", (Slot) null, (FieldFormat) null);
            fail();
        } catch (FieldPutDataException e) {
            assertEquals("The value Cobol is not a skill.", e.getMessage());
        }
        try {
            fields.workScheduleField.putData(sb, erin, "Weekend", (Slot) null, (FieldFormat) null);
            fail();
        } catch (FieldPutDataException e) {
            assertEquals("default", erin.getWorkSchedule().getName());
        }
        assertEquals(0, erin.getSkills().size());
        // a new organization gives no one the right to write resources until its access is set
        try {
            fields.orgField.putData(sb, erin, "Engineering", (Slot) null, (FieldFormat) null);
            fail();
        } catch (FieldPutDataException e) {
            assertEquals("You have no right to write resources in the organization Engineering.", e.getMessage());
        }
        try {
            fields.orgField.putData(sb, erin, "Marketing", (Slot) null, (FieldFormat) null);
            fail();
        } catch (FieldPutDataException e) {
            assertEquals("The organization Marketing does not exist.", e.getMessage());
        }
        fields.orgField.putData(sb, erin, "Entire Organization", (Slot) null, (FieldFormat) null);
        fields.skillsField.putData(sb, erin, "SQL, Testing", (Slot) null, (FieldFormat) null);
        fields.workScheduleField.putData(sb, erin, "default", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(erin, false));

        admin.logInAgain();
        erin = findWorking("Black, Erin");
        fields = admin.sandbox.getLaborResourceFields();
        assertEquals("Entire Organization", erin.getOrganization().getName());
        assertEquals("SQL, Testing", fields.skillsField.getData(admin.sandbox, erin, null).toString());
        assertEquals("default", fields.workScheduleField.getData(admin.sandbox, erin, null).toString());
    }

    /**
     * An organization whose Manager 1 is the user, with no access entry, is refused in the
     * Organization column: the server's resource load sends only what an access entry allows, so a
     * resource moved there would not be listed after a new log-in.
     */
    @Test
    public void anOrganizationManagedWithoutAccessIsRefusedForResources() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Pia Coast");
        try {
            sb.getLaborResourceFields().orgField.putData(sb, rs, "Pacific", (Slot) null, (FieldFormat) null);
            fail("a manager of Pacific without an access entry was let move a resource into it");
        } catch (FieldPutDataException e) {
            assertEquals("You have no right to write resources in the organization Pacific.", e.getMessage());
        }
        assertEquals("Entire Organization", rs.getOrganization().getName());
    }

    /**
     * An organization saved as System > Organizations saves it, given the user's resource entry as
     * Resources > File > Permissions does (OrgTreeView.setPermissions): the entry reaches the
     * server's access table, which its load follows, so a resource moved there is read back.
     */
    @Test
    public void aResourceMovedIntoAnOrganizationWhosePermissionsWereSetIsReadBack() throws Throwable {
        Sandbox sb = admin.sandbox;
        Organization baltic = sb.findOrganization("Baltic");
        baltic.tryLock();
        baltic.saveChangeLists();
        baltic.getResourceAcl().addItem(new AccessItem(3, Client.getCurrentUser().getPersonID(), 3L));
        baltic.prepareWrite();
        baltic.write(false, true);
        baltic.commitWrite();
        Organization.writeOrganizationTree(baltic, null);
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Bea Shore");
        sb.getLaborResourceFields().orgField.putData(sb, rs, "Baltic", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        admin.logInAgain();
        LaborResource bea = findWorking("Shore, Bea");
        assertNotNull("a resource moved into Baltic was not read back", bea);
        assertEquals("Baltic", bea.getOrganization().getName());
    }

    /**
     * The server loads resources only where the user's entry holds the read right (AllowLaborResRead),
     * so the Organization column refuses an organization whose entry for the user lacks it.
     */
    @Test
    public void anOrganizationWhoseEntryLacksTheReadRightIsRefusedForResources() throws Throwable {
        Sandbox sb = admin.sandbox;
        Organization adriatic = (Organization) sb.getRootOrganization().insertChild(sb, "Adriatic");
        adriatic.getResourceAcl().addItem(new AccessItem(3, Client.getCurrentUser().getPersonID(), 2L));
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Ada Reef");
        try {
            sb.getLaborResourceFields().orgField.putData(sb, rs, "Adriatic", (Slot) null, (FieldFormat) null);
            fail("a resource was let move into Adriatic, whose entry for the user lacks the read right");
        } catch (FieldPutDataException e) {
            assertEquals("You have no right to write resources in the organization Adriatic.", e.getMessage());
        } finally {
            admin.logInAgain(); // Adriatic, never saved, leaves the tree
        }
    }

    /**
     * Publish (LaborResourceGridDataModel.onViewChanged): the saved resource is locked, then
     * ResourceMgr.publishResources writes its published copy (version 0) beside the working one;
     * a new log-in reads both.
     */
    @Test
    public void laborResourceIsPublished() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Dana Green");
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        admin.logInAgain();
        LaborResource dana = findWorking("Green, Dana");
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(dana.getPersonInternalId()));
        HashMap locked = ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, admin.sandbox);
        assertNotNull(locked.get(new Long(dana.getInternalId())));
        assertEquals(1, ((Integer) ResourceMgr.publishResources(admin.sandbox, dana)).intValue());

        admin.logInAgain();
        LaborResource published = null;
        for (Object o : admin.sandbox.getPublishedResources().getAll())
            if ("Green, Dana".equals(((LaborResource) o).getName()))
                published = (LaborResource) o;
        assertNotNull(published);
        assertTrue(published.isPublished());
        assertNotNull(findWorking("Green, Dana"));
    }

    /**
     * Publishing a published resource again after an edit (Tools > Publish twice, as
     * LaborResourceGridDataModel.onViewChanged does: lock, then publish the grid's resource)
     * overwrites its published copy without a concurrency conflict.
     */
    @Test
    public void aPublishedResourceIsPublishedAgainAfterAnEdit() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Rita Again");
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        for (int round = 0; round < 2; round++) {
            LinkedNodeList ids = new LinkedNodeList();
            ids.add(new Long(rs.getPersonInternalId()));
            assertNotNull(ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sb)
                    .get(new Long(rs.getInternalId())));
            assertEquals(1, ((Integer) ResourceMgr.publishResources(sb, rs)).intValue());
            sb.getLaborResourceFields().nameField.putData(sb, rs, "Rita Again" + round, (Slot) null, (FieldFormat) null);
            rs.setDBstate(3);
            assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        }
        admin.logInAgain();
        boolean found = false;
        for (Object o : admin.sandbox.getPublishedResources().getAll())
            found |= ((LaborResource) o).getPersonInternalId() == rs.getPersonInternalId();
        assertTrue(found);
    }

    /**
     * The Resources tab's Next Resource (ResourceStatusPanel.NextAction) steps from the selected
     * row to the next working resource by name, not to the selected resource's own published copy.
     */
    @Test
    public void nextResourceStepsToTheNextRowOfTheResourcesTab() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource aaron = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Aaron Next");
        LaborResource zack = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Zack Next");
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(aaron, false));
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(zack, false));
        ResourceMgr.publishResources(sb, aaron);
        DockableComponent tab = new DockableComponent(1L, false) {
            public String getName3() { return "Resources"; }
            public String mapLinkTarget(String linkName) { return null; }
            public void populateItems(HashMap itemsMap, ArrayList cargoList) { }
            public void populateToolbarMap(MasterToolbarItemMap toolbarMap, boolean forScratchpad) { }
            public void populateMenuBar(ExtJMenuBar menuBar, MenuBarPreference menuBarPref) { }
        };
        sb.getWorkingResources().select(aaron);
        assertTrue(ResourceStatusPanel.selectAdjacentResource(sb, tab, new ResourceStatusPanel.LastNameComparator(true), 0L));
        assertSame(zack, sb.getActiveResource());
    }

    /**
     * The Resources grid shows each resource once: a published resource's working copy is its row
     * (the default view, whose flags every view is made with, shows no published copy or history
     * beside it), and a resource made anew is active, the status its base resource's
     * restoreReferences accepts.
     */
    @Test
    public void aPublishedResourceIsOneRowAndANewOneIsActive() throws Throwable {
        Sandbox sb = admin.sandbox;
        ResourceDefinitionView.ViewPreference view = new ResourceDefinitionView.ViewPreference(sb, "Resources");
        assertFalse(view.isHistoryShown() && view.isOtherMeShown());

        LaborResource made = new LaborResource(sb);
        assertEquals(LaborResource.STATUS_ACTIVE, made.getStatus());
        made.getBaseResource().restoreReferences();
        assertEquals(LaborResource.STATUS_ACTIVE, made.getStatus());
    }

    /**
     * The rules the grid's save rests on: a new resource's records stay new when the grid marks
     * the resource changed (OrganizedPOGridDataModel.onDataChanged), a saved resource keeps its
     * person's ID when a save hands it the save's generation, and a new one is filed under its new
     * ID in the working list.
     */
    @Test
    public void newAndSavedResourcesKeepTheirRecordsAndIds() throws Exception {
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Carol White");
        rs.setDBstate(3);
        assertEquals(2, rs.getPerson().getDBstate());
        assertEquals(2, rs.getPersonalResData().getDBstate());
        assertEquals(2, rs.getBaseResource().getDBstate());
        rs.setDBstate(1);
        assertEquals(1, rs.getPerson().getDBstate());

        // a new resource takes the ID of its first save; the working list finds it under it
        rs.setInternalId(4711L);
        assertEquals(4711L, rs.getPerson().getInternalId());
        assertSame(rs, sb.getWorkingResources().getByInternalId(4711L));
        // once saved it keeps its person's ID
        rs.setInternalId(4712L);
        assertEquals(4711L, rs.getInternalId());
        assertEquals(4711L, rs.getBaseResource().getPersonId());
        sb.getWorkingResources().remove5(rs);
    }
    /**
     * ResourceProcessor.saveLaborResource keeps resource numbers unique in the base resource's
     * Number column: new resources that start at the number the administrator holds are saved under
     * the next free numbers, and their state (which the "saved with the number" message compares)
     * stays as it was.
     */
    @Test
    public void newResourcesTakeFreeNumbers() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource first = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Eve North");
        LaborResource second = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Finn South");
        int state = first.getState();
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(first, false));
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(second, false));
        assertEquals(state, first.getState());
        int number = first.getBaseResource().getAccountingType();
        assertTrue(number > 0);
        assertTrue(second.getBaseResource().getAccountingType() > number);
        assertFalse(BaseLaborResource.isPersonIdUnique(number, second.getInternalId()));
        assertTrue(BaseLaborResource.isPersonIdUnique(number, first.getInternalId()));
    }
    /**
     * The Resources tab's status panel names the resource selected in the grid (the sandbox's
     * current resource, which the resource list answers as its selection), and a blank when none.
     */
    @Test
    public void statusPanelShowsTheSelectedResource() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Gus West");
        ResourceStatusPanel panel = new ResourceStatusPanel(sb);
        sb.setCurrentObject(rs.getFieldDataProviderId(), rs);
        panel.onMessage(this, 106);
        assertEquals("West, Gus", panel.getValue());
        sb.setCurrentObject(rs.getFieldDataProviderId(), null);
        panel.onMessage(this, 106);
        assertEquals(" ", panel.getValue());
    }

    /**
     * Two saved names typed into the Resources grid's name column, each in its own undo step (as
     * FieldGridDataModel.setCellValue opens it), are undone by Edit > Undo twice and redone by Redo;
     * an undone row is the one under edit again, and the Save button's save keeps its old name.
     */
    @Test
    public void nameEditsAreUndoneRedoneAndSaved() throws Throwable {
        final Sandbox sb = admin.sandbox;
        // the Resources view's model (its grid needs a display and is left out)
        final LaborResourceGridDataModel model = (LaborResourceGridDataModel) new ResourceDefinitionView(new ResourceMgr()) {
            public void initData() { }
            public void initLayout() { }
        }.createDataModel();
        LaborResource ivy = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Ivy Smith");
        LaborResource max = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Max Jones");
        for (Object[] edit : new Object[][] { { ivy, "Ivy Brown" }, { max, "Max White" } }) {
            LaborResource rs = (LaborResource) edit[0];
            assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
            sb.getUndoManager().startUndoWithValue("Edit_Field", 101);
            sb.getLaborResourceFields().nameField.putData(sb, rs, (String) edit[1], (Slot) null, (FieldFormat) null);
            model.onCellPut(0, 0, rs, sb.getLaborResourceFields().nameField, false);
            sb.getUndoManager().endUndo();
            assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        }
        UndoAction undo = new UndoAction(sb);
        RedoAction redo = new RedoAction(sb);
        undo.actionPerformed(null);
        undo.actionPerformed(null);
        assertEquals("Smith, Ivy", ivy.getName());
        assertEquals("Jones, Max", max.getName());
        redo.actionPerformed(null);
        redo.actionPerformed(null);
        assertEquals("Brown, Ivy", ivy.getName());
        assertEquals("White, Max", max.getName());
        undo.actionPerformed(null);
        undo.actionPerformed(null);
        // undoing Ivy's edit saved Max, the row under edit before
        assertSame(ivy, model.getCurrentPO());
        model.save(model.getCurrentPO());
        admin.logInAgain();
        assertNotNull(findWorking("Smith, Ivy"));
        assertNotNull(findWorking("Jones, Max"));
    }

    /**
     * The Resources grid's Time Rule Override Start column of a resource that has no override is
     * empty, as its Time Rule Override Stop column is, not the first day of 1970.
     */
    @Test
    public void aResourceWithoutATimeRuleOverrideShowsNoOverrideStart() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Vera Nodate");
        SampleResource fields = sb.getLaborResourceFields();
        assertNull(rs.getPerson().getActiveFrom());
        assertEquals(fields.timeRuleOverrideStopField.getData(sb, rs, null).toString(),
                fields.timeRuleOverrideStartField.getData(sb, rs, null).toString());
    }

    /**
     * An organization picked in the Resources grid's Organization column (one undo step, as
     * FieldGridDataModel.setCellValue opens it) is taken back by Edit > Undo and put back by Redo:
     * the organization the column shows and the organization ID that the resource's save writes.
     */
    @Test
    public void anOrganizationPickIsUndoneAndRedone() throws Throwable {
        Sandbox sb = admin.sandbox;
        Organization purchasing = sb.findOrganization("Purchasing");
        LaborResource rs = addResource(sb, purchasing, sb.getRootJobClassification(), null, "Uma Pick");
        SampleResource fields = sb.getLaborResourceFields();
        sb.getUndoManager().startUndoWithValue("Edit_Field", 101);
        fields.orgField.putData(sb, rs, "Entire Organization", (Slot) null, (FieldFormat) null);
        sb.getUndoManager().endUndo();
        new UndoAction(sb).actionPerformed(null);
        assertEquals("Purchasing", fields.orgField.getData(sb, rs, null).toString());
        assertEquals(purchasing.getInternalId(), rs.getPerson().getOrganizationId());
        new RedoAction(sb).actionPerformed(null);
        assertEquals("Entire Organization", fields.orgField.getData(sb, rs, null).toString());
        assertEquals(sb.getRootOrganization().getInternalId(), rs.getPerson().getOrganizationId());
    }

    /**
     * The Delete key on a cell of the Resources grid (the grid's key listener clears the selected
     * cells) is one undo step, as the planner grid's Clear: Edit > Undo gives the cost rate back.
     * The grid needs a display (Xvfb).
     */
    @Test
    public void deleteKeysClearIsUndoneByUndo() throws Throwable {
        Assume.assumeFalse(headless);
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Bob Baker");
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        ResourceDefinitionView view = new ResourceDefinitionView(new ResourceMgr());
        OrganizedPOGrid grid = view.getGrid();
        view.getDataModel().refresh(false);
        view.getDataModel().rebuildVisiblePOs();
        int row = view.getDataModel().getVisiblePOs().indexOf(rs);
        int col = 0;
        while (((FieldGridColumnModel) grid.getColumnModel()).getField(col) != sb.getLaborResourceFields().costRateField)
            col++;
        assertTrue(view.getDataModel().setCellValue("40", row, col));
        String typed = view.getDataModel().getCellValue(row, col).toString();

        grid.selectCell(row, col);
        assertTrue(grid.clearSelectedCells());
        assertFalse(typed.equals(view.getDataModel().getCellValue(row, col).toString()));
        new UndoAction(sb).actionPerformed(null);
        assertEquals(typed, view.getDataModel().getCellValue(row, col).toString());
    }

    /**
     * A saved resource's Id cleared by the Delete key, another row clicked (which saves the blank),
     * then Edit > Undo: the Id is back, its row is the one under edit again and leaving it saves
     * the Id, as a typed value's undo. The grid needs a display (Xvfb).
     */
    @Test
    public void aClearUndoneAfterLeavingTheRowIsSaved() throws Throwable {
        Assume.assumeFalse(headless);
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Ida Clear");
        sb.getLaborResourceFields().idField.putData(sb, rs, "IC-127", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        LaborResource other = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Hal Other");
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(other, false));
        ResourceDefinitionView view = new ResourceDefinitionView(new ResourceMgr());
        view.init();
        OrganizedPOGrid grid = view.getGrid();
        view.getDataModel().refresh(false);
        view.getDataModel().rebuildVisiblePOs();
        int row = view.getDataModel().getVisiblePOs().indexOf(rs);
        int otherRow = view.getDataModel().getVisiblePOs().indexOf(other);
        int col = 0;
        while (((FieldGridColumnModel) grid.getColumnModel()).getField(col) != sb.getLaborResourceFields().idField)
            col++;

        grid.selectCell(row, col);
        assertTrue(grid.clearSelectedCells());
        grid.selectCell(otherRow, col);
        new UndoAction(sb).actionPerformed(null);
        assertEquals("IC-127", view.getDataModel().getCellValue(row, col).toString());
        grid.selectCell(otherRow, col);
        admin.logInAgain();
        assertEquals("IC-127", sb.getLaborResourceFields().idField.getData(admin.sandbox, findWorking("Clear, Ida"), null).toString());
    }

    /** The ID typed into a new resource's row before its name stays its code, and is read back. */
    @Test
    public void theIdTypedBeforeTheNameIsTheResourcesCode() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource rs = new LaborResource(sb.getRootOrganization(), sb.getRootJobClassification(), null, sb, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sb.addResource(rs);
        sb.getLaborResourceFields().idField.putData(sb, rs, "R-7", (Slot) null, (FieldFormat) null);
        sb.getLaborResourceFields().nameField.putData(sb, rs, "Hal Young", (Slot) null, (FieldFormat) null);
        assertEquals("R-7", rs.getCode());
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        admin.logInAgain();
        assertEquals("R-7", findWorking("Young, Hal").getCode());
    }

    /**
     * The Resource Contract view's request status panel, registered as ResourceMgr.saveState
     * registers it, names the current request when the contract grid announces a selection
     * (message 42 on the sandbox's bus), and the toolbar set-up lists it under its title.
     */
    /** The Resources tab's request filter lists the request filters, its commitment filter those of commitments. */
    @Test
    public void requestAndCommitmentFiltersListTheirOwnKinds() throws Throwable {
        MasterToolbarItemMap actions = new MasterToolbarItemMap(admin.sandbox);
        new ResourceMgr().populateToolbarMap(actions, false);
        assertTrue(((FilterControl) actions.get(ExtActionIDs.REQUEST_FILTER_CONTROL)).title.contains(FieldListProvider.PROVIDER_NAMES[20]));
        assertTrue(((FilterControl) actions.get(ExtActionIDs.COMMITMENT_FILTER_CONTROL)).title.contains(FieldListProvider.PROVIDER_NAMES[21]));
    }

    @Test
    public void requestStatusPanelShowsTheSelectedRequest() throws Throwable {
        Sandbox sb = admin.sandbox;
        ResourceRequestStatusPanel panel = new ResourceRequestStatusPanel(sb);
        sb.getMessageManager().addListener(panel);
        ResourceRequest request = new ResourceRequest();
        request.setName("Welders");
        sb.getResourceRequestList().setCurrent(request);
        sb.getMessageBus().post(this, 42);
        assertEquals("Welders", panel.getValue());
        assertEquals("Active Resource Request", panel.getText());
        sb.getResourceRequestList().setCurrent(null);
        sb.getMessageBus().post(this, 42);
        assertEquals(" ", panel.getValue());
        sb.getMessageManager().removeListener(panel);
    }

    /**
     * Resource Contract, Edit > Insert After twice under one request (ContractGrid.insertCommitment)
     * and the second commitment's Name left empty: no resource is no duplicate of the first
     * commitment's, so it is taken with no error.
     */
    @Test
    public void aSecondCommitmentWithItsNameLeftEmptyIsTaken() throws Throwable {
        Sandbox sb = admin.sandbox;
        Project project = new Project(sb, true, 1);
        project.initDefaults();
        ResourceRequest request = new ResourceRequest(sb, project);
        request.createCommitment(0);
        ResourceCommitment second = request.createCommitment(0);
        Field name = FieldSandboxUtilities.getFieldById(sb.getCommitmentFieldList(), 4);
        name.putData(sb, second, "", (Slot) null, (FieldFormat) null);
        assertNull(second.getLaborResource());
    }

    /**
     * The Work Schedule column with a calendar of the domain other than the default one: the
     * resource keeps it after its save and a new log-in.
     */
    @Test
    public void aResourceKeepsItsCalendar() throws Throwable {
        Sandbox sb = admin.sandbox;
        // System > Calendars, as the client's frame runs it (Util.isClient: the lock is this client's)
        Util.setClientMode(true);
        try {
            sb.getWorkScheduleList().insertSorted(new WorkSchedule(sb.getTimeZone(), "Weekend Shift"));
            sb.endWorkScheduleEdit(true);
        } finally {
            Util.setClientMode(false);
        }
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Faye Green");
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        admin.logInAgain();

        sb = admin.sandbox;
        LaborResource faye = findWorking("Green, Faye");
        assertTrue(Locker.Helper.tryLock(faye, true));
        sb.getLaborResourceFields().workScheduleField.putData(sb, faye, "Weekend Shift", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(faye, false));

        admin.logInAgain();
        faye = findWorking("Green, Faye");
        assertEquals("Weekend Shift", faye.getWorkSchedule().getName());
    }

    /**
     * Id, Email Address 1 to 3, Status, Default, Skills, Work, Time Rule, its override and Should
     * Level typed into a saved resource's row, each in its own undo step (as
     * FieldGridDataModel.setCellValue opens it): Edit > Undo gives each cell its value back at
     * once, Redo the typed one, and what is undone is what the save keeps.
     */
    @Test
    public void typedResourceCellsAreUndoneRedoneAndSaved() throws Throwable {
        Sandbox sb = admin.sandbox;
        Util.setClientMode(true);
        try {
            sb.getWorkScheduleList().insertSorted(new WorkSchedule(sb.getTimeZone(), "Night"));
            sb.endWorkScheduleEdit(true);
        } finally {
            Util.setClientMode(false);
        }
        Skill welding = (Skill) sb.getRootSkill().createAndAddChild(sb, Client.getNewIds(1));
        welding.setName("Welding");
        welding.setDBstate(2);
        welding.saveAndGetId();
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Gil Undo");
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        SampleResource f = sb.getLaborResourceFields();
        Field[] cells = { f.idField, f.emailAddress1Field, f.emailAddress2Field, f.emailAddress3Field, f.statusField, f.defaultRateField,
                f.skillsField, f.workScheduleField, f.timeRuleField, f.timeRuleOverrideField, f.shouldLevelField };
        String[] typed = { "D-1", "a@x.org", "b@x.org", "c@x.org", "2", "50", "Welding", "Night", "3", "4", "Yes" };
        String[] before = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            before[i] = cells[i].getData(sb, rs, null).toString();
            sb.getUndoManager().startUndoWithValue("Edit_Field", 101);
            cells[i].putData(sb, rs, typed[i], (Slot) null, (FieldFormat) null);
            sb.getUndoManager().endUndo();
            assertFalse(before[i].equals(cells[i].getData(sb, rs, null).toString()));
        }
        String[] after = new String[cells.length];
        for (int i = cells.length - 1; i >= 0; i--) {
            after[i] = cells[i].getData(sb, rs, null).toString();
            new UndoAction(sb).actionPerformed(null);
            assertEquals(before[i], cells[i].getData(sb, rs, null).toString());
        }
        for (int i = 0; i < cells.length; i++) {
            new RedoAction(sb).actionPerformed(null);
            assertEquals(after[i], cells[i].getData(sb, rs, null).toString());
        }
        for (int i = 0; i < cells.length; i++)
            new UndoAction(sb).actionPerformed(null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        admin.logInAgain();
        rs = findWorking("Undo, Gil");
        for (int i = 0; i < cells.length; i++)
            assertEquals(before[i], cells[i].getData(admin.sandbox, rs, null).toString());
    }

    /**
     * A saved resource whose edit was given up: No on "Save changes to resource" when another tab
     * is chosen (OrganizedPOGridDataModel.confirmExit) reads it back from the server
     * (reloadCurrentPO) with its skills, and View > Refresh (Client.refreshAll) lists it once.
     */
    @Test
    public void aResourceReadBackByNoOnLeavingTheTabIsListedOnce() throws Throwable {
        final Sandbox sb = admin.sandbox;
        final LaborResourceGridDataModel model = (LaborResourceGridDataModel) new ResourceDefinitionView(new ResourceMgr()) {
            public void initData() { }
            public void initLayout() { }
        }.createDataModel();
        Skill masonry = (Skill) sb.getRootSkill().createAndAddChild(sb, Client.getNewIds(1));
        masonry.setName("Masonry");
        masonry.setDBstate(2);
        masonry.saveAndGetId();
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), masonry, "Nell Park");
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        assertTrue(Locker.Helper.tryLock(rs, true));
        sb.getLaborResourceFields().nameField.putData(sb, rs, "Nell Ross", (Slot) null, (FieldFormat) null);
        model.beginEdit(rs);
        model.reloadCurrentPO();
        assertEquals("Masonry", sb.getLaborResourceFields().skillsField.getData(sb, rs, null).toString());
        Client.refreshAll();
        int rows = 0;
        for (Object o : sb.getWorkingResources().getItems())
            if ("Park, Nell".equals(((LaborResource) o).getName()))
                rows++;
        assertEquals(1, rows);
    }

    /**
     * The planner's Assign dialog asks the server for resource profiles (ProjectHash): the
     * servlet's handler sets its input filter after the request's header was read, and answers.
     */
    @Test
    public void theServerAnswersTheResourceProfilesRequest() throws Exception {
        com.selsaza.psnext.util.ServletConnection connection =
                new com.selsaza.psnext.util.ServletConnection(Client.getServerAddress(), "getResourceProfiles");
        connection.getOutputStream().writeObject(new long[] { 1L });
        connection.send();
        connection.receiveResponse();
        assertTrue(connection.getInputStream().readObject() instanceof java.util.Map);
        connection.close();
    }
}

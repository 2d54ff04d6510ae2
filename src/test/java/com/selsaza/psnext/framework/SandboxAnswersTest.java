package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.collaboration.ForumIssuePreference;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.LaborResourceList;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the sandbox answers its callers about provider kinds, resources, persons and type lists,
 * through the first commit's callers: the field updater's summary column and the report blocks
 * (relations between kinds), the workflow setup and the type setup (names of kinds), the
 * organizations' resource reference fields (resources linked by the resource pool), the planner
 * grid (a tab's project) and the approval print (person names).
 */
public class SandboxAnswersTest {

    Sandbox sandbox;

    @Before
    public void setUp() {
        StaticContainer.createExclusiveContainer();
        Util.setAccessControlEnabled(false);
        sandbox = new Sandbox();
        Util.setCurrentSandbox(sandbox);
    }

    @After
    public void tearDown() {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    @Test
    public void relationsAndNamesOfProviderKinds() {
        // FieldUpdaterGrid.SourceSummaryColumn: a summary operator only where the source has many values per target
        FieldUpdaterGrid.SourceSummaryColumn summary = new FieldUpdaterGrid.SourceSummaryColumn(sandbox, "summary");
        FieldUpdater projectFromTasks = new FieldUpdater();
        projectFromTasks.targetField = sandbox.getProjectFieldList().nameField;
        projectFromTasks.sourceField = sandbox.getTaskFieldList().nameField;
        assertTrue(summary.isEditable(projectFromTasks));
        FieldUpdater taskFromProject = new FieldUpdater();
        taskFromProject.targetField = sandbox.getTaskFieldList().nameField;
        taskFromProject.sourceField = sandbox.getProjectFieldList().nameField;
        assertFalse(summary.isEditable(taskFromProject));
        // a task has one project, a resource no task: 1, -1, 0
        assertEquals(1, sandbox.getProviderRelation(2, 1));
        assertEquals(-1, sandbox.getProviderRelation(1, 2));
        assertEquals(0, sandbox.getProviderRelation(6, 2));

        // the workflow editor's kinds and the type setup's lists are named after their kinds
        Vector choices = WorkFlowSetupObject.getFieldChoices(sandbox);
        Set<String> names = new HashSet<String>();
        for (Object choice : choices)
            names.add(choice.toString());
        assertTrue(names.toString(), names.contains(FieldListProvider.providerNames[1]));
        assertTrue(names.toString(), names.contains(FieldListProvider.providerNames[17]));
        PersistentTypeLists types = new PersistentTypeLists(true);
        types.getTypeList(22);
        NamedItemList built = types.buildNamedLists();
        Set<String> listNames = new HashSet<String>();
        for (Object list : built)
            listNames.add(list.toString());
        assertTrue(listNames.toString(), listNames.contains(FieldListProvider.providerNames[22]));
    }

    @Test
    public void resourcesOfOrganizationsAndNamesOfPersons() throws Exception {
        Organization corp = new Organization(sandbox, 101L, "Corp", "", 0L, "C", 0L);
        Organization sales = new Organization(sandbox, 102L, "Sales", "", 101L, "S", 0L);
        corp.addChild(sales);
        LaborResource boss = new LaborResource(corp, null, null, sandbox);
        LaborResource seller = new LaborResource(sales, null, null, sandbox);
        // the resource pool links each resource to its organization as it loads them
        LaborResourceList pool = sandbox.getResourceManager();
        pool.processEntry(sandbox, boss);
        pool.processEntry(sandbox, seller);

        Set all = collect((ExtIterator) new HierarchicalCategory.AllResourceReferenceField(0, 1, sandbox).resolveTarget(sandbox, corp));
        assertEquals(2, all.size());
        assertTrue(all.contains(boss) && all.contains(seller));
        Set direct = collect((ExtIterator) new HierarchicalCategory.DirectResourceReferenceField(0, 2, sandbox).resolveTarget(sandbox, corp));
        assertEquals(1, direct.size());
        assertTrue(direct.contains(boss));

        // a person's name for the approval and my work prints, and the persons the user choosers list
        Person person = new Person(501L, true);
        person.setFirstName(sandbox, "Ada");
        person.setLastName(sandbox, "Lovelace");
        User user = new User(sandbox, person, "ada");
        sandbox.getUsers().addUser(user);
        assertEquals(user.getName(), sandbox.getPersonName(501L));
        assertTrue(user.getName().contains("Lovelace"));
        assertNull(sandbox.getPersonName(502L));
        assertTrue(sandbox.getPersonList().contains(user));

        // the planner's grid works while its tab has a project; the distribution views take their resources
        // from the project's performing organizations when it is restricted to them, else from all
        sandbox.setRootOrganization(corp);
        assertFalse(sandbox.findOwner(4L));
        Project project = new Project(sandbox, true, 1);
        sandbox.getProjectList().nodes.add(project);
        sandbox.getProjectList().putProject(4L, project);
        assertTrue(sandbox.findOwner(4L));
        assertSame(corp, sandbox.getOrganizations(4L));
        PerformingOrgs orgs = new PerformingOrgs();
        orgs.add(sales);
        project.setPerformingOrgs(orgs);
        project.setOrgRestricted(true);
        assertSame(orgs, sandbox.getOrganizations(4L));
        assertTrue(PerformingOrgs.create(sandbox.getOrganizations(4L)).containsResource(seller));
        assertFalse(PerformingOrgs.create(sandbox.getOrganizations(4L)).containsResource(boss));
    }

    @Test
    public void currentObjectsFiltersAndRatesOfTheSandbox() {
        // a rate read from XML per day (ImportXML's unitless cost format) is kept per millisecond and written back per day
        FieldCostRateData.XMLUnitlessCostFormat perDay = new FieldCostRateData.XMLUnitlessCostFormat(TimeScale.day);
        FieldCostRateData rate = new FieldCostRateData(sandbox);
        assertEquals(3, rate.parse2("480", perDay));
        assertEquals("480", perDay.formatData(rate));

        // the API's UISession.setCurrent: the object of a kind with that id becomes current
        Project project = new Project(sandbox, true, 1);
        sandbox.addProject(0, project);
        assertTrue(sandbox.setCurrentById(1, project.getInternalId(), -1));
        assertSame(project, sandbox.getCurrent(1));
        assertFalse(sandbox.setCurrentById(1, project.getInternalId() + 1000, -1));

        // the reports' project filter is kept and read back; setting the same one again is no change
        FilterField filter = new FilterField();
        assertTrue(sandbox.setProjectFilter(filter));
        assertSame(filter, sandbox.getProjectFilter());
        assertFalse(sandbox.setProjectFilter(filter));
    }

    @Test
    public void planningProjectsAndItemsInUse() throws Exception {
        // the reports' "Planner Projects" node lists the projects open in the planner, not the others held
        Project planned = new Project(sandbox, true, 1);
        sandbox.addProject(0, planned);
        Project other = new Project(sandbox, true, 1);
        sandbox.getOpenProjects().add(other);
        assertTrue(sandbox.isInPortfolio(planned));
        assertFalse(sandbox.isInPortfolio(other));

        // a field a formula names is in use (the config import keeps it); a field nothing names is not
        SampleTask tasks = sandbox.getSampleTask();
        ExpressionField named = formula(tasks, "Named22", "Duration + Duration");
        assertFalse(sandbox.isInUse(named));
        formula(tasks, "Naming22", "Named22 + Named22");
        assertTrue(sandbox.isInUse(named));
        assertFalse(sandbox.isInUse((Field) null));

        // System > View Definitions refuses to delete a view another view reads, not the reading one
        ViewDefinition read = new ViewDefinition("Read", "READ22");
        read.setInternalId(5001);
        ViewDefinition reading = new ViewDefinition("Reading", "READING22");
        reading.setInternalId(5002);
        sandbox.getViewDefinitions().insertSorted(read);
        sandbox.getViewDefinitions().insertSorted(reading);
        assertFalse(sandbox.isViewDefinitionInUse(read.getInternalId()));
        // the reading view associated with the read one (ViewDefinitionDlg's Associate)
        reading.addField(new ViewFieldListProvider.ViewToViewReferenceField((int) reading.getInternalId(), (int) read.getInternalId()));
        assertTrue(sandbox.isViewDefinitionInUse(read.getInternalId()));
        assertFalse(sandbox.isViewDefinitionInUse(reading.getInternalId()));
        // or reading a field of the read view
        reading.getOtherFields().clear();
        reading.getOtherFields().add(new ExpressionField(sandbox, (int) read.getInternalId(), 1, FieldDefinitionGrid.FORMULA, FieldDataOperator.getDefault()));
        assertTrue(sandbox.isViewDefinitionInUse(read.getInternalId()));
    }

    @Test
    public void importConflictsAndEditedPreferencesAskWhatTheSandboxHolds() {
        // a view definition, alias map or canned report met again after it was replaced (as containsItem)
        ViewDefinition replaced = new ViewDefinition("Replaced22", "REPLACED22");
        assertFalse(sandbox.isProtectedItem(replaced));
        sandbox.forceTruncation(replaced);
        assertTrue(sandbox.isProtectedItem(replaced));
        assertTrue(sandbox.isRestored(replaced));
        assertFalse(sandbox.isRestored(new ViewDefinition("Other22", "OTHER22")));

        // the issues' options dialog records a change of the preference the sandbox holds, not of its working copy
        ForumIssuePreference shown = new ForumIssuePreference(sandbox, "Shown22");
        sandbox.getViewPreferences().forumIssuePrefs.addItem(shown);
        assertTrue(sandbox.isTracked(shown));
        assertTrue(sandbox.isStored(shown));
        assertFalse(sandbox.isTracked(new ForumIssuePreference(shown)));
    }

    /** A formula field of the tasks, as FieldDefinitionGrid.createFormulaField makes it, added to them. */
    ExpressionField formula(SampleTask tasks, String name, String text) throws Exception {
        ExpressionField field = new ExpressionField(sandbox, tasks.getFieldDataProviderId(), tasks.nextFieldId(),
                FieldDefinitionGrid.FORMULA, FieldDataOperator.getDefault());
        field.setDefaultText(name);
        field.parse(sandbox, tasks, text);
        tasks.addField(field);
        return field;
    }

    static Set collect(ExtIterator it) {
        Set result = new HashSet();
        for (it.reset(); it.hasNext();)
            result.add(it.next());
        return result;
    }
}

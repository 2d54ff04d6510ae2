/*
 * Unit tests that build a Sandbox by hand and check that its list, iterator and lookup methods
 * return what was put into it. Each test gets a new Sandbox from setUp, made inside an exclusive
 * static container with access control switched off; tearDown clears the container and switches
 * access control back on. The first three tests add organizations, resources, costs, categories,
 * unit groups and a project directly, then compare the sandbox's iterators against them. The last
 * test starts a real server on a free port, creates the domain's tables, and reads user roles and
 * issue types back through server sandbox copies.
 */
package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.domainconfig.DomainConfigObject;
import com.selsaza.psnext.domainconfig.DomainConfigPanel;
import com.selsaza.psnext.domainconfig.DomainConfigStatics;
import com.selsaza.psnext.domainconfig.DomainObject;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.servlet.PSServer;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The lists the sandbox answers from what it holds: the resources and cost items of organizations,
 * job classifications and skills (as the field engine loops on them), the cost setup lists, the
 * field lists and projects the planner and the reports iterate, and the setup lists a server
 * sandbox reads from the domain's tables.
 */
public class SandboxListsTest {

    /**
     * Replaced before every test, so no test sees objects added by another.
     */
    Sandbox sandbox;

    @Before
    public void setUp() {
        // The container is made before the sandbox is constructed, and tearDown clears it, so each
        // test's sandbox is built inside a container of its own.
        StaticContainer.createExclusiveContainer();
        // Switched off for every test here and switched back on in tearDown.
        Util.setAccessControlEnabled(false);
        sandbox = new Sandbox();
    }

    @After
    public void tearDown() {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    /**
     * Drains an iterator into a list so results can be compared with equals and contains. An
     * ExtIterator is reset first, so one that was already read is read again from its start; a
     * plain Iterator is read from wherever it stands and is used up.
     */
    static List<Object> list(Iterator it) {
        List<Object> result = new ArrayList<Object>();
        if (it instanceof ExtIterator)
            ((ExtIterator) it).reset();
        while (it.hasNext())
            result.add(it.next());
        return result;
    }

    @Test
    public void resourcesAndCostsOfOrganizationsJobClassesAndSkills() throws Exception {
        // Root organization id 10 with parent -1; Sales (id 11) names 10 as its parent and is then
        // added as root's child, giving a two-level tree.
        Organization root = new Organization(sandbox, 10L, "Company", "", -1L, "C", 0);
        Organization sales = new Organization(sandbox, 11L, "Sales", "", 10L, "S", 0);
        root.addChild(sales);
        JobClassification engineer = new JobClassification(sandbox, 20L);
        Skill java = new Skill(sandbox, -1L, "Java");
        java.setInternalId(30L);
        // Ann sits directly in root with the engineer classification and the Java skill; Bob sits
        // in Sales with neither.
        LaborResource ann = new LaborResource(root, engineer, java, sandbox);
        ann.setInternalId(101L);
        LaborResource bob = new LaborResource(sales, null, null, sandbox);
        bob.setInternalId(102L);
        sandbox.getLaborResources().add(ann);
        sandbox.getLaborResources().add(bob);
        // The only cost item, attached to Sales rather than to root.
        Cost travel = new Cost(sandbox, 201L);
        travel.setOrg(sales);
        sandbox.getCosts().addOrReplace(travel);

        // All resources of root are two (Ann directly, Bob through Sales), while direct ones are
        // only Ann, hence the size 1 below.
        assertEquals(2, list(sandbox.allResources(root)).size());
        assertEquals(list(sandbox.directResources(root)), list(sandbox.lookupIterator(root)));
        assertEquals(1, list(sandbox.directResources(root)).size());
        assertTrue(list(sandbox.allAssignmentHashes(root)).contains(bob));
        assertEquals(1, list(sandbox.directResources(engineer)).size());
        assertTrue(list(sandbox.getResources(engineer)).contains(ann));
        assertTrue(list(sandbox.allResources(java)).contains(ann));
        assertFalse(list(sandbox.directResources(java)).contains(bob));
        // Travel is reached from root only through its child Sales, so it is in allCosts(root) but
        // directCosts(root) is empty.
        assertTrue(list(sandbox.allCosts(root)).contains(travel));
        assertTrue(list(sandbox.directCosts(root)).isEmpty());
        assertTrue(list(sandbox.costHashes(sales)).contains(travel));

        // the field engine's loops over the members of a group
        assertTrue(list(new FieldIteratorProvider.DirectResourceIteratorProvider(sandbox).getIterator(sales)).contains(bob));
        assertTrue(list(new FieldIteratorProvider.DirectCostIteratorProvider(sandbox).getIterator(sales)).contains(travel));
        // No user was added to Sales, so the user loop yields nothing.
        assertTrue(list(new FieldIteratorProvider.DirectUserIteratorProvider(sandbox).getIterator(sales)).isEmpty());
    }

    @Test
    public void costCategoriesAndUnitGroupsOfTheCostSetup() throws Exception {
        // Two categories with negative ids; names and accounting codes are what the lookups below
        // match on.
        CostCategory travel = new CostCategory(sandbox);
        travel.setInternalId(-1001L);
        travel.setName("Travel");
        travel.setAccountingCode("T1");
        CostCategory training = new CostCategory(sandbox);
        training.setInternalId(-1002L);
        training.setName("Training");
        training.setAccountingCode("T2");
        sandbox.addCategory(travel, false);
        sandbox.addCategory(training, false);
        DefaultUnitGroup days = new DefaultUnitGroup(-1003L, "Days");
        sandbox.addUnitGroup(days, false);

        Cost cost = new Cost(sandbox, 301L);
        // Matching by name or by accounting code returns true when such a category is held;
        // "Nothing" matches none and returns false.
        assertTrue(cost.setCategoryByName("Training"));
        assertTrue(cost.setCategoryByCode("T1"));
        assertFalse(cost.setCategoryByName("Nothing"));
        assertTrue(cost.setUnitGroupByName("Days"));
        // Exactly the two categories added above.
        assertEquals(2, sandbox.getCostItemCategories().size());
        assertEquals(1, sandbox.c_().size());
        assertTrue(list(sandbox.unitGroupIterator()).contains(days));

        // the cost setup drops a new category from the sandbox through this list
        sandbox.getCostItemCategories().remove(training);
        // After removing Training from the list getCostItemCategories returns, both category
        // iterators agree and lack it, and name lookup fails, so the test relies on that list
        // being the one the sandbox reads from.
        assertEquals(list(sandbox.costCategoryIterator()), list(sandbox.getCostCategories()));
        assertFalse(list(sandbox.getCostCategories()).contains(training));
        assertFalse(cost.setCategoryByName("Training"));
    }

    @Test
    public void fieldListsAndProjectsThePlannerAndTheReportsIterate() throws Exception {
        // A fresh sandbox already has field list providers; the ids list is the failure message,
        // showing which ids were found.
        List<Object> lists = list(sandbox.getFieldListProviders());
        List<Integer> ids = new ArrayList<Integer>();
        for (Object o : lists)
            ids.add(((FieldListProvider) o).getFieldDataProviderId());
        assertTrue(ids.toString(), ids.contains(1) && ids.contains(2) && ids.contains(6) && ids.contains(17));
        // getProviderIterator must yield the same providers in the same order.
        assertEquals(lists, list(sandbox.getProviderIterator()));
        // a task reaches its project's and the globals' fields, not its assignments'
        List<Integer> related = new ArrayList<Integer>();
        // Providers related to provider 2 are expected to include 1 and 2 but not 5.
        for (Object o : sandbox.getFieldListProviders(2))
            related.add(((FieldListProvider) o).getFieldDataProviderId());
        assertTrue(related.toString(), related.contains(1) && related.contains(2) && !related.contains(5));
        assertNotNull(Header.buildParseList(sandbox, 2, false));
        // No view definition has been added, so there are no view providers.
        assertFalse(sandbox.getViewFieldListProviders().hasNext());

        // The project is opened with full access and defaults, then added both to the open
        // projects and to the sandbox under key 0.
        Project project = new Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        // The same 164033 key is passed to iterateByType, getContext and getProjectIterator; each
        // must find the one project.
        assertEquals(1, list(sandbox.iterateByType(164033L)).size());
        assertTrue(list(sandbox.getProjects()).contains(project));
        assertTrue(sandbox.getContext(164033L).contains(project));
        assertTrue(list(sandbox.getProjectIterator(164033L, false)).contains(project));
    }

    @Test
    public void setupListsOfAServerSandbox() throws Throwable {
        // Only the path of the properties file is chosen here; PSServer.main is given it and the
        // domain config is read back from it.
        File dir = Files.createTempDirectory("sandboxlists").toFile();
        File config = new File(dir, "PSServer.properties");
        int port;
        // Port 0 asks the system for a free port; try-with-resources closes the socket before the
        // server binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PSServer.main(new String[] { "-port", String.valueOf(port), config.getPath() });
        DomainConfigObject configObject = new DomainConfigObject();
        DomainConfigStatics.readDomainConfig(config.getPath(), null, configObject);
        // The domain is found under the name "localhost.<port>.psnext", built from the chosen
        // port.
        DomainObject domain = configObject.getDomainObjects().findByDomain("localhost." + port + ".psnext");
        // Table creation returns a text report; the test passes only if it contains
        // "*SUCCESSFUL*", and prints the report otherwise.
        String result = DomainConfigPanel.createUpdateTables(domain, null);
        assertTrue(result, result.contains("*SUCCESSFUL*"));

        DomainConfig cfg = PSServlet.getConfigData("localhost." + port + ".psnext");
        DBReqHeader h = cfg.getDBReqHeader();
        // A connection of its own, built from the domain's request header and closed by close2 at
        // the end.
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());

        // the snapshot request's setup lists: the user roles in their version, unchanged ones marked -99
        HashMap items = cfg.getLastestSandboxItems(db, 0x100000000000L, new HashMap(), 1L);
        Sandbox.Tandem roles = (Sandbox.Tandem) items.get("UserRoles");
        assertNotNull(items.keySet().toString(), roles);
        // The role list returned holds an item with internal id -1.
        assertNotNull(((Sandbox.PersistentUserRoleList) roles.data).getItems().findByInternalId(-1L));
        Map<String, Integer> known = new HashMap<String, Integer>();
        known.put("UserRoles", roles.version);
        // Sending back the version just received gives an entry with version -99 and no data.
        Sandbox.Tandem same = (Sandbox.Tandem) cfg.getLastestSandboxItems(db, 0x100000000000L, known, 1L).get("UserRoles");
        assertEquals(-99, same.version);
        assertNull(same.data);

        // issue types stored by one server sandbox are read by the next (as the overview's server job reads them)
        Sandbox server = cfg.getServerSandboxCopy(db, null);
        assertTrue(server.getPortfolios().isEmpty());
        // (a new domain stores the standard issue types)
        int stored = server.getTypes(17).size();
        assertTrue(stored > 0);
        server.getTypes(17).add(new IssueType("Defect", 5L));
        // Stores the type lists through a session with user id 1.
        server.getPersistentTypeLists().insertOrUpdate(db, new SessionData(1L), true);
        Sandbox next = cfg.getServerSandboxCopy(db, null);
        // A second server sandbox copy reads the types back; Defect (id 5) is expected last, at
        // index stored.
        next.loadIssueTypes(db);
        List<Object> types = list(next.issueTypeIterator());
        assertEquals(stored + 1, types.size());
        assertEquals("Defect", ((IssueType) types.get(stored)).getName());
        assertEquals("Defect", next.typeMap(17).get(5L));
        assertNotNull(next.findType(17, "Defect"));
        assertSame(next.getTypeList(17), next.getTypes(17));
        // Nothing was stored under list 22.
        assertTrue(next.getTypes(22).isEmpty());
        db.close2();
    }
}

/*
 * Checks that a new Sandbox answers its setup getters: the work flows and their ACLs of each kind,
 * the field lists and their provider ids, the organization category, the report and session
 * settings, and the setup objects that a server sandbox reads for the configuration export. setUp
 * opens an exclusive static container, turns access control off and then builds the sandbox, so
 * every test starts from a fresh one. tearDown undoes both settings. The last test starts a server
 * on a free port, creates the domain's tables and reads a server sandbox copy through its own
 * Database.
 */
package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.collaboration.CollabType;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.domainconfig.DomainConfigObject;
import com.selsaza.psnext.domainconfig.DomainConfigPanel;
import com.selsaza.psnext.domainconfig.DomainConfigStatics;
import com.selsaza.psnext.domainconfig.DomainObject;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.portfoliocontrol.SandboxRankingData;
import com.selsaza.psnext.servlet.PSServer;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.SecurityObject;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ServletJobNamedItemList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowACL;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The setup lists and settings the sandbox's getters answer: the work flows and their ACLs of each kind,
 * the field lists and categories the views and reference fields use, the report and session settings,
 * and the setup objects a server sandbox reads from the domain's tables for the configuration export.
 */
public class SandboxSetupListsTest {

    /**
     * Rebuilt by setUp before each test, so lists filled by one test never reach another.
     */
    Sandbox sandbox;

    @Before
    public void setUp() {
        // The container is opened before the Sandbox is constructed, so the sandbox is built
        // inside it; tearDown clears it.
        StaticContainer.createExclusiveContainer();
        // JUnit runs @After even when a test fails, so access control is always turned back on.
        Util.setAccessControlEnabled(false);
        sandbox = new Sandbox();
    }

    @After
    public void tearDown() {
        StaticContainer.clearExclusiveContainer();
        Util.setAccessControlEnabled(true);
    }

    @Test
    public void workFlowsAndTheirAclsOfEachKind() throws Exception {
        // Kinds 17 and 22 are kept in separate lists; the internal ids 501 and 502 are what the
        // lookups below search for.
        WorkFlowItem issueFlow = new WorkFlowItem("Issue flow", 17);
        issueFlow.setInternalId(501L);
        WorkFlowItem documentFlow = new WorkFlowItem("Review", 22);
        documentFlow.setInternalId(502L);
        sandbox.getWorkFlowSetup().getItemList(17).add(issueFlow);
        sandbox.getWorkFlowSetup().getItemList(22).add(documentFlow);
        WorkFlowACL managers = new WorkFlowACL("Managers", 17);
        // The three-argument ACL goes into the type-one list and the two-argument one into the
        // permission list; the responsible and permissions fields below each read their own list
        // back.
        WorkFlowACL owners = new WorkFlowACL("Owners", 17, 1);
        sandbox.getWorkFlowSetup().getPermissionList(17).add(managers);
        sandbox.getWorkFlowSetup().getTypeOneAclList(17).add(owners);

        assertSame(issueFlow, sandbox.getWorkFlowItems(17).findByInternalId(501L));
        assertTrue(sandbox.getWorkFlowItemList(22).contains(documentFlow));
        assertTrue(sandbox.getWorkFlowNodes(22).contains(documentFlow));
        // the documents and issues look their work flows up among all kinds
        assertSame(documentFlow, sandbox.getWorkFlowItems().findItemById(502L));
        assertSame(issueFlow, sandbox.getWorkFlowItems().getItem(501L));

        // the issue type fields offer the shared ACLs of their kind
        assertSame(managers, new CollabType.TypePermissionsField(17).getAclList(sandbox).getByName("Managers"));
        assertSame(owners, new CollabType.TypeResponsibleField(17).getAclList(sandbox).getByName("Owners"));
        // a state bound to the sandbox takes the shared ACLs it names
        WorkFlowNode open = new WorkFlowNode("Open", 0, 0, 1L, 17);
        // These are new objects that only share a name and kind with the registered ACLs; the
        // assertSame checks prove that bindToSandbox replaces them with the registered instances.
        open.setAcl(new WorkFlowACL("Managers", 17));
        open.setSecondAcl(new WorkFlowACL("Owners", 17, 1));
        open.bindToSandbox(sandbox, 17, new HashSet());
        assertSame(managers, open.getAcl());
        assertSame(owners, open.getSecondAcl());

        // the configuration export lists each kind's work flows and ACLs
        boolean found = false;
        // getWorkFlows nests three levels (kinds, then lists, then items), and found is OR-ed, so
        // a match in any list of any kind passes.
        for (Object kind : (NamedItemList) sandbox.getWorkFlows())
            for (Object list : (NamedItemList) kind)
                found |= ((NamedItemList) list).contains(issueFlow);
        assertTrue(found);
    }

    @Test
    public void fieldListsAndCategoriesOfTheViewsAndReferenceFields() throws Exception {
        // Each list reports a fixed provider id; getFieldList(6) must hold at least one field, and
        // every field in it must have provider id 6.
        assertEquals(15, sandbox.getFieldDefinitions().getFieldDataProviderId());
        assertEquals(16, sandbox.getFieldRegistry().getFieldDataProviderId());
        assertEquals(13, sandbox.getPendingOrgFieldList().getFieldDataProviderId());
        List<?> resourceFields = sandbox.getFieldList(6);
        assertFalse(resourceFields.isEmpty());
        for (Object field : resourceFields)
            assertEquals(6, ((Field) field).getProviderId());
        // formulas with no object of their own are evaluated against the global record
        assertSame(sandbox.getGlobalProvider(), sandbox.getRootDataProvider());
        assertSame(sandbox.getGlobalProvider(), sandbox.getValueProvider());
        assertSame(sandbox.getCostFormats(), sandbox.listFormats(false));

        // Sales names 10 as its parent id and is also attached with addChild; the root's parent id
        // is -1.
        Organization root = new Organization(sandbox, 10L, "Company", "", -1L, "C", 0);
        Organization sales = new Organization(sandbox, 11L, "Sales", "", 10L, "S", 0);
        root.addChild(sales);
        sandbox.setRootOrganization(root);
        assertSame(root, sandbox.getCategory(7));
        // The all-children reference field over category 7 yields the root itself as well as its
        // child.
        List<Object> orgs = SandboxListsTest.list(new BasicHierarchicalCategory.AllChildrenReferenceField(sandbox, 7, 15).getIterator(sandbox));
        assertTrue(orgs.contains(root) && orgs.contains(sales));
        // The inactive organization root is a separate node with the fixed id -99999.
        assertEquals(-99999L, sandbox.getInactiveOrgRoot().getInternalId());
    }

    @Test
    public void reportAndSessionSettings() throws Exception {
        // setVersion(5, 2) is read back two ways: 5 as both the primary report setting and the
        // project version mask, and 2 as both the sort option and the secondary setting.
        sandbox.setVersion(5, 2);
        assertEquals(5, sandbox.getPrimaryReportSetting());
        assertEquals(5, sandbox.getProjectVersionMask());
        assertEquals(2, sandbox.getSortOption());
        assertEquals(2, sandbox.getSecondaryReportSetting());

        sandbox.setLanguageCode("fr");
        assertEquals("fr", sandbox.getLocale());
        // Only active resources are loaded until enableInactiveResourceLoading is called.
        assertTrue(sandbox.isLoadingActiveResourcesOnly());
        sandbox.enableInactiveResourceLoading();
        assertFalse(sandbox.isLoadingActiveResourcesOnly());
        sandbox.setDirty(true);
        assertTrue(sandbox.hasPendingChanges());

        // Once the data date is locked, the edit date equals the current date; reading it twice
        // checks that a second call gives the same value.
        sandbox.lockDataDate();
        assertEquals(sandbox.getCurrentDate(true), sandbox.getEditDate());
        assertEquals(sandbox.getCurrentDate(true), sandbox.getEditDate());

        // Ranking data has provider id 28 and is cached, so a second call returns the same
        // instance.
        SandboxRankingData ranking = sandbox.getRankingData();
        assertEquals(28, ranking.getFieldDataProviderId());
        assertSame(ranking, sandbox.getRankingData());
        assertNotNull(sandbox.getInternalFields().startDateField);
        assertSame(sandbox.getInternalFields(), sandbox.getInternalFields());
    }

    @Test
    public void setupObjectsOfTheConfigurationExportOnAServer() throws Throwable {
        // Only the properties file's path is chosen here; the server is started with it, and
        // readDomainConfig reads it back.
        File dir = Files.createTempDirectory("sandboxsetup").toFile();
        File config = new File(dir, "PSServer.properties");
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed straight away so
        // that the server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PSServer.main(new String[] { "-port", String.valueOf(port), config.getPath() });
        DomainConfigObject configObject = new DomainConfigObject();
        DomainConfigStatics.readDomainConfig(config.getPath(), null, configObject);
        // The domain name is built from the port: for port 5000 it is "localhost.5000.psnext".
        DomainObject domain = configObject.getDomainObjects().findByDomain("localhost." + port + ".psnext");
        String result = DomainConfigPanel.createUpdateTables(domain, null);
        // createUpdateTables returns a message; success is recognised by "*SUCCESSFUL*" inside it,
        // and the whole message becomes the failure text.
        assertTrue(result, result.contains("*SUCCESSFUL*"));
        DomainConfig cfg = PSServlet.getConfigData("localhost." + port + ".psnext");
        DBReqHeader h = cfg.getDBReqHeader();
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());
        // The server sandbox is read through its own Database built from the domain's request
        // header.
        Sandbox server = cfg.getServerSandboxCopy(db, null);

        // the objects the export writes under their tags
        Object[][] tags = { { 22, TimeTrackingObject.class }, { 25, EmailSetupObject.class },
                { 47, Sandbox.PersistentAssignmentOptions.class }, { 116, SecurityObject.class } };
        // Each row pairs an export tag id with the class its loaded value must have; the failure
        // message shows the tag id and the value actually loaded.
        for (Object[] tag : tags) {
            ConfigItems.ObjectTag objectTag = new ConfigItems.ObjectTag((Integer) tag[0]);
            objectTag.loadValue(server);
            assertTrue(tag[0] + ": " + objectTag.getValue(), ((Class<?>) tag[1]).isInstance(objectTag.getValue()));
        }
        // the built-in roles and the default ACLs of a new domain
        assertTrue(server.getUserGroups().size() > 0);
        assertFalse(server.getDefaultPermissions().isEmpty());
        assertNotNull(server.getCorporateAccessControlList("AccessResourceBundle"));
        // the scheduled jobs are read from the domain's table
        assertTrue(((ServletJobNamedItemList) server.getServletJobs()).isLoaded());
        // Portfolio definitions and filters are the same object.
        assertSame(server.getPortfolioDefinitions(), server.getFilters());
        db.close2();
    }
}

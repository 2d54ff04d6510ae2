package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.api.SessionLoginTest;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.OnlineClientSession;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.InsertRecurringTaskDialog;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.setup.CurrencySetup;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.Util;

import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a client's sandbox reads from its server when the setup asks for it: the setup records of a
 * load flag and the export scenarios (locked for editing), the solution bundles, the currencies and
 * the portfolio folders; organizations taken out of the tree go under the reorganization root; the
 * category trees and the domain's week start come with the first refresh.
 */
public class SandboxSetupLoadersTest {

    static URL url;
    Client client;
    Sandbox sandbox;

    @BeforeClass
    public static void startServer() throws Exception {
        url = new URL(SessionLoginTest.startServerWithTables("sandboxsetuploaders"));
    }

    /** Logs a client in as the domain's administrator and leaves what a passed licence check leaves. */
    @Before
    public void logIn() throws Exception {
        StaticContainer.createExclusiveContainer();
        // as the client's frame starts it (Util.initFrame)
        Util.setClientMode(true);
        client = new Client(null, null, false);
        OnlineClientSession session = new OnlineClientSession(new Client.StatusUI(), null, url, false, "psnextadmin",
                Enigma.encryptString("secret").toCharArray(), null, false);
        assertNotNull(session.login());
        client.session = session;
        newSandbox();
    }

    /** Gives the logged-in client a new, empty sandbox (as a new start of the client has). */
    void newSandbox() {
        client.session.sandbox = sandbox = new SandboxSnapshotProcessor();
        Util.setCurrentSandbox(sandbox);
    }

    @After
    public void tearDown() {
        StaticContainer.clearExclusiveContainer();
    }

    static boolean hasName(Iterable<?> items, String name) {
        for (Object item : items)
            if (item instanceof NamedItem && name.equals(((NamedItem) item).getName()))
                return true;
        return false;
    }

    @Test
    public void setupRecordsOfALoadFlagAreReadAndLockedForEditing() {
        // the time tracking panel in edit mode, the e-mail panel, the security config item
        long user = Client.getUser().getInternalID();
        assertFalse(sandbox.getTimeTracking().getInternalLock() == user);
        sandbox.loadObjects(0x100L, true);
        assertEquals(user, sandbox.getTimeTracking().getInternalLock());
        sandbox.loadFlagged(0x400000000L, true);
        assertEquals(user, sandbox.getEmailSetup().getInternalLock());
        // the config import locks the export scenarios; a solution's uninstall reads them to edit them
        sandbox.lockExportScenarios(true, true);
        assertTrue(sandbox.getExportScenarioSetup().isLockedByCurrentUser());
        newSandbox();
        sandbox.loadExportScenarios(true, true);
        assertTrue(sandbox.getExportScenarioSetup().isLockedByCurrentUser());
        // the config import of view definitions reads them to edit them
        sandbox.loadViewDefinitions();
        assertTrue(sandbox.getViewDefinitionList().isLockedByCurrentUser());
        // the API's system lists load by flag: the interlink maps' record is one of the sandbox's loaders
        sandbox.loadCategories(0x8000000L, 0L, 0, false);
        assertTrue(sandbox.getInterLinkMapListRecord().getInternalVersion() >= 0);
    }

    @Test
    public void solutionBundlesAndCurrenciesComeFromTheServer() throws Throwable {
        // a bundle stored as the solutions setup saves its record
        PersistentSolutionList record = sandbox.getParticipantSetup();
        assertTrue(record.loadRemote(true, true));
        record.getItemList().add(new SolutionBundle("Starter kit", "", sandbox));
        record.saveRemote(true);
        // a currency added as the currency setup saves the list
        CurrencySetup.CurrencyList currencies = new CurrencySetup.CurrencyList(null);
        currencies.remoteGet(true);
        LinkedNodeList formats = new LinkedNodeList();
        formats.add(new FieldCostData.costFormat(false, "Euro", 0.9, "EU", "D", "", true));
        currencies.currencyList = formats;
        currencies.save(true);

        newSandbox();
        sandbox.loadBundles();
        assertTrue(hasName(sandbox.getSolutionBundles(), "Starter kit"));
        sandbox.loadCurrencies();
        assertEquals(1, sandbox.getCurrencyFormats().size());
        assertEquals("Euro", ((FieldCostData.costFormat) sandbox.getCurrencyFormats().getFirst()).name);
    }

    @Test
    public void theFirstRefreshTakesInTheDomainsWeekStart() {
        // until the domain's time scale is read the week starts on the built-in default (Tuesday)
        StaticContainer.getCurrentContainer().maxRetries = Calendar.TUESDAY;
        sandbox.refreshData(true);
        assertEquals(Calendar.SUNDAY, StaticContainer.getCurrentContainer().maxRetries);
        // a recurring task weekly on Thursday from Monday 14 Dec 2026 first falls on Thursday 17 Dec
        TimeZone zone = TimeZone.getTimeZone("UTC");
        Calendar c = Calendar.getInstance(zone);
        c.clear();
        c.set(2026, Calendar.DECEMBER, 14);
        InsertRecurringTaskDialog.Options weekly = new InsertRecurringTaskDialog.Options(c.getTimeInMillis());
        c.set(2026, Calendar.DECEMBER, 17);
        assertEquals(c.getTimeInMillis(), weekly.firstOccurrence(zone));
    }

    @Test
    public void organizationsTakenOutOfTheTreeGoUnderTheReorganizationRoot() throws Throwable {
        sandbox.refreshData(true);
        Organization closed = new Organization(null, Client.getNewIds(1), "Closed", "", 1L, "C", 0);
        closed.setDBstate(2);
        LinkedNodeList added = new LinkedNodeList();
        added.add(closed);
        HCProcessor.requestSaveHierarchicalCategories(Client.getDBReqHeader(), Client.getSessionData(), added, null);
        // the organization setup saves the tree and the organizations it took out
        Organization open = new Organization(null, Client.getNewIds(1), "Open", "", 1L, "O", 0);
        open.setDBstate(2);
        LinkedNodeList tree = new LinkedNodeList();
        tree.add(open);
        LinkedNodeList removed = new LinkedNodeList();
        removed.add(closed);
        HCProcessor.requestSaveHierarchicalCategories(Client.getDBReqHeader(), Client.getSessionData(), tree, removed);

        assertTrue(sandbox.getReorganizationRoot().getChildById(closed.getInternalId(), false) == closed);
        assertNull(sandbox.getRootOrganization().getChildById(closed.getInternalId(), false));
    }

    @Test
    public void theCategoryTreesOfANewDomainReachTheClientSandboxOnItsFirstRefresh() {
        // as the client session's log-in refreshes its sandbox; the domain tool stored each tree's root
        sandbox.refreshData(false);
        assertEquals(1L, sandbox.getJobClassificationRoot().getInternalId());
        assertEquals(1L, sandbox.getSkillRoot().getInternalId());
        assertTrue(sandbox.getPendingOrgRoot().getInternalId() > 0L);
        assertEquals(-1L, sandbox.getPendingOrgRoot().getParentId());
        assertNotNull(sandbox.getPortfolioFolderCatalog());
    }

    @Test
    public void savedResourcesTakeThePlaceOfTheirCopiesInTheSandbox() {
        // ResourceProcessor.updateResourceSummaries after a save that moved resources to other job classes
        LaborResource held = new LaborResource(sandbox, 77L, 1L);
        sandbox.getPublishedResources().addOrReplace(held);
        LaborResource saved = new LaborResource(sandbox, 77L, 1L);
        LinkedNodeList changed = new LinkedNodeList();
        changed.add(saved);
        sandbox.refreshResources(changed.extIterator());
        assertTrue(sandbox.getPublishedResources().findById(77L) == saved);
    }

    @Test
    public void portfolioFoldersAreReadAgainAfterTheirSetupSaves() throws Throwable {
        // a root folder and one below it, saved as the folder setup saves them
        long rootId = Client.getNewIds(2);
        long growthId = rootId + 1;
        PortfolioFolder root = new PortfolioFolder(rootId);
        root.setName("Portfolios");
        root.setParentId(-1L);
        PortfolioFolder growth = new PortfolioFolder(growthId);
        growth.setName("Growth");
        growth.setParentId(rootId);
        LinkedNodeList folders = new LinkedNodeList();
        folders.add(root);
        folders.add(growth);
        for (Object folder : folders)
            ((PortfolioFolder) folder).setDBstate(2);
        HCProcessor.requestSaveHierarchicalCategories(Client.getDBReqHeader(), Client.getSessionData(), folders, null);

        sandbox.refreshPortfolioFolders(true);
        assertEquals(rootId, sandbox.getRootPortfolioFolder().getInternalId());
        BasicHierarchicalCategory child = sandbox.getRootPortfolioFolder().getChildById(growthId, false);
        assertNotNull(child);
        assertEquals("Growth", child.getName());
    }

    @Test
    public void anItemASolutionBundleHoldsIsSolutionManaged() {
        // EmailSetupObject's import keeps an e-mail a solution manages; FormsSetup and FieldSetList ask the same
        EmailNamedItem weekly = new EmailNamedItem("Weekly", 26);
        weekly.setInternalId(11L);
        EmailNamedItem daily = new EmailNamedItem("Daily", 26);
        daily.setInternalId(12L);
        SolutionBundle kit = new SolutionBundle("Kit", "", sandbox);
        assertTrue(kit.getSolution().addReference(weekly));
        sandbox.getSolutionBundles().add(kit);
        assertTrue(sandbox.isSolutionManaged(weekly));
        assertTrue(sandbox.isInSolution(weekly));
        assertTrue(sandbox.isSolutionItem(weekly));
        assertFalse(sandbox.isSolutionManaged(daily));
        // the configuration import keeps (renames or skips) a form a solution holds, not a free one
        TemplateSetup.TemplateMasterReport held = new TemplateSetup.TemplateMasterReport("Held", 4L);
        held.setReportId(31L);
        TemplateSetup.TemplateMasterReport free = new TemplateSetup.TemplateMasterReport("Free", 4L);
        free.setReportId(32L);
        assertTrue(kit.getSolution().addReference(held));
        assertTrue(sandbox.isInUse(held));
        assertFalse(sandbox.isInUse(free));
    }
}

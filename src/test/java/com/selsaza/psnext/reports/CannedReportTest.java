package com.selsaza.psnext.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgsDialog;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.List;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Canned (static) reports defined in setup (setup.CannedReportPanel: New, the dialog's Access,
 * Save) and listed by the Reports tab's static report tree (CannedReportObject.populateReportTree),
 * behind the licence check.
 */
public class CannedReportTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("cannedreports");
        Util.setClientMode(true);
    }

    @AfterClass
    public static void clientModeOff() {
        Util.setClientMode(false);
    }

    /**
     * A canned report as the setup panel's New makes it, with the viewers its Access dialog gives
     * (none after its Clear all), saved.
     */
    static CannedReportObject saveCannedReport(String name, boolean readable) throws Exception {
        CannedReportObject report = new CannedReportObject(name, 0);
        report.setDBstate(2);
        report.accessList.clear();
        if (readable)
            AccessControlManager.staticReportManager().grantUser(Client.getCurrentUser(), report.accessList, "Category");
        report.save();
        return report;
    }

    static List<String> listedNames() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        CannedReportObject.populateReportTree(admin.sandbox, root, true);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < root.getChildCount(); i++)
            names.add(((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject().toString());
        return names;
    }

    @Test
    public void cannedReportsFromSetupAreListedToTheirViewers() throws Exception {
        saveCannedReport("Canned A", true);
        saveCannedReport("Canned B", true);
        saveCannedReport("Canned Hidden", false);
        // setup's list holds all three, the Reports tab lists those the user may read
        assertEquals(3, CannedReportObject.loadAllConfigs(admin.sandbox).size());
        List<String> names = listedNames();
        assertEquals(2, names.size());
        assertEquals(true, names.contains("Canned A") && names.contains("Canned B"));
    }

    /**
     * A canned report made by setup's New in a domain whose default static report permissions
     * (System > Default Permissions) were never set: every user may read it, so the Reports tab's
     * Static Reports lists it.
     */
    @Test
    public void aCannedReportMadeWithoutDefaultPermissionsIsListed() throws Exception {
        CannedReportObject report = new CannedReportObject("Canned Default", 0);
        report.setDBstate(2);
        report.save();
        boolean listed = listedNames().contains("Canned Default");
        report.setDBstate(4);
        report.save();
        assertEquals(true, listed);
    }

    /**
     * The setup page's Delete of a canned report just made (id 0, not saved yet): no setup list
     * refers to it, not even the commands of the new domain's workspaces (Sandbox.isReferenced).
     */
    @Test
    public void aNewCannedReportIsReferencedByNoWorkspace() {
        CannedReportObject report = new CannedReportObject("Canned New", 0);
        report.setDBstate(2);
        assertEquals(false, admin.sandbox.isReferenced(report));
    }

    /** The Access dialog's Add (AddAccessDialog.getFieldData) reads the server's organization tree into a fresh root. */
    @Test
    public void theAccessDialogsAddReadsTheOrganizationTree() throws Throwable {
        Organization tree = new Organization();
        tree.setSandbox(admin.sandbox);
        Organization.saveOrganization(tree);
        assertEquals(admin.sandbox.getRootOrganization().getInternalId(), tree.getInternalId());
        assertEquals(admin.sandbox.getRootOrganization().getName(), tree.getName());
    }

    /** The Reports tab's reload (reloadReports -> buildTrees) fills the static report tree. */
    @Test
    public void theReportsTabsTreesHoldTheCannedReports() throws Exception {
        saveCannedReport("Canned Tree", true);
        ReportDisplayPanel panel = new ReportDisplayPanel();
        panel.buildTrees();
        boolean found = false;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) findTree(panel, "trStaticReports").getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++)
            found |= "Canned Tree".equals(((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject().toString());
        assertEquals(true, found);
    }

    /**
     * Leaving the Reports tab (Client.saveComponentState -> saveState) after a project was saved
     * (message 113), for a user without the Planner Projects branch in the tree.
     */
    @Test
    public void leavingTheReportsTabAfterAProjectSaveKeepsTheTree() throws Exception {
        ReportDisplayPanel panel = new ReportDisplayPanel();
        panel.buildTrees();
        panel.saveState();
        assertEquals(true, panel.isDirty());
        panel.onMessage(null, 113);
        panel.saveState();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) findTree(panel, "trProjects").getModel().getRoot();
        assertEquals(true, root.getChildCount() > 0);
    }

    /**
     * The canned report dialog's projects (buildFavorite -> addItems), saved and read back, come
     * under the type code of its Projects data set (1), so the dialog shows them again.
     */
    @Test
    public void theProjectsOfACannedReportAreReadBackUnderTheirDataSets() throws Exception {
        CannedReportObject report = new CannedReportObject("Canned Projects", 0);
        report.setDBstate(2);
        report.favorite = new MasterReport.ExtReportFavorite(MasterReport.getNoneReport());
        report.setName("Canned Projects");
        LinkedNodeList projects = new LinkedNodeList();
        BasicProject project = new BasicProject(7L);
        project.setName("Alpha");
        projects.add(project);
        report.favorite.addItems(projects.iterator());
        report.save();
        List<Integer> typeCodes = new ArrayList<Integer>();
        for (Object o : CannedReportObject.loadAllConfigs(admin.sandbox))
            if ("Canned Projects".equals(o.toString()))
                for (Object item : ((CannedReportObject) o).favorite.items)
                    typeCodes.add(((MasterReport.ReportFavoriteContextItem) item).getTypeCode());
        report.setDBstate(4);
        report.save();
        assertEquals("[1]", typeCodes.toString());
    }

    /** Report Maintenance on a domain without master reports: an empty report tree, nothing to select yet. */
    @Test
    public void reportMaintenanceOpensOnADomainWithoutReports() throws Exception {
        ReportDisplayPanel panel = new ReportDisplayPanel();
        panel.buildTrees();
        assertEquals(0, admin.sandbox.getMasterReportList().getReports().size());
        panel.maintPanel.refreshReportTree();
        assertEquals(0, ((DefaultMutableTreeNode) panel.maintPanel.reportTree.getModel().getRoot()).getChildCount());
        assertEquals(true, panel.maintPanel.selectFirst);
    }

    static JTree findTree(Container parent, String name) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JTree && name.equals(c.getName()))
                return (JTree) c;
            JTree found = c instanceof Container ? findTree((Container) c, name) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** The Access dialog's Access column (AccessItem.capitalizeMarked): a viewer granted Read shows its letter. */
    @Test
    public void theAccessColumnShowsTheReadLetter() throws Exception {
        CannedReportObject report = saveCannedReport("Canned Read", true);
        AccessControlManager manager = AccessControlManager.staticReportManager();
        AccessItem item = (AccessItem) report.accessList.iterator().next();
        assertEquals("R", item.capitalizeMarked(manager.getLayout(), manager.bundleObjects));
    }

    /**
     * The canned report dialog's Orgs button lists the organizations in PerformingOrgsDialog's
     * nodes, whose renderer draws each with its organization's icon next to the check.
     */
    @Test
    public void theOrgsDialogDrawsAnOrganizationWithItsIcon() {
        Organization root = admin.sandbox.getRootOrganization();
        assertNotNull(new PerformingOrgsDialog.PerformingOrgNode(root).getIcon());
    }

    /** grantUser gives the right to the user it is given, not to the one logged in. */
    @Test
    public void aReportGrantedToAnotherUserIsReadByThatUserOnly() {
        AccessControlManager reports = AccessControlManager.staticReportManager();
        AccessControlList acl = new AccessControlList();
        BasicUser other = new BasicUser(admin.sandbox, 987654L, 0L);
        reports.grantUser(other, acl, "Category");
        assertTrue(reports.hasPermission(other, acl, "Category"));
        assertFalse(reports.hasPermission(Client.getCurrentUser(), acl, "Category"));
    }
}

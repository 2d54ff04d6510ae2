package com.selsaza.psnext.client;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostProcessor;
import com.selsaza.psnext.framework.*;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.net.URL;

import org.junit.After;
import org.junit.Test;

public class ScratchOfflineTest {
    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    static Client logIn(URL url) throws Exception {
        StaticContainer.createExclusiveContainer();
        Client client = new Client(null, null, false);
        LoggedInClient.AdminSession online = new LoggedInClient.AdminSession(url);
        OfflineSwitchTest.holdSession(client, "onlineSession", online);
        if (!online.runLoginLoop()) throw new IllegalStateException("login");
        return client;
    }

    @Test
    public void scratch() throws Throwable {
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("h").toString()); Util.setBatchMode(true);
        URL url = OfflineSwitchTest.startServer("scratch");
        Client client = logIn(url);
        Sandbox sandbox = Util.getSandbox();
        Organization root = sandbox.getRootOrganization();
        Organization sales = new Organization(null, Client.getNewIds(1), "Sales", "", 1L, "S", 0);
        sales.setDBstate(2);
        LinkedNodeList added = new LinkedNodeList();
        added.add(sales);
        HCProcessor.requestSaveHierarchicalCategories(Client.getDBReqHeader(), Client.getSessionData(), added, null);
        Cost travel = new Cost(root, sandbox, 1);
        travel.setDBstate(2);
        travel.setVersion(1);
        travel.setName(sandbox, "Travel");
        CostProcessor.saveCost(travel);
        LaborResource ann = new LaborResource(sandbox);
        ann.getPerson().initialize(sandbox, "Ann");
        ann.setWorkSchedule(sandbox.getWorkSchedules().getDefaultSchedule());
        ann.setOrganization(root);
        ann.setVersion(1);
        ann.getPerson().setDBstate(2);
        ann.getPersonalResData().setDBstate(2);
        ann.getBaseResource().setDBstate(2);
        ResourceProcessor.saveLaborResource(Client.getDBReqHeader(), Client.getSessionData(), ann);
        User user = new User((Organization) sandbox.getOrganizationRoot());
        user.setDBstate(2);
        sandbox.registerUser(user, true);
        new User.LoginIDField(sandbox).putData(sandbox, user, new com.selsaza.psnext.fieldengine.FieldStringData(sandbox, "amartin"), (com.selsaza.psnext.util.Slot) null, (com.selsaza.psnext.fieldengine.FieldContext) null);
        new User.FirstNameField(sandbox).putData(sandbox, user, new com.selsaza.psnext.fieldengine.FieldStringData(sandbox, "Anna"), (com.selsaza.psnext.util.Slot) null, (com.selsaza.psnext.fieldengine.FieldContext) null);
        new User.LastNameField(sandbox).putData(sandbox, user, new com.selsaza.psnext.fieldengine.FieldStringData(sandbox, "Martin"), (com.selsaza.psnext.util.Slot) null, (com.selsaza.psnext.fieldengine.FieldContext) null);
        LinkedNodeList users = new LinkedNodeList(); users.add(user);
        UserProcessor.saveUsers(Client.getDBReqHeader(), Client.getSessionData(), users);
        com.selsaza.psnext.projectplanner.Project project = new com.selsaza.psnext.projectplanner.Project(sandbox, true, 1);
        project.getAccess().grantFullAccess();
        project.initDefaults();
        project.setName("Bridge");
        sandbox.getOpenProjects().add(project);
        sandbox.addProject(0, project);
        com.selsaza.psnext.projectplanner.Task t = new com.selsaza.psnext.projectplanner.Task(sandbox, project);
        project.insertBefore(t, project.getAnchorTask()); t.initInserted(); t.setName("Design"); t.setDuration(2 * 86400000L);
        System.out.println("PROJECT SAVED " + project.save(client.getPersistentSession(), project.getVersion(), null, 4) + " id " + project.getInternalId());
        System.out.println("USER " + user.getInternalID());
        System.out.println("ANN " + ann.getInternalId() + " TRAVEL " + travel.getInternalID() + " SALES " + sales.getInternalId());

        client = logIn(url);
        sandbox = Util.getSandbox();
        System.out.println("ONLINE users " + sandbox.getUsers().size() + " pub " + sandbox.getPublishedResources().size() + " wrk " + sandbox.getWorkingResources().size()
            + " costs " + sandbox.getPublishedCosts().size() + "/" + sandbox.getWorkingCosts().size()
            + " orgs " + sandbox.getRootOrganization().getChildCount() + " jc " + sandbox.getJobClassifications().getInternalId() + " sk " + sandbox.getSkills().getInternalId()+ " pf " + sandbox.getPortfolioFolders().getInternalId());
        System.out.println("ONROLE " + Client.getUser().getUserRole() + " id " + Client.getUser().getPerson().getUserRoleId() + " items " + Client.getUser().getUserRole().getResolvedMenuItems().size() + " user " + System.identityHashCode(Client.getUser()));
        sandbox.loadResources();
        ann.setSandbox(sandbox); sandbox.addWorkingResource(ann);
        System.out.println("LOADED pub " + sandbox.getPublishedResources().size() + " wrk " + sandbox.getWorkingResources().size());
        client.switchToOffline(); System.out.println("SWITCHED roleid " + Client.getUser().getPerson().getUserRoleId() + " role " + Client.getUser().getUserRole()); ((OfflineClientSession) client.getPersistentSession()).synchronizeWithOnline();
        System.out.println("OFFLINE " + Util.isOfflineMode() + " pub " + sandbox.getPublishedResources().size() + " wrk " + sandbox.getWorkingResources().size()+ " costs " + sandbox.getPublishedCosts().size() + "/" + sandbox.getWorkingCosts().size());
        com.selsaza.psnext.framework.UserRoleObject role = Client.getUser().getUserRole();
        System.out.println("OFFUSER " + System.identityHashCode(Client.getUser()) + " roleid " + Client.getUser().getPerson().getUserRoleId() + " roles " + Util.getSandbox().getUserRoles());
        System.out.println("ROLE " + role + " items " + (role == null ? -1 : role.getResolvedMenuItems().size()) + " map " + Util.getSandbox().getUserOptions().getLayoutItemMap().size() + " sameSandbox " + (Util.getSandbox() == sandbox));
        java.lang.reflect.Method ct = Client.class.getDeclaredMethod("createTabs"); ct.setAccessible(true);
        System.out.println("TABS " + ct.invoke(client));
        OfflineClientSession offline = (OfflineClientSession) client.getPersistentSession();
        offline.saveOnExit();
        offline.stopEmbeddedServer();
        OfflineClientSession.flagLock.release();

        StaticContainer.createExclusiveContainer();
        new Client(null, null, false);
        OfflineClientSession restarted = new OfflineClientSession(new Client.StatusUI(), null, null, false, null, false);
        try {
            Client.getClient().setSession(restarted);
            if (!restarted.runLoginLoop()) throw new IllegalStateException("offline login");
            sandbox = restarted.getSandbox();
            sandbox.loadResources(); sandbox.fetchSnapshot(0x2001L, 0L, null);
            for (com.selsaza.psnext.util.ExtIterator it = sandbox.getUsers().userIterator(); it.hasNext();) System.out.println("U " + ((BasicUser) it.next()).getLoginID());
            System.out.println("RESTARTED users " + sandbox.getUsers().size() + " pub " + sandbox.getPublishedResources().size() + " wrk " + sandbox.getWorkingResources().size()
                + " costs " + sandbox.getPublishedCosts().size() + "/" + sandbox.getWorkingCosts().size()
                + " orgs " + sandbox.getRootOrganization().getChildCount());
            System.out.println("PERSON? " + sandbox.findPerson(ann.getInternalId()));
            System.out.println("ANN? " + sandbox.getWorkingResources().findById(ann.getInternalId()) + " " + sandbox.getPublishedResources().findById(ann.getInternalId()));
            System.out.println("TRAVEL? " + sandbox.getWorkingCosts().findById(travel.getInternalID()) + " " + sandbox.getPublishedCosts().findById(travel.getInternalID()));
            System.out.println("SALES? " + sandbox.getRootOrganization().getChildById(sales.getInternalId(), false));
        } finally {
            restarted.stopEmbeddedServer();
        }
    }
}

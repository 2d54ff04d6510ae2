package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.net.URL;

import org.junit.After;
import org.junit.Test;

/**
 * Going offline after setup work online (set up as in OfflineSyncTest, whose helpers it uses): the
 * organizations and skills saved online raise their roots' versions past those of the roots the
 * domain tool makes in a new offline database, and the synchronization still copies them there.
 */
public class OfflineSyncVersionsTest {

    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    @Test
    public void goingOfflineCopiesRootsWhoseOnlineVersionWasRaised() throws Throwable {
        OfflineSyncTest.useNewHomeWithDisplay();
        URL url = OfflineSwitchTest.startServer("offlineroots");
        OfflineSyncTest.loggedInAdmin(url);
        Sandbox sandbox = Util.getSandbox();
        // a top-level organization as the organization setup adds it: its parent is saved with it
        Organization root = sandbox.getRootOrganization();
        Organization sales = new Organization(null, Client.getNewIds(1), "Sales", "", 1L, "S", 0);
        sales.setDBstate(2);
        sales.setParentCategory(root);
        root.setDescription("Whole company");
        root.setDBstate(3);
        LinkedNodeList organizations = new LinkedNodeList();
        organizations.add(root);
        organizations.add(sales);
        sandbox.saveOrganizations(organizations, null);
        Skill skills = sandbox.getRootSkill();
        skills.setDescription("All skills");
        skills.setDBstate(3);
        LinkedNodeList skillList = new LinkedNodeList();
        skillList.add(skills);
        Skill.writeSkillTree(skillList, null);

        // a new log-in reads the roots with their raised versions
        Client client = OfflineSyncTest.loggedInAdmin(url);
        client.goOffline();
        assertTrue(Util.isOfflineMode());
        Sandbox offlineData = OfflineSyncTest.offlineDatabase();
        assertEquals("Whole company", offlineData.getRootOrganization().getDescription());
        assertNotNull(offlineData.getRootOrganization().getChildById(sales.getInternalId(), false));
        ((OfflineClientSession) client.getPersistentSession()).stopEmbeddedServer();
    }
}

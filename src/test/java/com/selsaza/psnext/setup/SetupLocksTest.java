package com.selsaza.psnext.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.PersistentFieldDefinitions;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.io.File;
import java.util.BitSet;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The locks the setup pages and the configuration import take on the setup records, and what
 * gives them back, as the administrator of a new domain meets them.
 */
public class SetupLocksTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("setuplocks");
        Util.setClientMode(true);
    }

    @After
    public void stayInClientMode() {
        Util.setClientMode(true);
    }

    static void restartClient() throws Exception {
        Util.setClientMode(false);
        admin.logInAgain();
        Util.setClientMode(true);
    }

    @Test
    public void leavingTheTypesEditModeGivesBackEveryLockItTook() throws Throwable {
        // Edit Mode on the types page (TypePlugin.applyLock(true)): types, fields and work flows read locked
        long typesFlags = 140737489666048L;
        admin.sandbox.loadObjects(typesFlags, typesFlags, 0, true);
        assertTrue(admin.sandbox.getWorkFlowSetup().isLockedByCurrentUser());
        // Edit Mode again, "yes" to the save question
        new TypePlugin(admin.sandbox, new SetupComponent(), "ovrTypes").onApply();

        assertFalse(admin.sandbox.getPersistentTypeLists().isLockedByCurrentUser());
        assertFalse(admin.sandbox.getLoader(PersistentFieldDefinitions.class).isLockedByCurrentUser());
        assertFalse(admin.sandbox.getWorkFlowSetup().isLockedByCurrentUser());
        // a new session locks them all again
        restartClient();
        admin.sandbox.loadObjects(typesFlags, typesFlags, 0, true);
        admin.sandbox.unlock(typesFlags);
    }

    @Test
    public void importedSecurityAndTimeTrackingReplaceTheCurrentOnes() throws Throwable {
        Util.setCurrentSandbox(admin.sandbox);
        admin.sandbox.loadObjects(256L, false);
        int length = admin.sandbox.getSecuritySettings().getMinLength();
        boolean hidden = admin.sandbox.getTimeTracking().getHideDailyPlanHours();
        // File > Save As XML with the security (116) and time tracking (22) items
        BitSet items = new BitSet();
        items.set(116);
        items.set(22);
        File file = File.createTempFile("setuplocks", ".cfg");
        new ConfigItems(items).writeFile(file.getPath());

        // the security and time tracking pages: another value saved on each
        admin.sandbox.loadObjects(70368744177664L, true);
        admin.sandbox.getSecuritySettings().setMinLength(length + 3);
        admin.sandbox.getSecuritySettings().endEdit(true);
        admin.sandbox.commitSecuritySettings();
        admin.sandbox.loadObjects(256L, true);
        admin.sandbox.getTimeTracking().setHideDailyPlanHours(!hidden);
        admin.sandbox.commitTimeTracking(true, false);

        // File > Open XML of the saved file, every item chosen
        ConfigItems read = new ConfigItems(file.getPath());
        read.applyTree(false, ResolveMode.BY_NAME, UnresolvableMode.SET_TO_RESOLVABLE_OBJECT);
        for (Enumeration e = ((DefaultMutableTreeNode) read.getTree().getModel().getRoot()).preorderEnumeration(); e.hasMoreElements();) {
            Object data = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            if (data instanceof ConfigItemsTree.NodeData)
                ConfigItemsTree.NodeData.setChecked((ConfigItemsTree.NodeData) data, true);
        }
        read.runImport(ConfigImportDialog.ConfigImportOptions.createDefaults());

        restartClient();
        admin.sandbox.loadObjects(70368744177664L | 256L, false);
        assertEquals(length, admin.sandbox.getSecuritySettings().getMinLength());
        assertEquals(hidden, admin.sandbox.getTimeTracking().getHideDailyPlanHours());
        assertEquals(0L, admin.sandbox.getSecuritySettings().getInternalLock());
        assertEquals(0L, admin.sandbox.getTimeTracking().getInternalLock());
    }
}

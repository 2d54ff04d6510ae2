/*
 * Saves job classification rows the way the Job Classifications page does, then checks them after
 * a new log-in. It makes a detached copy of the sandbox's classification tree, adds or edits rows,
 * marks the tree and writes the collected nodes to the server. One test adds rows in two separate
 * log-ins and expects both. The other types only a cost on a saved row and expects it back as that
 * row's rate. Client mode stays on except during each new log-in.
 */
package com.selsaza.psnext.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job Classifications page: rows added in one log-in are saved again with a new row in the next.
 */
public class JobClassificationSaveTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("jobclasses");
        // Client mode is turned on only after the first log-in, and restartClient repeats this
        // order for each later log-in.
        Util.setClientMode(true);
    }

    @AfterClass
    public static void logOut() throws Exception {
        admin.exit();
    }

    static void restartClient() throws Exception {
        Util.setClientMode(false);
        admin.logInAgain();
        Util.setClientMode(true);
    }

    /**
     * The page's edit mode, a row typed and Save, as loadWorkingRoot and applyChanges do them (the
     * page's grid needs a display).
     */
    static void addAndSave(String name) throws Throwable {
        // Each call starts from a fresh working copy, so a row saved in an earlier log-in is
        // written again along with the new one.
        JobClassification root = workingRoot();
        BasicHierarchicalCategory row = root.createAndAddChild(admin.sandbox, Client.getLock(1));
        row.setName(name);
        row.markModified();
        save(root);
    }

    static JobClassification workingRoot() {
        Client.invalidateObjects(8L, 8L, 0L, false);
        JobClassification root = (JobClassification) admin.sandbox.getJobClassificationRoot().copyTree((BasicHierarchicalCategory) null, false);
        // The copy gets parent id -1, its modified flags cleared, and DB state 1 set through the
        // whole tree; save later raises the whole tree to state 3.
        root.setParentId(-1L);
        root.setModifiedRecursive(false);
        root.setDBStateRecursive(1, true);
        return root;
    }

    static void save(JobClassification root) throws Throwable {
        root.setDBStateRecursive(3, true);
        LinkedNodeList working = new LinkedNodeList();
        // The whole tree is collected into one list and written, with an empty list as the second
        // argument.
        BasicHierarchicalCategory.collectNodes(root, working, true);
        JobClassification.writeListToServer(working, new LinkedNodeList());
    }

    @Test
    public void rowsAddedInTwoLogInsAreBothKept() throws Throwable {
        addAndSave("Analyst");
        restartClient();
        addAndSave("Engineer");
        restartClient();
        assertNotNull(admin.sandbox.getJobClassificationByName("Analyst"));
        assertNotNull(admin.sandbox.getJobClassificationByName("Engineer"));
    }

    /** Only the Cost cell typed on a saved row: the cost is read in the next log-in, as its rate. */
    @Test
    public void aCostTypedOnASavedRowIsItsRateInANewLogIn() throws Throwable {
        addAndSave("Welder");
        restartClient();
        JobClassification root = workingRoot();
        // The row is found in the working copy by the internal id the sandbox holds for "Welder".
        BasicHierarchicalCategory welder = root.getChildById(admin.sandbox.getJobClassificationByName("Welder").getInternalId(), true);
        // Stores 40.0 per hour in the cost rate field, and the new log-in must read 40.0 exactly
        // as the rate at the current date.
        admin.sandbox.getJobClassFieldList().costRateField.storeData(admin.sandbox, welder,
                new FieldCostRateData(admin.sandbox, 40.0, TimeScale.hour), null, null);
        save(root);
        restartClient();
        assertEquals(40.0, admin.sandbox.getJobClassificationByName("Welder").getRateAt(admin.sandbox.getCurrentDate()), 0.0);
    }
}

package com.selsaza.psnext.sysadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.client.OnlineClientSession;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.LockablePO;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.AccessPanel;
import com.selsaza.psnext.framework.AddAccessDialog;
import com.selsaza.psnext.framework.GlobalOptionDialogPlugin;
import com.selsaza.psnext.framework.HCProcessor;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.PurgeUser;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.SetupComponent;
import com.selsaza.psnext.setup.UserRolesPlugin;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Users workspace's jobs as the administrator does them, behind the licence check (the domain
 * holds a token allocation, as an installed licence leaves it): users added through the grid's
 * fields and saved by the user processor, read back in a new log-in; a role change and the tokens
 * that follow it; a user's locks listed and cleared; a purge; and a new user logging in with the
 * password set for him, and with the one he set himself in Global Options.
 */
public class UsersJobsTest {

    static LoggedInClient admin;
    static String domain;
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;

    @BeforeClass
    public static void logIn() throws Exception {
        headless = GraphicsEnvironment.isHeadless();
        admin = LoggedInClient.start("usersjobs");
        URL url = new URL(admin.url);
        domain = url.getHost() + "." + url.getPort() + ".psnext";
        PSServlet.getConfigData(domain).getLicenseAllocation().setTokens(100);
    }

    /** A user made as the grid's blank row makes one, its cells typed in, saved as the grid saves. */
    static User addUser(String loginId, String first, String last, String role) throws Throwable {
        Sandbox sandbox = admin.sandbox;
        // the Users tab holds the domain's licence and the users' allocation
        new SysAdmin();
        SysAdmin.refreshLicenseInfo();
        User user = new User((Organization) sandbox.getOrganizationRoot());
        user.setDBstate(2);
        sandbox.registerUser(user, true);
        new User.LoginIDField(sandbox).putData(sandbox, user, new FieldStringData(sandbox, loginId), (Slot) null, (FieldContext) null);
        new User.FirstNameField(sandbox).putData(sandbox, user, new FieldStringData(sandbox, first), (Slot) null, (FieldContext) null);
        new User.LastNameField(sandbox).putData(sandbox, user, new FieldStringData(sandbox, last), (Slot) null, (FieldContext) null);
        new User.RoleField(sandbox).putData(sandbox, user, new FieldStringData(sandbox, role), (Slot) null, (FieldContext) null);
        assertTrue(UserProcessor.saveUserInteractive(user, false));
        return user;
    }

    static User findUser(String loginId) {
        for (Object o : admin.sandbox.getUserList().getSortedList())
            if (loginId.equals(((User) o).getLoginID()))
                return (User) o;
        return null;
    }

    @Test
    public void addedUsersShowAfterANewLogIn() throws Throwable {
        addUser("amartin", "Anna", "Martin", "Team Member");
        addUser("bkhan", "Bilal", "Khan", "Project Manager");
        admin.exit();
        admin.logInAgain();

        User anna = findUser("amartin");
        assertNotNull(anna);
        assertEquals("Martin, Anna", anna.getPersonName().getDisplayName());
        assertEquals("Team Member", anna.getUserRole().getName());
        // filed under the organization it was added in
        assertEquals(admin.sandbox.getOrganizationRoot(), anna.getOrganization());
        assertEquals("Project Manager", findUser("bkhan").getUserRole().getName());
    }

    @Test
    public void blankRowMakesAUserOfTheEntireOrganizationInTheList() throws Throwable {
        Sandbox sandbox = admin.sandbox;
        // no organization chosen in the tree: the grid's blank row (UserGridDataModel.canAddRow)
        // files new users in the root, where the domain's administrator may add them
        Organization organization = sandbox.getCurrentWithPermission(7, 512L);
        assertEquals(sandbox.getOrganizationRoot(), organization);
        assertTrue(organization.canWriteUserPermissions());

        // as UserGridDataModel.createNewPO makes it: the grid's refilter reads the sandbox's users
        User user = new User((Organization) sandbox.getCurrent(7));
        user.setDBstate(2);
        sandbox.registerUser(user, true);
        assertTrue(sandbox.getUserList().getSortedList().contains(user));
    }

    @Test
    public void savedUserIsEditedAgainWithoutAConflict() throws Throwable {
        User user = addUser("hbell", "Hana", "Bell", "Team Member");
        for (String first : new String[] { "Hanna", "Anna" }) {
            // the grid locks the user before each typed cell (User.lock): the stored records are
            // no newer than the ones the client saved last
            User stored = UserProcessor.lockUser(Client.getDBReqHeader(), Client.getSessionData(), user);
            assertTrue(stored.getPerson().getLastModified() <= user.getPerson().getLastModified());
            assertTrue(stored.getBaseUser().getLastModified() <= user.getBaseUser().getLastModified());
            user.setDBstate(3);
            new User.FirstNameField(admin.sandbox).putData(admin.sandbox, user,
                    new FieldStringData(admin.sandbox, first), (Slot) null, (FieldContext) null);
            assertTrue(UserProcessor.saveUserInteractive(user, false));
        }
        admin.exit();
        admin.logInAgain();
        assertEquals("Bell, Anna", findUser("hbell").getPersonName().getDisplayName());
    }

    @Test
    public void userChangedElsewhereIsLoadedAndThenEdited() throws Throwable {
        User user = addUser("lwest", "Lia", "West", "Team Member");
        // another session saves the user meanwhile (as the user's own log-in records its login data)
        User other = UserProcessor.lockUser(Client.getDBReqHeader(), Client.getSessionData(), user);
        other.setDBstate(3);
        new User.FirstNameField(admin.sandbox).putData(admin.sandbox, other,
                new FieldStringData(admin.sandbox, "Lea"), (Slot) null, (FieldContext) null);
        other.setInternalLock(0L);
        UserProcessor.saveUserRemote(Client.getDBReqHeader(), Client.getSessionData(), other);

        // the grid's edit of the stale user (OrganizedPOGridDataModel.setCellValue locks it first)
        Util.setClientMode(true);
        try {
            assertEquals(4096L, user.lock());
            assertEquals("West, Lea", user.getPersonName().getDisplayName());
            assertEquals(0L, user.lock());
        } finally {
            Util.setClientMode(false);
        }
    }

    @Test
    public void roleChangeBringsItsRightsAndTokens() throws Throwable {
        User user = addUser("cross", "Carl", "Ross", "Team Member");
        SysAdmin.updateUserLicenses();
        int before = StaticContainer.getInstance().pageCount;
        int memberTokens = SysAdmin.countTokens(user.getRights().getTokenRights());

        // the grid begins the edit of a saved user (OrganizedPOGridDataModel.beginEdit)
        user.setDBstate(3);
        new User.RoleField(admin.sandbox).putData(admin.sandbox, user,
                new FieldStringData(admin.sandbox, "Project Manager"), (Slot) null, (FieldContext) null);
        assertEquals("Project Manager", user.getUserRole().getName());
        assertEquals(user.getUserRole().getRights().getBits(), user.getRights().getBits());
        int managerTokens = SysAdmin.countTokens(user.getRights().getTokenRights());
        assertTrue(managerTokens != memberTokens);
        // the licence check's count follows the edit at once ...
        assertEquals(before + managerTokens - memberTokens, StaticContainer.getInstance().pageCount);

        // ... and the server's count of the domain once it is saved
        assertTrue(UserProcessor.saveUserInteractive(user, false));
        assertEquals(before + managerTokens - memberTokens, StaticContainer.getInstance().pageCount);
        assertEquals(100, StaticContainer.getInstance().pageIndex);
    }

    @Test
    public void corporatePreferenceSetChosenInTheGridShowsAfterANewLogIn() throws Throwable {
        User user = addUser("kpark", "Kim", "Park", "Project Creator");
        String set = admin.sandbox.getCorporatePreferenceSets().getFirst().getName();
        // the grid begins the edit of a saved user; its Corporate Preference Set cell takes a set by name
        user.setDBstate(3);
        User.CorporatePreferenceSetField cell = new User.CorporatePreferenceSetField(admin.sandbox);
        cell.storeData(admin.sandbox, user, new FieldStringData(admin.sandbox, set), (Slot) null, (FieldContext) null);
        assertEquals(set, user.getPerson().getCorporatePreferenceSet(true).getName());
        // a name no set has is refused and the chosen set stays
        try {
            cell.storeData(admin.sandbox, user, new FieldStringData(admin.sandbox, "No such set"), (Slot) null, (FieldContext) null);
            fail("an unknown set was taken");
        } catch (FieldPutDataException expected) {
        }
        assertTrue(UserProcessor.saveUserInteractive(user, false));
        admin.exit();
        admin.logInAgain();
        assertEquals(set, findUser("kpark").getPerson().getCorporatePreferenceSet(true).getName());
    }

    @Test
    public void rolesPageTotalIsTheDomainsTokenCount() throws Throwable {
        addUser("tnash", "Tom", "Nash", "Team Member");
        SysAdmin.updateUserLicenses();
        UserRolesPlugin page = new UserRolesPlugin(admin.sandbox, new SetupComponent(), "ovrUserRoles");
        UserRolesPlugin.updateTokenDisplayOf(page, admin.sandbox.getUserRoleByName("Team Member"), false);
        assertEquals(String.valueOf(StaticContainer.getInstance().pageCount), page.totalTokensValue.getText());
        assertTrue(StaticContainer.getInstance().pageCount > 0);
    }

    @Test
    public void editedNameShowsAfterANewLogIn() throws Throwable {
        User user = addUser("gwood", "Gina", "Wood", "Team Member");
        // the grid begins the edit of a saved user and its name cell is typed in
        user.setDBstate(3);
        new User.FirstNameField(admin.sandbox).putData(admin.sandbox, user,
                new FieldStringData(admin.sandbox, "Regina"), (Slot) null, (FieldContext) null);
        assertTrue(UserProcessor.saveUserInteractive(user, false));
        admin.exit();
        admin.logInAgain();
        assertEquals("Wood, Regina", findUser("gwood").getPersonName().getDisplayName());
    }

    @Test
    public void locksOfAUserAreListedAndCleared() throws Throwable {
        User user = addUser("dlee", "Dora", "Lee", "Team Member");
        // the administrator's session takes the user's records for an edit
        assertNotNull(UserProcessor.lockUser(Client.getDBReqHeader(), Client.getSessionData(), user));

        long adminId = Client.getUser().getPersonID();
        ArrayList locked = UserProcessor.getLockedItems(Client.getDBReqHeader(), Client.getSessionData(), adminId);
        assertEquals(1, locked.size());
        LockablePO.LockablePerson person = (LockablePO.LockablePerson) locked.get(0);
        assertEquals("Lee, Dora", person.getGroupName());
        assertTrue(person.isPending());

        assertEquals(2, UserProcessor.clearSelectedLocks(Client.getDBReqHeader(), Client.getSessionData(), locked));
        assertTrue(UserProcessor.getLockedItems(Client.getDBReqHeader(), Client.getSessionData(), adminId).isEmpty());
        // the log-in's Clear Locks answer (its alert header dates the message)
        UserProcessor.clearLocksAndSendAlert("", adminId, "127.0.0.1", 0, true);
    }

    @Test
    public void lockedSetupListsShowTheirTypeInTheUnlockList() throws Throwable {
        // the System tab's edit of the calendars and of the user roles takes their setup records
        Util.setClientMode(true);
        try {
            assertTrue(admin.sandbox.getScheduleData().loadRemote(true, true));
            assertTrue(admin.sandbox.getUserRoles().loadRemote(true, true));
        } finally {
            Util.setClientMode(false);
        }
        ArrayList locked = UserProcessor.getLockedItems(Client.getDBReqHeader(), Client.getSessionData(),
                Client.getUser().getPersonID());
        ArrayList<String> types = new ArrayList<String>();
        for (Object item : locked)
            types.add(((LockablePO) item).getDisplayName());
        assertTrue(types.toString(), types.containsAll(Arrays.asList("Calendars", "User Roles")));
        assertEquals(2, UserProcessor.clearSelectedLocks(Client.getDBReqHeader(), Client.getSessionData(), locked));
    }

    @Test
    public void purgedUserIsGoneAfterANewLogIn() throws Throwable {
        User user = addUser("epark", "Eun", "Park", "Team Member");
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(user.getPersonID()));
        UserProcessor.purgeUsers(Client.getDBReqHeader(), Client.getSessionData(), ids);
        admin.exit();
        admin.logInAgain();
        assertNull(findUser("epark"));
        assertNotNull(findUser("psnextadmin"));
    }

    @Test
    public void userMovedToAnotherOrganizationShowsThereAfterANewLogIn() throws Throwable {
        // the organization setup saves a new organization under the Entire Organization
        Organization root = (Organization) admin.sandbox.getOrganizationRoot();
        Organization sales = new Organization(null, Client.getNewIds(1), "Sales", "", root.getInternalId(), "S", 0);
        sales.setDBstate(2);
        LinkedNodeList added = new LinkedNodeList();
        added.add(sales);
        HCProcessor.requestSaveHierarchicalCategories(Client.getDBReqHeader(), Client.getSessionData(), added, null);
        admin.exit();
        admin.logInAgain();

        User user = addUser("kbrown", "Kim", "Brown", "Team Member");
        // the organization picker turns the path it shows back into the organization ...
        root = (Organization) admin.sandbox.getOrganizationRoot();
        Organization picked = (Organization) root.lookup(root.getName() + ".Sales");
        assertEquals("Sales", picked.getName());
        assertNull(root.lookup(root.getName() + ".Nowhere"));
        // ... and the cell takes its name
        user.setDBstate(3);
        new User.OrgField(admin.sandbox).putData(admin.sandbox, user, new FieldStringData(admin.sandbox, picked.getName()),
                (Slot) null, (FieldContext) null);
        assertTrue(UserProcessor.saveUserInteractive(user, false));
        admin.exit();
        admin.logInAgain();
        assertEquals("Sales", findUser("kbrown").getOrganization().getName());
    }

    /** The users the System tab's purge lists (PurgePlugin.loadUsers): those taken out of the Users list. */
    static ArrayList<String> purgeList() throws Throwable {
        DBMetaData metaData = Client.getDBInterface().getMetaData();
        String whereClause = "WHERE " + PersonTable.canPurgeUser.getFullName(metaData) + " = '1' AND "
                + PersonTable.internalId.getFullName(metaData) + " = " + UserTable.personIdColumn.getFullName(metaData)
                + " AND " + PersonTable.internalId.getFullName(metaData) + " != " + Client.getCurrentUser().getInternalId();
        ServletConnection connection = PersistentObject.beginRemoteSelect(Client.getSession(), Client.getDBInterface(),
                "com.selsaza.psnext.framework.PurgeUser", whereClause, false, null);
        ArrayList<String> ids = new ArrayList<String>();
        PurgeUser user;
        while ((user = (PurgeUser) PersistentObject.getNextRemoteRecord(connection)) != null)
            ids.add(user.getId());
        PersistentObject.endRemoteSelect(connection);
        return ids;
    }

    @Test
    public void deletedUserWaitsForThePurgeAndIsPurgedFromTheSystemTab() throws Throwable {
        User kept = addUser("iward", "Ian", "Ward", "Team Member");
        User deleted = addUser("jcole", "Jo", "Cole", "Team Member");
        assertTrue(purgeList().isEmpty());

        // as the Users grid's Delete takes a saved user out of the list (UserGrid.deleteSelection)
        deleted.getPerson().setEnabled(true);
        deleted.setDBstate(3);
        assertTrue(UserProcessor.saveUserInteractive(deleted, false));
        admin.exit();
        admin.logInAgain();
        assertTrue(findUser("jcole").getPerson().isEnabled());
        assertFalse(findUser("iward").getPerson().isEnabled());
        assertEquals(Arrays.asList("jcole"), purgeList());
        // ... and is not offered where users are chosen (Resources > File > Create Resources From)
        ArrayList<String> offered = new ArrayList<String>();
        for (ExtIterator it = admin.sandbox.getUserManager().usersIterator(); it.hasNext();)
            offered.add(((User) it.next()).getLoginID());
        assertTrue(offered.contains("iward"));
        assertFalse(offered.contains("jcole"));

        // the purge of the listed user (PurgePlugin.purgeUsers)
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(findUser("jcole").getPersonID()));
        UserProcessor.purgeUsers(Client.getDBInterface(), Client.getSession(), ids);
        admin.exit();
        admin.logInAgain();
        assertNull(findUser("jcole"));
        assertTrue(purgeList().isEmpty());
        assertEquals(kept.getPersonID(), findUser("iward").getPersonID());
    }

    /** The users a tree of the picker offers, by login. */
    static void offeredIn(TreeModel tree, Object node, ArrayList<String> offered) {
        if (node instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode) node).getUserObject() instanceof User)
            offered.add(((User) ((DefaultMutableTreeNode) node).getUserObject()).getLoginID());
        for (int i = 0; i < tree.getChildCount(node); i++)
            offeredIn(tree, tree.getChild(node, i), offered);
    }

    @Test
    public void deletedUserIsNotOfferedInTheAddAccessPicker() throws Throwable {
        Assume.assumeFalse(headless);
        addUser("lmoss", "Lea", "Moss", "Team Member");
        User deleted = addUser("tvale", "Tom", "Vale", "Team Member");
        // as the Users grid's Delete takes a saved user out of the list (UserGrid.deleteSelection)
        deleted.getPerson().setEnabled(true);
        deleted.setDBstate(3);
        assertTrue(UserProcessor.saveUserInteractive(deleted, false));
        admin.exit();
        admin.logInAgain();
        // the picker of a permissions dialog's Add (AccessPanel), organizations and users, in client mode as the client runs
        Util.setClientMode(true);
        TreeModel tree = new AddAccessDialog(null, AccessPanel.resourceBundle, "Add_Access", true, false, 3, -1, true)
                .getMembersTree().getModel();
        Util.setClientMode(false);
        ArrayList<String> offered = new ArrayList<String>();
        offeredIn(tree, tree.getRoot(), offered);
        assertTrue(offered.contains("lmoss"));
        assertFalse(offered.contains("tvale"));
        // purged (PurgePlugin.purgeUsers), so the purge list stays as the other tests find it
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(deleted.getPersonID()));
        UserProcessor.purgeUsers(Client.getDBInterface(), Client.getSession(), ids);
    }

    @Test
    public void noOnTheSaveQuestionDropsTheChangeFromTheUsersList() throws Throwable {
        User user = addUser("nrose", "Nia", "Rose", "Team Member");
        user.setDBstate(3);
        new User.FirstNameField(admin.sandbox).putData(admin.sandbox, user,
                new FieldStringData(admin.sandbox, "Zoe"), (Slot) null, (FieldContext) null);
        // No on "Save changes to user ...?": the grid's model reads the user again
        // (OrganizedPOGridDataModel.reloadCurrentPO, through UserGridDataModel.fetchCurrentPO)
        admin.sandbox.refreshUser(user);
        user.setDBstate(3);
        assertTrue(UserProcessor.saveUserInteractive(user, false));
        assertEquals("Rose, Nia", findUser("nrose").getPersonName().getDisplayName());
    }

    /** The domain checks passwords itself (the domain tool's built-in authentication). */
    static void useInternalAuthentication() throws Exception {
        File config = new File(PSServlet.getConfigPath());
        try (FileWriter out = new FileWriter(config, true)) {
            out.write("EnableAuxUserPasswords." + domain + "=true\n");
            out.write("EnableAuxUserPasswordAuthentication." + domain + "=true\n");
        }
        PSServlet.refreshDomainConfigObject(domain, null, false);
        PSServlet.getConfigData(domain).getLicenseAllocation().setTokens(100);
        admin.logInAgain();
        assertTrue(Util.getDomainDef().internalAuthentication);
    }

    @Test
    public void newUserLogsInWithThePasswordSetForHim() throws Throwable {
        useInternalAuthentication();

        User user = addUser("fgray", "Fay", "Gray", "Team Member");
        // as the password dialog sets it (SysAdmin.changePassword)
        user.resetPassword(Util.encryptPassword("f4y-pass", user), false);
        user.setDBstate(3);
        UserProcessor.saveUserRemote(Client.getDBReqHeader(), Client.getSessionData(), user);

        assertFalse(logIn("fgray", "wrong"));
        assertTrue(logIn("fgray", "f4y-pass"));
        assertEquals("fgray", Client.getUser().getLoginID());
        admin.logInAgain();
    }

    @Test
    public void passwordChangedInGlobalOptionsLogsInAndTheOldOneNoMore() throws Throwable {
        Assume.assumeFalse(headless);
        useInternalAuthentication();
        User user = addUser("kdahl", "Kari", "Dahl", "Team Member");
        user.resetPassword(Util.encryptPassword("k4ri-first", user), false);
        user.setDBstate(3);
        UserProcessor.saveUserRemote(Client.getDBReqHeader(), Client.getSessionData(), user);
        assertTrue(logIn("kdahl", "k4ri-first"));

        // Tools > Options > Global Options > Change Password, as the user logged in, in client
        // mode as the client runs
        Util.setClientMode(true);
        final GlobalOptionDialogPlugin plugin = (GlobalOptionDialogPlugin)
                Client.getUser().getUserOptions().getGlobalUserOptions().getDialogPlugin();
        final boolean[] done = new boolean[1];
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                plugin.changePassword(null);
                done[0] = true;
            }
        });
        PasswordDlg dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof PasswordDlg && w.isShowing())
                    dialog = (PasswordDlg) w;
        }
        assertNotNull(dialog);
        final PasswordDlg typedIn = dialog;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                typedIn.oldPasswordField.setText("k4ri-first");
                typedIn.passwordField.setText("k4ri-second");
                typedIn.verifyPasswordField.setText("k4ri-second");
                typedIn.okButton.doClick();
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++)
            Thread.sleep(100);
        Util.setClientMode(false);
        assertTrue(done[0]);

        assertFalse(logIn("kdahl", "k4ri-first"));
        assertTrue(logIn("kdahl", "k4ri-second"));
        admin.logInAgain();
    }

    /** A log-in of the given user through the client's session, past the licence check. */
    static boolean logIn(String loginId, String password) throws Exception {
        StaticContainer.createExclusiveContainer();
        Client client = new Client(null, null, false);
        OnlineClientSession session = new OnlineClientSession(new Client.StatusUI(), null, new URL(admin.url), false,
                loginId, Enigma.encryptString(password).toCharArray(), null, false) {
            @Override
            public boolean performLogin() {
                return true;
            }
        };
        client.setSession(session);
        return session.runLoginLoop();
    }
}

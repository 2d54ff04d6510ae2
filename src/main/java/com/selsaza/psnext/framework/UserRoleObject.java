/*
 * Models a user role: a localized name and description, a Rights object, an ordered menu of labels
 * and workspace ids, a map of workspaces, toolbar entries and child roles whose rights merge into
 * the role's effective rights. Static initializers fill fixed right, workspace and toolbar bit
 * sets and build the built-in roles, which have ids -1 to -13. A role arrives either from table
 * columns through processColumns or from a stream through readExternal. After a stream read, its
 * child roles, workspaces, toolbar entries and home workspace are unresolved ids or reference
 * objects until resolveReferences(Sandbox) swaps in live objects and registers this role as a
 * referrer of its children. The class also acts as a Swing tree node over its child roles, and
 * applyLicenseDelta turns rights changes into license token deltas.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.sysadmin.UserLicenseProcessor;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Equality, list lookups and removal all go by internal id through equals. getParent always
 * returns null, so the tree view only walks downward.
 */
public class UserRoleObject extends com.selsaza.psnext.dbinterface.PersistentObject
        implements Externalizable, MutableTreeNode, Comparable, SolutionItem {

    private static Log log = Log.getLoggerFor(UserRoleObject.class);

    /**
     * Declared above the static blocks that call messages.getString. Java runs static initializers
     * in textual order, so moving this field below them would leave it null while the built-in
     * roles are created.
     */
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("framework.UserRoleObject");

    /**
     * Reads rows in the older table layout, which still has a rights column. convertFromPre50 uses
     * it for its select and for each row.
     */
    static class pre50UserRoleObject extends UserRoleObject {

        public pre50UserRoleObject() {
        }

        /**
         * Unlike the current processColumns, this one also maps the rights column and does not
         * require the internal id column (false).
         */
        public void processColumns(ProcessColControl pc) throws DBInterfaceException {
            setName(processColumn(pc, UserRoleTable.labelColumn, getName(), true));
            setActive(processColumn(pc, UserRoleTable.editableColumn, isActive(), false));

            setRights((Rights) processColumn(pc, UserRoleTable.rightsColumn, getRights(), false));
            setDisplayOrder(processColumn(pc, UserRoleTable.placeColumn, getDisplayOrder(), false));
            setInternalLock(processColumn(pc, UserRoleTable.internalLockColumn, getInternalLock(), false));
            setInternalId(processColumn(pc, UserRoleTable.internalIdColumn, getInternalId(), false));
            // equals compares internal ids, so several rows read on a client with id 0 would all
            // count as the same role. A temporary id keeps them apart.
            if (pc.isReadOperation() && getInternalId() == 0 && Util.isClient()) {
                setInternalId(Client.newTemporaryId());
            }
        }

    }
    
    /**
     * Selects every row in the old layout and wraps each usable row in a current-class role. It
     * gives missing texts uids and returns the list. Any Throwable is wrapped in an ExtException
     * after the result set is closed.
     */
    public static Sandbox.PersistentUserRoleList convertFromPre50(Database db, SessionData sessionData) throws ExtException {
        ResultSet rs = null;
        try {
            Sandbox.PersistentUserRoleList userRoles = new Sandbox.PersistentUserRoleList();
            // This instance is only needed to issue the select. Each row is then loaded into a
            // fresh instance.
            UserRoleObject pUserRole = new pre50UserRoleObject();
            rs = pUserRole.select(db, "", null);
            while (rs.next()) {
                pUserRole = new pre50UserRoleObject();
                pUserRole.loadFromResultSet(rs, db.getMetaData(), null);

                // A -1 row with no stored rights is skipped. Any other row without rights gets an
                // empty Rights, so the addRights call below and later getEffectiveRights calls
                // have an object to work on.
                if (pUserRole.getInternalId() == -1 && pUserRole.getRights() == null) {
                    continue;
                }
                if (pUserRole.getRights() == null) {
                    pUserRole.setRights(new Rights());
                }
                // The copy is a plain UserRoleObject, so the list holds roles whose processColumns
                // uses the current column layout.
                UserRoleObject userRole = new UserRoleObject(pUserRole);
                // The name always exists here, because processColumns set it through setName,
                // which creates the LocalizableString that fillMissingText reads.
                userRole.fillMissingText(db, sessionData);
                userRoles.getItems().add(userRole);

                // add special right
                if (userRole.getInternalId() == -1) {
                    userRole.getRights().addRights(Rights.rightBit70Set);
                }

                // wrap the No Rights role name in angle brackets
                if (userRole.getInternalId() == -11) {
                    // -11 is the id of noRightsRole. findByName also matches a name wrapped in
                    // angle brackets, so "<X>" is still found by the plain text "X".
                    userRole.setName("<" + userRole.localizedName + ">");
                }

                // This is the same state that markChanged sets for roles that are not in state 2
                // or 4.
                userRole.setDBstate(3);
            }
            // Closes on the success path. The catch block closes again only if the failure left rs
            // open.
            PersistentObject.close(rs);
            return userRoles;
        } catch (Throwable t) {
            if (rs != null) {
                try {
                    PersistentObject.close(rs);
                } catch (Throwable ignored) {
                }
            }
            throw ExtException.wrap(t, "user role 5.0 conversion failed.");
        }
    }

    public static final long serialVersionUID = 4675802157114813392L;

    /**
     * Bits 0 to 17 except 12. allUserRights and the super user role both start from this set.
     */
    public static final BitSet basicRights = new BitSet();

    static {
        basicRights.set(0);

        basicRights.set(1);
        basicRights.set(15);

        basicRights.set(2);
        basicRights.set(3);
        basicRights.set(4);
        basicRights.set(5);

        basicRights.set(6);
        basicRights.set(17);

        basicRights.set(7);
        basicRights.set(11);

        basicRights.set(8);
        basicRights.set(9);
        basicRights.set(10);

        basicRights.set(13);
        basicRights.set(14);
        basicRights.set(16);
    }

    public final static BitSet superUserRights = new BitSet();
    static {
        superUserRights.set(69);
    }

    /**
     * Built after basicRights has been filled, because static blocks run in order. The result is
     * bits 0 to 17 with none missing.
     */
    public final static BitSet allUserRights = new BitSet();
    static {
        allUserRights.or(basicRights);
        allUserRights.set(12);
    }

    /**
     * Bits 7 to 13. Like the other *Rights sets, it is passed as the base-rights argument of the
     * Rights constructor.
     */
    public final static BitSet userAdminRights = new BitSet();
    static {
        userAdminRights.set(13);
        userAdminRights.set(7);
        userAdminRights.set(11);
        userAdminRights.set(9);
        userAdminRights.set(8);
        userAdminRights.set(10);
        userAdminRights.set(12);
    }

    /**
     * Passed as the workspace-rights argument. Only the user and report administrator roles get a
     * set of this kind. The other built-ins pass null.
     */
    public final static BitSet userAdminWorkspaces = new BitSet();
    static {
        userAdminWorkspaces.set(33);
        userAdminWorkspaces.set(19);
        userAdminWorkspaces.set(20);
        userAdminWorkspaces.set(39);
        userAdminWorkspaces.set(23);
        userAdminWorkspaces.set(34);
        userAdminWorkspaces.set(35);
        userAdminWorkspaces.set(41);
        userAdminWorkspaces.set(60);
        userAdminWorkspaces.set(61);
        userAdminWorkspaces.set(69);
    }

    public final static BitSet systemAdminRights = new BitSet();
    static {
        systemAdminRights.set(7);
        systemAdminRights.set(13);
        systemAdminRights.set(8);
        systemAdminRights.set(10);
    }

    public final static BitSet reportAdminRights = new BitSet();
    static {
        reportAdminRights.set(7);
        reportAdminRights.set(11);
        reportAdminRights.set(8);
    }

    public final static BitSet reportAdminWorkspaces = new BitSet();
    static {
        reportAdminWorkspaces.set(15);
        reportAdminWorkspaces.set(33);
        reportAdminWorkspaces.set(17);
        reportAdminWorkspaces.set(18);
        reportAdminWorkspaces.set(26);
        reportAdminWorkspaces.set(38);
        reportAdminWorkspaces.set(20);
        reportAdminWorkspaces.set(21);
        reportAdminWorkspaces.set(37);
        reportAdminWorkspaces.set(34);
        reportAdminWorkspaces.set(24);
        reportAdminWorkspaces.set(25);
        reportAdminWorkspaces.set(43);
        reportAdminWorkspaces.set(42);
        reportAdminWorkspaces.set(30);
        reportAdminWorkspaces.set(57);
    }

    public final static BitSet costItemAdminRights = new BitSet();
    static {
        costItemAdminRights.set(3);
        costItemAdminRights.set(7);
        costItemAdminRights.set(13);
        costItemAdminRights.set(5);
    }

    /**
     * managerRights below is this set plus bit 4. creatorRights is managerRights plus bits 1 and
     * 15.
     */
    public final static BitSet plannerRights = new BitSet();
    static {
        plannerRights.set(2);
        plannerRights.set(7);
        plannerRights.set(13);
        plannerRights.set(6);
        plannerRights.set(17);
        plannerRights.set(5);
        plannerRights.set(14);
    }

    public final static BitSet managerRights = new BitSet();
    static {
        managerRights.set(2);
        managerRights.set(4);
    	 managerRights.set(7);
        managerRights.set(13);
        managerRights.set(6);
        managerRights.set(17);
        managerRights.set(5);
        managerRights.set(14);
    }

    public final static BitSet creatorRights = new BitSet();
    static {
        creatorRights.set(15);
    	creatorRights.set(2);
        creatorRights.set(1);
    	creatorRights.set(4);
        creatorRights.set(7);
        creatorRights.set(13);
        creatorRights.set(6);
        creatorRights.set(17);
        creatorRights.set(5);
        creatorRights.set(14);
    }

    public final static BitSet resourceManagerRights = new BitSet();
    static {
        resourceManagerRights.set(0);
        resourceManagerRights.set(7);
        resourceManagerRights.set(13);
        resourceManagerRights.set(6);
        resourceManagerRights.set(17);
        resourceManagerRights.set(5);
        resourceManagerRights.set(16);
    }

    public final static BitSet teamMemberRights = new BitSet();
    static {
        teamMemberRights.set(5);
    }

    /**
     * Bits 0 to 15, given as the toolbar-rights argument. userAdminLayout below holds bits 10 to
     * 15 of it.
     */
    public final static BitSet superUserLayout = new BitSet();
    static {
        superUserLayout.set(0);
        superUserLayout.set(1);

        superUserLayout.set(2);
        superUserLayout.set(3);
        superUserLayout.set(4);
        superUserLayout.set(5);

        superUserLayout.set(6);
        superUserLayout.set(7);
        superUserLayout.set(8);
        superUserLayout.set(9);
        superUserLayout.set(10);
        superUserLayout.set(11);
        superUserLayout.set(12);

        superUserLayout.set(13);
        superUserLayout.set(14);

        superUserLayout.set(15);
    }

    public final static BitSet userAdminLayout = new BitSet();
    static {
        userAdminLayout.set(14);
        userAdminLayout.set(13);
        userAdminLayout.set(10);
        userAdminLayout.set(11);
        userAdminLayout.set(12);

        userAdminLayout.set(15);
    }

    public final static BitSet systemAdminLayoutUnused = new BitSet();

    public final static BitSet systemAdminLayout = new BitSet();
    static {
        systemAdminLayout.set(14);
        systemAdminLayout.set(13);
        systemAdminLayout.set(10);
    }

    public final static BitSet reportAdminLayout = new BitSet();
    static {
        reportAdminLayout.set(14);
        reportAdminLayout.set(13);
    }

    public final static BitSet costItemAdminLayoutUnused = new BitSet();

    public final static BitSet costItemAdminLayout = new BitSet();
    static {
        costItemAdminLayout.set(5);
        costItemAdminLayout.set(9);
        costItemAdminLayout.set(4);
    }

    public final static BitSet plannerLayout = new BitSet();
    static {
        plannerLayout.set(6);
        plannerLayout.set(7);
        plannerLayout.set(0);
        plannerLayout.set(1);
        plannerLayout.set(9);
        plannerLayout.set(4);
    }

    /**
     * Holds the same bits as plannerLayout. It is the toolbar set of managerRole.
     */
    public final static BitSet viewerLayout = new BitSet();
    static {
        viewerLayout.set(6);
        viewerLayout.set(7);
        viewerLayout.set(4);
        viewerLayout.set(0);
        viewerLayout.set(1);
        viewerLayout.set(9);
    }

    /**
     * Equals viewerLayout plus bit 8. BitSet.set is idempotent, so setting bit 4 twice leaves one
     * bit.
     */
    public final static BitSet creatorLayout = new BitSet();
    static {
        creatorLayout.set(6);
        creatorLayout.set(7);
        creatorLayout.set(8);
        creatorLayout.set(4);
        creatorLayout.set(0);
        creatorLayout.set(1);
        creatorLayout.set(9);
        creatorLayout.set(4);
    }

    public final static BitSet resourceManagerLayout = new BitSet();
    static {
        resourceManagerLayout.set(2);
        resourceManagerLayout.set(3);
        resourceManagerLayout.set(4);
        resourceManagerLayout.set(0);
        resourceManagerLayout.set(1);
        resourceManagerLayout.set(9);
    }

    public final static BitSet teamMemberLayout = new BitSet();
    static {
        teamMemberLayout.set(9);
        teamMemberLayout.set(4);
    }

    /**
     * These finals are assigned exactly once, in the static block after populateBuiltInRoles.
     */
    public final static UserRoleObject superUserRole;
    public final static UserRoleObject userAdminRole;
    public final static UserRoleObject systemAdminRole;
    public final static UserRoleObject reportAdminRole;
    public final static UserRoleObject costItemAdminRole;
    public final static UserRoleObject plannerRole;
    public final static UserRoleObject managerRole;
    public final static UserRoleObject creatorRole;
    public final static UserRoleObject resourceManagerRole;
    public final static UserRoleObject teamMemberRole;
    public final static String noRightsName = messages.getString("No_Rights");
    public final static UserRoleObject noRightsRole;
    public final static UserRoleObject nonUserRole;
    /** The role a person is given once their rights are edited by hand (they follow no role's set). */
    public final static UserRoleObject CUSTOM;
    /**
     * Lists 11 roles in display order. It omits nonUserRole and CUSTOM.
     */
    public final static UserRoleObject[] builtInRoles;

    /**
     * Empties the list, then adds a new super user role and the shared noRightsRole instance. The
     * new role holds every negative-id workspace directly on its menu and toolbar instead of the
     * -123 marker, and the static superUserRole is left untouched. Because noRightsRole is shared,
     * changes made through the list also change the static role.
     */
    public static void populateBuiltInRoles(Sandbox srcSandbox, UserRoleList allUserRoles) {
        allUserRoles.clear();
        UserRoleObject role = new UserRoleObject(-1L, messages.getString("Super_User"), basicRights, null, superUserLayout);
        role.getRights().addRights(superUserRights);
        Iterator iterator = srcSandbox.getWorkspaces().iterator();

        while (iterator.hasNext()) {
            Workspace workspace = (Workspace) iterator.next();
            // Negative ids mark the built-in workspaces. resolveReferences uses the same test.
            if (workspace.getInternalId() < 0L) {
                role.addWorkspace(workspace, -1);
                role.insertToolbarWorkspace(workspace, -1);
            }
        }
        allUserRoles.add(role);
        allUserRoles.add(noRightsRole);
    }

    static {
        // The ids run from -1 to -13 in the order of these assignments. Roles built with the
        // five-argument constructor get base, workspace and toolbar rights.
        superUserRole = new UserRoleObject(-1L, messages.getString("Super_User"), basicRights, null, superUserLayout);
        superUserRole.getRights().addRights(superUserRights);
        // This lone -123 entry is the marker that resolveReferences expands into the sandbox's
        // built-in workspaces. addItemReference clears it on the first explicit add.
        superUserRole.getMenuItems().add(new Long(-123));
        userAdminRole = new UserRoleObject(-2L, messages.getString("User_Administrator"), userAdminRights, userAdminWorkspaces, userAdminLayout);
        systemAdminRole = new UserRoleObject(-3L, messages.getString("System_Administrator"), systemAdminRights, null, systemAdminLayout);
        reportAdminRole = new UserRoleObject(-4L, messages.getString("Report_Administrator"), reportAdminRights, reportAdminWorkspaces, reportAdminLayout);
        costItemAdminRole = new UserRoleObject(-5L, messages.getString("Cost_Item_Administrator"), costItemAdminRights, null, costItemAdminLayout);
        plannerRole = new UserRoleObject(-6L, messages.getString("Project_Planner"), plannerRights, null, plannerLayout);
        managerRole = new UserRoleObject(-7L, messages.getString("Project_Manager"), managerRights, null, viewerLayout);
        creatorRole = new UserRoleObject(-8L, messages.getString("Project_Creator"), creatorRights, null, creatorLayout);
        resourceManagerRole = new UserRoleObject(-9L, messages.getString("Resource_Manager"), resourceManagerRights, null, resourceManagerLayout);
        teamMemberRole = new UserRoleObject(-10L, messages.getString("Team_Member"), teamMemberRights, null, teamMemberLayout);
        // These three use the four-argument constructor, so their Rights has only a base set. Each
        // is marked inactive.
        noRightsRole = new UserRoleObject(-11L, noRightsName, false, Rights.noRightsSet);
        nonUserRole = new UserRoleObject(-12L, messages.getString("Non_User"), false, Rights.allRightsSet);
        CUSTOM = new UserRoleObject(-13L, messages.getString("Custom"), false, Rights.noRightsSet);
        builtInRoles = new UserRoleObject[] { 
                superUserRole, userAdminRole, plannerRole,
                managerRole, creatorRole, resourceManagerRole, teamMemberRole,
                systemAdminRole, reportAdminRole, costItemAdminRole, noRightsRole };
    }

    /**
     * Carries one role's change in license token count. applyLicenseDelta stores the old count
     * minus the new count, so a role going from 3 to 5 tokens yields -2.
     */
    public static class UserRoleTokenDelta implements Externalizable {

        public static final long serialVersionUID = -6980247067290173104L;

        private long roleId;
        private int tokenChange;

        public UserRoleTokenDelta() {
        }

        public UserRoleTokenDelta(long roleId, int tokenChange) {
            this.setRoleId(roleId);
            this.setTokenChange(tokenChange);
        }

        public long getRoleId() {
            return roleId;
        }

        public void setRoleId(long roleId) {
            this.roleId = roleId;
        }

        public int getTokenChange() {
            return tokenChange;
        }

        public void setTokenChange(int tokenChange) {
            this.tokenChange = tokenChange;
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            // A format version (0) is written first, and readExternal reads and ignores it. Both
            // methods must keep the same field order.
            out.writeInt(0);
            out.writeLong(this.getRoleId());
            out.writeInt(this.tokenChange);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt(); // version
            this.setRoleId(in.readLong());
            this.setTokenChange(in.readInt());
        }

    }

    /**
     * Linear scan that returns the first role with the id, or null. If ids repeat, later roles are
     * never returned.
     */
    public static UserRoleObject findById(UserRoleList userRoles, long id) {
        UserRoleObject role = null;
        Iterator iterator = userRoles.iterator();

        while (iterator.hasNext()) {
            role = (UserRoleObject) iterator.next();
            if (role.getInternalId() == id) {
                return role;
            }
        }
        return null;
    }

    /**
     * Compares names without regard to case and accepts a bracket on either side. "No Rights"
     * finds a stored "<No Rights>", and "<Team Member>" finds "Team Member". A null or empty name
     * returns null without scanning.
     */
    public static UserRoleObject findByName(UserRoleList userRoles, String name) {
        UserRoleObject currentRole = null;
        if (name == null || name.length() <= 0) {
            return null;
        }
        for (int i = 0; i < userRoles.size(); i++) {
            currentRole = (UserRoleObject) userRoles.get(i);
            if (currentRole.getName().equalsIgnoreCase(name) ||
                currentRole.getName().equalsIgnoreCase("<" + name + ">") ||
                name != null && name.equalsIgnoreCase("<" + currentRole.getName() + ">")) {
                return currentRole;
            }
        }
        return null;
    }

    /**
     * For each new role that has an old role with the same id, a delta is recorded only when the
     * effective rights differ and their token counts differ. Roles present in only one list add
     * nothing. The deltas, even an empty list, go to UserLicenseProcessor with the client session.
     * Its result is returned, or 0 after an ExtException is reported.
     */
    public static int applyLicenseDelta(UserRoleList userRoles, UserRoleList userRolesNew) {
        LinkedNodeList<UserRoleTokenDelta> rTokenDeltaList =
            new LinkedNodeList<UserRoleTokenDelta>();
        if (userRolesNew != null) {
            for (int nodeIdx = 0; nodeIdx < userRolesNew.size(); ++nodeIdx) {
                UserRoleObject uRole = (UserRoleObject) userRolesNew.get(nodeIdx);
                for (int i = 0; i < userRoles.size(); ++i) {
                    UserRoleObject oLDUserRoleObject = (UserRoleObject) userRoles.get(i);
                    if (((UserRoleObject) userRoles.get(i)).getInternalId() ==
                            uRole.getInternalId()) {
                        if (!((UserRoleObject) userRoles.get(i)).getEffectiveRights().equals(uRole.getEffectiveRights())) {
                            int newRoleTokenCount = uRole.getEffectiveRights().getTokenCount();
                            int oldRoleTokenCount = oLDUserRoleObject.getEffectiveRights().getTokenCount();
                            if (newRoleTokenCount != oldRoleTokenCount) {
                                rTokenDeltaList.addLast(new UserRoleTokenDelta(uRole.getInternalId(), 
                                        oldRoleTokenCount - newRoleTokenCount));
                            }
                        }
                        // Stops at the first old role with this id, so duplicate ids in userRoles
                        // are ignored.
                        break;
                    }
                }
            }
        }
        int usersCount = 0;
        try {
            usersCount = UserLicenseProcessor.getTokenDeltaForRoleChange(Client.getSessionData(), Client.getDBReqHeader(), rTokenDeltaList);
        } catch (ExtException e) {
            ErrorProcessing.report(e);
        }
        return usersCount;
    }

    /**
     * Defaults to 0 for the constructors that take no id. equals then treats all such roles as one
     * until an id is set.
     */
    private long internalId;
    /**
     * Not copied by copyFrom, so copies start at 0. prepareCopy also resets it.
     */
    private long internalLock = 0;
    /**
     * May be null only briefly. getName, getLocalizedName and setName create it on demand.
     */
    private LocalizableString localizedName;
    private boolean active;
    private Rights rights;
    private LocalizableString localizedDescription;
    private int displayOrder;
    private ArrayList menuItems; // elements are of type LocalizableString (menu labels)
                                 // or of type Long (workspace ID)
    private HashMap workspaceMap; // workspaces by their internal id
    private ArrayList toolbarItems; // elements are of type Workspace, ExtJToolBar.Spacer or Integer (action id)
    /**
     * Filled by resolveReferences through addReferrer, and emptied for copies by prepareCopy.
     * addItemReference pushes new workspace ids up to these roles.
     */
    private transient ArrayList referrers; // roles that have this role as a child; set at runtime and not persisted
    /**
     * Between readExternal and resolveReferences, entries may be Long ids or reference roles from
     * getSerializableReference rather than resolved roles.
     */
    private ArrayList childRoles; // elements are of type UserRoleObject
    private boolean showInList;
    /**
     * After readExternal this is a reference object until resolveReferences replaces it, or sets
     * it to null when it cannot be resolved.
     */
    private Workspace homeWorkspace;
    private boolean hidden;
    public transient boolean marked = false;

    /**
     * Used for the built-ins. Every collection starts empty, the role is active and shown in the
     * list, and displayOrder stays 0.
     */
    public UserRoleObject(long internalId, String name, BitSet baseRights, BitSet workspaceRights, BitSet toolbarRights) {
        this.internalId = internalId;
        this.setName(name);
        this.active = true;
        this.rights = new Rights(baseRights, workspaceRights, toolbarRights);
        this.workspaceMap = new HashMap();
        this.menuItems = new ArrayList();
        this.toolbarItems = new ArrayList();
        this.childRoles = new ArrayList();
        this.referrers = new ArrayList();
        this.showInList = true;
        this.homeWorkspace = null;
        this.hidden = false;
    }

    public UserRoleObject(long internalId, String name) {
        this(internalId, name, new BitSet());
    }

    public UserRoleObject(long internalId, String name, BitSet baseRights) {
        this(name, true, baseRights);
        this.setInternalId(internalId);
    }

    /**
     * Leaves internalId at 0. Callers that need an id set it afterwards, as the overloads with an
     * id do.
     */
    public UserRoleObject(String theName, boolean isActive, BitSet baseRights) {
        this.setName(theName);
        this.active = isActive;
        this.rights = new Rights(baseRights);
        this.toolbarItems = new ArrayList();
        this.menuItems = new ArrayList();
        this.workspaceMap = new HashMap();
        this.childRoles = new ArrayList();
        this.referrers = new ArrayList();
        this.showInList = true;
        this.homeWorkspace = null;
        this.hidden = false;
    }

    public UserRoleObject(long internalId, String theName, boolean isActive, BitSet baseRights) {
        this(theName, isActive, baseRights);
        this.setInternalId(internalId);
    }

    /**
     * Field initializers run before copyFrom, so rights is still null there and copyFrom creates a
     * fresh Rights to copy into. internalLock and displayOrder are not copied and stay at 0.
     */
    public UserRoleObject(UserRoleObject ur) {
        this.copyFrom(ur);
    }

    /**
     * Externalizable needs a public no-argument constructor. readExternal then overwrites only the
     * fields present in the stream's version.
     */
    public UserRoleObject() {
        this("", true, new BitSet());
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int newDisplayOrder) {
        this.displayOrder = newDisplayOrder;
    }

    public String getName() {
        if (localizedName == null) {
            localizedName = new LocalizableString();
        }
        return localizedName.getValue();
    }

    public LocalizableString getLocalizedName() {
        if (localizedName == null) {
            localizedName = new LocalizableString();
        }
        return localizedName;
    }

    public void setName(String theName) {
        if (localizedName == null) {
            localizedName = new LocalizableString();
        }
        localizedName.setValue(theName);
    }

    /**
     * Unlike getLocalizedDescription, this returns "" without creating a description object.
     */
    public String getDescription() {
        return localizedDescription == null ? "" : localizedDescription.getValue();
    }

    public LocalizableString getLocalizedDescription() {
        if (localizedDescription == null) {
            localizedDescription = new LocalizableString();
        }
        return localizedDescription;
    }

    public void setDescription(String theDescription) {
        if (localizedDescription == null) {
            localizedDescription = new LocalizableString();
        }
        localizedDescription.setValue(theDescription);
    }

    public void setHomeWorkspace(Workspace arg) {
        homeWorkspace = arg;
    }

    public Workspace getHomeWorkspace() {
        return homeWorkspace;
    }

    public void setHidden(boolean flag) {
        this.hidden = flag;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Whether the role's rights may be changed (by an import): not for the two reserved roles,
     * the super user role (-1, which carries a special right) and the No Rights role (-11).
     */
    public boolean isUpdatable() {
        return internalId != -1L && internalId != -11L;
    }

    public void setActive(boolean theActive) {
        this.active = theActive;
    }

    /**
     * With no children it returns the role's own Rights object, not a copy, so changes made by the
     * caller alter the role. Otherwise a copy is merged with each child's effective rights,
     * recursively. The recursion has no visited set, so it relies on the child graph having no
     * cycles.
     */
    public Rights getEffectiveRights() {
        if (childRoles == null || childRoles.isEmpty()) {
            return rights;
        }
        Rights effectiveRights = new Rights(this.rights);
        for (int i = 0; i < childRoles.size(); ++i) {
            effectiveRights.merge(((UserRoleObject) childRoles.get(i)).getEffectiveRights());
        }

        return effectiveRights;
    }

    public Rights getRights() {
        return rights;
    }

    public void setRights(Rights theRights) {
        this.rights = theRights;
    }

    public boolean isShowInList() {
        return showInList;
    }

    public void setShowInList(boolean showInList) {
        this.showInList = showInList;
    }

    public long getInternalLock() {
        return internalLock;
    }

    public void setInternalLock(long newInternalLock) {
        this.internalLock = newInternalLock;
    }

    public long getInternalId() {
        return internalId;
    }

    public void setInternalId(long newInternalId) {
        this.internalId = newInternalId;
    }

    /**
     * Draws a new id from the database, then a new uid for the name and, if present, the
     * description. The name object must already exist, which every constructor ensures through
     * setName.
     */
    public void initNewRole(Database db, SessionData sessionData) throws ExtException {
        this.setInternalId(NewIDProcessor.getNewIdFromDb(db, sessionData, 1, "generic"));
        localizedName.setUid(Util.newUid(db, sessionData));

        if (localizedDescription != null) {
            localizedDescription.setUid(Util.newUid(db, sessionData));
        }
    }

    /**
     * Only texts without a uid get one. That is how copies whose uids prepareCopy cleared receive
     * fresh ones.
     */
    public void fillMissingText(Database db, SessionData sessionData) throws ExtException {
        if (localizedName.getUid() == null) {
            localizedName.setUid(Util.newUid(db, sessionData));
        }

        if (localizedDescription != null && localizedDescription.getUid() == null) {
            localizedDescription.setUid(Util.newUid(db, sessionData));
        }
    }

    /**
     * A negative pos appends. Any other pos must lie within 0 to size, as ArrayList.add requires.
     */
    public void insertToolbarSpacer(ExtJToolBar.Spacer spacer, int pos) {
        if (pos >= 0) {
            toolbarItems.add(pos, spacer);
        } else {
            toolbarItems.add(spacer);
        }
    }

    public void removeToolbarSpacer(ExtJToolBar.Spacer spacer) {
        if (toolbarItems.contains(spacer)) {
            toolbarItems.remove(spacer);
        }
    }

    /**
     * Returns the label it created so the caller can later hand the same object to
     * removeMenuLabel.
     */
    public LocalizableString addMenuLabel(String label, int pos) {
        LocalizableString menuLabel = new LocalizableString(label);
        if (pos >= 0) {
            menuItems.add(pos, menuLabel);
        } else {
            menuItems.add(menuLabel);
        }

        return menuLabel;
    }

    public void removeMenuLabel(LocalizableString menuLabel) {
        if (menuItems.contains(menuLabel)) {
            menuItems.remove(menuLabel);
        }
    }

    // adds the workspace id to the current menu (unless it has been added already) and to all referring roles
    private void addItemReference(Long internalId, int pos) {
        // A menu starting with the -123 marker is cleared first, so the first explicit workspace
        // replaces the marker. For example, [-123] becomes [-5] after adding workspace -5.
        if (!menuItems.isEmpty() && menuItems.get(0).equals(new Long(-123L))) {
            menuItems.clear();
        }

        if (!menuItems.contains(internalId)) {
            if (pos >= 0) {
                menuItems.add(pos, internalId);
            } else {
                menuItems.add(internalId); // add it to current menu
            }
        }

        // Each referrer appends the id at its end whatever pos was given here, and passes it on to
        // its own referrers.
        Iterator iter = referrers.iterator(); // add workspace to all referring roles
        while (iter.hasNext()) {
            UserRoleObject role = (UserRoleObject) iter.next();
            role.addItemReference(internalId, -1);
        }
    }

    /**
     * A workspace with an id already in the map replaces the earlier one. The menu id is not added
     * twice.
     */
    public void addWorkspace(Workspace workspace, int pos) {
        this.workspaceMap.put(new Long(workspace.getInternalId()), workspace);
        addItemReference(new Long(workspace.getInternalId()), pos);
    }

    /**
     * Removes the workspace from the map by value first. The menu id then stays only while a child
     * role still resolves it.
     */
    public void removeWorkspace(Workspace workspace) {
        if (workspaceMap.containsValue(workspace)) {
            workspaceMap.values().remove(workspace);
        }

        Long internalId = new Long(workspace.getInternalId());
        if (!menuItems.contains(internalId)) {
            return;
        }
        // getResolvedMenuItems itself prunes every menu id it cannot resolve, this one included,
        // so the remove below may find nothing left to take.
        if (getResolvedMenuItems().contains(workspace)) {
            return; // remains visible by another child role
        }
        menuItems.remove(internalId);
    }

    /**
     * Touches only the toolbar. The menu, the map and the referrers are left as they are.
     */
    public void insertToolbarWorkspace(Workspace workspace, int pos) {
        if (pos >= 0) {
            toolbarItems.add(pos, workspace);
        } else {
            toolbarItems.add(workspace);
        }

    }

    public void removeToolbarWorkspace(Workspace workspace) {
        if (toolbarItems.contains(workspace)) {
            toolbarItems.remove(workspace);
        }
    }

    //*****************************************************************************
    //
    // ArrayList<LocalizableString|Long>
    //
    // returns a list with elements LocalizableString or Long workspace.internalId.
    //
    public ArrayList getMenuItems() {
        // Returns the live list. The static block and the move methods change the menu through it.
        return this.menuItems;
    }

    //*****************************************************************************
    //
    // ArrayList<Workspace|ExtJToolBar.Spacer|Integer>
    //
    // returns a list with elements Workspace, toolbar spacers or Integer action ids.
    public ArrayList getToolbarItems() {
        return this.toolbarItems;
    }

    //*****************************************************************************
    //
    // ArrayList<LocalizableString|Workspace>
    //
    // returns a list with the menu labels and the resolved workspaces;
    // workspace ids that cannot be resolved are removed from the menu
    //
    public ArrayList getResolvedMenuItems() {
        // Labels pass through unchanged. Each id is looked up in the workspace map, then in each
        // child's resolved menu by id, stopping at the first match. An id found nowhere is removed
        // from menuItems, so calling this changes the role, and the children it consults, too. For
        // example, [label, 5, 9] with 5 in the map and 9 unknown returns [label, ws5] and leaves
        // the menu as [label, 5]. An unexpanded -123 marker is pruned the same way.
        ArrayList allWorkspaces = new ArrayList();
        Iterator iter = menuItems.iterator();
        while (iter.hasNext()) {
            boolean found = false;
            Object item = iter.next();
            if (item instanceof LocalizableString) {
                allWorkspaces.add(item);
                continue;
            }

            Workspace workspace = (Workspace) workspaceMap.get(item);
            if (workspace != null) {
                allWorkspaces.add(workspace);
                continue;
            }
            // try referenced child roles
            for (Iterator citer= childRoles.iterator(); citer.hasNext() && !found; ) {
                UserRoleObject role = (UserRoleObject) citer.next();
                ArrayList childItems = role.getResolvedMenuItems();
                for (Iterator chiter = childItems.iterator(); chiter.hasNext() && !found; ) {
                    Object childItem = chiter.next();
                    if (!(childItem instanceof Workspace)) {
                        continue;
                    }

                    if (((Workspace) childItem).getInternalId() == ((Long) item).longValue()) {
                        workspace = (Workspace) childItem;
                        allWorkspaces.add(workspace);
                        found = true;
                    }
                }
            }

            if (workspace == null) {
                iter.remove();
            }
        }

        return allWorkspaces;
    }

    /**
     * Walks the resolved menu, with its pruning side effect, and compares only entries that are
     * LayoutActionItem instances. It returns the first one with the component id, or null.
     */
    public LayoutActionItem findLayoutAction(long actionId) {
        ArrayList explicitWorkspaces = getResolvedMenuItems();
        Iterator iter = explicitWorkspaces.iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            if (!(item instanceof LayoutActionItem)) {
                continue;
            }
            LayoutActionItem aItem = (LayoutActionItem) item;
            if (aItem.getComponentId() == actionId) {
                return aItem;
            }
        }
        return null;
    }
    
    /**
     * Appends the children without checking for duplicates and merges each child's resolved menu
     * into this one. Labels are added as the same objects every time, while workspace ids are
     * added only if absent. Unlike resolveReferences, it does not register this role as a referrer
     * of the new children.
     */
    public void addChildRoles(ArrayList newChildren) {
        childRoles.addAll(newChildren);
        Iterator citer = newChildren.iterator();
        while (citer.hasNext()) {
            UserRoleObject childRole = (UserRoleObject) citer.next();
            ArrayList childItems = childRole.getResolvedMenuItems();
            Iterator chiter = childItems.iterator();
            while (chiter.hasNext()) {
                Object item = chiter.next();
                if (item instanceof LocalizableString) {
                    menuItems.add(item);
                } else {
                    Long internalId = new Long(((Workspace) item).getInternalId());
                    if (!menuItems.contains(internalId)) {
                        menuItems.add(internalId);
                    }
                }
            }
        }
    }

    /**
     * Unregisters this role from each removed child. Every workspace id the child still resolves
     * is taken off this menu, even if this role's own map also holds that workspace. Labels copied
     * from the child stay.
     */
    public void removeChildRoles(ArrayList rolesToRemove) {
        childRoles.removeAll(rolesToRemove);
        Iterator chiter = rolesToRemove.iterator();
        while (chiter.hasNext()) {
            UserRoleObject role = (UserRoleObject) chiter.next();
            role.removeReferrer(this);
            ArrayList childItems = role.getResolvedMenuItems();
            Iterator citer = childItems.iterator();
            while (citer.hasNext()) {
                Object item = citer.next();
                if (item instanceof Workspace) {
                    Long itemRef = new Long(((Workspace) item).getInternalId());
                    if (menuItems.contains(itemRef)) {
                        menuItems.remove(itemRef);
                    }
                }
            }

        }
    }

    /**
     * Matching by id means contains, remove and indexOf on lists of roles, such as childRoles,
     * referrers and collectDescendants, treat two objects with the same id as one role.
     */
    public boolean equals(Object userRole) {
        if (userRole instanceof UserRoleObject)
            return (((UserRoleObject) userRole).getInternalId() == this.getInternalId());
        else
            return false;
    }

    /**
     * The copy has its own lists, but they refer to the same workspaces and child roles, as
     * copyFrom shows.
     */
    public Object clone() {
        return new UserRoleObject(this);
    }

    /**
     * Readies a copy made with the copy constructor to become a role of its own: no role includes
     * it yet, it is not locked, and its texts get new uids when it is saved (fillMissingText).
     */
    public void prepareCopy() {
        this.referrers = new ArrayList();
        this.internalLock = 0;
        if (localizedName != null) {
            localizedName.setUid(null);
        }
        if (localizedDescription != null) {
            localizedDescription.setUid(null);
        }
    }

    /**
     * Name, description and menu labels get new LocalizableString objects. Long ids are shared as
     * they are. The toolbar, workspace map, child roles and referrers are shallow list copies, and
     * rights are copied into this role's existing Rights object. A null name or description in the
     * source leaves this role's own value in place.
     */
    public void copyFrom(UserRoleObject object) {
        this.internalId = object.internalId;
        if (object.localizedName != null) {
            this.localizedName = new LocalizableString(object.localizedName);
        }
        if (object.localizedDescription != null) {
            this.localizedDescription = new LocalizableString(object.localizedDescription);
        }
        this.active = object.active;
        if (this.rights == null) {
            this.rights = new Rights();
        }
        this.rights.copyFrom(object.getRights());
        this.menuItems = new ArrayList();
        Iterator iter = object.menuItems.iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            if (item instanceof LocalizableString) {
                menuItems.add(((LocalizableString)item).clone());
            } else {
                menuItems.add(item);
            }
        }
        this.toolbarItems = (ArrayList) object.toolbarItems.clone();
        this.workspaceMap = (HashMap) object.workspaceMap.clone();
        this.childRoles = (ArrayList) object.childRoles.clone();
        // Copying referrers lets a copy appear to be included by roles that do not list it.
        // prepareCopy clears this when the copy becomes a role of its own.
        this.referrers = (ArrayList) object.referrers.clone();
        this.showInList = object.showInList;
        this.homeWorkspace = object.homeWorkspace;
        this.hidden = object.hidden;
    }

    //
    // Externalizable methods
    //

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {

        // WARNING: Any write changes to this object will require a version
        //           number change and some sort of reading conversion.

        out.writeInt(8);

        // Fields are written in the same order readExternal reads them under version 8.
        out.writeObject(this.localizedName);
        out.writeBoolean(this.isActive());
        out.writeObject(this.getRights());
        out.writeLong(this.getInternalId());
        out.writeInt(this.menuItems.size());
        Iterator iter = this.menuItems.iterator();
        while (iter.hasNext()) {
            out.writeObject(iter.next());
        }
        
        int nChildren = this.childRoles.size();
        out.writeInt(nChildren);
        for (int i = 0; i < nChildren; ++i) {
            Object childRole = this.childRoles.get(i);
            // On a client, each child becomes a light reference holding only its name and id.
            // Elsewhere the whole child role is written. Entries that are not roles, such as ids
            // left from an unresolved read, are written as they are.
            if (childRole instanceof UserRoleObject) {
                // Write a reference or the whole role, depending on situation
                if (Util.isClient()) {
                    out.writeObject(((UserRoleObject)childRole).getSerializableReference());
    			} else {
                    out.writeObject(childRole);
    			}
            } else {
                out.writeObject(childRole); // internal id
            }
        }

        out.writeBoolean(this.showInList);
        out.writeObject(this.localizedDescription);
        out.writeInt(workspaceMap.values().size());
        iter = workspaceMap.values().iterator();
        while (iter.hasNext()) {
            Object ws= iter.next();
            // Workspaces are always written as references. readExternal keys the map again by each
            // reference's id.
            if (ws instanceof Workspace) {
                out.writeObject(((Workspace)ws).getSerializableReference());
            } else {
                out.writeObject(ws);
            }
        }

        out.writeInt(this.toolbarItems.size());
        iter = toolbarItems.iterator();
        while (iter.hasNext()) {
            Object tItem = iter.next();
            // A workspace becomes a reference and an Integer stays as it is. A spacer is written
            // as its action id, and resolveReferences turns it back into a spacer object when the
            // id is one of the three it checks.
            if (tItem instanceof Workspace) 
                out.writeObject(((Workspace)tItem).getSerializableReference()); 
            else if (tItem instanceof Integer)
                out.writeObject(tItem);
            else {
                Verify.check(tItem instanceof ExtJToolBar.Spacer);
                out.writeObject(((ExtJToolBar.Spacer)tItem).getActionId());
            }
        }

        // Written as a reference or null. readExternal reads this field only for version 6 and up.
        if (this.homeWorkspace == null)
            out.writeObject(null);
        else
            out.writeObject(this.homeWorkspace.getSerializableReference());

        out.writeBoolean(this.hidden);
        
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // WARNING: Any read changes to this object will require a version
        //           number change and some sort of conversion.

    	int version = in.readInt();

            // Versions up to 2 stored the name as a plain String. Later versions store a
            // LocalizableString.
            if (version > 2) {
               localizedName = (LocalizableString)in.readObject();
            } else
               this.setName((String) in.readObject());
            this.setActive(in.readBoolean());
            this.setRights((Rights) in.readObject());
            // Streams before version 1 have no id. A client then gives the role a temporary id so
            // equals can tell such roles apart, and elsewhere the id is 0.
            if (version >=1) {
                this.setInternalId(in.readLong());
    		} else if (Util.isClient()) {
                this.setInternalId(Client.newTemporaryId());
    		} else {
                this.setInternalId(0);
    		}

            // Streams before version 2 carry no menu, children, showInList or description, so the
            // no-argument constructor's empty lists and defaults remain.
            if (version >= 2 ) {
                int n = in.readInt(); // version 2: LocalizableString menuItems
                this.menuItems = new ArrayList(n);
                for (int i = 0; i < n; ++i) {
                    Object item = in.readObject();
                    // Older streams hold menu labels as plain Strings. They are wrapped here so
                    // the menu holds only LocalizableString and Long entries.
                    if (item instanceof String) {
                        menuItems.add(new LocalizableString((String)item));
                    } else
                        menuItems.add(item);
                }

                n = in.readInt();    // version 2: child roles
                this.childRoles = new ArrayList(n);
                for (int i = 0; i < n; ++i) {
                    long internalId;
                    Object item =null;
                    // Version 7 and later write child roles as objects. Earlier versions write
                    // bare long ids.
                    if (version > 6)
                       item = in.readObject();
                    else {
                       internalId = in.readLong();
                       item = new Long(internalId);
                    }
                    childRoles.add(item);        // temporarily store key; resolved in resolveReferences()
                }

                this.showInList = in.readBoolean();
                if (version > 2)
                    localizedDescription = (LocalizableString)in.readObject();
                else
                    setDescription((String) in.readObject());
             }
            // For example, a version 5 stream reads the workspace map and toolbar but no home
            // workspace, and hidden keeps its false default.
            if (version >= 4) {
                int n = in.readInt(); // version 4: workspace list
                workspaceMap = new HashMap(n);
                for (int i = 0; i < n; ++i) {
                    Workspace obj = (Workspace) in.readObject();
                    workspaceMap.put(new Long(obj.getInternalId()), obj);
                }
             }
            if (version >= 5) {
                // version 5: toolbarItems: ArrayList< Workspace. or Integer separatorId>
                int n = in.readInt();
                toolbarItems = new ArrayList(n);
                for (int i = 0; i < n; ++i) {
                    // Entries are kept raw, as references, Integers or action ids, until
                    // resolveReferences converts them.
                    Object extraToolbarItem = in.readObject();
                    toolbarItems.add(extraToolbarItem);
                }
            }
            if (version >= 6) {
               Object obj = in.readObject();
               homeWorkspace = (obj != null ? (Workspace)obj : null);
            }
            if (version >= 8) {
               hidden = in.readBoolean();
            }
    }

    /**
     * Must run after readExternal and before the role is used, because children, workspaces and
     * the home workspace are still references or ids until then.
     */
    public void resolveReferences(Sandbox sourceSandbox) {

        // A menu whose first entry is the marker -123 stands for every built-in workspace, meaning
        // every workspace with a negative id. The marker is replaced by those workspaces, each
        // added to both the menu and the toolbar (the first one added drops it, see
        // addItemReference); a sandbox without them yet leaves the marker in place.
        if (!menuItems.isEmpty() && menuItems.get(0).equals(new Long(-123L))) {
            Iterator iter = sourceSandbox.getWorkspaces().iterator();
            while (iter.hasNext()) {
                Workspace workspace = (Workspace)iter.next();
                if (workspace.getInternalId() < 0) {
                    addWorkspace(workspace, -1); 
                    insertToolbarWorkspace(workspace, -1);
                }
            }


        } else {
           // resolve extra menu items
           Iterator iter = this.workspaceMap.values().iterator();
           // Resolved workspaces are collected first and put back after the loop, because putting
           // into the map while iterating its values would break the iterator.
           ArrayList explicitWorkspaces = new ArrayList();

           while (iter.hasNext()) {

              // A workspace the sandbox cannot resolve is dropped from the map. Each one that
              // resolves gets its id appended to the menu if the id is missing.
              Workspace workSpace = (Workspace)((Workspace) iter.next()).resolve(sourceSandbox);
              if (workSpace == null) {
                 iter.remove();
                 continue;
              }
              explicitWorkspaces.add(workSpace);
              
              Long internalId = new Long(workSpace.getInternalId());
              if (!menuItems.contains(internalId))
                 menuItems.add(internalId);
           }
           iter = explicitWorkspaces.iterator();
           while (iter.hasNext()) {
              Workspace workSpace = (Workspace) (iter.next());
              workspaceMap.put(new Long(workSpace.getInternalId()), workSpace);
           }

           // resolve extra toolbarItems workspaces
           explicitWorkspaces = (ArrayList) toolbarItems.clone();
           toolbarItems.clear();
           iter = explicitWorkspaces.iterator();

           while (iter.hasNext()) {
               Object tItem = iter.next();

               if (tItem instanceof Workspace) {
                  Workspace workspace = (Workspace)(((Workspace)tItem).resolve(sourceSandbox));
                  if (workspace != null)
                     toolbarItems.add(workspace);
               } else if (tItem instanceof Integer) {
                   int actionId = ((Integer) tItem).intValue();
                   // These three action ids stand for the spacer kinds. Any other Integer stays an
                   // action id.
                   if (actionId == ExtActionIDs.actionIdMinus99.intValue())
                      toolbarItems.add(new ExtJToolBar.DynamicSpacer());
                   else if (actionId == ExtActionIDs.actionIdMinus98.intValue())
                      toolbarItems.add(new ExtJToolBar.FullSpacer());
                   else if (actionId == ExtActionIDs.actionIdMinus96.intValue())
                      toolbarItems.add(new ExtJToolBar.Separator());
                   else
                      toolbarItems.add(tItem);
               } else 
                  toolbarItems.add(tItem);
           }
        }

        //
        // ensure that the toolbar has at least one dynamic area
        boolean hasDynamicSpacer = false;
    	// Checked after both branches. A toolbar without a dynamic spacer gets one at position 0.
    	Iterator iter = toolbarItems.iterator();
        while (iter.hasNext()) {
            Object tItem = iter.next();
            if (tItem instanceof ExtJToolBar.DynamicSpacer) {
            	hasDynamicSpacer = true;
            	break;
            }
        }
        if (!hasDynamicSpacer)
    		toolbarItems.add(0, new ExtJToolBar.DynamicSpacer());


    	// resolve child roles

    	ArrayList extraChildRoles = new ArrayList(childRoles);
    	childRoles.clear();
        iter = extraChildRoles.iterator();
        while (iter.hasNext()) {
        	long ctrId = 0L;
            UserRoleObject userRole = null;
        	Object item = iter.next();
            if (item instanceof Long) {
                userRole = sourceSandbox.findUserRoleById(((Long) item).longValue());
            }
            if (item instanceof UserRoleObject) {
                userRole = (UserRoleObject) ((UserRoleObject) item).resolve(sourceSandbox);
            }
            if (userRole != null) {
            	childRoles.add(userRole);
            	userRole.addReferrer(this);
            }
        }

        // Becomes null if the sandbox cannot resolve it.
        if (homeWorkspace != null)
            homeWorkspace = (Workspace)homeWorkspace.resolve(sourceSandbox);

    }

    /**
     * Each Long menu id that loadedMap maps to an ArrayList is replaced by the id of the Workspace
     * entries in that list. If there are several, the last one wins. For example, [7] with 7
     * mapped to [workspace 42] becomes [42]. A map entry under the old key is re-keyed by that map
     * workspace's own current id. The toolbar is not touched.
     */
    public void remapWorkspaceIds(ConfigItems.CfgLoadedMap loadedMap) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < menuItems.size(); ++i) {
            Object item = menuItems.get(i);
            if (item instanceof Long) {
                Long itemKey = (Long) item;
                Object obj = loadedMap.get(itemKey);
                if (obj instanceof ArrayList) {
                    ArrayList newWorkspaceList = (ArrayList) obj;
                    for (int j = 0; j < newWorkspaceList.size(); ++j) {
                        Object itemObj = newWorkspaceList.get(j);
                        if (itemObj instanceof Workspace) {
                            Workspace foundWorkspace = (Workspace) itemObj;
                            // update with new workspace id
                            this.menuItems.set(i, new Long(foundWorkspace.getInternalId()));
                            Workspace extraToolbarItem = (Workspace) this.workspaceMap
                                    .get(itemKey);
                            if (extraToolbarItem != null) {
                                // remove by old id and reinsert
                                this.workspaceMap.remove(itemKey);
                                this.workspaceMap.put(new Long(extraToolbarItem.getInternalId()),
                                        extraToolbarItem);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the pre-5.0 mapping without the rights column. Here the internal id column is
     * required (true).
     */
    public void processColumns(ProcessColControl pc) throws DBInterfaceException {
        setName(processColumn(pc, UserRoleTable.labelColumn, getName(), true));
        setActive(processColumn(pc, UserRoleTable.editableColumn, isActive(), false));
        setDisplayOrder(processColumn(pc, UserRoleTable.placeColumn, getDisplayOrder(), false));
        setInternalLock(processColumn(pc, UserRoleTable.internalLockColumn, getInternalLock(), false));
        setInternalId(processColumn(pc, UserRoleTable.internalIdColumn, getInternalId(), true));
        if (pc.isReadOperation() && getInternalId() == 0 && Util.isClient()) {
			setInternalId(Client.newTemporaryId());
		}

    }

    /**
     * States 2 and 4 are left as they are. Any other state becomes 3.
     */
    public void markChanged() {
        if (this.getDBstate() != 2 && this.getDBstate() != 4)
            this.setDBstate(3);
    }

    /**
     * compareTo relies on this, so roles sort by name without regard to case.
     */
    public String toString() {
        return this.getName();
    }

    //
    // Methods to support the TreeModel methods
    //

    public void collectDescendants(ArrayList allDescendants) {
        if (!allDescendants.contains(this)) {
            allDescendants.add(this);
        }
        Iterator iter = childRoles.iterator();
        while (iter.hasNext()) {
            UserRoleObject childRole = (UserRoleObject) iter.next();
            childRole.collectDescendants(allDescendants);
        }
    }

    public ArrayList getAllDescendants() {
        ArrayList allDescendants = new ArrayList();
        collectDescendants(allDescendants);
        return allDescendants;
    }

    public ArrayList getChildRoles() {
        return childRoles;
    }

    public void addReferrer(UserRoleObject role) {
        referrers.add(role);
    }

    public void removeReferrer(UserRoleObject role) {
        referrers.remove(role);
    }
    
    //
    // TreeNode
    //
    public Enumeration children() {
        // Each call creates new wrapper nodes, so the nodes returned by two calls are never the
        // same objects.
        Vector theChildVector = new Vector();
        ArrayList sortedRoles = new ArrayList(childRoles);
        // The roles are sorted before wrapping. The sorted order may differ
        // from getChildAt, which uses list order.
        Collections.sort(sortedRoles);
        for (Iterator iter = sortedRoles.iterator(); iter.hasNext();) {
            theChildVector.add(new DefaultMutableTreeNode(iter.next()));
        }
        return theChildVector.elements();
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public TreeNode getChildAt(int arg0) {
        TreeNode theChild = new DefaultMutableTreeNode(childRoles.get(arg0));
        return theChild;
    }

    public int getChildCount() {
        return childRoles.size();
    }

    public int getIndex(TreeNode arg0) {
        // Unwraps DefaultMutableTreeNode so the index matches the wrappers made by children and
        // getChildAt.
        Object target = arg0 instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) arg0).getUserObject() : arg0;
        return childRoles.indexOf(target);
    }

    /**
     * A role may be a child of several roles. Those parents are tracked in referrers, so no single
     * parent is reported.
     */
    public TreeNode getParent() {
        return null;
    }

    public boolean isLeaf() {
        return childRoles.isEmpty();
    }

    //
    // MutableTreeNode
    //
    public void insert(MutableTreeNode arg0, int arg1) {
        // Stores the node as given, without unwrapping. Other methods cast childRoles entries to
        // UserRoleObject, so the node must be a role.
        childRoles.add(arg1, arg0);
    }

    public void remove(int arg0) {
        childRoles.remove(arg0);
    }

    public void remove(MutableTreeNode arg0) {
        childRoles.remove(arg0);
    }

    public void removeFromParent() {
        return; // ignore
    }

    public void setParent(MutableTreeNode arg0) {
        return; // ignore
    }

    public void setUserObject(Object arg0) {
        return; // ignore
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object arg1) {
        return this.toString().compareToIgnoreCase(arg1.toString());
    }

    // checks the workspace map only
    public boolean containsWorkspace(Workspace workspace) {
        // Matches by id key, so a different object with the same id counts as contained.
        return workspaceMap != null && workspaceMap.get(new Long(workspace.getInternalId())) != null;
    }

/**
 * Labels are found by equals and workspaces by their Long id. The result is -1 when the item is
 * absent.
 */
private int indexOfItem(Object item) {
    if (item instanceof LocalizableString)
        return menuItems.indexOf(item);
    Long itemRef = new Long(((Workspace)item).getInternalId());
    return menuItems.indexOf(itemRef);
}

    /**
     * The item must be on the menu and not first, since index -1 fails at remove and index 0 fails
     * at add. For example, [A, 5, B] with workspace 5 becomes [5, A, B]. A workspace goes back in
     * as its Long id.
     */
    public void moveMenuItemUp(Object item) {
        int index = indexOfItem(item);
        getMenuItems().remove(index);
        getMenuItems().add(index - 1, item instanceof LocalizableString ? item : new Long(((Workspace)item).getInternalId()));
    }

    public void moveMenuItemDown(Object item) {
        int index = indexOfItem(item);        
        getMenuItems().remove(index);
        getMenuItems().add(index + 1, item instanceof LocalizableString ? item : new Long(((Workspace)item).getInternalId()));
    }

    /**
     * The item must be present and not first. Unlike the menu version, the object itself is
     * reinserted.
     */
    public void moveToolbarItemUp(Object item) {
        int index = toolbarItems.indexOf(item);
        toolbarItems.remove(index);
        toolbarItems.add(index -1, item);
    }

    public void moveToolbarItemDown(Object item) {
        int index = toolbarItems.indexOf(item);
        toolbarItems.remove(index);
        toolbarItems.add(index + 1, item);
    }

    @Override
    public void getLocalizableItems(Object subitem, long itemId, String theAttributeName, List<LocalizableItem> allItems) {
        allItems.add(new LocalizableItem(this, itemId, theAttributeName + ".Name", getLocalizedName()));
        if (localizedDescription != null && !localizedDescription.isEmpty())
            allItems.add(new LocalizableItem(this, itemId, theAttributeName + ".Description", getLocalizedDescription(), false));
        Iterator iter = menuItems.iterator();
        while (iter.hasNext()) {
            Object item = iter.next();
            if (item instanceof String) {
                
            }
            if (item instanceof LocalizableString) {
                LocalizableString localizedMenuItem = (LocalizableString)item;
                allItems.add(new LocalizableItem(this, itemId, theAttributeName + ".MenuLabel", localizedMenuItem, false));
            }
        }
    }

    public void resetLocalizedStrings() {
        if (localizedName != null)
            localizedName.reset();
        if (localizedDescription != null)
            localizedDescription.reset();
    }

    public SerializableReferenceProvider getSerializableReference() {
        UserRoleObject ref = new UserRoleObject();
        ref.localizedName = this.localizedName;
        ref.internalId = this.internalId;
        return ref;
    }

    /**
     * Looks the role up by id or by name, depending on the sandbox's resolve mode. If nothing is
     * found, it returns this role in KEEP mode and null otherwise. resolveReferences drops roles
     * that come back null.
     */
    public SerializableReferenceProvider resolve(Sandbox sandbox) {
        UserRoleObject refObject = null;
        ResolveMode mode = sandbox.getResolveMode();
        UnresolvableMode behavior = sandbox.getUnresolvableMode();

        if (mode == ResolveMode.BY_ID)
            refObject = sandbox.findUserRoleById(getInternalId());
        else if (mode == ResolveMode.BY_NAME)
            refObject = sandbox.findUserRoleByName(getName());

        if (refObject == null && behavior == UnresolvableMode.KEEP)
            refObject = this;
        return refObject;
    }

    public LocalizableString getLocalizableString() {
        return localizedName;
    }

    /**
     * Child roles match only by identity (==), not by the id-based equals. Workspaces match by map
     * value or, for ids other than -1, by id key.
     */
    public boolean referencesItem(Object child) {
        if (child instanceof UserRoleObject) {
            Iterator iter = childRoles.iterator();
            while (iter.hasNext()) {
                UserRoleObject childRole = (UserRoleObject) iter.next();
                if (child == childRole)
                    return true;
            }
        } else if (child instanceof Workspace) {
            // the roles page and the workspaces page hold separate copies: a stored one matches by internal id
            if (workspaceMap.containsValue(child) || ((Workspace) child).getInternalId() != -1 && containsWorkspace((Workspace) child))
                return true;
        }

        return false;
    }

}

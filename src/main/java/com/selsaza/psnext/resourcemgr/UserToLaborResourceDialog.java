/*
 * Lets the user pick active users who have no labor resource row with version 1. getFieldData
 * collects their person ids from the database, keeps matching active users, places them in the
 * organization tree and returns its root, or returns a single message node when no user qualifies.
 * The OK button is enabled only while a User is selected, and handleResult adds the selected users
 * to the node list without duplicates. isSelectableObject returns false for every object.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.ClientObjectLoader;
import com.selsaza.psnext.framework.GetMembersDialog;
import com.selsaza.psnext.framework.HCTreeNode;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Frame;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Dialog that lets the user pick users who are not yet labor resources.
 */
public class UserToLaborResourceDialog extends GetMembersDialog {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("resourcemgr.UserToLaborResourceDialog");

    public UserToLaborResourceDialog(Frame parent, ResourceBundle bundle, String helpTopic, boolean showResult) {
        super(parent, bundle, helpTopic, showResult, true);
        setLocalizedMessage(resourceBundle, "Users_");
    }

    public UserToLaborResourceDialog() {
        // Null parent, bundle and help topic, with showResult true.
        this(null, null, null, true);
    }

    /**
     * Used to load the person IDs of the users who do not have a corresponding resource.
     */
    public static class PersonIdPO extends PersistentObject {
        /**
         * Filled from one row at a time by the loader.
         */
        public long personId;
        
        /*
         * (non-Javadoc)
         * 
         * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
         */
        @Override
        public void processColumns(ProcessColControl procmgr) throws DBInterfaceException {
            // Maps the user table's person id column onto this field; the value returned by
            // processColumn replaces it.
            this.personId = processColumn(procmgr, UserTable.personIdColumn, this.personId, true);
        }
    }

    /*
     * Loads the person IDs of the users who do not have a corresponding resource.
     */
    private HashSet<Long> loadNonLaborPersonIds() {
        HashSet<Long> personIdSet = new HashSet<Long>();
        try {
            DBMetaData dbmd = Client.getSessionData().getDBMetaData();
            // Builds a clause of the form WHERE user.person_id NOT IN (SELECT person_id FROM labor
            // resource table WHERE version = 1), so a user with a labor resource row of version 1
            // is excluded.
            String sqlStmt = " WHERE " + UserTable.personIdColumn.getFullName(dbmd) + " NOT IN "
                    + "(SELECT " + BaseLaborResourceTable.personIdColumn.getFullName(dbmd) + " FROM "
                    + TableDef.getQualifiedTableName(dbmd, BaseLaborResourceTable.getTableName43()) + " WHERE "
                    + BaseLaborResourceTable.versionColumn.getFullName(dbmd) + " = "
                    + 1 + ")";

            PersonIdPO pipo = new PersonIdPO();
            // The loader builds each result from the PersonIdPO class name and this clause.
            ClientObjectLoader loader = new ClientObjectLoader(Util.getClientSession(), pipo.getClass().getName(), sqlStmt, false);
            try {
                loader.connect();
                // Reads rows until loadObject returns null, collecting each row's person id.
                while ((pipo = (PersonIdPO) loader.loadObject()) != null) {
                    personIdSet.add(new Long(pipo.personId));
                }
            } finally {
                // Disconnects in finally, so the loader is released even when a load throws.
                loader.disconnect();
            }
        } catch (Throwable t) {
            ErrorProcessing.report(t);
        }
        return personIdSet;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.framework.GetMembersDialog#getFieldData()
     */
    @Override
    public MutableTreeNode getFieldData() {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(AccessItem.allUsersName());

        HashSet<Long> personIdSet = this.loadNonLaborPersonIds();
        
        User user;
        for (Iterator<User> iter = Util.getSandbox().getUserManager().usersIterator(); iter.hasNext();) {
            user = (User) iter.next();
            // A user qualifies only if its person is active and its person id is in the loaded
            // set.
            if (!user.getPerson().isInactive() && personIdSet.contains(user.getPersonID())) {
                // add the user to the org tree
                user.getOrganization().addMember((Object) user);
                rootNode.add(new HCTreeNode(user, false));
            }
        }
        // With no qualifying user, the tree is replaced by a single node holding a message from
        // the bundle.
        if (rootNode.getChildCount() > 0) {
            Organization root = Util.getSandbox().getRootOrganization();
            root.buildTree(rootNode);
            HCTreeNode node = new HCTreeNode(root, false);
            root.resetMembers();
            return node;
        } else {
            return new DefaultMutableTreeNode(resourceBundle.getString("All_Users_are_already_Resources"));
        }
    }

    @Override
    public void onTreeSelectionChanged(TreeSelectionEvent e) {
        boolean enableOK = false;
        TreePath[] paths = getMembersTree().getSelectionPaths();
        // Only the first path's visibility is checked; after that, OK is enabled if any selected
        // path ends in a User, directly or inside an HCTreeNode.
        if (paths != null && getMembersTree().isVisible(paths[0])) {
            int size = paths.length;
            for (int i = 0; i < size; i++) {
                Object object = paths[i].getLastPathComponent();
                if (object instanceof HCTreeNode) {
                    object = ((HCTreeNode) object).getUserObject2();
                }
                if (object instanceof User) {
                    enableOK = true;
                    break;
                }
            }
        }
        getOkButton().setEnabled(enableOK);
    }

    @Override
    public void handleResult(int result) {
        TreePath[] paths = getMembersTree().getSelectionPaths();
        // A null selection adds nothing.
        if (paths == null)
            return;

        int size = paths.length;
        for (int i = 0; i < size; i++) {
            Object object = paths[i].getLastPathComponent();
            if (object instanceof HCTreeNode) {
                object = ((HCTreeNode) object).getUserObject2();
            }
            // Organization nodes are skipped, and users already in the node list are not added
            // again.
            if ((object instanceof User) && !getNodeList().contains(object)) {
                getNodeList().addEntry(object);
            }
        }
    }

    @Override
    public boolean isSelectableObject(Object object) {
        return false;
    }
}

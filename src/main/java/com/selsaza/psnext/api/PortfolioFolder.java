/*
 * Wraps a portfolio-control folder in an API object that mirrors its child tree as wrapper
 * objects, with parent links and a flag that marks the root. Adding, removing and copying update
 * both the wrapper list and the underlying folder tree. Removals are recorded in lazily created
 * delete lists on the parent and on the root. Save writes the underlying tree together with the
 * deleted folders found in both lists, then prunes them. Refresh reloads the data and rebuilds the
 * wrapper tree from the sandbox root.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

public class PortfolioFolder extends com.selsaza.psnext.api.FieldAccessor implements SystemData {
    public static ResourceBundle res;
    /**
     * Same value that getCategory returns as a literal, so the two must stay equal.
     */
    public static final int CATEGORY_ID = 19;
    private com.selsaza.psnext.portfoliocontrol.PortfolioFolder portfolioFolder;
    /**
     * Stays null until the first child is added, so getChildren can return null for a leaf.
     */
    private ArrayList children;
    private PortfolioFolder parent;
    /**
     * Holds underlying folders removed below this wrapper. On the root it also gathers removals
     * from deeper levels, and save only deletes folders that appear in both lists.
     */
    private LinkedNodeList deleteList;
    /**
     * Set only by the two-argument constructor; getRoot stops at the first wrapper that has this
     * flag.
     */
    private boolean isRoot;

    public PortfolioFolder() throws PSException {
        super(Util.getSandbox());
        this.children = null;
        this.parent = null;
        this.isRoot = false;
        try {
            final com.selsaza.psnext.portfoliocontrol.PortfolioFolder folder = new com.selsaza.psnext.portfoliocontrol.PortfolioFolder(Client.nextId());
            // A folder in state 2 skips save's lock check; copy and save's delete handling assign
            // the same state.
            folder.setDBstate(2);
            this.setPortfolioFolder(folder);
        } catch (Throwable t) {
            // Any failure, checked or not, reaches the caller as a PSException.
            throw PSException.wrap(this, t);
        }
    }

    public PortfolioFolder(final com.selsaza.psnext.portfoliocontrol.PortfolioFolder portfolioFolder, final boolean isRoot) throws InvalidDataException {
        super(Util.getSandbox());
        this.children = null;
        this.parent = null;
        // Cleared first like the other fields, then overwritten with the argument once the folder
        // is set.
        this.isRoot = false;
        this.setPortfolioFolder(portfolioFolder);
        this.isRoot = isRoot;
        if (portfolioFolder.hasChildren()) {
            final Iterator iterator = portfolioFolder.getChildren();
            while (iterator.hasNext()) {
                // Passing true links only the wrappers, because the underlying children already
                // belong to this folder. The public overload would add them to it a second time
                // and run the duplicate checks.
                this.addChild(new PortfolioFolder((com.selsaza.psnext.portfoliocontrol.PortfolioFolder) iterator.next(), false), true);
            }
        }
    }

    public boolean isRoot() {
        return this.isRoot;
    }

    public com.selsaza.psnext.portfoliocontrol.PortfolioFolder getPortfolioFolder() {
        return this.portfolioFolder;
    }

    public void setPortfolioFolder(final com.selsaza.psnext.portfoliocontrol.PortfolioFolder portfolioFolder) {
        this.portfolioFolder = portfolioFolder;
    }

    public String toString() {
        return this.portfolioFolder.getFullPath();
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
        return this.portfolioFolder;
    }

    @Override
    public String getCategoryName() {
        return PortfolioFolder.res.getString("Portfolio_Folder");
    }

    @Override
    public int getCategory() {
        return 19;
    }

    @Override
    public boolean changesCriticalPath() {
        return false;
    }

    public ArrayList getChildren() {
        return this.children;
    }

    private void setChildren(final ArrayList children) {
        this.children = children;
    }

    public void addChild(final PortfolioFolder portfolioFolder) throws InvalidDataException {
        // All checks run only when this folder sits under a root. A folder with no root, such as a
        // fresh copy, accepts any subtree unchecked.
        final PortfolioFolder root = this.getRoot();
        if (root != null) {
            final LinkedNodeList<BasicHierarchicalCategory> list = new LinkedNodeList<BasicHierarchicalCategory>();
            BasicHierarchicalCategory.collectNodes(portfolioFolder.getPortfolioFolder(), list);
            for (final BasicHierarchicalCategory basicHierarchicalCategory : list) {
                // Every node of the incoming subtree, gathered by collectNodes, is looked up in
                // the root's tree by internal id. The first one found aborts the add with an error
                // that names that node.
                if (root.getPortfolioFolder().getChildById(basicHierarchicalCategory.getInternalId(), false) != null) {
                    throw new InvalidDataException(new PortfolioFolder((com.selsaza.psnext.portfoliocontrol.PortfolioFolder) basicHierarchicalCategory, false), PortfolioFolder.res.getString("The_same_portfolio_folder_may"));
                }
            }
            for (final BasicHierarchicalCategory basicHierarchicalCategory2 : list) {
                // A folder removed earlier and re-added before saving comes off the root's delete
                // list, so the next save does not delete it.
                if (root.getDeleteList().contains(basicHierarchicalCategory2)) {
                    root.getDeleteList().remove(basicHierarchicalCategory2);
                }
            }
            // Only the top folder of the added subtree receives this folder's lock and session id.
            portfolioFolder.getPortfolioFolder().setInternalLock(this.getPortfolioFolder().getInternalLock());
            portfolioFolder.getPortfolioFolder().setSessionID(this.getPortfolioFolder().getSessionID());
        }
        if (this.getChildren() == null) {
            this.setChildren(new ArrayList());
        }
        this.getChildren().add(portfolioFolder);
        this.getPortfolioFolder().addChild(portfolioFolder.getPortfolioFolder());
        portfolioFolder.setParent(this);
    }

    // Links only the wrapper objects; the underlying folder tree is assumed to be linked already when the flag is set
    private void addChild(final PortfolioFolder portfolioFolder, final boolean treeAlreadyLinked) throws InvalidDataException {
        // Every call in this class passes true, so only the wrapper list and the parent link
        // change here.
        if (!treeAlreadyLinked) {
            this.addChild(portfolioFolder);
        }
        if (this.getChildren() == null) {
            this.setChildren(new ArrayList());
        }
        this.getChildren().add(portfolioFolder);
        portfolioFolder.setParent(this);
    }

    public PortfolioFolder addChild() throws PSException {
        try {
            if (this.getChildren() == null) {
                this.setChildren(new ArrayList());
            }
            // The new folder has a fresh id, so no duplicate check is needed. Its lock and session
            // id are copied before it is linked into the underlying tree.
            final PortfolioFolder portfolioFolder = new PortfolioFolder();
            this.getChildren().add(portfolioFolder);
            portfolioFolder.setParent(this);
            portfolioFolder.getPortfolioFolder().setInternalLock(this.getPortfolioFolder().getInternalLock());
            portfolioFolder.getPortfolioFolder().setSessionID(this.getPortfolioFolder().getSessionID());
            this.getPortfolioFolder().addChild(portfolioFolder.getPortfolioFolder());
            return portfolioFolder;
        } catch (PSException ex) {
            throw ex;
        }
    }

    public PortfolioFolder getParent() {
        return this.parent;
    }

    public void setParent(PortfolioFolder parent) {
        this.parent = parent;
    }

    private PortfolioFolder getRoot() {
        PortfolioFolder parent = null;
        // Returns null when the parent chain ends without a root, for example on a removed or
        // copied subtree.
        if (this.isRoot) {
            return this;
        }
        // Walk up until a root folder is found
        for (parent = this.getParent(); parent != null && !parent.isRoot; parent = parent.getParent()) {
        }
        if (parent != null && parent.isRoot) {
            return parent;
        }
        return null;
    }

    /**
     * Recursively adds every descendant's underlying folder to the first folder's delete list.
     * When a different second folder is given, it adds them to that list too. Example: root R > A
     * > B > C; removing B recursively puts C on both A's list and R's list.
     */
    private void addChildrenToDeleteLists(final PortfolioFolder portfolioFolder, final PortfolioFolder portfolioFolder2) {
        if (this.getChildren() != null) {
            for (final Object next : this.getChildren()) {
                final PortfolioFolder portfolioFolder3 = (PortfolioFolder) next;
                portfolioFolder.getDeleteList().add(((PortfolioFolder) next).getPortfolioFolder());
                if (portfolioFolder2 != null && portfolioFolder != portfolioFolder2) {
                    portfolioFolder2.getDeleteList().add(((PortfolioFolder) next).getPortfolioFolder());
                }
                portfolioFolder3.addChildrenToDeleteLists(portfolioFolder, portfolioFolder2);
            }
        }
    }

    public PortfolioFolder remove(final boolean recursive) throws PSException {
        try {
            // The root can never be removed.
            if (this.isRoot) {
                throw new InvalidDataException(this, PortfolioFolder.res.getString("The_root_portfolio_folder_may"));
            }
            final PortfolioFolder parent = this.getParent();
            // A detached folder has nothing to unlink, so the method returns null.
            if (parent == null) {
                return null;
            }
            parent.getChildren().remove(this);
            parent.getDeleteList().add(this.getPortfolioFolder());
            final PortfolioFolder root = this.getRoot();
            // When the parent is itself the root, this skip keeps the folder from being added to
            // the same list twice.
            if (root != null && !parent.isRoot()) {
                root.getDeleteList().add(this.getPortfolioFolder());
            }
            if (recursive) {
                this.addChildrenToDeleteLists(parent, root);
            } else if (this.getChildren() != null) {
                final Iterator<Object> iterator = this.getChildren().iterator();
                while (iterator.hasNext()) {
                    final PortfolioFolder child = (PortfolioFolder) iterator.next();
                    parent.getChildren().add(child);
                    child.setParent(parent);
                }
            }
            // The recursive flag is stored on the underlying folder before removeAndReparent runs.
            this.getPortfolioFolder().setExpanded(recursive);
            this.getPortfolioFolder().removeAndReparent();
            // Once unlinked, this wrapper has no root, so a later save on it raises
            // InvalidDataException.
            this.setParent(null);
            return parent;
        } catch (PSException ex) {
            throw ex;
        }
    }

    public PortfolioFolder copy(final boolean deep) throws PSException {
        try {
            final com.selsaza.psnext.portfoliocontrol.PortfolioFolder folder = new com.selsaza.psnext.portfoliocontrol.PortfolioFolder(Client.nextId());
            // The fresh folder's id, session id and user version are kept aside and written back
            // after copyFieldsFrom. The copy therefore keeps its own identity instead of the
            // source's.
            final long internalId = folder.getInternalId();
            final long sessionID = folder.getSessionID();
            final long userVersion = folder.getUserVersion();
            folder.copyFieldsFrom(this.getPortfolioFolder());
            folder.setInternalId(internalId);
            folder.setUserVersion(userVersion);
            folder.setSessionID(sessionID);
            folder.setDBstate(2);
            // A shallow copy has no children.
            if (!deep) {
                return new PortfolioFolder(folder, false);
            }
            final ArrayList<PortfolioFolder> children = this.getChildren();
            final PortfolioFolder portfolioFolder = new PortfolioFolder(folder, false);
            if (children != null) {
                final Iterator<PortfolioFolder> iterator = children.iterator();
                while (iterator.hasNext()) {
                    // Each child is copied deeply. The new parent has no root, so addChild skips
                    // its duplicate checks. The returned copy is detached, with no parent and no
                    // root flag.
                    portfolioFolder.addChild(iterator.next().copy(true));
                }
            }
            return portfolioFolder;
        } catch (PSException ex) {
            throw ex;
        }
    }

    /**
     * Searches direct children only. It returns the first child whose Name field equals the
     * argument exactly (case-sensitive), or null.
     */
    public PortfolioFolder findChild(final String s) throws PSException {
        try {
            if (this.getChildren() == null) {
                return null;
            }
            for (final Object next : this.getChildren()) {
                final PortfolioFolder portfolioFolder = (PortfolioFolder) next;
                if (portfolioFolder.getStringField("Name").compareTo(s) == 0) {
                    return portfolioFolder;
                }
            }
            return null;
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    @Override
    public void lock() throws AccessException, PSException {
        // Fails with AccessException before touching the folder when the user lacks right 8.
        if (!Client.getUserRights().hasRight(8)) {
            throw new AccessException(this, PortfolioFolder.res.getString("You_do_not_have_access_to"), null);
        }
        try {
            this.getPortfolioFolder().saveAndGetId();
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    @Override
    public void save(final boolean clearLocksRecursive) throws PSException {
        // Unless the folder is in state 2, it must be locked by the current user.
        if (this.getPortfolioFolder().getDBstate() != 2 && !this.getPortfolioFolder().isLockedByCurrentUser()) {
            throw new UnlockedSaveException(this);
        }
        final PortfolioFolder root = this.getRoot();
        if (root == null) {
            // A folder with no root ancestor cannot be saved.
            throw new InvalidDataException(this, PortfolioFolder.res.getString("This_portfolio_folder_is"));
        }
        final LinkedNodeList list = new LinkedNodeList();
        for (final Object next : this.getDeleteList()) {
            final com.selsaza.psnext.portfoliocontrol.PortfolioFolder folder = (com.selsaza.psnext.portfoliocontrol.PortfolioFolder) next;
            // Only folders listed in both this folder's list and the root's list are sent as
            // deletions. Example: removing C from A under root R lists C in both, so A.save
            // deletes C. If C was re-added meanwhile, addChild dropped it from R's list and it is
            // skipped.
            if (root.getDeleteList().contains(folder)) {
                list.add(folder);
                folder.setDBstate(2);
            }
        }
        this.getPortfolioFolder().markDirty(true);
        try {
            if (clearLocksRecursive) {
                this.getPortfolioFolder().clearLocksRecursive();
            }
            com.selsaza.psnext.portfoliocontrol.PortfolioFolder.writeTree(this.sandbox, this.getPortfolioFolder(), list);
            // The lists are pruned only after writeTree succeeds. After a failure they are kept,
            // so the same deletions are sent again on the next save.
            root.getDeleteList().removeAll(list);
            this.getDeleteList().clear();
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    @Override
    public void unlock() throws PSException {
        // Uses the same saveAndGetId call as lock, but first clears the dirty mark, and it checks
        // no rights.
        this.getPortfolioFolder().markDirty(false);
        try {
            this.getPortfolioFolder().saveAndGetId();
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    @Override
    public void refresh() throws PSException {
        try {
            // Acts only on a folder whose underlying folder has no parent category; for any other
            // folder, refresh does nothing.
            if (this.getPortfolioFolder().getParentCategory() == null) {
                Client.reload(8589934592L);
                this.syncUp(Util.getSandbox().getRootPortfolioFolder());
            }
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    private void syncUp(final com.selsaza.psnext.portfoliocontrol.PortfolioFolder folder) throws InvalidDataException {
        // Swaps in the reloaded folder and rebuilds the wrappers below it. The child lists are
        // cleared, but this wrapper's root flag and delete list are left as they were.
        this.setPortfolioFolder(folder);
        if (this.getChildren() != null) {
            this.getChildren().clear();
        }
        if (folder.hasChildren()) {
            final Iterator iterator = folder.getChildren();
            while (iterator.hasNext()) {
                final com.selsaza.psnext.portfoliocontrol.PortfolioFolder portfolioFolder = (com.selsaza.psnext.portfoliocontrol.PortfolioFolder) iterator.next();
                // A child is flagged as root when its underlying folder has no parent category.
                this.addChild(new PortfolioFolder(portfolioFolder, portfolioFolder.getParentCategory() == null), true);
            }
        }
    }

    private LinkedNodeList getDeleteList() {
        // Created on first use, so callers never see null.
        if (this.deleteList == null) {
            this.deleteList = new LinkedNodeList();
        }
        return this.deleteList;
    }

    static {
        // Loaded once when the class initializes; every localized message in this class comes from
        // it.
        PortfolioFolder.res = ExtResourceBundle.forBaseName("api.PortfolioFolder");
    }
}

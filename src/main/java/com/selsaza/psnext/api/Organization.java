package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumFileVersionTable;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Represents an organization. An organization can consist of a single unit, or it can have child organizations
 * that form a hierarchy.
 */
public class Organization extends FieldAccessor implements SystemData {

    /**
     * The resources for this class.
     */
    public static ResourceBundle res = ExtResourceBundle.load("api.Organization");

    /**
     * The organization category ID.
     */
    public static final int CATEGORY_ID = 7;
    
    /**
     * The "real" organization.
     */
    private com.selsaza.psnext.framework.Organization organization;

    /**
	 * The children of the organization, created on first access.
	 */
	private ArrayList children = null; 
	
	/**
	 * The parent of the organization, if any (<code>null</code> if no parent exists).
	 */
	private Organization parent = null;

    /**
     * True if this object represents the root.
     */
    private boolean isRoot = false;

	/**
	 * The list of organizations to delete, including subtrees removed from the 
	 * list of children but not deleted yet.
	 */
	private LinkedNodeList deleteList;
 
    /**
     * Creates a new Organization object that represents a new organization.
     * 
     * @throws PSException if an error occurs.
     */
    public Organization() throws PSException {
        // Calls Util.getContext() separately here and below, because super(...) must be the first
        // statement and cannot share a local.
        super(Util.getContext());
        try {
            // create a new Organization
            com.selsaza.psnext.framework.Organization org = new com.selsaza.psnext.framework.Organization(Util.getContext(), Client.nextId());
            // set it to be New so the organization will be added to the database
			org.setDBstate(2);
            setOrganization(org);
        } catch (Throwable t) {
            // Any failure while building the private object, checked or not, reaches the caller as
            // a PSException.
            throw PSException.wrap(this, t);
        }
    }

	/**
	 * Creates a new Organization object.
	 * 
	 * @param object
	 *            the private organization object to wrap.
     * @param isRoot
     *            true if this object represents the root.
	 * @throws InvalidDataException
	 *             if an error occurs.
	 */
	public Organization(com.selsaza.psnext.framework.Organization object, boolean isRoot) throws InvalidDataException {
        // Wraps an existing private organization and builds a wrapper for every descendant, so the
        // wrapper tree mirrors the private tree from the start.
        super(Util.getContext());
        setOrganization(object);
        this.isRoot = isRoot;
		
		// preload children if any
        if (! object.hasChildren()) {
            // no need to load children
            return;
        }
        
		// create a wrapped child object for the private child, and add it to the list
		Iterator itChildren = object.childIterator();
		while (itChildren.hasNext()) {
			com.selsaza.psnext.framework.Organization child = (com.selsaza.psnext.framework.Organization)itChildren.next();
			// Children are passed with isRoot false and skipRootCheck true. The private child is
			// already linked in the private tree, so the full addChild would link it a second
			// time, and its duplicate check would find it in the tree and throw.
			addChild(new Organization(child, false), true);
		}
	}
 
    /**
     * Returns the "real" organization encapsulated by this wrapper.
     * @return the "real" organization.
     */
    public com.selsaza.psnext.framework.Organization getOrganization() {
        return this.organization;
    }
    
    /**
     * Sets the "real" organization encapsulated by this wrapper.
     * @param organization the "real" organization.
     */
    public void setOrganization(com.selsaza.psnext.framework.Organization organization) {
        this.organization = organization;
    }
    
    /**
     * Returns the field data provider for this class.
     * 
     * @return the field data provider for this class.
     */
    @Override
    public FieldDataProvider getFieldDataProvider() {
        return this.organization;
    }

    @Override
    public String getCategoryName() {
        return res.getString("Organization");
    }

    @Override
    public int getCategory() {
        return CATEGORY_ID;
    }

    @Override
    public String toString() {
        // The display name comes from the private object, so it reflects later field edits without
        // caching.
        return organization.getDisplayName();
    }

    @Override
    public boolean changesCriticalPath() {
        return false;
    }

    /**
     * Returns the list of children of the given organization.
     * 
     * @return the list of children of the given organization.
     */
    public ArrayList getChildren() {
        // Lazily created and never reset to null afterwards, so callers always get a list,
        // possibly empty.
        if (children == null) {
            setChildren(new ArrayList());
        }
        return this.children;
    }

    /**
     * Sets the list of children of the given organization.
     * 
     * @param children the list of children of the given organization.
     */
    public void setChildren(ArrayList children) {
        this.children = children;
    }

    /**
     * Adds an organization as a child of this organization.
     * 
     * @param newChild the child to add.
     * 
     * @throws InvalidDataException if a node of the child tree already exists in the tree of this organization.
     */
    public void addChild(Organization newChild) throws InvalidDataException {

        // get the root of this tree
        Organization root = getRoot();
        // A detached subtree has no root. Adding to it skips the duplicate check, the delete-list
        // cleanup and the lock and session copy; only the linking below happens.
        if (root != null) {

            // make sure the nodes in the child tree don't already exist in the root tree
            LinkedNodeList childNodes = new LinkedNodeList();
            // Collects the whole subtree of newChild, not just its top node, so every descendant
            // is checked and restored.
            HierarchicalCategory.collectNodes(newChild.getOrganization(), childNodes);

            // compare each node in the new list against the tree
            Iterator iNodes = childNodes.iterator();
            while (iNodes.hasNext()) {
                HierarchicalCategory node = (HierarchicalCategory)iNodes.next();
                // The check runs before anything is changed. If one node already exists, nothing
                // is linked and the tree is left as it was.
                if (root.getOrganization().getChildById(node.getInternalId(), false) != null) {
                    throw new InvalidDataException(new Organization((com.selsaza.psnext.framework.Organization)node, false), res.getString("The_same_organization_may"));
                }
            }

            // nodes of the added tree that are in the root's delete list are no longer to be deleted
            iNodes = childNodes.iterator();
            // A subtree removed earlier and added again, as move does, sits in the root's delete
            // list. Taking its nodes out keeps the next save from deleting organizations that are
            // back in the tree.
            while (iNodes.hasNext()) {
                HierarchicalCategory node = (HierarchicalCategory)iNodes.next();
                if (root.getDeleteList().contains(node)) {
                    root.getDeleteList().remove(node);
                }
            }
			
            // give the added tree the same lock and session ID as this organization
			newChild.getOrganization().setInternalLock(this.getOrganization().getInternalLock());
			// The added nodes must share this tree's lock and session so that save and lock treat
			// them as part of it.
			newChild.getOrganization().setSessionID(this.getOrganization().getSessionID());
        }

        // add the wrapper as a child
        getChildren().add(newChild);
        
        // add the child to the in-memory tree (private child)
        getOrganization().addChild((BasicHierarchicalCategory)newChild.getOrganization());
        
        // set the parent of the wrapped child
        newChild.setParent(this);
    }

    /**
     * Adds an organization as a child of this organization.
     * 
     * @param newChild the child to add.
     * @param skipRootCheck if <code>true</code>, only add the wrapper without the checks of {@link #addChild(Organization)}.
     * 
     * @throws InvalidDataException if a node of the child tree already exists in the tree of this organization.
     */
    public void addChild(Organization newChild, boolean skipRootCheck)
            throws InvalidDataException {
        
        // With skipRootCheck true, only the wrapper list and parent pointer change; the caller
        // must already have linked the private child into the private tree.
        if (! skipRootCheck) {
            addChild(newChild);
        } else {
            getChildren().add(newChild);
            newChild.setParent(this);
        }
    }
 
    /**
     * Adds an empty child to this organization.
     * 
     * @return the child added.
     * @throws PSException if an error occurs.
     */
    public Organization addChild() throws PSException {
        // A brand-new organization cannot already be in the tree, so the duplicate and delete-list
        // checks of addChild(Organization) are not needed here.
        try {
            Organization newChild = new Organization();
            
            getChildren().add(newChild);
            newChild.setParent(this);
            // Lock and session are copied even when this organization has no root, unlike
            // addChild(Organization).
            newChild.getOrganization().setInternalLock(this.getOrganization().getInternalLock());  // need to share the parent locks.
            newChild.getOrganization().setSessionID(this.getOrganization().getSessionID());
            // The private link is made last, after the wrapper list and the parent pointer are
            // set.
            getOrganization().addChild((BasicHierarchicalCategory)newChild.getOrganization());
            return newChild;
        } catch (PSException odhe) {
            throw odhe;
        }
    }

	/**
	 * Returns the root of this tree.
	 * 
	 * @return the root of this tree or <code>null</code> if no root is found.
	 */
	public Organization getRoot() {
		// find the root of this tree
		Organization root = (Organization)null;
		// Walks parent pointers up to the first node flagged isRoot. A chain that ends without
		// one, as in a removed or copied subtree, yields null.
		if (isRoot) {
			root = this;
		} else {
			root = getParent();
			while (root != null && !root.isRoot) {
                root = root.getParent();
			} 
		}

        // make sure the root is indeed the root
        if (root == null || !root.isRoot) {
            return null;
        }

        return root;
    }

	/**
	 * Adds the children of this organization, recursively, to the delete lists of the given organizations.
	 * 
	 * @param parent the organization whose delete list receives the children.
	 * @param root the root whose delete list also receives the children, may be <code>null</code>.
	 */
    private void addChildrenToDeleteLists(Organization parent, Organization root) {

		// return if no children
		if (getChildren() == null) {
			return;
		}
		
		// add each child to the lists of objects to delete
        Iterator iChild = getChildren().iterator();
        // Each descendant goes into the given parent's list and, when different, into the root's
        // list. The recursion passes the same parent and root, so the whole subtree is flattened
        // into them. For example, removing B with children C and D, where D has child E, adds C, D
        // and E to A's list.
        while (iChild.hasNext()) {
			Organization child = (Organization)iChild.next();
			com.selsaza.psnext.framework.Organization internalChild = child.getOrganization();
			
			// add child to parent's delete list
			parent.getDeleteList().add(internalChild);
			
			// add child to root's delete list
			if (root != null && parent != root) {
				root.getDeleteList().add(internalChild);
			}
			
			// process sub-children
			child.addChildrenToDeleteLists(parent, root);
		}
	}

    /**
     * Removes this organization from tree.
     * 
     * @param removeChildren if <code>true</code>, also removes children.
     * @return the former parent of this organization, or <code>null</code> if it had none.
     * 
     * @throws PSException if an error occurs.
     */
	public Organization remove(boolean removeChildren) throws PSException {
        try {
            // The root can never be removed; moving it fails for the same reason.
            if (isRoot) {
                throw new InvalidDataException(this, res.getString("The_root_organization_may"));
            }
        
            Organization parent = getParent();
            // An already detached organization is left unchanged and null is returned.
            if (parent == null) {
                return null;
            }
            
            // remove ourselves from the child list of our parent and add ourselves to the parent's delete list
            parent.getChildren().remove(this);
            // The parent's list lets a save started from the parent delete this node; save only
            // deletes entries that are also in the root's list.
            parent.getDeleteList().add(getOrganization());
			
            // add ourselves to the delete list of the root
            Organization root = getRoot();
            // When the parent is the root, the line above already put the entry in the root's
            // list; this avoids adding it twice.
            if (root != null && !parent.isRoot()) {
                root.getDeleteList().add(getOrganization());
            }
			
			// add all our children to the delete list of the parent if removing them as well.
			if (removeChildren) {
				// Must run before removeAndReparent and setParent, while children and the root
				// link are still reachable.
				addChildrenToDeleteLists(parent, root);
			}
			
            // detach the private organization from the in-memory tree
            getOrganization().setDeleteChildren(removeChildren);
            if (!removeChildren) {
                // The children move up to the parent, in the private tree and in the wrappers.
                getOrganization().setExpanded(false);
                for (Iterator it = getChildren().iterator(); it.hasNext();) {
                    parent.addChild((Organization) it.next(), true);
                }
                getChildren().clear();
            }
            getOrganization().removeAndReparent();
            
            // reparent this to the null parent
            setParent((Organization)null);
            
            // Returns the former parent so the caller can save it and write the deletion.
            return parent;
        } catch (PSException odhe) {
            throw odhe;
        }
	}

    /**
     * Moves this organization to a new parent.
     * 
     * @param newParent
     *            The new parent to move the child below.
     * @throws InvalidParameterException
     *             if the new parent is null.
     * @throws InvalidDataException
     *             if a node of this organization's tree already exists in the
     *             tree of the new parent.
     * @throws PSException
     *             if an error occurs.
     */
    public void move(Organization newParent) throws PSException {

        // Checked before remove(true), so a null argument leaves the tree untouched.
        if (newParent == null) {
            throw new InvalidParameterException(
                    res.getString("Parameter_must"));
        }

        /*
         * This will tell the organization to remove itself from the current
         * parent, and then the newParent add will add it to the new parent.
         */
        remove(true);
        // addChild takes the moved subtree back out of the root's delete list, so a move inside
        // one tree deletes nothing on save. If addChild throws, for example on a duplicate, this
        // organization stays removed and detached.
        newParent.addChild(this);
    }

    /**
     * Copies a hierarchy of organizations.
     * 
     * @param deep if <code>true</code>, copy the children of this organization as well;
     * otherwise, copy just this organization.
     * 
     * @return the copied hierarchy.
     * 
     * @throws PSException if an error occurs.
     */
    public Organization copy(boolean deep) throws PSException {
        // The new private object gets its own internal ID, session and user version.
        // copyFieldsFrom would overwrite them with the source's values, so they are saved first
        // and restored after.
        try {
            // create a new object
            com.selsaza.psnext.framework.Organization newOrganization =  new com.selsaza.psnext.framework.Organization(Util.getContext(), Client.nextId());

            // copy all the field values to the new object
            // preserve certain field values
            long oldNewInternalID = newOrganization.getInternalId();
            long oldSessionID = newOrganization.getSessionID();
            long oldUserVersion = newOrganization.getUserVersion();
            
            // do the copy
            newOrganization.copyFieldsFrom(getOrganization());
            
            // restore saved field values
            newOrganization.setInternalId(oldNewInternalID);
            newOrganization.setUserVersion(oldUserVersion);
            newOrganization.setSessionID(oldSessionID);
            
            // mark the new object as "new", so it is added to the database
            newOrganization.setDBstate(2);

            // if not deep copy, return the new organization
            if (!deep) {
                // A shallow copy is detached: no parent, not root, and no children because the new
                // private object has none.
                return new Organization(newOrganization, false);
            }

            // need to deep copy
            ArrayList children = getChildren();
            // The fresh private object has no children, so the constructor preloads nothing.
            // Copies are attached with addChild; the copy has no root, so no duplicate check
            // applies and the copied nodes keep their own IDs.
            Organization newOrganizationTree = new Organization(newOrganization, false);
            
            // copy each child (and the children of each child)
            if (children != null) {
                Iterator iChild = children.iterator();
                while (iChild.hasNext()) {
                    Organization child = (Organization)iChild.next();
                    newOrganizationTree.addChild(child.copy(true));
                }
            }

            return newOrganizationTree;

        } catch (PSException odhe) {
            throw odhe;
        }
    }

    /**
     * Finds a child of this organization.
     * 
     * @param id the name of the child to find.
     * 
     * @return the child found, or <code>null</code> if not found.
     * 
     * @throws PSException if an error occurs.
     */
    public Organization findChild(String id) throws PSException {
        try {
            Iterator iChildren = getChildren().iterator();
            while (iChildren.hasNext()) {
                Organization child = (Organization)iChildren.next();
                // Matches the exact, case-sensitive Name and returns the first such child. A null
                // id throws inside compareTo and is wrapped as a PSException.
                if (child.getStringField("Name").compareTo(id) == 0) {
                    return child;
                }
            }
            return null;
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Returns the parent of this organization.
     * 
     * @return the parent of this organization, or <code>null</code> if none is found.
     */
    public Organization getParent() {
        return this.parent;
    }

    /**
     * Sets the parent of this organization. For use in setting the parent when children are removed or reparented.  It does not modify the
     * children of the new parent.
     * 
     * @param newParent the new parent of this organization.
     */
    public void setParent(Organization newParent) {
        this.parent = newParent;
    }

    /**
     * Locks the hierarchy.
     * 
     * @throws PSException if an error occurs.
     */
    @Override
    public void lock() throws PSException {
        
        // check permissions
        boolean hasPermission = false;
        
        // Permission is granted either by the user right or by any one of the four manage
        // capabilities on this organization.
        if (Client.getUserRights().hasRight(10)) {
            hasPermission = true;
        }
        
        if (getOrganization().canManageDocuments() || getOrganization().canManageIssues() ||
            getOrganization().canManageCosts() || getOrganization().canManageResources()) {
            hasPermission = true;
        }
        
        if (!hasPermission) {
            throw new AccessException(this, res.getString("You_do_not_have_access_to"), null);
        }

        try {
            // Any nonzero result counts as failure. The PSException thrown here is caught and
            // wrapped below.
            if (getOrganization().acquireLock() != 0) {
                throw new PSException(this, res.getString("An_error_occurred_when_locking"));
            }
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Saves the hierarchy.
     * 
     * @param updateHierarchy if <code>true</code>, update the hierarchy of the affected organizations.
     * 
     * @throws PSException if an error occurs.
     */
    @Override
    public void save(boolean updateHierarchy) throws PSException {

        // check the lock status of this organization
        if (getOrganization().getDBstate() != 2 && !getOrganization().isLockedByCurrentUser()) {
            // Saving needs the lock unless the object is in the same DB state that the no-argument
            // constructor sets for a new organization.
            throw new UnlockedSaveException(this);
        }

        // get the root of this tree so we can update the root's delete list
        Organization root = getRoot();
        // The root's delete list decides what is deleted, so a detached subtree cannot be saved.
        if (root == null) {
            throw new InvalidDataException(this, res.getString("This_organization_is_not_part"));
		}

        // collect the entries of our delete list that are also in the root's delete list
        LinkedNodeList deleteList = new LinkedNodeList();
        Iterator iDeleteList = getDeleteList().iterator();
        // Only entries also pending in the root's list are deleted. Entries restored to the tree
        // since their removal were taken out of the root's list by addChild and are skipped.
        while (iDeleteList.hasNext()) {
            com.selsaza.psnext.framework.Organization child = (com.selsaza.psnext.framework.Organization)iDeleteList.next();
            if (root.getDeleteList().contains(child)) {
                deleteList.add(child);
                child.setDBstate(2);
            }
        }
        getOrganization().markDirty(true);

        // write the hierarchy to the database
        try {
            getOrganization().updateAccessTree(true, true);
            // The tree is saved with progress only when asked; the structure write below always
            // runs.
            if (updateHierarchy) {
                getOrganization().saveTreeWithProgress();
            }
            // Both delete lists are cleared only after a successful write. On failure they stay as
            // they were, so the same save can be retried.
            com.selsaza.psnext.framework.Organization.writeOrganizationTree(getOrganization(), deleteList);
            // get rid of all deleted elements from the root
            root.getDeleteList().removeAll(deleteList);
            getDeleteList().clear();
        } catch (Throwable t) {
			throw PSException.wrap(this, t);
			
		}
    }
    
    /**
     * Unlocks the hierarchy.
     * 
     * @throws PSException if an error occurs.
     */
    @Override
    public void unlock() throws PSException {
        // Marks the tree dirty and saves it; this method does not call an explicit release itself.
        getOrganization().markDirty(true);
        try {
            getOrganization().saveTreeWithProgress();
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }
    
    /**
     * Refresh the content of the organization structure.
     * 
     * @throws PSException if an error occurs.
     */
    @Override
    public void refresh() throws PSException {
        try {
            // if root, refresh everything
            if (getOrganization().getParentNode() == null) {
                Client.reload(524288L);
                syncUp(Util.getContext().getOrganizationTree());
            }
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }
    /**
     * Update the organization structure from the database structure.
     * 
     * @param newTree the new tree to set
     * @throws InvalidDataException if there is inconsistency in the tree
     */
    private void syncUp(com.selsaza.psnext.framework.Organization newTree) throws InvalidDataException {
    
        // Replaces the private object and rebuilds the child wrappers from the reloaded tree. Each
        // child's isRoot flag comes from whether it has a private parent.
        setOrganization(newTree);
        if (getChildren() != null) {
            getChildren().clear();
        }
        // load children if any
        if (newTree.hasChildren()) {
            Iterator iTree = newTree.childIterator();
            while (iTree.hasNext()) {
                com.selsaza.psnext.framework.Organization newChild = (com.selsaza.psnext.framework.Organization)iTree.next();
                addChild(new Organization(newChild, newChild.getParentNode() == null), true);
            }
            
        }
    }
    
    /**
     * Returns the {@link WrappedACL} that specifies organization setup permissions.
     * 
     * @return the {@link WrappedACL} that contains organization setup permissions.
     * 
     * @throws PSException if an error occurs.
     */
    public WrappedACL getPermissionPermissions() throws PSException {

        // check permission
        if (! Client.getUserRights().hasSubRight(Rights.rightBit23Set)) {
            throw new AccessException(this, res.getString("You_must_have_access_rights"), null);
        }
        
        try {
            AccessControlList systemAcl = getOrganization().getPermissionAcl();
            // The last argument is the list type; 2, 3, 4, 6 and 7 here match the cases handled in
            // OrganizationPermissionItem.setPermission.
            return new WrappedACL(systemAcl, this, 2);

        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Returns the {@link WrappedACL} that specifies general resource permissions.
     * 
     * @return the {@link WrappedACL} that contains general resource permissions.
     * 
     * @throws PSException if an error occurs.
     */
    public WrappedACL getResourcePermissions() throws PSException {

        // check permission... must be able to set permissions
        if (! getOrganization().canManageResources()) {
            throw new PermissionException(this, res.getString("You_do_not_have_permission"));
		}
	
		try {
            AccessControlList resourceAcl = getOrganization().getResourceAcl();
            return new WrappedACL(resourceAcl, this, 3);

        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Returns the {@link WrappedACL} that specifies general cost item permissions.
     * 
     * @return the {@link WrappedACL} that contains general cost item permissions.
     * 
     * @throws PSException if an error occurs.
     */
    public WrappedACL getCostItemPermissions() throws PSException {

        // check permission... must be able to set permissions
        if (! getOrganization().canManageCosts()) {
            throw new PermissionException(this, res.getString("You_do_not_have_permission1"));
		}
	
		try {
            AccessControlList costAcl = getOrganization().getCostAcl();
            return new WrappedACL(costAcl, this, 4);

        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Returns the {@link WrappedACL} that specifies general collaboration permissions. These are the issue permissions.
     * 
     * @return the {@link WrappedACL} that contains general collaboration permissions.
     * 
     * @throws PSException if an error occurs.
     */
    public WrappedACL getCollaborationPermissions() throws PSException {
        // Collaboration permissions are the issue list, with the same permission check.
        return getIssuePermissions();
    }

    /**
     * Returns the {@link WrappedACL} that specifies general document permissions.
     * 
     * @return the {@link WrappedACL} that contains general document permissions.
     * 
     * @throws PSException if an error occurs.
     */
    public WrappedACL getDocumentPermissions() throws PSException {
        
        // check permission
        if (! getOrganization().canManageDocuments()) {
            throw new PermissionException(this, res.getString("No_org_doc_permission"));
        }
	
		try {
            AccessControlList docAcl = getOrganization().getDocumentAcl();
            return new WrappedACL(docAcl, this, 6);

        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Returns the {@link WrappedACL} that specifies general issue permissions.
     * 
     * @return the {@link WrappedACL} that contains general issue permissions.
     * 
     * @throws PSException if an error occurs.
     */
    public WrappedACL getIssuePermissions() throws PSException {

        // check permission
        if (! getOrganization().canManageIssues()) {
            throw new PermissionException(this, res.getString("No_org_issue_permission"));
        }
	
		try {
            AccessControlList issueAcl = getOrganization().getIssueAcl();
            return new WrappedACL(issueAcl, this, 7);

        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Returns true if the organization is the root of its subtree.
     * 
     * @return true if the organization is the root of its subtree.
     */
    public boolean isRoot() {
        return isRoot;
    }   

    /**
     * Set the organization to be the root of its subtree.
     * 
     * @param isRoot
     *            true if the organization is the root of its subtree.
     */
    public void setIsRoot(boolean isRoot) {
        this.isRoot = isRoot;
    }
    
	/**
	 * Returns the delete list.
	 * @return the delete list, created on first access.
	 */
    public LinkedNodeList getDeleteList() {
        // Lazily created, so every organization, even a child, keeps its own delete list.
        if (deleteList == null) {
            deleteList = new LinkedNodeList();
        }
        return deleteList;
	}

    /**
     * Returns a list of Issue objects belonging to this organization.
     * 
     * @return List of Issue objects
     * @throws AccessException
     * @throws PSException
     */
    public List getIssues() throws AccessException, PSException {
        List issues = null;
        try {
            // get all the issues for the organization
            List IssueObjects = IssueObject.findIssues(0, 0, organization.getInternalId2(), 0);

            // build array and set accessList object
            issues = new ArrayList(IssueObjects.size());                    
            Iterator it = IssueObjects.iterator();

            while (it.hasNext()) {
                IssueObject obj = (IssueObject) it.next();
                obj.resolveReferences(Util.getContext());
                obj.setAcl(organization.getIssueAcl());
                issues.add(new Issue(obj));
            }

        } catch (Throwable t) {
            throw PSException.wrap(null, t);
        }

        return issues;
    }

    /**
     * Returns a single Issue object belonging to this organization.
     * @param issueID
     * @return An Issue object or null if the ID is not a number or no matching issue is found
     * @throws AccessException
     * @throws PSException
     */
    public Issue getIssue(String issueID) throws AccessException, PSException {
        Issue theIssue = null;
        long iID = 0;
        try {
            try {
                // A non-numeric ID returns null instead of throwing; other failures are wrapped
                // twice, inner then outer.
                iID = (new Long(issueID)).longValue();
            } catch (NumberFormatException nfe) {
                return null;
            }
            try {
                // get the issues of the organization with this ID
                List IssueObjects = IssueObject.findIssues(0, 0, organization.getInternalId2(), iID);

                // build array and set accessList object
                if (IssueObjects.size() == 1) {
                    IssueObject obj = (IssueObject)IssueObjects.get(0);
                    obj.resolveReferences(Util.getContext());
                    obj.setAcl(organization.getIssueAcl());
                    theIssue = new Issue(obj);
                }

                return theIssue;

            } catch (Throwable t) {
                throw PSException.wrap(null, t);
            }
        } catch (Throwable t) {
             throw PSException.wrap(null, t);
        }
    }

    /**
     * Returns a list of Document objects belonging to this organization
     * @return List of Document objects
     * @throws AccessException
     * @throws PSException
     */
    public List getDocuments() throws AccessException, PSException {
        List documents = null;
        try {
            // get all the documents for this organization
            List docFiles = this.loadDocumentList(null);

            // build array and set accessList object
            documents = new ArrayList(docFiles.size());                    
            Iterator it = docFiles.iterator();
            while (it.hasNext()) {
                ForumFile obj = (ForumFile)it.next();                
                obj.loadReferences(Util.getContext());
                obj.setTypeAccessACL(organization.getAccessListByType(3));                    
                documents.add(new Document(obj));
            }
        } catch (Throwable t) {
            throw PSException.wrap(null, t);
        }

        return documents;

    }

    /**
     * Returns a single Document object belonging to this organization.
     * @param documentID
     * @return A Document object or null if the ID is not a number or no matching document is found
     * @throws AccessException
     * @throws PSException
     */
    public Document getDocument(String documentID) throws AccessException, PSException {
        Document theDocument = null;
        long iID = 0;
        try {
            try {
                // The parse only validates. The original string is passed on and inserted into the
                // query, so only strings Long accepts reach loadDocumentList.
                iID = (new Long(documentID)).longValue();
            } catch (NumberFormatException nfe) {
                return null;
            }
            try {
                // get the document from the list of all the documents for this organization
                List docFiles = this.loadDocumentList(documentID);

                // build array and set accessList object
                if (docFiles.size() == 1) {
                    ForumFile obj = (ForumFile) docFiles.get(0);
                    obj.loadReferences(Util.getContext());
                    obj.setTypeAccessACL(organization.getAccessListByType(3));
                    theDocument = new Document(obj);
                }

                return theDocument;

            } catch (Throwable t) {
                throw PSException.wrap(null, t);
            }
        } catch (Throwable t) {
             throw PSException.wrap(null, t);
        }
    }

    /**
     * Internal use only. Used to get the list of documents of this organization.
     * @param id the document ID to restrict to, or <code>null</code> for all documents
     * @return the list of ForumFile objects found
     * @throws PSException
     */
    private List loadDocumentList(String id) throws PSException {
        List returned = null;
        try {        
            // Joins each file with its author and its current version row, restricted to this
            // organization's internal ID.
            DBMetaData meta = Client.getDatabase().getMetaData();
            StringBuffer where = new StringBuffer();
            where.append("WHERE " + ForumFileTable.posterId.getFullName(meta)
                    + " = " + PersonTable.internalId.getFullName(meta));
            where.append(" AND (" + ForumFileTable.currentVersion.getFullName(meta)
                    + " = " + ForumFileVersionTable.internalId.getFullName(meta) + ")");
            where.append(" AND (" + ForumFileTable.internalId.getFullName(meta)
                    + " = " + ForumFileVersionTable.fileId.getFullName(meta) + ")");
            where.append(" AND ("
                    + ForumFileTable.orgId.getFullName(meta) + " = "
                    + Long.toString(getOrganization().getInternalId()) + ")");
            // The ID is appended as given; callers must pass a numeric string, as getDocument
            // does.
            if (id != null) {
                where.append(" AND " + ForumFileTable.internalId.getFullName(meta) + " = " +id);
            }
            ServletConnection sConnection = PersistentObject
                    .beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(),
                            "com.selsaza.psnext.collaboration.ForumFile", where.toString(),
                            null);
            ArrayList retList;
            try {
                retList = (ArrayList) PersistentObject
                        .getRemoteSelectList(sConnection);
            } catch (Throwable e) {
                try {
                    PersistentObject.endRemoteSelect(sConnection);
                } catch (Throwable ignored) {
                }
                throw e;
            }
            ArrayList errList = PersistentObject.endRemoteSelect(sConnection);
            // Select warnings are treated as failure, so a partial list is never returned.
            if (!errList.isEmpty()) {
                throw new PSException("Got ForumFile select warnings:"
                        + ServletError.errListToString(errList, true, true));
            }
            returned = retList;

        } catch (Throwable t) {
            // Any failure, including the warning PSException above, is wrapped again.
            throw new PSException(t);
        }
        return returned;
    }
    
    
}

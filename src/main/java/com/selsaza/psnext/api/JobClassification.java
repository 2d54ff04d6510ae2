package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.framework.Sandbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
* Job Classification describes a single node in a job classification hierarchical tree.
* Removed nodes are collected in delete lists and written to the server when the tree is saved.
*/
public class JobClassification extends FieldAccessor implements SystemData
{
    /**
     * Resource bundle shared by every instance; supplies the category name and the messages of the
     * exceptions thrown here.
     */
    public static ResourceBundle res = ExtResourceBundle.load("api.JobClassification");

    /**
     * the accessor category id for this class
     */
    public static final int CATEGORY_ID = 8;

    private com.selsaza.psnext.resourcemgr.JobClassification jobclass;

    private ArrayList children = null;

    private JobClassification parent = null;

    private boolean isRoot = false;

    private LinkedNodeList deleteList;

    /**
     * Create a new unlinked JobClassification.
     */
    public JobClassification() throws PSException
    {
        super(Util.getClientContext());
        try
        {
            com.selsaza.psnext.resourcemgr.JobClassification localjob =
                    new com.selsaza.psnext.resourcemgr.JobClassification(Util.getClientContext(), Client.getDatabaseSession());

            // DB state 2 marks a node that has not been written yet; save() skips the lock check
            // for nodes in this state.
            localjob.setDBstate(2);
            setJobClassification(localjob);
        }
        catch (Throwable t)
        {
            // Any failure while building the underlying node, checked or not, reaches the caller
            // as a PSException.
            throw PSException.wrap(this, t);
        }
    }

/**
* A JobClassification needs to know if it's a root of a tree in order to perform correct
* operations on itself and its children. The children of the given node are wrapped as well.
*/
    public JobClassification(com.selsaza.psnext.resourcemgr.JobClassification jobclass, boolean isRoot) throws InvalidDataException
    {
        super(Util.getClientContext());
        setJobClassification(jobclass);
        this.isRoot = isRoot;
        // The wrapper tree mirrors the underlying tree; children are wrapped recursively and never
        // become roots themselves.
        if (jobclass.hasChildren())
        {
            for (Iterator it = jobclass.childIterator(); it.hasNext();)
            {
                com.selsaza.psnext.resourcemgr.JobClassification child = (com.selsaza.psnext.resourcemgr.JobClassification) it.next();
                // The underlying child already hangs under jobclass, so only the wrapper links are
                // made, with no duplicate check and no second addChildCategory.
                addChild(new JobClassification(child, false), true);
            }
        }
    }

    public boolean isRoot()
    {
        return isRoot;
    }

    public com.selsaza.psnext.resourcemgr.JobClassification getJobClassification()
    {
        return jobclass;
    }

    public void setJobClassification(com.selsaza.psnext.resourcemgr.JobClassification jobclass)
    {
        this.jobclass = jobclass;
    }

    public FieldDataProvider getFieldDataProvider()
    {
        return jobclass;
    }

/**
* Get the name of the category (custom field container) for this job classification link.
* @return the category's name.
*/
    public String getCategoryName()
    {
        return res.getString("Job_Classification");
    }

/**
* Get this job classification's category identifier. The id is the same for all job classifications.
*/
    public int getCategory()
    {
        return CATEGORY_ID;
    }

/**
* Returns the job classification node name.
*/
    public String toString()
    {
        return jobclass.getNodeName();
    }

/**
* Always false.
*/
    public boolean changesCriticalPath()
    {
        return false;
    }

/**
* Get the list of this job classification node's children. This list should not be modified directly -- use
* {@link #addChild addChild} and {@link #remove remove} instead. The elements are of type JobClassification.
*/
    public ArrayList getChildren()
    {
        return children;
    }

    private void setChildren(ArrayList children)
    {
        this.children = children;
    }

/**
* Add a child job classification to this node. None of the child's nodes may already belong to
* the tree this node belongs to.
* @see #remove
*/
    public void addChild(JobClassification child) throws InvalidDataException
    {
        // With no root above this node, the duplicate check, delete-list cleanup and lock/session
        // copy are all skipped.
        JobClassification root = getRoot();
        if (root != null)
        {
            LinkedNodeList alist = new LinkedNodeList();
            child.getJobClassification().collectSubtree(alist);
            for (Iterator it = alist.iterator(); it.hasNext();)
            {
                HierarchicalCategory j = (HierarchicalCategory) it.next();
                // Rejects the whole add if any node of the incoming subtree is already somewhere
                // in this tree, matched by internal id.
                if (root.getJobClassification().getChildById(j.getInternalId(), false) != null)
                    throw new InvalidDataException(new JobClassification((com.selsaza.psnext.resourcemgr.JobClassification) j, false), res.getString("The_same_job_classification_may"));
            }
            // A node that was removed and is now added back must leave the root's delete list, or
            // save() would delete it from the server.
            for (Iterator it = alist.iterator(); it.hasNext();)
            {
                Object obj = it.next();
                if (root.getDeleteList().contains(obj))
                    root.getDeleteList().remove(obj);
            }

            // The new subtree takes on the lock and session of the node it joins so that it is
            // saved under the same lock.
            child.getJobClassification().setInternalLock(getJobClassification().getInternalLock());
            child.getJobClassification().setSessionID(getJobClassification().getSessionID());
        }
        if (getChildren() == null)
        {
            setChildren(new ArrayList());
        }
        getChildren().add(child);
        getJobClassification().addChildCategory(child.getJobClassification());
        child.setParent(this);
    }

    private void addChild(JobClassification child, boolean linkParents) throws InvalidDataException
    {
        // Passing false runs the public addChild and then this method's own steps, so the child is
        // added to the children list twice.
        if (!linkParents)
        {
            addChild(child);
        }
        if (getChildren() == null)
        {
            setChildren(new ArrayList());
        }
        getChildren().add(child);
        child.setParent(this);
    }

/**
* Add a new child to this node and return it.
*/
    public JobClassification addChild() throws PSException
    {
        try
        {
            if (getChildren() == null)
            {
                setChildren(new ArrayList());
            }

            JobClassification jc = new JobClassification(); // create a new clientside job classification
            getChildren().add(jc);
            jc.setParent(this);

            // A fresh child takes on this node's lock and session, as in
            // addChild(JobClassification).
            jc.getJobClassification().setInternalLock(getJobClassification().getInternalLock());
            jc.getJobClassification().setSessionID(getJobClassification().getSessionID());

            getJobClassification().addChildCategory(jc.getJobClassification());

            return jc;
        }
        catch (PSException pe)
        {
            throw pe;
        }
    }

    public JobClassification getParent()
    {
        return parent;
    }

    public void setParent(JobClassification parent)
    {
        this.parent = parent;
    }

    /**
     * Walks up through the parents until it finds a node built as a root; returns null for a
     * detached node or a subtree with no root above it.
     */
    private JobClassification getRoot()
    {
        JobClassification parent = null;
        if (isRoot)
        {
            return this;
        }
        else
        {
            parent = getParent();
            while (parent != null && !parent.isRoot)
                parent = parent.getParent();
            if (parent != null && parent.isRoot)
                return parent;
            else
                return null;
        }
    }

    /**
     * Adds every descendant, depth first, to both delete lists; the second list is skipped when it
     * is null or is the same object as the first.
     */
    private void addChildrenToDeleteLists(JobClassification deleteList1, JobClassification deleteList2)
    {
        if (getChildren() != null)
        {
            for (Iterator it = getChildren().iterator(); it.hasNext();)
            {
                JobClassification jc = (JobClassification) it.next();
                deleteList1.getDeleteList().add(jc.getJobClassification());
                if (deleteList2 != null && deleteList1 != deleteList2)
                {
                    deleteList2.getDeleteList().add(jc.getJobClassification());
                }
                jc.addChildrenToDeleteLists(deleteList1, deleteList2);
            }
        }
    }

/**
* Remove this job classification from its node's list of children. It is only removed from the DB when the tree is saved.
* @param withChildren whether to also remove this node's descendants.
* @return the deleted object's parent.
*/
    public JobClassification remove(boolean withChildren) throws PSException
    {
        try
        {
            if (isRoot)
            {
                throw new InvalidDataException(this, res.getString("The_root_job_classification_may"));
            }
            else
            {
                JobClassification parent = getParent();
                // A node that has no parent, such as one already removed, is left unchanged and
                // null is returned.
                if (parent == null) return null;

                parent.getChildren().remove(this);
                // The removed node goes into the parent's delete list; when the parent is not the
                // root it is also added to the root's list, which save() checks.
                parent.getDeleteList().add(getJobClassification());

                JobClassification root = getRoot();
                if (root != null && !parent.isRoot())
                    root.getDeleteList().add(getJobClassification());

                if (withChildren)
                    addChildrenToDeleteLists(parent, root);

                // Detaching and marking the node deleted happens after the delete lists are
                // filled, because the child walk still needs the wrapper links.
                if (withChildren)
                    getJobClassification().removeFromParent();
                else
                {
                    getJobClassification().setExpanded(false);
                    getJobClassification().removeAndReparent();
                    if (getChildren() != null)
                    {
                        for (Iterator it = getChildren().iterator(); it.hasNext();)
                            parent.addChild((JobClassification) it.next(), true);
                        getChildren().clear();
                    }
                }
                getJobClassification().setDBstate(PersistentObject.DB_DELETE);

                // a deleted item has no parent
                setParent(null);

                return parent;
            }
        }
        catch (PSException pe)
        {
            throw pe;
        }
    }

    /**
    * Copies this JobClassification to a new unlinked one.
    *
    * @param cloneFamily whether to also copy the descendants of this node.
    * @see #addChild
    */
    public JobClassification copy(boolean cloneFamily) throws PSException
    {
        try
        {
            com.selsaza.psnext.resourcemgr.JobClassification jobcl =
                    new com.selsaza.psnext.resourcemgr.JobClassification(Util.getClientContext(), Client.getDatabaseSession());

            // The fresh node's id, session and revision are kept, so the copy takes only the field
            // values and is saved as a new node (state 2).
            long internalId = jobcl.getInternalId();
            long sessionId = jobcl.getSessionID();
            long revision = jobcl.getUserVersion();
            jobcl.copyFieldsFrom(getJobClassification());
            jobcl.setInternalId(internalId);
            jobcl.setUserVersion(revision);
            jobcl.setSessionID(sessionId);
            jobcl.setDBstate(2);

            if (!cloneFamily) return new JobClassification(jobcl, false);

            ArrayList children = getChildren();
            JobClassification parent = new JobClassification(jobcl, false);
            if (children != null)
            {
                for (Iterator it = children.iterator(); it.hasNext();)
                {
                    // Children are deep-copied and linked through the public addChild, which
                    // checks for duplicates only when this copy has a root.
                    parent.addChild(((JobClassification) it.next()).copy(true));
                }
            }
            return parent;
        }
        catch (PSException pe)
        {
            throw pe;
        }
    }

    /**
    * Get the named child of this node.
    * @return JobClassification the child node with the specified name
    */
    public JobClassification findChild(String name) throws PSException
    {
        try
        {
            if (getChildren() == null) return null;

            for (Iterator it = getChildren().iterator(); it.hasNext();)
            {
                JobClassification jc = (JobClassification) it.next();
                // Compares names exactly and case-sensitively; the first match wins, and a node
                // with a null name would throw, which is wrapped.
                if (jc.getStringField("Name").compareTo(name) == 0)
                    return jc;
            }
            return null;
        }
        catch (Throwable t)
        {
            throw PSException.wrap(this, t);
        }
    }

    public void lock() throws AccessException, PSException
    {
        // User right 11 is required before a lock is requested from the server.
        if (!Client.getUserRights().hasRight(11))
        {
            throw new AccessException(this, res.getString("You_do_not_have_access_to"), null);
        }
        try
        {
            getJobClassification().lockTreeWithProgress();
        }
        catch (Throwable t)
        {
            throw PSException.wrap(this, t);
        }
    }

/**
* Save all changes of this tree, including the removed nodes.
* @param stayLocked Whether to keep the lock after saving.
* @see #refresh
*/
    public void save(boolean stayLocked) throws PSException
    {
        // Nodes already stored on the server must be locked by the current user before they can be
        // saved; new nodes (state 2) need no lock.
        if (getJobClassification().getDBstate() != 2 && !getJobClassification().isLockedByCurrentUser())
        {
            throw new UnlockedSaveException(this);
        }

        JobClassification tmp = getRoot();
        if (tmp == null)
            throw new InvalidDataException(this, res.getString("This_job_classification_is"));
        LinkedNodeList alldeleted = new LinkedNodeList();
        // Only nodes that are in both this node's delete list and the root's list are sent for
        // deletion, and each is set to state 2 first.
        for (Iterator it = getDeleteList().iterator(); it.hasNext();)
        {
            com.selsaza.psnext.resourcemgr.JobClassification obj = (com.selsaza.psnext.resourcemgr.JobClassification) it.next();
            if (tmp.getDeleteList().contains(obj))
            {
                alldeleted.add(obj);
                obj.setDBstate(2);
            }
        }
        getJobClassification().setLockHeld(true);
        try
        {
            if (stayLocked)
            {
                getJobClassification().retainLock();
            }
            com.selsaza.psnext.resourcemgr.JobClassification.writeToServer(getJobClassification(), alldeleted);
            // The delete lists are cleared only after writeToServer succeeds, so a failed save can
            // be tried again.
            tmp.getDeleteList().removeAll(alldeleted);
            getDeleteList().clear();
        }
        catch (Throwable t)
        {
            throw PSException.wrap(this, t);
        }
    }

    public void unlock() throws PSException
    {
        // The lock flag is cleared before the release call, so it stays cleared even when the
        // release throws.
        getJobClassification().setLockHeld(false);
        try
        {
            getJobClassification().releaseLock();
        }
        catch (Throwable t)
        {
            throw PSException.wrap(this, t);
        }
    }

/**
* Refresh a top-level node from the server. Unsaved changes will be lost.
*/
    public void refresh() throws PSException
    {
        try
        {
            // Only a node with no parent category reloads anything; for any other node refresh
            // does nothing.
            if (getJobClassification().getParentCategory() == null)
            {
                Sandbox.reloadCategory("JobClass"); //$NON-NLS-1$
                // This wrapper is rebound to the client's current root, and its children are built
                // again from that root.
                syncUp(Util.getClientContext().getJobClassificationRoot());
            }
        }
        catch (Throwable t)
        {
            throw PSException.wrap(this, t);
        }

    }

    private void syncUp(com.selsaza.psnext.resourcemgr.JobClassification jobclass) throws InvalidDataException
    {
        setJobClassification(jobclass);
        if (getChildren() != null)
            getChildren().clear();
        if (jobclass.hasChildren())
        {
            for (Iterator it = jobclass.childIterator(); it.hasNext();)
            {
                com.selsaza.psnext.resourcemgr.JobClassification child = (com.selsaza.psnext.resourcemgr.JobClassification) it.next();
                // A child with no parent category is wrapped as a root of its own.
                addChild(new JobClassification(child, child.getParentCategory() == null), true);
            }
        }
    }

    private LinkedNodeList getDeleteList()
    {
        // Created on first use, so nodes that never remove anything carry no list.
        if (deleteList == null)
            deleteList = new LinkedNodeList();
        return deleteList;
    }

}

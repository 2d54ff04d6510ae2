/*
 * Presents a pending reorganization tree to API callers, with each PendingOrganization node
 * wrapping one ReOrganization from the sandbox. The static methods fetch logged-in users through a
 * remote select, refuse to go on while other people are active unless overridden, and then ask the
 * server to initialize or perform the reorganization. The constructors and addChild keep two trees
 * in step: this node's child list and the wrapped ReOrganization's children. The save, refresh and
 * syncUp methods move changes to the server or rebuild the wrapper tree from the sandbox's
 * reorganization tree.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.ReOrganization;
import com.selsaza.psnext.framework.ReOrganizationProcessor;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

public class PendingOrganization extends Organization
{
	/**
	 * Supplies the user-visible messages thrown below and the category name.
	 */
	public static ResourceBundle res = ExtResourceBundle.loadBundle("api.PendingOrganization");
	
	public static final int CATEGORY_ID = 13;

	/**
	 * Unless overridden, checks that no other user is active, then requests the
	 * initialization of the reorganization and refreshes the session.
	 * 
	 * @param sess
	 * @param override true to skip the check for other active users
	 * @throws PSException
	 */
	public static void initializeReorganization(Session sess, boolean override) throws PSException    
    {
		// Every throwable, including the PSExceptions built inside, passes through wrap, which
		// returns a PSException unchanged, so callers still get the active-users message as is.
		try
		{
			DBMetaData dbmd = Client.getDatabase().getMetaData(); 
			// Selects users joined to their person row whose logged-in flag is not '0'; these count as
			// active for the check below.
			String condition = "WHERE "+UserTable.PERSON_ID.getFullName(dbmd)+" = "+PersonTable.PERSON_ID.getFullName(dbmd)+" AND NOT("+UserTable.loggedInColumn.getFullName(dbmd)+" = '0')";
			ArrayList errors=null;
			ArrayList usersList=null;

			ServletConnection conn = null;
			try
			{
				// The remote select runs as begin, fetch list, end; errors reported by the end
				// step become an ExtException, which wrap turns into an InternalFailure.
				conn = PersistentObject.beginRemoteSelect(Client.getServerContext(), Client
						.getDatabase(), "com.selsaza.psnext.framework.User",
						condition, null);
				usersList = (ArrayList) PersistentObject
						.getRemoteSelectList(conn);
				errors = PersistentObject.endRemoteSelect(conn);
				if (!errors.isEmpty()) {
					throw PSException.wrap(null, new ExtException(ServletError
							.errListToString(errors, true, true)));

				}
			}
			catch (Throwable th)
			{
				throw PSException.wrap(null, th);
			}

			// With override set, the whole check is skipped, including the case where the user
			// list could not be read.
			if (!override)
			{
				if (usersList == null)
				{
					String msg = res.getString("Unable_to_determine_if_anyone");
					throw new PSException(msg);
				}
				else if (!usersList.isEmpty())
				{
					LinkedNodeList activeUsersList = new LinkedNodeList();
					for (Iterator it = usersList.iterator(); it.hasNext(); )
					{
						BasicUser u = (BasicUser)it.next();
						// The current user is excluded by person ID, so a list holding only the
						// caller counts as nobody else active and the request goes ahead.
						if (u.getPersonID() != Client.getCurrentUser().getPersonID())
							activeUsersList.addLast2(u.getDisplayName2());
					}
					if (!activeUsersList.isEmpty())
					{
						String details = res.getString("The_following_users_currently");
						ExtIterator it = activeUsersList.extIterator();
						it.reset();
						// The first name is appended without a separator and each later one after
						// "; ", so names X, Y and Z give the prefix followed by "X; Y; Z".
						if (it.hasNext())
						{
							String name = (String)it.next();
							details += name;
						}
						while (it.hasNext())
						{
							String name = (String)it.next();
							details += "; "+name;
						}
						throw new PSException(details);
					}
				}
			}
			// Reached only when no other active user was found or the check was overridden;
			// sess.refresh() runs only if the request returns without throwing.
			ReOrganizationProcessor.requestInitReorganize(Client.getServerContext(),
					Client.getDatabase());

			sess.refresh();
		}
		catch (Throwable throwable)
		{
			throw PSException.wrap(null, throwable);
		}
    }

	/**
	 * Unless overridden, checks that no other user is active, then requests the
	 * reorganization and reloads the reorganization tree.
	 * @param sess
	 * @param override true to skip the check for other active users
	 * @throws PSException
	 */
	public static void reorganize(Session sess, boolean override) throws PSException    
    {
		// Unlike initializeReorganization, these lookups sit outside any try block, so runtime
		// failures here reach the caller without being wrapped.
		DBMetaData dbmd = Client.getDatabase().getMetaData(); 
		String condition = "WHERE "+UserTable.PERSON_ID.getFullName(dbmd)+" = "+PersonTable.PERSON_ID.getFullName(dbmd)+" AND NOT("+UserTable.loggedInColumn.getFullName(dbmd)+" = '0')";
		ArrayList errors=null;
		ArrayList usersList=null;
		
		ServletConnection conn=null;
		try
		{
			conn=PersistentObject.beginRemoteSelect(Client.getServerContext(),Client.getDatabase(),"com.selsaza.psnext.framework.User",condition, null);
			usersList=(ArrayList)PersistentObject.getRemoteSelectList(conn);
			errors=PersistentObject.endRemoteSelect(conn);
			if (!errors.isEmpty())
				throw PSException.wrap(null,new ExtException(ServletError.errListToString(errors,true,true)));
		}
		catch (Throwable th)
		{
			throw PSException.wrap(null,th);
		}
		
		if(!override)
		{
			if (usersList == null)
			{
				String msg = res.getString("Unable_to_determine_if_anyone");
				throw new PSException(msg);

			}
			else if (!usersList.isEmpty())
			{
			    LinkedNodeList activeUsersList = new LinkedNodeList();
				for (Iterator it = usersList.iterator(); it.hasNext(); )
				{
					BasicUser u = (BasicUser)it.next();
					if (u.getPersonID() != Client.getCurrentUser().getPersonID())
						activeUsersList.addLast2(u.getDisplayName2());
				}
				if (!activeUsersList.isEmpty())
				{
					String details = res.getString("The_following_users_currently");
					ExtIterator it = activeUsersList.extIterator();
					it.reset();
					if (it.hasNext())
					{
						String name = (String)it.next();
						details += name;
					}
					while (it.hasNext())
					{
						String name = (String)it.next();
						details += "; "+name;
					}
					throw new PSException(details);
				}
			}
		}

		// After the server request, the sandbox's reorganization tree is refreshed; a failure in
		// either call is wrapped.
		try
		{
			ReOrganizationProcessor.requestReorganize(Client.getServerContext(), Client.getDatabase());
			ReOrganization.refreshAll(Util.getSandbox().getReOrganizationTree());
		}
		catch (Throwable throwable)
		{
			throw PSException.wrap(null, throwable);
		}
    }

	/**
	 * Creates a node backed by a fresh ReOrganization that gets a new id from Client.nextId() and
	 * DB state 2 before it is attached.
	 */
	public PendingOrganization() throws PSException
	{
		try
		{
			ReOrganization newOrg = new ReOrganization(Util.getSandbox(), Client.nextId());
			newOrg.setDBstate(2);

			setOrganization(newOrg);
		}
		catch (Throwable e)
		{
			throw PSException.wrap(this, e);
		}
	}


	/**
	 * Builds the wrapper subtree recursively; each child is created with overallParent false, so
	 * only the node created here can be marked as root.
	 */
	public PendingOrganization(ReOrganization po, boolean overallParent) throws PSException
	{
		setOrganization(po);
		setIsRoot(overallParent);

		if (po.hasChildren())
		{
			for (Iterator i = po.getChildren(); i.hasNext();)
			{
				ReOrganization o = (ReOrganization) i.next();
				addChild(new PendingOrganization(o, false), true);
			}
		}
	}
	
	@Override
	public String getCategoryName()
	{
		return res.getString("PendingOrganization");
	}
	
	@Override
	public int getCategory()
	{
		return CATEGORY_ID;
	}

	/**
	 * Attaches an existing subtree; when this node has a root, the subtree is checked and prepared
	 * against that root's tree first.
	 */
	public void addChild(PendingOrganization po) throws PSException
	{
		PendingOrganization root = (PendingOrganization)getRoot();
		if (root != null)
		{
			LinkedNodeList children = new LinkedNodeList();

			HierarchicalCategory.collectNodes(po.getOrganization(), children);
			for (Iterator i = children.iterator(); i.hasNext();)
			{
				HierarchicalCategory hc = (HierarchicalCategory) i.next();
				// Rejects the whole subtree if any of its nodes already appears in the root's tree
				// with the same internal id, reporting the offending node.
				if (root.getOrganization().getChildById(hc
						.getInternalId(), false) != null)
					throw new InvalidDataException(new PendingOrganization(
							(ReOrganization) hc, false), res.getString("The_same_organization_may"));
			}

			// Re-adding a node that sits in the root's delete list takes it off that list, so the
			// next save does not delete it.
			for (Iterator i = children.iterator(); i.hasNext();)
			{
				Object hc = i.next();
				if (root.getDeleteList().contains(hc))
					root.getDeleteList().remove(hc);
			}

			// The attached organization takes this node's internal lock and session ID.
			po.getOrganization().setInternalLock(
					getOrganization().getInternalLock());
			po.getOrganization().setSessionID(
					getOrganization().getSessionID());
		}
		// Links the API child list, the underlying organization tree and the parent pointer, in
		// that order.
		getChildren().add(po);
		getOrganization().addChild((BasicHierarchicalCategory) po.getOrganization());
		po.setParent(this);
	}
	
	/**
	 * Adds a brand-new empty child, sets its parent, then gives it this node's lock and session ID
	 * before linking it into the underlying tree.
	 */
	@Override
	public Organization addChild() throws PSException
	{
		try
		{
			PendingOrganization po = new PendingOrganization();
			getChildren().add(po);
			po.setParent(this);

			po.getOrganization().setInternalLock(
					getOrganization().getInternalLock());
			po.getOrganization().setSessionID(
					getOrganization().getSessionID());

			getOrganization().addChild((BasicHierarchicalCategory) po.getOrganization());

			return po;
		}
		catch (PSException e)
		{
			throw e;
		}
	}
	
	@Override
	public Organization copy(boolean withChil) throws PSException
	{
		try
		{
			ReOrganization or = new ReOrganization(Util.getSandbox(),Client.nextId());

			 // The new object's id, session ID and user version are saved before copyFieldsFrom
			 // and set back after it, so the copy keeps the values it was created with.
			 long iid = or.getInternalId();
			 long sid = or.getSessionID();
			 long uv = or.getUserVersion();

			//copy fields from the item object into the duplicate
			or.copyFieldsFrom(getOrganization());

			or.setInternalId(iid);
			or.setUserVersion(uv);
			or.setSessionID(sid);

			or.setDBstate(2);

			if (withChil == false)
				return new PendingOrganization(or, false);
			// For a deep copy, each child is copied with its own children and attached through
			// addChild(PendingOrganization), so the duplicate-id check runs on every level.
			ArrayList<PendingOrganization> cp = getChildren();

			PendingOrganization pe = new PendingOrganization(or, false);
			if (cp != null)
			{
				for (PendingOrganization o : cp)
				{
					pe.addChild((PendingOrganization) o.copy(true));
				}
			}
			return pe;
		}
		catch (PSException e)
		{
			throw e;
		}
	}


	/**
	 * Recomputes the access lists of this organization and marks it modified.
	 */
	public void mapPermissions()
	{
		// Saves change lists, then merges access lists, clears the dirty flag and marks the
		// organization modified; the merge sees the change lists saved just before it.
		ReOrganization root = (ReOrganization)getOrganization();
		root.saveChangeLists();
		root.mergeAccessLists();
		root.markDirty(false);
		root.markModified();
	}
	
	@Override
	public void save(boolean persistent) throws PSException
	{
		// Saving requires DB state 2 or a lock held by the current user; a node without a root
		// cannot be saved.
		if ((getOrganization().getDBstate() != 2) && (!getOrganization().isLockedByCurrentUser()))
		{
			throw new UnlockedSaveException(this);
		}

		PendingOrganization root = (PendingOrganization)getRoot();
		if (root == null)
		{
			throw new InvalidDataException(this, res.getString("This_organization_is_not_part"));
		}

		// collect the deleted organizations that are also deleted at the root
		LinkedNodeList deletedOnes = new LinkedNodeList();
		// Only deletions that also appear in the root's delete list are written; each of these is
		// set to DB state 2 first.
		for (Iterator i = getDeleteList().iterator(); i.hasNext();)
		{
			ReOrganization o = (ReOrganization) i.next();
			if (root.getDeleteList().contains(o))
			{
				deletedOnes.add(o);
				o.setDBstate(2);
			}
		}

		// make sure the tree is up to date
		getOrganization().markDirty(true);
		try
		{
			// The tree is marked dirty and access is updated before saving; saveTreeWithProgress
			// runs only when persistent is true, but the write to the server always runs.
			getOrganization().updateAccessTree(false, true);
			if (persistent == true)
				getOrganization().saveTreeWithProgress();
			ReOrganization.writeReOrgsToServer((ReOrganization) getOrganization(), deletedOnes);	
			// The delete lists are cleared only after the write succeeds; if any step throws, both
			// lists stay as they were.
			root.getDeleteList().removeAll(deletedOnes);
			getDeleteList().clear();
		}
		catch (Throwable th)
		{
			throw PSException.wrap(this,th);
		}
		
}


	@Override
	public void refresh() throws PSException
	{
		try
		{
			// Only a node whose organization has no parent category reloads data and rebuilds; on
			// any other node refresh does nothing.
			if (getOrganization().getParentCategory() == null)
			{
				Client.loadData(32L);

				syncUp(Util.getSandbox().getReOrganizationTree());
			}
		}
		catch (Throwable e)
		{
			throw PSException.wrap(this, e);
		}
	}

	/**
	 * Rebinds this node to org and rebuilds its child list from org's children; a child is flagged
	 * as root only when its own parent category is null.
	 */
	private void syncUp(ReOrganization org) throws PSException
	{
		setOrganization(org);
		if (getChildren() != null)
			getChildren().clear();
		if (org.hasChildren())
		{
			for (Iterator i = org.getChildren(); i.hasNext();)
			{
				ReOrganization o = (ReOrganization) i.next();
				addChild(new PendingOrganization(o, o.getParentCategory() == null), true);
			}
		}
	}

}

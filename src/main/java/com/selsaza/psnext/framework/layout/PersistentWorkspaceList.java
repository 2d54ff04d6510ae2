package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.PersistentSetupList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.ErrorProcessing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class PersistentWorkspaceList extends PersistentSetupList implements Iterable {

	public PersistentWorkspaceList() {
	}

	public PersistentWorkspaceList(PersistentWorkspaceList original) {
		copyFrom(original);
	}

	public boolean supportsSharing() {
		return false;
	}

	/**
	 * Marks this record, locally, as locked by the current user's session (true) or by no one
	 * (false); setMyLock does the same through the server.
	 */
	public void setLocked(boolean locked) {
		if (locked) {
			setInternalLock(Client.getUser().getInternalID());
			setSessionID(Client.getSessionData().getSessionID());
		} else {
			setInternalLock(0L);
		}
	}

	@Override
	public long getFlag() {
		return 36028797018963968L;
	}

	@Override
	public String getType() {
		return "Workspaces";
	}

	@Override
	public Object clone() {
		return new PersistentWorkspaceList(this);
	}

	@Override
	public NamedItemList createItemList() {
		return new NamedItemList();
	}
	
	@Override
	public void resetVolatileData() {
		
		for (Object item : getItemList()) { Workspace workspace = (Workspace) item;
			
			long internalId = workspace.getInternalId();
			if (internalId == -1)
				workspace.setInternalId(Client.newInternalId());
		}
	}
	
	/**
	 * Reads the workspaces again when the server holds a newer version of the record (no lock);
	 * a failure is reported and the list is kept as it is.
	 */
	public void refresh() {
		try {
			loadRemote(false, false);
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

	/**
	 * Find a workspace for a layout item
	 */
	public Workspace findWorkspace(LayoutActionItem item) {
		return findByNameAndTab(item.getName(), item.getTabId());
	}
	
	public Workspace findByKey(String keyType, String key) {
		
		for (Object item : getItemList()) { Workspace workspace = (Workspace) item;
			if (workspace.translate(keyType).equals(key))
				return workspace;
		}
		return null;
	}

	public Workspace findByNameAndTab(String itemName, long tabId) {
		
		for (Object item : getItemList()) { Workspace workspace = (Workspace) item;
			if (workspace.tabId == tabId && workspace.getName().equals(itemName))
				return workspace;
		}
		return null;
	}
	
	public Workspace resolveWorkspace(long setupId, String itemName, long tabId) {

		Workspace result = null;
		Workspace byId = null;
		for (Object item : getItemList()) { Workspace workspace = (Workspace) item;
			if (workspace.getTabId() == tabId) {
				if (workspace.getInternalId() == setupId) {
					if (workspace.getName().equalsIgnoreCase(itemName))
						return workspace;
					else
						byId = workspace; // found an ID match, but not a name match
				} else {
					if (workspace.getName().equalsIgnoreCase(itemName))
						result = workspace;
					else if (result == null && workspace.getLocalizedName().matches(itemName))
						result = workspace;
				}
			}
		}
		
		if (result != null)
			return result;
		else // fall back to a mere ID match
			return byId;
	}
	
	public Workspace findById(long id) {
		
		Workspace byName = findByNameAndTab(Client.getTabName(id), id);
		if (byName != null)
			return byName;
		
		for (Object item : getItemList()) { Workspace workspace = (Workspace) item;
			if (workspace.tabId == id)
				return workspace;
		}
		return null;
	}
	
	/**
	 * match a workspace following the resolve mode
	 */
	public Workspace resolveByMode(Sandbox tool, String itemName, long setupId, long tabId) {
		Workspace fallback = null;
		
		for (Object item : getItemList()) { Workspace workspace = (Workspace) item;
			if (workspace.getTabId() == tabId) {
				if (workspace.getName().equals(itemName)) {
					if (tool.getResolveMode() == ResolveMode.BY_NAME)
						return workspace;
					fallback = workspace;
				}
				if (workspace.getInternalId() == setupId && tool.getResolveMode() == ResolveMode.BY_ID) {
					return workspace;
				}
			}
		}
		return fallback;
	}

	@Override
	public Object getSerializableObject(Database database, long timestamp) {
		
		SetUpTableDef.SetupPassthru data = new SetUpTableDef.SetupPassthru();
		
		try {
			data.loadFromDatabase(database, getType());
			return data;
		} catch (ExtException e) {
			ErrorProcessing.report(e);
			return null;
		}
	}

	@Override
	public String getName() {
		return getType();
	}

	@Override
	public boolean apply(Sandbox sandbox, Sandbox.Tandem tandem) {
		return applyTandem(sandbox, tandem);
	}

	@Override
	public boolean applyTandem(Sandbox sandbox, Sandbox.Tandem old) {
		
		NamedItemList items = null;
		if (old.payload instanceof SetUpTableDef.SetupPassthru)
			items = (NamedItemList) ((SetUpTableDef.SetupPassthru) old.payload).deserializeData();
		if (items == null)
			return false;
		
		setItemList(items);
		setInternalVersion(old.getVersion());
		return true;
	}

	@Override
	public void markLoaded(Sandbox sandbox) {
		super.markLoaded(sandbox);
		
		// Insert built-in layouts, except those the stored record already holds (saved with it)
		NamedItemList items = getItemList();
		ArrayList<LayoutItem> builtInLayouts = CorporatePreferenceSet.createSpecialItems(false);
		long id = -10L;
		for (Iterator<LayoutItem> iter = builtInLayouts.iterator(); iter.hasNext(); ) {
			Workspace workspace = new Workspace(iter.next());
			workspace.setInternalId(id--);
			if (items.findByInternalId(workspace.getInternalId()) == null)
				items.add(workspace);
		}	
	}
	
	/** Adds a workspace (a new one carries internal id -1 until it is stored) to the list. */
	public void addWorkspace(Workspace workspace) {
		getItemList().add(workspace);
	}

	/** The workspaces of the list. */
	public Iterator iterator() {
		return getItemList().iterator();
	}

	/**
	 * Prepares the workspace record of a new database: the sandbox's workspaces are stored from it, and it
	 * starts without custom workspaces and as not yet stored (the built-in layouts are not stored: they
	 * are added when the list is loaded, see markLoaded).
	 */
	public void initialize(Sandbox sandbox) {
		PersistentWorkspaceList current = sandbox.getWorkspaceList();
		if (current != this && current != null)
			copyFrom(current);
		else
			setItemList(createItemList());
		setInternalVersion(-1);
	}

	public void refreshReferences(Sandbox sandbox, HashSet<Long> deletedSql) {
		
		if (getInternalVersion() == -1 && getItemList().isEmpty() && Util.isPrepopulationEnabled()) {
			// prepopulate with the built-in layouts
			markLoaded(sandbox);
		} else {
			for (Object item : getItemList()) { Workspace workspace = (Workspace) item;
				workspace.resolveCommands(sandbox, deletedSql);
			}
		}
	}

}

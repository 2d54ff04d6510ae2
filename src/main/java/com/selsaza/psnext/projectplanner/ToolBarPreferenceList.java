/*
 * Keeps the toolbar preferences of one application tab as an active-item preference list. The tab
 * id decides which toolbar item class the list creates and which options-editor key it reports.
 * setTabId pushes a new id down to every item, and the copy constructor behind copyFiltered
 * carries the id and the sandbox into filtered copies. The sandbox is transient and is replaced
 * whenever isValid runs; reset and refresh dispatch commands through it, so a deserialized list
 * needs isValid before either one.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.approval.ApprovalToolBarPreferenceItem;
import com.selsaza.psnext.collaboration.CollabToolBarPreferenceItem;
import com.selsaza.psnext.collaboration.DocumentsToolBarPreferenceItem;
import com.selsaza.psnext.costmgr.CostToolBarPreferenceItem;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.mywork.MyWorkToolBarPreferenceItem;
import com.selsaza.psnext.portfoliocontrol.PortfolioControlToolBarPreferenceItem;
import com.selsaza.psnext.projectcontrol.ProjectControlToolBarPreferenceItem;
import com.selsaza.psnext.resourcemgr.ResourceToolBarPreferenceItem;
import com.selsaza.psnext.sysadmin.UserToolBarPreferenceItem;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;

public class ToolBarPreferenceList extends ActiveItemPreferenceList implements MutableTabIdProvider {
	
	/**
	 * Transient, so null after deserialization until isValid assigns one.
	 */
	private transient Sandbox sandbox;
	
    public static ResourceBundle resourceBundle;
	
	static {
		// The static block runs before the toolbarsTitle initializer further down because it comes
		// first in the text; moving that field above it would read a null bundle.
		resourceBundle = ExtResourceBundle.forBaseName( "projectplanner.ToolBarPreferenceList" );
	}

	public static final long serialVersionUID = 1L;

	// used for deserialization
	public ToolBarPreferenceList() {
	}

	/**
	 * Chooses the item class in createItem and is copied onto every item by setTabId.
	 */
	private long tabId;

	public ToolBarPreferenceList(Sandbox sandbox, long tabId) {
		super(toolbarsTitle);
		this.sandbox = sandbox;
		this.tabId = tabId;
	}

	// a copy constructor, used by copyFiltered
	public ToolBarPreferenceList(ToolBarPreferenceList from, Criteria criteria, boolean active) {
		super(from, criteria, active);
		sandbox = from.sandbox;
		tabId = from.tabId;
	}

	// title
	public static final String toolbarsTitle = resourceBundle.getString("Toolbars");

	@Override
	public PreferenceList copyFiltered(Criteria c, boolean filterIsActive) {
		return new ToolBarPreferenceList(this, c, filterIsActive);
	}

	@Override
	public String getEditorTitle(UserOptionsMasterDialog dialog, UserOptionsTreeNode node) {
		// Only tabs 1 and 4 map to an editor resource key; tab 32768 and every other tab get null.
		if (node.getTabIdFromTree() == 1L) {
			return "dlgOptions.cmpResources.modToolbars.ItemList";
		}
		else if (node.getTabIdFromTree() == 32768L) {
			return null;
		}
		else if (node.getTabIdFromTree() == 4L) {
			return "dlgOptions.cmpPlanner.modToolbars.ItemList";
		}
		else
			return null;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Placeholder int that readExternal reads and discards; the two must stay in step or the
		// superclass data is read from the wrong position.
		out.writeInt(0);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		// After the superclass restores its state, the name is overwritten with toolbarsTitle, so
		// the title follows the current locale rather than the stream.
		super.readExternal(in);

		// restore the localized title
		setName8(toolbarsTitle);
	}

	
	@Override
	public boolean isValid(Sandbox sandbox) {
		// Keeps the latest sandbox for reset and refresh before the superclass check runs.
		this.sandbox = sandbox;
		return super.isValid(sandbox);
	}
	
	
	@Override
	public long getTabId() {
		return tabId;
	}
	
	@Override
	public void setTabId(long tabId) {
		this.tabId = tabId;
		// Every element is cast to ToolBarPreferenceItem, so any other item type in the list
		// throws ClassCastException here.
		for (Iterator it = iterator(); it.hasNext();) {
			ToolBarPreferenceItem item = (ToolBarPreferenceItem) it.next();
			item.setTabId(tabId);
		}
	}
	
	// creates the item type that belongs to the current tab
	private ToolBarPreferenceItem createItem(boolean visible) {
        String name = makeUniqueName((String) null);
        
		// A tab id with no branch yields null, which createItem() passes straight to its caller.
		if (tabId == 16L)
			return new ApprovalToolBarPreferenceItem(visible, name);
		else if (tabId == 64L)
			return new CollabToolBarPreferenceItem(visible, name);
		else if (tabId == 8L)
			return new CostToolBarPreferenceItem(visible, name);
		else if (tabId == 131072L)
			return new DocumentsToolBarPreferenceItem(visible, name);
		else if (tabId == 32L)
			return new MyWorkToolBarPreferenceItem(visible, name);
		else if (tabId == 4L)
			return new PlannerToolBarPreferenceItem(visible, name);		
		else if (tabId == 32768L)
			return new PortfolioControlToolBarPreferenceItem(visible, name);
		else if (tabId == 2L)
			return new ProjectControlToolBarPreferenceItem(visible, name);
		else if (tabId == 1L)
			return new ResourceToolBarPreferenceItem(visible, name);
		else if (tabId == 512L)
			return new UserToolBarPreferenceItem(visible, name);
		else
			return null;
	}

	@Override
	public PreferenceItem createItem() {
		return createItem(true);
	}

	@Override
	public boolean insertItem(PreferenceItem item) {
		// Opens a new options dialog on the node holding the item; the result is true whatever the
		// dialog does.
		UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
		dialog.selectNodeByItem(item);
		dialog.restoreWindowState();
		return true;
	}

	
	
	
	@Override
	public void reset() {
		// Dispatches a numbered command with this list as its argument, so the sandbox must be set
		// first.
		sandbox.getCommandDispatcher().dispatch(this,	149);
	}
	
	
	@Override
	public void refresh() {
		sandbox.getCommandDispatcher().dispatch(this,	150);
	}
	
	
}

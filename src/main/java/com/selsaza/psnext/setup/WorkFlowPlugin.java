/*
 * Setup panel for work-flow data that shows a category combo box above a list panel of the
 * work-flow nodes in the selected category. Picking a category resolves its id, stepping past
 * separator rows, and then loadData reloads the list from the sandbox for that id and merges the
 * list panel's cached item states into itemStates. onRemove locks the sandbox and refreshes the
 * issue type. onFinish releases the locks and saves the issue type, onApply and onDiscard end the
 * edits and push item states to the sandbox, and only onApply commits. The pending flag lives
 * here, while change, edit and read-only state are delegated to the list panel.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.SeparatorLabel;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public class WorkFlowPlugin extends JPanel implements SetupPlugin, ActionListener {

	public static ResourceBundle messages = ExtResourceBundle.forBaseName("setup.WorkFlowPlugin"); //$NON-NLS-1$

	private static final HelpEditInfo				helpInfo	= new HelpEditInfo(messages, "Work_Flows");	
	public static final String						helpTitle	= helpInfo.title;
	
	public WorkFlowListPanel listPanel;
	public SetupComponent setupComponent;
	public IssueTypeObject issueType = null;
	private ExtJLabel categoryLabel = new ExtJLabel();
	public PopupMenuComboBox categoryCombo = new PopupMenuComboBox();	
	
	/**
	 * Item states keyed by item reference. loadData fills this map from the list panel cache,
	 * onEdited(false) clears it, and onApply and onDiscard hand it to the sandbox. The HashMap
	 * casts there rely on the constructor creating a HashMap.
	 */
	public Map<SerializableReferenceProvider,Boolean> itemStates;
	private boolean dirty = false;	
	private Sandbox sandbox = null;
	/**
	 * Starts at 0, so the first population selects the category whose id is 0 or, if none matches,
	 * falls back to row 1.
	 */
	private int selectedCategoryId = 0;
	/**
	 * Row of the last real category. It defaults to 1 because row 0 of the model is always the
	 * built-in separator.
	 */
	private int lastSelectedIndex = 1;

	public WorkFlowPlugin (final Sandbox sandbox, final SetupComponent setupComponent, String itemType) {
		setName("panelWorkFlowPlugin");
		this.sandbox = sandbox;
		this.setupComponent = setupComponent;
		this.sandbox = sandbox;
		itemStates = new HashMap<SerializableReferenceProvider, Boolean>();
		
		setLayout(new ExtGridBagLayout());
		
			JPanel panel = new JPanel();
			panel.setLayout(new ExtGridBagLayout());
			
			categoryLabel.setBundleText(messages, "Category_");
			categoryCombo.setName("cbCategory");
			categoryLabel.setLabelFor(categoryCombo);
			categoryCombo.setHelpId(null);
			// The model is built before the list panel, so selectedCategoryId is still 0 when the
			// initial node list is fetched.
			populateCategories();			
			
			listPanel = new WorkFlowListPanel(sandbox, setupComponent, selectedCategoryId, sandbox.getWorkFlowNodes(selectedCategoryId), itemType);
			
			panel.add(categoryLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			panel.add(categoryCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		
			add(panel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
					GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
			
			add(listPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
			
			// loadData casts listPanel to ItemListPanelUISetupAdapter, so the panel built above
			// must be one.
			loadData();
			// The listener is added last, so the selections made by populateCategories during
			// construction do not trigger actionPerformed.
			categoryCombo.addActionListener(this);
	}

	public void populateCategories() {
		Vector<Object> temp = new Vector<Object>(10);
		Vector builtInCategories = WorkFlowSetupObject.getFieldChoices(sandbox);
		Vector userDefinedCategories = WorkFlowSetupObject.getViewFieldChoices(sandbox);
		// Model layout: the separator at row 0, then the built-in categories, then a second
		// separator and the user-defined categories only if there are any.
		temp.add(new SeparatorLabel(messages.getString("BuiltInCategories")));				
		temp.addAll(builtInCategories);
		if (userDefinedCategories != null && userDefinedCategories.size() > 0) {
			temp.add(new SeparatorLabel(messages.getString("UserDefinedCategories")));		
			temp.addAll(userDefinedCategories);
		}
		SeparatorLabel.setRendererEnabled(categoryCombo, true);

		DefaultComboBoxModel model = new DefaultComboBoxModel(temp);
		categoryCombo.setModel(model);
		// The visible row count equals the number of entries, so the popup shows every category
		// without scrolling.
		categoryCombo.setMaximumRowCount(temp.size());
		// Reselects the current id in the rebuilt model, falling back to row 1 if that id is no
		// longer listed.
		selectCategoryById(selectedCategoryId);		
	}
	
	@Override
	public void onCreate () { 
	}
	
	@Override
	public HelpEditInfo getHelpInfo() {
		return helpInfo;
	}
	
	@Override
	public String toString() {
		return helpInfo.title;
	}

	@Override
	public void buildMenus () {
		// Marks the list changed and clears item states before rebuilding the menus and
		// categories, then leaves edit mode and clears the edited flag again.
		setChanged(true);
		onEdited(false);
		if (listPanel != null) {
			listPanel.buildMenus();
		}
		populateCategories();		
		exitEditMode();
		repaint();	
		onEdited(false);
	}

	@Override
	public boolean updateActions() {
		// While editing, a declined save prompt returns false, which also makes canDeactivate
		// refuse.
		if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges()) {
			return false;
		}
		boolean ok = true;
		if (listPanel != null) {
			ok = listPanel.updateActions();
		}
		// The pending flag is cleared only when the list panel's update succeeds.
		if (ok) { 
			setPending(false);
		}
		return ok;
	}

	@Override
	public boolean canDeactivate () {
		return updateActions();
	}
	
	@Override
	public boolean isPending () {
		return dirty;
	}

	@Override
	public void setPending (boolean pending) {
		dirty = pending;
	}

	@Override
	public Component getPanel () {
		return this;
	}
	
	public void loadData () {
		Map<SerializableReferenceProvider,Boolean> cache = ((ItemListPanelUISetupAdapter)listPanel).cache;
		boolean loaded = ((ItemListPanelUISetupAdapter)listPanel).loaded;
		if (cache != null) {
			itemStates.putAll(cache);
		}
		listPanel.setNodeList(sandbox.getWorkFlowNodes(selectedCategoryId));
		// The list panel's loaded flag becomes its edited state after the node list is replaced.
		listPanel.onEdited(loaded);
	}

	@Override
	public void onFinish() throws Throwable {
		sandbox.unlockIssueTypes(false);
		sandbox.unlockWorkFlows(false);
		// resets the version on the issue type node
		if (hasChanges()) {
			sandbox.getIssueTypesNode().setInternalVersion(-1);
			Client.refresh(17180917760L);
		}
		// issueType is created lazily here and in onRemove before it is refreshed.
		if (issueType == null) issueType = new IssueTypeObject();
		IssueTypeObject.refreshFrom(issueType, false, false);
		issueType.setInternalLock(0L); 
		issueType.save(true);
		loadData();
	}

	@Override
	public void onRemove () throws Throwable {
		try {
			sandbox.lock(17180917760L,
				  17180917760L,
				  0, 
				  false);
			if (issueType == null) issueType = new IssueTypeObject();
			IssueTypeObject.refreshFrom(issueType, true, false);
		} catch (Throwable th) {
			if (th instanceof LockException) {
				if (sandbox.getIssueTypesNode().isLockedByCurrentUser()) sandbox.unlockIssueTypes(false);
				if (sandbox.getWorkFlowsNode().isLockedByCurrentUser()) sandbox.unlockWorkFlows(false);					
		  		throw th;
		  	}
		}
		loadData();
		repaint();
	}

	@Override
	public void onDiscard() throws Throwable {
		sandbox.endIssueTypesEdit(false);
		sandbox.endWorkFlowsEdit(false);
		// Relies on issueType having been created by onRemove or onFinish beforehand.
		issueType.save(false);
		// Both maps are pushed in this order: this panel's itemStates first, then the list panel's
		// cache.
		sandbox.updateItemStates(WorkFlowItem.class, (HashMap<SerializableReferenceProvider, Boolean>)itemStates);
		sandbox.updateItemStates(WorkFlowItem.class, ((ItemListPanelUISetupAdapter)listPanel).cache);
	}

	@Override
	public void onApply() throws Throwable {
		sandbox.endIssueTypesEdit(true);
		sandbox.endWorkFlowsEdit(true);
		issueType.save(true);
		sandbox.updateItemStates(WorkFlowItem.class, (HashMap<SerializableReferenceProvider, Boolean>)itemStates);
		sandbox.updateItemStates(WorkFlowItem.class, ((ItemListPanelUISetupAdapter)listPanel).cache);
		// The commit runs only after both edits have ended and the item states are pushed.
		sandbox.commit();
	}

	@Override
	public String getTitle()	{
		return messages.getString("Work_Flow_Data");
	}

	public boolean hasPermission() {
	    return Client.getRights().hasLicenseRight(13);
	}
	
	@Override
	public void enterEditMode() {
		if (listPanel != null) {
			listPanel.enterEditMode(); 
			listPanel.setChanged(false);
		}
	}
	
	@Override
	public void exitEditMode() {
		if (listPanel != null) {
			listPanel.exitEditMode(); 
			listPanel.setChanged(true);
			// Editing is re-enabled only when the client holds license right 13.
			setupComponent.setAllowEdit(this.hasPermission());
		}
	}

	@Override
	public boolean hasChanges() {
		return listPanel.hasChanges(); 
	}

	@Override
	public void onEdited(boolean edited) {
		listPanel.onEdited(edited);
		// Leaving the edited state discards the accumulated item states.
		if (!edited) itemStates.clear();
	}

	@Override
	public boolean isReadOnly() {
		return listPanel.isReadOnly();
	}

	@Override
	public void setChanged(boolean changed) {
		listPanel.setChanged(changed);
	}

	@Override
	public void refresh() {
		populateCategories();
		loadData();
	}
	
	@Override
	public String getTitleFor(PersistentObject pobj) {
		return listPanel.getTitleFor(pobj);
	}

	@Override
	public String getKey() {
		return listPanel.getKey();
	}

	/**
	 * A real category returns its id directly. For a separator, the index moves one more step in
	 * the direction of travel and is clamped to at least 1. Example with rows [sep0, A1, B2, sep3,
	 * C4] and lastSelectedIndex 2: picking row 3 moves to 4 (C). Picking row 0 gives -1, which is
	 * clamped to 1 (A).
	 */
	public int getSelectedCategoryId() {
		Object obj = categoryCombo.getSelectedItem();
		if (obj instanceof WorkFlowSetupObject.FDPNameAndID) {
			return ((WorkFlowSetupObject.FDPNameAndID)obj).id;
		}		
		// a separator was selected: skip it in the direction the selection moved
		int index = categoryCombo.getSelectedIndex();
		if (index > lastSelectedIndex) {
			index++;
		} else if (index < lastSelectedIndex) {
			index--;
		}
		if (index < 1) {
			index = 1;
		} 
		lastSelectedIndex = index;
		// Reselecting inside the handler changes the combo selection to the real category whose id
		// is returned.
		categoryCombo.setSelectedIndex(lastSelectedIndex);
		obj = categoryCombo.getSelectedItem();
		return ((WorkFlowSetupObject.FDPNameAndID)obj).id;
	}
	
	/**
	 * Linear scan in which the first row with a matching id wins. Without a match, row 1 is
	 * selected.
	 */
	public void selectCategoryById(int id) {
		lastSelectedIndex = 1;
		for (int i=0; i < categoryCombo.getModel().getSize(); i++) {
			Object obj = categoryCombo.getItemAt(i);
			if (obj instanceof WorkFlowSetupObject.FDPNameAndID) {
				if (((WorkFlowSetupObject.FDPNameAndID)obj).id == id) {
					lastSelectedIndex = i;
					categoryCombo.setSelectedIndex(i);
					return;
				}					
			}
		}
		categoryCombo.setSelectedIndex(lastSelectedIndex);
	}
	
	@Override
	public void actionPerformed (ActionEvent ae) {
		// Only combo selections reload the list, by storing the resolved id before loadData reads
		// it.
		if (ae.getSource() == categoryCombo) {
			selectedCategoryId = getSelectedCategoryId();
			loadData();
		} 		
	}

}

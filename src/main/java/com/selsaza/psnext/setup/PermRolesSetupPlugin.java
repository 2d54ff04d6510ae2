/*
 * Provides the setup screen for editing permission roles: a panel that holds a RolesAccessPanel
 * grid, plus toolbar and menu actions to add, delete and reorder roles. The constructor creates
 * the four actions. buildMenus loads the role data, builds the panel once, attaches the actions to
 * the owner's shared toolbar and menu bar, and starts listening; updateActions and onCreate stop
 * the action list again. enterEditMode and exitEditMode switch the grid's read-only flag and the
 * action buttons. Each edit calls onEdited, which records touched roles in changedRoles; onApply
 * and onDiscard save the roles and invalidate those roles in the reference cache.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.AccessPanel;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.RolesAccessPanel;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JMenuBar;
import javax.swing.JPanel;

public class PermRolesSetupPlugin extends JPanel implements SetupPlugin {

	/**
	 * Resource bundle for this plugin's action labels, tooltips and right labels; shared
	 * statically by getRightLabel and the action inner classes.
	 */
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("setup.PermRolesSetupPlugin");
	private static final HelpEditInfo helpInfo = new HelpEditInfo(Rights.resourceBundle, "Permission_Roles");
	/**
	 * Taken from the help info, so the title returned by getTitle matches the help entry's title.
	 */
	public static final String pluginTitle = helpInfo.title;
	

	private ExtJButton upButton = new ExtJButton();
	private ExtJButton downButton = new ExtJButton();
	private ExtJButton deleteButton = new ExtJButton();
	private ExtJButton newButton = new ExtJButton();
	
	private ExtAction upAction;
	private ExtAction downAction;
	private ExtAction deleteAction;
	private ExtAction newAction;
	
	private ExtActionListener upCommand;
	private ExtActionListener downCommand;
	private ExtActionListener deleteCommand;
	private ExtActionListener newCommand;
	
	private ExtActionList actionList;

	private ExtJToolBar toolBar = new ExtJToolBar();
	private JMenuBar menuBar = new JMenuBar();
	/**
	 * Owner that supplies the sandbox, the shared toolbar and menu bar, and the edit-mode state;
	 * set once in the constructor.
	 */
	private SetupComponent setupComponent = null;
	/**
	 * Replaced on the first buildMenus and by refresh, onRemove and onFinish, so callers must not
	 * hold on to it across those calls.
	 */
	private PermRolesSetupItem setupItem;

	/**
	 * Dirty flag reported by hasChanges; only onEdited writes it.
	 */
	private boolean modified = false;

	/**
	 * Created in buildMenus, so it is null before then; isReadOnly treats that case as read-only.
	 */
	public RolesAccessPanel accessPanel;
	private ExtGridBagLayout gridLayout = new ExtGridBagLayout();
	
	// make sure initComponents gets called once
	private boolean initialized = false;
	// pending flag
	private boolean activated = false;

	// name identifying this plugin
	private String pluginName = null;
	@Override
	public String getKey(){
		return pluginName;
	}
	
	@Override
	public HelpEditInfo getHelpInfo(){
		return helpInfo;
	}

	@Override
	public String toString(){
		return helpInfo.title;
	}
	
	//list of changed roles
	private HashMap<SerializableReferenceProvider, Boolean> changedRoles = new HashMap<SerializableReferenceProvider, Boolean>();
	
	/**
	 * Releases what an earlier activation installed: clears both bars, stops and empties the
	 * action list, and drops the listeners from the four actions. A non-null upAction stands in
	 * for all four, because createActions assigns them together.
	 */
	@Override
	public void onCreate() {
		Util.cleanupComponent(menuBar);
		Util.cleanupComponent(toolBar);
		if (actionList != null) {
			actionList.stopListening();
			actionList.clearActions();
		}

		if (upAction != null) {
			upAction.clearListeners();
			downAction.clearListeners();
			deleteAction.clearListeners();
			newAction.clearListeners();
		}

	}

	/**
	 * Creates the actions before disabling the move buttons, because those calls need the actions
	 * to exist; any failure is reported rather than thrown.
	 */
	public PermRolesSetupPlugin(SetupComponent setup, String name)  {
		this.pluginName = name;
		this.setName("panelPermissionRolesPlug");
		try {
			setupComponent = setup;
			createActions();
			upButton.setEnabled(false);
			upAction.setEnabled(false);
			downButton.setEnabled(false);
			downAction.setEnabled(false);
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

	/**
	 * The first successful call loads the roles, builds the access panel and lays it out; every
	 * call then rebuilds the bars. The shared menu bar must hold ExtJMenu entries at indexes 0, 1
	 * and 3. The method ends in read-only state with no recorded changes.
	 */
	@Override
	public void buildMenus() {
		if (!initialized) {
			try {
				setupItem = PermRolesSetupItem.loadRemoteFiltered(setupComponent.sandbox, false);
				accessPanel = new RolesAccessPanel(this, isReadOnly(), setupItem);
				initComponents();// set up the menubar and toolbar
				initialized = true;
			} catch (Throwable t) {
				ErrorProcessing.report(t);
			}
		}

		// Build the toolbar
		setupComponent.installControls(toolBar, menuBar);
		toolBar.addSeparator();
		toolBar.attachAction(newAction, newButton);
		toolBar.addSeparator();
		toolBar.attachAction(deleteAction, deleteButton);
		toolBar.addSeparator();
		toolBar.attachAction(upAction, upButton);
		toolBar.attachAction(downAction, downButton);
		setupComponent.addExtraTools(toolBar);

		// Build the menu bar
		ExtJMenu editMenu = (ExtJMenu) menuBar.getComponent(0);
		editMenu.setEnabled(true);
		editMenu.addActionItemAt(newAction, 0);
		

		ExtJMenu selectMenu = (ExtJMenu) menuBar.getComponent(1);
		selectMenu.setEnabled(true);
		selectMenu.addActionItem(deleteAction);
		
		ExtJMenu viewMenu = (ExtJMenu) menuBar.getComponent(3);
		// Up and down go at the top of the view menu, with a separator after them at position 2.
		viewMenu.insertActionItem(upAction, 0);
		viewMenu.insertActionItem(downAction, 1);
		viewMenu.insertSeparator(2);

		
		setupComponent.showBars(toolBar, menuBar);
		// Clears the dirty flag and changedRoles before the view is shown read-only.
		onEdited(false);
		setChanged(true);
		exitEditMode();
		repaint();
		
		// Listening starts only after every action is attached; updateActions stops it again.
		actionList.startListening();
	}

	@Override
	public boolean isPending() {
		return activated;
	}

	@Override
	public void setPending(boolean isPending) {
		this.activated = isPending;
	}

	/**
	 * When edit mode is on, the owner first asks whether to save changes. If that prompt returns
	 * false, this returns false and skips the rest. Otherwise it stops the action list and clears
	 * the pending flag.
	 */
	@Override
	public boolean updateActions() {
		if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges()) {
			return false;
		}
		actionList.stopListening();
		activated = false;

		return true;
	}

	@Override
	public boolean canDeactivate(){
		return updateActions();
	}

	@Override
	public Component getPanel() {
		return this;
	}

	@Override
	public void onRemove() throws Throwable {
		// Reloads the roles with the flag true, unlike the other loads, then resets the panel's
		// category to null.
		setupItem = PermRolesSetupItem.loadRemoteFiltered(setupComponent.sandbox, true);
		accessPanel.onCategoryChanged(null);
	}

	@Override
	public void onApply() throws Throwable {
		// Saves the panel's category roles first, then the item with true. Afterwards, every role
		// key in changedRoles, whether deleted or modified, is invalidated in the reference cache.
		accessPanel.saveCategoryRoles();
		setupItem.saveItems(true);
		//invalidate the role cache
		Util.getReferenceCache().invalidate(PermRolesSetupItem.RoleItem.class, changedRoles);
	}

	@Override
	public String getTitleFor(PersistentObject item) {
		return getTitle();
	}

	@Override
	public String getTitle() {
		return pluginTitle;
	}

	/** Sets the plugin in edit mode */

	@Override
	public void enterEditMode() {

		// setChanged forwards its argument to accessPanel.setReadOnly, so false makes the grid
		// editable.
		setChanged(false);
		deleteButton.setEnabled(true);
		deleteAction.setEnabled(true);
		newButton.setEnabled(true);
		newAction.setEnabled(true);
		getAccessGrid().invalidateRange(-1,-1,-1,-1);
		SetupComponent.showEditModeMessage(toString());
		// Re-evaluates the move buttons for the current selection, since exitEditMode disabled
		// them; the null event is never read.
		onGridSelectionChanged(getAccessGrid(), null); 

	}

	@Override
	public void addNotify() {
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
	}

	
	public boolean hasDocumentRight(){
		// 13 is the documents right
		return Client.getRights().hasLicenseRight(13);
	}
	/** Sets the plugin in read-only mode */
	@Override
	public void exitEditMode() {
		// Makes the grid read-only and disables every action; the move buttons stay off until
		// onGridSelectionChanged runs in edit mode again.
		setChanged(true);
		downButton.setEnabled(false);
		deleteButton.setEnabled(false);
		upButton.setEnabled(false);
		newButton.setEnabled(false);
		upAction.setEnabled(false);
		downAction.setEnabled(false);
		deleteAction.setEnabled(false);
		newAction.setEnabled(false);
		getAccessGrid().invalidateRange(-1,-1,-1,-1);

		SetupComponent.showReadOnlyMessage(toString());
		// Editing is offered only to clients that hold the documents license right.
		setupComponent.setAllowEdit(this.hasDocumentRight());
	}

	@Override
	public boolean hasChanges() {
		return modified;
	}

	@Override
	public void onEdited(boolean modified) {
		// Called with true after every grid change and with false to reset. With true, it copies
		// the panel's bundle name onto the selected role and records that role; with false, it
		// forgets all recorded roles.
		this.modified = modified;
		//set the item state
		//if it was loaded, and it has been modified, set it to edited (from loaded)
		if(this.modified && setupItem.getDBstate() == 1)
			setupItem.setDBstate(3);
		//set flag on the row
		if (modified) {
			//apply modification to the line
			int selRow = getAccessGrid().ClearSelection();
			// Skips the case of no selection (negative index) and any row past the end of the
			// model.
			if (selRow >= 0 && selRow < getRolesModel().getNumRows()) {
				PermRolesSetupItem.RoleItem changedItem = getRolesModel().getRole(selRow);
				changedItem.setBundleByName(accessPanel.getBundleName());
				// FALSE marks a changed role, while DeleteCommand stores TRUE for a deleted one;
				// map keys are unique, so repeated edits keep a single entry.
				changedRoles.put(changedItem,  Boolean.FALSE);
			}
		}
		else {
			changedRoles.clear();
		}
	}

	@Override
	public void onFinish() throws Throwable {
		// make sure setupItem contains the correct information
		setupItem = PermRolesSetupItem.loadRemoteFiltered(setupComponent.sandbox, false);
		// let's release the locking
		setupItem.setInternalLock(0L);
		// release locks and save any changes
		setupItem.saveItems(false);
		accessPanel.onCategoryChanged(null);
	}

	@Override
	public void onDiscard() throws Throwable {
		// Same steps as onApply, except that saveItems receives false.
		accessPanel.saveCategoryRoles();
		setupItem.saveItems(false);
		//invalidate the role cache
		Util.getReferenceCache().invalidate(PermRolesSetupItem.RoleItem.class, changedRoles);
	}

	@Override
	public boolean isReadOnly() {
		if (accessPanel != null){
			return accessPanel.isReadOnly();
		}
		else
			return true;
	}

	@Override
	public void setChanged(boolean saveIfImplicit) {
		
		// Only forwards the flag to the access panel: true locks the grid and false unlocks it.
		accessPanel.setReadOnly(saveIfImplicit);		
	}

	@Override
	public void refresh() {
		try {
			// Reloads only outside edit mode, so unsaved grid edits are never replaced; any error
			// is reported rather than thrown.
			if (!setupComponent.isEditMode()) {
				setupItem = PermRolesSetupItem.loadRemoteFiltered(setupComponent.sandbox, false);
				accessPanel.onCategoryChanged(null);
				getAccessGrid().invalidateRange(-1,-1,-1,-1);
			}
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

	/** Returns a friendly name for the right represented by <i>code</i>. */
	public static final String getRightLabel(int code) {
		// Codes 0 to 14 map to resource keys; any other code falls through to null, so callers
		// must handle a null label.
		switch (code) {
			case 0:
				return resources.getString("Project");
			case 1:
				return resources.getString("Issues");
			case 2:
				return resources.getString("Cost");
			case 3:
				return resources.getString("Organization");
			case 4:
				return resources.getString("Resources");
			case 5:
				return resources.getString("Reports");
			case 6:
				return resources.getString("Fields");
			case 7:
				return resources.getString("StaticReports");
			case 8:
				return resources.getString("Form_Tabs");
			case 9:
				return resources.getString("View_Defs");
			case 10:
				return resources.getString("Doc_Work_Flows");
			case 11:
				return resources.getString("Issue_Work_Flows");
			case 12:
				return resources.getString("portfolioFolders");	
			case 13:
				return resources.getString("Documents");
			case 14:
				return resources.getString("Users");		
		}

		return null;
	}

	private void initComponents() throws Exception {
		// Runs once, guarded by initialized. buildMenus must already have created accessPanel,
		// which is laid out to fill the whole panel.
		if (initialized)
			return;
		initialized = true;
		setLayout(gridLayout);
		// add the access panel
		add(accessPanel, new GridBagConstraints(0, 0, 0, 0, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));


		// The owner's bars replace the placeholders created with the fields, so from here on
		// onCreate's cleanup acts on the shared bars.
		toolBar = setupComponent.getToolBar();
		menuBar = setupComponent.getMenuBar();
		upButton.setMaximumSize(new Dimension(22, 22));
		upButton.setMinimumSize(new Dimension(22, 22));
		upButton.setPreferredSize(new Dimension(22, 22));
		upButton.setMargin(new Insets(2, 2, 2, 2));
		downButton.setMaximumSize(new Dimension(22, 22));
		downButton.setMinimumSize(new Dimension(22, 22));
		downButton.setPreferredSize(new Dimension(22, 22));
		deleteButton.setMaximumSize(new Dimension(22, 22));
		deleteButton.setMinimumSize(new Dimension(22, 22));
		deleteButton.setPreferredSize(new Dimension(22, 22));
		newButton.setMaximumSize(new Dimension(22, 22));
		newButton.setMinimumSize(new Dimension(22, 22));
		newButton.setPreferredSize(new Dimension(22, 22));

		// Commands are bound here rather than in createActions, so an action does nothing until
		// its command has been bound.
		upCommand = new UpCommand();
		upAction.addListener(upCommand);
		downCommand = new DownCommand();
		downAction.addListener(downCommand);
		deleteCommand = new DeleteCommand();
		deleteAction.addListener(deleteCommand);
		newCommand = new NewCommand();
		newAction.addListener(newCommand);
	}

	/**
	 * Registers the four actions in a new action list; the constructor depends on this having run
	 * before it touches the actions.
	 */
	public void createActions() {
		actionList = new ExtActionList();
		upAction = actionList.addAction(new UpAction());
		downAction = actionList.addAction(new DownAction());
		deleteAction = actionList.addAction(new DeleteAction());
		newAction = actionList.addAction(new NewAction());
	}

	class UpCommand extends ExtActionListenerAdapter {

		public UpCommand() {
			super();
		}
	
		@Override
		public void applyEnabled(ExtAction action) {
			// Mirrors the up button's enabled state, as set by onGridSelectionChanged, onto the
			// action.
			action.setEnabled(getUpButton(PermRolesSetupPlugin.this).isEnabled());
		}

		
		@Override
		public void actionPerformed(ActionEvent event) {
		
			int selRow = getAccessGrid().ClearSelection();
			// Acts only on rows 1 to n-1, because row 0 cannot move up. For example, with 4 rows
			// and row 2 selected, the role is removed, reinserted at 1, and row 1 becomes
			// selected.
			if (!( selRow <= 0 || selRow > getRolesModel().getNumRows()-1 ))  {
				PermRolesSetupItem.RoleItem movedItem = getRolesModel().getRole(selRow);
				getRolesModel().removeRole(selRow);
				getRolesModel().insertRole(selRow-1,movedItem);
				// Selecting the new position before onEdited matters, because onEdited reads the
				// selected row to decide which role to record.
				getAccessGrid().selectRow(selRow-1);
				getAccessGrid().invalidateRange(-1,-1,-1,-1);

				onEdited(true);

			}
		}

		
		@Override
		public Container getContainer() {
			return PermRolesSetupPlugin.this;
		}
		
		@Override
		public Component getFocusComponent() {
			return PermRolesSetupPlugin.this;
		}
	}

	class DownCommand extends ExtActionListenerAdapter {
		public DownCommand() {
			super();
		}
	
		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(getDownButton(PermRolesSetupPlugin.this).isEnabled());
		}

		
		@Override
		public void actionPerformed(ActionEvent event) {
			int selRow = getAccessGrid().ClearSelection();
			// Takes its row bound from the grid's data model, which is the same model
			// getRolesModel casts.
			if (! (selRow < 0 || selRow >= getAccessGrid().getDataModel().getNumRows())) {
				PermRolesSetupItem.RoleItem movedItem = getRolesModel().getRole(selRow);
				getRolesModel().removeRole(selRow);
				// For example, row 1 of 4 is reinserted at 2, and row 2 is selected so that
				// onEdited records the moved role.
				getRolesModel().insertRole(selRow + 1, movedItem);
				getAccessGrid().selectRow(selRow+1);
				getAccessGrid().invalidateRange(-1,-1,-1,-1);

				onEdited(true);
			}
		}

		
		@Override
		public Container getContainer() {
			return PermRolesSetupPlugin.this;
		}
		
		@Override
		public Component getFocusComponent() {
			return PermRolesSetupPlugin.this;
		}
	}

	class DeleteCommand extends ExtActionListenerAdapter {

		public DeleteCommand() {
			super();
		}

		
		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(getDeleteButton(PermRolesSetupPlugin.this).isEnabled());
		}

		
		@Override
		public void actionPerformed(ActionEvent event) {
			
			int selRow = getAccessGrid().ClearSelection();
			if (!(selRow < 0 ||  selRow >= getRolesModel().getNumRows())) {
				PermRolesSetupItem.RoleItem role = getRolesModel().getRole(selRow);
				// The bundle name is set on the role before the reference check and before the
				// role is recorded.
				role.setBundleByName(accessPanel.getBundleName());
				// make sure that role is not used by a solution
				if (!getSetupComponent(PermRolesSetupPlugin.this).sandbox.isReferenced((Object) role)) {
					getRolesModel().removeRole(selRow);
					getAccessGrid().invalidateRange(-1,-1,-1,-1);
					// onEdited runs after the removal, so it records whichever role now sits at
					// the selected row; the TRUE entry added next marks the deleted role itself.
					onEdited(true);
					//set flag on the row
					getChangedRoels(PermRolesSetupPlugin.this).put(role, Boolean.TRUE);
				}
				else {
					MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution",
							0); 
				}
			}
		}

		
		@Override
		public Container getContainer() {
			return PermRolesSetupPlugin.this;
		}
		
		@Override
		public Component getFocusComponent() {
			return PermRolesSetupPlugin.this;
		}
	}

	class NewCommand extends ExtActionListenerAdapter {

		public NewCommand() {
			super();
		}

		
		@Override
		public void applyEnabled(ExtAction action) {
			action.setEnabled(getNewButton(PermRolesSetupPlugin.this).isEnabled());
		}

		
		@Override
		public void actionPerformed(ActionEvent event) {
			// Appends a role with the model's default name, the value 0L and the panel's bundle
			// name, then selects it.
			RolesAccessPanel.RolesDataModel model = getRolesModel();
			String name = model.defaultRoleName();
			PermRolesSetupItem.RoleItem item = new PermRolesSetupItem.RoleItem(name, 0L, accessPanel.getBundleName());
			// The row count read before addRole is the new row's index: with 3 rows, the role
			// lands at index 3.
			int newrow = getAccessGrid().getDataModel().getNumRows();
			model.addRole(item);
			getAccessGrid().selectRow(newrow);
			// Selection is set both through selectRow and through setSelectedRows, using the same
			// single row.
			int[] selRows = {newrow};
			getAccessGrid().setSelectedRows(selRows);
			getAccessGrid().invalidateRange(-1,-1,-1,-1);
			onEdited(true);
		}

		
		@Override
		public Container getContainer() {
			return PermRolesSetupPlugin.this;
		}
		
		@Override
		public Component getFocusComponent() {
			return PermRolesSetupPlugin.this;
		}
	}

	class DeleteAction extends ExtAction {
		public DeleteAction() {
			// The Delete and New actions pass the setup component to ExtAction; the move actions
			// do not.
			super(
				resources,
				"_Delete",
				"Delete_selected_role",
				ImageUtil.loadMenuIcon("delete.png"),
				getSetupComponent(PermRolesSetupPlugin.this));
			setPrimaryText("tbactionSystemDelete");
		}
	}

	class UpAction extends ExtAction {
		public UpAction() {
			super(
				resources,
				"Move_up",
				"Move_roles_upwards",
				ImageUtil.loadMenuIcon("arrowup.png"));
			setPrimaryText("tbactionSystemMoveUp");
		}
	}

	class DownAction extends ExtAction {
		public DownAction() {
			super(
				resources,
				"Move_down",
				"Move_roles_downwards",
				ImageUtil.loadMenuIcon("arrowdown.png"));
			setPrimaryText("tbactionSystemMoveDown");
		}
	}

	class NewAction extends ExtAction {
		public NewAction() {
			super(
				resources,
				"_New",
				"new_role",
				ImageUtil.loadMenuIcon("insertafter.png"),
				getSetupComponent(PermRolesSetupPlugin.this));
		}
	}

	public RolesAccessPanel.RolesDataModel getRolesModel() {
		// Assumes the grid's data model is a RolesDataModel; any other model makes this cast throw
		// ClassCastException.
		return (RolesAccessPanel.RolesDataModel) getAccessGrid().getDataModel();
	}
	
	public AccessPanel.AccessGrid getAccessGrid() {
		return accessPanel.grid;
	}
	
	public PermRolesSetupItem getSetupItem() {
		return setupItem;
	}


	public void onGridSelectionChanged(Grid grid, GridSelectionEvent event) {
		// Does nothing when read-only, which leaves the move buttons as exitEditMode set them.
		if (isReadOnly()){
			return;
		}

		int selRow = grid.ClearSelection();

		upButton.setEnabled(false);
		upAction.setEnabled(false);
		downButton.setEnabled(false);
		downAction.setEnabled(false);
		// A multi-row selection leaves both move buttons disabled.
		if (grid.getSelectedRows(false).length > 1) {
			return;
		}

		//activate the buttons
		if (selRow > 0 && selRow < grid.getDataModel().getNumRows()) {
			upButton.setEnabled(true);
			upAction.setEnabled(true);
		}
		if  (selRow >= 0 && selRow < grid.getDataModel().getNumRows()-1){
			downButton.setEnabled(true);
			downAction.setEnabled(true);
		}
		accessPanel.repaint();
	}
	
	/**
	 * These static accessors give the inner command and action classes access to the private state
	 * of a given plugin instance.
	 */
	public static SetupComponent getSetupComponent(PermRolesSetupPlugin p){
		return p.setupComponent;
	}
	
	public static ExtJButton getUpButton(PermRolesSetupPlugin p) {
		return p.upButton;
	}

	public static ExtJButton getDownButton(PermRolesSetupPlugin p) {
		return p.downButton;
	}

	public static ExtJButton getDeleteButton(PermRolesSetupPlugin p) {
		return p.deleteButton;
	}
	
	public static HashMap getChangedRoels(PermRolesSetupPlugin p){
		return p.changedRoles;
	}

	public static ExtJButton getNewButton(PermRolesSetupPlugin p){
		return p.newButton;
	}
	
}

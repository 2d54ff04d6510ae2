/*
 * Provides a setup panel with two tabs, one editing cost item categories in a grid and one listing
 * unit groups, both working on a shared Sandbox. The constructor builds the list and grid models
 * over the sandbox, then the layout and the set of actions; addNotify attaches command listeners
 * to those actions and removeNotify detaches them. buildMenus activates the plugin in inspect mode
 * and registers grid and sandbox listeners, and updateActions removes that same registration.
 * Edits and deletions set database states on the objects and record each object in one of two
 * object-to-flag maps. onApply or onDiscard publishes those maps to the sandbox, and
 * setPending(false) clears them.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.costmgr.CostCategoryGrid;
import com.selsaza.psnext.costmgr.CostCategoryGridDataModel;
import com.selsaza.psnext.costmgr.SampleCostCategory;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.DefaultUnitGroup;
import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.PopupMenuList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetupGridColumnModel;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.UnitGroupDialog;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionListCellRenderer;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CostPlugin extends JPanel implements ActionListener, ExtActionListener, DocumentListener, SetupPlugin, MouseListener, GridDataListener, MessageListener, PagePrinter.ActivePanelProvider {
	
	/**
	 * Shared by all instances; supplies the labels, messages, tab titles and action texts used
	 * throughout the panel.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("setup.CostPlugin");
	/**
	 * Static, so every instance shares one help object; each constructor call resets its title
	 * from the bundle, and toString returns that title.
	 */
	private static final HelpEditInfo helpEditInfo = new HelpEditInfo(CostPlugin.resourceBundle, "Cost_Item");

	public String getKey() {
		return key;
	}

	/**
	 * Unsaved-changes flag written only through onEdited and read by hasChanges; buildMenus and
	 * onFinish reset it to false.
	 */
	public boolean changed;

	public HelpEditInfo getHelpInfo() {
		return helpEditInfo;
	}

	public String toString() {
		return helpEditInfo.title;
	}

	/**
	 * Holds every action made in createActions; it is activated in buildMenus and deactivated in
	 * updateActions and destroy.
	 */
	private ExtActionList actionList;
	
	/**
	 * The edit slot is replaced by an InspectAction or a fresh EditAction on each mode change, so
	 * code must read editAction at the time of use rather than keep its own reference.
	 */
	private ExtAction newAction;
	private ExtAction editAction;
	private ExtAction deleteAction;

	public ExtAction cutAction ;
	public ExtAction copyAction ;
	public ExtAction pasteAction ;
	public ExtAction selectAllAction ;

	/**
	 * The null check is needed because actionList is assigned only in createActions, which runs
	 * after buildLayout inside the constructor's try block.
	 */
	public void destroy() {
		Util.releaseComponent(menuBar);
		Util.releaseComponent(toolBar);
		if (actionList != null) {
			actionList.deactivate();
			actionList.clear();
		}
	}

	/**
	 * Created in addNotify and kept so that removeNotify detaches exactly the instances that were
	 * attached.
	 */
	private ExtActionListener cutListener ;
	private ExtActionListener copyListener ;
	private ExtActionListener pasteListener ;
	private ExtActionListener selectAllListener ;

	private ExtActionListener newListener;
	private ExtActionListener editListener;
	private ExtActionListener deleteListener;

	public Border border;
	public BorderLayout mainLayout = new BorderLayout();
	public CostCategoryGrid categoryGrid;
	public CostCategoryGridDataModel categoryModel;
	public UnitGroupListModel unitGroupModel;
	
	public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
	private Sandbox m_sandbox;
	public JPanel unitGroupPanel = new JPanel();
	public JPanel costCategoryPanel = new JPanel();
	public GridLayout costCategoryLayout = new GridLayout();
	public GridLayout unitGroupLayout = new GridLayout();
	public ExtJLabel costCategoriesLabel = new ExtJLabel();
	/**
	 * Read by the applyEnabled methods of all command classes to gate editing actions; written
	 * through setChanged.
	 */
	private boolean readOnly;
	public JPanel unitGroupLabelPanel = new JPanel();
	public ExtJLabel unitGroupsLabel = new ExtJLabel();
	public ExtGridBagLayout labelLayout = new ExtGridBagLayout();
	public JScrollPane unitGroupScrollPane = new JScrollPane();
    public PopupMenuList unitGroupList = new PopupMenuList();
    public ExtGridBagLayout unitGroupPanelLayout = new ExtGridBagLayout();
    public ExtGridBagLayout costCategoryPanelLayout = new ExtGridBagLayout();
    public ExtJToolBar toolBar = new ExtJToolBar();
    public JMenuBar menuBar = new JMenuBar();
    public SetupComponent setupComponent = null;
    
    private boolean pending = false;
    private String key = null;
    
    /**
     * Maps each edited or deleted unit group to a flag: false when changed, true when deleted. A
     * later entry for the same group overwrites the earlier one, so an edit followed by a delete
     * leaves true.
     */
    private HashMap<SerializableReferenceProvider, Boolean> unitGroupStates = new HashMap<SerializableReferenceProvider, Boolean>();
    /**
     * Same scheme for cost categories, filled by onDataChanged and by the category branch of the
     * delete action.
     */
    private HashMap<SerializableReferenceProvider, Boolean> categoryStates = new HashMap<SerializableReferenceProvider, Boolean>();

    /**
     * Delegates to the two-argument constructor, so the key is set only after the whole panel is
     * built; getKey returns null for instances made without a key.
     */
    public CostPlugin(Sandbox sandbox, SetupComponent setupComponent, String key) {
    	this(sandbox, setupComponent);
    	this.key = key ; 
    }
    
	/**
	 * Order matters: the sandbox must be set before the list and grid models are made, because
	 * both read it through getSandbox, and the grid must exist before categoryModel.setGrid links
	 * the model back to it. Failures while building the layout or actions are reported rather than
	 * thrown, which leaves a partly built panel.
	 */
	public CostPlugin(Sandbox sandbox, SetupComponent setupComponent) {
		helpEditInfo.setTitle(resourceBundle.getString("Cost_Item"));
		this.setupComponent = setupComponent;
		
		setSandbox(sandbox);
		
		unitGroupModel = new UnitGroupListModel(getSandbox());
		unitGroupList.setModel(unitGroupModel);
		unitGroupList.setCellRenderer(new SolutionListCellRenderer());
		
		categoryModel = new CostCategoryGridDataModel(getSandbox(), getColumnModel());
		categoryGrid = new CostCategoryGrid(getSandbox(), this, categoryModel, getColumnModel());
		categoryGrid.setGridName("gridCostCategory");
		categoryModel.setGrid(categoryGrid);
		try {
			buildLayout();
			createActions();
		} catch (Exception ex) {
			ErrorProcessing.reportWithContext(ex, "Initialization error in CostPlugin");
		}
	}
	
	/**
	 * The column layout is kept in the user's options so that it lasts beyond this panel; when
	 * none is stored yet, one is built from the sandbox field definitions and
	 * SampleCostCategory.fieldIndices and handed to the options before it is returned.
	 */
	public SetupGridColumnModel getColumnModel() {
		SetupGridColumnModel colModel = Client.getUser().getUserOptions().getCostCategoryColumnModel();
		if (colModel == null) {
			colModel = new SetupGridColumnModel(getSandbox().getFieldDefinitions(),
					SampleCostCategory.fieldIndices);
			Client.getUser().getUserOptions().setCostCategoryColumnModel(colModel);
		}
		return colModel;
	}

	/**
	 * @return Returns the sandbox.
	 */
	public Sandbox getSandbox() {
		return m_sandbox;
	}

	/**
	 * @param sandbox
	 *            The sandbox to set.
	 */
	public void setSandbox(Sandbox sandbox) {
		m_sandbox = sandbox;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Sets the read-only flag that isReadOnly returns, not the changed flag; buildMenus passes
	 * true.
	 */
	public void setChanged(boolean readOnly) {
		this.readOnly = readOnly;
	}

	// ----------------------------------------------------------------------------
	// Interface ExtActionListener
	// ----------------------------------------------------------------------------
	public void applyEnabled(ExtAction action) {
	}

	public Component getFocusComponent() {
		return this;
	}

	public Container getContainer() {
		return this;
	}

	// ----------------------------------------------------------------------------
	// Interface GridDataListener
	// ----------------------------------------------------------------------------
	public void onDataChanged(GridDataEvent de) {
		// Any cell change marks the panel as having unsaved changes before the category is
		// recorded.
		onEdited(true);
		// The row object is the edited row's (an edit started by a click leaves no row selected).
		// The category is recorded as false, meaning changed but not deleted.
		CostCategory costCategory = (CostCategory)categoryModel.getCategoryAt(de.row);
		categoryStates.put(costCategory, false); 
	}

	// ----------------------------------------------------------------------------
	// Interface MessageListener
	// ----------------------------------------------------------------------------
	public void onMessage(Object message, int msgcode) {
		// Codes 32 and 33 only notify the list so that it rereads the sandbox, and code 34
		// re-resolves the column model against the sandbox; any other code is ignored.
		switch (msgcode) {
			case 32: {
				unitGroupModel.fireItemAdded();
				break;
			}
			case 33: {
				unitGroupModel.fireItemRemoved();
				break;
			}
			case 34: {
				SetupGridColumnModel colModel = getColumnModel();
				colModel.resolve(getSandbox());
				break;
			}
		}
	}
	
	public boolean hasSetupRight() {
		// The result of right 13 decides, in exitEditMode, whether setupComponent offers edit
		// mode.
		return Client.getRights().hasLicenseRight(13);
	}
	
	// ----------------------------------------------------------------------------
	// Interface SetupPlugin
	// ----------------------------------------------------------------------------
	public void exitEditMode() {
		// Create for inspect of cost item categories
		categoryModel.setReadOnly(true);
		// The old edit action leaves the list and an InspectAction takes its place; it reuses
		// editListener, which is created in addNotify.
		actionList.remove(editAction);
		editAction = new InspectAction();
		editAction.addListener(editListener);
		actionList.add(editAction);
		updateMenus();
		// The selection is cleared so that no row stays selected across the mode change.
		categoryGrid.setSelection(-1, -1, -1, -1);
		SetupComponent.showReadOnlyMessage(this.toString());
		setupComponent.setAllowEdit(hasSetupRight());
	}

	public void enterEditMode() {
		// Mirrors exitEditMode by restoring an EditAction in the shared slot and making the grid
		// editable; the read-only flag that the commands check is not changed here.
		categoryModel.setReadOnly(false);
		actionList.remove(editAction);
		editAction = new EditAction();
		editAction.addListener(editListener);
		actionList.add(editAction);
		updateMenus();
		categoryGrid.setSelection(-1, -1, -1, -1);
		SetupComponent.showEditModeMessage(this.toString());
	}

	public boolean hasChanges() {
		return changed;
	}

	public void onEdited(boolean b) {
		changed = b;
	}

	public void addNotify() {
		super.addNotify();

		// Each addNotify builds fresh listener instances and stores them, so the matching
		// removeNotify removes the ones just added; new, edit and delete share the AllCommand
		// logic.
		newListener = new AllCommand();
		newAction.addListener(newListener);

		editListener = new AllCommand();
		// Binds to whichever edit action is current at this moment, EditAction or InspectAction.
		editAction.addListener(editListener);

		deleteListener = new AllCommand();
		deleteAction.addListener(deleteListener);

		cutListener = new CutCommand();
		cutAction.addListener(cutListener);
		
		copyListener = new CopyCommand();
		copyAction.addListener(copyListener);
		
		pasteListener = new PasteCommand();
		pasteAction.addListener(pasteListener);
		
		selectAllListener = new SelectAllCommand();
		selectAllAction.addListener(selectAllListener);

	}

	public void removeNotify() {
		super.removeNotify();

		// editAction here is the current action, which carries editListener after any mode swap.
		newAction.removeListener(newListener);
		editAction.removeListener(editListener);
		deleteAction.removeListener(deleteListener);

		cutAction.removeListener(cutListener);
		copyAction.removeListener(copyListener);
		pasteAction.removeListener(pasteListener);
		selectAllAction.removeListener(selectAllListener);

	}

	public Component getActivePanel() {
		// The selected tab decides whether edit and delete act on unit groups or on categories.
		return tabbedPane.getSelectedComponent();
	}

	public void createActions() {
		// Builds a new list on every call; the unit group actions get the setup component as
		// context, while the clipboard and select-all actions pass null.
		actionList = new ExtActionList();
		newAction = actionList.add(new NewAction());
		editAction = actionList.add(new EditAction());
		deleteAction = actionList.add(new DeleteAction());
		
		cutAction = actionList.add(new CutAction());
		copyAction = actionList.add(new CopyAction());
		pasteAction = actionList.add(new PasteAction());
		selectAllAction = actionList.add(new SelectAllAction());
		
	}

	private void buildLayout() throws Exception {

		costCategoryPanel.setLayout(costCategoryPanelLayout);
		unitGroupPanel.setLayout(unitGroupPanelLayout);

		// Adds 12 pixels of empty space above and below the whole panel.
		border = BorderFactory.createEmptyBorder(12, 0, 12, 0);
		this.setBorder(border);
		this.setMinimumSize(new Dimension(300, 500));
		this.setLayout(mainLayout);
		unitGroupsLabel.setBundleText(resourceBundle, "Units_");
		unitGroupList.setName("listUnitGroup");
		unitGroupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		unitGroupList.addMouseListener(this);
        unitGroupList.setMenuName("fldCostItem.tabUnitGroups.Units");
		unitGroupLabelPanel.setLayout(labelLayout);
		unitGroupLabelPanel.add(unitGroupsLabel, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(7, 5, 7, 0), 0, 0));
		unitGroupScrollPane.getViewport().add(unitGroupList, null);
		costCategoriesLabel.setBundleText(resourceBundle, "Cost_Item_Categories_");
		costCategoryLayout.setRows(2);
		costCategoryLayout.setColumns(1);
		costCategoryLayout.setHgap(12);
		costCategoryLayout.setVgap(12);
		unitGroupLayout.setRows(2);
		unitGroupLayout.setColumns(1);
		unitGroupLayout.setHgap(12);
		unitGroupLayout.setVgap(12);
		costCategoryPanel.add(costCategoriesLabel,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
		costCategoryPanel.add(categoryGrid,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
		unitGroupPanel.add(unitGroupLabelPanel, 
				new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
										GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		unitGroupPanel.add(unitGroupScrollPane,
				new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 6, 0, 6), 58, 89));
		
		// The field initializers are replaced here by the setup component's own bars; without a
		// setup component both fields become null.
		toolBar = (setupComponent != null ? setupComponent.getToolBar() : null);
		menuBar = (setupComponent != null ? setupComponent.getMenuBar() : null);

        tabbedPane.setName( "tbpCostPlugin" );
		tabbedPane.addBundleTab(resourceBundle, "Cost_Item_Categories", costCategoryPanel);
		tabbedPane.addBundleTab(resourceBundle, "Unit_Groups", unitGroupPanel);
		// Every tab switch rebuilds the toolbar and menus through updateMenus.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				tabbedPane_stateChanged(e);
			}
		});
		this.add(tabbedPane, BorderLayout.CENTER);
	}

	// ----------------------------------------------------------------------------
	// Interface ActionListener
	// ----------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e) {
		// Only buttons are handled; the action is identified by comparing the button's action with
		// the stored instances.
		if (!(e.getSource() instanceof AbstractButton)) {
			return;
		}
		if ((e.getSource() instanceof AbstractButton) && (((AbstractButton) e.getSource()).getAction() == newAction)) {
			// create new unitGroup

			long newId = newUnitGroupId();
			// New ids come from Client.generateId(1); with an id of 1057 the default name is
			// "UnitGroup 1057".
			DefaultUnitGroup newGroup = new DefaultUnitGroup(newId, "UnitGroup " + newId);
			UnitGroupDialog unitGroupDlg = new UnitGroupDialog(Client.getMainFrame(), newGroup, false);
			unitGroupDlg.show();
			// Nothing is added if the dialog closes without changes, so the generated id is
			// dropped.
			if (unitGroupDlg.getDirty()) {
				getSandbox().addUnitGroup(newGroup, false);
				unitGroupModel.fireItemAdded();
				// A group in state 2 is removed outright from the sandbox by the delete branch
				// instead of being flagged with state 4.
				newGroup.setDBstate(2);
				onEdited(true);
			}
		}
		else if ((e.getSource() instanceof AbstractButton) && (((AbstractButton) e.getSource()).getAction() == editAction)) {
			// edit a unit group record
			UnitGroup modGroup = (UnitGroup) unitGroupList.getSelectedValue();
			if (modGroup == null)
				return;
			// Groups with internal id -20 or -10 are treated as locked: they open read-only here
			// and are refused by the delete branch.
			boolean unitGroupLocked = modGroup.getInternalId() == -20L 
									|| modGroup.getInternalId() == -10L;
			// The warning appears only when the plugin itself is editable; in read-only mode the
			// dialog simply opens read-only.
			if (unitGroupLocked && isReadOnly() == false) {	
				MessageDialog.showMessage(resourceBundle, "Default_unit_groups_may_not");
			}
			UnitGroupDialog unitGroupDlg = new UnitGroupDialog(Client.getMainFrame(), modGroup, unitGroupLocked || isReadOnly());
			unitGroupDlg.show();
			if (unitGroupDlg.getDirty() && modGroup instanceof DefaultUnitGroup) {
				// A group in state 2 or 4 keeps its state and any other group becomes 3. For
				// example, a group in state 2 edited here stays 2.
				if (((DefaultUnitGroup) modGroup).getDBstate() != 2 &&
						((DefaultUnitGroup) modGroup).getDBstate() != 4)
					((DefaultUnitGroup) modGroup).setDBstate(3);
				onEdited(true);
				unitGroupStates.put((DefaultUnitGroup)modGroup, false);
			}
		}

		else if ((e.getSource() instanceof AbstractButton) && (((AbstractButton) e.getSource()).getAction() == deleteAction)) {

			// Any tab other than the unit group tab deletes the selected grid rows.
			if (getActivePanel() != unitGroupPanel) {
				// Only allow delete when nothing in categories list is in use
				ExtIterator i = categoryModel.getProviders(categoryGrid.getSelectedRows(true), true);
				i.reset();
				boolean itemIsUsed = false;
				while (i.hasNext()) {
					itemIsUsed = m_sandbox.isReferenced(i.next());
					if (itemIsUsed) {
						break;
					}
				}
				if (!itemIsUsed) {
					i.reset();
					// True when at least one row was selected; the iterator is reset again so that
					// the second pass sees every provider.
					boolean changed = i.hasNext();

					while (i.hasNext()) {
						FieldDataProvider item = (FieldDataProvider)i.next();
						if (item != null && item instanceof CostCategory)
						{
							CostCategory costCategory = (CostCategory)item;
							// Example: a category whose state is not 2 becomes 4 and is recorded
							// as true, while one in state 2 is taken out of the sandbox's category
							// list and not recorded.
							if (costCategory.getDBstate() != 2) {
								costCategory.setDBstate(4);
								CostCategory category = (CostCategory) item;
								categoryStates.put(category, true);
							} else {
								getSandbox().getCostItemCategories().remove(costCategory);
							}
						}
					}
					if (changed) {
						// Clears the selection so that the grid no longer points at the deleted
						// rows.
						categoryGrid.setSelection(-1, -1, -1, -1); // clear selection
						onEdited(true);
					}
				} else {
					MessageDialog.showDialog(SolutionSetup.resources,
							"Can_t_delete_ref_item",
							"Ref_by_solution", 0);
				}
			} else {
				// delete the selected unit group
				UnitGroup modGroup = (UnitGroup) unitGroupList.getSelectedValue();
				// Uses the same two locked ids as the edit branch.
				if (modGroup.getInternalId() == -20L 
					|| modGroup.getInternalId() == -10L) 
				{
					MessageDialog.showMessage(resourceBundle, "You_cannot_delete");
				} else {
					boolean isUsed = m_sandbox.isReferenced(modGroup);

					if (!isUsed) {
						// Only PersistentObjects get a removal or a state change; onEdited and the
						// list notice below run in either case.
						if (modGroup instanceof PersistentObject) {
							if (((PersistentObject)modGroup).getDBstate() == 2) {
								getSandbox().getUnitGroups().remove(modGroup);
							} else {
								((PersistentObject) modGroup).setDBstate(4);
							}
						}
						onEdited(true);
						// The list model skips state 4, so a flagged group drops out of the list
						// after this notice.
						unitGroupModel.fireItemRemoved();
						unitGroupStates.put((DefaultUnitGroup)modGroup, true);
					} else {
						MessageDialog.showDialog(SolutionSetup.resources,
								"Can_t_delete_ref_item",
								"Ref_by_solution", 0);
					}
				}
			}

		}
	}

	/**
	 * Saves a GenericUnitGroup with lock 0 and state 3 through POSaver, then releases the sandbox
	 * lock that onRemove takes with the same value 2; afterwards the list is rebuilt and the
	 * changed flag cleared. Any failure is reported and skips the remaining steps.
	 */
	public void onFinish() {
		try {
			long lockToSet = 0L;
			//  Unlock record and commit it
			GenericUnitGroup identityGUnitGR = new GenericUnitGroup();
			identityGUnitGR.setInternalLock(lockToSet);
			identityGUnitGR.setDBstate(3);
			POSaver identityPOSaver = new POSaver(identityGUnitGR);
			identityPOSaver.save();
			m_sandbox.unlock(2L);

			onCreate();
			onEdited(false);
		} catch (Throwable tr) {
			ErrorProcessing.reportWithContext(tr, "Error in CostPlugin.onFinish():");
		}
	}

	public void onCreate() {
		try {

			unitGroupList.removeAll();
			// A new model replaces the old one so that the list shows the sandbox's current unit
			// groups.
			unitGroupModel = new UnitGroupListModel(getSandbox());
			unitGroupList.setModel(unitGroupModel);
			categoryGrid.setSelection(-1, -1, -1, -1);
		} catch (Throwable tr) {
			ErrorProcessing.reportWithContext(tr, "Error in CostPlugin.onCreate():");
		}
	}
	
	public void onRemove() throws Throwable {
		// The lock taken here is released in onFinish by unlock(2L).
		m_sandbox.lock(2L, 2L, 0, false);
	}
	
	public long newUnitGroupId() {
		return Client.generateId(1);
	}

	/**
	 * Both state maps are published in both commit and discard. Only the saved flag differs, and
	 * onApply also flushes the object cache before publishing.
	 */
	public void onDiscard() throws Throwable {
		getSandbox().setSaved(false);
		m_sandbox.publishChanges(CostCategory.class, categoryStates);
		m_sandbox.publishChanges(DefaultUnitGroup.class, unitGroupStates);
	}
	
	public void onApply() throws Throwable {
		// Setting the saved flag to true is what marks this as apply rather than discard for the
		// sandbox.
		getSandbox().setSaved(true);
		getSandbox().flushCache();	// flush the persistent object cache for fresh (up-to-date) data
		m_sandbox.publishChanges(CostCategory.class, categoryStates);
		m_sandbox.publishChanges(DefaultUnitGroup.class, unitGroupStates);
	}

	/**
	 * Shared by new, edit and delete; whether an action is enabled depends on its type, the active
	 * tab and the read-only flag.
	 */
	class AllCommand extends ExtActionListenerAdapter {

		public void applyEnabled(ExtAction action) {
			boolean en = true;
			// Example: on the unit group tab with nothing selected, edit, inspect and delete are
			// disabled, while new stays enabled unless the plugin is read-only.
			if (action instanceof DeleteAction || action instanceof EditAction || action instanceof InspectAction) {
				boolean selected;
				if (CostPlugin.this.getActivePanel() == unitGroupPanel) {
					selected = unitGroupList.getSelectedValue() != null;
				} else {
					selected = categoryGrid.getSelectedRows(true).length > 0;
				}
				en = en && selected;
			}
			if (action instanceof DeleteAction || action instanceof EditAction || action instanceof NewAction) {
				// InspectAction is not checked against read-only, so it stays enabled whenever
				// something is selected.
				en = en && !CostPlugin.this.isReadOnly();
			}
			action.setEnabled(en);
		}

		public void actionPerformed(ActionEvent e) {
			// Forwards the event so that the outer dispatcher can compare the source button's
			// action with the stored instances.
			CostPlugin.this.actionPerformed(e);
		}

		public Component getFocusComponent() {
			return CostPlugin.this;
		}

		public Container getContainer() {
			return CostPlugin.this;
		}

	}

	/**
	 * Event catcher for the Tab change.
	 *
	 * @param evt    event object containing information about the change.
	 */
	public void tabbedPane_stateChanged(ChangeEvent evt) {
		updateMenus();
	}
	
	/**
	 * Runs on every tab change and mode switch: the bars are installed first, then the plugin adds
	 * its own actions, and finally extra tools are added and the bars are shown.
	 */
	public void updateMenus()
	{
		setupComponent.installControls(toolBar, menuBar);
		
		// Index 1 of the menu bar is used as the edit menu and index 0 as the units menu, so the
		// menu order set by setupComponent must keep them in those positions.
		ExtJMenu editMenu = (ExtJMenu)menuBar.getComponent(1);
		editMenu.setEnabled(true);
		// The unit group tab gets new, edit and delete, and the category tab gets the clipboard
		// actions, select-all and delete. Delete appears on both tabs, and actionPerformed routes
		// it by the active tab.
		if (tabbedPane.getSelectedComponent() == unitGroupPanel) {
			toolBar.addSeparator();
			toolBar.addAction(newAction);
			toolBar.addAction(editAction);
			toolBar.addAction(deleteAction);

			ExtJMenu unitsMenu=(ExtJMenu)menuBar.getComponent(0);
			unitsMenu.insertAction(newAction, 0);

			// Edit menu
			editMenu.setEnabled(true);
			editMenu.addAction(editAction);
			editMenu.addAction(deleteAction);

		} else { // Cost Item Categories selected
			toolBar.addSeparator();
			toolBar.addAction(cutAction);
			toolBar.addAction(copyAction);
			toolBar.addAction(pasteAction);
			toolBar.addAction(deleteAction);

			editMenu.addAction(cutAction);
			editMenu.addAction(copyAction);
			editMenu.addAction(pasteAction);
			editMenu.addAction(selectAllAction);
			editMenu.addAction(deleteAction);
		}
		setupComponent.addExtraTools(toolBar);
		setupComponent.showBars(toolBar, menuBar);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
		// Only double-clicks on the unit group list are handled; the item under the pointer is
		// selected first so that the edit targets it, then the same edit flow as the edit action
		// runs.
		try {
			if (e.getSource() == unitGroupList &&
	                e.getClickCount() == 2) {
	                int index = unitGroupList.locationToIndex(e.getPoint());
	                unitGroupList.setSelectedIndex(index);
					// edit the unit
	 				UnitGroup modGroup = (UnitGroup) unitGroupList.getSelectedValue();
					boolean unitGroupLocked = modGroup.getInternalId() == -20L 
											|| modGroup.getInternalId() == -10L;
					if (unitGroupLocked && isReadOnly() == false) {
						MessageDialog.showMessage(resourceBundle, "Default_unit_groups_may_not");
					}
					UnitGroupDialog unitGroupDlg = new UnitGroupDialog(Client.getMainFrame(), modGroup, unitGroupLocked || isReadOnly());
					unitGroupDlg.show();
					if (unitGroupDlg.getDirty() && modGroup instanceof DefaultUnitGroup) {
						if (((DefaultUnitGroup) modGroup).getDBstate() != 2 &&
								((DefaultUnitGroup) modGroup).getDBstate() != 4)
							((DefaultUnitGroup) modGroup).setDBstate(3);
						onEdited(true);
						unitGroupStates.put((DefaultUnitGroup)modGroup, false);
					}
	         }
		} catch (Throwable tr) {
            // Any throwable is reported here and is not passed back into event handling.
            ErrorProcessing.reportWithContext(tr, "Exception caught in CostPlugin.mouseClicked");
		}
	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}

	public void mousePressed(MouseEvent e) {

	}

	public void mouseReleased(MouseEvent e) {

	}

	class NewAction extends ExtAction {

		public NewAction() {
			super(resourceBundle, "_New_", "Create_a_new_unit_group",
					ImageUtil.loadMenuIcon("insertbefore.png"), CostPlugin.this.setupComponent);
			setResourceKey("CostPlugNew");
			setPrimaryText("tbactionSystemNewUnitGroup");
		}
	}

	class EditAction extends ExtAction {

		public EditAction() {
			super(resourceBundle, "_Edit_", "Edit_an_existing_unit_group",
					ImageUtil.loadMenuIcon("details.png"), CostPlugin.this.setupComponent
			);
			setResourceKey("CostPlugEdit");
			setPrimaryText("tbactionSystemEditUnitGroup");
		}
	}

	class InspectAction extends ExtAction {

		public InspectAction() {
			super(resourceBundle, "_Inspect", "View_an_existing_unit_group",
					ImageUtil.loadMenuIcon("inspect.png"), CostPlugin.this.setupComponent
			);
			setResourceKey("CostPlugInspect");
			setPrimaryText("tbactionSystemInspectUnitGroup");
		}
	}

	class DeleteAction extends ExtAction {

		public DeleteAction() {
			super(resourceBundle, "_Delete", "Delete", ImageUtil
					.loadMenuIcon("delete.png"), CostPlugin.this.setupComponent
			);
			setResourceKey("CostPlugDelete");
			setPrimaryText("tbactionSystemDelete");

		}
	}

	/**
	 * Reads the sandbox on every call instead of caching, so getSize and getElementAt each walk
	 * all unit groups; groups in state 4 are not counted.
	 */
	public static class UnitGroupListModel extends AbstractListModel {
		
		public static final long serialVersionUID = 4522585285777752115L;
		private Sandbox sandbox;	

		public UnitGroupListModel(Sandbox sb) {
			super();
			sandbox = sb;
		}

		public int getSize() {
			ExtIterator i = sandbox.unitGroupIterator();
			int count = 0;
			i.reset();
			while (i.hasNext()) {
				UnitGroup unitGroup = (UnitGroup) i.next();
				if (unitGroup.getDBstate() != 4) {
					++count;
				}
			}
			return count;
		}

		/**
		 * The index counts visible groups only. Example: for groups A, B (state 4) and C, index 1
		 * returns C, and an index at or past the visible count returns null.
		 */
		public Object getElementAt(int index) {
			ExtIterator i = sandbox.unitGroupIterator();
			int count = 0;
			i.reset();
			while (i.hasNext()) {
				UnitGroup unitGroup = (UnitGroup) i.next();
				if (unitGroup.getDBstate() != 4) {
					if (count == index) {
						return unitGroup;
					}

					++count;
				}
			}

			return null;
		}

		/**
		 * Called after an add; with three visible groups the added interval is 2..2, the last row.
		 */
		public void fireItemAdded() {
			int lastRecord = getSize();
			fireIntervalAdded(this, lastRecord - 1, lastRecord - 1);
		}

		/**
		 * Uses the size after removal; with two visible groups left it reports the interval 2..2.
		 */
		public void fireItemRemoved() {

			int lastRecord = getSize();
			fireIntervalRemoved(this, lastRecord, lastRecord);
		}
	}

	/**
	 * Returns the same title for every object, whatever obj is.
	 */
	public String getTitleFor(PersistentObject obj) {
		return getTitle();
	}

	public String getTitle() {
		return resourceBundle.getString("Cost_Item_setup_data");
	}

	public void refresh() {
		repaint();
	}

	public boolean isPending() {
		return pending;
	}

	/**
	 * Clearing pending also clears both state maps, so recorded changes do not carry into the next
	 * session. updateActions sets the field directly and does not clear the maps.
	 */
	public void setPending(boolean pending) {
		this.pending = pending;
		if(!this.pending) {
			this.categoryStates.clear();
			this.unitGroupStates.clear();
		}
	}

	/**
	 * The plugin always starts read-only and in inspect mode. Grid and sandbox listeners are added
	 * here and removed in updateActions, so these two must stay paired.
	 */
	public void buildMenus() {
		updateMenus();
		onEdited(false);
		setChanged(true);
		exitEditMode();
		this.repaint();
		// The model and the plugin itself are both registered here, and updateActions removes the
		// same pair.
		categoryGrid.addGridDataListener((GridDataListener) categoryModel);
		categoryGrid.addGridDataListener((GridDataListener) this);
		getSandbox().getMessageDispatcher().addMessageListener(this); // Listen on the Sandbox for add of cost item category
		actionList.activate();
	}

	public boolean updateActions() {
		// Returns false, which keeps the plugin active, only when edit mode is on and
		// promptSaveChanges returns false; otherwise the listeners added in buildMenus are
		// detached.
		if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges()) {
			return false;
		} else {
			categoryGrid.removeGridDataListener(categoryModel);
			categoryGrid.removeGridDataListener(this);
			getSandbox().getMessageDispatcher().removeMessageListener(this); // Don't listen on the Sandbox for add of unit group
			actionList.deactivate();

			this.pending = false;

			return true;
		}
	}

	public boolean canDeactivate() {
		return updateActions();
	}

	public Component getPanel() {
		return this;
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	public void insertUpdate(DocumentEvent arg0) {
		// Any document edit marks the panel as changed; all three document callbacks do the same.
		onEdited(true);
	}
	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	public void removeUpdate(DocumentEvent arg0) {
		onEdited(true);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	public void changedUpdate(DocumentEvent arg0) {
		onEdited(true);
	}

	class CutAction extends ExtAction {

		public CutAction() {
			super(resourceBundle, "Cut", "cut_data_to_the_clipboard",
					ImageUtil.loadMenuIcon("cut.png"), null);
			setResourceKey("CostPlugDelete");
			setPrimaryText("tbactionCut");
		}
	}

	class CutCommand extends ExtActionListenerAdapter {
		/**
		 * Cut marks the panel as changed because grid content is removed; copy and select-all
		 * leave the flag alone.
		 */
		public void actionPerformed(ActionEvent actionevent) {
			CostPlugin.this.categoryGrid.cutSelection();
			CostPlugin.this.onEdited(true);
		}
		
		public void applyEnabled(ExtAction action) {
			// Clipboard commands are enabled only when the plugin is not read-only, regardless of
			// selection.
			boolean en = !CostPlugin.this.isReadOnly();
			action.setEnabled(en);
		}
		public Component getFocusComponent() {
			// Reports the grid as its focus component, while the plugin stays the container.
			return CostPlugin.this.categoryGrid;		
		}
		public Container getContainer() {
			return CostPlugin.this;
		}
	}

	class CopyAction extends ExtAction {

		public CopyAction() {
			super(resourceBundle, "Copy", "copy_data_to_the_clipboard",
					ImageUtil.loadMenuIcon("copy.png"), null);
			setResourceKey("CostPlugCopy");
			setPrimaryText("tbactionSystemCopy");
		}
	}

	class CopyCommand extends ExtActionListenerAdapter {
		public void actionPerformed(ActionEvent actionevent) {
			CostPlugin.this.categoryGrid.copySelection();
		}
		public void applyEnabled(ExtAction action) {
			boolean en = !CostPlugin.this.isReadOnly();
			action.setEnabled(en);
		}
		public Component getFocusComponent() {
			return CostPlugin.this.categoryGrid;		
		}
		public Container getContainer() {
			return CostPlugin.this;
		}
	}

	class PasteAction extends ExtAction {

		public PasteAction() {
			super(resourceBundle, "Paste", "Paste_data_from_the_clipboard",
					ImageUtil.loadMenuIcon("paste.png"), null);
			setResourceKey("CostPlugPaste");
			setPrimaryText("tbactionPaste");

		}
	}

	class PasteCommand extends ExtActionListenerAdapter {
		public void actionPerformed(ActionEvent actionevent) {
			// Passes a null flavor to the grid; the panel is marked as changed whatever the paste
			// did.
			CostPlugin.this.categoryGrid.pasteFromFlavor((DataFlavor)null);
			CostPlugin.this.onEdited(true);
		}
		public void applyEnabled(ExtAction action) {
			boolean en = !CostPlugin.this.isReadOnly();
			action.setEnabled(en);
		}
		public Component getFocusComponent() {
			return CostPlugin.this.categoryGrid;		
		}
		public Container getContainer() {
			return CostPlugin.this;
		}
	}

	class SelectAllAction extends ExtAction {

		public SelectAllAction() {
			super(resourceBundle, "Select_All", "Select_all_of_the_items",
					null, null);
			setResourceKey("CostPlugSelectAll");
		}
	}

	/**
	 * Simple command to handle the Select All Action.
	 *
	 * @see ExtActionListenerAdapter
	 */
	class SelectAllCommand extends ExtActionListenerAdapter {

		public void actionPerformed(ActionEvent e) {
			// Selects every cell of the category grid and does not touch the changed flag.
			CostPlugin.this.categoryGrid.selectAllCells();
		}

		public void applyEnabled(ExtAction action) {
			boolean en = !CostPlugin.this.isReadOnly();
			action.setEnabled(en);
		}

		public Component getFocusComponent() {
			return CostPlugin.this.categoryGrid;
		}

		public Container getContainer() {
			return CostPlugin.this;
		}
	}
	}

/*
 * Edits a working copy of an access control list in a Swing panel and writes it back to the
 * caller's list only when validateAndSave succeeds. The constructor copies the given list and the
 * manager's bundle objects, builds the General and Fields sub-panels, then initUi builds a grid of
 * entries, the action buttons, a role combo and the tabs. Grid selection drives the tri-state
 * right check boxes of GeneralPanel and the field-permission outline of FieldPanel. Flag changes
 * and removals are first offered to the AccessDialogListener objects in the node list, and any of
 * them can veto. In recipient mode the grid has two columns and there are no role combo, tabs or
 * default buttons.
 */
package com.selsaza.psnext.framework;

import com.borland.jbcl.layout.BoxLayout2;
import com.borland.jbcl.layout.VerticalFlowLayout;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldSetDialog;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.setup.LocalizableStringProvider;
import com.selsaza.psnext.setup.PermRolesSetupItem;
import com.selsaza.psnext.setup.PermRolesSetupPlugin;
import com.selsaza.psnext.setup.SetupPlugin;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellExpander;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridOutlineModel;
import com.selsaza.psnext.spreadsheet.GridRowDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.IndexerGridRowDataModel;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.DefaultOutlineListNode;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJCheckBoxListCellRenderer;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtTitledBorder;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.JTriStateCheckBox;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ListExtIterator;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.OKCancelHelpPanel;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.OutlineList;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.OutlinerIterator;
import com.selsaza.psnext.util.OverlappedIcon;
import com.selsaza.psnext.util.TextAreaDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to its own access grid for selection changes (onSelectionChanged) and to the field grid
 * of FieldPanel for data changes (onDataChanged).
 */
public class AccessPanel extends JPanel implements GridSelectionListener,
		GridDataListener {

	/**
	 * Shared by every instance and by the nested classes for labels, header texts, tooltips and
	 * message keys; it is resolved once when the class loads.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle
	.forBaseName("framework.AccessPanel");

	/**
	 * Indexed by grid column: getColumnHeaderValue returns headerInfos[i] for column i, so the
	 * order must match the cases of AccessDataGridModel.getCellValue (0 name, 1 set by, 2 role, 3
	 * rights text).
	 */
	public static final GridColHeaderInfo[] headerInfos =
	{ new GridColHeaderInfo(resourceBundle, "Name"),
	new GridColHeaderInfo(resourceBundle, "Set_By"),
	new GridColHeaderInfo(resourceBundle, "Role"),
	new GridColHeaderInfo(resourceBundle, "Access") };

	/**
	 * Used for column 0 instead of headerInfos[0], for both text and help, when the owning
	 * container is a PermRolesSetupPlugin.
	 */
	public static GridColHeaderInfo roleHeaderInfo = new GridColHeaderInfo(
			resourceBundle, "RoleName", "RoleNameTip");

	/**
	 * Headers of the three FieldAccessGrid columns: label, read flag and write flag, in the order
	 * MyDataModel.getCellValue serves them.
	 */
	public static final GridColHeaderInfo[] fieldHeaderInfos =
	{ new GridColHeaderInfo(resourceBundle, "FieldGrid_Name"),
	new GridColHeaderInfo(resourceBundle, "Read"),
	new GridColHeaderInfo(resourceBundle, "Write") };

	/**
	 * Only direct child of this panel; it holds the optional name panel at NORTH and contentPanel
	 * at CENTER.
	 */
	public JPanel outerPanel = new JPanel();
	/**
	 * A panel for editing the name of this access list.
	 */
	public JPanel namePanel = new JPanel();

	public ExtJLabel nameLabel = new ExtJLabel();

	public ExtJTextField nameField = new ExtJTextField();

	/**
	 * Stacks gridHolder (row 0), the show-implicit check box (row 1) and, in permission mode, the
	 * role label and combo (row 2) and the tabbed pane (row 3).
	 */
	public JPanel contentPanel = new JPanel();

	public JPanel blankPanel = new JPanel();

	/**
	 * Holds the ACL label, the access grid and the button column, placed by gridBagLayout in
	 * initUi.
	 */
	public JPanel gridHolder = new JPanel();

	public BorderLayout borderLayout = new BorderLayout();
	public Border emptyBorder;

	public BoxLayout2 boxLayout = new BoxLayout2();

	/**
	 * Stacks the action buttons vertically with no horizontal gap and 2 pixels between buttons.
	 */
	public VerticalFlowLayout buttonLayout = new VerticalFlowLayout();
	public JPanel buttonPanel = new JPanel();

	public ExtJLabel aclLabel = new ExtJLabel();
	/**
	 * Created in initUi, which runs after GeneralPanel and FieldPanel are constructed; that is why
	 * FieldPanel checks this field for null.
	 */
	public AccessGrid grid;

	/**
	 * Reads every row directly from accessList, so the grid has no row data of its own to keep in
	 * step.
	 */
	public AccessDataGridModel gridModel;

	/**
	 * The two default buttons are added only when canSetDefault is set, and updateButtons hides
	 * them otherwise.
	 */
	public ExtJButton setToDefaultButton = new ExtJButton();
	public ExtJButton addButton = new ExtJButton();
	public ExtJButton addExternalButton = new ExtJButton();
	public ExtJButton removeButton = new ExtJButton();
	public ExtJButton clearAllButton = new ExtJButton();
	public ExtJButton saveAsDefaultButton = new ExtJButton();

	public ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();

	public ExtJCheckBox showImplicitCheckBox = new ExtJCheckBox();

	/**
	 * Main client frame, used as the parent of the add-access and external-email dialogs.
	 */
	public Frame ownerFrame;

	/**
	 * Number of grid columns; 2 in recipient mode.
	 */
	public int columnCount = 4;
	/**
	 * The number of rows in the grid.
	 */
	public int rowCount = 1;
	/**
	 * Whether this panel is read-only.
	 */
	public boolean readOnly = false;
	/**
	 * Whether implicit users are being shown.
	 */
	private boolean showImplicit = false;
	/**
	 * The type of bundle being targeted, such as "AccessProjectBundle."
	 */
	private String bundleName;

	public ArrayList itemList = new ArrayList();
	/**
	 * AccessBundleObjects, indexed by key.
	 */
	public Hashtable bundleObjects = new Hashtable();

	/**
	 * Layout string taken from the manager and passed to AccessItem.capitalizeMarked to build the
	 * text of the rights column.
	 */
	public String ownerType;

	/**
	 * Rights bits reported by the manager; matchesRole lets an item holding fullRights match a
	 * role whose flags equal this value.
	 */
	public long lowestRights = 0L;

	/**
	 * Raised to lowestRights in loadFromManager whenever the manager's bits exceed it, so after
	 * loading it is never below lowestRights.
	 */
	public long fullRights = 65535L;

	/**
	 * The names which must stay unique; null if the name is not edited.
	 */
	private NamedItemList nameList;
	/**
	 * A local copy of the original access list, which will be edited and then
	 * copied into 'originalList' by 'validateAndSave()'.
	 */
	public AccessControlList accessList = new AccessControlList();
	/**
	 * The original acl which was passed into the panel; it will be updated when
	 * 'validateAndSave()' is called.
	 */
	public AccessControlList originalList;

	/**
	 * Listeners asked before a flag, role or removal is applied to an item; created lazily by
	 * getNodeList, so callers should go through that method.
	 */
	private LinkedNodeList nodeList;

	/**
	 * Set only from the constructor; read by isChanged and handed to AddAccessDialog.
	 */
	private boolean changed;
	/**
	 * When false, validateBeforeSave rejects an empty list and updateButtons disables the OK
	 * button of an AccessDialog owner while the list is empty.
	 */
	private boolean allowEmpty;
	/** Whether the default buttons should be shown at all. */
	public boolean canSetDefault;

	/**
	 * If true, operate in permission mode, in which many more fields and
	 * options are shown. If false, operate in 'recipient mode,' for specifying
	 * email recipients of notifications. In the latter mode, many fields are not
	 * shown or available.
	 */
	public boolean permissionMode = true;
	/**
	 * Whether roles are defined for the bundle.
	 */
	private boolean hasRoles = false;
	/**
	 * If true, no field panel is created.
	 */
	private boolean noFieldPanel = false;

	/**
	 * Passed through unchanged to AddAccessDialog.
	 */
	private int accessMode;

	/**
	 * Created only in permission mode; index 0 is the blank role inserted in initUi, which
	 * syncRoleCombo selects when the selected rows share no role.
	 */
	private PopupMenuComboBox rolePopup;
	private ExtJLabel roleLabel = new ExtJLabel();

	public PermRolesSetupItem permRoles;
	public FieldDataProvider dataProvider;
	/**
	 * Chooses field providers and system-type handling; loadFromManager replaces it with the
	 * manager's kind when reloadType is true.
	 */
	public int objectType;

	/**
	 * True while syncRoleCombo sets the combo, so the resulting onRoleSelected call copies the
	 * role without asking the listeners.
	 */
	private boolean updatingRole = false;
	/**
	 * True while resetState selects every row, so onSelectionChanged ignores the selection events
	 * this produces.
	 */
	private boolean updatingGrid = false;

	/**
	 * Built from this object's class string plus a mode suffix: in permission mode the object type
	 * is appended after "ACL" (type 2 gives "...ACL2"), while every recipient-mode panel shares
	 * the "EMAIL" suffix.
	 */
	private String cacheKey;

	/**
	 * The container which holds this panel.
	 */
	public Container owner;

	/** Tabs for the general and the field permissions. */
	public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();

	/**
	 * Built in the constructor before initUi, because updateButtons, called at the end of initUi,
	 * calls its refreshChecks.
	 */
	public GeneralPanel generalPanel;
	/**
	 * Stays null when noFieldPanel is set, so every use of it checks for null first.
	 */
	public FieldPanel fieldPanel;

	/** The currently selected tab. */
	private int currentTab = 0;

	/**
	 * Rows selected at the last handled selection event; it is handed to validateCurrentTab on the
	 * next event and cleared whenever the list is replaced or reset.
	 */
	private int[] previousSelection = null;

	/**
	 * Convenience form for callers without a data provider or name list: uses access mode 1,
	 * allows an empty list and does not suppress the field panel.
	 */
	public AccessPanel(Container container, AccessControlList acl,
			AccessControlManager acm, boolean readOnly, boolean changed,
			boolean canSetDefault, int objectType, boolean permissionMode) {

		this(container, acl, acm, readOnly, false, // acl not changed upon entry
				1, true,// allow empty acl
				canSetDefault, null,// data provider
				objectType, null,// name list
				permissionMode, false);// do not suppress field panel
	}

	/**
	 * The order of steps matters: the working copy and the manager's bundle objects must be loaded
	 * before the sub-panels and initUi, because GeneralPanel builds one check box per bundle
	 * object and initUi looks up roles by bundleName. Field items are resolved only after the UI
	 * exists.
	 */
	public AccessPanel(Container container, AccessControlList acl,
			AccessControlManager acm, boolean readOnly, boolean changed,
			int accessMode, boolean allowEmpty, boolean canSetDefault,
			FieldDataProvider dp, int objectType, NamedItemList nameList,
			boolean permissionMode, boolean suppressFields) {
		setName("panelAccess");
		this.dataProvider = dp;
		this.objectType = objectType;
		this.nameList = nameList;

		this.permissionMode = permissionMode;
		// Without a manager, or for system types, fields are suppressed.
		this.noFieldPanel = suppressFields;
		if (acm == null || isSystemType(objectType)) {
			this.noFieldPanel = true;
		}

		// Example: permission mode with objectType 2 yields the class string followed by "ACL2".
		if (permissionMode) {
			this.cacheKey = this.getClass().toString() + "ACL"
			+ Integer.toString(objectType);
		} else {
			this.cacheKey = this.getClass().toString() + "EMAIL";
		}

		this.originalList = acl;
		setChanged(changed);
		this.accessMode = accessMode;
		this.allowEmpty = allowEmpty;
		this.canSetDefault = canSetDefault;

		// An empty incoming list is not copied, which leaves the fresh empty working list; the
		// caller's list itself is only written by validateAndSave.
		if (acl != null && !acl.isEmpty()) {
			this.accessList.copyFrom(acl);
		}
		// Only permission mode loads the manager's bundle objects and rights; in recipient mode
		// bundleObjects stays empty and GeneralPanel builds no check boxes.
		if (permissionMode == true) {
			loadFromManager(acm, false);
		} else {
			// If not in permission mode, defaults don't matter.
			this.canSetDefault = false;
			this.columnCount = 2;
		}

		this.owner = container;
		this.ownerFrame = Client.getMainFrame();
		this.readOnly = readOnly;
		// Discards any listener list; getNodeList creates an empty one on first use.
		setNodeList((LinkedNodeList) null);

		// A failure to load the roles is reported and construction carries on.
		try {
			permRoles = PermRolesSetupItem.loadRemoteFiltered(Util.getSandbox(),
					false);
		} catch (Throwable e) {
			ErrorProcessing.report(e);
		}

		this.generalPanel = new GeneralPanel(this);
		if (!this.noFieldPanel) {
			this.fieldPanel = new FieldPanel(this);
		}
		// A failure while building the UI is reported rather than thrown to the caller.
		try {
			initUi();
		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e,
			"Initialization error in AccessDialog");
		}
		// Resolution and sandbox binding act on the working copy, after the grid and panels exist.
		accessList
		.resolveFieldItems(objectType, dp, Util.getSandbox());
		accessList.bindSandbox(Util.getSandbox());
	}

	/**
	 * Returns true for object types which have no field permissions.
	 */
	public static boolean isSystemType(int objectType) {
		// Exactly the kinds -1, 0 and 7 count as system types; for them the constructor suppresses
		// the field panel and updateButtons removes the Fields tab.
		return objectType == -1
		|| objectType == 0
		|| objectType == 7;
	}

	/**
	 * Copies the bundle objects, bundle name, owner type and rights of the
	 * given manager.
	 */
	public void loadFromManager(AccessControlManager acm, boolean reloadType) {
		// A fresh Hashtable is filled with new AccessBundleObject instances built from the
		// manager's, so assigning checkBox later in GeneralPanel changes this panel's objects, not
		// the manager's.
		this.bundleObjects = new Hashtable();

		Enumeration en;
		String s;
		AccessBundleObject obj1;
		AccessBundleObject obj2;

		en = acm.bundleObjects.keys();
		while (en.hasMoreElements()) {
			s = (String) en.nextElement();
			obj1 = (AccessBundleObject) acm.bundleObjects.get(s);
			obj2 = new AccessBundleObject(obj1);
			this.bundleObjects.put(s, obj2);
		}

		this.bundleName = acm.getBundleName();

		// The manager's bundle name is overridden when the data provider belongs to a
		// special-version project: a Project switches to AccessPooBundle and a Task to
		// AccessPooWPBundle. The name then drives role lookup, default lists and restriction
		// tooltips.
		if (this.dataProvider != null && this.dataProvider instanceof Project
				&& ((Project) this.dataProvider).isSpecialVersion() == true) {
			this.bundleName = "AccessPooBundle";
		}
		if (this.dataProvider != null && this.dataProvider instanceof Task
				&& ((Task) this.dataProvider).getProject().isSpecialVersion()) {
			this.bundleName = "AccessPooWPBundle";
		}

		this.ownerType = acm.getLayout();

		// Example: if the manager reports bits above 65535, fullRights takes that same value so
		// matchesRole still has a consistent full-rights value.
		this.lowestRights = acm.getRightsBits();
		if (this.lowestRights > this.fullRights) {
			this.fullRights = this.lowestRights;
		}

		if (reloadType) {
			this.objectType = acm.getKind();
		}
	}

	/**
	 * Must run after loadFromManager and after both sub-panels exist; it ends with updateButtons,
	 * which touches the grid, generalPanel and rolePopup.
	 */
	public void initUi() throws Exception {
		this.nameField.setName("tfName");

		this.setLayout(this.boxLayout);

		if (this.permissionMode) {
			// Tested before the blank entry is inserted below, so hasRoles is true only when the
			// setup item lists at least one role for this bundle.
			if (this.permRoles.getItemsByBundle(this.bundleName) != null
					&& this.permRoles.getItemsByBundle(this.bundleName).size() > 0) {
				this.hasRoles = true;
			}

			// add the blank entry which shows when no role matches
			List roles = this.permRoles.getItemsByBundle(this.bundleName);
			if (roles == null) {
				roles = new ArrayList();
			}
			// The blank role with flags 0 sits at index 0; onRoleSelected ignores it because its
			// name is empty, and findRole returns a blank-named role only when no other role
			// matches.
			roles.add(0, new PermRolesSetupItem.RoleItem("", 0L,
					this.bundleName));
			this.rolePopup = new PopupMenuComboBox(roles.toArray());

			// The combo is fixed at 200 pixels wide while keeping its own minimum height.
			this.rolePopup.setPreferredSize(new Dimension(200, this.rolePopup
					.getMinimumSize().height));
			this.rolePopup.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AccessPanel.this.onRoleSelected(e);
				}
			});
			this.rolePopup.setName("cbPermissionRole");

			this.roleLabel.setBundleText(resourceBundle, "Permission_Role_");
			this.roleLabel.setLabelFor(this.rolePopup);
		}

		this.add(this.outerPanel, null);

		this.emptyBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
		this.outerPanel.setBorder(this.emptyBorder);
		this.borderLayout.setVgap(12);
		this.borderLayout.setHgap(12);

		this.outerPanel.setLayout(this.borderLayout);

		if (this.permissionMode) {
			this.aclLabel.setBundleText(resourceBundle, "Access_Control_List");
			this.aclLabel.setVerticalAlignment(ExtJLabel.TOP);
		} else {
			this.aclLabel.setText("");
		}

		// The model has no state of its own and reads accessList on each call, so grid rows mirror
		// the working copy.
		this.gridModel = new AccessDataGridModel();

		this.grid = new AccessGrid(this.gridModel);
		if (this.permissionMode) {
			this.aclLabel.setLabelFor(this.grid);
		}
		this.grid.setGridName("gridAccess");
		// Selection changes reach onSelectionChanged, which refreshes buttons, check boxes and the
		// active tab.
		this.grid.addSelectionListener((GridSelectionListener) this);
		this.grid.setResizeMode(15);
		this.grid.setColumnCount(this.columnCount);

		// The default renderer is replaced here, and AccessGrid.getCellRenderer also returns its
		// own AccessRenderer for every cell.
		this.grid.clearRenderer(Object.class);
		this.grid.setDefaultRenderer(Object.class, new AccessRenderer());

		this.grid.setVisibleColumnCount(this.columnCount);
		this.grid.setRowHeaderVisible(false);
		this.grid.setGridLinesVisible(false);
		this.grid.setSelectionMode(1, true, true);
		this.grid.applySettings();
		this.grid
		.getColumnModel()
		.setColumnWidth(-1,
				0);
		// Column widths depend on the mode.
		if (this.permissionMode) {
			this.grid
			.getColumnModel()
			.setColumnWidth(
					0,
					Util.getCharSize(25, 1).width);
		} else {
			// Only two columns are visible in recipient mode, so the name column gets the larger
			// getCharSize width (50 instead of 25).
			this.grid
			.getColumnModel()
			.setColumnWidth(
					0,
					Util.getCharSize(50, 1).width);
		}
		// Widths of columns 2 and 3 are set in both modes; setVisibleColumnCount above limits what
		// is actually shown.
		this.grid
		.getColumnModel()
		.setColumnWidth(
				1,
				Util.getCharSize(20, 1).width);
		this.grid
		.getColumnModel()
		.setColumnWidth(
				2,
				Util.getCharSize(10, 1).width);
		this.grid
		.getColumnModel()
		.setColumnWidth(
				3,
				Util.getCharSize(20, 1).width);
		this.grid
		.setHeaderStyle(2);

		this.showImplicitCheckBox
		.setTextFromBundle(resourceBundle, "Show_implicit_user_access");
		this.showImplicitCheckBox.setName("chkShowImplicitPermissions");
		this.showImplicitCheckBox
		.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.onShowImplicit(e);
			}
		});

		// The name row exists only when a name list was supplied; originalList must then implement
		// LocalizableStringProvider here and MutableNamedItem in validateAndSave, as the casts
		// require.
		if (this.nameList != null) {
			this.namePanel.setLayout(new BorderLayout(6, 6));
			this.nameLabel.setBundleText(resourceBundle, "Name_");
			this.nameLabel.setLabelFor(this.nameField);

			this.nameField
			.setLocalizedText(((LocalizableStringProvider) this.originalList)
					.getLocalizableString());
			this.nameField.setEnabled(!this.readOnly);

			this.namePanel.add(this.nameLabel, BorderLayout.WEST);
			this.namePanel.add(this.nameField, BorderLayout.CENTER);
		}

		// make 'gridHolder' into a layout with ACL label on top,
		// ACL grid below it, and buttons on the right.
		this.gridHolder.setLayout(this.gridBagLayout);
		this.gridHolder.add(this.aclLabel, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.gridHolder.add(this.grid, new GridBagConstraints(0, 1, 1, 1, 1.0,
				1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(2, 0, 0, 0), 0, 0));
		// The button column stretches vertically next to the grid (weighty 1.0) but does not take
		// extra width (weightx 0).
		this.gridHolder.add(this.buttonPanel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 1.0, GridBagConstraints.NORTHEAST,
				GridBagConstraints.BOTH, new Insets(2, 12, 0, 0), 0, 0));

		this.contentPanel.setLayout(this.gridBagLayout);
		// The grid holder spans two columns so that the role label and combo of row 2 line up
		// beneath it.
		this.contentPanel.add(this.gridHolder, new GridBagConstraints(0, 0, 2,
				1, 1.0, 0.5, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 12), 0, 0));
		this.contentPanel.add(this.showImplicitCheckBox,
				new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(6, 0, 6, 0), 0, 0));

		// Only permission mode gets the role row and the General/Fields tabs; in recipient mode
		// contentPanel holds just the grid area and the check box.
		if (this.permissionMode) {
			this.tabbedPane.setName("tbpAccessPanel");
			this.tabbedPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
					0));
			this.tabbedPane.appendBundleTab(
					resourceBundle, "General",
					this.generalPanel);
			if (this.fieldPanel != null) {
				this.tabbedPane.appendBundleTab(
						resourceBundle, "Fields",
						this.fieldPanel);
			}
			this.contentPanel.add(this.roleLabel, new GridBagConstraints(0, 2,
					1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			this.contentPanel.add(this.rolePopup, new GridBagConstraints(1, 2,
					1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));

			this.contentPanel.add(this.tabbedPane, new GridBagConstraints(0, 3,
					3, 1, 1.0, 0.5, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(4, 0, 2, 0), 0, 0));

			this.tabbedPane.setName("tbpAccessPanel");
			// Switching tabs goes through onTabChanged, which validates the outgoing tab; if
			// validation fails, currentTab keeps its old value.
			this.tabbedPane
			.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int tabIndex = AccessPanel.this.tabbedPane
					.getSelectedIndex();
					AccessPanel.this.onTabChanged(tabIndex);

				}
			});
		}

		this.setToDefaultButton.setMargin(new Insets(2, 5, 2, 5));
		this.setToDefaultButton.setBundleText(resourceBundle, "Set_to_default");
		this.setToDefaultButton.setName("bSetToDefault");
		this.setToDefaultButton
		.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.onSetToDefault(e);
			}
		});
		this.addButton.setBundleText(resourceBundle, "Add_");
		this.addButton.setName("bAdd");
		this.addButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.onAddAccess(e);
			}
		});

		this.addExternalButton.setBundleText(resourceBundle, "Add_External");
		this.addExternalButton.setName("bAddExt");
		this.addExternalButton
		.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.onAddExternal(e);
			}
		});

		this.removeButton.setBundleText(resourceBundle, "Remove");
		this.removeButton.setName("bRemove");
		this.removeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.onRemove(e);
			}
		});
		this.clearAllButton.setBundleText(resourceBundle, "Clear_all");
		this.clearAllButton.setName("bClearAll");
		this.clearAllButton
		.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.onClearAll(e);
			}
		});
		this.saveAsDefaultButton.setBundleText(resourceBundle, "Save_as_Default");
		this.saveAsDefaultButton.setName("bSaveAsDefault");
		this.saveAsDefaultButton
		.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AccessPanel.this.onSaveAsDefault(e);
			}
		});

		this.buttonLayout.setHgap(0);
		this.buttonLayout.setVgap(2);
		this.buttonPanel.setLayout(this.buttonLayout);

		// Default buttons bracket the others: Set to default first and Save as default last, both
		// only when canSetDefault.
		if (this.canSetDefault) {
			this.buttonPanel.add(this.setToDefaultButton, null);
		}

		this.buttonPanel.add(this.addButton, null);
		// The external email button exists only in recipient mode with object type -1, the same
		// case in which column 0 shows display names.
		if (this.permissionMode == false && this.objectType == -1) {
			this.buttonPanel.add(this.addExternalButton, null);
		}
		this.buttonPanel.add(this.removeButton, null);
		this.buttonPanel.add(this.clearAllButton, null);
		if (this.canSetDefault) {
			this.buttonPanel.add(this.saveAsDefaultButton, null);
		}
		if (this.nameList != null) {
			this.outerPanel.add(this.namePanel, BorderLayout.NORTH);
		}
		this.outerPanel.add(this.contentPanel, BorderLayout.CENTER);
		// updateButtons below sets these again from readOnly, so this is only a first state.
		if (this.readOnly) {
			this.addButton.setEnabled(false);
			this.addExternalButton.setEnabled(false);
		} else {
			this.addButton.setEnabled(true);
			this.addExternalButton.setEnabled(true);
		}
		// Sets every enabled state, the role combo and the General check boxes before the panel is
		// first shown.
		updateButtons();
	}

	/**
	 * Activates the newly-chosen tab.
	 */
	public void onTabChanged(int newTab) {
		// Selecting the tab that is already current does nothing, so no validation runs.
		if (this.currentTab != newTab) {
			setCurrentTab(newTab);
		}
	}

	/**
	 * Tab 0 is the General tab and tab 1 the Fields tab, in the order initUi appends them; tab 1
	 * without a field panel does nothing.
	 */
	public void refreshCurrentTab() {
		if (this.currentTab == 0) {
			this.generalPanel.clearState();
		} else if (this.currentTab == 1 && this.fieldPanel != null) {
			this.fieldPanel.refreshSelection();
		}
	}

	/**
	 * The outgoing tab is validated with the rows still selected; only when it passes does
	 * currentTab change and the new tab refresh. Both validateTab methods shown return true, so
	 * the switch currently always happens.
	 */
	public void setCurrentTab(int newTab) {
		int[] selectedRows = this.grid.getSelectedRows(true);
		if (validateCurrentTab(selectedRows)) {
			this.currentTab = newTab;
			refreshCurrentTab();
		}
	}

	/**
	 * Validates the current tab before the user leaves it. The tab switch is
	 * aborted when this returns false.
	 */
	public boolean validateCurrentTab(int[] selectedRows) {
		// The selectedRows argument is not consulted by either tab's validation; any other tab
		// index, or tab 1 without a field panel, passes.
		if (this.currentTab == 0) {
			return this.generalPanel.validateTab();
		}
		if (this.currentTab == 1 && this.fieldPanel != null) {
			return this.fieldPanel.validateTab();
		}
		return true;
	}

	/**
	 * Returns whether the list has been modified.
	 */
	public boolean isChanged() {
		return this.changed;
	}

	/**
	 * Sets whether the list has been modified.
	 */
	private void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * Sets the list of listeners notified about item changes.
	 */
	public void setNodeList(LinkedNodeList nodeList) {
		this.nodeList = nodeList;
	}

	/**
	 * Returns the listener list, creating it if needed.
	 */
	public LinkedNodeList getNodeList() {
		if (this.nodeList == null) {
			this.setNodeList(new LinkedNodeList());
		}

		return this.nodeList;
	}

	/**
	 * Callers walk this iterator to ask each AccessDialogListener before changing or removing an
	 * item.
	 */
	public ExtIterator getListenerIterator() {
		return this.getNodeList().extIterator();
	}

	public AccessControlList getAccessList() {
		return this.accessList;
	}

	/**
	 * Returns the bundle name associated with our data.
	 */
	public String getBundleName() {
		return this.bundleName;
	}

	/**
	 * Update all portions of the display.
	 */
	public void refreshAll() {
		// rowCount is refreshed here and is also recomputed by AccessDataGridModel.getNumRows each
		// time the grid asks.
		this.rowCount = this.accessList.size();
		this.grid.repaint();
		updateButtons();
		this.generalPanel.repaint();
		if (this.fieldPanel != null) {
			this.fieldPanel.repaint();
		}
	}

	/**
	 * Sets whether this panel is read-only.
	 */
	public void setReadOnly(boolean readOnly) {
		// Refreshes only when the state actually flips, so repeated calls with the same value do
		// no work.
		boolean reset = this.readOnly != readOnly;

		this.readOnly = readOnly;
		if (reset) {
			refreshAll();
		}
	}

	/**
	 * Replaces the edited list with a copy of the given one. An empty or null
	 * list clears the panel.
	 */
	public void setAccessList(AccessControlList newList, boolean readOnly) {
		// The outgoing tab is validated only if the panel was editable, before originalList is
		// swapped; its result does not stop the replacement. After a non-empty copy the first row
		// is selected so the check boxes and field tab show that entry.
		if (!this.readOnly) {
			int[] selectedRows = this.grid.getSelectedRows(true);
			validateCurrentTab(selectedRows);
		}
		this.originalList = newList;
		this.readOnly = readOnly;
		this.previousSelection = null; // no valid previous selection.

		// An empty or null list goes through resetState, which selects and removes every row of
		// the working copy.
		if (newList == null || newList.isEmpty()) {
			resetToOriginal();
		} else {
			this.accessList.copyFrom(newList);
			// Sandbox defaults are resolved before field items, in the same order onSetToDefault
			// uses.
			this.accessList.resolveDefaultSandbox();
			accessList.resolveFieldItems(this.objectType, this.dataProvider,
					Util.getSandbox());
			accessList.bindSandbox(Util.getSandbox());

			this.grid.selectRows(new int[] { 0 });
			this.refreshAll();
		}
		refreshCurrentTab();

	}

	/**
	 * Removes all entries, keeping the current read-only state.
	 */
	public void resetToOriginal() {
		resetState(this.readOnly);
	}

	/**
	 * Selects and removes all entries and hides implicit users.
	 */
	public void resetState(boolean readOnlyState) {
		// Removal goes through removeSelected, so each listener can veto the removal of a row and
		// vetoed rows stay. showImplicit is cleared before removal so pending rows are removed
		// like the rest instead of being confirmed one by one.
		this.readOnly = readOnlyState;
		this.previousSelection = null; // no valid previous selection.

		// updatingGrid keeps onSelectionChanged quiet while every row is selected and removed; it
		// is cleared before refreshAll.
		this.updatingGrid = true;
		this.grid.selectAllRows();
		this.showImplicit = false;

		this.removeSelected();

		this.showImplicitCheckBox.setSelected(false);
		this.updatingGrid = false;

		this.refreshAll();
	}

	/**
	 * Updates the enabled state of the buttons and controls, depending on
	 * whether rows are selected and whether the panel is read-only.
	 */
	public void updateButtons() {
		// canReset means the panel is editable and canRemove additionally needs a selection.
		// Example: read-only with rows selected gives canReset false, so Add, Remove and Clear all
		// are disabled and the grid too; editable with an empty list and allowEmpty false disables
		// the OK button.
		boolean canReset = true; // enabled by default.
		boolean canRemove = false;
		boolean hasSelection = false;
		boolean isEmpty = true;
		boolean hasChecks = false;
		if (!this.accessList.isEmpty()) {
			isEmpty = false;
			hasChecks = this.accessList.canShowImplicit();
		}

		if (this.readOnly) {
			canReset = false;
		}

		int[] selectedRows = this.grid.getSelectedRows(true);
		if (selectedRows.length > 0) {
			hasSelection = true;
		}

		if (hasSelection && canReset) {
			canRemove = true;
		}

		if (this.canSetDefault) {
			// Client.hasDefaultAcl decides whether the save button reads Reset Default and whether
			// Set to default may be used.
			if (Client.hasDefaultAcl(this.bundleName)) {
				this.saveAsDefaultButton.setBundleText(resourceBundle,
						"Reset_Default");
				this.setToDefaultButton.setEnabled(canReset);

			} else {
				this.saveAsDefaultButton.setBundleText(resourceBundle,
						"Save_as_Default");
				this.setToDefaultButton.setEnabled(false);
			}
		} else {
			this.setToDefaultButton.setVisible(false);
			this.saveAsDefaultButton.setVisible(false);
		}
		// Without items able to show implicit users, showImplicit is forced off and the check box
		// is disabled further down.
		if (!hasChecks) {
			this.showImplicit = false;
		}
		this.addButton.setEnabled(canReset);
		this.addExternalButton.setEnabled(canReset);

		this.removeButton.setEnabled(canRemove);
		this.clearAllButton.setEnabled(canReset && !isEmpty);

		// Example: editable, empty list, allowEmpty true gives true; read-only always gives false.
		boolean okEnabled = (canReset && !isEmpty) || (canReset && this.allowEmpty);

		if (this.owner != null && this.owner instanceof AccessDialog) {
			((AccessDialog) this.owner).setOkEnabled(okEnabled);
		}

		this.aclLabel.setEnabled(canReset);
		this.grid.setEnabled(canReset);
		this.showImplicitCheckBox.setEnabled(hasChecks);

		// Role controls need an editable panel, a selection and at least one real role;
		// syncRoleCombo first sets the combo to the selection's common role.
		if (this.permissionMode == true) {
			this.roleLabel.setEnabled(canRemove && this.hasRoles);
			syncRoleCombo();
			if (this.rolePopup != null) {
				this.rolePopup.setEnabled(canRemove && this.hasRoles);
			}
		}

		// refreshChecks rebuilds every General check box on each call and then loads the
		// selection's states.
		this.generalPanel.refreshChecks(canRemove, hasSelection);

		// The Fields tab is added or removed to follow objectType, which loadFromManager can
		// change; the tab pane's component count serves as its tab count.
		if (this.fieldPanel != null) {
			if (isSystemType(this.objectType)) {
				// No field permissions for system types
				if (this.tabbedPane.getComponentCount() > 1) {
					this.tabbedPane.remove(this.fieldPanel);
				}
			} else {
				if (this.tabbedPane.getComponentCount() < 2) {
					this.tabbedPane.appendBundleTab(
							resourceBundle, "Fields",
							this.fieldPanel);
				}
			}
			this.fieldPanel.setAccessType(this.objectType);
		}

	}// updateButtons

	/**
	 * Adds the implicit user items to the list.
	 * @return whether any changes were made
	 */
	private boolean applyAcl() {
		// Called when implicit users are turned on, and again after edits while they are shown.
		return this.accessList.addImplicitItems(Util.getSandbox());
	}

	/**
	 * Resolves the field items; while implicit users are shown, they are
	 * removed and added again first.
	 * @return whether any changes were made
	 */
	private boolean saveChanges() {
		// While implicit users are shown, their items are removed, field items are resolved on the
		// list without them, and the implicit items are added again. The result ORs the removal
		// and the re-adding, so true means either step changed the list.
		boolean changed = false;

		if (this.showImplicit) {
			changed = hasChanges();
			accessList
			.resolveFieldItems(this.objectType, this.dataProvider, Util.getSandbox());
			changed |= applyAcl();
		} else {
			accessList
			.resolveFieldItems(this.objectType, this.dataProvider, Util.getSandbox());
		}
		return changed;
	}

	/**
	 * Removes the implicit user items from the list.
	 * @return whether any changes were made
	 */
	private boolean hasChanges() {
		// Used both to hide implicit users and to learn whether any were present.
		boolean needWrite = this.accessList.removeImplicitItems();
		return needWrite;
	}

	/**
	 * Saves the current display only if implicit users are being shown.
	 */
	private void saveIfImplicit() {
		if (this.showImplicit) {
			this.saveChanges();
		}
	}

	/**
	 * Sets the given flag bit on each currently-selected item, if all
	 * listeners agree.
	 * @param cell
	 *            the check box to set back to the previous state on refusal
	 * @param i
	 *            the bit index to be affected
	 * @param newState
	 *            the new value of the bit
	 * @return true if no listener refused the change
	 */
	private boolean applyToSelected(JTriStateCheckBox cell, int i,
			boolean newState) {
		ExtIterator enumListeners;
		AccessDialogListener listener;
		AccessItem ai;

		boolean couldSet = true;
		boolean isChanged = false;

		int[] selectedRows = this.grid.getSelectedRows(true);
		// Walks the selection from the last row to the first, asking the listeners first. Once one
		// listener refuses, no row gets the bit, and the check box is put back to the opposite of
		// newState.
		for (int j = selectedRows.length - 1; j > -1 && couldSet; j--) {
			ai = (AccessItem) this.accessList.get(selectedRows[j]);
			enumListeners = this.getListenerIterator();
			while (enumListeners.hasNext()) {
				listener = (AccessDialogListener) enumListeners.next();
				if (listener.onItemChanged(this, ai, i, newState) == false) {
					couldSet = false;
					cell.setChecked(!newState);
					break;
				}
			}
		}
		// Bits are written only after every selected row passed every listener, so a single veto
		// leaves all rows unchanged.
		if (couldSet) {
			for (int j = selectedRows.length - 1; j > -1; j--) {
				((AccessItem) this.accessList.get(selectedRows[j])).setFlag(i, newState);
				isChanged = true;
			}
		}

		// With implicit users shown, their items are rebuilt so they reflect the new bits.
		if (isChanged == true) {
			saveIfImplicit();
		}

		return couldSet;
	}

	/**
	 * If a bundle item's checkbox is clicked, apply at once to all selected
	 * entries in the list.
	 */
	public void onBundleToggled(ActionEvent ae) {
		// The action command is the bundle object's key, set in GeneralPanel.buildCheckBoxes, and
		// the bit changed is that object's rightIndex.
		String key = ae.getActionCommand();
		AccessBundleObject obj1;
		AccessBundleObject obj2;
		String s;

		obj1 = (AccessBundleObject) this.bundleObjects.get(key);
		int i = obj1.rightIndex;

		boolean newState = false;
		if (obj1.checkBox.isSelected() == true) {
			newState = true;
		}

		// A vetoed change stops here, before any dependent right is touched.
		if (!applyToSelected(obj1.checkBox, i, newState)) {
			return;
		}

		// Turn on required bits
		if (newState == true && obj1.grantedBy != null) {
			// Example: turning on right A whose grantedBy holds key B also turns B on for the
			// selected rows when B's box is unchecked. Only one level is followed, since B's own
			// grantedBy is not visited.
			for (int k = 0; k < obj1.grantedBy.length; k++) {
				s = obj1.grantedBy[k];
				obj2 = (AccessBundleObject) this.bundleObjects.get(s);
				if (obj2 != null && obj2.checkBox.isSelected() == false) {
					applyToSelected(obj2.checkBox, obj2.rightIndex,
							true);
					obj2.checkBox.setSelected(true);
				}
			}
		}

		// Turn off dependent bits
		if (newState == false && obj1.grants != null) {
			// Likewise turning A off turns off every right listed in A.grants whose box is
			// checked, again only one level deep.
			for (int k = 0; k < obj1.grants.length; k++) {
				s = obj1.grants[k];
				obj2 = (AccessBundleObject) this.bundleObjects.get(s);
				if (obj2 != null && obj2.checkBox.isSelected() == true) {
					applyToSelected(obj2.checkBox, obj2.rightIndex,
							false);
					obj2.checkBox.setSelected(false);
				}
			}
		}

		// The edited flags may now match, or stop matching, a role.
		syncRoleCombo();

		// Converting pending rows can move them in the sorted list, so the whole display is
		// refreshed; otherwise only a cell refresh is requested.
		if (updateImplicit()) {
			this.refreshAll();
		} else {
			this.grid.refreshCells(-1, -1, -1, -1);
		}

		if (this.owner instanceof SetupPlugin) {
			((SetupPlugin) this.owner).onEdited(true);
		}

	}// onBundleToggled

	/**
	 * Replaces the selected pending items with non-pending copies and
	 * restores the selection.
	 * @return whether any changes were made
	 */
	private boolean updateImplicit() {
		// Editing a pending row turns it into an ordinary entry: a copy with the pending mark
		// cleared replaces it at its sorted position.
		int[] selectedRows = this.grid.getSelectedRows(true);
		ArrayList al = toItemList(selectedRows);

		AccessItem ai;
		boolean changed = false;
		// Goes through the remembered items, so that moving a row does not change which items
		// are still left to visit.
		for (int j = al.size() - 1; j > -1; j--) {
			ai = (AccessItem) al.get(j);
			if (ai.isPending()) {
				AccessItem newai = new AccessItem(ai);
				newai.clearPending();
				this.accessList.removeItem(ai);
				this.accessList.insertSorted(newai);
				al.set(j, newai);
				changed = true;
			}
		}// for

		// Selection is restored by item identity, because sorted insertion can change the row
		// numbers.
		if (changed) {
			// restore grid selection based on item selection
			int selectedIndexes[] = toIndices(al);
			this.grid.selectRows(selectedIndexes);
		}

		return changed;
	}

	/**
	 * Shows the add dialog and inserts the chosen items into the list.
	 */
	public void onAddAccess(ActionEvent ae) {
		// Any added item of a type other than 3 triggers saveChanges afterwards. A type 3 item
		// whose user already has a pending row takes over that row's non-zero flags and replaces
		// it, so rights set on the implicit row are kept.
		AccessControlList al;
		String dialogTitle = "";

		if (this.permissionMode) {
			dialogTitle = "Add_Access";
		} else {
			dialogTitle = "Add_Recipient";
		}

		AddAccessDialog aad = new AddAccessDialog(this.ownerFrame,
				resourceBundle, dialogTitle, true, this.isChanged(),
				this.accessMode, this.objectType, this.permissionMode);
		aad.setName("dlgAddAccess");
		if (this.permissionMode) {
			aad.setHelpPage("dlgAddPermission");
		} else {
			aad.setHelpPage("dlgAddRecipient");
		}
		aad.showRelativeTo(this.ownerFrame);
		al = aad.getAccessList();

		// Copy addList into access list.
		if (!al.isEmpty()) {
			boolean requiresSave = false;
			int j = 0;
			AccessItem ai;
			AccessItem pai;
			int r = -1;
			ArrayList newItems = new ArrayList();
			for (int i = 0; i < al.size(); i++) {
				ai = (AccessItem) al.get(i);

				if (ai.getType() != 3) {
					requiresSave = true;
				} else {
					// Take over the flags of a pending item for the same user
					pai = this.accessList.findByInternalId(ai.getAccessId());
					if (pai != null && pai.isPending()) {
						if (pai.getFlags() != 0L) {
							ai.setFlags(pai.getFlags());
						}
						this.accessList.removeItem(pai);
					}
				}

				// Inserted items are selected afterwards.
				r = this.accessList.insertSorted(ai);
				// Only non-negative results of insertSorted count as inserted; those items are
				// selected after the loop.
				if (r > -1) {
					newItems.add(j++, ai);
				}
			}

			if (requiresSave) {
				this.saveChanges();
			}

			int[] selectedIndexes = toIndices(newItems);
			if (selectedIndexes != null) {
				this.grid.selectRows(selectedIndexes);
			}

			this.refreshAll();
		}
	}// onAdd

	/**
	 * Lets user enter one or more external email addresses, separated by
	 * commas, semicolons or new lines. Asks again while an address is invalid.
	 */
	public void onAddExternal(ActionEvent ae) {
		// The entered text is split on commas, semicolons and newlines, so two addresses separated
		// by a comma yield two parts, each checked with Util.isValidEmail. Each invalid part shows
		// its own message.
		boolean requiresSave = false;
		String msg = "";
		boolean noGood;
		AccessControlList aacl = new AccessControlList();
		AccessItem ai;

		int r = 0;
		int i = -1;

		// The dialog is shown again with the entered text prefilled as long as some part failed
		// validation.
		do {
			TextAreaDialog dialog = new TextAreaDialog(this.ownerFrame, resourceBundle,
					"Add_valid_email_label", msg);
			dialog.setEditable(true);
			dialog.setBundleTitle(resourceBundle, "Add_External_Email");
			dialog.setHelpPage("dlgAddExtEmail");
			dialog.show();

			noGood = false;
			if (dialog.getResult() == 1) {
				msg = dialog.getText();
				String[] lines = msg.split("[,;\\n]");
				aacl = new AccessControlList();

				for (i = 0; i < lines.length; i++) {
					String s = lines[i];

					if (Util.isValidEmail(s)) {
						// Valid addresses become type 11 items with access id -1, the type the
						// renderer draws with the email icon.
						aacl.insertSorted(new AccessItem(11, -1L, s));
					} else {
						MessageDialog.showFormattedMessage(resourceBundle,
								"Invalid_email_address_0", new Object[] { s },
								1);
						noGood = true;
					}
				}// for each line
			}

		} while (noGood == true);

		if (!aacl.isEmpty()) {
			int j = 0;
			AccessItem pai;
			ArrayList newItems = new ArrayList();
			for (i = 0; i < aacl.size(); i++) {
				ai = (AccessItem) aacl.get(i);

				// Email items (type 11) do not require saveChanges.
				if (ai.getType() != 3) {
					if (ai.getType() != 11) {
						requiresSave = true;
					}
				} else {
					// Take over the flags of a pending item for the same user
					pai = this.accessList.findByInternalId(ai.getAccessId());
					if (pai != null && pai.isPending()) {
						if (pai.getFlags() != 0L) {
							ai.setFlags(pai.getFlags());
						}
						this.accessList.removeItem(pai);
					}
				}
				// Inserted items are selected afterwards.
				r = this.accessList.insertSorted(ai);
				if (r > -1) {
					newItems.add(j++, ai);
				}
			}

			if (requiresSave) {
				this.saveChanges();
			}

			int[] selectedIndexes = toIndices(newItems);
			if (selectedIndexes != null) {
				this.grid.selectRows(selectedIndexes);
			}

			this.refreshAll();
		}// if items added
	}

	/**
	 * Remove all selected entries from the list.
	 */
	public void onRemove(ActionEvent ae) {
		removeSelected();
	}

	/**
	 * Rows are visited from last to first so removing by index does not shift rows still to be
	 * visited. Pending rows of implicit users are set aside for confirmation; other rows are
	 * removed unless a listener vetoes with bit -1.
	 */
	public void removeSelected() {
		int[] selectedRows = this.grid.getSelectedRows(true);

		ArrayList al = null;

		AccessItem ai = null;
		ExtIterator enumListeners;
		AccessDialogListener listener;
		boolean couldRemove;
		// Selected items are remembered only while implicit users are shown, since only then can
		// selected rows survive and need reselecting.
		if (this.showImplicit) {
			al = this.toItemList(selectedRows);
		}

		ArrayList imps = new ArrayList();
		for (int j = selectedRows.length - 1; j > -1; j--) {
			if (this.accessList.size() < selectedRows[j]) {
				continue;
			}
			ai = (AccessItem) this.accessList.get(selectedRows[j]);
			if (ai.isPending() == true && this.showImplicit) {
				imps.add(ai);
			} else {
				couldRemove = true;
				enumListeners = this.getListenerIterator();
				while (enumListeners.hasNext()) {
					listener = (AccessDialogListener) enumListeners.next();
					if (listener.onItemChanged(this, ai,
							-1, false) == false) {
						couldRemove = false;
						break;
					}
				}

				if (couldRemove) {
					this.accessList.remove(selectedRows[j]);
				}
			} //if..else pending
		}// for

		// Pending items of implicit users are replaced by empty explicit items
		// after confirmation.
		AccessItem serverAI;
		BasicUser bu;
		Iterator it = imps.iterator();
		while (it.hasNext()) {
			ai = (AccessItem) it.next();
			bu = Util.getSandbox().getUserList()
			.findById(ai.getAccessId());
			if (bu == null) {
				continue;
			}
			serverAI = this.accessList.findItemForUser(bu);
			// Asks only when the item findItemForUser returns has non-zero flags; confirming
			// (result 0) swaps the pending row for an explicit row with every flag cleared.
			if (serverAI != null && serverAI.getFlags() != 0L) {
				if (MessageDialog
						.showConfirm(
								this,
								AccessPanel.resourceBundle
								.getString("You_have_requested_the_removal"),
								AccessPanel.resourceBundle
								.getString("Implicit_User")) == 0) {
					AccessItem newai = new AccessItem(ai);
					newai.clearPending();
					newai.setFlags(0L);
					this.accessList.removeItem(ai);
					this.accessList.insertSorted(newai);
				}
			}
		}

		// The grid reloads and revalidates rows for the shortened list before saveChanges rebuilds
		// the implicit items.
		this.grid.reloadData();
		this.grid.revalidateRows();

		this.saveChanges();

		// toIndices returns null when nothing was remembered, so reselection happens only with
		// implicit users shown and surviving items.
		int[] selectedRows2 = toIndices(al);
		if (selectedRows2 != null && selectedRows2.length > 0) {
			this.grid.selectRows(selectedRows2);
			this.grid.scrollToCell(selectedRows2[0], 0);
		}

		this.refreshAll();
	}// removeSelected

	/**
	 * Removes all entries from the list.
	 */
	public void onClearAll(ActionEvent ae) {
		resetToOriginal();
	}

	/**
	 * Copy the flags and field permissions of the given role into the given
	 * item.
	 */
	private void copyRoleInto(AccessItem ai, PermRolesSetupItem.RoleItem ri) {
		// Field and field-set permissions are cloned element by element, so later edits of the
		// item do not change the role's lists; a null list on the role becomes null on the item.
		List rllFieldSets = null;
		List currFieldSets = ri.getFieldSetAccesses();
		if (currFieldSets != null) {
			rllFieldSets = new ArrayList(currFieldSets.size());
			for (Iterator iterator = currFieldSets.iterator(); iterator.hasNext();) {
				BaseAccessItem.FieldSetAccess element = (BaseAccessItem.FieldSetAccess)
				iterator.next();
				rllFieldSets.add(element.clone());
			}
		}
		List rllFields = null;
		List currFields = ri.getFieldAccesses();
		if (currFields != null) {
			rllFields = new ArrayList(currFields.size());
			for (Iterator iterator = currFields.iterator(); iterator.hasNext();) {
				BaseAccessItem.FieldAccess element = (BaseAccessItem.FieldAccess)
				iterator.next();
				rllFields.add(element.clone());
			}
		}

		ai.setFlags(ri.getFlags());
		ai.setFieldAccesses(rllFields);
		ai.setFieldSetAccesses(rllFieldSets);
	}

	/**
	 * When the current pick of the dropdown changes, apply the role to the
	 * selected entries.
	 */
	public void onRoleSelected(ActionEvent ae) {
		AccessItem ai;
		ExtIterator enumListeners;
		AccessDialogListener listener;

		PermRolesSetupItem.RoleItem roleItem = (PermRolesSetupItem.RoleItem) this.rolePopup
		.getSelectedItem(); //the role selected
		// Choosing the blank role, whose name is empty, changes nothing.
		if (roleItem.getName().length() == 0) {
			return;
		}

		int[] selectedRows = this.grid.getSelectedRows(true);
		for (int j = 0; j < selectedRows.length; j++) {
			ai = (AccessItem) this.accessList.get(selectedRows[j]);
			enumListeners = this.getListenerIterator();

			// Listeners are not asked while the combo is being synchronized.
			if (this.updatingRole || !enumListeners.hasNext()) {
				copyRoleInto(ai, roleItem);
			} else {
				boolean couldSet = true;
				while (enumListeners.hasNext()) {
					listener = (AccessDialogListener) enumListeners.next();
					// The role is copied only if every listener agrees.
					if (listener.onItemChangedAt(this, ai,
							roleItem.getFlags()) == false) {
						couldSet = false;
						break;
					}
				}
				if (couldSet) {
					copyRoleInto(ai, roleItem);
				}
			}

		}// for

		// updateImplicit runs only when the popup list is closed at the time of the action.
		if (this.rolePopup.isPopupVisible() == false) {
			this.updateImplicit();
		}

		this.saveIfImplicit();
		this.refreshAll();
	}// onRoleSelected

	/**
	 * Stores a copy of the current list as the default for the bundle.
	 */
	public void onSaveAsDefault(ActionEvent ae) {
		// Requires admin access. A non-empty list must pass validateBeforeSave, and for project
		// bundles the user is warned, with a chance to cancel, when the list would deny them Write
		// or WriteACL. An empty list skips these checks and is saved as the default as well.
		if (Client.hasAdminAccess() == true) {
			if (!this.accessList.isEmpty()) {
				if (!validateBeforeSave()) {
					return;
				}

				// The names are compared by content.
				if ("AccessProjectBundle".equals(this.bundleName)
						|| "AccessPooBundle".equals(this.bundleName)) {

					AccessControlManager acm;
					acm = AccessControlManager.getInstance();

					if (acm.hasUserAccess(Client.getCurrentUser(), this.accessList,
							"Write") == false
							|| acm.hasUserAccess(Client.getCurrentUser(), this.accessList,
									"WriteACL") == false) {
						if (MessageDialog.askConfirm(resourceBundle,
								"No_Access_For_Cur_User") != 0) {
							return;
						}
					}
				}
			}
			Client.getDefaultAclStore().saveDefault(this.bundleName,
					new AccessControlList(this.accessList));
			MessageDialog.showMessage(resourceBundle, "Reset_Default_Msg",
					1);
		}
	}

	/**
	 * Maps grid row numbers to items; paired with toIndices to keep a selection across re-sorting.
	 */
	private ArrayList toItemList(int[] rows) {
		ArrayList al = new ArrayList();
		int i;
		for (i = 0; i < rows.length; i++) {
			al.add((AccessItem) this.accessList.get(rows[i]));
		}
		return al;
	}

	/**
	 * Null or empty input gives null rather than an empty array, and items no longer in the list
	 * are dropped. Example: [A, B] where B was removed gives a one-element array holding A's
	 * current index.
	 */
	private int[] toIndices(ArrayList al) {
		AccessItem ai;
		int index;
		ArrayList list = new ArrayList();
		if (al == null || al.isEmpty()) {
			return null;
		}
		for (int i = 0; i < al.size(); i++) {
			ai = (AccessItem) al.get(i);
			index = this.accessList.indexOfItem(ai);
			if (index > -1) {
				list.add(new Integer(index));
			}
		}
		int[] r = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			r[i] = ((Integer) list.get(i)).intValue();
		}
		return r;
	}

	/**
	 * Called when the show-implicits checkbox is clicked. Adds or removes the
	 * implicit user items and restores the selection.
	 */
	public void onShowImplicit(ActionEvent ae) {
		boolean changed = false;

		// The selection is saved as items before implicit rows are added or removed, since both
		// shift row numbers; nothing is reloaded when no change occurred.
		this.showImplicit = false;

		if (this.showImplicitCheckBox.isSelected() == true) {
			this.showImplicit = true;
		}

		// remember the selected items, to restore the selection afterwards.
		int[] selectedRows = this.grid.getSelectedRows(true);
		ArrayList al = toItemList(selectedRows);

		if (this.showImplicit) {
			changed = applyAcl();
		} else {
			changed = hasChanges();
		}

		if (changed) {
			this.grid.reloadData();

			// restore the selection.
			selectedRows = toIndices(al);
			if (selectedRows != null) {
				this.grid.selectRows(selectedRows);
			}

			this.refreshAll();

			if (selectedRows != null && selectedRows.length > 0) {
				this.grid.scrollToCell(selectedRows[0], 0);
			}
		}
	}// onShowImplicit

	/**
	 * Replaces the list with the default list of the bundle.
	 */
	public void onSetToDefault(ActionEvent ae) {
		// No confirmation is asked; the working copy is overwritten at once, while the caller's
		// list changes only through validateAndSave. Implicit items are added again if they were
		// shown.
		AccessControlList d = Client.loadDefaultAcl(Util.getSandbox(),
				this.bundleName);
		this.accessList.copyFrom(d);
		this.accessList.resolveDefaultSandbox();
		accessList
		.resolveFieldItems(this.objectType, this.dataProvider, Util.getSandbox());

		if (this.showImplicit) {
			this.applyAcl();
		}

		this.refreshAll();

		MessageDialog.showMessageWithHelp(resourceBundle, "Set_to_Default_Msg",
				1, "dlgSetToDefault");
	}

	/**
	 * Checks that the list is not empty, unless allowed, and that every
	 * required permission is set on some entry; explains the problem to the
	 * user otherwise. Returns true if it's valid.
	 */
	private boolean validateBeforeSave() {
		AccessBundleObject obj1;
		Enumeration enuma;

		// An empty list passes when allowEmpty is set, and the required-rights test below is then
		// skipped.
		if (this.accessList.isEmpty() && !this.allowEmpty) {
			MessageDialog.showMessage(resourceBundle, "List_has_no_members_",
					0);
			return false;
		}

		// Each required bundle object needs at least one entry with its right bit set; the first
		// one without a match is named in the message.
		enuma = this.bundleObjects.elements();
		while (enuma.hasMoreElements()) {
			obj1 = (AccessBundleObject) enuma.nextElement();
			if (obj1.required == true) {
				if (!this.accessList.isEmpty()) {
					if (!this.accessList.hasMatchingItem(obj1.rightIndex)) {
						MessageDialog
						.showFormattedMessage(
								resourceBundle,
								"At_least_one_must_have_0_permission_set",
								new Object[] { obj1.label },
								0);
						return false;
					}
				}

			}
		}

		// This step always runs on success and removes implicit items, unchecking the box, so
		// callers save the list without them.
		int[] selectedRows = this.grid.getSelectedRows(true);
		ArrayList al = toItemList(selectedRows);
		if (this.hasChanges()) {
			this.showImplicit = false;
			this.showImplicitCheckBox.setSelected(false);
			this.grid.reloadData();
			selectedRows = toIndices(al);
			if (selectedRows != null) {
				this.grid.selectRows(selectedRows);
			}
			this.refreshAll();
		}

		return true;
	}

	/**
	 * Validates the list and the name, then copies the list into the original
	 * list.
	 */
	public boolean validateAndSave() {
		// Order: list checks (which also strip implicit items), tab validation, then the name. The
		// name must be non-blank after trimming and not found by nameList.findByName; it is
		// written to originalList before the copy. Without an originalList validation still runs
		// but nothing is copied.
		if (!validateBeforeSave()) {
			return false;
		}

		int[] selectedRows = this.grid.getSelectedRows(true);
		if (!validateCurrentTab(selectedRows)) {
			return false;
		}

		if (this.nameList != null) {
			String fileName = this.nameField.getText().trim();
			if (fileName.length() == 0) {
				MessageDialog.showMessage(resourceBundle, "BlankNameErr",
						0);
				return false;
			} else if (this.nameList.findByName(fileName,
					(MutableNamedItem) this.originalList) != null) {
				MessageDialog.showMessage(resourceBundle,
						"The_name_must_be_unique", 0);
				return false;
			} else {
				((MutableNamedItem) this.originalList).setName(fileName);
			}
		}

		// update our original object with our current changes.
		if (this.originalList != null) {
			this.originalList.copyFrom(this.accessList);
			this.originalList.resolveFieldItems(this.objectType, this.dataProvider,
					Util.getSandbox());
		}

		return true;
	}// validateAndSave

	/**
	 * Called when the selection of the access grid changes.
	 */
	@Override
	public void onSelectionChanged(GridSelectionEvent e) {
		// Only events of type 4 are handled, and none while resetState runs. The previous
		// selection is validated before the tab refreshes for the new one, and the new selection
		// is stored for the next event.
		if (!this.updatingGrid && e.type == 4) {

			this.updateButtons();

			this.validateCurrentTab(this.previousSelection);
			this.refreshCurrentTab();
			this.previousSelection = this.grid.getSelectedRows(true);
		}
	}

	/**
	 * Called when a cell's value is changed.
	 */
	@Override
	public void onDataChanged(GridDataEvent e) {
		// Fired by the field grid; edited field permissions can change which role matches the
		// selection.
		if (this.owner instanceof SetupPlugin) {
			((SetupPlugin) this.owner).onEdited(true);
		}

		this.syncRoleCombo();
	}

	/**
	 * Returns the highest bit index of the bundle objects.
	 */
	private int maxBundleIndex() {
		// Sizes the per-right state array in updateAccessStates; with no bundle objects it returns
		// 0, giving a one-element array.
		int j = 0;
		Enumeration enuma = this.bundleObjects.keys();
		AccessBundleObject obj1;
		while (enuma.hasMoreElements()) {
			String key = (String) enuma.nextElement();
			obj1 = (AccessBundleObject) this.bundleObjects.get(key);
			if (obj1.rightIndex > j) {
				j = obj1.rightIndex;
			}
		}
		return j;
	}

	/**
	 * Returns whether the item's flags and field permissions match the role.
	 * Full rights on the item also match a role with the manager's rights.
	 */
	private boolean matchesRole(AccessItem ai, PermRolesSetupItem.RoleItem role) {
		// Example: with fullRights 65535 and lowestRights 12, an item with flags 65535 matches a
		// role with flags 12 when the field lists also match.
		if (ai.getFlags() != role.getFlags()
				&& !(ai.getFlags() == this.fullRights && role.getFlags() == this.lowestRights)) {
			return false;
		}

		// Null field lists compare as empty, and List.equals makes order and element equality
		// count.
		List fieldFlags = ai.getFieldAccesses();
		if (fieldFlags == null) {
			fieldFlags = new ArrayList();
		}
		List roleFieldFlags = role.getFieldAccesses();

		if (roleFieldFlags == null) {
			roleFieldFlags = new ArrayList();
		}
		List fieldSetFlags = ai.getFieldSetAccesses();
		if (fieldSetFlags == null) {
			fieldSetFlags = new ArrayList();
		}

		List roleFieldSetFlags = role.getFieldSetAccesses();
		if (roleFieldSetFlags == null) {
			roleFieldSetFlags = new ArrayList();
		}

		return fieldFlags.equals(roleFieldFlags)
		&& fieldSetFlags.equals(roleFieldSetFlags);
	}

	/**
	 * Finds the role which matches the given item, or else the blank role.
	 */
	public PermRolesSetupItem.RoleItem findRole(AccessItem ai) {
		// Returns the first non-blank role that matches; a blank-named role is returned only when
		// none match, and null when the bundle has no blank-named role either. With two matching
		// roles, the earlier one in the list wins.
		PermRolesSetupItem.RoleItem keepRole = null;
		if (this.permRoles.getItemsByBundle(this.bundleName) != null) {
			for (Iterator iter = this.permRoles
					.getItemsByBundle(this.bundleName).iterator(); iter
					.hasNext();) {
				PermRolesSetupItem.RoleItem temp = (PermRolesSetupItem.RoleItem) iter.next();
				if (temp.getName().length() == 0) { //temp is 'no role'
					keepRole = temp; //save it in case nothing else matches
					continue;
				}
				if (matchesRole(ai, temp)) {
					return temp;
				}
			}
		}
		return keepRole;
	}// findRole

	/**
	 * Walks the selected rows and keeps their common role; once two rows map to different roles,
	 * compared by identity, it falls back to index 0. Example: roles A, A, B select the blank
	 * entry and A, A select A; no selection also selects index 0.
	 */
	public void syncRoleCombo() {
		if (!this.hasRoles) {
			return;
		}

		this.updatingRole = true;
		int[] selectedRows = this.grid.getSelectedRows(true);
		int i;
		PermRolesSetupItem.RoleItem last = null;
		AccessItem ai;
		PermRolesSetupItem.RoleItem newRole = null;
		for (i = 0; i < selectedRows.length; i++) {
			ai = (AccessItem) this.accessList.get(selectedRows[i]);
			last = newRole;
			newRole = findRole(ai);
			if (last != null && newRole != last) {
				// The selected items have different roles
				newRole = null;
				break;
			}
		}

		if (newRole == null) {
			this.rolePopup.setSelectedIndex(0);
		} else {
			this.rolePopup.setSelectedItem(newRole);
		}

		this.grid.repaint();

		this.updatingRole = false;
	}

	/**
	 * Read-only grid model: every edit and clear is refused, so rights change only through the
	 * check boxes and the role combo.
	 */
	public class AccessDataGridModel implements GridDataModel {

		@Override
		public int getNumRows() {
			// Also updates the panel's rowCount as a side effect.
			if (AccessPanel.this.accessList.isEmpty()) {
				AccessPanel.this.rowCount = 0;
			} else {
				AccessPanel.this.rowCount = AccessPanel.this.accessList.size();
			}
			return AccessPanel.this.rowCount;
		}

		@Override
		public int getNumColumns() {
			return AccessPanel.this.columnCount;
		}

		@Override
		public boolean clear(int i, int j) {
			return false;
		}

		@Override
		public boolean isCellEditable(int i, int j) {
			return false;
		}

		@Override
		public boolean setCellValue(Object obj, int i, int j) {
			return false;
		}

		@Override
		public Object getRowHeaderValue(int i) {
			return "";
		}

		@Override
		public Object getColumnHeaderValue(int i) {
			// Indexes outside the column count give an empty header.
			if (i >= 0 && i < getNumColumns()) {
				if (i == 0 && AccessPanel.this.owner instanceof PermRolesSetupPlugin) {
					return AccessPanel.roleHeaderInfo.text;
				}
				return AccessPanel.headerInfos[i].text;
			}
			return "";
		}

		@Override
		public HelpInfo getColumnHeaderHelpInfo(int i) {
			if (i >= 0 && i < getNumColumns()) {
				if (i == 0 && AccessPanel.this.owner instanceof PermRolesSetupPlugin) {
					return new HelpInfo(AccessPanel.roleHeaderInfo);
				}
				return new HelpInfo(AccessPanel.headerInfos[i]);
			}
			return null;
		}

		/**
		 * Column 1 shows the parent name for pending rows, or, for generic items of subtype 2 or
		 * more with secondary ids, the full names of the organizations found, in parentheses and
		 * joined by FieldListData.b and a space. Example: two found organizations X and Y give
		 * "(X", b, " Y)"; unknown ids are skipped.
		 */
		@Override
		public Object getCellValue(int row, int col) {

			String typeName = "";
			if (AccessPanel.this.accessList.isEmpty() == false
					&& AccessPanel.this.accessList.size() >= row) {
				AccessItem ai = (AccessItem) AccessPanel.this.accessList
				.get(row);
				if (ai != null) {
					switch (col) {
					case 0:
						if (AccessPanel.this.permissionMode == false
								&& AccessPanel.this.objectType == -1) {
							typeName = ai.getDisplayName();
						} else {
							typeName = ai.getName();
						}
						break;

					case 1:
						if (ai.isPending()) {
							typeName = ai.getParentName();
						} else if (ai.isGeneric() && ai.getSubtype() >= 2
								&& ai.hasSecondaryIds()) {
							long[] ids = ai.getSecondaryIds();
							Organization org;
							StringBuffer groupName = new StringBuffer();
							for (int i = 0; i < ids.length; i++) {
								org = Util.getSandbox()
								.findOrganization(ids[i]);
								if (org == null) {
									continue;
								} else if (groupName.length() > 0) {
									groupName.append(FieldListData.b);
									groupName.append(" ");
								} else {
									groupName.append("(");
								}
								groupName.append(org.getFullName(Util.getSandbox().getCurrentDate()));
							}
							if (groupName.length() > 0) {
								groupName.append(")");
								typeName = groupName.toString();
							}
						}// if..else
						break;

					// Shows the matching role's name, or the blank role's empty name when nothing
					// else matches.
					case 2:
						if (AccessPanel.this.findRole(ai) != null) {
							typeName = AccessPanel.this.findRole(ai).getName();
						}
						break;
					// Builds the rights text from the layout string and this panel's bundle
					// objects.
					case 3:
						typeName = ai.capitalizeMarked(
								AccessPanel.this.ownerType,
								AccessPanel.this.bundleObjects);
						break;

					default:
						typeName = "default";
						break;
					}// switch
				}// if Not null

			}// if
			return typeName;
		}
	}

	/**
	 * Paints unselected rows white and selected rows in the system highlight colors, never marks a
	 * focus cell and uses one AccessRenderer for every cell.
	 */
	public class AccessGrid extends PopupMenuGrid {

		public AccessRenderer renderer = new AccessRenderer();

		@Override
		public void configureRenderer(int row, int col, GridCellRendererInfo rendererInfo) {
			super.configureRenderer(row, col, rendererInfo);
			if (rendererInfo.isHighlighted() == false) {
				rendererInfo.setBackground(Color.WHITE);
			} else {
				rendererInfo.setBackground(UIManager.getColor("textHighlight"));
				rendererInfo.setForeground(UIManager
						.getColor("textHighlightText"));
			}
			rendererInfo.setFocused(false);
		}

		@Override
		public void prepareBorderInfo(int row, int col, GridCellBorderInfo borderInfo) {
			super.prepareBorderInfo(row, col, borderInfo);
			if (row == -1) {
				borderInfo.borderTop = false;
				borderInfo.borderLeft = false;
				borderInfo.borderBottom = true;
				borderInfo.borderRight = false;
			}
		}

		@Override
		public GridCellRenderer getCellRenderer(int i, int j, Object obj) {
			return this.renderer;
		}

		/**
		 * For data rows the tip names a restriction: the user with the item's access id is looked
		 * up and, if it is a User whose rights report a restriction for this bundle, the text is
		 * put into Object_edit_tooltip; otherwise there is no tip.
		 */
		@Override
		public String getHeaderToolTipText(int row, int col) {
			if (row < 0) {
				return super.getHeaderToolTipText(row, col);
			}

			AccessItem ai = (AccessItem) AccessPanel.this.accessList.get(row);
			BasicUser user = Util.getSandbox().getUserList().findById(ai.getAccessId());
			Rights rights = (user != null && user instanceof User ? ((User) user)
					.getRights() : null);
			String result = rights == null ? null : rights.getRestriction(
					AccessPanel.this.bundleName, ai);
			if (result == null) {
				return null;
			}

			return MessageFormat.format(
					AccessPanel.resourceBundle.getString("Object_edit_tooltip"),
					result);
		}

		public AccessGrid(GridDataModel gdm) {
			super(gdm, null, null);
		}
	}

	/**
	 * Renders the access grid cells: icons by entry type in the first column
	 * and a monospaced font in the rights column.
	 */
	class AccessRenderer extends GridCellLabelRenderer {
		/**
		 * Icons are loaded once for each renderer instance.
		 */
		private ImageIcon corpIcon = ImageUtil.loadIcon("aclcorpwide.png");

		private ImageIcon usersIcon = ImageUtil.loadIcon("acluserswide.png");
		private ImageIcon orgTreeIcon = ImageUtil
		.loadIcon("aclorgtreewide.png");
		private ImageIcon orgChildIcon = ImageUtil
		.loadIcon("aclorgchildwide.png");
		private ImageIcon orgUserIcon = ImageUtil.loadIcon("aclorguserwide.png");

		private ImageIcon userIcon = ImageUtil.loadIcon("acluserwide.png");
		private ImageIcon emailIcon = ImageUtil.loadIcon("aclemailwide.png");
		private ImageIcon genericIcon = ImageUtil.loadIcon("aclgenericwide.png");
		private ImageIcon genUserGroupIcon = ImageUtil
		.loadIcon("aclgenusergrpwide.png");
		private ImageIcon genOrgIcon = ImageUtil.loadIcon("aclgenorgwide.png");
		private ImageIcon genOrgGroupIcon = ImageUtil
		.loadIcon("aclgenorggrpwide.png");
		private ImageIcon warningOverlay = ImageUtil.loadIcon("warnovl.png");

		public AccessRenderer() { }

		@Override
		public Component prepareRenderer(GridCellRendererInfo rendererInfo,
				Object obj) {
			AccessItem ai;
			JLabel label;
			label = (JLabel) super.prepareRenderer(rendererInfo, obj);

			// Clears the icon first so a cell whose item matches no branch below shows no icon
			// left from an earlier cell.
			label.setIcon(null);
			// Render user icons
			if (rendererInfo.getColumn() == 0) {
				label.setIconTextGap(5);
				label.setHorizontalAlignment(SwingConstants.LEFT);
				Font f = label.getFont();
				String name = f.getName();

				int style = f.getStyle() | Font.BOLD;
				int size = f.getSize();
				Font boldFont = new Font(name, style, size);
				ai = (AccessItem) AccessPanel.this.accessList
				.get(rendererInfo.getRow());

				// In solution mode a role item belonging to a solution is prefixed with its first
				// solution bundle's name in purple HTML; both names are escaped.
				if (ai instanceof PermRolesSetupItem.RoleItem) {
					Sandbox sb = Util.getSandbox();
					if (Client.isSolutionMode() && sb.isSolutionObject(ai)) {
						SolutionBundle[] bundles = sb.getSolutionBundles(ai,
								1);
						StringBuffer buf = new StringBuffer();
						buf.append("<HTML>");
						buf.append("<FONT COLOR=#800080>");
						buf
						.append(Util.escapeHtml(bundles[0]
						                       .getName()));
						buf.append(".</FONT>");

						buf.append(Util.escapeHtml(ai.getName()));
						buf.append("</HTML>");
						label.setText(buf.toString());
					}
				} else {

					// Pending rows always use the org-user icon; for types 5 and 3 a warning
					// overlay is added unless a User's rights report no restriction for this
					// bundle. The other branches apply only to non-pending rows, checked in order.
					if (ai.isPending()) {
						if (ai.getType() != 5
								&& ai.getType() != 3) {
							label.setIcon(this.orgUserIcon);
						} else {
							BasicUser user = Util.getSandbox().getUserList().findById(
									ai.getAccessId());
							Rights rights = (user != null && user instanceof User ? ((User) user)
									.getRights()
									: null);

							if (rights != null
									&& rights.getRestriction(AccessPanel.this.bundleName, ai) == null) {
								label.setIcon(this.orgUserIcon);
							} else {
								label
								.setIcon(new OverlappedIcon(
										this.orgUserIcon, this.warningOverlay));
							}
						}
						label.setIconTextGap(10);
					} else if (ai.getType() == 1) {
						label.setIcon(this.corpIcon);
						label.setFont(boldFont);
					} else if (ai.getType() == -99) {
						label.setIcon(this.usersIcon);
						label.setFont(boldFont);
					} else if (ai.getType() == 2
							&& !ai.isFlagged()) {
						// Unflagged type 2 items get the child icon, flagged ones the tree icon
						// below.
						label.setIcon(this.orgChildIcon);
						label.setFont(boldFont);
					} else if (ai.getType() == 2) {
						label.setIcon(this.orgTreeIcon);
						label.setFont(boldFont);
					} else if (ai.getType() == 11) {
						label.setIcon(this.emailIcon);
					} else if (ai.getType() == 3) {
						BasicUser user = Util.getSandbox().getUserList().findById(ai.getAccessId());

						Rights rights = (user != null && user instanceof User ? ((User) user)
								.getRights()
								: null);

						if (rights != null
								&& rights.getRestriction(AccessPanel.this.bundleName,
										ai) == null) {
							label.setIcon(this.userIcon);
						} else {
							label.setIcon(new OverlappedIcon(this.userIcon,
									this.warningOverlay));
						}
					} else if (ai.isGeneric() == true) {

						// Subtypes 2 and 4 share the org-group icon; any other subtype gets no
						// icon but still the bold font.
						switch (ai.getSubtype()) {
						case 0:
							label.setIcon(this.genericIcon);
							break;
						case 1:
							label.setIcon(this.genUserGroupIcon);
							break;
						case 2:
							label.setIcon(this.genOrgGroupIcon);
							break;
						case 3:
							label.setIcon(this.genOrgIcon);
							break;
						case 4:
							label.setIcon(this.genOrgGroupIcon);
							break;
						default:
							break;
						}
						label.setFont(boldFont);
					}
				}
			} else if (rendererInfo.getColumn() == 3) {
				// rights column is displayed in monospace
				Font f = label.getFont();
				int style = f.getStyle();
				int size = f.getSize();
				label.setFont(new Font("Monospaced", style, size));
			}

			return label;
		}
	}

	/**
	 * Shows the field-set and field permissions of the access grid's current row in a
	 * FieldAccessGrid beside a vertical toolbar; edits go straight into that AccessItem's lists.
	 */
	public class FieldPanel extends JPanel implements ActionListener {

		private ExtJToolBar toolBar = new ExtJToolBar();

		public ExtJButton insertButton = new ExtJButton(new ExtAction(
				resourceBundle, "", "insert_Tip", ImageUtil
				.loadMenuIcon("insertbefore.png")));

		public ExtJButton fieldSetButton = new ExtJButton(new ExtAction(
				resourceBundle, "", "inseertField_Tip", ImageUtil
				.loadMenuIcon("fieldconfig.png")));

		public ExtJButton expandButton = new ExtJButton(new ExtAction(
				resourceBundle, "", "expandAll_Tip", ImageUtil
				.loadMenuIcon("expall.png")));
		public ExtJButton collapseButton = new ExtJButton(new ExtAction(
				resourceBundle, "", "collapseAll_Tip", ImageUtil
				.loadMenuIcon("colall.png")));

		public ExtJButton deleteButton = new ExtJButton(new ExtAction(
				resourceBundle, "", "delete_Tip", ImageUtil
				.loadMenuIcon("delete.png")));

		private ExtGridBagLayout gridLayout = new ExtGridBagLayout();

		private FieldAccessGrid accessGrid;

		/**
		 * Item shown in the field grid, set by refreshSelection; the toolbar actions act on it.
		 */
		private AccessItem selectedItem = null;

		public FieldPanel(AccessPanel parent) {
			// Outside permission mode the toolbar buttons get no listeners and do nothing.
			if (AccessPanel.this.permissionMode) {
				this.fieldSetButton.addActionListener(this);
				this.expandButton.addActionListener(this);
				this.collapseButton.addActionListener(this);
				this.insertButton.addActionListener(this);
				this.deleteButton.addActionListener(this);
			}
			// Created without an item; refreshSelection supplies one.
			this.accessGrid = new FieldAccessGrid(Util.getSandbox(),
					null, AccessPanel.this.objectType);
			// Data edits in the field grid reach onDataChanged, which marks a SetupPlugin owner
			// edited and resyncs the role combo.
			this.accessGrid.addDataListener((GridDataListener) parent);
			layoutComponents();
		}

		private void layoutComponents() {
			this.setBorder(new ExtTitledBorder(BorderFactory
					.createLineBorder(new Color(148, 145, 140)), ""));

			this.setLayout(this.gridLayout);
			this.toolBar.setRequestFocusEnabled(false);
			this.toolBar.setBorderPainted(false);
			this.toolBar.setFloatable(false);
			this.toolBar.add(this.insertButton);
			this.toolBar.add(this.fieldSetButton);
			this.toolBar.add(this.expandButton);
			this.toolBar.add(this.collapseButton);
			this.toolBar.add(this.deleteButton);
			this.toolBar.setLayout(new BoxLayout(this.toolBar,
					BoxLayout.Y_AXIS));

			this.add(this.accessGrid, new GridBagConstraints(0, 0, 1, 1, 1.0,
					1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0));
			this.add(this.toolBar, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
					new Insets(0, 6, 0, 0), 0, 0));

			updateEnabled();
			refreshSelection();
		}

		public void setAccessType(int type) {
			this.accessGrid.setAccessType(type);
			updateEnabled();
			refreshSelection();
		}

		/**
		 * Every toolbar button and the field grid need an editable panel and a selection in the
		 * access grid; a null grid during construction counts as no selection.
		 */
		public void updateEnabled() {
			boolean rwb = true;
			boolean selectable = false;
			// Is this a read-only list?
			if (AccessPanel.this.readOnly) {
				rwb = false;
			}
			// Are any rows selected?
			int[] sel = null;
			if (AccessPanel.this.grid != null)
				sel = AccessPanel.this.grid.getSelectedRows(true);
			if (sel != null && sel.length > 0) {
				selectable = true;
			}
			boolean anyEnabled = rwb && selectable;
			this.fieldSetButton.setEnabled(anyEnabled);
			this.expandButton.setEnabled(anyEnabled);
			this.collapseButton.setEnabled(anyEnabled);
			this.insertButton.setEnabled(anyEnabled);
			this.deleteButton.setEnabled(anyEnabled);

			this.accessGrid.setEnabled(anyEnabled && selectable);
		}

		/**
		 * Uses the grid's current row, not the whole selection, so with several rows selected only
		 * one item is shown; a negative row shows nothing.
		 */
		public void refreshSelection() {
			this.selectedItem = null;
			if (AccessPanel.this.grid != null) {
				int index = AccessPanel.this.grid.getCurrentRow();
				if (index >= 0)
					this.selectedItem = (AccessItem) AccessPanel.this.accessList.get(index);
			}
			this.accessGrid.setItem(this.selectedItem);
		}

		/**
		 * Applies to every selected row, unlike insert and delete, which change only the shown
		 * item.
		 */
		public void setFieldSets(List fieldSetList) {
			if (AccessPanel.this.grid != null) {
				int[] selectedRows = AccessPanel.this.grid.getSelectedRows(true);
				for (int i = 0; i < selectedRows.length; i++) {
					((AccessItem) AccessPanel.this.accessList.get(selectedRows[i]))
					.setFields(fieldSetList);
				}
				refreshSelection();
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog starts from the shown item's fields, and its result is written only when
			// dlg.applied is set.
			if (e.getSource() == this.fieldSetButton) {
				FieldSetDialog dlg = new FieldSetDialog(null,
						AccessPanel.this.objectType, true, this.selectedItem
						.getFields());
				dlg.show();

				if (dlg.applied) {
					setFieldSets(dlg.getFieldData());
					this.repaint();
					if (AccessPanel.this.owner instanceof SetupPlugin) {
						((SetupPlugin) AccessPanel.this.owner).onEdited(true);
					}
					AccessPanel.this.syncRoleCombo();
				}
			} else if (e.getSource() == this.insertButton) {
				// Display a dialog and add field sets

				HashSet fs = new HashSet();
				// fs starts as the field sets the item already has; the dialog toggles members of
				// this same set, so after OK it holds the whole new choice.
				if (this.selectedItem.getFieldSetAccesses() != null) {

					for (Iterator iter = this.selectedItem.getFieldSetAccesses()
					.iterator(); iter.hasNext();) {
						BaseAccessItem.FieldSetAccess element = (BaseAccessItem.FieldSetAccess)
						iter.next();
						fs.add(element.getFieldSet());
					}
				}
				AddFieldSetsDialog insertDlg = new AddFieldSetsDialog(
						Util.getSandbox(),
						(JDialog) SwingUtilities.getAncestorOfClass(JDialog.class,
								AccessPanel.this), fs);
				insertDlg.show();
				if (insertDlg.getFieldData()) {

					// An empty choice stores null rather than an empty list; otherwise the list is
					// rebuilt from fs and sorted with Util.compareStrings on each entry's toString
					// text.
					if (fs.isEmpty()) {
						this.selectedItem.setFieldSetAccesses((List) null);
					} else {
						if (this.selectedItem.getFieldSetAccesses() != null) {
							this.selectedItem.getFieldSetAccesses().clear();
						} else {
							this.selectedItem.setFieldSetAccesses(new ArrayList(fs.size())
							);
						}

						for (Iterator it = fs.iterator(); it.hasNext();) {
							FieldSetList.FieldSet element = (FieldSetList.FieldSet) it.next();
							this.selectedItem.getFieldSetAccesses().add(
									new BaseAccessItem.FieldSetAccess(element));
						}
						Collections.sort(this.selectedItem.getFieldSetAccesses(),
								new Comparator() {
							public int compare(Object obj1, Object obj2) {
								return Util.compareStrings(
										obj1.toString(), obj2
										.toString());
							}

						});
					}

					// rowModel.reset rebuilds the outline nodes from the item's changed lists.
					this.accessGrid.rowModel.reset();
					this.repaint();
					if (AccessPanel.this.owner instanceof SetupPlugin) {
						((SetupPlugin) AccessPanel.this.owner)
						.onEdited(true);
					}
					AccessPanel.this.syncRoleCombo();
				}

			} else if (e.getSource() == this.deleteButton) {
				this.accessGrid.removeSelectedNodes();
				if (AccessPanel.this.owner instanceof SetupPlugin) {
					((SetupPlugin) AccessPanel.this.owner).onEdited(true);
				}
				AccessPanel.this.syncRoleCombo();
			} else if (e.getSource() == this.expandButton) {
				// setAllNodes takes a collapsed flag, so expand passes false and collapse passes
				// true.
				this.accessGrid.setAllNodes(false);

			} else if (e.getSource() == this.collapseButton) {
				this.accessGrid.setAllNodes(true);
			}

		}

		public boolean validateTab() {
			return true;
		}

	} // class FieldPanel

	/**
	 * One tri-state check box per bundle object, placed at column groupIndex and row sortOrder;
	 * each box is stored back in its bundle object so onBundleToggled and updateAccessStates can
	 * reach it.
	 */
	public class GeneralPanel extends JPanel {

		private ExtGridBagLayout gridLayout = new ExtGridBagLayout();

		public GeneralPanel(AccessPanel panel) {
			// Outside permission mode the panel stays empty.
			if (AccessPanel.this.permissionMode) {
				buildCheckBoxes();
			}
		}

		private void buildCheckBoxes() {
			ExtTitledBorder etchedBorder = new ExtTitledBorder(
					BorderFactory.createEtchedBorder(Color.white, new Color(148,
							145, 140)), "");

			etchedBorder = new ExtTitledBorder(BorderFactory
					.createLineBorder(new Color(148, 145, 140)), "");
			this.setLayout(this.gridLayout);
			this.setBorder(etchedBorder);

			AccessBundleObject obj1;
			JTriStateCheckBox obj2;
			int maxRow = 0;

			// Hashtable order is not defined, so placement relies only on groupIndex and
			// sortOrder, not on this loop's order.
			Enumeration enuma = AccessPanel.this.bundleObjects.keys();
			while (enuma.hasMoreElements()) {
				String key = (String) enuma.nextElement();
				obj1 = (AccessBundleObject) AccessPanel.this.bundleObjects.get(key);
				obj2 = new JTriStateCheckBox(true);
				obj2.setActionCommand(key);
				obj1.checkBox = obj2;
				obj2.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
						AccessPanel.this.onBundleToggled(e);

					}
				});

				// Bundle objects with a resource bundle take text, help key and tooltip from it;
				// the rest use their plain label and description.
				if (obj1.hasBundle() == true) {

					obj2.setBundleText(obj1.bundle, obj1.bundleKey);
					obj2.setHelpKey(obj1.descriptionKey);

					obj2.setToolTipText(obj1.bundle.getString(obj1.descriptionKey));
				} else {
					obj2.setText(obj1.label);
					obj2.setToolTipText(obj1.description);
				}

				// The component name encodes the grid position: sortOrder 3 and groupIndex 1 give
				// chkRow3Col1.
				obj2.setName("chkRow" + Integer.toString(obj1.sortOrder) + "Col"
						+ Integer.toString(obj1.groupIndex));
				// A negative mnemonicIndex means the box gets no mnemonic.
				if (obj1.mnemonicIndex > -1) {
					obj2.setMnemonic(obj1.accelerator);
					obj2.setDisplayedMnemonicIndex(obj1.mnemonicIndex);
				}

				this.add(obj2, new GridBagConstraints(obj1.groupIndex, obj1.sortOrder, 1, 1,
						1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(0, 12, 0, 12), 0,
						0));
				if (obj1.sortOrder > maxRow) {
					maxRow = obj1.sortOrder;
				}
			}

			// An empty label below the last row takes all extra height, so the boxes stay at the
			// top.
			this.add(new JLabel(), new GridBagConstraints(0, maxRow + 1, 1, 1,
					1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, new Insets(0, 12, 0, 12), 0, 0));
		}

		/**
		 * Rebuilds all boxes on each call, replacing the checkBox references in the bundle
		 * objects, then enables them only for an editable panel with a selection and loads the
		 * selection's states. Without a selection every box is unchecked.
		 */
		public void refreshChecks(boolean canDelete, boolean hasSelection) {
			if (AccessPanel.this.permissionMode) {
				this.removeAll();

				buildCheckBoxes();
				this.validate();
				AccessPanel.this.generalPanel.setEnabled(canDelete);

				AccessBundleObject obj1;

				Enumeration enuma = AccessPanel.this.bundleObjects.keys();
				while (enuma.hasMoreElements()) {
					String key = (String) enuma.nextElement();
					obj1 = (AccessBundleObject) AccessPanel.this.bundleObjects.get(key);
					obj1.checkBox.setEnabled(canDelete);
					obj1.checkBox.setSelected(false);
				}

				if (hasSelection) {
					updateAccessStates();
				}
			}
		}

		/**
		 * Sets each check box to checked, unchecked or mixed, according to the
		 * flags of the selected items.
		 */
		public void updateAccessStates() {
			// temp holds one state per right index: the first row sets 1 or 0, later rows turn a
			// disagreeing entry into -1, and -1 then stays. Example: a right set on rows 1 and 3
			// but not 2 goes 1, -1, -1 and shows mixed.
			int[] rows;
			AccessItem item;
			AccessBundleObject obj;
			Enumeration enuma;
			boolean checked;
			boolean first = true;

			rows = AccessPanel.this.grid.getSelectedRows(true);

			// Indexed by rightIndex, so its length is the highest index plus one.
			int[] temp = new int[maxBundleIndex() + 1];

			for (int i = 0; i < rows.length; i++) {
				if (AccessPanel.this.accessList.size() <= rows[i]) {
					Verify.check(false,
							"updateAccessStates: selected grid row is beyond list bounds!");
					return;
				}
				item = (AccessItem) AccessPanel.this.accessList.get(rows[i]);

				enuma = AccessPanel.this.bundleObjects.keys();
				while (enuma.hasMoreElements()) {
					String key = (String) enuma.nextElement();
					obj = (AccessBundleObject) AccessPanel.this.bundleObjects.get(key);

					if (item.isFlagSet(obj.rightIndex)) {
						checked = true;
					} else {
						checked = false;
					}

					// A row beyond the list ends the update with a Verify failure, leaving boxes
					// already set as they are.
					if (first) {
						temp[obj.rightIndex] = (checked ? 1 : 0);
					} else {
						if (checked != (temp[obj.rightIndex] == 1)) // rows differ
						{
							temp[obj.rightIndex] = -1;
						}
					}
					// 1 set on every row, 0 on none, -1 rows differ (mixed).
					obj.checkBox.setState(temp[obj.rightIndex] == 1 ? JTriStateCheckBox.State.CHECKED
							: temp[obj.rightIndex] == -1 ? JTriStateCheckBox.State.MIXED : JTriStateCheckBox.State.UNCHECKED);
				}// for columns

				first = false;
			}// for rows

			this.repaint();
		}// updateStates

		public void clearState() {
		}

		/**
		 * This always returns true since there are no field values to test.
		 */
		public boolean validateTab() {
			return true;
		}

	}// generalPanel

	/**
	 * Outline grid with three columns (label, read, write) over the field-set and field
	 * permissions of one AccessItem. Rows come from MyIndexerRowDataModel's node list through
	 * MyOutlineModel: a field-set header with its entries, then a fields header with each provider
	 * and its fields.
	 */
	static class FieldAccessGrid extends PopupMenuGrid implements
	GridCellExpander {

		public Sandbox sandbox;

		public AccessItem item;

		public int accessType;

		public GridOutlineModel outlineModel;

		public MyDataModel dataModel;

		public MyIndexerRowDataModel rowModel;

		public FieldAccessGrid(Sandbox sandbox, AccessItem item,
				int accessType) {
			super(null, null, null, false, true);

			this.sandbox = sandbox;
			this.accessType = accessType;
			// rowModel is built first because MyOutlineModel and MyDataModel read it; its
			// constructor runs buildNodes with accessType already set and, with no item yet,
			// yields an empty list.
			this.rowModel = new MyIndexerRowDataModel();
			this.outlineModel = new MyOutlineModel(this,
					this.rowModel);

			this.dataModel = new MyDataModel(this);
			this.setDataModel(this.dataModel);
			this.getColumnModel().setColumnWidth(0, 240);
		}

		/**
		 * Sets the access type. If different, triggers complete rebuild of
		 * entries.
		 */
		public void setAccessType(int newType) {
			if (newType != this.accessType) {
				this.accessType = newType;
				this.rowModel.buildNodes();
				this.rowModel.reset();
			}
		}

		/**
		 * Column 0 of a field-set row edits by choosing among the sandbox's field sets, and of a
		 * field row among the fields of that field's class; other rows keep a non-editable text
		 * editor. The outline model wraps whichever editor results.
		 */
		@Override
		public GridCellEditor getCellEditor(int i, int j, Object obj) {
			GridCellEditor gcb = super.getCellEditor(i, j, obj);

			if (j == 0) {
				PermissionsNode nodeO = (PermissionsNode) this.dataModel.getNode(i);
				if (nodeO.value instanceof BaseAccessItem.FieldSetAccess) {
					gcb = new GridCellComboBoxEditor(new IteratorListModel(
							new ListExtIterator(this.sandbox
									.getFieldSetList())));
				} else if (nodeO.value instanceof BaseAccessItem.FieldAccess) {
					ExtIterator ii = this.sandbox.getFieldList(((BaseAccessItem.FieldAccess) nodeO.value)
							.getClassId()).extIterator();
					gcb = new GridCellComboBoxEditor(new IteratorListModel(ii));
				} else if (gcb instanceof GridCellTextEditor) {
					((GridCellTextEditor) gcb).getTextField().setEditable(false); // make text field non-editable

				}
			}
			return this.outlineModel.getCellEditor2(gcb, i, j, obj);
		}

		@Override
		public GridCellRenderer getCellRenderer(int i, int j, Object obj) {
			GridCellRenderer ren = super.getCellRenderer(i, j, obj);
			if (j == 0) {
				PermissionsNode nodeO = (PermissionsNode) this.dataModel.getNode(i);

				if (nodeO.value instanceof BaseAccessItem.FieldSetAccess
						|| nodeO.value instanceof BaseAccessItem.FieldAccess) {
					ren = new GridCellComboBoxRenderer();
				}
			}
			return this.outlineModel.getCellRenderer2(ren, i, j, obj);
		}

		// The following override methods delegate to the outlineModel
		@Override
		public boolean canCollapseRow(int row, int col) {
			return this.outlineModel.canCollapseRow(row, col);

		}

		@Override
		public boolean canExpandRow(int row, int col) {
			return this.outlineModel.canExpandRow(row, col);
		}

		@Override
		public boolean canCollapseColumn(int row, int col) {
			return this.outlineModel.canCollapseColumn(row, col);
		}

		@Override
		public boolean canExpandColumn(int row, int col) {
			return this.outlineModel.canExpandColumn(row, col);
		}

		/**
		 * Called by FieldPanel.refreshSelection; a null item empties the outline.
		 */
		public void setItem(AccessItem newItem) {
			this.item = newItem;
			this.rowModel.reset();
			this.repaint();
		}

		/**
		 * Collapses or expands all nodes.
		 */
		public void setAllNodes(boolean collapsed) {
			// Applies to every node in the list, including field rows, then rebuilds the visible
			// rows.
			for (Iterator iterator = this.rowModel.nodeList.iterator(); iterator
			.hasNext();) {
				AccessPanel.FieldAccessGrid.PermissionsNode element = (AccessPanel.FieldAccessGrid.PermissionsNode)
				iterator.next();
				element.setExpanded(!collapsed);
			}

			this.rowModel.reset();
			this.repaint();

		}

		/**
		 * Presents a list of permission objects as the fields or field sets they refer to, so
		 * findMissing can compare them by identity; a null list is replaced by an
		 * ExtIteratorAdapter.
		 */
		static class IndirectAccessIterator extends IndirectExtIterator {

			public IndirectAccessIterator(List list) {
				super(list != null ? new CollectionExtIterator(list) : new ExtIteratorAdapter());

			}

			@Override
			public Object map(Object obj) {
				Object result = null;
				if (obj instanceof BaseAccessItem.FieldAccess) {
					result = ((BaseAccessItem.FieldAccess) obj).getField();
				} else if (obj instanceof BaseAccessItem.FieldSetAccess) {
					result = ((BaseAccessItem.FieldSetAccess) obj).getFieldSet();
				}
				return result;
			}

		}

		/**
		 * Returns the first object of the first iterator which the second
		 * iterator does not contain, or null.
		 */
		public Object findMissing(ExtIterator newItems, ExtIterator itemsInUse) {
			// Comparison uses ==, not equals. setCellValue passes a one-object iterator, so a
			// non-null result means the new field or field set is not yet used by the item. Both
			// iterators are reset first, so each must support reset.
			boolean seenThis;
			Object next = null;

			newItems.reset();

			while (newItems.hasNext()) {
				seenThis = false;
				next = newItems.next();

				itemsInUse.reset();

				while (itemsInUse.hasNext()) {
					if (next == itemsInUse.next()) {
						seenThis = true;

						break;
					}
				}

				if (!seenThis) {
					return next;
				}
			}

			return null;
		}

		/**
		 * Removes the field set and field permissions of the selected rows
		 * from the item.
		 * @return true if nodes were removed.
		 */
		public boolean removeSelectedNodes() {
			// Rows are handled last to first; header and provider rows are skipped because their
			// values are not permission objects. Removal edits the item's own lists.
			boolean deleted = false;

			if (this.item != null) {
				int[] selectedRows = this.getSelectedRows(true);
				PermissionsNode pn = null;
				List accessList = null;
				Object accessObj = null;

				for (int i = selectedRows.length - 1; i >= 0; i--) {

					pn = (PermissionsNode) this.outlineModel.getRowObject(selectedRows[i]);
					accessList = null;
					accessObj = null;

					if (pn.value instanceof BaseAccessItem.FieldSetAccess) {
						accessList = this.item.getFieldSetAccesses();
						accessObj = pn.value;

					} else if (pn.value instanceof BaseAccessItem.FieldAccess) {
						accessList = this.item.getFieldAccesses();
						accessObj = pn.value;
					}

					if (accessObj != null) {
						accessList.remove(accessObj);
						deleted = true;
					}
				}
			}

			if (deleted) {
				this.rowModel.reset();
				this.repaint();
			}

			return deleted;
		}

		/**
		 * Column 0 is the outline column; the model reports nothing as collapsible and supplies no
		 * icons.
		 */
		class MyOutlineModel extends GridOutlineModel {

			public MyOutlineModel(Grid controller, IndexerGridRowDataModel refModel) {
				super(controller, refModel);
			}

			@Override
			public Object getRowObject(int i) {
				return FieldAccessGrid.this.dataModel
				.getNode(i);
			}

			@Override
			public boolean isCollapsible(Object obj) {
				return false;
			}

			@Override
			public OutlineNodeIconProvider getIconProvider() {
				return null;
			}

			@Override
			public boolean isOutlineColumn(int col) {
				return col == 0;
			}

		}

		/**
		 * Keeps the flat outline list of nodes for the current item; createSearchIterator walks
		 * every node while createRowIterator goes through the outliner.
		 */
		class MyIndexerRowDataModel extends IndexerGridRowDataModel {

			public OutlineList nodeList;

			public PermissionsNode fieldSetsNode;

			public PermissionsNode fieldsNode;

			public PermissionsNode typeNodes[];

			public int cachedIndex = -1;

			@Override
			public ExtIterator createSearchIterator() {
				return this.nodeList.extIterator();
			}

			@Override
			public ExtIterator createRowIterator() {
				return new OutlinerIterator(FieldAccessGrid.this.outlineModel.getOutliner(),
						this.nodeList.extIterator(), null, true);
			}

			public MyIndexerRowDataModel() {
				buildNodes();
				rebuildList();

			}

			/**
			 * Creates the header nodes and the field provider nodes for the
			 * access type.
			 */
			public void buildNodes() {
				// Header nodes use fixed negative kinds (-30 for field sets, -15 for fields), and
				// provider nodes take their provider id as kind. Access types 1, 2 and 7 get fixed
				// provider lists; any other type asks FieldSandboxUtilities for one provider, and
				// none found leaves typeNodes null so no Fields section appears.
				this.fieldSetsNode = new PermissionsNode(
						-30, AccessPanel.resourceBundle.getString("FieldSets"));
				this.fieldsNode = new PermissionsNode(
						-15, AccessPanel.resourceBundle.getString("Fields"));

				this.typeNodes = null;
				if (FieldAccessGrid.this.accessType == 1) {
					this.typeNodes = new PermissionsNode[] {
							new PermissionsNode(FieldAccessGrid.this.sandbox.getProjectFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getTaskFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getAssignmentFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getDependencyFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getCostFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getRiskFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getIssueFields()) };
				} else if (FieldAccessGrid.this.accessType == 2) {
					this.typeNodes = new PermissionsNode[] {
							new PermissionsNode(FieldAccessGrid.this.sandbox.getTaskFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getAssignmentFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getDependencyFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getCostFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getRiskFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getIssueFields()) };
				} else if (FieldAccessGrid.this.accessType == 7) {
					this.typeNodes = new PermissionsNode[] {
							new PermissionsNode(FieldAccessGrid.this.sandbox.getResourceFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getCosFields()),
							new PermissionsNode(FieldAccessGrid.this.sandbox.getOrganizationFields()) };
				} else {
					FieldListProvider flp = FieldSandboxUtilities
							.findProvider(
							(FieldSandbox) FieldAccessGrid.this.sandbox,
							FieldAccessGrid.this.accessType);
					if (flp != null) {
						this.typeNodes = new PermissionsNode[] {
								new PermissionsNode(
										flp)
						};
					}
				}
			}

			@Override
			public void reset() {
				rebuildList();
				super.reset();
			}

			/**
			 * Sets each node's outline depth as it is appended: 0 for headers, 1 for their
			 * children, 2 for fields under a provider.
			 */
			private void addNode(MutableOutlineNode childNode, int depth) {
				this.nodeList.add(childNode);
				DefaultOutlineListNode.setOutlineLevel((DefaultOutlineListNode) childNode, depth);
			}

			/**
			 * Adds all field permissions which refer to the given field class
			 * ID.
			 */
			private void addFieldNodes(int classId, int depth) {
				// Field permissions are grouped by matching their class id to the provider's id:
				// with provider id 5, only accesses whose getClassId is 5 are added beneath it,
				// with kind -5.
				if (FieldAccessGrid.this.item.getFieldAccesses() != null) {
					BaseAccessItem.FieldAccess fa;
					for (Iterator iterator = FieldAccessGrid.this.item.getFieldAccesses()
					.iterator(); iterator.hasNext();) {
						fa = (BaseAccessItem.FieldAccess) iterator.next();

						if (fa.getClassId() == classId) {
							addNode(
									new PermissionsNode(
											-5, fa), depth + 1);
						}
					}
				}
			}

			/**
			 * Builds the field-sets header and one row per field-set access, then the fields
			 * header with each provider followed by its fields. Example: two field sets and fields
			 * only for the second provider give header, two sets, Fields, that provider and its
			 * fields.
			 */
			private void rebuildList() {
				if (this.nodeList == null) {
					this.nodeList = new OutlineList();
				} else {
					this.nodeList.clear();
				}

				if (FieldAccessGrid.this.item != null) {

					if (FieldAccessGrid.this.item.getFieldSetAccesses() != null
							&& !FieldAccessGrid.this.item.getFieldSetAccesses()
							.isEmpty()) {
						addNode(this.fieldSetsNode, 0);
						Iterator iterator = FieldAccessGrid.this.item.getFieldSetAccesses()
								.iterator();
						while (iterator.hasNext()) {
							addNode(new PermissionsNode(
									-20, iterator.next()), 1);
						}
					}

					if (this.typeNodes != null) {
						addNode(this.fieldsNode, 0);
						for (int i = 0; i < this.typeNodes.length; i++) {
							addNode(this.typeNodes[i], 1);
							addFieldNodes(((FieldListProvider) this.typeNodes[i].value)
									.getFieldDataProviderId(), 2);
							// drop provider nodes without fields
							if (this.nodeList.getLast() == this.typeNodes[i]) {
								this.nodeList.removeLast();
							}
						}
						// If every provider was dropped, the fields header is last and is removed
						// too.
						if (this.nodeList.getLast() == this.fieldsNode) {
							this.nodeList.removeLast();
						}
					}

					this.nodeList.updateHierarchy();

				}
			}
		}

		/**
		 * Only field-set and field rows are editable: column 0 changes the target, columns 1 and 2
		 * set the read and write flags.
		 */
		class MyDataModel implements GridDataModel {

			public Grid grid;

			public MyDataModel(Grid controller) {
				this.grid = controller;
			}

			public OutlineNode getNode(int rowObj) {
				return (OutlineNode) FieldAccessGrid.this.rowModel.getRowData(rowObj);
			}

			@Override
			public boolean clear(int row, int col) {
				return false;
			}

			@Override
			public Object getColumnHeaderValue(int col) {
				if (col >= 0 && col < getNumColumns()) {
					return AccessPanel.fieldHeaderInfos[col].text;
				} else {
					return "";
				}
			}

			@Override
			public HelpInfo getColumnHeaderHelpInfo(int i) {
				if (i >= 0 && i < getNumColumns()) {
					return new HelpInfo(AccessPanel.fieldHeaderInfos[i]);
				}
				return null;
			}

			@Override
			public int getNumColumns() {
				return 3;
			}

			@Override
			public int getNumRows() {
				return GridRowDataModel.Utilities
				.getLastRowIndex(
						FieldAccessGrid.this.rowModel,
						false
				);
			}

			@Override
			public Object getRowHeaderValue(int i) {
				return null;
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				// Header and provider rows refuse editing in every column.
				PermissionsNode pn = (PermissionsNode) getNode(row);
				if (pn.value instanceof BaseAccessItem.FieldSetAccess
						|| pn.value instanceof BaseAccessItem.FieldAccess) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public boolean setCellValue(Object obj, int i, int j) {
				// Choosing the same field set or field again is accepted without change; an
				// unknown name or one already used by another row of the item is refused with a
				// notice.
				PermissionsNode pn = (PermissionsNode) getNode(i);
				if (pn != null) {
					FieldSetList fsl;
					FieldSetList.FieldSet fs = null;
					switch (j) {
					case 0:
						// Field sets are found by name in the sandbox's list; fields are looked up
						// by name within the view of the field's class.
						if (pn.value instanceof BaseAccessItem.FieldSetAccess) {
							fsl = FieldAccessGrid.this.sandbox.getFieldSetList();
							fs = (FieldSetList.FieldSet) fsl.getByName(obj.toString());
							if (fs != null) {
								BaseAccessItem.FieldSetAccess fsa = (BaseAccessItem.FieldSetAccess) pn.value;
								if (fs == fsa.getFieldSet()) {
									break;
								}

								if (findMissing(new OneObjectExtIterator(fs),
										new IndirectAccessIterator(
												FieldAccessGrid.this.item.getFieldSetAccesses())) != null) {
									fsa.setFieldSet(fs);
								} else {
									MessageDialog.showNotice(
											FieldAccessGrid.this,
											AccessPanel.resourceBundle,
											"Duplicate_field_set");

									return false;
								}

							} else {
								// The name doesn't match anything
								MessageDialog.showNotice(FieldAccessGrid.this,
										AccessPanel.resourceBundle,
										"Field_set_not_found");

								return false;
							}

						} else if (pn.value instanceof BaseAccessItem.FieldAccess) {

							Field f = FieldSandboxUtilities.findFieldByNameInView(
									FieldAccessGrid.this.sandbox,
									((BaseAccessItem.FieldAccess) pn.value).getClassId(),
									obj.toString());

							if (f != null) {
								BaseAccessItem.FieldAccess fa = (BaseAccessItem.FieldAccess) pn.value;
								if (f == fa.getField()) {
									break;
								}

								if (findMissing(new OneObjectExtIterator(f),
										new IndirectAccessIterator(
												FieldAccessGrid.this.item.getFieldAccesses())) != null) {
									fa.setField(f);
								} else {
									MessageDialog.showNotice(FieldAccessGrid.this,
											AccessPanel.resourceBundle,
											"Duplicate_field");
									return false;
								}

							} else {
								// The name doesn't match anything
								MessageDialog.showNotice(FieldAccessGrid.this,
										AccessPanel.resourceBundle,
										"Field_not_found");
								return false;
							}
						}
						break;
					// Clearing read also clears write and repaints that cell, and setting write
					// also sets read, so write is never left on without read. Example: unchecking
					// read on a row with write on gives read false and write false.
					case 1:
						if (obj instanceof Boolean) {
							boolean isAdded = ((Boolean) obj).booleanValue();

							pn.setRead(isAdded);
							if (isAdded == false) {
								if (pn.getWrite()) {
									pn.setWrite(false);
									this.grid.refreshCells(i, j + 1, i, j + 1);
								}
							}
						} else {
							return false;
						}
						break;
					case 2:
						if (obj instanceof Boolean) {
							boolean isAdded = ((Boolean) obj).booleanValue();

							pn.setWrite(isAdded);
							if (isAdded == true) {
								if (pn.getRead() == false) {
									pn.setRead(true);
									this.grid.refreshCells(i, j - 1, i, j - 1);
								}
							}
						} else {
							return false;
						}
						break;
					default:
						break;
					}
				}

				return true;
			}

			@Override
			public Object getCellValue(int row, int col) {

				// Header rows have no read or write value, so those cells show an empty string.
				PermissionsNode pn = (PermissionsNode) getNode(row);
				Boolean val;

				if (pn != null) {
					switch (col) {
					case 0:
						return pn.getLabel();

					case 1:
						val = pn.getRead();
						if (val != null) {
							return val;
						}
						break;
					case 2:
						val = pn.getWrite();
						if (val != null) {
							return val;
						}
						break;
					default:
						break;
					}
				}
				return "";
			}
		}

		/**
		 * Holds a FieldSetAccess (kind -20) or FieldAccess (kind -5) from rebuildList, a header
		 * string (kind -30 or -15), or a FieldListProvider with its provider id; equality uses
		 * kind and value.
		 */
		static class PermissionsNode extends DefaultOutlineListNode {

			/**
			 * The node kind: negative for header and permission nodes, else the
			 * id of the field data provider.
			 */
			public int kind;
			public Object value;

			public PermissionsNode(int kind, Object value) {
				this.kind = kind;
				this.value = value;
			}

			public PermissionsNode(FieldListProvider flp) {
				this.kind = flp.getFieldDataProviderId();
				this.value = flp;
			}

			@Override
			public int hashCode() {
				final int PRIME = 31;
				int result = 1;
				result = PRIME * result
				+ ((this.value == null) ? 0 : this.value.hashCode());
				result = PRIME * result + this.kind;
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				final PermissionsNode other = (PermissionsNode) obj;
				if (this.kind != other.kind)
					return false;
				if (!this.value.equals(other.value))
					return false;
				return true;
			}

			public String getLabel() {
				String label = "";

				if (this.value instanceof BaseAccessItem.FieldSetAccess) {
					label = ((BaseAccessItem.FieldSetAccess) this.value).getName();
				} else if (this.value instanceof BaseAccessItem.FieldAccess) {
					label = ((BaseAccessItem.FieldAccess) this.value).getName();
				} else if (this.value != null) {
					label = this.value.toString();
				}

				return label;

			}

			@Override
			public String toString() {
				return getLabel() + " " + this.kind;
			}

			/**
			 * Read maps to the field set's inherited flag and the field's visible flag; header and
			 * provider nodes ignore the call.
			 */
			public void setRead(boolean isAdded) {
				if (this.value instanceof BaseAccessItem.FieldSetAccess) {
					((BaseAccessItem.FieldSetAccess) this.value).setInherited(isAdded);
				} else if (this.value instanceof BaseAccessItem.FieldAccess) {
					((BaseAccessItem.FieldAccess) this.value).setVisible(isAdded);
				}
			}

			/**
			 * Returns the read flag, or null for nodes without permissions.
			 */
			public Boolean getRead() {
				if (this.value instanceof BaseAccessItem.FieldSetAccess) {
					return ((BaseAccessItem.FieldSetAccess) this.value).isInherited();
				} else if (this.value instanceof BaseAccessItem.FieldAccess) {
					return ((BaseAccessItem.FieldAccess) this.value).isVisible();
				}
				return null;
			}

			/**
			 * Write maps to the field set's locked flag and the field's editable flag; header and
			 * provider nodes ignore the call.
			 */
			public void setWrite(boolean isAdded) {
				if (this.value instanceof BaseAccessItem.FieldSetAccess) {
					((BaseAccessItem.FieldSetAccess) this.value).setLocked(isAdded);
				} else if (this.value instanceof BaseAccessItem.FieldAccess) {
					((BaseAccessItem.FieldAccess) this.value).setEditable(isAdded);
				}
			}

			/**
			 * Returns the write flag, or null for nodes without permissions.
			 */
			public Boolean getWrite() {
				if (this.value instanceof BaseAccessItem.FieldSetAccess) {
					return ((BaseAccessItem.FieldSetAccess) this.value).isLocked();
				} else if (this.value instanceof BaseAccessItem.FieldAccess) {
					return ((BaseAccessItem.FieldAccess) this.value).isEditable();
				}
				return null;
			}

		}// PermissionsNode class

	}

	/**
	 * Lets the user check the field sets to grant access to.
	 */
	public class AddFieldSetsDialog extends ExtJDialog implements ActionListener {

		public Sandbox sandbox;

		/**
		 * The caller's set, edited in place; the caller reads it only when getFieldData returns
		 * true.
		 */
		public HashSet selectedSets;

		private JPanel contentPanel = new JPanel();

		private OKCancelHelpPanel dialogButtons = new OKCancelHelpPanel();

		/**
		 * Set only by OK, so closing the dialog any other way leaves it false.
		 */
		private boolean confirmed = false;

		public AddFieldSetsDialog(Sandbox sandbox, Dialog owner, HashSet selectedSets) {
			super(owner, AccessPanel.resourceBundle, "Add_Field_Sets", true);

			this.sandbox = sandbox;
			this.selectedSets = selectedSets;
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(this.contentPanel, BorderLayout.CENTER);
			this.contentPanel.setLayout(new ExtGridBagLayout());
			this.contentPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
			this.contentPanel.add(new JScrollPane(new FieldSetCheckBoxList()),
					new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
							GridBagConstraints.NORTH, GridBagConstraints.BOTH,
							new Insets(6, 6, 6, 6), 0, 0));
			this.contentPanel.add(this.dialogButtons, new GridBagConstraints(0,
					1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			// Enter triggers OK.
			getRootPane().setDefaultButton(this.dialogButtons.okButton);
			this.dialogButtons.okButton.addActionListener(this);
			this.dialogButtons.cancelButton.addActionListener(this);
			this.dialogButtons.helpButton.addActionListener(this);
			pack();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == this.dialogButtons.okButton) {
				this.confirmed = true;
				dispose();
			} else if (e.getSource() == this.dialogButtons.cancelButton) {
				dispose();
			} else if (e.getSource() == this.dialogButtons.helpButton) {
				setHelpPage("dlgAddFieldSets");
				showHelp();
			}
		}

		/**
		 * Reports only whether OK was pressed; the chosen sets are in selectedSets.
		 */
		public boolean getFieldData() {
			return this.confirmed;
		}

		public class FieldSetCheckBoxList extends ExtJList {

			public FieldSetCheckBoxList() {
				this.setVisibleRowCount(10);
				this.setCellRenderer(new ExtJCheckBoxListCellRenderer() {

					public Component getListCellRendererComponent(JList list,
							Object value, int index, boolean isSelected,
							boolean cellHasFocus) {
						super.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
						// Each entry is drawn checked by membership in selectedSets, not by the
						// list selection.
						setSelected(AddFieldSetsDialog.this.selectedSets.contains(value));
						return this;
					}
				});

				// Membership is toggled on mouse press over a row; an index of -1, which
				// locationToIndex gives for an empty list, is ignored.
				this.addMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent e) {
						int index = FieldSetCheckBoxList.this.locationToIndex(e.getPoint());
						if (index != -1) {
							FieldSetList.FieldSet fs = (FieldSetList.FieldSet) FieldSetCheckBoxList.this.getModel()
							.getElementAt(index);
							if (AddFieldSetsDialog.this.selectedSets.contains(fs)) {
								AddFieldSetsDialog.this.selectedSets.remove(fs);
							} else {
								AddFieldSetsDialog.this.selectedSets.add(fs);
							}
							FieldSetCheckBoxList.this.repaint();
						}
					}
				});

				// Lists every field set of the sandbox with single selection.
				this.setModel(new IteratorListModel(
						new CollectionExtIterator(
								AddFieldSetsDialog.this.sandbox
								.getFieldSetList())));
				this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			}
		}

	}// add fieldSetsDialog

}// AccessPanel

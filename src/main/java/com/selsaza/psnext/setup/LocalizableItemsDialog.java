package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldRichTextData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FilterListDialog;
import com.selsaza.psnext.framework.FindTextDialog;
import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.MasterReportList;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRichTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextAreaRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ServletJobNamedItemList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowACLList;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowItemList;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;

import unnamed.PropertiesEscaper;

/** LocalizableItemsDialog displays all localizable items, with one column per language. */
public class LocalizableItemsDialog extends ExtJDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	public static ResourceBundle resourceBundle = ExtResourceBundle
			.getBundle("setup.LocalizableItemsDialog");

	// Headers for the location and base name columns
	private final static GridColHeaderInfo columnHeaders[] = new GridColHeaderInfo[2];

	static {
		columnHeaders[0] = new GridColHeaderInfo(resourceBundle, "Location");
		columnHeaders[1] = new GridColHeaderInfo(resourceBundle, "Base_Name");
	}

	// set when the dialog is closed with OK
	private boolean dirty;

	// indicates if view is read only
	private boolean readOnly;

	/** This is the spread sheet displaying each localizable item. */
	private OutlineGrid grid;

	/** The backing store for the item list */
	private DataModel dataModel;

	private ExtJLabel noteLabel = new ExtJLabel();

	private ExtJLabel collectionLabel = new ExtJLabel();

	private ExtJTextField textField = new ExtJTextField();

	private ExtJToolBar toolBar = new ExtJToolBar();

	private JPanel buttonPanel = new JPanel();

	private ExtJButton closeButton = new ExtJButton();

	private ExtJButton okButton = new ExtJButton();

	private ExtJButton helpButton = new ExtJButton();

	private GridLayout buttonLayout = new GridLayout();

	private ExtJButton importButton = new ExtJButton();

	private ExtJButton exportButton = new ExtJButton();

	private ExtJButton filterButton = new ExtJButton();

	private ExtJButton resetButton = new ExtJButton();

	private PopupMenuComboBox collectionComboBox = new PopupMenuComboBox();

	/** These are all the currently visible items. */
	private List<LocalizableItem> visibleItems = new ArrayList<LocalizableItem>();

	private List<LocalizableItem> pendingItems = new ArrayList<LocalizableItem>();

	// All collected localizable items
	public List<LocalizableItem> items = new ArrayList<LocalizableItem>();

	// The items as collected when the dialog was opened
	public List<LocalizableItem> originalItems;

	// Set true when any changes are made, set false when they are committed
	public boolean modified = false;

	// The current sandbox in use
	public Sandbox sandbox;

	// Mask of the items that have been snapshotted
	public long snapshotBits = 0;

	// These represent which items we have locked
	public long lockBits = 0;

	// Items that are always locked one by one
	public long lockableMask = 0x0218000000000000L;

	// The default set of items we gather
	public long defaultFilter = 0L;

	// The current filter applied to the list of visible items
	public long filterMask = 0L;

	// set while a file is being imported
	public boolean importing = false;

	public boolean saving = false;

	/** This buffer ends up with our duplicate keys to be reported in a text box */
	public StringBuffer duplicateMessages = new StringBuffer(256);

	/** This buffer ends up with our duplicate values to be reported in a text box */
	public StringBuffer duplicateValues = new StringBuffer(256);

	// imported keys that match no localizable item
	public StringBuffer missingKeys = new StringBuffer(256);

	// imported values that could not be set
	public StringBuffer failedUpdates = new StringBuffer(256);

	// These are the fields we'll use in the filter dialog
	public ArrayList filterFields = new ArrayList();

	// The current set of active filters
	public ArrayList activeFilters = new ArrayList();

	// The current collection selected as a filter
	public SolutionBundle selectedBundle = null;

	// collections by corporate preference set id
	public HashMap<Long, HashSet<SolutionBundle>> bundlesByPreference;

	public NamedItemList staticReports = new NamedItemList();

	// The corporate view preferences
	private ViewPreferences viewPreferences;

	public MasterReportList reportList;

	public PermRolesSetupItem permRoles = null;

	// The scheduled jobs, grouped by job type
	public ServletJobNamedItemList scheduledJobs;

	public String[] languageCodes = new String[Util.getLanguageCodes().length];

	public String[] languageNames = new String[Util.getLanguageLabelKeys().length];

	// the current sort column, -1 if none
	public int sortColumn = -1;

	// -1 = no sort,
	// 0 = ascending,
	// 1 = descending
	public int sortDirection = -1;

	private FilterField booleanFilter = null;

	/** Create the Localizable Dialog */
	public LocalizableItemsDialog(boolean readonly) {
		super(Client.getMainFrame(), resourceBundle, "Localizable_Title", true);
		setName("dlgLocalizableItemsDialog");

		// Initialize our sandbox
		sandbox = Util.getSandbox();

		// We need the list of languages
		for (int i = 0; i < Util.getLanguageCodes().length; i++) {
			languageCodes[i] = Util.getLanguageCodes()[i];
			String languageName = Util.getResources().getString(Util.getLanguageLabelKeys()[i])
					.replace("&", "");
			languageNames[i] = languageName;
		}

		// set the default filter
		defaultFilter = 288098764014781446L;

		// Collect up our initial copy
		items = collectItems();

		// The current filter starts as the default set
		filterMask = defaultFilter;

		// set the filter items
		MaskFilterField calendar = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Calendars"),
				0x0000000000000400L);
		filterFields.add(calendar);

		MaskFilterField collection = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("Collections"), 0x0040000000000000L);
		filterFields.add(collection);

		MaskFilterField preferences = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("Corp_Perferences"), 0x0000080000000000L);
		filterFields.add(preferences);

		MaskFilterField costItemCategories = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("Cost_Data"), 0x0000000000000002L);
		filterFields.add(costItemCategories);

		MaskFilterField dataViews = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("Data_Views"), 0x0000000020000000L);
		filterFields.add(dataViews);

		MaskFilterField emailSetup = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("Email"), 0x0000000400000000L);
		filterFields.add(emailSetup);

		MaskFilterField fieldSet = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Fields"),
				0x0000000000040000L);
		filterFields.add(fieldSet);

		MaskFilterField fiscalPeriods = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("Fiscal_Periods"), 0x0000000000000004L);
		filterFields.add(fiscalPeriods);

		MaskFilterField forms = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Forms"),
				0x0000004000000000L);
		filterFields.add(forms);

		MaskFilterField interlinkMap = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("Interlink_Maps"), 0x0000000008000000L);
		filterFields.add(interlinkMap);

		MaskFilterField logs = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Logs"),
				0x0000000001000000L);
		filterFields.add(logs);

		MaskFilterField PermRoles = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Permission_Roles"),
				0x0100000000000000L);
		filterFields.add(PermRoles);

		MaskFilterField portfolioFilter = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("Portfolio_Filters"), 0x0000000000008000L);
		filterFields.add(portfolioFilter);

		MaskFilterField projValRules = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("Project_Validation_Rules"), 0x0001000000000000L);
		filterFields.add(projValRules);

		MaskFilterField reports = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Reports"),
				0x0010000000000000L);
		filterFields.add(reports);

		MaskFilterField categories = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Report_Categories"),
				0x0020000000000000L);
		filterFields.add(categories);

		MaskFilterField schedJobs = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Scheduled_Jobs"),
				0x0200000000000000L);
		filterFields.add(schedJobs);

		MaskFilterField staticReports = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("Static_Reports"), 0x0008000000000000L);
		filterFields.add(staticReports);

		MaskFilterField styleSheet = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Style_Sheets"),
				0x0002000000000000L);
		filterFields.add(styleSheet);

		MaskFilterField tableDef = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Table_Lookup"),
				0x0000000000400000L);
		filterFields.add(tableDef);

		MaskFilterField type = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Types"),
				0x0000800000000000L);
		filterFields.add(type);

		MaskFilterField uiCommand = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("UI_Commands"),
				0x0000000080000000L);
		filterFields.add(uiCommand);

		MaskFilterField userRole = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("User_Roles"),
				0x0000000800000000L);
		filterFields.add(userRole);

		MaskFilterField workFlowItem = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("Workflows"), 0x0000000000100000L);
		filterFields.add(workFlowItem);

		MaskFilterField workspace = new MaskFilterField(Util.getSandbox(), -1, -1, 4,
				FieldDataOperator.getParentOperator(), resourceBundle.getString("Workspaces"),
				0x0080000000000000L);
		filterFields.add(workspace);

		MaskFilterField xmlExportScenario = new MaskFilterField(Util.getSandbox(), -1, -1,
				4, FieldDataOperator.getParentOperator(),
				resourceBundle.getString("XML_Export_Scenarios"), 0x0004000000000000L);
		filterFields.add(xmlExportScenario);

		// All filters start active, so the first filterMask built from them is the OR of every
		// mask listed above.
		activeFilters.addAll(filterFields);

		// On open, items that are read only only because their uid is missing can be fixed in
		// place. Saving them and collecting again should leave fewer read only items.
		if (hasLockedItems(true)) {
			if (MessageDialog.showConfirm(this, resourceBundle, "Read_only_items_try_save") == 0) {
				// try to apply changes
				try {
					// Put up a wait cursor -- this might take a while
					CursorMgr.pushWaitCursor();

					// apply changes
					applyChanges();

					// Recollect items
					items = collectItems();

				} finally {
					CursorMgr.popCursor();
				}
			}
		}
		// Update the visible items list
		if (refreshItems()) {
			MessageDialog.showNotice(this, resourceBundle, "Still_read_only_items");
		}

		// originalItems shares the same list object as items; it is not a copy.
		originalItems = items;

		dirty = false;

		// Set read only option
		this.readOnly = readonly;

		// Initialize the grid
		dataModel = new DataModel();
		grid = new OutlineGrid(dataModel, null, null, true, true);
		grid.setSelectionMode(2);
		grid.setDisplayMode(2);

		try {
			// Configure the dialog
			jbInit();
		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e, "Initialization error in LocalizableStringsDialog");
		}

		// Initialize size
		setSize(800, 500);

		// Add listeners
		okButton.addActionListener(this);
		closeButton.addActionListener(this);
		helpButton.addActionListener(this);
		importButton.addActionListener(this);
		exportButton.addActionListener(this);
		filterButton.addActionListener(this);
		resetButton.addActionListener(this);

		if (grid != null) {
			// Set default column width
			grid.setAutoResizeMode(0);
			grid.getDefaultColumnSizes().setDefaultWidth(1, 100);
			for (int i = 0; i < languageCodes.length; i++) {
				grid.getDefaultColumnSizes().setDefaultWidth(i + 2, 100);
			}
		}
	}

	public FilterField getFilterField(FieldSandbox fieldSandbox) {
		// The boolean filter is created on first use and then reused for every MaskFilterField.
		if (booleanFilter == null) {
			booleanFilter = FieldBooleanData.createFilter((Sandbox) fieldSandbox);
		}
		return booleanFilter;
	}

	// Layout the dialog
	private void jbInit() throws Exception {
		collectionComboBox.setName("cbCollections");

		ExtAction action = new ExtAction(resourceBundle, "", "Import_Tip",
				ImageUtil.loadMenuIcon("importxml.png"));
		importButton.installAction(action);
		importButton.setEnabled(false);

		action = new ExtAction(resourceBundle, "", "Export_Tip",
				ImageUtil.loadMenuIcon("exportxml.png"));
		exportButton.installAction(action);
		exportButton.setEnabled(false);

		action = new ExtAction(resourceBundle, "", "Filter_Tip",
				ImageUtil.loadMenuIcon("setfilter.png"));
		filterButton.installAction(action);
		filterButton.setEnabled(true);

		action = new ExtAction(resourceBundle, "", "Reset_Tip",
				ImageUtil.loadMenuIcon("i18resetuid.png"));
		resetButton.installAction(action);
		resetButton.setEnabled(false);

		collectionLabel.setBundleText(resourceBundle, "Collection_label");
		collectionLabel.setLabelFor(collectionComboBox);

		collectionComboBox.addItem("");
		for (SolutionBundle entry : (Iterable<SolutionBundle>) sandbox.getSolutionBundles()) {
			collectionComboBox.addItem(entry.getName());
		}

		// Listen for the collections combo to change
		collectionComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onCollectionSelected(evt);
			}
		});

		// The main panel
		getContentPane().setLayout(new ExtGridBagLayout());
		noteLabel.setBundleText(resourceBundle, "Note_label");
		grid.setBorder(BorderFactory.createLoweredBevelBorder());

		// Order the toolbar components
		toolBar.setRequestFocusEnabled(false);
		toolBar.setBorderPainted(false);
		toolBar.setFloatable(false);
		toolBar.add(importButton);
		toolBar.add(exportButton);
		toolBar.add(resetButton);
		toolBar.addSeparator();
		// The collection selector is shown only when at least one collection exists besides the
		// empty first entry.
		if (collectionComboBox.getItemCount() > 1) {
			toolBar.add(collectionLabel);
			toolBar.add(collectionComboBox);
		}
		toolBar.add(filterButton);

		// Configure the buttons
		closeButton.setBundleText(resourceBundle, readOnly ? "Close" : "Cancel");
		okButton.setBundleText(resourceBundle, "OK");
		helpButton.setBundleText(resourceBundle, "Help");

		buttonPanel.setLayout(buttonLayout);
		buttonLayout.setHgap(12);

		// Set the default button
		getRootPane().setDefaultButton(okButton);

		int row = 0;

		getContentPane().add(noteLabel,
				new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(6, 6, 6, 3), 0, 0));

		getContentPane().add(toolBar,
				new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

		getContentPane().add(grid,
				new GridBagConstraints(0, row++, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));

		// The button panel is placed in grid row 5, not the next row index.
		getContentPane().add(buttonPanel,
				new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

		// Don't allow changes
		textField.setEditable(!readOnly);

		// Add the ok button if not in read only mode
		if (!readOnly) {
			buttonPanel.add(okButton, null);
		}

		// Always add the cancel/close button
		buttonPanel.add(closeButton, null);

		// Always add the help button
		buttonPanel.add(helpButton, null);
	}

	@Override
	public void show() {
		grid.requestFocus();
		super.show();
	}

	@Override
	public void addNotify() {
		super.addNotify();
	}

	// Snapshot and lock the setup data and load the items kept outside the sandbox
	public void getFieldData() {
		snapshotBits = 0;

		try {
			// Make a snapshot of our system objects using the default filter as the mask
			sandbox.updateLocks(this.defaultFilter, 2L, lockBits, true);

			// Add the standard lock bits
			lockBits |= 2L;

			sandbox.refreshSharedData(false, true);

			sandbox.refreshSharedLists(false, true);

			// Lock the scheduled jobs definition
			try {
				ServletJobDefinition.JobDefGeneration.remoteGet(true);
				// The scheduled jobs bit is set only when remoteGet succeeds. A LockException
				// leaves it clear, so commitLocks will not release a lock it never took.
				lockBits |= 0x0200000000000000L;
			} catch (LockException e) {
				MessageDialog.showWarning(resourceBundle, "ScheduledJobs_lock_failed");
			}

			// Lock the forms
			if (!sandbox.lockForms(true)) {
				MessageDialog.showWarning(resourceBundle, "Forms_lock_failed");
			} else {
				lockBits |= 0x0000004000000000L;
			}

			// snapshotBits is set only after the locks are taken. An exception before this point
			// leaves it at 0.
			snapshotBits = defaultFilter;

			try {
				// load and add in our static reports
				staticReports = new NamedItemList();
				ArrayList staticReportObjects = CannedReportObject.loadAllConfigs(sandbox);
				Collections.sort(staticReportObjects);
				staticReports.addAll(staticReportObjects);
				staticReports.setNameKey("StaticReports");

				// Get view preferences
				viewPreferences = ViewPreferences.loadCorporateRemote(false);

				// keep only the corporate preferences
				viewPreferences = new ViewPreferences(viewPreferences,
						new PreferenceList.CorpCriteria(viewPreferences.getCorporateSets().createAllSetItemIdSet()),
						true, true);

				// Finally grab the permission roles item
				permRoles = PermRolesSetupItem.loadRemote(false);
			} catch (LockException e) {
				// ignored
			}
		} catch (Throwable e) {
			com.selsaza.psnext.util.ErrorProcessing.report(e);
		}

	}

	public NamedItemList buildJobList() {
		// Get our sched jobs definition
		scheduledJobs = new ServletJobNamedItemList();
		scheduledJobs.setNameKey("ScheduledJobs");

		// We classify our ServletJobs into View, Email, and Report categories
		NamedItemList views = new NamedItemList();
		views.setNameKey("View");

		NamedItemList emails = new NamedItemList();
		emails.setNameKey("Email");

		NamedItemList reports = new NamedItemList();
		reports.setNameKey("Report");

		ArrayList values = new ArrayList();
		PersistentObject.selectFromDB(sandbox, values, null,
				ServletJobDefinition.class.getName());
		for (Object value : values) {
			final ServletJobDefinition definition = (ServletJobDefinition) value;
			definition.setDBstate(1);
			if (definition.internalId >= 0L) {
				definition.validate(this.sandbox);
				// job types: 0 report, 1 not listed, 2 view, 3 email
				if (definition.jobType == 0) {
					reports.add(definition);
				} else if (definition.jobType == 1) {
					// not listed
				} else if (definition.jobType == 2) {
					views.add(definition);
				} else if (definition.jobType == 3) {
					emails.add(definition);
				}
			}
		}

		// Make our NamedItemList the collection of our 3 types

		if (!reports.isEmpty()) {
			scheduledJobs.add(reports);
		}

		if (!views.isEmpty()) {
			scheduledJobs.add(views);
		}

		if (!emails.isEmpty()) {
			scheduledJobs.add(emails);
		}

		scheduledJobs.setSuppressDuplicatePrompt(true);

		return scheduledJobs;
	}

	// Get all the localizable items we're concerned with
	public List<LocalizableItem> collectItems() {
		// The list
		List<LocalizableItem> collectedItems = new ArrayList<LocalizableItem>();
		try {
			// Put up the wait cursor
			CursorMgr.pushWaitCursor(this);

			// grab the field data
			getFieldData();

			// Calendars
			sandbox.getCalendars().setNameKey("Calendar");
			collectLocalizable(0x0000000000000400L, sandbox.getCalendars(), collectedItems);

			// Collections
			sandbox.getSolutionBundles().setNameKey("Collections");
			collectLocalizable(0x0040000000000000L, sandbox.getSolutionBundles(), collectedItems);

			// Corporate preference sets
			collectLocalizable(0x0000080000000000L, viewPreferences.buildCorpSetList(),
					collectedItems);

			// Cost Item Categories
			sandbox.getCostItemCategories().setNameKey("CostItemCategories");
			collectLocalizable(0x0000000000000002L, sandbox.getCostItemCategories(), collectedItems);

			// Cost Unit Groups
			sandbox.getCostUnitGroups().setNameKey("CostUnitGroups");
			collectLocalizable(0x0000000000000002L, sandbox.getCostUnitGroups(), collectedItems);

			// Data Views
			sandbox.getDataViews().setNameKey("DataViews");
			collectLocalizable(0x0000000020000000L, sandbox.getDataViews(), collectedItems);

			// Emails
			collectLocalizable(0x0000000400000000L, sandbox.getEmailItems(), collectedItems);

			// Fields
			collectLocalizable(0x0000000000040000L, sandbox.getFields(), collectedItems);

			// Field ACLs
			sandbox.getFieldACLs().setNameKey("FieldACL");
			collectLocalizable(0x0000000000040000L, sandbox.getFieldACLs(), collectedItems);

			// Icon Maps
			sandbox.getIconMaps().setNameKey("IconMaps");
			collectLocalizable(0x0000000000040000L, sandbox.getIconMaps(), collectedItems);

			// Pick Lists
			sandbox.getPickLists().setNameKey("PickLists");
			collectLocalizable(0x0000000000040000L, sandbox.getPickLists(), collectedItems);

			// Alias Maps
			sandbox.getAliasMaps().setNameKey("AliasMaps");
			collectLocalizable(0x0000000000040000L, sandbox.getAliasMaps(), collectedItems);

			// Field Sets
			sandbox.getFieldSets().setNameKey("FieldSet");
			collectLocalizable(0x0000000000040000L, sandbox.getFieldSets(), collectedItems);

			// Fiscal Periods
			sandbox.getFiscalPeriods().setNameKey("FiscalPeriods");
			collectLocalizable(0x0000000000000004L, sandbox.getFiscalPeriods(), collectedItems);

			// Forms
			collectLocalizable(0x0000004000000000L, sandbox.getForms(), collectedItems);

			// Interlink Maps
			sandbox.getInterlinkMaps().setNameKey("InterlinkMap");
			collectLocalizable(0x0000000008000000L, sandbox.getInterlinkMaps(), collectedItems);

			// Logs
			sandbox.getLogs().setNameKey("Logs");
			collectLocalizable(0x0000000001000000L, sandbox.getLogs(), collectedItems);

			// Permission Roles
			if (permRoles != null) {
				NamedItemList channel = new NamedItemList();
				channel.setNameKey("PermissionRoles");
				channel.add(permRoles);

				collectLocalizable(0x0100000000000000L, channel, collectedItems);
			}

			// Portfolio Filters
			sandbox.getPortfolioFilters().setNameKey("PortfolioFilters");
			collectLocalizable(0x0000000000008000L, sandbox.getPortfolioFilters(), collectedItems);

			// Preferences
			collectLocalizable(0x0000080000000000L, viewPreferences.buildPreferenceTree(),
					collectedItems);

			// Project validation rules
			sandbox.getProjectValidationRules().setNameKey("ProjValidationRules");
			collectLocalizable(0x0001000000000000L, sandbox.getProjectValidationRules(),
					collectedItems);

			// Report categories and reports
			reportList = sandbox.getMasterReportList();
			reportList.reloadAll(sandbox);
			collectLocalizable(0x0020000000000000L, reportList.getCategoryItems(),
					collectedItems);
			collectLocalizable(0x0010000000000000L, reportList.getReportItems(),
					collectedItems);

			// Static Reports
			collectLocalizable(0x0008000000000000L, staticReports, collectedItems);

			// Scheduled Jobs
			collectLocalizable(0x0200000000000000L, buildJobList(), collectedItems);

			// Style Sheets
			sandbox.getStyleSheets().setNameKey("StyleSheets");
			collectLocalizable(0x0002000000000000L, sandbox.getStyleSheets(), collectedItems);

			// Table Lookup
			sandbox.getTableLookupDefs().setNameKey("TableLookupDef");
			collectLocalizable(0x0000000000400000L, sandbox.getTableLookupDefs(), collectedItems);

			// Types
			collectLocalizable(0x0000800000000000L, sandbox.getTypes(), collectedItems);

			// User Roles
			sandbox.getUserRoles().getItemList().setNameKey("UserRoles");
			collectLocalizable(0x0000000800000000L, sandbox.getUserRoles().getItemList(), collectedItems);

			// Workflows
			collectLocalizable(0x0000000000100000L, sandbox.getWorkflows(true), collectedItems);

			// Workspaces
			sandbox.getWorkspaces().getItemList().setNameKey("Workspace");
			collectLocalizable(0x0080000000000000L, sandbox.getWorkspaces().getItemList(), collectedItems);

			// UI Commands
			sandbox.getUICommands().setNameKey("UICommand");
			collectLocalizable(0x0000000080000000L, sandbox.getUICommands(), collectedItems);

			// XML Export Scenarios
			sandbox.getXMLExportScenarios().setNameKey("XMLExportScenario");
			collectLocalizable(0x0004000000000000L, sandbox.getXMLExportScenarios(), collectedItems);

		} finally {
			// Release the mouse cursor
			CursorMgr.popCursor(this);
		}

		// return the collected items
		return collectedItems;
	}

	// Collects the localizable items of a list (two levels deep) or of a single provider
	private void collectLocalizable(long uid, Object collectionPayload,
			List<LocalizableItem> collectedItems) {
		// A NamedItemList's name key is the path prefix. Lists nested one level add their own name
		// key after a dot, and preference lists add both the sublist name and the list name.
		if (collectionPayload instanceof NamedItemList) {
			final NamedItemList collection = (NamedItemList) collectionPayload;
			String path = ((NamedItemList) collectionPayload).getNameKey();
			Iterator entries = collection.iterator();
			while (entries.hasNext()) {
				Object entry = entries.next();

				// Nested lists: the path is joined with "."
				if (collection.size() > 0 && entry instanceof NamedItemList) {
					NamedItemList sublist = (NamedItemList) entry;
					Iterator values = sublist.iterator();
					while (values.hasNext()) {
						final Object value = values.next();

						if (value instanceof NamedItemList) {
							NamedItemList subsublist = (NamedItemList) value;
							// Don't try to iterate over an empty list
							if (subsublist != null && subsublist.size() > 0) {
								subsublist.getLocalizableItems(null, uid, path + "."
										+ sublist.getNameKey(), collectedItems);
							}
						} else if (value instanceof LocalizableProvider) {
							final LocalizableProvider provider = (LocalizableProvider) value;
							provider.getLocalizableItems(provider, uid, path + "."
									+ sublist.getNameKey(), collectedItems);
						} else if (value instanceof PreferenceList) {
							final PreferenceList prefList = (PreferenceList) value;
							final String prefPath0 = path + "." + sublist.toString() + "."
									+ prefList.getName();

							final ExtIterator it = prefList.getItemIterator();
							it.rewind();
							while (it.hasNext()) {
								final PreferenceItem prefItem = (PreferenceItem) it.next();
								if (prefItem instanceof LocalizableProvider) {
									prefItem.getLocalizableItems(prefList, uid, prefPath0,
											collectedItems);
								}
							}
						} else if (value instanceof NamedItem) {
							// plain named items have nothing to collect
						}
					}
				} else if (entry instanceof LocalizableProvider) {
					final LocalizableProvider provider = (LocalizableProvider) entry;
					provider.getLocalizableItems(provider, uid, path, collectedItems);
				}
			}
		} else if (collectionPayload instanceof LocalizableProvider) {
			final LocalizableProvider provider = (LocalizableProvider) collectionPayload;
			// A bare provider that is not in a list gets an empty path.
			provider.getLocalizableItems(provider, uid, "", collectedItems);
		}
	}

	// return true if we have locked items
	public boolean hasLockedItems(boolean uidOnly) {
		// With uidOnly, only invalid items that are missing their uid count; otherwise any invalid
		// item counts.
		for (LocalizableItem item : items) {
			if (item.invalid) {
				if (uidOnly && item.uidMissing) {
					return true;
				}
				if (!uidOnly) {
					return true;
				}
			}
		}
		return false;
	}

	// Reports items whose keys end in the same last two parts.
	// If interactive, asks whether to continue and returns the answer.
	public boolean checkDuplicateKeys(boolean interactive) {
		boolean hasDupes = false;
		Map<String, List<String>> keyMap = new HashMap<String, List<String>>();

		for (LocalizableItem item : items) {
			if (item.invalid) {
				continue;
			}
			String label = item.getLabel();
			// break at each .
			String[] parts = label.split("\\.");
			// Labels with fewer than two dot separated parts cannot form a key. They are logged
			// and left out of the check.
			if (parts.length < 2) {
				String msg = MessageFormat.format(resourceBundle.getString("Bad_key_0"), label);
				System.out.println(msg);
				continue;
			}
			// we'll key on the last two parts
			String key = parts[parts.length - 2] + "." + parts[parts.length - 1];
			if (keyMap.containsKey(key)) {
				keyMap.get(key).add(MessageFormat.format(
						resourceBundle.getString("Key_0_Value_1"), label,
						item.getLocalizableString().getLocalized()));
			} else {
				List<String> valueList = new ArrayList<String>();
				valueList.add(MessageFormat.format(resourceBundle.getString("Key_0_Value_1"), label,
						item.getLocalizableString().getLocalized()));
				keyMap.put(key, valueList);
			}
		}
		// reset the messages
		clearMessages();
		for (Map.Entry<String, List<String>> entry : keyMap.entrySet()) {
			String msgkey = entry.getKey();
			List<String> valueList = entry.getValue();
			// If we have more than one they're all dupes.
			if (valueList.size() > 1) {
				String msgvalue = MessageFormat.format(resourceBundle.getString("Duplicate_keys_0"),
						msgkey);
				duplicateMessages.append(msgvalue);
				duplicateMessages.append('\n');
				for (int x = 0; x < valueList.size(); x++) {
					duplicateMessages.append(valueList.get(x));
					duplicateMessages.append('\n');
				}
				hasDupes = true;
			}
		}
		if (hasDupes) {
			// In interactive mode the return value means "continue", so no duplicates returns
			// true. In the other mode it means "duplicates found".
			if (interactive) {
				if (ScrollableMsgDlg.showMessage(this,
						resourceBundle.getString("Dupe_uids_found_prompt")
								+ duplicateMessages.toString(),
						resourceBundle.getString("Duplicates_detected"), 0, 1, false) == 0) {
					return true;
				}
				return false;
			} else {
				ScrollableMsgDlg.showMessage(this, duplicateMessages.toString(),
						resourceBundle.getString("Duplicates_detected"), 1, false);
			}
		} else {
			if (interactive) {
				return true;
			}
			MessageDialog.showNotice(this, resourceBundle, "No_duplicates_detected");
		}
		return hasDupes;
	}

	/**
	 * The name of the item type of a uid mask (as given to collectLocalizable): the label of the mask
	 * filter for it, else the mask in hex.
	 */
	private String getItemTypeName(long mask) {
		for (Object f : filterFields)
			if (f instanceof MaskFilterField && ((MaskFilterField) f).mask == mask)
				return ((MaskFilterField) f).getLabel();
		return Long.toHexString(mask);
	}

	// Lock and save the read only items that are missing their uid
	public boolean applyChanges() {
		String failedItems = "";

		for (LocalizableItem item : items) {
			if (item.invalid && item.uidMissing) {
				if (!lockItem(item)) {
					failedItems = failedItems + getItemTypeName(item.getItemId()) + "\n";
				} else {
					modified = true;
				}
				// DBstate 3 is set on the persistent object even when the lock failed.
				if (item.value instanceof PersistentObject) {
					((PersistentObject) item.value).setDBstate(3);
				}
			}
		}
		// Only lock successes set modified, so with no successes commitLocks is not called.
		if (modified) {
			commitLocks();
		}
		if (!failedItems.isEmpty()) {
			MessageDialog.showFormattedNotice(this, resourceBundle, "Failed_to_get_locks_for_0",
					new Object[] { failedItems });
		}
		return modified;
	}

	// Rebuilds the visible items from the current filter; returns true if any is read only
	public boolean refreshItems() {
		// build our bundles by pref
		if (bundlesByPreference == null) {
			// The preference to collection map is built once per dialog and not rebuilt when
			// collections change. Each collection is added at most once per preference, through
			// the break.
			bundlesByPreference = new HashMap<Long, HashSet<SolutionBundle>>();
			for (Iterator i = viewPreferences.getCorporateSets().iterator(); i.hasNext();) {
				CorporatePreferenceSet pref = (CorporatePreferenceSet) i.next();
				for (SolutionBundle bundle : (Iterable<SolutionBundle>) this.sandbox
						.getSolutionBundles()) {
					for (Object item : bundle.getItemSet()) {
						if (item instanceof CorporatePreferenceSet) {
							if (pref.getInternalId() == ((CorporatePreferenceSet) item)
									.getInternalId()) {
								HashSet<SolutionBundle> bundles = bundlesByPreference.get(pref
										.getInternalId());
								if (bundles == null) {
									bundles = new HashSet<SolutionBundle>();
								}
								bundles.add(bundle);
								bundlesByPreference.put(pref.getInternalId(), bundles);
								break;
							}
						}
					}
				}
			}
		}
		// Build up our collection of items visible based on the current filter
		boolean hasLockedItems = false;
		boolean dataViewFilter = false;
		try {
			// set wait cursor
			CursorMgr.pushWaitCursor(this);
			// clear the list of items
			visibleItems.clear();
			for (LocalizableItem item : items) {
				boolean selected = false;
				Object value = item.getEffectiveValue();
				// An item is shown when its type bit is in filterMask and, if a collection is
				// selected, that collection references the item or is the item itself.
				if ((filterMask & item.itemId) != 0L) {
					if (selectedBundle == null || selectedBundle.referencesItem(value)
							|| selectedBundle == value) {
						selected = true;
					}
				}

				// A corporate preference set may belong to the selected collection
				if (!selected) {
					// Corporate preference sets are matched through bundlesByPreference because
					// they are not checked with referencesItem. This path ignores filterMask.
					if (value instanceof CorporatePreferenceSet) {
						Set<SolutionBundle> sets = bundlesByPreference
								.get(((CorporatePreferenceSet) value).getInternalId());
						if (sets != null) {
							if (sets.contains(selectedBundle)) {
								selected = true;
							}
						}
					}
				}

				if (selected) {
					if (item.invalid) {
						hasLockedItems = true;
					}
					// When only data views are filtered, stop at the first other item
					if (filterMask == 0x0000000020000000L
							&& item.itemId != 0x0000000020000000L) {
						dataViewFilter = true;
					}
					if (!dataViewFilter) {
						visibleItems.add(item);
					}
				}
			}

			// and sort it!
			if (this.sortColumn > -1 && this.sortDirection > -1) {
				Collections.sort(visibleItems, new LocalizableItemComparator(sortColumn,
						sortDirection));
			}

		} finally {
			CursorMgr.popCursor(this);
		}
		return hasLockedItems;
	}

	// Responds to a change of the selected collection
	public void onCollectionSelected(ActionEvent evt) {
		int index = collectionComboBox.getSelectedIndex();
		String name = (String) collectionComboBox.getSelectedItem();
		// The empty first combo entry selects no collection; refreshItems treats a null
		// selectedBundle as no collection filter.
		selectedBundle = sandbox.findSolutionBundle(name);

		// update the filter
		refreshItems();
		grid.repaint();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == okButton) {
			dirty = true;

			// Save changes and release locks
			commitLocks();

			// Close the dialog
			dispose();
		} else if (evt.getSource() == closeButton) {
			// Release locks and close the dialog
			releaseLocks();

			dispose();
		} else if (evt.getSource() == helpButton) {
			// Open the help dialog
			openHelp("dlgLocalizableItems");
		} else if (evt.getSource() == importButton) {
			// the language of the selected column
			int[] columns = grid.getSelectedColumns(true);
			// Import and export use the first selected column. The buttons are enabled only when
			// exactly one language column (index above 1) is selected.
			importFile(dataModel.getColumnLanguage(columns[0]));
		} else if (evt.getSource() == exportButton) {
			// the language of the selected column
			int[] columns = grid.getSelectedColumns(true);
			exportFile(dataModel.getColumnLanguage(columns[0]));
		} else if (evt.getSource() == resetButton) {
			clearSelectedRows();
		} else if (evt.getSource() == filterButton) {
			showFilterDialog();
		}

	}

	// Choose a file and import it into the given language
	public void importFile(String language) {
		final ExtJFileChooser chooser = ExtJFileChooser.create("XML", false);

		// Have to configure our own file types for this one
		chooser.setFileFilter(new ExtFileFilter(new String[] { "ini" },
				resourceBundle.getString("Ini_files")));

		// Set the title to Import file
		chooser.setDialogTitle(resourceBundle.getString("Import_file"));
		chooser.setAcceptAllFileFilterUsed(false);

		// Did user press OK?
		if (chooser.showOpenDialog(Client.getMainFrame()) == 0) {
			importProperties(chooser.getSelectedFile().getPath(), language);
		}
	}

	// Check for duplicate keys, then choose a file and export the given language to it
	public void exportFile(String language) {
		if (checkDuplicateKeys(true)) {

			final ExtJFileChooser chooser = ExtJFileChooser.create("XML", true);

			// Have to configure our own file types for this one
			chooser.setFileFilter(new ExtFileFilter(new String[] { "ini" }, resourceBundle
					.getString("Ini_files")));

			// Set the title to Export file
			chooser.setDialogTitle(resourceBundle.getString("Export_file"));
			chooser.setAcceptAllFileFilterUsed(false);

			// Did user press OK?
			if (chooser.showSaveDialog(Client.getMainFrame()) == 0) {
				// Save it out as a properties file
				exportProperties(chooser.getSelectedFile().getPath(), language);
			}
		}
	}

	public boolean clearSelectedRows() {
		String failedItems = "";
		if (MessageDialog.showConfirm(this, resourceBundle, "Clear_selected_rows") == 0) {
			clearMessages();
			int[] selectedrows = grid.getSelectedRows(true);
			for (int i = 0; i < selectedrows.length; i++) {
				// Selected row indexes index visibleItems, so the selection must match the current
				// visible list.
				LocalizableItem item = visibleItems.get(selectedrows[i]);
				if (item.invalid) {
					continue;
				}
				if (!lockItem(item)) {
					failedItems = failedItems + getItemTypeName(item.getItemId()) + "\n";
					continue;
				}
				if (item.value instanceof PersistentObject) {
					((PersistentObject) item.value).setDBstate(3);
				}
				item.clearUid();
				modified = true;
			}

			// When no row succeeds, failed locks are not reported and nothing is committed.
			if (modified) {
				if (!failedItems.isEmpty()) {
					MessageDialog.showFormattedNotice(this, resourceBundle, "Failed_to_get_locks_for_0",
							new Object[] { failedItems });
				}
				commitLocks();
				// Items are collected again after the commit, so the cleared uids show up as new
				// labels.
				items = collectItems();
				refreshItems();
				grid.repaint();
			}
			return modified;
		}
		return false;
	}

	// show a dialog for managing filters
	public void showFilterDialog() {
		FilterListDialog dlg = new FilterListDialog(filterFields, activeFilters,
				sandbox.getFieldListProvider(), false, false,
				resourceBundle.getString("Filter_type"), false);

		dlg.setHelpPage("dlgSetFilter");
		dlg.show();
		if (dlg.isApplied()) {
			// Update the mask and button type accordingly
			filterMask = 0L;
			// filterMask is rebuilt only from active MaskFilterField entries, so removing every
			// filter gives mask 0 and an empty list.
			for (int i = 0; i < activeFilters.size(); i++) {
				if (activeFilters.get(i) instanceof MaskFilterField) {
					MaskFilterField field = (MaskFilterField) activeFilters.get(i);
					filterMask |= field.mask;
				}
			}
			if (filterMask == defaultFilter) {
				filterButton.setIcon(ImageUtil.loadMenuIcon("setfilter.png"));
			} else {
				filterButton.setIcon(ImageUtil.loadMenuIcon("filterfields.png"));
			}
		}
		// Update the display
		refreshItems();
		grid.repaint();
	}

	// Saves the changed items and releases their locks
	public void commitLocks() {
		try {
			CursorMgr.pushWaitCursor(this);
			long clearedBits = 0L;
			for (LocalizableItem item : items) {
				// clearedBits keeps each item type from being saved or unlocked more than once,
				// because many items share one id. For example ten report items trigger only one
				// saveChanges call.
				if (item.uidCleared && (clearedBits & item.getItemId()) == 0) {
					lockBits &= ~(item.getItemId());

					if (item.getItemId() == 0x0008000000000000L) {
						// static reports
						if (item.getValue() != null
								&& item.getValue() instanceof CannedReportObject) {
							((CannedReportObject) item.getValue()).save();
						}
					} else if (item.getItemId() == 0x0010000000000000L) {
						// reports, saved together with the categories
						reportList.saveChanges(sandbox, true);
						// Reports and report categories are saved by the same saveChanges call, so
						// both bits are marked as handled and the second type is skipped.
						clearedBits |= (item.getItemId() | 0x0020000000000000L);
					} else if (item.getItemId() == 0x0020000000000000L) {
						// report categories, saved together with the reports
						reportList.saveChanges(sandbox, true);
						clearedBits |= (item.getItemId() | 0x0010000000000000L);
					} else if (item.getItemId() == 0x0000080000000000L) {
						// corporate preferences
						viewPreferences.resetTaskGanttIds();
						viewPreferences.refreshAll(sandbox, false);
						// clear the lock and save
						viewPreferences.setInternalLock(0L);
						viewPreferences.saveRemote(false);
						clearedBits |= item.getItemId();
					} else if (item.getItemId() == 0x0100000000000000L) {
						// Permission roles are saved only when the current user holds their lock;
						// otherwise the bit stays out of clearedBits.
						if (permRoles.isLockedByCurrentUser()) {
							permRoles.saveItems(true);
							clearedBits |= item.getItemId();
						}
					} else if (item.getItemId() == 0x0200000000000000L) {
						for (Object nlt : scheduledJobs) {
							if (nlt instanceof NamedItemList) {
								for (Object p : (NamedItemList) nlt) {
									if (p instanceof ServletJobDefinition) {
										final ServletJobDefinition job = (ServletJobDefinition) p;
										if (job.getDBstate() != 1) {
											// The version -99 is passed with the save of each
											// changed job; rows left in DBstate 1 are unchanged
											// and are skipped.
											job.setInternalVersion(-99);
											if (job.save()) {
												job.setDBstate(1);
											}
										}
									}
								}
							}
						}

						// unlock the sched job generation
						PersistentObject genObject = new ServletJobDefinition.JobDefGeneration();
						genObject.setInternalVersion(-99);
						genObject.setInternalLock(0L);
						new POSaver(genObject).save();
					} else {
						sandbox.unlockItems(item.getItemId());
						// Add unlocked item
						clearedBits |= item.getItemId();
					}
				}
			}
			reportList.unlockCategories();

			// If there is anything remaining let's release those
			if (this.lockBits != 0L) {
				// Bit 2 is the standard lock taken in getFieldData. It is released by saving an
				// empty GenericUnitGroup with its lock cleared and DBstate 3.
				if ((lockBits & 2L) != 0L) {
					final GenericUnitGroup dummy = new GenericUnitGroup();
					dummy.setInternalLock(0L);
					dummy.setDBstate(3);
					new POSaver(dummy).save();
					lockBits &= ~2L;
				}

				// release the sched job generation
				if ((lockBits & 0x0200000000000000L) != 0L) {
					PersistentObject genObject = new ServletJobDefinition.JobDefGeneration();
					genObject.setInternalVersion(-100);
					genObject.setInternalLock(0L);
					new POSaver(genObject).save();

					lockBits &= ~0x0200000000000000L;
				}

				// Release the forms lock
				if ((lockBits & 0x0000004000000000L) != 0L) {
					sandbox.releaseFormsLock();
					lockBits &= ~0x0000004000000000L;

				}

				// fields
				if ((lockBits & 0x0000000000040000L) != 0L) {
					sandbox.unlockItems(0x0000000000040000L);
					clearedBits |= 0x0000000000040000L;
					lockBits &= ~0x0000000000040000L;
				}
			}

			// The final updateLocks releases the cleared types and keeps whatever is still in
			// lockBits.
			sandbox.updateLocks(clearedBits, 0L, this.lockBits, true);
		} catch (Throwable e) {
			com.selsaza.psnext.util.ErrorProcessing.report(e);
		} finally {
			CursorMgr.popCursor(this);
		}
		// modified is reset even when saving failed and the error was only reported.
		modified = false;
	}

	// on this button we release all locks
	public void releaseLocks() {
		try {
			CursorMgr.pushWaitCursor(this);
			long clearedBits = 0L;
			long dbase = 0L;
			for (LocalizableItem item : items) {
				if (item.uidCleared && (clearedBits & item.getItemId()) == 0L) {
					lockBits &= ~(item.getItemId());
					final long itemId = item.getItemId();
					if (itemId == 0x0000080000000000L) {
						viewPreferences.setMyLock(false);
						clearedBits |= itemId;
					} else if (itemId == 0x0008000000000000L) {
						if (item.getValue() != null
								&& item.getValue() instanceof CannedReportObject) {
							((CannedReportObject) item.getValue()).setMyLock(false);
						}
					} else if (itemId == 0x0010000000000000L) {
						if (item.getValue() != null && item.getValue() instanceof MasterReport) {
							MasterReport.checkOut((MasterReport) item.getValue());
						}
					} else if (itemId == 0x0100000000000000L) {
						permRoles.setMyLock(false);
					} else if (itemId == 0x0200000000000000L) {
						PersistentObject genObject = new ServletJobDefinition.JobDefGeneration();
						genObject.setInternalVersion(-100);
						genObject.setInternalLock(0L);
						new POSaver(genObject).save();
					} else {
						// Only types with no special unlock path are collected in dbase, which is
						// unlocked in one setItemLocks call and then passed to refreshSetupItems.
						clearedBits |= itemId;
						dbase |= itemId;
					}
				}
			}
			reportList.unlockCategories();
			// The report list is reset and reloaded clean so that edits made before the cancel are
			// discarded.
			reportList.resetGeneration();
			reportList.loadCleanCopy(sandbox);

			sandbox.setItemLocks(dbase, false);

			if (lockBits != 0L) {
				if ((lockBits & 2L) != 0L) {
					final GenericUnitGroup dummy = new GenericUnitGroup();
					dummy.setInternalLock(0L);
					dummy.setDBstate(3);
					new POSaver(dummy).save();
				}

				// release the sched job generation
				if ((lockBits & 0x0200000000000000L) != 0L) {
					PersistentObject genObject = new ServletJobDefinition.JobDefGeneration();
					genObject.setInternalVersion(-100);
					genObject.setInternalLock(0L);
					new POSaver(genObject).save();
				}

				// Release the forms lock
				if ((lockBits & 0x0000004000000000L) != 0L) {
					sandbox.releaseFormsLock();
				}
			}
			Client.reload(dbase);
		} catch (Throwable e) {
			com.selsaza.psnext.util.ErrorProcessing.report(e);
			// On error the method returns before refreshSetupItems, so unlocked types are not
			// refreshed.
			return;
		} finally {
			CursorMgr.popCursor(this);
		}

	}

	public void clearMessages() {
		duplicateMessages.setLength(0);
		duplicateValues.setLength(0);
		missingKeys.setLength(0);
		failedUpdates.setLength(0);
	}

	// load the values of a properties file into the given language column
	public void importProperties(String filePath, String language) {
		BufferedReader propReader = null;
		String recordedEncoding = null;
		String recordedLanguage = null;
		int fileLines = 0;

		Pattern langRegEx = Pattern.compile("LANG:[a-z][a-z]");
		Pattern encodingRegEx = Pattern.compile("ENCODING:.*\\s");
		Pattern schemaRegEx = Pattern.compile("SCHEMA:.*\\b");

		try {
			// Put up a wait cursor -- this might take a while
			CursorMgr.pushWaitCursor(this);
			importing = true;
			clearMessages();

			String fileEncoding = null;
			if (language.equals("ja")) {
				fileEncoding = "UTF-8";
			}
			// This unconditional assignment means the file is always opened as UTF-8 first,
			// whatever the column language.
			fileEncoding = "UTF-8";

			if (fileEncoding != null) {
				propReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),
						fileEncoding));
			} else {
				propReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
			}
			// Read the leading comment lines for the language, encoding and schema
			String line;
			while ((line = propReader.readLine()) != null) {
				++fileLines;
				line = line.trim();
				if (line.length() <= 0) {
					continue;
				}
				// The header scan stops at the first non-empty line that is not a comment; the
				// check on the second character allows one leading character before "#".
				if (line.charAt(0) != '#' && (line.length() < 2 || line.charAt(1) != '#')) {
					break;
				}
				Matcher m = langRegEx.matcher(line);
				if (m.find()) {
					String found = m.group();
					recordedLanguage = found.substring(found.indexOf(':') + 1);
				}
				m = encodingRegEx.matcher(line);
				if (m.find()) {
					String found = m.group();
					recordedEncoding = found.substring(found.indexOf(':') + 1).trim();
				}
				m = schemaRegEx.matcher(line);
				if (m.find()) {
					String found = m.group();
					// The schema value is only parsed into a Version; the result is not kept.
					new Version(found.substring(found.indexOf(':') + 1));
				}
			}

			// The language code must be present
			if (recordedLanguage == null) {
				if (fileEncoding != null && fileEncoding.equalsIgnoreCase("UTF-8")) {
					MessageDialog.showWarning(resourceBundle, "Import_file_missing_langcode_utf8");
					return;
				} else {
					MessageDialog.showWarning(resourceBundle, "Import_file_missing_langcode");
					return;
				}
			}
			// The language recorded in the file must match the target column, ignoring case;
			// otherwise nothing is imported.
			if (!language.equalsIgnoreCase(recordedLanguage)) {
				MessageDialog.showNotice(resourceBundle, "Import_file_has_wrong_langcode",
						new Object[] { recordedLanguage, language });
				return;
			}
			// now confirm the encoding
			if (recordedEncoding != null) {
				Map encodingMap = Charset.availableCharsets();
				if (!encodingMap.containsKey(recordedEncoding)) {
					MessageDialog.showNotice(resourceBundle, "File_ecoding_not_supported_0",
							new Object[] { recordedEncoding });
					return;
				}
				fileEncoding = recordedEncoding;
			}
			// reopen the file with the proper encoding
			if (propReader != null) {
				propReader.close();
				if (fileEncoding != null) {
					propReader = new BufferedReader(new InputStreamReader(
							new FileInputStream(filePath), fileEncoding));
				} else {
					propReader = new BufferedReader(new InputStreamReader(
							new FileInputStream(filePath)));
				}
			}

			Properties props = new Properties();
			props.load(propReader);

			int keysProcessed = 0;
			int keysUpdated = 0;
			int keysDuplicate = 0;
			int keysNotFound = 0;
			int keysFailed = 0;

			int languageColumn = dataModel.findLanguageColumn(language);

			Enumeration<?> names = props.propertyNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String[] nameParts = name.split("\\.");
				if (nameParts.length < 2) {
					if (!name.startsWith("#")) {
						MessageFormat.format(resourceBundle.getString("Bad_key_0"), name);
					}
					continue;

				}
				// we'll key on the last two parts
				String key2 = nameParts[nameParts.length - 2] + "."
						+ nameParts[nameParts.length - 1];

				// get the value
				String val2 = PropertiesEscaper.unescape(props.getProperty(name));
				boolean valueUpdated = false;

				// Only the first row whose key ends with the property key is updated
				for (int x = 0; x < dataModel.getNumRows(); x++) {
					String value = (String) dataModel.getCellValue(x, 0);
					// Matching uses the current visible rows, so items hidden by the filter or
					// collection cannot be updated by an import.
					if (!value.equals(key2) && !value.endsWith("." + key2)) {
						continue;
					}
					// valueUpdated is set on any key match, even when the update failed or was a
					// duplicate, so such keys are not reported as missing.
					valueUpdated = true;

					String currentvalue = (String) dataModel.getCellValue(x, languageColumn);
					if (val2.equals(currentvalue)) {
						String msg = MessageFormat.format(resourceBundle
								.getString("Duplicate_value_0_1"), name, val2);
						appendMessage(duplicateValues, msg);
						keysDuplicate++;
					} else if (currentvalue != null && !currentvalue.isEmpty()
							|| !val2.equals((String) dataModel.getCellValue(x, 1))) {
						if (dataModel.setCellValue(val2, x, languageColumn)) {
							keysUpdated++;
							valueUpdated = true;
						} else {
							System.out.println("prop key[" + keysProcessed
									+ "] Failed to set cell value: " + name);
							keysFailed++;
						}
					} else {
						// the value equals the base value
						String msg = MessageFormat.format(resourceBundle
								.getString("Duplicate_base_value_0_1"), name, val2);
						appendMessage(duplicateValues, msg);
						keysDuplicate++;
					}
					break;
				}
				if (valueUpdated == false) {
					String msg = MessageFormat.format(resourceBundle.getString("Key_not_found_0_1"),
							name, val2);
					appendMessage(missingKeys, msg);
					keysNotFound++;
				}
				++keysProcessed;
			}
			// refresh the display
			grid.repaintCells(-1, languageColumn, -1, languageColumn);
			String reportMsg = MessageFormat.format(resourceBundle
					.getString("Import_results_msg"), keysProcessed, keysUpdated, keysFailed,
					keysNotFound, keysDuplicate);
			if (failedUpdates.length() > 0) {
				reportMsg += resourceBundle.getString("Failed_updates") + failedUpdates.toString();
			}
			if (missingKeys.length() > 0) {
				reportMsg += resourceBundle.getString("Props_not_found") + missingKeys.toString();
			}
			if (duplicateValues.length() > 0) {
				reportMsg += resourceBundle.getString("Duplicate_values") + duplicateValues.toString();
			}
			ScrollableMsgDlg.showMessage(this, reportMsg, resourceBundle
					.getString("Import_results"), 1, false);
		} catch (FileNotFoundException e) {
			System.out.println("LocalizableItemsDialog exception\n." + e.getMessage());
			com.selsaza.psnext.util.ErrorProcessing.reportWithContext(e,
					"LocalizableItemsDialog exception\n.");
		} catch (Exception e) {
			System.out.println("LocalizableItemsDialog exception\n." + e.getMessage());
			com.selsaza.psnext.util.ErrorProcessing.reportWithContext(e,
					"LocalizableItemsDialog exception\n.");
		} finally {
			CursorMgr.popCursor(this);
			importing = false;

			try {
				if (propReader != null)
					propReader.close();
			} catch (Exception e) {
				System.out.println("Exception occured...");
			}
		}
	}

	// Writes the visible items of the given language to a properties file
	public void exportProperties(String filePath, String language) {
		PrintWriter writer = null;
		OutputStreamWriter out = null;
		FileOutputStream fout = null;

		try {
			fout = new FileOutputStream(filePath);
			out = null;

			String fileEncoding = "UTF-8";
			if (fileEncoding != null) {
				out = new OutputStreamWriter(fout, fileEncoding);
				writer = new PrintWriter(out);
			} else {
				out = new OutputStreamWriter(fout);
				writer = new PrintWriter(out);
			}
			// The header comment carries the LANG, ENCODING and SCHEMA tags that importProperties
			// reads back.
			writer.println("# Examplesoft Localizable Item export" + " LANG:" + language
					+ " ENCODING:" + fileEncoding + " SCHEMA:"
					+ PSNextVersions.currentVersion.getXMLName());

			for (LocalizableItem item : visibleItems) {
				if (!item.invalid) {
					String localizationKey = item.getLabel();
					// The export falls back from the column language to "en" and then to the base
					// name, so every item gets a value when any of these is set.
					String originalValue = item.getLocalizableString().getOverride(language);
					if (originalValue == null || originalValue.length() == 0) {
						// try english as fallback
						originalValue = item.getLocalizableString().getOverride("en");
					}
					if (originalValue == null || originalValue.length() == 0) {
						// then the base name
						originalValue = item.getLocalizableString().getBase();
					}

					String xxx = PropertiesEscaper.escape(originalValue);
					// write into the file
					if (!xxx.isEmpty()) {
						writer.println(localizationKey + '=' + xxx);
					}
				}
			}
			if (writer.checkError()) {
				throw new IOException(filePath);
			}
		} catch (FileNotFoundException e) {
			System.out.println("LocalizableItemsDialog exception\n." + e.getMessage());
			com.selsaza.psnext.util.ErrorProcessing.reportWithContext(e,
					"LocalizableItemsDialog exception\n.");
		} catch (Exception e) {
			System.out.println("LocalizableItemsDialog exception\n." + e.getMessage());
			com.selsaza.psnext.util.ErrorProcessing.reportWithContext(e,
					"LocalizableItemsDialog exception\n.");
		} finally {
			// close the file, must flush first
			try {
				// writer is still null if opening the file failed; the resulting exception is
				// caught and printed here.
				writer.flush();
				writer.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	private void appendMessage(StringBuffer sb, String singleMsg) {
		// Messages are gathered only during an import; at other times they are dropped.
		if (importing) {
			sb.append(singleMsg);
			sb.append('\n');
		}
	}

	public boolean lockItem(LocalizableItem item) {
		// Perform the lock
		long itemId = item.getItemId();
		// Locking is attempted unless the item was already cleared, and only when its id is in
		// lockableMask (locked one by one) or its bit is not yet fully set in lockBits. Otherwise
		// the item is only marked cleared and true is returned, because its type is already held.
		if (!(item.uidCleared) && ((lockableMask & itemId) != 0L || (lockBits & itemId) != itemId)) {
			try {
				if (itemId == 0x0000080000000000L) {
					viewPreferences.setMyLock(true);
				} else if (itemId == 0x0008000000000000L) {
					if (item.getValue() != null && item.getValue() instanceof CannedReportObject) {
						((CannedReportObject) item.getValue()).setMyLock(true);
					}
				} else if (itemId == 0x0020000000000000L) {
					reportList.lockCategories();
				} else if (itemId == 0x0010000000000000L) {

					if (item.getValue() != null && item.getValue() instanceof MasterReport) {
						final MasterReport report = (MasterReport) item.getValue();
						final MasterReport reportHead = MasterReportList.lockReportById(
								this.sandbox, report.getId());
						if (reportHead != null && !reportHead.isCheckedOut()
								&& reportHead.getLoadedVersion() == report.getLoadedVersion()) {
							report.setState(reportHead.getState());
						} else {
							// the report has changed or is locked
							MessageDialog.showWarning(resourceBundle, "Item_currently_locked");
							// Marking the item invalid makes it read only in the grid, since
							// isCellEditable and the rich text renderer and editor all check this
							// flag.
							item.invalid = true;
							return false;
						}
					}
				} else if (itemId == 0x0100000000000000L) {
					permRoles.setMyLock(true);
				} else if (itemId == 0x0000004000000000L) {
					// lock the forms if that failed when the data was loaded
					if (!sandbox.lockForms(true)) {
						MessageDialog.showWarning(resourceBundle, "Forms_lock_failed");
						return false;
					}
				} else if (itemId == 0x0200000000000000L) {
					if (item.value instanceof ServletJobDefinition) {
						ServletJobDefinition servletJob = (ServletJobDefinition) item.value;
						servletJob.setDBstate(3);
					}
				} else {
					sandbox.setItemLocks(itemId, true);
				}
				// uidCleared set here is what commitLocks and releaseLocks later test to decide
				// which item types to save or unlock, so every successful lock path must reach
				// this line.
				item.uidCleared = true;
				lockBits |= itemId;
				return true;
			} catch (Throwable t) {
				// Any throwable from a lock attempt, not only LockException, is reported as a
				// locked item and reported back as a failure.
				MessageDialog.showWarning(resourceBundle, "Item_currently_locked");
				return false;
			}
		} else if (!item.uidCleared) {
			item.uidCleared = true;
		}
		return true;
	}

	/** The grid showing one row per visible item, with a sortable header and popup menus. */
	class OutlineGrid extends PopupMenuGrid implements GridSelectionListener {
		private static final long serialVersionUID = 1L;

		/** Renderer and Editors */
		public OutlineNodeRenderer nodeRenderer;

		public OutlineNodeEditor nodeEditor;

		private GridCellHeaderRenderer headerRenderer;

		public OutlineGrid(GridDataModel dataModel, GridRowModel rowModel,
				GridColumnModel columnModel, boolean showRowSelections, boolean showColumnHeader) {
			super(dataModel, rowModel, columnModel, showRowSelections, showColumnHeader);

			setGridName("gridLocalizableListOutline");

			// The node renderers
			nodeRenderer = new OutlineNodeRenderer(new GridCellTextRenderer());
			nodeEditor = new OutlineNodeEditor(new GridCellTextEditor());

			headerRenderer = new GridCellHeaderRenderer("South");

			// Widen the row header
			int w = this.getColumnModel().getColumnWidth(-1);
			this.getColumnModel().setColumnWidth(-1, w + 12);

			// Listen for selection events
			addGridSelectionListener(this);
		}

		@Override
		public GridCellEditor getCellEditor(int r, int c, Object value) {
			GridCellEditor editor;
			LocalizableItem item = (LocalizableItem) visibleItems.get(r);

			// Rich Text documents get multiline edit controls
			if (c > 0 && !item.invalid
					&& item.localizableString instanceof LocalizableString.DocumentContainer) {
				final LocalizableString.DocumentContainer container =
						(LocalizableString.DocumentContainer) item.localizableString;

				final GridCellRichTextEditor richTextEditor = new GridCellRichTextEditor(
						new EditorContainer(r, c), null, container.getDocumentName(), true);
				richTextEditor.setValue3(container.findDocument(
						LocalizableItemsDialog.this.dataModel.getColumnLanguage(c), true));

				editor = richTextEditor;
			} else {
				editor = super.getCellEditor(r, c, value);
			}
			return editor;
		}

		/**
		 * Cycles the sort of a column: ascending, descending, none.
		 * 
		 * @param column
		 */
		public void toggleSort(int column) {
			// Selecting the same column again cycles the direction 0, 1, -1; a new column always
			// starts ascending.
			if (column == sortColumn) {
				sortDirection++;
				if (sortDirection > 1) {
					sortDirection = -1;
				}
			} else {
				sortColumn = column;
				sortDirection = 0;
			}
			// Update the display
			refreshItems();
			LocalizableItemsDialog.this.grid.repaint();

		}

		@Override
		public GridPopupMenu createPopupMenu(Grid grid, GridDataModel dataModel, int row, int col) {
			return new PoupMenu(grid, dataModel, row, col);
		}

		class PoupMenu extends GridPopupMenu {
			/**
			 * Construct a popup menu for the given Grid
			 * 
			 * @param grid
			 *            The grid that popped up this GridPopupMenu
			 * @param dataModel
			 *            The data model for the grid
			 * @param row
			 *            The row for which the popup occured
			 * @param col
			 *            The col for which the popup occured
			 */
			public PoupMenu(Grid grid, GridDataModel dataModel, int row, int col) {
				super(grid, dataModel, row, col);

				// Only the column header has a menu
				if (row < 0) {
					// Import and export are offered only on language columns, which start at index
					// 2.
					if (col > 1) {
						// Import
						ExtJMenuItem importItem = new ExtJMenuItem(LocalizableItemsDialog.resourceBundle,
								"Import_into_this_column");
						importItem.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								importFile(LocalizableItemsDialog.this.dataModel
										.getColumnLanguage(getColumn()));
							}
						});
						addMenuItem(importItem);
						// Export
						ExtJMenuItem exportItem = new ExtJMenuItem(LocalizableItemsDialog.resourceBundle,
								"Export_from_this_column");
						exportItem.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								exportFile(LocalizableItemsDialog.this.dataModel
										.getColumnLanguage(getColumn()));
							}
						});
						addMenuItem(exportItem);
						addSeparator();
					}
					if (col > -1) {
						String label = "Sort_Ascending";
						if (sortColumn == col) {
							if (sortDirection == 0) {
								label = "Sort_Descending";
							} else if (sortDirection == 1) {
								label = "Sort_None";
							}
						}
						ExtJMenuItem sortItem = new ExtJMenuItem(LocalizableItemsDialog.resourceBundle,
								label);
						sortItem.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								toggleSort(getColumn());
								getGrid().repaint();
							}
						});
						addMenuItem(sortItem);
						ExtJMenuItem findText = new ExtJMenuItem(LocalizableItemsDialog.resourceBundle,
								"Find_text_in_this_column");
						findText.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								FindTextDialog.createAndShowFinder(getGrid(), getColumn(), true);
							}
						});
						addMenuItem(findText);
					}
				}

			}
		}

		@Override
		public GridCellRenderer getHeaderRenderer(final int c, final Object columnHeader) {
			ImageIcon sortIcon = null;
			if (sortColumn == c) {
				if (sortDirection == 0) {
					sortIcon = ImageUtil.loadIcon("sortup19x14.png");
				} else if (sortDirection == 1) {
					sortIcon = ImageUtil.loadIcon("sortdown19x14.png");
				}
			}
			headerRenderer.setHeaderIcon(sortIcon);
			return headerRenderer;
		}

		/**
		 * Called by the list when it needs a cell renderer for a particular cell. Rich text
		 * cells get a text area renderer with a button, all others the default renderer.
		 * 
		 * @param row
		 *            The row being rendered
		 * @param col
		 *            The column being rendered
		 * @param dataValue
		 *            The value to be rendered
		 * 
		 * @return The Renderer for the given cell
		 */
		@Override
		public GridCellRenderer getCellRenderer(int row, int col, Object dataValue) {
			if (col > 0
					&& !((LocalizableItem) visibleItems.get(row)).invalid
					&& ((LocalizableItem) visibleItems.get(row)).localizableString instanceof LocalizableString.DocumentContainer) {
				GridCellTextAreaRenderer renderer = new GridCellTextAreaRenderer() {
					@Override
					public void setValue(Object dataValue2) {
						if (dataValue2 instanceof ExtForumPostDocument) {
							((JTextPane) getTextComponent())
									.setDocument((ExtForumPostDocument) dataValue2);
						} else if (dataValue2 != null) {
							getTextComponent().setText(dataValue2.toString());
						} else {
							getTextComponent().setText("");
						}
					}

					// Handle case of simple formatted strings
					@Override
					public void setContent(Object dataValue2, SimpleAttributeSet attributeSet) {
						if (dataValue2 instanceof ExtForumPostDocument) {
							((JTextPane) getTextComponent())
									.setDocument((ExtForumPostDocument) dataValue2);
						} else {
							super.setContent(dataValue2, attributeSet);
						}
					}
				};

				GridCellWithButtonRenderer comp = new GridCellWithButtonRenderer(renderer);
				return comp;
			}
			GridCellRenderer renderer = super.getCellRenderer(row, col, dataValue);
			return renderer;
		}

		@Override
		public void onSelectionChanged(GridSelectionEvent event) {
			// Event type 4 is the only type that updates the button states.
			if (event.type == 4) {
				// Update the state of the action buttons
				// for the current selection
				int[] selectedColumns = getSelectedColumns(true);

				int[] selectedRows = getSelectedRows(true);

				// Import and export need a single language column
				if (selectedColumns.length == 1 && selectedColumns[0] > 1) {
					importButton.setEnabled(true);
					exportButton.setEnabled(true);
				} else {
					importButton.setEnabled(false);
					exportButton.setEnabled(false);
				}

				// If we have selected rows enable the reset button
				if (selectedRows.length > 0) {
					resetButton.setEnabled(true);
				} else {
					resetButton.setEnabled(false);
				}
			}
		}
	};

	/** The editor container used by the rich text cell editor */
	class EditorContainer implements FieldCellEditorContainer {
		public int row;

		public int column;

		public EditorContainer(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public Sandbox getSandbox() {
			return null;
		}

		@Override
		public FieldDataProvider getFieldDataProvider() {
			return null;
		}

		@Override
		public Field getField() {
			return null;
		}

		@Override
		public Slot getSlot() {
			return null;
		}

		@Override
		public Object getValue() {
			return null;
		};

		@Override
		public void refresh() {
			return;
		}

		@Override
		public boolean isEditing() {
			LocalizableItem item = (LocalizableItem) visibleItems.get(row);
			// push the edited document into the cell value
			if (item.localizableString instanceof LocalizableString.DocumentContainer) {
				final LocalizableString.DocumentContainer container =
						(LocalizableString.DocumentContainer) item.localizableString;
				ExtForumPostDocument doc = container.findDocument(dataModel.getColumnLanguage(
						column), false);
				// The editor's editing state is used to copy the edited document into the cell, so
				// setCellValue can lock the item and mark it modified.
				return dataModel.setCellValue(doc, row, column);
			}
			return false;
		}

		@Override
		public void setEditing(boolean b) {
		}

		@Override
		public Grid getGrid() {
			return null;
		}
	};

	/** Data Model for the grid */
	class DataModel implements GridDataModel {

		/** Returns the number of rows in the table */
		@Override
		public int getNumRows() {
			return visibleItems.size();
		}

		/** Returns number of columns */
		@Override
		public int getNumColumns() {
			return (2 + languageCodes.length);
		}

		/** Return the value for the given column header */
		@Override
		public Object getColumnHeaderValue(int column) {
			if (column == 0) {
				return columnHeaders[column].text;
			} else if (column == 1) {
				return columnHeaders[column].text;
			} else {
				return languageNames[column - 2];
			}
		}

		/** Return the help info for the given column header */
		@Override
		public HelpInfo getColumnHeaderHelpInfo(int column) {
			if (column == 0) {
				return new HelpInfo(columnHeaders[column]);
			} else if (column == 1) {
				return new HelpInfo(columnHeaders[column]);
			} else {
				return null;
			}
		}

		/** Return the value for the given row header */
		@Override
		public Object getRowHeaderValue(int row) {
			return "";
		}

		// The language for a given column
		public String getColumnLanguage(int column) {
			// Column 0 has no language
			if (column == 0) {
				return null;
			}

			// column 1 is the base name
			if (column == 1) {
				return "";
			}

			// Language columns start at 2, so column 2 maps to languageCodes[0].
			return languageCodes[column - 2];
		}

		// find the column with the given language
		public int findLanguageColumn(String language) {
			int column;
			for (column = 2; column < getNumColumns(); column++) {
				if (language.equalsIgnoreCase(getColumnLanguage(column))) {
					return column;
				}
			}
			// -1 is returned when no column matches. importProperties uses it without checking,
			// but the language was already checked against the file header.
			return -1;
		}

		// returns true if the value duplicates another email item
		public boolean checkEmailDuplicate(LocalizableItem item, String value, String language) {
			if (value == null || value.isEmpty()) {
				return false;
			}

			EmailSetupObject emailSetup = sandbox.getEmailSetupObject();
			if (item.getLabel().contains(".Batch.")) {
				return emailSetup.hasLocalizableBatchDuplicate(item, value, language);
			} else if (item.getLabel().contains(".Triggered.")) {
				return emailSetup.hasLocalizableCustomDuplicate(item, value, language);
			} else if (item.getLabel().contains(".Template.") && item.value != null
					&& item.value instanceof EmailNamedItem) {
				return emailSetup.hasLocalizableTemplateDuplicate(item,
						((EmailNamedItem) item.value).getType(), value, language);
			}
			return false;
		}

		// returns true if the value duplicates another workflow item
		public boolean checkWorkflowDuplicate(LocalizableItem item, String value, String language) {
			if (value == null || value.isEmpty()) {
				return false;
			}

			boolean dupe = false;
			if (item.value instanceof WorkFlowItemList) {
				dupe = Sandbox.containsDuplicate(((WorkFlowItemList) item.value), item, value, language);
			} else if (item.value instanceof WorkFlowItem) {
				dupe = Sandbox.containsDuplicate(((WorkFlowItem) item.value).getNodes(), item, value, language);
			} else if (item.value instanceof WorkFlowNode) {
				dupe = Sandbox.containsDuplicate(((WorkFlowNode) item.value).getActions(), item, value, language);
			} else if (item.value instanceof WorkFlowACLList) {
				dupe = Sandbox.containsDuplicate(((WorkFlowACLList) item.value), item, value, language);
			} else {
				return false;
			}
			return dupe;
		}

		// Returns true if the value is not acceptable for the item
		public boolean validateCell(LocalizableItem item, String value, int column) {
			boolean nameDuplicate = false;

			String language = getColumnLanguage(column);
			long itemID = item.getItemId();

			// check for empty field if column is basename
			if (column == 1 && (value == null || value.length() == 0)) {
				MessageDialog.showWarning(resourceBundle, "Basename_must_not_be_blank");
				return true;
			}

			// For a LocalizableProviderOwner, updateItem both checks and applies the value, so the
			// other checks are skipped.
			if (item.getObject() instanceof LocalizableProviderOwner) {
				nameDuplicate = ((LocalizableProviderOwner) item.getObject()).updateItem(item,
						value, language);
			} else if (!item.visible) {
				// nothing to check
			} else if (itemID == 0x0008000000000000L) {
				// static reports
				nameDuplicate = Sandbox.containsDuplicate(staticReports, item, value, language);
			} else if (itemID == 0x0000000400000000L) {
				nameDuplicate = checkEmailDuplicate(item, value, language);
			} else if (itemID == 0x0100000000000000L) {
				nameDuplicate = permRoles.findLocalizable(item, value, language);
			} else if (itemID == 0x0000000000100000L) {
				nameDuplicate = checkWorkflowDuplicate(item, value, language);
			} else if (itemID == 0x0200000000000000L) {
				nameDuplicate = scheduledJobs.hasDuplicateName(item, value, language);
			} else if (itemID == 0x0000004000000000L) {
				// forms from the sandbox
				nameDuplicate = sandbox.hasDuplicateFormName(item, value, language);
			} else {
				nameDuplicate = sandbox.hasDuplicateName(item, value, language);
			}

			// while importing, collect the message instead of showing it
			if (nameDuplicate) {
				if (importing) {
					String msg = MessageFormat.format(resourceBundle
							.getString("Value_not_unique_0_1"), item.getLabel(), value);
					appendMessage(failedUpdates, msg);
				} else {
					MessageDialog.showWarning(resourceBundle, "Item_name_is_not_unique");
				}
			}
			return nameDuplicate;
		}

		/** Return whether the give cell is editable or not */
		@Override
		public boolean isCellEditable(int row, int column) {
			// Do not allow changes if it this is a read only view
			if (readOnly) {
				return false;
			}
			// Do not allow editing of column 0 or of locked cells
			return (column > 0 && !((LocalizableItem) visibleItems.get(row)).invalid);
		}

		/** Returns the value for the given cell */
		@Override
		public Object getCellValue(int row, int column) {
			Object value = "";
			if (row < visibleItems.size()) {
				LocalizableItem item = (LocalizableItem) visibleItems.get(row);
				if (column == 0) {
					value = item.getLabel();
				} else if (column == 1) {
					// Rich Texts
					if ((item.localizableString instanceof LocalizableString.DocumentContainer)
							&& !importing) {
						final LocalizableString.DocumentContainer richText =
								(LocalizableString.DocumentContainer) item.localizableString;
						ExtForumPostDocument doc = richText.findDocument(getColumnLanguage(column),
								false);
						if (doc == null) {
							value = "";
						} else {
							value = doc;
						}
					} else if (item.getLocalizableString() != null) {
						// Base value
						value = item.getLocalizableString().getBase();
						if (value == null) {
							value = "";
						}
					}
				} else {
					// Rich Texts
					if ((item.localizableString instanceof LocalizableString.DocumentContainer)
							&& !importing) {
						final LocalizableString.DocumentContainer richText =
								(LocalizableString.DocumentContainer) item.localizableString;
						ExtForumPostDocument doc = richText.findDocument(getColumnLanguage(column),
								false);
						if (doc == null) {
							value = "";
						} else {
							value = doc;
						}
					} else if (item.getLocalizableString() != null) {
						// Override value for the language of this column
						value = item.getLocalizableString().getOverride(getColumnLanguage(column));
						if (value == null) {
							value = "";
						}
					}
				}
			}
			return value;
		}

		/** Clears the value of the given cell */
		@Override
		public boolean clear(int row, int column) {
			// Not allowed
			return false;
		}

		/**
		 * Sets the value of the given cell In this particular case, we update the list of
		 * localizable values
		 */
		@Override
		public boolean setCellValue(Object value, int row, int column) {
			// Do not allow edits to the first column or null values
			if (value == null || column <= 0) {
				return false;
			}

			LocalizableItem item = (LocalizableItem) visibleItems.get(row);
			if (item.localizableString instanceof LocalizableString.DocumentContainer) {
				if (value instanceof ExtForumPostDocument || value instanceof FieldRichTextData) {
					// Update the rich text value
					((LocalizableString.DocumentContainer) item.localizableString).attachDocument(
							sandbox, getColumnLanguage(column));
					// The rich text document is attached before the lock is tried, so it remains
					// attached even when the lock fails.
					if (!lockItem(item)) {
						return false;
					}
					modified = true;
					return true;

				} else if (value instanceof String) {
					String stringValue = value.toString();
					if (!lockItem(item)) {
						return false;
					}
					item.localizableString.setOverride(getColumnLanguage(column), stringValue);
					modified = true;
					return true;
				} else {
					return false;
				}
			} else {
				// Text entries
				String stringValue = value.toString();

				String oldValue;
				LocalizableString outOnlyString = item.getLocalizableString();
				oldValue = null;
				if (column == 1) {
					oldValue = outOnlyString.getBase();
				} else {
					oldValue = outOnlyString.getOverride(getColumnLanguage(column));
				}

				// Unchanged text does not lock, validate or mark the dialog modified, but still
				// returns true.
				if (!stringValue.equals(oldValue)) {
					// Lock the item
					if (!lockItem(item)) {
						return false;
					} else {
						// Failure causes no changes
						if (validateCell(item, stringValue, column)) {
							return false;
						}
						// Items with id 2 whose value is persistent are given DBstate 5 after they
						// pass validation.
						if (item.getItemId() == 2 && item.value != null
								&& item.value instanceof PersistentObject) {
							((PersistentObject) item.value).setDBstate(5);
						}
					}

					if (column == 1) {
						outOnlyString.setBase(stringValue);
					} else {
						outOnlyString.setOverride(getColumnLanguage(column), stringValue);
					}
					modified = true;
				}
				return true;
			}
		}
	};

	public class LocalizableItemComparator implements Comparator<LocalizableItem> {
		// the column to sort on
		public int sortColumn = -1;

		// -1 = no sort,
		// 0 = ascending,
		// 1 = descending
		public int sortDirection = -1;

		public LocalizableItemComparator(int theColumn, int theDirection) {
			sortColumn = theColumn;
			sortDirection = theDirection;
		}

		@Override
		public int compare(LocalizableItem o1, LocalizableItem o2) {
			int result = 0;
			if (sortColumn == 0) {
				result = o1.getLabel().compareTo(o2.getLabel());
			} else {
				// get that language
				String lang = dataModel.getColumnLanguage(sortColumn);
				String val1 = o1.getLocalizedText(lang);
				String val2 = o2.getLocalizedText(lang);
				// getLocalizedText must not return null here, or compareTo throws.
				result = val1.compareTo(val2);
			}

			// Descending order negates the comparison; an equal result stays 0.
			if (sortDirection == 1 && result != 0) {
				result = -1 * result;
			}
			return result;
		}

	}

	/**
	 * A filter field selecting the items whose id matches a bit mask.
	 */
	class MaskFilterField extends FilterField {
		/**
		 * The bitmask we're filtering.
		 */
		public long mask;

		public MaskFilterField(FieldSandbox sandbox, int index, int slotIndex, int cardinal,
				FieldDataOperator operator, String label, long mask) {
			super(sandbox, index, slotIndex, cardinal, operator);
			this.mask = mask;

			setLabel(label);
			// Every mask filter shares one boolean filter from the dialog, created lazily by
			// getFilterField.
			setBaseFilter(LocalizableItemsDialog.this.getFilterField(sandbox));
		}
	}

}

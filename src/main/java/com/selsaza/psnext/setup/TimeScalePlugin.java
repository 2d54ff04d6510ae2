/*
 * Shows two tabs: a grid of time-scale units and a week-definition panel with two combo boxes.
 * buildMenus runs the whole setup. It reloads a fresh unit group and builds the UI once. It sets
 * the combos from fields of StaticContainer's current container while their listeners are
 * detached, then installs the setup component's bars and drops to view-only. Combo picks and grid
 * edits set the modified flag that hasChanges reports, and onFinish, onApply and onDiscard go
 * through TimeScale's save and reload. Each combo index is one less than the value stored for it.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TimeScaleUnitGroup;
import com.selsaza.psnext.framework.UnitGrid;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.ResourceBundle;

import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TimeScalePlugin extends ExtJTabbedPane implements ActionListener,
		DocumentListener, SetupPlugin, PagePrinter.SnapshotPrint {

	public static ResourceBundle bundle = ExtResourceBundle
			.getBundle("setup.TimeScalePlugin");

	private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle,
			"Time_Scale");

	public static final String title = helpInfo.text;

	private static final GridColHeaderInfo hoursHeaderInfo = new GridColHeaderInfo(
			bundle, "_of_Hours");

	/**
	 * Guards buildUi so the tabs and combo items are added only once, although buildMenus calls
	 * buildUi every time it runs.
	 */
	private boolean initialized = false;

	/**
	 * Set through onEdited; true after any combo, grid or document edit until onFinish or
	 * buildMenus clears it.
	 */
	public boolean modified;

	private JPanel timeScalePanel = new JPanel();
	private JPanel weekPanel = new JPanel();

	private TimeScaleGrid timeScaleGrid;
	private TimeScaleUnitGroup unitGroup;

	public ExtJToolBar toolBar = new ExtJToolBar();
	public JMenuBar menuBar = new JMenuBar();

	public SetupComponent setupComponent = null;

	/**
	 * Returned by isReadOnly; buildMenus sets it to true.
	 */
	private boolean changed;

	private boolean validationPending = false;

	private ExtGridBagLayout weekLayout = new ExtGridBagLayout();

	private PopupMenuComboBox weekStartCombo = new PopupMenuComboBox();
	private PopupMenuComboBox minDaysCombo = new PopupMenuComboBox();
	private ExtJLabel weekStartLabel = new ExtJLabel();
	private ExtJLabel minDaysLabel = new ExtJLabel();

	private String key = null;

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public HelpEditInfo getHelpInfo() {
		return helpInfo;
	}

	/**
	 * Delegates to the main constructor, then stores the title as the key that getKey returns; the
	 * one-argument constructor leaves the key null.
	 */
	public TimeScalePlugin(SetupComponent _setupCmp, String _title) {
		this(_setupCmp);
		key = _title;
	}

	@Override
	public void onCreate() {
		Util.resetComponent(menuBar);
		Util.resetComponent(toolBar);
	}

	public TimeScalePlugin(SetupComponent _setupCmp) {
		super();
		setName("tbpTimeScalePlug");
		setupComponent = _setupCmp;
	}

	@Override
	public boolean hasChanges() {
		return modified;
	}

	@Override
	public void onEdited(boolean _flag) {
		modified = _flag;
	}

	public TimeScaleUnitGroup getUnitGroup() {
		return unitGroup;
	}

	private void setUnitGroup(TimeScaleUnitGroup _val) {
		unitGroup = _val;
	}

	private void buildUi() throws Exception {

		if (initialized) {
			// don't keep rebuilding the UI
			return;
		} else {
			initialized = true;
		}

		weekStartCombo.setName("cbWeekStart");
		minDaysCombo.setName("cbMinDaysInFirstWeek");

		// The grid is bound to the unit group current at first build, so reload must have run
		// before this; later reloads assign a new unitGroup without passing it to this grid.
		timeScaleGrid = new TimeScaleGrid(getUnitGroup());

		timeScalePanel.setLayout(new BorderLayout());
		timeScalePanel.setBorder(new EmptyBorder(6, 6, 6, 6));
		weekStartLabel.setBundleText(bundle, "_Week_start_");
		minDaysLabel.setBundleText(bundle,
				"_Minimum_number_of_days_in");

		timeScalePanel.add(timeScaleGrid, BorderLayout.CENTER);

		weekStartLabel.setLabelFor(weekStartCombo);
		minDaysLabel.setLabelFor(minDaysCombo);

		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] wdays = dfs.getWeekdays();
		// getWeekdays holds the day names at indices 1 to 7, Sunday first, with an unused slot 0,
		// so ipos starts at 1; combo index i stands for value i+1, e.g. index 0 is Sunday and "1".
		for (int ipos = 1; ipos <= 7; ipos++) {
			weekStartCombo.addItem(wdays[ipos]);
			minDaysCombo.addItem(Integer.toString(ipos));
		}

		weekPanel.setLayout(weekLayout);
		weekPanel.setBorder(new EmptyBorder(6, 6, 6, 6));

		weekPanel.add(weekStartLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
		weekPanel.add(weekStartCombo, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
		weekPanel.add(minDaysLabel, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
		weekPanel.add(minDaysCombo, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
		// An empty filler at column 2, row 2 takes all spare weight, so the labels and combos stay
		// packed at the top left.
		weekPanel.add(new JPanel(), new GridBagConstraints(2, 2, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		addBundleTab(bundle, "Time_Scales", timeScalePanel);
		addBundleTab(bundle, "Week_Definition", weekPanel);

		// Replaces the bars made at field initialization with the setup component's own, which
		// buildMenus installs.
		toolBar = setupComponent.getToolBar();
		menuBar = setupComponent.getMenuBar();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == weekStartCombo) {
			// Stores the selected index plus one, the reverse of the minus one in refresh and
			// buildMenus; e.g. picking the third entry stores 3.
			StaticContainer.getCurrentContainer().maxRetries = weekStartCombo
					.getSelectedIndex() + 1;
			onEdited(true);
		} else if (event.getSource() == minDaysCombo) {
			StaticContainer.getCurrentContainer().threadPoolSize = minDaysCombo
					.getSelectedIndex() + 1;
			onEdited(true);
		}
	}

	@Override
	public void onFinish() throws Throwable {
		// Reloads without deleting and saves under id 0, then re-reads the combos from the
		// container and clears the modified flag.
		boolean deleteCurrent = false;
		TimeScale.reload(deleteCurrent);
		TimeScale.save(0, deleteCurrent);

		refresh();
		onEdited(false);
	}

	@Override
	public void onRemove() throws Throwable {
		boolean deleteCurrent = true;
		reload(deleteCurrent);
	}

	/**
	 * Always starts a new unit group; only when deleteCurrent is true (as from onRemove) does the
	 * group get the current user's internal id as its key before TimeScale reloads.
	 */
	public void reload(boolean deleteCurrent) throws Throwable {
		setUnitGroup(new TimeScaleUnitGroup());
		if (deleteCurrent) {
			getUnitGroup().setInternalKey(Client.getCurrentUser().getInternalId());
		}
		TimeScale.reload(deleteCurrent);
	}

	@Override
	public void onDiscard() throws Throwable {
		applyTimeScale(false);
	}

	@Override
	public void onApply() throws Throwable {
		applyTimeScale(true);
	}

	public void applyTimeScale(boolean _real) {
		// A real apply saves under id 0, a discard under the current user's person id; both pass
		// true as the second argument.
		TimeScale.save(_real ? 0L : Client.getCurrentUser().getPersonID(), true);
	}

	@Override
	public boolean isReadOnly() {
		return changed;
	}

	@Override
	public void setChanged(boolean _flag) {
		changed = _flag;
	}

	/**
	 * Whether the current user holds the access right needed to edit.
	 */
	public boolean hasPermission() {
		return Client.getRights().hasLicenseRight(13);
	}
	
	/**
	 * Get the component ready for view-only.
	 */

	@Override
	public void exitEditMode() {
		timeScaleGrid.setReadOnly(true);
		// A range of -1 in every position clears any cell selection when the mode changes.
		timeScaleGrid.setSelectionRange(-1, -1, -1, -1);

		weekStartCombo.setEnabled(false);
		minDaysCombo.setEnabled(false);

		SetupComponent.showReadOnlyMessage(toString());
		// Editing is offered only when the license-right check in hasPermission passes.
		setupComponent.setAllowEdit(hasPermission());
	}

	/**
	 * Get the component ready for view/edit action.
	 */

	@Override
	public void enterEditMode() {
		timeScaleGrid.setReadOnly(false);
		timeScaleGrid.setSelectionRange(-1, -1, -1, -1);

		weekStartCombo.setEnabled(true);
		minDaysCombo.setEnabled(true);

		SetupComponent.showEditModeMessage(toString());
	}

	@Override
	public void addNotify() {
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
	}

	@Override
	public boolean isPending() {
		return validationPending;
	}

	@Override
	public void setPending(boolean _value) {
		validationPending = _value;
	}

	@Override
	public void buildMenus() {
		// Listeners are detached while the combos are set from the container, so the
		// setSelectedIndex calls do not reach actionPerformed and flag an edit. Re-adding them
		// afterwards also keeps them from being registered twice over repeated calls.
		try {
			reload(false);
			buildUi();
			weekStartCombo.removeActionListener(this);
			minDaysCombo.removeActionListener(this);
			weekStartCombo.setSelectedIndex(StaticContainer
					.getCurrentContainer().maxRetries - 1);
			minDaysCombo.setSelectedIndex(StaticContainer.getCurrentContainer().threadPoolSize - 1);
			weekStartCombo.addActionListener(this);
			minDaysCombo.addActionListener(this);
		} catch (Throwable t) {
			// A failure is reported, and the bars are still installed and the plugin still goes
			// view-only below.
			ErrorProcessing.report(t);
		}
		setupComponent.installControls(toolBar, menuBar);
		setupComponent.addExtraTools(toolBar);
		setupComponent.showBars(toolBar, menuBar);
		onEdited(false);
		setChanged(true);
		exitEditMode();
		repaint();
	}

	@Override
	public boolean updateActions() {
		// In edit mode the user is asked to save; if promptSaveChanges returns false the plugin
		// stays active, otherwise the pending flag is cleared.
		if (setupComponent.isEditMode()) {
			if (!setupComponent.promptSaveChanges()) {
				return false;
			}
		}

		validationPending = false;
		return true;

	}

	@Override
	public boolean canDeactivate() {
		return updateActions();
	}

	/*
	 * get handle to object for SnapshotPrint usage
	 */
	@Override
	public Component getPanel() {
		return this;
	}

	//For PagePrinter.SnapshotPrint: the whole plugin is the snapshot
	@Override
	public Component getActivePanel() {
		return this;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		onEdited(true);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		onEdited(true);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		onEdited(true);
	}

	@Override
	public void refresh() {
		// Stored values are expected in 1 to 7, matching the seven entries in each combo.
		weekStartCombo.setSelectedIndex(StaticContainer
				.getCurrentContainer().maxRetries - 1);
		minDaysCombo.setSelectedIndex(StaticContainer.getCurrentContainer().threadPoolSize - 1);
		repaint();
	}

	@Override
	public String getTitleFor(PersistentObject _opu) {
		return getTitle();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return helpInfo.text;
	}

	public static GridColHeaderInfo getHoursHeaderInfo() {
		return hoursHeaderInfo;
	}

	/**
	 * Grid over the unit group in grid mode 2 whose column 3 carries the hours header; every cell
	 * edit marks the enclosing plugin modified.
	 */
	class TimeScaleGrid extends UnitGrid implements GridDataModel {

		public TimeScaleGrid(TimeScaleUnitGroup _units) {
			super(_units);
			setGridMode(2);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			if (isReadOnly()) {
				return false;
			}
			// Columns 0 and 2 and the first three rows are never editable; e.g. row 3, column 1 is
			// editable, but row 2, column 3 is not.
			if (column == 0 || column == 2) {
				return false;
			} else if (row < 3) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public int getNumRows() {
			return getGroup().getUnitCount();
		}

		@Override
		public Object getColumnHeaderValue(int column) {
			if (column == 3) {
				return getHoursHeaderInfo().text;
			}
			return super.getColumnHeaderValue(column);
		}

		@Override
		public HelpInfo getColumnHeaderHelpInfo(int column) {
			// Columns 0 to 2 keep the inherited help, column 3 gets help from the hours header,
			// and any other column gets null.
			switch (column) {
			case 0:
			case 1:
			case 2:
				return super.getColumnHeaderHelpInfo(column);
			case 3:
				return new HelpInfo(getHoursHeaderInfo());
			default:
				return null;
			}
		}

		@Override
		public boolean setCellValue(Object value, int row, int column) {
			// The plugin is flagged before delegating, so even a value the grid rejects counts as
			// an edit.
			TimeScalePlugin.this.onEdited(true);
			return super.setCellValue(value, row, column);
		}

	}

}

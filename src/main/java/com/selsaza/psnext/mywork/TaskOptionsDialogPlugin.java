/*
 * Builds the options page for My Work task preferences as a three-tab panel: filter check boxes, a
 * column editor for the task grid, and a fonts panel. Edits go to a clone of the preference passed
 * to the constructor, so the original changes only in reset. attachDialog loads the check boxes
 * from the original preference and points the master dialog's help page at the current tab. Later
 * tab changes or option changes refresh that page again. reset pushes the accepted values into the
 * working copy and then copies them into the original.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
*	Plugin class for configuring the My Work task options.
* 
*
*/

public class TaskOptionsDialogPlugin extends JPanel implements
		UserOptionsDialogPlugin, ActionListener {

	public static ResourceBundle resourceBundle = ExtResourceBundle
			.getBundle("mywork.TaskOptionsDialogPlugin");
	
	/**
	 * Holds the three check boxes and a spacer in a single grid-bag column.
	 */
	private JPanel controlPanel = new JPanel();
	
	public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();

	/**
	 * Tab index last reported by the tabbed pane's change listener; 0 is the control tab.
	 */
	public int selectedTab = 0;

	public ExtJToolBar toolBar = new ExtJToolBar();

	private FieldGridColumnModelEditPanel spreadsheetPanel;
	
	/** Original preferences we were initialized with. */
	private MyWorkTaskPreference originalPreference;

	/** Working copy of the preferences we're editing. */
	private MyWorkTaskPreference workingPreference;

	/** Available field grid preferences. */
	private MyTaskFieldGridPreferences fieldGridPreferences;

	
	private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
	private ExtGridBagLayout controlLayout = new ExtGridBagLayout();

	private ExtJCheckBox showParentTasksBox = new ExtJCheckBox();

	private ExtJCheckBox showOldTasksBox = new ExtJCheckBox();

	private ExtJCheckBox showTasksWithStatusBox = new ExtJCheckBox();
		
	private UserOptionsMasterDialog masterDialog;

	private JLabel spacerLabel = new JLabel();

	private Border border;
	
	private EditPanel fontsPanel;
	
	private UserOptionsTreeNode treeNode = null;

	public TaskOptionsDialogPlugin(MyWorkTaskPreference initialPreference) {
		super();

		originalPreference = initialPreference;

		// Build the UI.
		try {
			// A null preference makes buildLayout fail at the clone; the exception goes to
			// ErrorProcessing instead of leaving the constructor.
			buildLayout();
		} catch (Exception e) {
			ErrorProcessing
					.handleException(e,
							"Initialization of TimesheetOptionsDialogPlugin failed");
		}
	}

	private void buildLayout() throws Exception {

		// Build view tab.
		border = BorderFactory.createEmptyBorder(6, 6, 6, 6);

		this.setLayout(mainLayout);

		tabbedPane.setName("tbpMyWorkTaskOptionsDialogPlugin");

		controlPanel.setLayout(controlLayout);
		showParentTasksBox.setTextFromBundle(resourceBundle, "Show_parent_tasks");
		showOldTasksBox.setTextFromBundle(resourceBundle, "Show_old_but");
		showTasksWithStatusBox.setTextFromBundle(resourceBundle, "Show_tasks_that_have");
				
		this.setBorder(border);
		spacerLabel.setText("    ");
		spacerLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));			
		
		
		controlPanel.add(showParentTasksBox, new GridBagConstraints(1, 1, 2, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 0), 0, 0));		
		
		controlPanel.add(showOldTasksBox, new GridBagConstraints(1, 2, 2, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 0), 0, 0));

		controlPanel.add(showTasksWithStatusBox, new GridBagConstraints(1, 3, 2, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 6, 6, 0), 0, 0));
		
		// Unbounded maximum size, fill BOTH and the weights let the spacer take the leftover
		// space, which keeps the check boxes in the top-left corner.
		controlPanel.add(spacerLabel, new GridBagConstraints(1, 4, 1, 1, 1.0,
				9.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
	
		
		// Build spreadsheet tab.

		// define the groups that we want to show in the field selector
		int[] fieldGroupIds = {
				9,
				9,
				8203,
				8203,
				8203};
		
		// The fieldGroupIds above pair with these providers by position: the task and task-input
		// lists get group 9, the other three get 8203. Both arrays must keep the same length and
		// order.
		Sandbox sb = Util.getSandbox();
		
		// now the corresponding FieldListProviders
		FieldListProvider[] flps = new FieldListProvider[] {
				sb.getTaskFieldList(),
				sb.getTaskInputFieldList(),
				sb.getAssignmentFieldList(),
				sb.getResourceFieldList(),
				AddTaskGridDataModel.createProjectFieldList(sb)
			};

		// Make working copy of original preference so we don't alter it
		// unless user clicks OK.
		workingPreference = (MyWorkTaskPreference) originalPreference.clone();

		// Grid preferences come from the working copy, so column edits in the spreadsheet panel
		// stay off the original until reset copies them over.
		fieldGridPreferences = workingPreference
					.getGridPreferences(sb);

		// Build a grid for editing the columns.
		spreadsheetPanel = new FieldGridColumnModelEditPanel(Util.getSandbox(),
				fieldGridPreferences.columnModel, flps, fieldGroupIds, null, 256);
		spreadsheetPanel.setGridName("gridTaskOptionsFieldGridColModel");

		// build fonts tab
		fontsPanel = workingPreference.getEditPanel();

		// Tabs are added in the order control, spreadsheet, fonts, which gives indexes 0, 1 and 2
		// for selectedTab.
		tabbedPane.addBundleTab(resourceBundle, "Control", controlPanel);  // Control
		tabbedPane.addBundleTab(resourceBundle, "Spreadsheet", spreadsheetPanel); // Spreadsheet
		tabbedPane.addBundleTab(fontsPanel.getResourceBundle(), fontsPanel.getTitle(), (Component) fontsPanel); // Spreadsheet Fonts

		this.add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(
						0, 0, 0, 0), 0, 0));

		tabbedPane.addChangeListener(new ChangeListener() {
			// set the selected tab
			@Override
			public void stateChanged(ChangeEvent e) {
				int selectedIndex = tabbedPane.getSelectedIndex();
				// Records the new index before refreshing the help page for the tab now shown.
				setSelectedTab(selectedIndex);
				updateDialogKey();
			}
		});

	}

	public void setSelectedTab(int newSelectedTab) {

		if (selectedTab == 0 && newSelectedTab != 0) {
		} else if (selectedTab == 1 && newSelectedTab == 1) {
		}

		// Only stores the index; the branches above have no effect on it.
		selectedTab = newSelectedTab;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void attachDialog(UserOptionsMasterDialog dialog) {
		// Until this runs, masterDialog is null and updateDialogKey does nothing.
		masterDialog = dialog;

		fieldGridPreferences.setSandbox(Util.getSandbox());

		// The check boxes are loaded from the original preference rather than the working copy.
		showParentTasksBox.setSelected(originalPreference.getShowChildTasks());
		// Check boxes pair with preference flags as they stand: parent tasks with child tasks, old
		// tasks with summary tasks, and status with milestone tasks. reset writes them back with
		// the same pairing.
		showOldTasksBox.setSelected(originalPreference.getShowSummaryTasks());
		showTasksWithStatusBox.setSelected(originalPreference.getShowMilestoneTasks());

		updateDialogKey();
	}
	
	@Override
	public void onOptionChanged(UserOptionItem option) {
		updateDialogKey();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void reset() {
		// Local changes are only passed on if the grid editor accepts them.
		
		if (spreadsheetPanel.applyChanges()) {
			fontsPanel.apply();
			workingPreference.setShowChildTasks(showParentTasksBox.isSelected());
			workingPreference.setShowSummaryTasks(showOldTasksBox.isSelected());
			workingPreference.setShowMilestoneTasks(showTasksWithStatusBox.isSelected());
			// Carries the original's localizable string into the working copy, so the copyFrom
			// below does not replace it.
			workingPreference.setLocalizableString(originalPreference.getLocalizableString());
			
			// An already-persisted preference is only updated when it has changed.
			if (Util.getSandbox().isPersistent((Object) originalPreference)) {
					// Compares serialized forms, so a persisted preference that is unchanged is
					// not written through the sandbox.
					if (!SerializableMatcher.isSerializedEqual(originalPreference,
							workingPreference)) {
						Util.getSandbox().updateObject(originalPreference);
					}
			}
			
			// Runs whether or not the preference is persistent, so the in-memory original always
			// takes the edited values once the grid accepts them.
			originalPreference.copyFrom(workingPreference);
			
			
		}
	}

	@Override
	public Component asComponent() {
		return this;
	}

	/**
	 * Returns the current selected tab as a bundle string.
	 * (just calls getSelectedTabKey)
	 */
	@Override
	public String getHelpKey(UserOptionsTreeNode node) {
		treeNode = node;
		// Returns the help key of the selected tab, whichever tree node is passed in.
		return getSelectedTabKey();
	}

	public void updateDialogKey() {
		if (masterDialog != null) {
			masterDialog.setHelpPage(getSelectedTabKey());
		}
	}

	/**
	 * Returns the key that is the name of the current selected tab as a bundle string.
	 * subclasses may override this method to change the default key.
	 */
	public String getSelectedTabKey() {

		// Matches by identity against the three tab components. The result is null when the
		// selected component is none of them.
		if (tabbedPane.getSelectedComponent() == controlPanel) {
			return "dlgOptions.cmpMyWork.modTasks.tabControl";
		} else if (tabbedPane.getSelectedComponent() == spreadsheetPanel) {
			return "dlgOptions.cmpMyWork.modTasks.tabSpreadsheet";
		} else if (tabbedPane.getSelectedComponent() == fontsPanel) {
			return "dlgOptions.cmpMyWork.modTasks.tabSpreadsheetFonts";
		}
		else {
			return null;
		}
	}
}

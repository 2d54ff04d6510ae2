/*
 * Builds an options panel with three tabs (document grid columns, sorting and filtering, fonts)
 * that edits copies of a document preference and writes them back only when reset is called. The
 * constructor copies the given preference into a working preference and builds the layout.
 * attachDialog then loads the two checkboxes from that working copy and links the master dialog,
 * whose help key follows the selected tab. reset pushes the column, font, checkbox and grid edits
 * into the working copy, marks the original modified when needed, copies the working copy back and
 * dispatches an event. The sort control's updateState calls back through refreshSortState to keep
 * the outline checkbox in step with the sort list.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.SortByFieldsControl;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** This is a master dialog plugin for customizing options of the document grid.
 */
public class ForumDocumentOptionsDialogPlugin
		extends JPanel
		implements UserOptionsDialogPlugin, ActionListener {
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.ForumDocumentOptionsDialogPlugin");

	private JPanel tabPanel = new JPanel();
	public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
	public int selectedTab = 0;
	public ExtJToolBar toolBar = new ExtJToolBar();
	private FieldGridColumnModelEditPanel spreadsheetPanel;
	/**
	 * The preference passed in; nothing writes into it except reset, through copyFrom, so
	 * cancelling leaves it untouched.
	 */
	private ForumDocumentPreference documentPreference;
	// When updating, we update the working preference (whose object reference doesn't change)
	private ForumDocumentPreference workingPreference;
	/**
	 * A copy of the original preference's grid preference; the column panel edits its columnModel,
	 * and reset copies the result into the working preference's own grid preference.
	 */
	private ForumGridPreference gridPreference;

	private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
	private ExtGridBagLayout tabLayout = new ExtGridBagLayout();

	private ExtJCheckBox maintainOutlineCheckBox = new ExtJCheckBox();
	private ExtJCheckBox filterTreeCheckBox = new ExtJCheckBox();

	private ExtJLabel sortLabel = new ExtJLabel();
	public DocumentSortControl sortControl;
	public ExtActionList actionList;

	private UserOptionsMasterDialog masterDialog;
	private ExtJLabel spacerLabel = new ExtJLabel();
	private ExtJLabel filterLabel = new ExtJLabel();
	private Border border;
	private EditPanel fontsPanel;
	private FilterControl filterControl;

	public ForumDocumentOptionsDialogPlugin(ForumDocumentPreference pref) {
		super();
		documentPreference = pref;
		// create the working copy of the preferences, for use within this dialog;
		// we don't want changes updated until those changes are committed
		workingPreference = new ForumDocumentPreference(documentPreference);
		// A failure while building is reported and swallowed, so the plugin is still returned,
		// possibly with some controls not created.
		try {
			buildLayout();
		} catch (Exception ex) {
			ErrorProcessing.reportWithContext(ex, "Initialization of ForumDocumentOptionsDialogPlugin failed");
		}
	}

	private void buildLayout() throws Exception {
		border = BorderFactory.createEmptyBorder(6, 6, 6, 6);

		setLayout(mainLayout);

		// The filter control is given the working preference's filter list, not the original's;
		// reset has no separate filter step.
		filterControl = new FilterControl(Util.getSandbox().getDocumentFieldListProvider(), workingPreference.getFilterList(), Client.getClient().getDocumentModule().getOwner(), "");

		// set the name of the main tabbed pane
		tabbedPane.setName("tbpMyWorkTaskOptionsDialogPlugin");

		// set names on all controls
		maintainOutlineCheckBox.setName("chkMaintainOutlineOrder");
		filterTreeCheckBox.setName("chkTreeFiltering");

		// set layouts of various panels
		tabPanel.setLayout(tabLayout);

		// set some defaults for the controls
		filterLabel.setName("labelFilter");
		filterLabel.setBundleText(resourceBundle,"Document_filter_Documents");

		maintainOutlineCheckBox.setTextFromBundle(resourceBundle, "Maintain_outline_order_in");
		filterTreeCheckBox.setTextFromBundle(resourceBundle, "Filter_contents_based_on_");

		setBorder(border);

		spacerLabel.setName("labelLabel1");
		spacerLabel.setText("    ");
		spacerLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

		sortLabel.setName("labelSort");
		sortLabel.setBundleText(resourceBundle,"Document_sorting_");

		// The sort control uses the working preference as its sort list provider, so sort edits
		// also stay in the copy until reset.
		sortControl = new DocumentSortControl(Util.getSandbox(), workingPreference);

		actionList = new ExtActionList();

		filterControl.setName("controlFilter");

		int[] gridConstants = {1048576};
		Sandbox sandbox = Util.getSandbox();
		FieldListProvider[] flProviders = {sandbox.getDocumentFieldListProvider()};

		// Copy the grid preference proxy, so that in case the new preference is canceled,
		// changes don't negatively affect the original
		gridPreference = new ForumGridPreference(documentPreference.getGridPreference(Util.getSandbox()));
		// The panel edits the column model of the grid preference copy; reset only commits when
		// this panel's applyChanges succeeds.
		spreadsheetPanel = new FieldGridColumnModelEditPanel(Util.getSandbox(), gridPreference.columnModel, flProviders, gridConstants, null, 256);
		spreadsheetPanel.setGridName("gridDocumentOptionsFieldGridColModel");

		// The fonts panel comes from the working preference, and reset calls its apply before the
		// copy back.
		this.fontsPanel = workingPreference.getEditPanel();

		// arrange all controls and panels
		ExtJTitledPanel tabSortPanel = new ExtJTitledPanel();
		tabSortPanel.setLayout(new GridBagLayout());
		tabSortPanel.setTitleFromBundle(resourceBundle, "Document_sorting");

		// first tab

		tabPanel.add(filterTreeCheckBox,
				new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(6, 6, 6, 6), 0, 0));

		tabPanel.add(filterLabel,
				new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 12, 6, 0), 0, 0));

		tabPanel.add(filterControl,
				new GridBagConstraints(1, 1, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 6, 6, 3), 0, 0));

		tabPanel.add(tabSortPanel,
				new GridBagConstraints(0, 4, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(1, 12, 6, 12), 0, 0));

		// second group

		tabSortPanel.add(sortControl,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 6, 6, 6), 0, 0));

		tabSortPanel.add(maintainOutlineCheckBox,
				new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(6, 6, 6, 6), 0, 0));

		// Tab order is spreadsheet, sorting and filtering, then fonts; getSelectedTabKey compares
		// components rather than indexes, so reordering these calls keeps help keys correct.
		tabbedPane.addBundleTab(resourceBundle, "Spreadsheet", spreadsheetPanel);
		tabbedPane.addBundleTab(resourceBundle, "Sorting_and_Filtering", tabPanel);
		tabbedPane.addBundleTab(fontsPanel.getResourceBundle(), fontsPanel.getTitle(), (Component) fontsPanel);

		// add the whole stuff

		add(tabbedPane,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		// Each tab change stores the new index and refreshes the master dialog's help key.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				final int selTab = tabbedPane.getSelectedIndex();
				setSelectedTab(selTab);
				refreshTitle();
			}
		});
		// Sets the outline checkbox once from the sort list the working copy starts with.
		updateSortEnabled();
	}

	public void setSelectedTab(int i) {
		if (selectedTab == 0 && i != 0) {
		} else if (selectedTab == 1 && i != 1) {
		}
		selectedTab = i;
	}

	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void attachDialog(UserOptionsMasterDialog dialog) {
		// The outline checkbox shows getShowHidden and the tree filter checkbox shows getGrouped;
		// reset writes them back to the same properties.
		masterDialog = dialog;
		gridPreference.setSandbox(Util.getSandbox());
		maintainOutlineCheckBox.setSelected(workingPreference.getShowHidden());
		filterTreeCheckBox.setSelected(workingPreference.getGrouped());
		refreshTitle();
	}

	@Override
	public void onOptionChanged(UserOptionItem item) {
		refreshTitle();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void reset() {
		// If applyChanges returns false nothing is copied, but the event below is still
		// dispatched.
		if (spreadsheetPanel.applyChanges()) {
			fontsPanel.apply();
			// Copying the original's localizable string into the working copy keeps that string
			// unchanged when the working copy is copied back.
			workingPreference.setLocalizableString(documentPreference.getLocalizableString());
			workingPreference.getGridPreference(Util.getSandbox()).copyFrom(gridPreference);
			workingPreference.setShowHidden(maintainOutlineCheckBox.isSelected());
			workingPreference.setGrouped(filterTreeCheckBox.isSelected());

			// Changes made, so commit the results to the document preferences
			if (Util.getSandbox().contains((Object) documentPreference) && !SerializableMatcher.isSerializedEqual(
					documentPreference, workingPreference)) {
				Util.getSandbox().markModified(documentPreference);
			}
			documentPreference.copyFrom(workingPreference);
			documentPreference.isValid(Util.getSandbox());
		}
        // Runs on every reset, whether or not changes were committed.
        Util.getSandbox().getEventDispatcher().dispatch(this, 155);	}

	@Override
	public Component asComponent() {
		return this;
	}

	@Override
	public String getHelpKey(UserOptionsTreeNode parentNode) {
		return getSelectedTabKey();
	}

	/**
	 * Only updates the master dialog's help key; it does nothing until attachDialog has set
	 * masterDialog.
	 */
	public void refreshTitle() {
		if (masterDialog != null) {
			masterDialog.setHelpKey(getSelectedTabKey());
		}
	}

	/**
	 * Matches the selected component by identity against the three tab panels and returns null
	 * when none matches, for example when no tab is selected.
	 */
	public String getSelectedTabKey() {
		if (tabbedPane.getSelectedComponent() == tabPanel) {
			return "dlgOptions.cmpCollaboration.modDocuments.tabSortingAndFiltering";
		} else if (tabbedPane.getSelectedComponent() == spreadsheetPanel) {
			return "dlgOptions.cmpCollaboration.modDocuments.tabSpreadsheet";
		} else if (tabbedPane.getSelectedComponent() == fontsPanel) {
			return "dlgOptions.cmpCollaboration.modDocuments.tabSpreadsheetFonts";
		} else
			return null;
	}

	/**
	 * An empty sort list forces outline order on and locks the checkbox. With sort fields the
	 * checkbox is enabled only while the filter control is enabled, and its checked state is kept.
	 * This branch never disables it, so after being enabled once it stays enabled until the list
	 * becomes empty again.
	 */
	private void updateSortEnabled() {
		if (workingPreference.getSortList().size() == 0) {
			maintainOutlineCheckBox.setSelected(true);
			maintainOutlineCheckBox.setEnabled(false);
		} else
		{	
			if (filterControl.isEnabled()) // See if the control is enabled before enable the checkbox
				maintainOutlineCheckBox.setEnabled(true);
		}
	}

	/**
	 * Inner, non-static class, so updateState can reach the enclosing plugin; getTitle returns a
	 * fixed key.
	 */
	class DocumentSortControl extends SortByFieldsControl {
		public DocumentSortControl(Sandbox aSandbox, FieldSortListProvider fieldSortProvider) {
			super(aSandbox, fieldSortProvider, true);
		}

		@Override
		public String getTitle() {
			return "gridDocumentSort";
		}

		@Override
		public void updateState() {
			ForumDocumentOptionsDialogPlugin.refreshSortState(ForumDocumentOptionsDialogPlugin.this);
		}
	}

	/**
	 * Static bridge used by the sort control; it just runs the given plugin's updateSortEnabled.
	 */
	public static void refreshSortState(ForumDocumentOptionsDialogPlugin newValue) {
		newValue.updateSortEnabled();
	}

}

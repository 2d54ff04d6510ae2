/*
 * Builds the options tabs for the approval timesheet summary, with panels for general settings,
 * spreadsheet columns, filters and sorting, and fonts. The panels edit a clone of the preference
 * item, and reset copies those edits back onto the original. A tab change or an option change
 * passes the selected tab's help key to the attached master dialog.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FiltersAndSortingOptionsPanel;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ApprovalOptionDialogPlugin extends ExtJTabbedPane implements UserOptionsDialogPlugin {
	private static final long serialVersionUID = 1L;

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("approval.ApprovalOptionDialogPlugin");
	/**
	 * Panels edit only working; original changes only inside reset, through copyFrom.
	 */
	private ApprovalSummaryPrefItem original, working;
	public FieldGridColumnModelEditPanel spreadsheetPanel;
	private TsSummaryOptionPanel generalPanel;
	private EditPanel fontPanel;
	private UserOptionsMasterDialog masterDialog = null;
	private FiltersAndSortingOptionsPanel filtersPanel;

	public ApprovalOptionDialogPlugin(ApprovalSummaryPrefItem summaryPrefItem) {
		super();
		// Any failure while building is reported rather than thrown, so the plugin is still
		// created, holding only the panels built before the failure.
		try {
			this.original = summaryPrefItem;

			// Working on a clone keeps the stored preferences untouched until reset copies the
			// edits back.
			working = (ApprovalSummaryPrefItem) this.original.clone();
			spreadsheetPanel = new FieldGridColumnModelEditPanel(Util.getSandbox(), working.getColumnModel(),
					Util.getSandbox().getFieldManager(), 2);
			spreadsheetPanel.setGridName("gridApprovalTsSummaryFieldGridColModel");

			filtersPanel = new FiltersAndSortingOptionsPanel(Util.getSandbox(), null, working);
			generalPanel = new TsSummaryOptionPanel(working);
			fontPanel = working.getEditPanel();

			addBundleTab(bundle, "General", generalPanel);
			addBundleTab(bundle, "Spreadsheet", spreadsheetPanel);
			addBundleTab(bundle, "Filters_and_Sorting", filtersPanel);
			addBundleTab(fontPanel.getResourceBundle(), fontPanel.getTitle(), (Component) fontPanel);

			// Each tab switch sends the new tab's help key to the master dialog.
			addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					refreshDialog();
				}
			});

		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

	@Override
	public void attachDialog(UserOptionsMasterDialog umd) {
		this.masterDialog = umd;
		// Selecting the first tab before refreshing makes the dialog's help key match the General
		// tab.
		getModel().setSelectedIndex(0);
		refreshDialog();
		generalPanel.restoreTimeTrackingSelection(masterDialog);
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void reset() {
		// Each panel first writes its pending edits into working, so the hasChanged check below
		// sees all of them.
		fontPanel.apply();
		working.setLocalizableString(original.getLocalizableString());
		spreadsheetPanel.applyChanges();
		working.markChanged();
		generalPanel.savePreferences();
		if (working.hasChanged()) {
			Util.getSandbox().notifyPreferenceChanging(original);
			// The activated flag is set only when working is active and original is not; for
			// example an inactive original with an active working gives true, and an active
			// original gives false.
			if (original.isActive() || !working.isActive()) {
				original.activated = false;
			} else {
				original.activated = true;
			}
			original.copyFrom(working);
			working.markUnchanged();
			// Listeners are notified with change 132 only after original holds the new values and
			// working is marked unchanged.
			Util.getSandbox().getChangeNotifier().fireChange(this, 132);
		}
	}

	@Override
	public Component asComponent() {
		return this;
	}

	@Override
	public String getHelpKey(UserOptionsTreeNode uotn) {
		return getSelectedTabHelpKey();

	}

	@Override
	public void onOptionChanged(UserOptionItem ouoi) {
		refreshDialog();
	}

	/**
	 * Passes the help key of the selected tab to the attached dialog.
	 */
	public void refreshDialog() {
		if (masterDialog != null)
			masterDialog.setHelpKey(getSelectedTabHelpKey());
	}

	/**
	 * @return the help key of the selected tab, or null if none matches
	 */
	public String getSelectedTabHelpKey() {

		if (getSelectedComponent() == generalPanel)
			return "dlgOptions.cmpApproval.modTimesheetSummary.tabGeneral";
		if (getSelectedComponent() == spreadsheetPanel)
			return "dlgOptions.cmpApproval.modTimesheetSummary.tabSpreadsheet";
		if (getSelectedComponent() == fontPanel)
			return "dlgOptions.cmpApproval.modTimesheetSummary.tabSpreadsheetFonts";

		// The Filters and Sorting tab has no help key of its own, so it also ends here.
		return null;
	}
}

/*
 * Edits the log preferences of one log type as a sorted list. The new, edit, inspect, copy and
 * delete actions either open an edit dialog or change the list in place, then refresh the list
 * model and set loaded. Edits and deletions are also recorded in the inherited cache map, keyed by
 * preference: false for an edited item and true for a deleted one, for an owner to pass on later.
 * The log type and the one or two field list providers given to the constructor are handed to
 * every edit dialog.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.LogPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.SolutionListCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.ResourceBundle;

public class LogPreferencePanel extends ItemListPanelUISetupAdapter implements ActionListener {
	private static final long serialVersionUID = 1L;
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.LogPreferencePanel");
	private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle, "Logs");

	private int logType;
	public Sandbox sandbox;
	public FieldListProvider[] fieldListProviders;
	private boolean hasTwoProviders;
	private boolean listenersAdded;

	public LogPreferencePanel(Sandbox sandbox, SetupComponent setupComponent, String nodePath, FieldListProvider flp,
			FieldListProvider efpp, int logType) {
		super(setupComponent, sandbox.getLogPreferences(logType), nodePath);
		actionList.setNamePrefix("tbactionSystemNewLog");
		this.logType = logType;
		this.sandbox = sandbox;
		// Sizes the provider array by how many providers are non-null. With both given, as for the
		// planner type, flpc is 2, the array holds flp then efpp, and hasTwoProviders becomes
		// true.
		int flpc = 0;
		if (flp != null) {
			flpc++;
		}
		if (efpp != null) {
			flpc++;
		}
		fieldListProviders = new FieldListProvider[flpc];
		if (flp != null) {
			fieldListProviders[0] = flp;
		}
		if (efpp != null) {
			fieldListProviders[1] = efpp;
		}
		hasTwoProviders = flpc > 1;
		getList().setCellRenderer(new SolutionListCellRenderer());
		reloadModel();
	}

	public NamedItemList getItemList() {
		return (NamedItemList) nodeList;
	}

	/** Shows the given (reloaded) list of log preferences of this panel's log type. */
	public void setLogType(NamedItemList list) {
		setNodeList(list);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Listeners are added on the first addNotify only, so a panel removed and re-added keeps
		// a single set on every action.
		if (listenersAdded) {
			return;
		}
		listenersAdded = true;
		getNewAction().addListener(new NewListener());
		getEditAction().addListener(new EditListener(false));
		getInspectAction().addListener(new EditListener(true));
		getCopyAction().addListener(new CopyListener());
		getDeleteAction().addListener(new DeleteListener());
	}

	class NewListener extends ItemListActionListner {
		@Override
		public void actionPerformed(ActionEvent event) {
			// The new preference gets a name unique within this list, built from the bundle's base
			// name, and takes this panel's log type. It reaches the list only if the dialog's
			// getFieldData returns true, and it is never entered in cache.
			LogPreference preference = new LogPreference(
					getItemList().makeUniqueName(bundle.getString("Log_Preference")), getLogType(LogPreferencePanel.this));
			LogPreferenceEditDialog dialog = new LogPreferenceEditDialog(sandbox, fieldListProviders, preference,
					(NamedItemList) nodeList, false, hasTwoProviders(LogPreferencePanel.this));
			dialog.show();
			if (dialog.getFieldData()) {
				getItemList().insertSorted(preference);
				reloadModel();
				loaded = true;
			}
		}
	}

	class EditListener extends ItemListActionListner {
		private boolean viewOnly;

		public EditListener(boolean viewOnly) {
			this.viewOnly = viewOnly;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Inspect shares this listener with viewOnly true, so the dialog opens read-only and
			// nothing is written back to the list or cache.
			LogPreference logPreference = (LogPreference) getList().getSelectedValue();
			if (logPreference != null) {
				LogPreferenceEditDialog dialog = new LogPreferenceEditDialog(sandbox, fieldListProviders,
						logPreference, (NamedItemList) nodeList, viewOnly, hasTwoProviders(LogPreferencePanel.this));
				dialog.show();
				if (dialog.getFieldData()) {
					if (!viewOnly) {
						// Removing and re-inserting keeps the list sorted when the dialog renamed
						// the preference. False in cache marks the entry as edited, not deleted.
						getItemList().remove(logPreference);
						getItemList().insertSorted(logPreference);
						listModel.update();
						loaded = true;
						if (cache == null) {
							cache = new HashMap<>();
						}
						cache.put(logPreference, false);
					}
				}
			}
		}

		@Override
		public void applyEnabled(ExtAction extAction) {
			LogPreference logPreference = (LogPreference) getList().getSelectedValue();
			// Example: with a selection on a read-only panel, the inspect action is enabled
			// because viewOnly is true, while the edit action is disabled. With no selection both
			// are disabled.
			boolean enable = logPreference != null && (viewOnly || !isReadOnly());
			extAction.setEnabled(enable);
		}
	}

	class CopyListener extends ItemListWithSelectionActionListner {
		@Override
		public void actionPerformed(ActionEvent event) {
			LogPreference logPreference = (LogPreference) getList().getSelectedValue();
			if (logPreference != null) {
				// The clone gets a name unique in this list, made from the original name plus the
				// bundle's copy suffix, internal id -1 and a reset localizable string, so it
				// stands apart from the original. Copies are not entered in cache.
				LogPreference lgPref = (LogPreference) logPreference.clone();
				lgPref.setName(getItemList().makeUniqueName(logPreference.getName() + bundle.getString("Copy")));
				lgPref.setInternalId(-1);
				lgPref.getLocalizableString().reset();
				getItemList().insertSorted(lgPref);
				listModel.update();
				reloadModel();
				loaded = true;
			}
		}
	}

	class DeleteListener extends ItemListWithSelectionActionListner {
		@Override
		public void actionPerformed(ActionEvent event) {
			LogPreference logPreference = (LogPreference) getList().getSelectedValue();
			if (logPreference != null) {
				// A preference referenced by a solution is kept and a message is shown instead.
				// Otherwise it is removed and marked true in cache so the deletion can be
				// recorded.
				if (!sandbox.isReferencedBySolution(logPreference)) {
					getItemList().remove(logPreference);
					reloadModel();
					loaded = true;
					if (cache == null) {
						cache = new HashMap<>();
					}
					cache.put(logPreference, true);
				} else {
					MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution", 0);
				}
			}
		}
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
	public void refresh() {
		reloadModel();
	}

	@Override
	public String getTitle() {
		return bundle.getString("Log_Preference_Data");
	}

	/**
	 * Read by the inner listeners to pass this panel's log type and provider count into new
	 * preferences and dialogs.
	 */
	public static int getLogType(LogPreferencePanel logPrefPanel) {
		return logPrefPanel.logType;
	}

	public static boolean hasTwoProviders(LogPreferencePanel logPrefPanel) {
		return logPrefPanel.hasTwoProviders;
	}
}

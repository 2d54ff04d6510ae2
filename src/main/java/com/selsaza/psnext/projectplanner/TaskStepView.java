/*
 * Shows the steps of the sandbox's current task in an editable grid whose columns come from a
 * stored, user-editable view preference. The view listens on the sandbox message queue, and
 * onMessage reloads rows, refreshes step data, or re-activates the preference and rebuilds
 * columns, depending on the message number. FieldDataModel turns the current task's steps into
 * rows, creates a step when an empty row is written, and broadcasts a change after each edit.
 * ViewPreference stores the column model, ViewPreferenceList creates those items, and
 * ViewPreferencePlugin edits a clone in the options dialog before copying it back and posting
 * message 137.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerializableMatcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * A view to display Task Steps for a task.
 * 
 */
public class TaskStepView extends TaskStepGrid implements ActiveItemPreferenceListProvider, MessageListener,
		ViewPreferences.IndexProvider, ActivePreferenceItemProvider,
		PortUtilities.BestFocusableComponentProvider, Plugin {
	/**
	 * Resolves its columns from whichever preference the preference manager marks active, so
	 * switching preferences changes the grid without building a new model.
	 */
	private FieldColumnModel columnModel;
	private FieldDataModel dataModel;
	/**
	 * Kept so that clone can rebuild an equivalent view for the same item.
	 */
	private long itemId;

	public static ResourceBundle bundle = ExtResourceBundle
			.loadBundle("projectplanner.TaskStepView");
	private ExtActionDelegator actionDelegator;
	public InstanceState.PreferenceManager preferenceManager;
	/**
	 * Set only through setActivePreferenceItem; getField, getNumColumns and the constructor all
	 * read it directly, so it must not be null once the grid is drawn.
	 */
	public TaskStepView.ViewPreference viewPreference;

	/**
	 * The order of steps matters: the preference manager must exist before its active item is
	 * read, and viewPreference must be set before it is dereferenced when the selected index is
	 * restored from the preference's column model.
	 */
	public TaskStepView(Sandbox sandbox, ExtActionDelegator actionDelegator,
			long itemId) {
		super(sandbox, actionDelegator, null, null, null, null, true, true,
				itemId);
		setGridName("gridTaskStep");
		this.actionDelegator = actionDelegator;
		this.itemId = itemId;
		this.preferenceManager = ((DockableComponent) actionDelegator)
		.getInstanceState().createPreferenceManager(13, itemId);
		// The cast inside setActivePreferenceItem requires the manager to hand back a
		// TaskStepView.ViewPreference.
		setActivePreferenceItem(this.preferenceManager.getActiveItem());
		this.columnModel = new FieldColumnModel(preferenceManager);
		this.dataModel = new FieldDataModel(sandbox);
		setDataModel((GridDataModel) dataModel);
		setColumnModel(this.columnModel);
		setRowModel(new DefaultGridRowModel(this, true, false));
		setSelectedIndex(viewPreference.getDefaultColumnModel()
				.getSelectedIndex());
		// Registering the data model as its own listener lets every grid edit trigger
		// onDataChanged, which refreshes rows and notifies other listeners.
		addGridDataListener((GridDataListener) dataModel);
	}

	/**
	 * Provides a clone of this view.
	 * 
	 * @return a clone of this view
	 */
	@Override
	public Object clone() {
		return new TaskStepView(getSandbox(), actionDelegator, itemId);
	}

	/**
	 * Add to the Sandbox message queue and focus the Grid
	 * 
	 */
	@Override
	public void init() {
		// Subscribing here is what lets onMessage receive queue messages while the view is shown.
		getSandbox().getMessageQueue().addListener(this);
		getGridComponent().requestFocus();
	}

	@Override
	public boolean isEnabled3() {
		return true;
	}

	@Override
	public void start() {
		getSandbox().getMessageQueue().removeListener(this);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void stop() {
	}

	@Override
	public void unload() {
	}

	@Override
	public ActiveItemPreferenceList getPreferenceList() {
		return this.preferenceManager.getList();
	}

	@Override
	public void setActivePreferenceItem(PreferenceItem preference) {
		this.viewPreference = (TaskStepView.ViewPreference) preference;
	}

	@Override
	public PreferenceItem getActivePreferenceItem() {
		return this.viewPreference;
	}

	@Override
	public void applyPreferenceItem() {
		// Posts message 137 rather than acting directly; onMessage handles 137 by re-activating
		// the preference and rebuilding columns, so the same path runs for this view and for any
		// other listener.
		getSandbox().getMessageQueue().sendMessage(this, 137);
	}

	@Override
	public int getIndex() {
		// The same index 13 is passed to createPreferenceManager in the constructor and returned
		// by ViewPreference.getIndex, tying the view to its stored preferences.
		return 13;
	}

	/**
	 * The message handler receives messages from the messaging framework.
	 * 
	 * @param something
	 *            the object sending the message (a sandbox, usually)
	 * @param what
	 *            the message's purpose (integer)
	 */
	@Override
	public void onMessage(Object something, int what) {
		// Messages fall into three groups: 100 reloads rows, a fixed set of numbers refreshes step
		// data and repaints, and 109, 137 and 148 re-activate the preference; all others are
		// ignored.
		switch (what) {
		case 100:
			// Skips messages the view sent itself, so its own broadcast does not make it reload
			// again.
			if (something != this) {
				reloadRows();
			}
			break;
		case 101:
		case 103:
		case 104:
		case 105:
		case 107:
		case 113:
		case 158:
		case 218: {
			this.dataModel.refresh();
			repaint();
			break;
		}
		case 109:
		case 137:
		case 148: {
			// a change happened that affects this panel
			ActivatePreferenceHelper.activatePreference(this, this, what,
					148);

			// The selected index is read after activation so it comes from the newly active
			// preference, not the previous one.
			setSelectedIndex(viewPreference
					.getDefaultColumnModel().getSelectedIndex());

			// Rebuilds the columns before refreshing data so that row values are read against the
			// new column set.
			this.columnModel.updateModel(this.viewPreference);
			this.dataModel.refresh();
			repaint();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Opens the options dialog on the node for the active preference and, when that node's plugin
	 * is a ViewPreferencePlugin and the click hit a row (index 0 or more), selects the same row in
	 * the plugin's column edit panel. The event is always reported as handled.
	 */
	@Override
	public boolean handleDoubleClick(MouseEvent e) {
		UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
		UserOptionsTreeNode node = dialog.selectNodeByItem(viewPreference);
		if (node != null
				&& node.getDialogPlugin() instanceof ViewPreferencePlugin) {
			ViewPreferencePlugin dialogPlugin = (ViewPreferencePlugin) node
					.getDialogPlugin();
			int row = indexAtPoint(e.getPoint());
			if (row >= 0) {
				ViewPreferencePlugin.getEditPanel(dialogPlugin).selectRow(row);
			}
		}
		dialog.restoreWindowState();
		return true;
	}

	/**
	 * Lists the saved step-view preferences; its reset and refresh post messages 137 and 148,
	 * which TaskStepView.onMessage handles by re-activating the preference.
	 */
	public static class ViewPreferenceList extends ActiveItemPreferenceList {
		public static final long serialVersionUID = -3744441320973020791L;

		public static final String displayName = ExtResourceBundle
				.loadBundle("projectplanner.TaskStepView").getString(
						"Steps");

		/**
		 * Transient, so after deserialization it stays null until isValid supplies a sandbox;
		 * createItem depends on it.
		 */
		private transient Sandbox sandbox;

		public ViewPreferenceList() {
		}

		public ViewPreferenceList(Sandbox sandbox) {
			super(displayName);
			this.sandbox = sandbox;
		}

		public ViewPreferenceList(ViewPreferenceList list, Criteria crit,
				boolean deepCopy) {
			super(list, crit, deepCopy);

			this.sandbox = list.sandbox;
		}

		@Override
		public PreferenceList copyFiltered(Criteria crit, boolean deepCopy) {
			return new ViewPreferenceList(this, crit, deepCopy);
		}

		@Override
		public String getEditorTitle(UserOptionsMasterDialog dialog,
				UserOptionsTreeNode node) {
			return "dlgOptions.cmpPlanner.modSteps.ItemList";
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Version 0 is written and readExternal reads the number back without checking it.
			int version = 0;
			out.writeInt(version);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			in.readInt();
			super.readExternal(in);

			// The name is taken from the resource bundle after reading, so the stored name is
			// replaced by the current localized one.
			setName8(displayName);
		}

		@Override
		public boolean isValid(Sandbox sandbox) {
			this.sandbox = sandbox;
			return super.isValid(sandbox);
		}

		@Override
		public PreferenceItem createItem() {
			return new TaskStepView.ViewPreference(sandbox,
					makeUniqueName((String) null));
		}

		@Override
		public boolean insertItem(PreferenceItem item) {
			// Rather than adding the item directly, opens the options dialog with that item's node
			// selected.
			UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
			dialog.selectNodeByItem(item);
			dialog.restoreWindowState();
			return true;
		}

		@Override
		public void reset() {
			sandbox.getMessageQueue().sendMessage(this, 137);
		}

		@Override
		public void refresh() {
			sandbox.getMessageQueue().sendMessage(this, 148);
		}
	}

	/**
	 * One saved layout of the step grid, made mainly of a column model; it is externalized with a
	 * version number and cloned deeply so the options dialog can edit a copy.
	 */
	public static class ViewPreference extends DefaultPreferenceItem implements
			Externalizable, ViewPreferences.IndexProvider, ItemReferencer {
		public static final long serialVersionUID = 6858776883904859038L;
		/**
		 * The column model used by this view
		 */
		public DefaultFieldGridColumnModel columnModel;

		public transient Sandbox sandbox;

		/**
		 * Default constructor used by Externalization
		 */
		public ViewPreference() {
		}

		/**
		 * This constructor creates a preference item with the default columns.
		 * 
		 * @param sandbox
		 *            the sandbox of this preference item
		 * @param name
		 *            the name of this preference item
		 */
		public ViewPreference(Sandbox sandbox, String name) {
			super(name);
			this.sandbox = sandbox;

			// Default columns are the first three entries of the task step field list.
			int[] fields = { 0, 1, 2 };

			this.columnModel = new DefaultFieldGridColumnModel(
					sandbox.getTaskStepFieldList(), fields);
		}

		/**
		 * This constructor does a copy from another preference item.
		 * 
		 * @param prefItem
		 *            the item to copy
		 */
		public ViewPreference(TaskStepView.ViewPreference prefItem) {
			copyFrom(prefItem);
		}

		/**
		 * Set the attributes of this view preference item to those of another.
		 * 
		 * @param prefItem
		 *            the preference item providing the attributes
		 */
		public void copyFrom(TaskStepView.ViewPreference prefItem) {
			super.copyFrom(prefItem);

			this.sandbox = prefItem.sandbox;
			// The column model is cloned so edits to this copy do not change the source item.
			this.columnModel = (DefaultFieldGridColumnModel) prefItem.columnModel
					.clone();
		}

		/**
		 * Gets the view index of this view
		 * 
		 * @return The view index
		 */
		@Override
		public int getIndex() {
			return 13;
		}

		/**
		 * Returns the type of item for this view preference
		 * 
		 * @return the item type
		 */
		/** The view this item belongs to: its index. */
		@Override
		public int getItemType() {
		    return getIndex();
		}

		@Override
		public long getTabId() {
			return 4L;
		}

		/**
		 * Returns a {@link TaskStepView.ViewPreferencePlugin} instance for this
		 * view preference
		 * 
		 * @return a {@link TaskStepView.ViewPreferencePlugin} instance
		 */
		@Override
		public UserOptionsDialogPlugin getDialogPlugin() {
			return new TaskStepView.ViewPreferencePlugin(this);
		}

		/**
		 * Creates a clone of this preference item
		 * 
		 * @return a clone of this preference item
		 */
		@Override
		public Object clone() {
			return new TaskStepView.ViewPreference(this);
		}

		/**
		 * Externalizable: Write this preference item to storage
		 * 
		 * @param out
		 *            the destination storage for this item
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Always writes version 1, which includes the superclass data; readExternal still
			// accepts version 0 streams that hold only the column model.
			int version = 1;
			out.writeInt(version);
			super.writeExternal(out);
			out.writeObject(this.columnModel);
		}

		/**
		 * Externalizable: Read this preference item from storage
		 * 
		 * @param in
		 *            the storage for the item
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			int version = in.readInt();
			// A version 0 stream has no superclass data, so only the column model is read; in that
			// case the superclass fields keep their defaults.
			if (version == 0) {
				this.columnModel = (DefaultFieldGridColumnModel) in.readObject();
			} else {
				super.readExternal(in);
				this.columnModel = (DefaultFieldGridColumnModel) in.readObject();
			}
		}

		public FieldGridColumnModel getColumnModel() {
			return columnModel;
		}

		public DefaultFieldGridColumnModel getDefaultColumnModel() {
			return columnModel;
		}

		@Override
		public boolean isValid(Sandbox sandbox) {
			this.sandbox = sandbox;
			// The item becomes invalid when pruning the column model against the sandbox reports
			// failure.
			if (!columnModel.pruneBySandbox(sandbox)) {
				return false;
			}
			return true;
		}

		@Override
		public boolean acceptsField(Field field) {
			return columnModel.containsField(field);
		}

		/**
		 * Returns whether this ViewPreference object uses <code>item</code>.
		 * Will return true is this preference item uses the passed item.
		 * <P>
		 * Implementation of the <code>ItemReferencer</code> interface.
		 */
		@Override
		public boolean referencesItem(Object item) {
			return this.columnModel.referencesItem(item);
		}
	}

	/**
	 * Grid Column Model extension for active item
	 */
	class FieldColumnModel extends ActiveItemFieldGridColumnModel {
		/**
		 * Passing the enclosing view as the second argument ties the model to this grid.
		 */
		public FieldColumnModel(ActivePreferenceManager activeItemManager) {
			super(activeItemManager, TaskStepView.this);
		}

		/**
		 * Returns column model from the view preference
		 * 
		 * @return the column model
		 */
		@Override
		public FieldGridColumnModel resolveModel(
				PreferenceItem activeItemPreference) {
			// Requires the active preference to be a TaskStepView.ViewPreference; any other type
			// fails the cast.
			return ((TaskStepView.ViewPreference) activeItemPreference)
					.getColumnModel();
		}
	}

	/**
	 * Rows map to the steps of the sandbox's current task through an IteratorIndexer that refresh
	 * rebuilds; the model is also the grid's data listener.
	 */
	class FieldDataModel extends FieldGridDataModel implements GridDataListener {
		public IteratorIndexer indexer;

		public FieldDataModel(Sandbox sandbox) {
			super(sandbox);
			refresh();
		}

		@Override
		public void refresh() {
			super.refresh();

			// Cleared first so that, with no current task, the indexer stays null and the grid
			// shows zero rows.
			indexer = null;

			Task task = (Task) TaskStepView.this.getSandbox().getCurrent(2);
			if (task != null) {
				indexer = new IteratorIndexer(task.getSteps());
			}
		}

		@Override
		public Field getField(int row, int column,
				FieldDataProvider rowDataProvider) {
			return TaskStepView.this.viewPreference.columnModel
					.getField(column);
		}

		@Override
		public int getNumRows() {
			if (indexer != null) {
				// Two rows beyond the step count are reported: with 3 steps the grid has 5 rows,
				// and rows 3 and 4 have no step behind them until one is written.
				return indexer.size() + 2;
			}
			return 0;
		}

		@Override
		public int getNumColumns() {
			return TaskStepView.this.viewPreference.columnModel
					.getFieldCount();
		}

		@Override
		public FieldDataProvider getProvider(int row,
				int column, boolean forWriting) {
			TaskStep step = (TaskStep) indexer.getItem(row);
			// Writing into a row with no step creates a step and adds it to the current task, so
			// the next refresh shows it as a real row; reads of such rows return null.
			if (step == null && forWriting) {
				// The step doesn't exist on this row, but we still need to be
				// able to edit it and later the grid requires the object to be
				// there
				// so let's populate the row with a step
				Sandbox sandbox = getSandbox();
				Task task = (Task) sandbox.getCurrent(2);

				step = new TaskStep(sandbox, task);
				task.addStep(step);
			}
			return step;
		}

		@Override
		public void setProvider(int row, int column,
				FieldDataProvider rowDataProvider) {
			// Removes the step behind the given provider from its own task; the row and column are
			// not used.
			TaskStep step = ((TaskStep) rowDataProvider);
			Task task = step.getTask();
			task.removeStep(step); // remove task step
		}

		@Override
		public void onDataChanged(GridDataEvent evt) {
			// Refreshes before notifying so that this model's indexer already matches the task's
			// steps, and clears the selection since row positions may have shifted.
			refresh();
			if (evt.getSource() instanceof Grid) {
				((Grid) evt.getSource())
						.setSelection(-1, -1, -1, -1);
			}
			// Message 101 is in the group that makes onMessage refresh data and repaint.
			getSandbox().getMessageQueue()
					.sendMessage(this, 101);
		}

		@Override
		public boolean isSortable() {
			// Sorting is disabled, which keeps the row order equal to the task's step order that
			// the indexer relies on.
			return false;
		}
	}

	/**
	 * Options-dialog page that edits a clone of a ViewPreference through a column edit panel and
	 * copies the result into the original only when reset runs.
	 */
	static class ViewPreferencePlugin extends JPanel implements
			UserOptionsDialogPlugin {

		private TaskStepView.ViewPreference preference;

		public TaskStepView.ViewPreference editedPreference;

		private FieldGridColumnModelEditPanel editPanel;

		public UserOptionsMasterDialog dialog = null;

		public ViewPreferencePlugin(TaskStepView.ViewPreference preference) {
			setLayout(new BorderLayout());
			this.dialog = null;

			this.preference = preference;
			// Edits go to this clone, so the original is untouched until reset copies the clone
			// back.
			this.editedPreference = (TaskStepView.ViewPreference) preference
					.clone();

			Sandbox sandbox = editedPreference.sandbox;

			this.editPanel = new FieldGridColumnModelEditPanel(sandbox,
					(DefaultFieldGridColumnModel) editedPreference.getColumnModel(),
					sandbox.getTaskStepFieldList());
			this.editPanel.setGridName("gridStepsFieldGridColModel");

			this.add(editPanel, BorderLayout.CENTER);
		}

		@Override
		public void attachDialog(UserOptionsMasterDialog dialog) {
			this.dialog = dialog;
			updateTitle();
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public void reset() {
			this.editPanel.applyChanges();

			// The original's localizable string is copied into the clone first, so the copy back
			// keeps the original's name and the comparison below ignores name differences.
			this.editedPreference.setLocalizableString(this.preference
					.getLocalizableString());

			// The sandbox is told of a change only if it holds the original and the serialized
			// forms differ; applyChanges above must run first or the comparison would miss panel
			// edits.
			if (this.editedPreference.sandbox.containsItem((Object) this.preference)) {
				if (!SerializableMatcher.isSerializedEqual(this.preference,
						this.editedPreference)) {
					this.editedPreference.sandbox
							.markItemChanged(this.preference);
				}
			}
			this.preference.copyFrom(this.editedPreference);
			// Message 137 makes listening step views re-activate the preference and rebuild their
			// columns.
			this.preference.sandbox.getMessageQueue().sendMessage(this, 137);
		}

		@Override
		public Component asComponent() {
			return this;
		}

		@Override
		public String getHelpKey(UserOptionsTreeNode node) {
			return getDialogKey();
		}

		@Override
		public void onOptionChanged(UserOptionItem item) {
			updateTitle();
		}

		public void updateTitle() {
			if (this.dialog != null) {
				this.dialog.setHelpPage(getDialogKey());
			}
		}

		public String getDialogKey() {
			return "dlgOptions.cmpPlanner.modSteps.Steps";
		}

		/**
		 * Static accessor used by TaskStepView.handleDoubleClick to select a row in the panel.
		 */
		public static FieldGridColumnModelEditPanel getEditPanel(
				ViewPreferencePlugin plugin) {
			return plugin.editPanel;
		}
	}
}

/*
 * Shows the non-labor (cost item) assignments of the current task in a field grid and a
 * distribution grid. The columns, filters and sort order come from the active ViewPreference. The
 * constructor gets a preference manager and a filter manager, both keyed by index 12, from the
 * delegator's instance state. It then sets the active preference and builds column models that
 * look up their columns through that manager. Rows pass through FilterCriteria, which needs both
 * the preference's own filter list and the filter manager to accept them. Preference edits, list
 * resets and refreshes are broadcast as 135 or 146; onMessage handles them by re-reading the
 * distribution preference and invalidating both grids.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.ActiveItemDistrGridColumnModel;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.FieldUser;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.MessageNotifyHelper;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldSortListProvider;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.FiltersAndSortingOptionsPanel;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerializableMatcher;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NonLaborAssignmentView extends AssignmentDistrView implements Cloner {
	public static ResourceBundle messages;
	public InstanceState.PreferenceManager preferenceManager;
	public InstanceState.FilterManager filterManager = null;
	/**
	 * One instance serves every iterator this view returns. It reads the active preference item on
	 * each accepts call, so it follows preference changes without being rebuilt.
	 */
	private FilterCriteria filterCriteria;

	static {
		NonLaborAssignmentView.messages = ExtResourceBundle.load("projectplanner.NonLaborAssignmentView");
	}

	public NonLaborAssignmentView(Sandbox sandbox, ExtActionDelegator actionDelegator, long itemId) {
		// 135 is the message this view sends from applyPreferenceItem and handles again in onMessage.
		super(sandbox, actionDelegator, itemId, 135);
		setName("vwNonLaborAssignment");
		// The delegator must be a DockableComponent, or this cast throws ClassCastException.
		InstanceState state = ((DockableComponent)actionDelegator).getInstanceState();
		// Both managers use 12, the same index that getIndex and ViewPreference.getIndex return.
		preferenceManager = state.createPreferenceManager(12, itemId);
		filterManager = state.createFilterManager(12);
		filterCriteria = new FilterCriteria();
		NonLaborAssignmentView.ViewPreference preference;
		// The active preference must be a ViewPreference; setActivePreferenceItem casts it the
		// same way.
		preference = (NonLaborAssignmentView.ViewPreference) preferenceManager.getActivePreference();
		// setActivePreferenceItem must run before initGrids, because the column models read
		// super.preference.
		setActivePreferenceItem(preference);
		initGrids(preference, preference);
		getDistrGrid().setEditDialogProvider(new DistrEditDialogProvider());
	}

	@Override
	public Object clone() {
		// Builds a new view from the same sandbox, delegator and item id instead of copying
		// fields, so the clone gets its preference and filter managers from the instance state
		// again.
		return new NonLaborAssignmentView(super.sandbox, actionDelegator, itemId);
	}

	@Override
	public ActiveItemPreferenceList getPreferenceList() {
		return preferenceManager.getList();
	}

	@Override
	public void setActivePreferenceItem(PreferenceItem pref) {
		super.preferenceItem = pref;
		// super.preference is what iterateAssignments, iterateRowsOf and the column model
		// constructors read. onMessage sets it again after a preference message, reading it from
		// preferenceItem.
		super.preference = ((NonLaborAssignmentView.ViewPreference) super.preferenceItem).distrPreference;
	}

	@Override
	public PreferenceItem getPreferenceItem() {
		return super.preferenceItem;
	}

	@Override
	public Criteria getCriteria() {
		return filterCriteria;
	}

	@Override
	public void applyPreferenceItem() {
		// Does not refresh the grids itself; the broadcast comes back to onMessage as 135.
		super.sandbox.getMessageBus().broadcast(this, 135);
	}

	@Override
	public int getIndex() {
		return 12;
	}

	@Override
	public ActiveItemFieldGridColumnModel createFieldColumnModel() {
		// The model gets preferenceManager as well as the current field columns; its resolveModel
		// maps any preference item to that item's field columns.
		return new NonLaborAssignmentView.FieldColumnModel(preferenceManager, super.preference.fieldColumns);
	}

	@Override
	public ActiveItemDistrGridColumnModel createDistrColumnModel() {
		// Same pattern as the field model, but for the distribution columns.
		return new NonLaborAssignmentView.DistrColumnModel(preferenceManager, super.preference.distrColumns);
	}

	@Override
	public void onMessage(Object arg, int message) {
		// Data-change messages refresh the grids only when a filter of this view uses the changed
		// field. Preference messages refresh them unconditionally.
		switch (message) {
		case 4:
		case 12:
		case 16:
		case 105:
		case 106:
		case 107:
		case 108:
		case 210:
		case 212:
		case 213:
		case 214:
		case 215:
		case 216:
			// FiltersUseField asks the filter manager whether its filters for this item id use the
			// field in question.
			if (MessageNotifyHelper.isRelevant(super.sandbox, new NonLaborAssignmentView.FiltersUseField(), message)) {
				super.fieldDataModel.invalidate();
				super.distrDataModel.invalidate();
				repaint();
			}
			break;
		case 109:
		case 135:
		case 146:
			// 146 goes to the helper as an extra argument. Afterwards distrPreference is read
			// again from whatever preferenceItem now holds.
			ActivatePreferenceHelper.handleMessage(this, this, message, 146);
			super.preference = ((NonLaborAssignmentView.ViewPreference) super.preferenceItem).distrPreference;
			// Rewriting the message means super.onMessage sees 109 for each of 109, 135 and 146.
			message = 109;
			// falls through to refresh the grids
		case 171:
			super.fieldDataModel.invalidate();
			super.distrDataModel.invalidate();
			this.repaint();
			break;
		default:
			break;
		}
		// Runs for every message, including unhandled ones, using the possibly rewritten number.
		super.onMessage(arg, message);
	}

	@Override
	public ExtIterator iterateAssignments(Sandbox sandbox) {
		// Returns null when there is no current object of kind 2; otherwise that object must be a
		// Task.
		Task task = (Task) sandbox.getCurrent(2);
		if (task != null) {
			// For a collapsed parent with the distribution shown, the rows are the task's own
			// assignments plus one new assignment for each cost found only on subtasks. Example:
			// own assignments for costs A and B, and subtasks with A, C and C again, give rows A
			// and B (own) plus a new C row on the task. The subtask A and the second C are skipped
			// by the costs check.
			if (task.isCollapsedParent() && super.preference.distrVisible) {
				LinkedNodeList costs = new LinkedNodeList();
				LinkedNodeList asgns = new LinkedNodeList();
				ExtIterator childAsgns = task.iterateNonLaborAssignments();
				childAsgns.reset();
				while (childAsgns.hasNext()) {
					NonLaborAssignment assignment = (NonLaborAssignment) childAsgns.next();
					costs.add(assignment.getCost());
					asgns.add(assignment);
				}
				ExtIterator addlAsgns = new NonLaborAssignmentIterator(task.iterateSubtasks(false));
				addlAsgns.reset();
				while (addlAsgns.hasNext()) {
					NonLaborAssignment assignment2 = (NonLaborAssignment) addlAsgns.next();
					Cost role = assignment2.getCost();
					// Subtask assignments without a cost are skipped, while the task's own
					// assignments are added whatever their cost.
					if (role != null && !costs.contains(role)) {
						costs.add(role);
						NonLaborAssignment newAssignment = new NonLaborAssignment(sandbox, task, role);
						asgns.add(newAssignment);
					}
				}
				// Filtering runs after merging, so the built rows are filtered like the task's
				// own.
				return new CriteriaExtIterator(asgns.extIterator(), filterCriteria);
			}
			// Any other task lists only its own assignments, still filtered.
			return new CriteriaExtIterator(task.iterateNonLaborAssignments(), filterCriteria);
		}
		return null;
	}

	@Override
	public FieldDataProvider createAssignment(Task task) {
		// The new assignment starts with no cost; the task's initAssignment sets up the rest.
		NonLaborAssignment assignment = new NonLaborAssignment(super.sandbox, task, (Cost) null);
		task.initAssignment(assignment);
		return assignment;
	}

	@Override
	public ExtIterator iterateRowsOf(FieldDataProvider row) {
		// Child rows come only for an assignment that has a cost, on a collapsed parent, with the
		// distribution shown. The iterator is built over the subtasks with that cost; every other
		// case returns null.
		if (row instanceof Assignment) {
			Cost role = ((NonLaborAssignment) row).getCost();
			if (role != null) {
				Task task = ((Assignment) row).getTask();
				if (task.isCollapsedParent()) {
					if (super.preference.distrVisible) {
						return new NonLaborAssignmentIterator(task.iterateSubtasks(true), role);
					}
				}
			}
		}
		return null;
	}

	/**
	 * tab is the ViewPreferencePlugin tab index: 0 Spreadsheet, 1 Distribution, 2 Filters and
	 * Sorting, 3 tracking. p, when given, is a point in the assignment grid whose row gets
	 * selected in the Spreadsheet panel. The plugin is set up only when the dialog finds a node
	 * for the current item with this view's plugin, but the window is restored in every case.
	 */
	public void openOptionsDialog(int tab, Point p) {
		UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
		UserOptionsTreeNode node = dialog.selectNodeByItem(super.preferenceItem);
		if (node != null && node.getDialogPlugin() instanceof NonLaborAssignmentView.ViewPreferencePlugin) {
			NonLaborAssignmentView.ViewPreferencePlugin plugin = (NonLaborAssignmentView.ViewPreferencePlugin) node
					.getDialogPlugin();
			plugin.setSelectedIndex(tab);
			if (p != null) {
				int row = getAssignmentGrid().rowAtPoint(p);
				// A negative row leaves the selection untouched.
				if (row >= 0) {
					plugin.getSpreadsheetPanel().selectRow(row);
				}
			}
		}
		dialog.restoreWindowState();
	}

	@Override
	public boolean handleDoubleClick(MouseEvent e) {
		// A double-click on the assignment grid opens the Spreadsheet tab with the clicked row
		// selected.
		openOptionsDialog(0, e.getPoint());
		return true;
	}

	/**
	 * Column model for the field grid. For any preference item it returns the field columns of
	 * that item's distribution preference.
	 */
	class FieldColumnModel extends ActiveItemFieldGridColumnModel {
		public FieldColumnModel(ActivePreferenceManager activePreference, FieldGridColumnModel fieldModel) {
			super(activePreference, fieldModel);
		}

		@Override
		public FieldGridColumnModel resolveModel(PreferenceItem pref) {
			return ((NonLaborAssignmentView.ViewPreference) pref).distrPreference.getFieldColumns();
		}
	}

	/**
	 * Options dialog page for one ViewPreference. Its four tabs all edit a clone, and the original
	 * changes only when reset copies the clone back.
	 */
	static class ViewPreferencePlugin extends ExtJTabbedPane implements UserOptionsDialogPlugin {
		private NonLaborAssignmentView.ViewPreference original;
		public NonLaborAssignmentView.ViewPreference working;
		public UserOptionsMasterDialog masterDialog;
		private FieldGridColumnModelEditPanel spreadsheetPanel;
		private DistrViewEditPanel distributionPanel;
		private TrackingParentAsgnPanel trackingPanel;
		private FiltersAndSortingOptionsPanel sortingPanel;

		public ViewPreferencePlugin(NonLaborAssignmentView.ViewPreference pref) {
			masterDialog = null;
			original = pref;
			// working is the copy that every panel edits.
			working = (NonLaborAssignmentView.ViewPreference) pref.clone();
			Sandbox sandbox = working.sandbox;
			spreadsheetPanel = new FieldGridColumnModelEditPanel(sandbox,
					(DefaultFieldGridColumnModel) working.distrPreference.getFieldColumns(),
					sandbox.getNonLaborAssignmentFields());
			spreadsheetPanel.setGridName("gridCostAsgnsFieldGridColModel");
			// The same single-entry array serves as both field lists of the distribution panel.
			FieldListProvider[] distr = { sandbox.getNonLaborAssignmentFields() };
			distributionPanel = new DistrViewEditPanel(sandbox, working.distrPreference, distr, distr);
			distributionPanel.setRowsFilter("gridCostAsgnsDistrFields");
			trackingPanel = new TrackingParentAsgnPanel(working.distrPreference);
			DefaultFieldSortListProvider list = new DefaultFieldSortListProvider(
					NonLaborAssignmentView.ViewPreference.sortListOf(working), sandbox.getNonLaborAssignmentFields(),
					working);
			sortingPanel = new FiltersAndSortingOptionsPanel(sandbox, list, working);
			addBundleTab(NonLaborAssignmentView.messages, "Spreadsheet", spreadsheetPanel);
			addBundleTab(NonLaborAssignmentView.messages, "Distribution", distributionPanel);
			addBundleTab(NonLaborAssignmentView.messages, "Filters_and_Sorting", sortingPanel);
			addBundleTab(NonLaborAssignmentView.messages, "TrackParentTab", trackingPanel);
			addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Keeps the dialog's help topic in step with the selected tab.
					ViewPreferencePlugin.this.updateHelpTopic();
				}
			});
			getModel().setSelectedIndex(0);
		}

		@Override
		public void attachDialog(UserOptionsMasterDialog umd) {
			masterDialog = umd;
			updateHelpTopic();
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		/**
		 * Flushes every panel into working, keeps the original's name, then copies working into
		 * original. Panels are flushed first so the serialized comparison sees the edits. If the
		 * original is held in the sandbox and differs from working, it is removed from the sandbox
		 * before copyFrom. The 135 broadcast then reaches onMessage of the views, which re-read
		 * their preference.
		 */
		@Override
		public void reset() {
			spreadsheetPanel.applyChanges();
			distributionPanel.apply();
			trackingPanel.applyPreference();
			working.setLocalizableString(original.getLocalizableString());
			if (working.sandbox.containsObject((Object) original)
					&& !SerializableMatcher.isSerializedEqual(original, working)) {
				working.sandbox.removeObject(original);
			}
			original.copyFrom(working);
			original.sandbox.getMessageBus().broadcast(this, 135);
		}

		public void updateHelpTopic() {
			// Before attachDialog there is no dialog, so tab changes are ignored.
			if (masterDialog != null) {
				masterDialog.setHelpTopic(getHelpTopic());
			}
		}

		public String getHelpTopic() {
			if (getSelectedComponent() == spreadsheetPanel) {
				return "dlgOptions.cmpPlanner.modCostItemAssignments.tabSpreadsheet";
			}
			if (getSelectedComponent() == distributionPanel) {
				return "dlgOptions.cmpPlanner.modCostItemAssignments.tabDistribution";
			}
			if (getSelectedComponent() == trackingPanel) {
				return "dlgOptions.cmpPlanner.modCostItemAssignments.tabTrackingParents";
			}
			// The Filters and Sorting tab has no topic and yields null.
			return null;
		}

		public FieldGridColumnModelEditPanel getSpreadsheetPanel() {
			return spreadsheetPanel;
		}

		@Override
		public Component asComponent() {
			return this;
		}

		@Override
		public String getHelpKey(UserOptionsTreeNode node) {
			return getHelpTopic();
		}

		@Override
		public void onOptionChanged(UserOptionItem option) {
			updateHelpTopic();
		}
	}

	/**
	 * Tells MessageNotifyHelper whether the view's filters for its item id use a field, so changes
	 * to unrelated fields skip the refresh.
	 */
	class FiltersUseField implements FieldUser {
		@Override
		public boolean acceptsField(Field field) {
			return NonLaborAssignmentView.this.filterManager.usesField(field, NonLaborAssignmentView.this.itemId);
		}
	}

	/**
	 * Accepts a row only if the active preference's own filters pass and then the filter manager
	 * also passes it for this item id; the first failure ends the check. clone returns a new
	 * criteria tied to the same view.
	 */
	class FilterCriteria implements Criteria {
		@Override
		public Object clone() {
			return new FilterCriteria();
		}

		@Override
		public boolean accepts(Object obj) {
			if (!((NonLaborAssignmentView.ViewPreference) getPreferenceItem()).accepts(obj)) {
				return false;
			}
			return NonLaborAssignmentView.this.filterManager.accepts(NonLaborAssignmentView.super.sandbox,
					(FieldDataProvider) obj, null, NonLaborAssignmentView.this.itemId);
		}
	}

	/**
	 * List of ViewPreference items shown under the localized title.
	 */
	public static class ViewPreferenceList extends ActiveItemPreferenceList {
		public static final long serialVersionUID = -3744441320973020791L;
		public static final String title;
		/**
		 * Not serialized. It is set by the sandbox constructor, by the filtered copy or by attach,
		 * and createItem, reset and refresh need it.
		 */
		private transient Sandbox sandbox;

		public ViewPreferenceList() {
		}

		public ViewPreferenceList(Sandbox sandbox) {
			super(NonLaborAssignmentView.ViewPreferenceList.title);
			this.sandbox = sandbox;
		}

		public ViewPreferenceList(NonLaborAssignmentView.ViewPreferenceList list, Criteria criteria,
				boolean includeChildren) {
			super(list, criteria, includeChildren);
			sandbox = list.sandbox;
		}

		@Override
		public PreferenceList copyFiltered(Criteria criteria, boolean includeChildren) {
			return new NonLaborAssignmentView.ViewPreferenceList(this, criteria, includeChildren);
		}

		@Override
		public String getItemListKey(UserOptionsMasterDialog dialog, UserOptionsTreeNode node) {
			return "dlgOptions.cmpPlanner.modCostItemAssignments.ItemList";
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Writes a leading 0 before the list data; readExternal reads it and drops it.
			out.writeInt(0);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
			// The stored name is replaced by the localized title after reading.
			setName8(NonLaborAssignmentView.ViewPreferenceList.title);
		}

		@Override
		public boolean attach(Sandbox sandbox) {
			this.sandbox = sandbox;
			return super.attach(sandbox);
		}

		@Override
		public PreferenceItem createItem() {
			return new NonLaborAssignmentView.ViewPreference(sandbox, makeUniqueName((String) null));
		}

		@Override
		public boolean insertItem(PreferenceItem pref) {
			// Does not add pref to the list itself; it opens the options dialog at pref's node and
			// reports success.
			UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
			dialog.selectNodeByItem(pref);
			dialog.restoreWindowState();
			return true;
		}

		@Override
		public void reset() {
			// reset and refresh only broadcast 135 and 146, which NonLaborAssignmentView.onMessage
			// handles.
			sandbox.getMessageBus().broadcast(this, 135);
		}

		@Override
		public void refresh() {
			sandbox.getMessageBus().broadcast(this, 146);
		}

		static {
			title = ExtResourceBundle.load("projectplanner.NonLaborAssignmentView")
					.getString("Cost_Item_Assignments");
		}
	}

	/**
	 * Saved settings for one cost item assignment view: the distribution preference with its field
	 * and distribution columns, a filter list and a sort list. It also filters rows through
	 * accepts.
	 */
	public static class ViewPreference extends DefaultPreferenceItem
			implements Externalizable, ViewPrefFilterListProvider, FieldSortListProvider, Criteria,
			ViewPreferences.IndexProvider, AssignmentDistrView.AssignmentDistrViewPreference.Provider, ItemReferencer {
		public static final long serialVersionUID = -4445473639167813806L;
		/**
		 * Not serialized; copyFrom and isValid bind it again.
		 */
		public transient Sandbox sandbox;
		public AssignmentDistrView.AssignmentDistrViewPreference distrPreference;
		private FilterList filters;
		private FieldSortObjectList sortList;

		/**
		 * The no-argument constructor leaves distrPreference null until readExternal or copyFrom
		 * fills it.
		 */
		public ViewPreference() {
			filters = new FilterList();
			sortList = new FieldSortObjectList(12);
		}

		public ViewPreference(Sandbox sandbox, String name) {
			super(name);
			filters = new FilterList();
			sortList = new FieldSortObjectList(12);
			this.sandbox = sandbox;
			distrPreference = new AssignmentDistrView.AssignmentDistrViewPreference();
			// New items show the first ten non-labor assignment fields as columns.
			int[] cols = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
			distrPreference.setFieldColumns(sandbox.getNonLaborAssignmentFields(), cols,
					sandbox.getNonLaborAssignmentFields().totalUnits);
		}

		public ViewPreference(NonLaborAssignmentView.ViewPreference src) {
			filters = new FilterList();
			sortList = new FieldSortObjectList(12);
			copyFrom(src);
		}

		public void copyFrom(NonLaborAssignmentView.ViewPreference src) {
			super.copyFrom(src);
			sandbox = src.sandbox;
			// Each part is taken through its own clone method, and the sort list is then resolved
			// against the copied sandbox.
			distrPreference = (AssignmentDistrView.AssignmentDistrViewPreference) src.distrPreference.clone();
			filters = (FilterList) src.filters.clone();
			sortList = (FieldSortObjectList) src.sortList.clone();
			sortList.resolveAll(sandbox, false);
		}

		@Override
		public UserOptionsDialogPlugin getDialogPlugin() {
			return new NonLaborAssignmentView.ViewPreferencePlugin(this);
		}

		@Override
		public Object clone() {
			return new NonLaborAssignmentView.ViewPreference(this);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Version 3 layout: base fields, then distrPreference, filters and sortList.
			out.writeInt(3);
			super.writeExternal(out);
			out.writeObject(distrPreference);
			out.writeObject(filters);
			out.writeObject(sortList);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// Version 0 holds only the distribution preference's own fields, with no base fields.
			// Version 1 adds the base fields and stores it as an object, 2 adds filters and 3 adds
			// sortList. Parts missing from older data keep the empty lists made by the
			// constructor.
			int version = in.readInt();
			if (version == 0) {
				distrPreference = new AssignmentDistrView.AssignmentDistrViewPreference();
				distrPreference.readExternal(in);
			} else {
				super.readExternal(in);
				distrPreference = (AssignmentDistrView.AssignmentDistrViewPreference) in.readObject();
			}
			if (version >= 2) {
				filters = (FilterList) in.readObject();
			}
			if (version >= 3) {
				sortList = (FieldSortObjectList) in.readObject();
			}
		}

		@Override
		public AssignmentDistrView.AssignmentDistrViewPreference getPreference() {
			return distrPreference;
		}

		@Override
		public int getIndex() {
			return 12;
		}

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
		 * Binds the sandbox again and resolves all three parts against it; it returns true in
		 * every case.
		 */
		@Override
		public boolean isValid(Sandbox sandbox) {
			this.sandbox = sandbox;
			distrPreference.isValidFor(sandbox);
			filters.resolveAll(sandbox);
			sortList.resolveAll(sandbox, false);
			return true;
		}

		@Override
		public boolean acceptsField(Field field) {
			return referencesItem(field);
		}

		/**
		 * A field counts as referenced if the distribution preference uses it, or if a filter or
		 * sort entry names it. Other objects are checked only against the distribution preference.
		 */
		@Override
		public boolean referencesItem(Object obj) {
			boolean result = distrPreference.referencesItem(obj);
			if (!result && obj instanceof Field) {
				Field field = (Field) obj;
				result = (filters.containsFieldReference(field) || sortList.containsField(field));
			}
			return result;
		}

		@Override
		public void sort() {
			markChanged();
		}

		@Override
		public FieldSortObjectList getSortList() {
			return sortList;
		}

		@Override
		public FieldListProvider createListProvider(Sandbox sandbox) {
			return sandbox.getFieldListProvider();
		}

		/**
		 * Only NonLaborAssignment objects are filtered; anything else passes.
		 */
		@Override
		public boolean accepts(Object obj) {
			if (obj instanceof NonLaborAssignment) {
				return filters.evaluateAll(sandbox, (NonLaborAssignment) obj);
			}
			return true;
		}

		@Override
		public FilterList getFilterList() {
			return filters;
		}

		@Override
		public ActiveFilterDialog.Options getOptions() {
			return sandbox.getUserSettings().getFilterOptionsByKind(12);
		}

		@Override
		public SampleFieldListProvider createFieldListProvider(Sandbox sandbox) {
			return sandbox.getNonLaborAssignmentFields();
		}

		@Override
		public String getName2() {
			return NonLaborAssignmentView.messages.getString("Cost_Item_Assignment");
		}

		@Override
		public boolean accepts2(Field field) {
			return filters.containsFieldReference(field);
		}

		/**
		 * Static access to the private sort list, used by ViewPreferencePlugin.
		 */
		public static FieldSortObjectList sortListOf(NonLaborAssignmentView.ViewPreference pref) {
			return pref.sortList;
		}
	}

	/**
	 * A double-click on the distribution grid opens the Distribution tab without selecting a row.
	 */
	class DistrEditDialogProvider implements FieldGrid.EditDialogProvider {
		@Override
		public boolean handleDoubleClick(MouseEvent e) {
			openOptionsDialog(1, null);
			return true;
		}
	}

	/**
	 * Column model for the distribution grid; it resolves the distribution columns of any
	 * preference item.
	 */
	class DistrColumnModel extends ActiveItemDistrGridColumnModel {
		public DistrColumnModel(ActivePreferenceManager activePreference, DistrGridColumnModel distrModel) {
			super(activePreference, distrModel);
		}

		@Override
		public DistrGridColumnModel resolveModel(PreferenceItem pref) {
			return ((NonLaborAssignmentView.ViewPreference) pref).distrPreference.getDistrColumns();
		}
	}
}

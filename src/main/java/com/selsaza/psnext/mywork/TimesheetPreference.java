/*
 * Holds one saved timesheet view: inclusion and display flags, grid preferences, a view type and
 * an optional time scale with its index. The flag and view-type setters call setChanged; the
 * time-scale setters don't. Clones and copy construction go through copyFrom, which clones the
 * grid preferences but shares the time scale. readExternal accepts older stream versions, picks
 * the parent format by version, and reads only the fields that version holds, leaving the rest at
 * their field defaults. The nested container keeps the active preference beside a working copy
 * that is rebuilt on every set or commit.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.TabIdProvider;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Persisted timesheet view settings; the stream format is versioned, and writeExternal always
 * writes version 6.
 */
public class TimesheetPreference extends DefaultWithGridPreferenceItem implements Externalizable, ViewPreferences.IndexProvider, TabIdProvider, ItemReferencer {

	public static final long serialVersionUID = -8800067655555122349L;

	/**
	 * Defaults matter for old streams: fields that a version lacks keep these values after
	 * readExternal.
	 */
	private boolean includeTotals = false;
	private boolean includeNonProject = false;
	private boolean includeTasks = false;
	private boolean includeCorrections = false;
	private boolean hideEmptyRows = false;
	private boolean showDetails = true;
	private boolean showOldTasks = false;
	private boolean showIntersectTasks = false;
	private boolean showUnreadNotesTasks = false;
	private boolean showSubmittedNoActuals = false;
	private boolean showSubmittedZeroActuals = false;

	/**
	 * Null until built; getGridPreferences and isValid create it on demand from the sandbox and
	 * viewType.
	 */
	private TimesheetGridPreferences gridPreferences = null;
	/**
	 * A value of 1 selects index 27 and tab id 16, and it triggers the column cleanup on load; any
	 * other value gives 28 and 32.
	 */
	private int viewType;
 	private TimeScale timeScale = null;
 	/**
 	 * -1 means no index is set; it travels with timeScale in copies and in the stream.
 	 */
 	private int timeScaleIndex = -1;



	/**
	 * Required by Externalizable interface
	 */
	public TimesheetPreference() {
		// Leaves gridPreferences null and viewType 0 until readExternal or a setter fills them in.
		super();
	}

	/**
	 * @param viewType
	 * @param name
	 */
	public TimesheetPreference(int viewType, String name) {
		super();
		this.viewType = viewType;

		setName(name);

		// Grid preferences are built against the current global sandbox for this view type.
		gridPreferences = new TimesheetGridPreferences(Util.getSandbox(),this.viewType);
	}

	public void copyFrom(TimesheetPreference other) {
		// Parent state is copied first, then this class's fields.
		super.copyFrom(other);
		viewType = other.viewType;

		includeTotals = other.includeTotals;
		includeNonProject = other.includeNonProject;
		includeTasks = other.includeTasks;
		includeCorrections = other.includeCorrections;

		hideEmptyRows = other.hideEmptyRows;
		showDetails = other.showDetails;
		showOldTasks = other.showOldTasks;
		showIntersectTasks = other.showIntersectTasks;
		showUnreadNotesTasks = other.showUnreadNotesTasks;
		showSubmittedNoActuals = other.showSubmittedNoActuals;
		showSubmittedZeroActuals = other.showSubmittedZeroActuals;

		// Stays null when the other preference has no grid preferences.
		gridPreferences = other.gridPreferences == null ? null : (TimesheetGridPreferences) other.gridPreferences.clone();
		// The TimeScale reference is shared between both preferences, not copied.
		timeScale = other.timeScale;
		timeScaleIndex = other.timeScaleIndex;
	}

	/**
	 * Copy constructor
	 *
	 * @param other
	 */
	public TimesheetPreference(TimesheetPreference other) {
		// The implicit super() runs before copyFrom, so the parent state is initialized before it
		// is overwritten.
		copyFrom(other);
	}

	/**
	 * Builds a preference from the given user options.
	 */
	public TimesheetPreference(TimesheetUserOptions other) {
		super();
		viewType = other.getGridId();

		includeTotals = other.getIncludeRejected();
		includeNonProject = other.getIncludeNotes();
		includeTasks = other.getShowAllTasks();
		includeCorrections = other.getShowSubtotals();
		// Set to the same values as the field defaults. The five show* flags stay false.
		hideEmptyRows = false;
		showDetails = true;

		// The grid preferences are seeded from the options' grid preferences for the current
		// sandbox.
		gridPreferences = new TimesheetGridPreferences(Util.getSandbox(),viewType,other.getGridPrefs(Util.getSandbox()));

 		timeScale = null;
 		timeScaleIndex = -1;

	}


	@Override
	public Object clone() {
		// The clone has its own grid preferences through copyFrom.
		return new TimesheetPreference(this);
	}

	@Override
	public void writeExternal(ObjectOutput o) throws IOException {
		// Version 6 format; readExternal branches on this number, so fields must keep this order.
		o.writeInt(6);

		// Parent state comes next; readExternal reads it back with super.readExternal for version
		// 6.
		super.writeExternal(o);
		o.writeBoolean(includeTotals);
		o.writeBoolean(includeNonProject);
		o.writeBoolean(includeTasks);
		o.writeBoolean(includeCorrections);
		// Written as is, so a null value goes to the stream as null.
		o.writeObject(gridPreferences);
		o.writeInt(viewType);

		// timeScale may be null; otherwise its dummy form is written
		if (timeScale != null) {
			o.writeObject(timeScale.toDummy());
		} else {
			o.writeObject(null);
		}
		// The index is written even when timeScale is null.
		o.writeInt(timeScaleIndex);

		o.writeBoolean(hideEmptyRows);

		o.writeBoolean(showDetails);

		// These five flags belong to version 6 and are read only when the version is at least 6.
		o.writeBoolean(showOldTasks);
		o.writeBoolean(showIntersectTasks);
		o.writeBoolean(showUnreadNotesTasks);
		o.writeBoolean(showSubmittedNoActuals);
		o.writeBoolean(showSubmittedZeroActuals);
	}



	@Override
	public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException {
		int version = i.readInt();

		// Versions 1 to 4 read parent state through readFromStream; version 0 and versions 5 and
		// up use super.readExternal. For example, version 3 takes the first branch and version 6
		// the second.
		if (version > 0 && version < 5){
		    readFromStream(i);
		}
		else {
		    super.readExternal(i);
		}

		includeTotals = i.readBoolean();
		includeNonProject = i.readBoolean();
		includeTasks = i.readBoolean();
		includeCorrections = i.readBoolean();


		// Every version stores the grid preferences at this point.
		gridPreferences = (TimesheetGridPreferences)i.readObject();

		// before version 5 the fonts were kept in the grid preferences; they are copied up to
		// this item so they are not lost after upgrade
		if (version < 5) {
			// For streams older than version 5, this step expects the grid preferences read above
			// to be non-null.
			if (gridPreferences.headerFont != null) {
				setBoldFont(gridPreferences.headerFont);
			}
 		if (gridPreferences.bodyFont != null) {
 			setPlainFont(gridPreferences.bodyFont);
 		}

		}



		// In every version the view type follows the grid preferences.
		viewType = i.readInt();

		// A version 1 stream ends here, so timeScale stays null and timeScaleIndex stays -1.
		if(version >= 2){
			timeScale = (TimeScale) i.readObject();
			timeScaleIndex = i.readInt();
		}

		// Version 3 adds hideEmptyRows and version 4 adds showDetails. A version 4 or 5 stream
		// therefore ends after showDetails and leaves the five version 6 flags false.
		if(version >= 3) {
			hideEmptyRows = i.readBoolean();
		}

		if (version >= 4){
			showDetails = i.readBoolean();
		}

		if (version >= 6) {
			showOldTasks = i.readBoolean();
			showIntersectTasks = i.readBoolean();
			showUnreadNotesTasks = i.readBoolean();
			showSubmittedNoActuals = i.readBoolean();
			showSubmittedZeroActuals = i.readBoolean();
		}

		// For view type 1, the loop looks for a loaded column whose field id is 37 and calls
		// removeColumn(37) on the column model.
		if (viewType == 1) {
			// remove column 37 if it is loaded
			for (int ii=0;ii<gridPreferences.columnModel.getFieldCount();ii++) {
				if (gridPreferences.columnModel.getColumn(ii).getField().getFieldId() == 37) {
					gridPreferences.columnModel.removeColumn(37);
				}
			}
		}
	}



	@Override
	public int getItemType() {
		// The item type is the same number as the view index.
		return getIndex();
	}

	@Override
	public int getIndex() {
		return (viewType == 1 ? 27 : 28);
	}

	@Override
	public long getTabId() {
		return (viewType == 1 ? 16L : 32L);
	}

	public boolean isIncludeTotals() {
		return includeTotals;
	}

	public boolean isIncludeNonProject() {
		return includeNonProject;
	}

	public boolean isIncludeTasks() {
		return includeTasks;
	}

	public boolean isIncludeCorrections() {
		return includeCorrections;
	}

	public boolean isHideEmptyRows() {
		return hideEmptyRows;
	}

	/**
	 * @return the showDetails
	 */
	public boolean isShowDetails() {
		return showDetails;
	}

	/**
	 * A null sandbox builds the grid preferences (if missing) without replacing their current
	 * sandbox.
	 */
	public TimesheetGridPreferences getGridPreferences(Sandbox sandbox) {
		if (gridPreferences == null){
			gridPreferences = new TimesheetGridPreferences(sandbox,viewType);
		}

		if (sandbox != null){
			gridPreferences.setSandbox(sandbox);
		}

		return gridPreferences;
	}

	/**
	 * Each flag setter marks the item changed after storing the value.
	 */
	public void setIncludeTotals(boolean includeTotals) {
		this.includeTotals = includeTotals;
		setChanged();
	}

	public void setIncludeNonProject(boolean includeNonProject) {
		this.includeNonProject = includeNonProject;
		setChanged();
	}

	public void setIncludeTasks(boolean includeTasks) {
		this.includeTasks = includeTasks;
		setChanged();
	}

	public void setIncludeCorrections(boolean includeCorrections) {
		this.includeCorrections = includeCorrections;
		setChanged();
	}

	public void setHideEmptyRows(boolean hideEmptyRows) {
		this.hideEmptyRows = hideEmptyRows;
		setChanged();
	}

	/**
	 * @param showDetails the showDetails to set
	 */
	public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
		setChanged();
	}


	/** The options dialog's name for includeTasks: the timesheet lists the assignments under their parent tasks. */
	public boolean isShowParentTasks() {
		return includeTasks;
	}

	public void setShowParentTasks(boolean showParentTasks) {
		// Goes through setIncludeTasks, so setChanged also runs.
		setIncludeTasks(showParentTasks);
	}

	public boolean isShowOldTasks() {
		return showOldTasks;
	}

	public void setShowOldTasks(boolean showOldTasks) {
		this.showOldTasks = showOldTasks;
		setChanged();
	}

	public boolean isShowIntersectTasks() {
		return showIntersectTasks;
	}

	public void setShowIntersectTasks(boolean showIntersectTasks) {
		this.showIntersectTasks = showIntersectTasks;
		setChanged();
	}

	public boolean isShowUnreadNotesTasks() {
		return showUnreadNotesTasks;
	}

	public void setShowUnreadNotesTasks(boolean showUnreadNotesTasks) {
		this.showUnreadNotesTasks = showUnreadNotesTasks;
		setChanged();
	}

	public boolean isShowSubmittedNoActuals() {
		return showSubmittedNoActuals;
	}

	public void setShowSubmittedNoActuals(boolean showSubmittedNoActuals) {
		this.showSubmittedNoActuals = showSubmittedNoActuals;
		setChanged();
	}

	public boolean isShowSubmittedZeroActuals() {
		return showSubmittedZeroActuals;
	}

	public void setShowSubmittedZeroActuals(boolean showSubmittedZeroActuals) {
		this.showSubmittedZeroActuals = showSubmittedZeroActuals;
		setChanged();
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
		setChanged();
	}

	public int getViewType() {
		return this.viewType;
	}



	@Override
	public boolean acceptsField(Field field) {
		// Delegates to the grid preferences; unlike isValid and getGridPreferences, it doesn't
		// create them first.
		return gridPreferences.referencesField(field);
	}

	@Override
	public boolean isValid(Sandbox sandbox) {
		// The grid preferences are created when missing, so validation always has something to
		// check.
		if (gridPreferences == null){
			gridPreferences = new TimesheetGridPreferences(sandbox,viewType);
		}


		boolean valid = gridPreferences.validate(sandbox);

		if(timeScale != null) {
			// timeScale is replaced by its resolved form, but the returned validity comes only
			// from the grid preferences.
			timeScale = timeScale.resolve3(sandbox);
		}
		return valid;
	}

	@Override
	public boolean referencesItem(Object item) {
		// True if either the parent or the grid preferences reference the item.
		return super.referencesItem(item) || gridPreferences.referencesItem(item);
	}


	/**
	 * @return the timeScale
	 */
	public TimeScale getTimeScale() {
		return timeScale;
	}

	/**
	 * @return the timeScaleIndex
	 */
	public int getTimeScaleIndex() {
		return timeScaleIndex;
	}

	/**
	 * @param timeScale the timeScale to set
	 */
	public void setTimeScale(TimeScale timeScale) {
		// No setChanged here, unlike the flag setters.
		this.timeScale = timeScale;
	}

	/**
	 * @param timeScaleIndex the timeScaleIndex to set
	 */
	public void setTimeScaleIndex(int timeScaleIndex) {
		this.timeScaleIndex = timeScaleIndex;
	}


	@Override
	public UserOptionsDialogPlugin getDialogPlugin() {
		// Each call creates a new dialog plugin bound to this preference.
		return new TimesheetOptionsDialogPlugin(viewType, this);
	}


	/**
	 * Container class to handle the objects associated with active preferences
	 *
	 */
	public static class TimesheetPreferenceContainer {
		public ActivePreferenceManager preferenceManager;
		private TimesheetPreference activePreference = null;
		private TimesheetPlugin plugin;
		private TimesheetPreference workingCopy = null;

		/**
		 * The active item from the manager is cast to TimesheetPreference, and a separate copy of
		 * it becomes the working copy.
		 */
		public TimesheetPreferenceContainer(TimesheetPlugin plugin, ActivePreferenceManager preferenceManager) {
			this.preferenceManager = preferenceManager;
			this.activePreference = (TimesheetPreference) preferenceManager.getActive();
			this.workingCopy = new TimesheetPreference(activePreference);
			this.plugin = plugin;
		}

		/**
		 * @return the preference
		 */
		public TimesheetPreference getActivePreference() {
			return activePreference;
		}

		/**
		 * @param activePreference the preference to set
		 */
		public void setActivePreference(TimesheetPreference activePreference) {
			this.activePreference = activePreference;
			// Replacing the active preference also resets the working copy to a copy of the new
			// one.
			workingCopy = new TimesheetPreference(activePreference);
		}


		/**
		 * Takes the active preference as the committed one: the working copy becomes a fresh copy
		 * of it (the state later edits are compared with).
		 */
		public void commit() {
			workingCopy = new TimesheetPreference(activePreference);
		}

		public void registerObservers(){
			// Observers attach to whatever preference is active at call time; a preference set
			// later through setActivePreference has no observers until this method runs again.
			activePreference.addObserver(plugin);
			activePreference.addObserver(plugin.headerGrid);
		}


		/**
		 * @return the workingCopy
		 */
		public TimesheetPreference getWorkingCopy() {
			return workingCopy;
		}

		/**
		 * @return the preferenceManager
		 */
		public ActivePreferenceManager getPreferenceManager() {
			return preferenceManager;
		}


	}

}

/*
 * Holds one saved My Work tasks view setting: three show/hide flags plus a grid-preferences object
 * that carries the column model and fonts. An instance is built from a name (a fresh grid for the
 * current sandbox), from TaskUserOptions (flags and grid taken from those options), or from
 * another instance through copyFrom, which the copy constructor and clone share. writeExternal and
 * readExternal must keep the same field order, and readExternal also accepts streams older than
 * version 2. PreferenceContainer pairs the active item of an ActivePreferenceManager with an
 * editable copy of it.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MyWorkTaskPreference extends DefaultWithGridPreferenceItem implements Externalizable, ViewPreferences.IndexProvider {

	public static final long serialVersionUID = -8800067655555122349L;

	private boolean showSummaryTasks = false;
	private boolean showChildTasks = false;
	private boolean showMilestoneTasks = false;

	/**
	 * The no-argument constructor used during deserialization leaves this null; getGridPreferences
	 * and isValid create it on demand.
	 */
	private MyTaskFieldGridPreferences gridPreferences = null;

	public MyWorkTaskPreference() {
		super();
	}

	public MyWorkTaskPreference(String name) {
		super();

		this.setName(name);

		gridPreferences = new MyTaskFieldGridPreferences(Util.getSandbox());

	}

	public MyWorkTaskPreference(TaskUserOptions taskOptions) {
		super();

		// Each flag comes from the getter named here, so showSummaryTasks mirrors getShowOldTasks,
		// showChildTasks mirrors getShowParentTasks and showMilestoneTasks mirrors
		// getShowTasksWithStatus.
		showSummaryTasks = taskOptions.getShowOldTasks();
		showChildTasks = taskOptions.getShowParentTasks();
		showMilestoneTasks = taskOptions.getShowTasksWithStatus();

		gridPreferences = new MyTaskFieldGridPreferences(Util.getSandbox(), taskOptions.getGridPreferences());

	}

	/** Copies values from a given {@link MyWorkTaskPreference} into this instance. */
	public void copyFrom(MyWorkTaskPreference source) {
		super.copyFrom(source);
		showSummaryTasks = source.showSummaryTasks;
		showChildTasks = source.showChildTasks;
		showMilestoneTasks = source.showMilestoneTasks;

		// The grid preferences are cloned, so edits to a copy such as a PreferenceContainer
		// working copy leave the source's columns alone; the source must have a non-null grid
		// here.
		gridPreferences = (MyTaskFieldGridPreferences) source.gridPreferences.clone();
	}

	public MyWorkTaskPreference(MyWorkTaskPreference source) {
		super();
		copyFrom(source);
	}

	/** This method returns a clone of the current preference */
	@Override
	public Object clone() {
		return new MyWorkTaskPreference(this);
	}

	/**
	 * {@inheritDoc}
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Format version 2 writes the version int, the superclass data, the three flags and then
		// the grid object, and readExternal reads them in exactly this order.
		out.writeInt(2);
		super.writeExternal(out);
		out.writeBoolean(showSummaryTasks);
		out.writeBoolean(showChildTasks);
		out.writeBoolean(showMilestoneTasks);
		out.writeObject(gridPreferences);
	}

	/**
	 * {@inheritDoc}
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		// Streams written before version 2 hold the superclass data in the layout that
		// readFromStream parses, not the one super.readExternal expects.
		if (version < 2) {
			readFromStream(in);
		} else {
			super.readExternal(in);
		}

		showSummaryTasks = in.readBoolean();
		showChildTasks = in.readBoolean();
		showMilestoneTasks = in.readBoolean();
		gridPreferences = (MyTaskFieldGridPreferences)in.readObject();

		// Older streams kept fonts only inside the grid preferences, so they are copied into this
		// item's plain and bold fonts; a null font leaves the current one unchanged.
		if (version < 2) {
			//Setting fonts where necessary
			if(gridPreferences.dataFont != null){
				this.setPlainFont(gridPreferences.dataFont);
			}

			if(gridPreferences.titleFont != null){
				this.setBoldFont(gridPreferences.titleFont);
			}
		}
	}

	@Override
	public int getItemType() {
		// The item type is the same fixed index that getIndex returns, so changing one changes
		// both.
		return getIndex();
	}

	@Override
	public int getIndex() {
		return 29;
	}

	@Override
	public long getTabId() {
		return 32L;
	}

	public boolean getShowSummaryTasks() {
		return showSummaryTasks;
	}

	public boolean getShowChildTasks() {
		return showChildTasks;
	}

	public boolean getShowMilestoneTasks() {
		return showMilestoneTasks;
	}

	public MyTaskFieldGridPreferences getGridPreferences(Sandbox sandbox) {
		// The grid is created lazily, and a non-null sandbox rebinds it on every call; a null
		// sandbox keeps the existing binding.
		if (gridPreferences == null) {
			gridPreferences = new MyTaskFieldGridPreferences(sandbox);
		}
		if (sandbox != null) {
			gridPreferences.setSandbox(sandbox);
		}

		return gridPreferences;
	}

	public void setShowSummaryTasks(boolean value) {
		showSummaryTasks = value;
		// Each setter marks the item changed, even when the new value equals the old one.
		setChanged();
	}

	public void setShowChildTasks(boolean value) {
		showChildTasks = value;
		setChanged();
	}

	public void setShowMilestoneTasks(boolean value) {
		showMilestoneTasks = value;
		setChanged();
	}

	@Override
	public boolean acceptsField(Field field) {
		// A field is accepted only if the grid's column model holds it.
		return gridPreferences.columnModel.containsField(field);
	}

	@Override
	public boolean isValid(Sandbox sandbox) {
		if (gridPreferences == null) {
			gridPreferences = new MyTaskFieldGridPreferences(sandbox);
		}
		// Validity depends on whether the grid belongs to the given sandbox, after a grid is
		// created for that sandbox if none exists.
		return gridPreferences.belongsTo(sandbox);
	}

	/**
	 * This method will return a dialog plugin that can be used to edit this
	 * preference item.
	 */
	@Override
	public UserOptionsDialogPlugin getDialogPlugin() {
		return new TaskOptionsDialogPlugin(this);
	}

	/**
	 * This inner class contains an ActivePreferenceManager for
	 * managing a list of preferences and a current preference working copy.
	 */
	public static class PreferenceContainer {

		public ActivePreferenceManager preferenceManager;

		private MyWorkTaskPreference preference = null;
		private TasksPlugin tasksPlugin;
		private MyWorkTaskPreference workingCopy = null;

		public PreferenceContainer(TasksPlugin tasksPlugin, ActivePreferenceManager mgr) {
			this.preferenceManager = mgr;
			// The manager's active item must be a MyWorkTaskPreference or the cast fails; the
			// working copy is built through the copy constructor, so edits to it do not reach the
			// active item.
			preference = (MyWorkTaskPreference) mgr.getActiveItem();
			workingCopy = new MyWorkTaskPreference(preference);
			this.tasksPlugin = tasksPlugin;
		}

		public MyWorkTaskPreference getPreference() { return preference; }
		public void setPreference(MyWorkTaskPreference pref) {
			preference = pref;
			// Setting a new preference always rebuilds the working copy, dropping any edits made
			// to the previous one.
			workingCopy = new MyWorkTaskPreference(pref);
		}
		public void registerObserver() {
			// The observer is attached to the stored preference, not to the working copy.
			preference.addObserver(tasksPlugin);
		}

		public MyWorkTaskPreference getWorkingCopy() {
			return workingCopy;
		}
		public ActivePreferenceManager getPreferenceManager() {
			return preferenceManager;
		}
	}

}

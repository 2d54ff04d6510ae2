package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class holds user-specific options for this plugin, namely whether to show Rejected assignments,
 * whether or not to show summary nodes, etc.  
 * 
 * Be sure to keep the writeExternal()/readExternal() methods of this class in synch!
 */
public class TimesheetUserOptions extends UserOptionItem implements Externalizable {
	public static final long serialVersionUID = -8800067655555122349L;

	private boolean includeRejected = false;
	private boolean includeNotes = false;
	private boolean showAllTasks = false;
	private boolean showSubtotals = false;
	private TimesheetGridPrefs gridPrefs = null;
	
	/** Timesheet grid id */
	private int gridId;

	/** TimesheetUserOptions constructor */
	public TimesheetUserOptions(int gridId) {
		this.gridId = gridId;
	}
	
	/** TimesheetUserOptions constructor */
	public TimesheetUserOptions() {
		// empty constructor for externalizable
	}

	/**
	 * Defines how to externalize the object.  Be sure to keep this synch'd with readExternal().
	 * @param out
	 * @throws IOException
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The version int is still written so that old stored data keeps the same layout;
		// readExternal reads it and discards it.
		out.writeInt(0); //version, now obsolete
		out.writeBoolean(this.includeRejected);
		out.writeBoolean(this.includeNotes);
		out.writeBoolean(this.showAllTasks);
		out.writeBoolean(this.showSubtotals);
		out.writeObject(this.gridPrefs);
		out.writeInt(this.gridId);
	}

	/**
	 * Defines how to internalize the object.  Be sure to keep this synch'd with writeExternal().
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The field order must match writeExternal exactly: version, four booleans, grid prefs,
		// then grid id.
		in.readInt(); 
		this.includeRejected = in.readBoolean();
		this.includeNotes = in.readBoolean();
		this.showAllTasks = in.readBoolean();
		this.showSubtotals = in.readBoolean();
		this.gridPrefs = (TimesheetGridPrefs)in.readObject();
		this.gridId = in.readInt();
	}
	
	/**
	 * @return INCLUDEREJECTED
	 */
	public boolean getIncludeRejected() {
		return this.includeRejected;
	}

	/**
	 * @return INCLUDENOTES
	 */
	public boolean getIncludeNotes() {
		return this.includeNotes;
	}

	/**
	 * @return SHOWALLTASKS
	 */
	public boolean getShowAllTasks() {
		return this.showAllTasks;
	}

	/**
	 * @return SHOWSUBTOTALS
	 */
	public boolean getShowSubtotals() {
		return this.showSubtotals;
	}

	/**
	 * @return gridId
	 */
	public int getGridId() {
		return this.gridId;
	}
	
	/**
	 * @return gridPrefs
	 */
	public TimesheetGridPrefs getGridPrefs(Sandbox sandbox) {
		// Prefs are rebuilt when none were stored or the first item is empty, and the rebuild uses
		// this object's gridId.
		if (this.gridPrefs == null || this.gridPrefs.items[0] == null) {
			this.gridPrefs = TimesheetGridPrefs.create(sandbox, gridId);
		}
		// With a null sandbox the prefs come back unchanged, keeping whatever sandbox they had
		// before.
		if (sandbox != null) {
			gridPrefs.setSandbox(sandbox);
		}
		return this.gridPrefs;
	}

	/**
	 * Returns true if the options accepts the given object.
	 */
	public boolean accepts(Object item) {
		// There is no common criteria for accepting or not accepting the given not item.  It simply can't
		// be used in our grid editor.
		return false;
	}

	/**
	 * Returns null.
	 */
	@Override
	public UserOptionsDialogPlugin getDialogPlugin() {
		return null;
	}
}

package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TaskUserOptions extends UserOptionItem implements Externalizable {
	/** Reasonable version number qualifies the format of the serialized data. */
	public static final long serialVersionUID = -8800067653355122349L;

	private boolean showOldTasks = false;

	private boolean showParentTasks = false;

	private boolean showTasksWithStatus = false;
	
	private int defaultIndex = -1;

	/**
	 * 	Default constructor.  Constructs an option instance with no
	 *  default index set.
	 */
	public TaskUserOptions() {
		defaultIndex = -1;
	}

	public TaskUserOptions(int idx) {
		defaultIndex = idx;
	}

	/**
	 * Implements the java.io.Externalizable interface.
	 * @param out - output stream
	 * @throws IOException
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Every write uses version 1, so defaultIndex is always written.
		int saveVersion = 1;
		out.writeInt(saveVersion);
		out.writeBoolean(showOldTasks);
		out.writeBoolean(showParentTasks);
		out.writeBoolean(showTasksWithStatus);
		out.writeObject(gridPreferences);
		out.writeInt(defaultIndex);
	}

	/**
	 * Implements the java.io.Externalizable interface.
	 * @param in - input stream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// defaultIndex is only present from save version 1 on
		int saveVersion = in.readInt();
		showOldTasks = in.readBoolean();
		showParentTasks = in.readBoolean();
		showTasksWithStatus = in.readBoolean();

		// The field is read and written with the type MyTaskGridPreferences, so the stream must
		// hold that type or null.
		gridPreferences = (MyTaskGridPreferences) in.readObject();

		// A stream with a version below 1 has no trailing int, and defaultIndex then keeps its
		// current value.
		if (saveVersion >= 1)
			defaultIndex = in.readInt();
	}

	/**
	 * @return true if old tasks should be shown in the spreadsheet view.
	 */
	public boolean getShowOldTasks() {
		return showOldTasks;
	}

	/**
	 * @return true if parent tasks should be shown in the spreadsheet view.
	 */
	public boolean getShowParentTasks() {
		return showParentTasks;
	}

	/**
	 * 
	 * @return true if tasks that have assigned should be shown in the spreadsheet view.
	 */
	public boolean getShowTasksWithStatus() {
		return showTasksWithStatus;
	}

	/**
	 * Sets the default index into a list if the index hasn't already been set.
	 * 
	 * @param idx the index
	 */
	public void setDefaultIndex(int idx) {
		// -1 means not set, so only the first call with a real index takes effect. Passing -1
		// leaves the index unset.
		if (defaultIndex == -1)
			defaultIndex = idx;
	}

	private MyTaskGridPreferences gridPreferences = new MyTaskGridPreferences();

	public MyTaskGridPreferences getGridPreferences() {
		// Deserialization can leave this field null, so the getter rebuilds the default.
		if (gridPreferences == null) {
			// Set base grid preferences.
			gridPreferences = new MyTaskGridPreferences();
		}
		return gridPreferences;
	}

    @Override
    public UserOptionsDialogPlugin getDialogPlugin() {
        return null;
    }

}

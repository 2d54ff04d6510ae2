/*
 * Groups the My Work user options: timesheet and task options, a saved grid state as raw bytes, an
 * auto-refresh flag and options for the add-task grid. The stream starts with a version int, and
 * version 1 adds the last three fields after the two option objects, so version 0 data leaves them
 * at their defaults. addTaskOptions is null after the no-argument constructor until
 * initAddTaskOptions creates it.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MyWorkUserOptions extends UserOptionItem implements Externalizable
{
	public static final long serialVersionUID = -8800067655555122249L;

	private TimesheetUserOptions timesheetOptions = new TimesheetUserOptions(0);
	private TaskUserOptions taskOptions = new TaskUserOptions(0);
	private byte[] gridState;
	public boolean autoRefresh = true;
	public AddTaskGridDataModel.Options addTaskOptions;

	public MyWorkUserOptions() {
		super();
		addTaskOptions = null;
	}

	public MyWorkUserOptions(Sandbox sandbox) {
		super();
		addTaskOptions = new AddTaskGridDataModel.Options(sandbox);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(1);
		out.writeObject(timesheetOptions);
		out.writeObject(taskOptions);
		out.writeObject(gridState);
		out.writeBoolean(autoRefresh);
		out.writeObject(addTaskOptions);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int version= in.readInt();

		timesheetOptions = (TimesheetUserOptions)in.readObject();
		taskOptions = (TaskUserOptions)in.readObject();
		// The task options' default index is reset to 0 after every read.
		taskOptions.setDefaultIndex(0);

		// For a version 0 stream, gridState stays null, autoRefresh stays true and addTaskOptions
		// keeps whatever the constructor set.
		if(version>=1){
			gridState = (byte[])in.readObject();
			autoRefresh = in.readBoolean();
			addTaskOptions = (AddTaskGridDataModel.Options)in.readObject();
		}
	}

	public boolean initAddTaskOptions(Sandbox sandbox){
		// Creates the add-task options for this sandbox if none exist, or else refreshes their
		// columns against it; the result is true in both cases.
		if (addTaskOptions == null) {
			addTaskOptions = new AddTaskGridDataModel.Options(sandbox);
		} else {
			addTaskOptions.refreshColumns(sandbox);
		}
		return true;
	}

	public TimesheetUserOptions getTimesheetOptions() { return timesheetOptions; }
	public TaskUserOptions getTaskOptions() { return taskOptions; }

	@Override
	public UserOptionsDialogPlugin getDialogPlugin() {
		return null;
	}

	public byte[] getGridState() {
		return gridState;
	}

	public boolean getAutoRefresh() {
		return autoRefresh;
	}

	public AddTaskGridDataModel.Options getAddTaskOptions(){
		return addTaskOptions;
	}

}

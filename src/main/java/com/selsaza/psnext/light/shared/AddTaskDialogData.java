/*
 * Carries the data for the add-task dialog in a single serializable object: the list of candidate
 * tasks and the list of filter choices. Both lists are set only through the two-argument
 * constructor.
 */
package com.selsaza.psnext.light.shared;

import java.io.Serializable;
import java.util.ArrayList;

public class AddTaskDialogData implements Serializable{

	private static final long serialVersionUID = -1L;

	private ArrayList<AddTaskData> addTaskDataList;

	private ArrayList<FilterInfo> addTaskFilterInfoList;

	/**
	 * The no-argument constructor leaves both lists null; GWT RPC needs it to create the object
	 * before filling it.
	 */
	public AddTaskDialogData() {

	}

	public AddTaskDialogData(ArrayList<AddTaskData> addTaskDataList,
			ArrayList<FilterInfo> addTaskFilterInfoList) {
		super();
		this.addTaskDataList = addTaskDataList;
		this.addTaskFilterInfoList = addTaskFilterInfoList;
	}

	public ArrayList<AddTaskData> getAddTaskDataList() {
		return addTaskDataList;
	}

	public ArrayList<FilterInfo> getAddTaskFilterInfoList() {
		return addTaskFilterInfoList;
	}


}

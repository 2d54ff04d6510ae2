/*
 * Holds the add-task filter settings as two pairs, one for projects and one for tasks. Each pair
 * has an int filter selector and the text the user entered.
 */
package com.selsaza.psnext.light.shared;

import java.io.Serializable;

public class AddTaskFilterSet implements Serializable {

	private static final long serialVersionUID = -1L;
	/**
	 * An int defaults to 0, so a filter set that was never given a selector reads as 0, not as
	 * unset.
	 */
	private int projFiltID;
	private String projFiltInput;
	private int taskFiltID;
	private String taskFiltInput;


	public int getProjFiltID() {
		return projFiltID;
	}
	public void setProjFiltID(int projFiltID) {
		this.projFiltID = projFiltID;
	}
	public String getProjFiltInput() {
		return projFiltInput;
	}
	public void setProjFiltInput(String projFiltInput) {
		this.projFiltInput = projFiltInput;
	}

	public int getTaskFiltID() {
		return taskFiltID;
	}
	public void setTaskFiltID(int taskFiltID) {
		this.taskFiltID = taskFiltID;
	}
	public String getTaskFiltInput() {
		return taskFiltInput;
	}
	public void setTaskFiltInput(String taskFiltInput) {
		this.taskFiltInput = taskFiltInput;
	}

}

/*
 * Holds one row of the add-task tree as plain bean properties. Ids and names are strings, and the
 * two iids are boxed Doubles that stay null until they are set. Rows start collapsed and
 * expandable. A copy made with the copy constructor takes over every field, including the
 * dialog-only flags and isNew.
 */
package com.selsaza.psnext.light.shared;

import java.io.Serializable;

/**
 * One row of the add-task dialog: a project, a work package or a task, with the ids and names
 * of its project, package and task. Sent through AddTaskData_CustomFieldSerializer; the
 * collapsed/expandable flags are the dialog's own state and are not sent.
 */
public class AddTaskData implements Serializable {

	/**
	 * A fixed version id, so serialized rows stay compatible while this value is left unchanged.
	 */
	private static final long serialVersionUID = -1L;

	protected String projectId;
	/**
	 * The iid is boxed, so "not set" is null rather than zero.
	 */
	protected Double projectIid;
	protected String projectName;
	protected String taskId;
	protected Double taskIid;
	protected String taskName;
	protected String workPackageId;
	protected String workPackageName;
	protected String workPackageTaskId;
	protected String parentId;

	/** Set while the row is ticked in the add-task dialog (the rows to add). */
	public boolean isNew = false;

	/**
	 * A new row starts collapsed and counts as expandable until it is told otherwise.
	 */
	private boolean collapsed = true;
	private boolean expandable = true;

	public AddTaskData() {
	}

	/**
	 * Copies the thirteen fields one by one. The strings and Doubles are immutable, so sharing the
	 * references is enough. A field added later must also be copied here, or the copies lose it.
	 * other must not be null.
	 */
	public AddTaskData(AddTaskData other) {
		this.projectId = other.projectId;
		this.projectIid = other.projectIid;
		this.projectName = other.projectName;
		this.taskId = other.taskId;
		this.taskIid = other.taskIid;
		this.taskName = other.taskName;
		this.workPackageId = other.workPackageId;
		this.workPackageName = other.workPackageName;
		this.workPackageTaskId = other.workPackageTaskId;
		this.parentId = other.parentId;
		// The dialog-only flags are copied too, so a copy keeps its place in the tree's open and
		// closed state.
		this.collapsed = other.collapsed;
		this.expandable = other.expandable;
		this.isNew = other.isNew;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public Double getProjectIid() {
		return projectIid;
	}

	public void setProjectIid(Double projectIid) {
		this.projectIid = projectIid;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public Double getTaskIid() {
		return taskIid;
	}

	public void setTaskIid(Double taskIid) {
		this.taskIid = taskIid;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getWorkPackageId() {
		return workPackageId;
	}

	public void setWorkPackageId(String workPackageId) {
		this.workPackageId = workPackageId;
	}

	public String getWorkPackageName() {
		return workPackageName;
	}

	public void setWorkPackageName(String workPackageName) {
		this.workPackageName = workPackageName;
	}

	public String getWorkPackageTaskId() {
		return workPackageTaskId;
	}

	public void setWorkPackageTaskId(String workPackageTaskId) {
		this.workPackageTaskId = workPackageTaskId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	/**
	 * expandable is independent of collapsed; nothing here keeps the two flags in step.
	 */
	public boolean isExpandable() {
		return expandable;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}
}

/*
 * Builds the field set for task link objects against the given Sandbox and registers each field
 * with the inherited provider through addField. The id returned by getFieldDataProviderId, 3, is
 * also passed into the global reference field, and the display name is read from this class's
 * resource bundle. The public references below stay null until initialize runs, and each call to
 * initialize creates and registers a new set of field objects.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Sample Field List Provider for the Task Link object
 */
public class SampleTaskLink extends SampleFieldListProvider {

	/**
	 * Resources for this class
	 */
	public static ResourceBundle resources =
		ExtResourceBundle.forBaseName("projectplanner.SampleTaskLink");

	public static final long serialVersionUID = 4020102990789718441L;
	/**
	 * Ten of the fourteen registered fields are kept in these public references; the successor
	 * name, predecessor name, work schedule and critical chain resource link fields are created
	 * inline, so nothing on this object points to them afterwards.
	 */
	public TaskLink.PredNumField predNumField;
	public TaskLink.PredIdField  predIdField;
	public TaskLink.SuccNumField  succNumField;
	public TaskLink.SuccIdField  succIdField;
	public TaskLink.LeadLagField  leadLagField;
	public TaskLink.LogicField  logicField;
	public TaskLink.PredecessorTaskReferenceField  predecessorRefField;
	public TaskLink.SuccessorTaskReferenceField  successorRefField;
	public Global.GlobalReferenceField  globalRefField;
	public TaskLink.ProjectReferenceField  projectRefField;

	@Override
	public int getFieldDataProviderId() {
		return 3;
	}

	@Override
	public String toString() {
		// ResourceBundle.getString throws MissingResourceException when the bundle has no
		// "TaskLinkName" key, so that key must stay in the bundle.
		return resources.getString("TaskLinkName");
	}

	@Override
	public void initialize(Sandbox sb) {
		predNumField = new TaskLink.PredNumField(sb);
		predIdField = new TaskLink.PredIdField(sb);
		succNumField = new TaskLink.SuccNumField(sb);
		succIdField = new TaskLink.SuccIdField(sb);
		leadLagField = new TaskLink.LeadLagField(sb);
		logicField = new TaskLink.LogicField(sb);
		predecessorRefField = new TaskLink.PredecessorTaskReferenceField(sb);
		successorRefField = new TaskLink.SuccessorTaskReferenceField(sb);
		// The first argument comes from getFieldDataProviderId, so this field receives 3 and then
		// 11.
		globalRefField = new Global.GlobalReferenceField(getFieldDataProviderId(), 11, sb);
		projectRefField = new TaskLink.ProjectReferenceField(sb);

		// All four reference labels are set before any field is registered.
		predecessorRefField.setLabel("refTaskLink.Predecessor");
		successorRefField.setLabel("refTaskLink.Successor");
		globalRefField.setLabel("refTaskLink.Global");
		projectRefField.setLabel("refTaskLink.Project");

		addField(predNumField);
		addField(predIdField);
		addField(succNumField);
		addField(succIdField);
		addField(logicField);
		addField(leadLagField);
		addField(predecessorRefField);
		addField(successorRefField);
		addField(new TaskLink.SuccNameField(sb));
		addField(new TaskLink.PredNameField(sb));
		addField(new TaskLink.WorkScheduleField(sb));
		addField(globalRefField);
		addField(projectRefField);
		addField(new TaskLink.CritChainResLinkField(sb));
	}
}

/*
 * Builds the task step field set against the given Sandbox and registers it through addField. The
 * set holds name, started and finished fields plus a global reference and a task reference, and
 * the two reference fields are labelled before they are registered. The provider id is 4, and the
 * display name comes from the bundle.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Definitions for the fields and fields list for task step objects 
 */
public class SampleTaskStep extends SampleFieldListProvider {

	/**
	 * Resources for this class
	 */
	public static ResourceBundle resources =
		ExtResourceBundle.forBaseName("projectplanner.SampleTaskStep");

	public static final long serialVersionUID = -1651505177261327155L;
	public Global.GlobalReferenceField globalRefField;
	public TaskStep.TaskReferenceField taskRefField;

	@Override
	public int getFieldDataProviderId() {
		return 4;
	}

	@Override
	public String toString() {
		// Throws MissingResourceException if the bundle has no "TaskStepName" key.
		return resources.getString("TaskStepName");
	}

	@Override
	public void initialize(Sandbox sb) {
		// The id from getFieldDataProviderId, 4, comes before the 3. Only the two reference fields
		// are kept in public fields; the other three are created inline.
		globalRefField = new Global.GlobalReferenceField(getFieldDataProviderId(), 3, sb);
		taskRefField = new TaskStep.TaskReferenceField(sb);

		globalRefField.setLabel("refTaskStep.Global");
		taskRefField.setLabel("refTaskStep.Task");

		addField(new TaskStep.NameField(sb));
		addField(new TaskStep.StartedField(sb));
		addField(new TaskStep.FinishedField(sb));
		addField(globalRefField);
		addField(taskRefField);
	}
}

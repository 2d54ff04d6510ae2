/*
 * Gantt override action that never becomes enabled. The default is set to disabled, and every
 * enable refresh through applyEnabled sets it to false again.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Gantt override action; always disabled.
 */
public class GanttOverrideAction extends ExtAction {

	/** A resource bundle containing action string localization data */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.actions.GanttOverrideAction");

	/**
	 * Constructor
	 * 
	 */
	public GanttOverrideAction() {
		super(resourceBundle, "GanttOverrideMnu", "GanttOverrideDes", ImageUtil
				.loadMenuIcon("ganttoverrides.png"), null);
		setDefaultEnabled(false);
		setPrimaryText("tbactionGanttOverrides");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selsaza.psnext.util.ExtAction#applyEnabled(com.selsaza.psnext.util.ExtAction)
	 */
	@Override
	public void applyEnabled(ExtAction action) {
		// Ignores project and access state, so the action stays disabled whatever the context.
		action.setEnabled(false);
	}

}

package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Action for inserting a recurring task; disabled by default.
 */
public class InsertRecurringAction extends ExtAction {

	/** A resource bundle containing action string localization data */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.actions.InsertRecurringAction");

	/**
	 * Constructor
	 *  
	 */
	public InsertRecurringAction() {
		// Menu text and description keys for inserting a recurring task.
		super(resourceBundle, "Insert_Recurring_Task", "Insert_a_recurring_task",
				ImageUtil.loadMenuIcon("insertrecurringtask.png"), null);

		// Disabled by default, so it stays inactive until some other code enables it.
		setDefaultEnabled(false);

		setPrimaryText("tbactionInsertRecurringTask");
	}

}

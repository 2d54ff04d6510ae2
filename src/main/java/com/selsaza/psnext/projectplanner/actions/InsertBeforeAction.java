package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Action for inserting a row before the current one; disabled by default.
 */
public class InsertBeforeAction extends ExtAction {

	/** A resource bundle containing action string localization data */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.actions.InsertBeforeAction");

	/**
	 * Constructor
	 * 
	 */
	public InsertBeforeAction() {
		super(resourceBundle, "Insert_before_ctrlI", "insert_before_desc",
				ImageUtil.loadMenuIcon("insertbefore.png"), null);
		// Disabled by default, so it stays inactive until some other code enables it.
		setDefaultEnabled(false);
		setPrimaryText("tbactionInsertRowBeforePlanner");
	}
}

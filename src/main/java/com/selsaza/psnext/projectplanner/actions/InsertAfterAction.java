package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Action for inserting a row after the current one; disabled by default.
 */
public class InsertAfterAction extends ExtAction {

	/** A resource bundle containing action string localization data */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.actions.InsertAfterAction");

	/**
	 * Constructor
	 * 
	 */
	public InsertAfterAction() {
		// Menu text and description keys for inserting a row after the current one.
		super(resourceBundle, "Insert_after", "insert_after", ImageUtil
				.loadMenuIcon("insertafter.png"), null);

		// Disabled by default, so it stays inactive until some other code enables it.
		setDefaultEnabled(false);
		setPrimaryText("tbactionInsertRowAfter");
	}

}

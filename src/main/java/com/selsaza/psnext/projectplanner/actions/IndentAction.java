package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Action for indenting a task; disabled by default.
 */
public class IndentAction extends ExtAction {

	/** A resource bundle containing action string localization data */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.actions.IndentAction");

	/**
	 * Constructor
	 * 
	 */
	public IndentAction() {
		// The trailing null matches the other disabled actions in this package.
		super(resourceBundle, "Indent", "Indent_a_task", ImageUtil
				.loadMenuIcon("indent.png"), null);
		// Disabled by default, so it does nothing until some other code enables it.
		setDefaultEnabled(false);
		setPrimaryText("tbactionIndent");
	}

}

package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Declares the remove-actuals menu command with its text, tooltip, icon and toolbar primary text.
 * It starts disabled and has no enabling or action code of its own.
 */
public class RemoveActualsAction extends ExtAction
{
	public RemoveActualsAction()
	{
		super(bundle, "RemActualsMnu", "RemActualsDesc", 
			ImageUtil.loadMenuIcon("removeactuals.png"), null);
		setDefaultEnabled(false);
		setPrimaryText("tbactionRemoveActuals");
	}

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.RemoveActualsAction");
}

package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Declares the remove-delays menu command with its text, tooltip, icon and toolbar primary text.
 * It starts disabled and has no enabling or action code of its own.
 */
public class RemoveDelaysAction extends ExtAction
{
	public RemoveDelaysAction()
	{
		super(bundle, "RemDelayMnu", "RemDelayDesc", 
		ImageUtil.loadMenuIcon("removedelay.png"), null);
		setDefaultEnabled(false);
		setPrimaryText("tbactionRemoveDelaysGaps");
	}

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.RemoveDelaysAction");
}

/*
 * Defines the outdent-task action with its label, tip and icon from its own bundle; it starts
 * disabled and holds no behavior of its own here.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class OutdentAction extends ExtAction
{
	static public ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.OutdentAction");

	public OutdentAction()
	{
		super
			(bundle, "Outdent", "Outdent_a_task",
				ImageUtil.loadMenuIcon("outdent.png"), null);
		setDefaultEnabled(false);
		setPrimaryText("tbactionOutdent");
	}
}

package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Declares a rearrange-nodes command with menu text, tooltip, icon and toolbar primary text. It is
 * disabled by default, and applyEnabled keeps it disabled on every pass.
 */
public class RearrangeAction extends ExtAction
{
	public RearrangeAction ()
	{
		super (bundle, "Rearrange_nodes", "Rearrange_nodes_Tip",
			ImageUtil.loadMenuIcon("rearrangenodes.png"), null);
		// Disabled from construction, before any enable pass has run.
		setDefaultEnabled(false);
		setPrimaryText("tbactionRearrangeNodes");
	}

/**
 * apply the enabling/disabling
 */
	public void applyEnabled(ExtAction extAction)
	{
		// enable/disable the menu item
		extAction.setEnabled(false);
	}


    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.RearrangeAction");
}

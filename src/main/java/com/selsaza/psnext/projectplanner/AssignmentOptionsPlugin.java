/*
 * Connects the assignment options panel to the user options dialog. The panel is built from the
 * first option object received and shown through asComponent, and reset copies the widgets back
 * into that object.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.util.Util;

import java.awt.Component;

import javax.swing.JPanel;

public class AssignmentOptionsPlugin extends JPanel implements UserOptionsDialogPlugin
{

	public AssignmentOptionsPanel panel = null;
	
	@Override
	public void onOptionChanged(UserOptionItem option)
	{
		// Only the first call builds the panel; later calls leave it bound to the first object.
		if (panel == null)
		{
			panel = new AssignmentOptionsPanel((AssignmentOptions)option);
			// In a read-only options session, every control of the new panel is disabled at
			// creation.
			if (Util.getSession().getOptionsState().isReadOnly()) {
				Util.setEnabledRecursively(false, panel);
			}			
		}
	}

	@Override
	public void attachDialog(UserOptionsMasterDialog masterDialog)
	{
	}
	
	@Override
	public boolean isAvailable()
	{
		return true;
	}
	
	@Override
	public void reset()
	{
		// Requires that onOptionChanged has already run, because panel stays null until then.
		panel.storeOptions();
	}
	
	@Override
	public Component asComponent()
	{
		return panel;
	}
	
	@Override
	public String getHelpKey(UserOptionsTreeNode node) 
	{
		return "dlgOptions.cmpPlanner.AssignmentOptions";
	}

}

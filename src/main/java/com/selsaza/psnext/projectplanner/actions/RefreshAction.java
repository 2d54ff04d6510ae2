/*
 * Reloads all client data on request. Unless dispatch handles the event, actionPerformed clears
 * the undo history and calls Client.refreshAll. It then refreshes the selected component if that
 * component is dockable, and fires change 110 on the sandbox notifier.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RefreshAction extends ExtAction
{
	private Sandbox sandbox;

	public RefreshAction(Sandbox sandbox)
	{
		super(bundle, "Refresh_F5", "Refresh_Data", 
			ImageUtil.loadMenuIcon("refresh.png"), null);
		setResourceKey ("Refresh");
		this.sandbox = sandbox;
		setPrimaryText("tbactionRefresh");
	}

	public void actionPerformed (ActionEvent evt)
	{
		if (dispatch(evt)) {
			return;
		}
		// Undo steps are cleared before the reload, and stay cleared even if the refresh below
		// fails.
		sandbox.getUndoManager().clearSteps();
	    try
		{
		    Client.refreshAll();
		}
	    catch (Throwable t)
		{
			// A failed reload is reported but does not stop the view refresh or the change notice
			// that follow.
			ErrorProcessing.reportWithContext (t, "RefreshAction.actionPerformed");
		}	
		
		// Only the currently selected component is refreshed; other open dockable views are not
		// touched here.
		Component rightSideView = Client.getSelectedComponent ();	
		if (rightSideView instanceof DockableComponent) {
			((DockableComponent) rightSideView).refresh ();
		}
		
		sandbox.getNotifier().fireChange(this, 110);
	}
  
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.RefreshAction");
}

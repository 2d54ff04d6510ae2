/*
 * Refresh action for collaboration views that keeps the given data cache and otherwise behaves
 * exactly as the inherited refresh action does for its sandbox.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.actions.RefreshAction;

import java.awt.event.ActionEvent;

public class CollabRefreshAction extends RefreshAction 
{
	private CollaborationDataCache dataCache = null;
	
	public CollabRefreshAction( CollaborationDataCache dataCache, Sandbox sandbox) 
	{
		super( sandbox);		
		this.dataCache = dataCache;		
	}

	@Override
	public void actionPerformed( ActionEvent e) 
	{
		super.actionPerformed(e);
	}

}

/*
 * Clears either the collaboration document filter list or the issue filter list, depending on
 * documentMode, and then dispatches a message so listeners can react to the now-empty filter. It
 * uses the same filter-manager argument, list keys and message numbers as CollabSetFilterAction,
 * which edits those same lists.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.OverlappedIcon;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class CollabFilterOffAction extends ExtAction
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("collaboration.actions.CollabActionStrings");
	private boolean documentMode;
	private InstanceState.FilterManager filterManager; //holds the collaboration document or issue filters

	public CollabFilterOffAction(DockableComponent component, CollaborationDataCache dataCache, boolean documentMode)
	{
		// The icon stacks the filter-off image over the set-filter image. The label key is shared,
		// and only the tooltip key changes with the mode.
		super( resourceBundle, "Filter_Off", (documentMode?"DocFilter_Off_Tip":"IssueFilter_Off_Tip"), new OverlappedIcon(ImageUtil.loadMenuIcon("setfilter.png"), ImageUtil.loadMenuIcon("filteroff.png")), null);
		
		this.documentMode = documentMode;
		// Passes 22 in document mode and 17 otherwise. CollabSetFilterAction passes the same pair,
		// so keep the two in step.
		filterManager = component.getInstanceState().createFilterManager(this.documentMode?22:17);
		
		setResourceKey( "CollabFilterOff");
	}

	@Override
	public void applyEnabled( ExtAction action) 
	{
		// The action is always enabled, even when the list is already empty; clearing an empty
		// list still dispatches the message.
		action.setEnabled( true);		
	}
	

	@Override
	public void actionPerformed( ActionEvent e)
	{
		if (documentMode)
		{
			// Clears the list held by the filter manager in place rather than replacing it.
			// Message 189 is the same one CollabSetFilterAction sends after applying document
			// filters.
			filterManager.getFilters(131072L).clear();
            Util.getInstance().getMessageDispatcher().dispatch( this, 189);	
		}
		else
		{
			// The issue branch mirrors the document branch, using list key 64L and message 190 as
			// the issue side of CollabSetFilterAction does.
			filterManager.getFilters(64L).clear();
			Util.getInstance().getMessageDispatcher().dispatch( this, 190);
		}
		
		
	}
	
}

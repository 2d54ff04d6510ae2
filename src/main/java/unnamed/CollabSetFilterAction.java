/*
 * Opens a filter-editing dialog for the collaboration document list or the issue list, chosen by
 * documentMode, and writes the result back only when the user applies it. The dialog edits a clone
 * of the stored list, so cancelling leaves the stored filters untouched. On apply, the stored list
 * is cleared and refilled in place and a message is dispatched. applyEnabled also refreshes the
 * button icon and tooltip so they show whether a filter is active.
 */
package unnamed;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FilterListDialog;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.OverlappedIcon;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

public class CollabSetFilterAction extends ExtAction
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("collaboration.actions.CollabActionStrings");
	private boolean documentMode;
	private InstanceState.FilterManager filterManager; //holds the collaboration document or issue filters

	public CollabSetFilterAction( DockableComponent component, CollaborationDataCache dataCache, boolean documentMode)
	{
		super( resourceBundle, "Filter", (documentMode?"DocFilter_Tip":"IssueFilter_Tip"), ImageUtil.loadMenuIcon("setfilter.png"), null);
		
		this.documentMode = documentMode;
		// Uses the same arguments as CollabFilterOffAction (22 for documents, 17 for issues), so
		// both actions reach the same filters.
		filterManager = component.getInstanceState().createFilterManager(this.documentMode?22:17);
		
		setResourceKey( "CollabFilter");
	}

	@Override
	public void applyEnabled( ExtAction action) 
	{
		action.setEnabled( true);
		// Menu-only uses have no button, and updateIcon dereferences getButton without checking,
		// so this guard is required.
		if (action.getButton() != null)
			updateIcon(action);
		
	}
	
	/**
	 * An empty list gives the plain mode icon and the bare long description. At least one filter
	 * gives that icon overlaid with the filter-on mark and a suffixed tooltip. For example, a
	 * non-empty document list shows "<long description> (Document filter is active)".
	 */
	public void updateIcon(ExtAction action)
	{
		if (documentMode)
		{
	        OverlappedIcon ovrIcon = new OverlappedIcon(ImageUtil.loadMenuIcon("docfilter.png"), ImageUtil.loadMenuIcon("setfilteron.png")); 
			if (!filterManager.getFilters(131072L).isEmpty())
			{
				action.getButton().setIcon(ovrIcon);
				action.getButton().setToolTipText(action.getLongDescription() + " (Document filter is active)");
			}
			else
			{
				action.getButton().setIcon(ImageUtil.loadMenuIcon("docfilter.png"));			
				action.getButton().setToolTipText(action.getLongDescription());
			}
		}
		else
		{
			OverlappedIcon ovrIcon = new OverlappedIcon(ImageUtil.loadMenuIcon("issuefilter.png"), ImageUtil.loadMenuIcon("setfilteron.png")); 
			if (!filterManager.getFilters(64L).isEmpty())
			{
				action.getButton().setIcon(ovrIcon);
				action.getButton().setToolTipText(action.getLongDescription() + " (Issue filter is active)");
			}
			else
			{
				action.getButton().setIcon(ImageUtil.loadMenuIcon("issuefilter.png"));			
				action.getButton().setToolTipText(action.getLongDescription());
			}
		}
	}
	

	@Override
	public void actionPerformed( ActionEvent e)
	{
		if (documentMode)
		{
			// ArrayList.clone copies only the element references, so the dialog can add, remove or
			// reorder entries without touching the stored list, while the filter objects
			// themselves stay shared.
			ArrayList list = (ArrayList) filterManager.getFilters(131072L).clone();
			// The dialog is owned by the document module window and offered the document filter
			// fields and field list index 22, the same number as the filter-manager argument.
			FilterListDialog dialog = new FilterListDialog( Client.getClient().getDocumentModule().getOwner(), list, Util.getInstance().getDocumentFilterFields(), false, FieldListProvider.fieldLists[22]);
			dialog.setHelpPage( "dlgSetFilter");
			// isApplied is read as soon as show returns, so the edited list must already be final
			// at that point.
			dialog.show();
			if (dialog.isApplied())
			{
				// Clearing and then calling addAll keeps the same list object inside the filter
				// manager, so any holder of that reference sees the new filters before message 189
				// goes out.
				filterManager.getFilters(131072L).clear();
				filterManager.getFilters(131072L).addAll(list);
	            Util.getInstance().getMessageDispatcher().dispatch( this, 189);	
			}
		}
		else
		{
			// Mirrors the document branch with key 64L, the issue module owner, the issue filter
			// fields, field list 17 and message 190.
			ArrayList list = (ArrayList) filterManager.getFilters(64L).clone();
			FilterListDialog dialog = new FilterListDialog( Client.getClient().getIssueModule().getOwner(), list, Util.getInstance().getIssueFilterFields(), false, FieldListProvider.fieldLists[17]);
			dialog.setHelpPage( "dlgSetFilter");
			dialog.show();
			if (dialog.isApplied())
			{
				filterManager.getFilters(64L).clear();
				filterManager.getFilters(64L).addAll(list);
				Util.getInstance().getMessageDispatcher().dispatch( this, 190);
			}
		}
		
		
	}
	
}

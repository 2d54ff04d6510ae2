/*
 * Shows the version history of the document selected in the CollaborationDataCache. applyEnabled
 * enables the given action when the user's permission level on that file is above zero.
 * actionPerformed loads the file's versions and opens a ForumHistoryDialog for it.
 */
package unnamed;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.CollaborationUtilities;
import com.selsaza.psnext.collaboration.ForumHistoryDialog;
import com.selsaza.psnext.collaboration.ForumTreeNode;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action to load up the history log for the given document.
 */
public class DocumentHistoryAction extends ExtAction
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("collaboration.actions.CollabActionStrings");

	private CollaborationDataCache dataCache;

	public DocumentHistoryAction(final CollaborationDataCache pDataCache)
	{
		super(bundle, "Document_History", "Document_History_Tip", ImageUtil.loadMenuIcon("history_action.png"), null);
		dataCache = pDataCache;
		setResourceKey("CollabHistoryAction");
	}

	@Override
	public void applyEnabled(ExtAction pAction)
	{
		if(pAction == null) return;

		ForumTreeNode ftn = dataCache.getDocumentNode();

		// With no document node or file, the enabled state is left as it was rather than cleared.
		if(ftn != null && ftn.file != null)
		{
			pAction.setEnabled(ftn.file.getEffectivePermissionLevel() > 0);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent pEvent)
	{
		// Get the selected document node
		ForumTreeNode ftn = dataCache.getDocumentNode();

		if(ftn != null && ftn.file != null)
		{
			// Versions are loaded before the dialog is built. The dialog also receives the
			// permission level, is fixed at 790 by 400, and is centred over the main frame.
			CollaborationUtilities.loadFileVersions(ftn.file);
			ForumHistoryDialog dlg = new ForumHistoryDialog(dataCache, Client.getMainFrame(), ftn.file, ftn.file.getEffectivePermissionLevel());
			dlg.setSize(790, 400);
			dlg.showCentered(Client.getMainFrame().getBounds());
		}

		super.actionPerformed(pEvent);
	}
}

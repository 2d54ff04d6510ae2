/*
 * Saves a copy of the collaboration document selected in the CollaborationDataCache via
 * ForumFilePanel.saveFileAs, owned by the main frame. applyEnabled and actionPerformed both read
 * the selection fresh on each call, so an action enabled earlier acts on the document current at
 * click time.
 */
package unnamed;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.ForumFilePanel;
import com.selsaza.psnext.collaboration.ForumTreeNode;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action to "Save As" a Collaboration document.
 */
public class DocumentSaveAsAction extends ExtAction
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("collaboration.actions.CollabActionStrings");

	private CollaborationDataCache dataCache;

	public DocumentSaveAsAction(final CollaborationDataCache pDataCache)
	{
		super(bundle, "Document_Save_As", "Document_Save_As_Tip", ImageUtil.loadMenuIcon("documentsave_action.png"), null);
		dataCache = pDataCache;
		setResourceKey("CollabDocumentSaveAsAction");
	}

	@Override
	public void applyEnabled(ExtAction pAction)
	{
		if(pAction == null) return;

		ForumTreeNode ftn = dataCache.getDocumentNode();

		// Any permission level above zero enables it, the same threshold as open and history; with
		// nothing selected, the enabled state stays unchanged.
		if(ftn != null && ftn.file != null)
		{
			pAction.setEnabled(ftn.file.getEffectivePermissionLevel() > 0);
		}
	}

	@Override
	public void actionPerformed(ActionEvent pEvent)
	{
		ForumTreeNode ftn = dataCache.getDocumentNode();

		if(ftn != null && ftn.file != null)
		{
			ForumFilePanel.saveFileAs(ftn.file, Client.getMainFrame());
		}
		
		super.actionPerformed(pEvent);
	}
}

/*
 * Action that asks the collaboration data cache to migrate documents when triggered, and then runs
 * the inherited ExtAction handling. Its resource key is DocsMigrate.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class MoveDocumentsAction extends ExtAction 
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("collaboration.actions.CollabActionStrings");
	private CollaborationDataCache dataCache;
	
	public MoveDocumentsAction( CollaborationDataCache dataCache) 
	{
		super( resourceBundle, "Move_Documents_", "Move_Documents_Tip", ImageUtil.loadMenuIcon("collabdoc_moveto.png"), null);
		this.dataCache = dataCache;
		
		setResourceKey("DocsMigrate");
	}

	@Override
	public void actionPerformed( ActionEvent e) 
	{
		// Migration is requested before the superclass handler runs, so the inherited handling
		// happens only after migrateDocuments returns; an exception here skips it.
		dataCache.migrateDocuments();
		super.actionPerformed(e);
	}

}

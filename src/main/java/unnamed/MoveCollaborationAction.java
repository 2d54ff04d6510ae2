/*
 * Action that asks the collaboration data cache to migrate issues when triggered, and then runs
 * the inherited ExtAction handling. Its resource key is CollabMigrate.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class MoveCollaborationAction extends ExtAction 
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("collaboration.actions.CollabActionStrings");
	private CollaborationDataCache dataCache;
	
	public MoveCollaborationAction( CollaborationDataCache dataCache) 
	{
		super( resourceBundle, "Move_Collaboration_", "Move_Collaboration_Tip", ImageUtil.loadMenuIcon("collab_moveto.png"), null);
		this.dataCache = dataCache;
		setResourceKey("CollabMigrate");
	}

	@Override
	public void actionPerformed( ActionEvent e) 
	{
		// Migration is requested before the superclass handler runs, so whatever the inherited
		// handling does happens only after migrateIssues has returned; an exception here skips it.
		dataCache.migrateIssues();
		super.actionPerformed(e);
	}

}

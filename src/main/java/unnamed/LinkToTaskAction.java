/*
 * Declares the link-to-task action. Its label, tooltip and icon come from the shared collaboration
 * strings bundle, and the constructor stores the data cache and sets the primary text and resource
 * key. No actionPerformed override appears here, so triggering it follows the inherited ExtAction
 * behaviour.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class LinkToTaskAction extends ExtAction
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("collaboration.actions.CollabActionStrings");
	private CollaborationDataCache dataCache;

	public LinkToTaskAction( CollaborationDataCache dataCache) 
	{
		super( resourceBundle, "_Link_To_Task", "_Link_To_Task_Tip", ImageUtil.loadMenuIcon("tasklink.png"), null);
		this.dataCache = dataCache;
		setPrimaryText("tbactionCollabLinkToTask");
		setResourceKey("CollabLinkToTask");		
	}

}

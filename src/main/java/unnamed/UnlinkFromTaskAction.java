/*
 * Declares the unlink-from-task action. Its label, tooltip and icon come from the shared
 * collaboration strings bundle, and the constructor stores the data cache and sets the primary
 * text and resource key. No actionPerformed override appears here, so triggering it follows the
 * inherited ExtAction behaviour.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class UnlinkFromTaskAction extends ExtAction 
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("collaboration.actions.CollabActionStrings");
	private CollaborationDataCache dataCache;

	public UnlinkFromTaskAction( CollaborationDataCache dataCache) 
	{
		super( resourceBundle, "_Unlink_From_Task", "_Unlink_From_Task_Tip", ImageUtil.loadMenuIcon("taskunlink.png"), null);
		this.dataCache = dataCache;
		setPrimaryText("tbactionCollabUnlinkFromTask");
		setResourceKey("CollabUnlinkFromTask");
	}

}

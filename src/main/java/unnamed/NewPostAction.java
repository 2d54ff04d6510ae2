/*
 * Declares the new-post action from the shared collaboration strings bundle. It keeps the given
 * sandbox and data cache, sets its primary text and resource key, and asks to keep focus. No
 * actionPerformed override appears here, so triggering it follows the inherited ExtAction
 * behaviour.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class NewPostAction extends ExtAction
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("collaboration.actions.CollabActionStrings");
	private Sandbox sandbox;
	private CollaborationDataCache dataCache;

	public NewPostAction( CollaborationDataCache dataCache, Sandbox sandbox) 
    {
		super( resourceBundle, "New_Post", "New_Post_Tip", ImageUtil.loadMenuIcon("newpost.png"), null);
		
		this.sandbox = sandbox;
		this.dataCache = dataCache;
		
		setPrimaryText("tbactionCollabNewPost");
		setResourceKey("CollabNewPost");
		setKeepFocus(true);
    }
}

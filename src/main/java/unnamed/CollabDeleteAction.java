/*
 * Defines a delete action for collaboration content, labelled from the shared collaboration action
 * strings.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class CollabDeleteAction extends ExtAction
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("collaboration.actions.CollabActionStrings");

	private Sandbox sandbox;
	private CollaborationDataCache dataCache;

	/**
	 * Only labels, icon, primary text and resource key are set here; enabling and handling come
	 * from ExtAction, since neither is overridden.
	 */
	public CollabDeleteAction(final CollaborationDataCache pDataCache, Sandbox pSandbox)
	{
		super(bundle, "Delete", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"), null);
		sandbox = pSandbox;
		dataCache = pDataCache;
		setPrimaryText("tbactionCollabDelete");
		setResourceKey("CollabDelete");
	}
}

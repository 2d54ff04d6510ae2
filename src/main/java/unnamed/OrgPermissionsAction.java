/*
 * Action that opens the collaboration permissions dialog through the data cache and then runs the
 * inherited ExtAction handling. Its label, tooltip and icon come from the shared collaboration
 * strings bundle.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class OrgPermissionsAction extends ExtAction
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("collaboration.actions.CollabActionStrings");
	private CollaborationDataCache dataCache;

	public OrgPermissionsAction( CollaborationDataCache dataCache) 
	{
		super( resourceBundle, "Organization_Permissions_", "Organization_Permissions_Tip", ImageUtil.loadMenuIcon("orgpermissions.png"), null);
		this.dataCache = dataCache;
		setResourceKey("CollabSetPermissions");
	}

	@Override
	public void actionPerformed( ActionEvent e) 
	{
		// The dialog is requested before the superclass handler, so the inherited handling runs
		// only after showPermissionsDialog returns.
		dataCache.showPermissionsDialog();
		super.actionPerformed(e);
	}
}

/*
 * Action that opens the collaboration search dialog through the data cache, passing the owning
 * component and a search-all flag fixed at construction, and then runs the inherited ExtAction
 * handling. Separate instances are needed for the two flag values.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SearchAction extends ExtAction
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("collaboration.actions.CollabActionStrings");
	private DockableComponent component;
	private CollaborationDataCache dataCache;
	private boolean searchAll;

	public SearchAction(DockableComponent component, CollaborationDataCache dataCache, boolean searchAll) 
	{
		super( resourceBundle, "_Search_", "_Search_Tip", ImageUtil.loadMenuIcon("search.png"), null);
		this.component = component;
		this.dataCache = dataCache;
		this.searchAll = searchAll;
		setResourceKey("CollabSearch");		
		setPrimaryText("tbactionCollabSearch");		
	}

	@Override
	public void actionPerformed( ActionEvent e) 
	{
		// Both arguments are the values stored by the constructor, and the inherited handling runs
		// only after showSearchDialog returns.
		dataCache.showSearchDialog( component, searchAll);
		super.actionPerformed(e);
	}
	
}

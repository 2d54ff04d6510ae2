/*
 * Offers the overview as a cargo-view action whose content is an OverviewPlugin. The constructor
 * passes label, tooltip and icon keys to CargoViewAction and stores the plugin parent. getCargo
 * builds a new OverviewPlugin from that parent, and matchesCargo pairs a cargo back with this view
 * by framework match plus content type.
 */
package unnamed;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.MyWorkComponent;
import com.selsaza.psnext.mywork.OverviewPlugin;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class OverviewView extends CargoViewAction
{
	public OverviewView( Sandbox sandbox, CargoProviderPort port, PluginParent pPlugin, long viewMode)	
	{
		super(sandbox, port, null, viewMode, bundle, "_Overview", "Overview_Tip",
				ImageUtil.loadMenuIcon("minigraph.png"), "Overview",
				ImageUtil.loadToolbarIcon("navoverview.png"),
				ImageUtil.loadToolbarIcon("snavoverview.png"));
		parent = pPlugin;
	}

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("mywork.OverviewPlugin");

	/**
	 * Initialized after bundle because static fields run in textual order; the title also serves
	 * as the code.
	 */
	public static final String s_title=bundle.getString("Overview");

	public PluginParent parent;

	@Override
	public Object getId()
	{
		return "OVERVIEW_VIEW";
	}
	@Override
	public String getCode() 
	{
		return s_title;
	}
	
	@Override
	public Cargo getCargo()
	{
		String titleKey = "Overview";

		return new 
				DefaultCargo( getId(), 
							  bundle,
							  titleKey, 
							  "OverviewView_Tip", 
							  new OverviewPlugin((MyWorkComponent)parent));
	}

	@Override
	public boolean matchesCargo( Cargo cargo)
	{
		return CargoProvider.Utilities.matches(this, cargo) && 
			   (cargo.getContent() instanceof OverviewPlugin);
	}

}

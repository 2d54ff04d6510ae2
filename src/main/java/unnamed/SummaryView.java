/*
 * Offers an approval summary view as a cargo-view action whose content is a SummaryPlugin. The
 * constructor passes label, tooltip and icon keys to CargoViewAction and keeps the plugin parent.
 * getCargo builds a new SummaryPlugin from that parent, and matchesCargo accepts a cargo only if
 * the framework match holds and its content is a SummaryPlugin.
 */
package unnamed;

import com.selsaza.psnext.approval.SummaryPlugin;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class SummaryView extends CargoViewAction implements ViewPreferences.IndexProvider
{
	public SummaryView( Sandbox sandbox, CargoProviderPort port, PluginParent pParent, long viewMode)	
	{
		super(sandbox, port, null, viewMode, bundle, "_Summary", "Summary_Tip",
				ImageUtil.loadMenuIcon("minigraph.png"), "Summary",
				ImageUtil.loadToolbarIcon("navsummary.png"),
				ImageUtil.loadToolbarIcon("snavsummary.png"));
		parent = pParent;
	}

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("approval.SummaryPlugin");

	/**
	 * Depends on bundle being initialized first, which the textual order of the static fields
	 * guarantees.
	 */
	public static final String s_title=bundle.getString("Summary");

	public PluginParent parent;

	@Override
	public Object getId()
	{
		return "APPROVALSUMMARY_VIEW";
	}

	@Override
	public String getCode()
	{
		return s_title;
	}
	
	@Override
	public int getIndex()
	{
		// The approval timesheet, timesheet and tasks views return 27, 28 and 29 for this index.
		return 26;
	}

	@Override
	public Cargo getCargo()
	{
		String titleKey = "Summary";

		return new 
				DefaultCargo( getId(), 
							  bundle,
							  titleKey, 
							  "SummaryView_Tip", 
							  new SummaryPlugin(parent));
	}

	@Override
	public boolean matchesCargo( Cargo cargo)
	{
		return CargoProvider.Utilities.matches(this, cargo) && 
			   (cargo.getContent() instanceof SummaryPlugin);
	}

}

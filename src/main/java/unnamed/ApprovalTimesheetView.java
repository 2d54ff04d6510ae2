/*
 * Offers a timesheet view as a cargo-view action whose content is an ApprovalTimesheetPlugin. The
 * constructor passes the label, tooltip and icon keys to CargoViewAction and keeps the plugin
 * parent itself. getCargo wraps a new plugin built from the sandbox and that parent, and
 * matchesCargo pairs a cargo back with this view.
 */
package unnamed;

import com.selsaza.psnext.approval.ApprovalTimesheetPlugin;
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

public class ApprovalTimesheetView extends CargoViewAction implements ViewPreferences.IndexProvider
{
	public ApprovalTimesheetView( Sandbox sandbox, CargoProviderPort port, PluginParent pParent, long viewMode)	
	{
		super(sandbox, port, null, viewMode, bundle, "_Timesheet", "Timesheet_Tip",
				ImageUtil.loadMenuIcon("minigraph.png"), "Timesheet1",
				ImageUtil.loadToolbarIcon("navtimesheet.png"),
				ImageUtil.loadToolbarIcon("snavtimesheet.png"));
		parent = pParent;
	}

	// uses Timesheet strings for the name
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("mywork.TimesheetPlugin");

	/**
	 * Static initializers run in textual order, so bundle is already loaded here; if Timesheet1 is
	 * absent, getString throws while the class initializes.
	 */
	public static final String s_title=bundle.getString("Timesheet1");

	public PluginParent parent;

	@Override
	public Object getId()
	{
		return "APPROVALTIMESHEET_VIEW";
	}

	
	@Override
	public String getCode()
	{
		return s_title;
	}
	
	@Override
	public int getIndex()
	{
		return 27;
	}

	@Override
	public Cargo getCargo()
	{
		String titleKey = "Timesheet1";

		return new 
				DefaultCargo( getId(), 
							  bundle,
							  titleKey, 
							  new ApprovalTimesheetPlugin(super.sandbox, parent));
	}

	@Override
	public boolean matchesCargo( Cargo cargo)
	{
		// Both checks must pass, so a cargo with any other content type is rejected.
		return CargoProvider.Utilities.matches(this, cargo) && 
			   (cargo.getContent() instanceof ApprovalTimesheetPlugin);
	}
}

/*
 * Offers the personal timesheet view as a cargo-view action. getCargo chooses the content by
 * whether the current user's person is a resource, giving a TimesheetPlugin for resources and a
 * NotAResourcePlugin otherwise. matchesCargo recognises a cargo by framework match plus
 * TimesheetPlugin content. It uses the same bundle and Timesheet1 title as ApprovalTimesheetView,
 * so the two are told apart by id and content type.
 */
package unnamed;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.NotAResourcePlugin;
import com.selsaza.psnext.mywork.TimesheetPlugin;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class TimesheetView extends CargoViewAction implements ViewPreferences.IndexProvider
{
	
	public TimesheetView( Sandbox sandbox, CargoProviderPort port, PluginParent pParent, long viewMode)	
	{
		super(sandbox, port, null, viewMode, bundle, "_Timesheet", "Timesheet_Tip",
				ImageUtil.loadMenuIcon("minigraph.png"), "Timesheet1",
				ImageUtil.loadToolbarIcon("navtimesheet.png"),
				ImageUtil.loadToolbarIcon("snavtimesheet.png"));
		parent = pParent;
	}

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("mywork.TimesheetPlugin");

	public static final String s_title=bundle.getString("Timesheet1");

	public PluginParent parent;

	@Override
	public Object getId()
	{
		return "TIMESHEET_VIEW";
	}
	
	@Override
	public String getCode()
	{
		return s_title;
	}

	@Override
	public int getIndex()
	{
		return 28;
	}

	@Override
	public Cargo getCargo()
	{
		String titleKey = "Timesheet1";
		// The user is checked on every call, so the content follows whoever is current when the
		// cargo is built.
		if (!Client.getCurrentUser().getPerson().isResource())
		{
			return new DefaultCargo(getId(), bundle, titleKey,
					"TimesheetView_Tip", new NotAResourcePlugin());
		}

		return new DefaultCargo(getId(), bundle, titleKey,
				"TimesheetView_Tip", new TimesheetPlugin(super.sandbox, parent));
	}

	@Override
	public boolean matchesCargo( Cargo cargo)
	{
		// A cargo holding a NotAResourcePlugin fails the instanceof test and is not matched.
		return CargoProvider.Utilities.matches(this, cargo) &&
			   (cargo.getContent() instanceof TimesheetPlugin);
	}

}

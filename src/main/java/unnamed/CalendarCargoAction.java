/*
 * Supplies the calendar view as a dockable cargo. The constructor passes the labels, tip and icons
 * to CargoViewAction. getCargo builds a DefaultCargo under the fixed id "CALENDAR_VIEW", and
 * matchesCargo tells whether an existing cargo already holds that view. The content is chosen on
 * each getCargo call from the signed-in person, so a user who is not a resource gets a
 * NotAResourcePlugin instead.
 */
package unnamed;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.CalendarPlugin;
import com.selsaza.psnext.mywork.NotAResourcePlugin;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class CalendarCargoAction extends CargoViewAction
{
	public static ResourceBundle resources = ExtResourceBundle.forBaseName( "mywork.CalendarPlugin" );

	/**
	 * Read once at class load; ResourceBundle.getString throws MissingResourceException if the
	 * bundle lacks the key, which makes class initialisation fail.
	 */
	public static final String calendarLabel = resources.getString("Calendar");

	public PluginParent pluginParent;
	
	public CalendarCargoAction( Sandbox sandbox, CargoProviderPort cargoParent, PluginParent pluginParent, long id )
	{
		super( sandbox, cargoParent, null, id, resources, "_Calendar", "Calendar_Tip", ImageUtil.loadMenuIcon( "minigraph.png" ), "Calendar", ImageUtil.loadToolbarIcon("navcalendar.png"), ImageUtil.loadToolbarIcon("snavcalendar.png"));
		this.pluginParent = pluginParent;
	}

	@Override
	public Object getId()
	{
		return "CALENDAR_VIEW";
	}
	
	@Override
	public String getCode()
	{
		return calendarLabel;
	}

	@Override
	public Cargo getCargo()
	{
		if( ! Client.getUser().getPerson().isResource() )
		{
			return new DefaultCargo( getId(), resources, "Calendar", "CalendarView_Tip", new NotAResourcePlugin() );
		}
		return new DefaultCargo( getId(), resources, "Calendar", "CalendarView_Tip", new CalendarPlugin( pluginParent ) );
	}

	@Override
	public boolean matchesCargo( Cargo cargo )
	{
		// A cargo holding a NotAResourcePlugin never matches, even under the same id, because the
		// content must be a CalendarPlugin.
		return CargoProvider.Utilities.matches( this, cargo ) && cargo.getContent() instanceof CalendarPlugin;
	}
}

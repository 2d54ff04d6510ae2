/*
 * Supplies the personal Gantt view as a dockable cargo. The constructor passes the labels, tip and
 * icons to CargoViewAction. getCargo builds a DefaultCargo under the fixed id "MYGANTT_VIEW", and
 * matchesCargo tells whether an existing cargo already holds that view. The content is chosen on
 * each getCargo call from the signed-in person, so a user who is not a resource gets a
 * NotAResourcePlugin instead of a MyGanttPlugin.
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
import com.selsaza.psnext.mywork.MyGanttPlugin;
import com.selsaza.psnext.mywork.NotAResourcePlugin;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class MyGanttCargoAction extends CargoViewAction implements ViewPreferences.IndexProvider
{
	public static ResourceBundle resources = ExtResourceBundle.forBaseName( "mywork.MyGanttPlugin" );

	/**
	 * Read once at class load; ResourceBundle.getString throws MissingResourceException if the key
	 * is absent, so class initialisation fails.
	 */
	public static final String myGanttLabel = resources.getString("My_Gantt");

	public PluginParent pluginParent;
	
	public MyGanttCargoAction( Sandbox sandbox, CargoProviderPort cargoParent, PluginParent pluginParent, long id )
	{
		super( sandbox, cargoParent, null, id, resources, "My_Gantt1", "My_Gantt_Tip", ImageUtil.loadMenuIcon( "minigraph.png" ), "My_Gantt", ImageUtil.loadToolbarIcon("navgantt.png"), ImageUtil.loadToolbarIcon("snavgantt.png"));
		this.pluginParent = pluginParent;
	}

	@Override
	public Object getId()
	{
		return "MYGANTT_VIEW";
	}
	
	@Override
	public String getCode()
	{
		return myGanttLabel;
	}
	
	@Override
	public int getIndex() {
		// A fixed position of 1, reported through ViewPreferences.IndexProvider; the calendar
		// action does not implement this interface.
		return 1;
	}

	@Override
	public Cargo getCargo()
	{
		if( ! Client.getUser().getPerson().isResource() )
		{
			return new DefaultCargo( getId(), resources, "My_Gantt", "MyGanttView_Tip", new NotAResourcePlugin() );
		}
		return new DefaultCargo( getId(), resources, "My_Gantt", "MyGanttView_Tip", new MyGanttPlugin( pluginParent ) );
	}

	@Override
	public boolean matchesCargo( Cargo cargo )
	{
		// A cargo holding a NotAResourcePlugin never matches, even under the same id, since the
		// content must be a MyGanttPlugin.
		return CargoProvider.Utilities.matches( this, cargo ) && cargo.getContent() instanceof MyGanttPlugin;
	}
}

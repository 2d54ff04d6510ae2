/*
 * Supplies the calendar view's cargo, reusing the sandbox, port, parent and view-mode handling of
 * CalendarCargoAction.
 */
package unnamed;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.mywork.CalendarPlugin;

public class CalendarView extends CalendarCargoAction
{

	public CalendarView( Sandbox sandbox, CargoProviderPort port, PluginParent pPlugin, long viewMode)
	{
		super(sandbox, port, pPlugin, viewMode);
	}

	/**
	 * Each call builds a new CalendarPlugin from the inherited pluginParent, labelled from
	 * CalendarCargoAction's shared resources.
	 */
	@Override
	public Cargo getCargo()
	{
		return new DefaultCargo(getId(), CalendarCargoAction.resources, "Calendar",
				"CalendarView_Tip", new CalendarPlugin(super.pluginParent));
	}

}

/*
 * Offers a tasks view as a cargo-view action whose content is a TasksPlugin. The constructor
 * passes label, tooltip and icon keys to CargoViewAction and keeps the plugin parent. getCargo
 * builds a new TasksPlugin from the inherited sandbox and that parent, and matchesCargo accepts a
 * cargo only when the framework match holds and its content is a TasksPlugin.
 */
package unnamed;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.TasksPlugin;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class TasksView extends CargoViewAction implements ViewPreferences.IndexProvider
{
	public TasksView( Sandbox sandbox, CargoProviderPort port, PluginParent pParent, long viewMode)	
	{
		super(sandbox, port, null, viewMode, bundle, "_Task", "Tasks_Tip",
				ImageUtil.loadMenuIcon("minigraph.png"), "Tasks",
				ImageUtil.loadToolbarIcon("navtasks.png"),
				ImageUtil.loadToolbarIcon("snavtasks.png"));
		parent = pParent;
	}

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("mywork.TasksPlugin");

	/**
	 * Read after bundle in textual static order; the result also serves as the code.
	 */
	public static final String s_title=bundle.getString("Tasks");

	public PluginParent parent;

	@Override
	public Object getId()
	{
		return "TASKSHEET_VIEW";
	}

	@Override
	public String getCode()
	{
		return s_title;
	}

	@Override
	public int getIndex()
	{
		return 29;
	}

	@Override
	public Cargo getCargo()
	{
		// A new plugin is created on every call, so each cargo gets its own instance.
		String titleKey = "Tasks";

		return new
				DefaultCargo( getId(),
							  bundle,
							  titleKey,
							  "TasksView_Tip",
							  new TasksPlugin(super.sandbox, parent));
	}

	@Override
	public boolean matchesCargo( Cargo cargo)
	{
		return CargoProvider.Utilities.matches(this, cargo) &&
			   (cargo.getContent() instanceof TasksPlugin);
	}

}

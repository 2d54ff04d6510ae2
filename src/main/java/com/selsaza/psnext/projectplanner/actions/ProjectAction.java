/*
 * Makes the projects list available as a dockable view. It passes the sandbox, cargo port,
 * delegator and project id, plus menu and toolbar resources, up to CargoViewAction. getCargo wraps
 * a freshly built ProjectView in a DefaultCargo under the fixed id from getId. matchesCargo
 * accepts existing cargo only when the shared matching utility agrees and the component is a
 * ProjectView. getIndex reports 0 to view preferences.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ProjectView;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class ProjectAction extends CargoViewAction implements ViewPreferences.IndexProvider {
	public ProjectAction (Sandbox sandbox, CargoProviderPort tc, 
			ExtActionDelegator delegator, long projectId)
	{
		super (sandbox, tc, delegator, projectId, bundle, "Project_List", "Show_the_project", 
			ImageUtil.loadMenuIcon("miniproject.png"),
			"Projects",
			ImageUtil.loadToolbarIcon("navproject.png"),
			ImageUtil.loadToolbarIcon("snavproject.png"));
		setPrimaryText("tbactionPlannerProjectsView");
	}
	public Object getId () {
		return "PROJLIST_VIEW";
	} 
	public String getCode()
	{
		return projectsLabel;
	}
	public int getIndex () {return 0;}
	public Cargo getCargo()
	{
		// The delegator and id come from CargoViewAction; each call creates a new view instead of
		// reusing one.
		return new DefaultCargo (getId(), bundle,
			"Projects", new ProjectView (super.sandbox, delegator, id));	
	}

    public boolean matchesCargo (Cargo cargo) {
		return CargoProvider.Utilities.matches (this, cargo) && (cargo.getComponent() instanceof ProjectView);
    }
    
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.ProjectAction");
    /**
     * Static fields initialise in textual order, so bundle is already set when this label is read
     * once at class load.
     */
    public static final String projectsLabel = ProjectAction.bundle.getString ("Projects");
}

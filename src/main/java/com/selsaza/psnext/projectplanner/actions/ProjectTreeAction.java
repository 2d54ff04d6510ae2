/*
 * Makes the project tree available as a dockable view and as a form that can dock alongside
 * others. It passes menu and toolbar resources to CargoViewAction. getCargo wraps a new
 * ProjectTreeView in a DefaultCargo that carries a tooltip key. matchesCargo accepts only cargo
 * that the shared utility matches and whose component is a ProjectTreeView. getIndex returns 30
 * for view preferences, getDockingAffinity groups the view under the localized Trees label with
 * value 4, and getAffinityIndex gives 1.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoFormProvider;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ProjectTreeView;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class ProjectTreeAction extends CargoViewAction 
    implements CargoFormProvider, ViewPreferences.IndexProvider 
{
	public ProjectTreeAction (Sandbox sandbox, CargoProviderPort tc, ExtActionDelegator delegator, long projectId)
	{
		super (sandbox, tc, delegator, projectId, bundle, "Project_Tree", "Project_Tree_Tip", 
			ImageUtil.loadMenuIcon("miniprojtree.png"),
			"Project_Tree_Title",
			ImageUtil.loadToolbarIcon("navprojtree.png"),
			ImageUtil.loadToolbarIcon("snavprojtree.png"));
	}
	public Object getId () {return "PLANNER_PROJECTTREE_VIEW";}
	public String getCode()
	{
		return treeLabel;
	}
	public int getIndex () {return 30;}
	public Cargo getCargo()
	{
		// A new tree view is built on every call, using the delegator and id held by
		// CargoViewAction.
		return new DefaultCargo (getId(), bundle, "Project_Tree", 
			"ProjectTreeView_Tip", new ProjectTreeView (super.sandbox, delegator, id));	
	}

    public boolean matchesCargo (Cargo cargo) {
		return CargoProvider.Utilities.matches (this, cargo) && (cargo.getComponent() instanceof ProjectTreeView);
    }
    
    public CargoFormProvider.DockingAffinity getDockingAffinity() {
		// A fresh affinity object is returned on each call, with its label read from this class's
		// bundle.
		return new CargoFormProvider.DockingAffinity (bundle.getString("Trees"), 4);
    }
    
    public int getAffinityIndex () {
    	return 1;
    }
    
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.ProjectTreeAction");
    /**
     * Static fields initialise in textual order, so bundle is set before this label is read.
     */
    public static final String treeLabel = ProjectTreeAction.bundle.getString ("Project_Tree");
}

/*
 * Supplies a dockable Resource Utilization view as cargo. getCargo wraps a new ResourceDistrView
 * under the fixed id "RESUTIL_VIEW". matchesCargo accepts a cargo only when the shared
 * CargoProvider match succeeds and its content is a ResourceDistrView. getIndex gives view
 * preferences the position 4.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ResourceDistrView;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Activates the Resource Utilization View.
 */
public class ResourceDistrAction extends CargoViewAction implements ViewPreferences.IndexProvider {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.ResourceDistrAction");
	
	/**
	 * Resolved once, when the class loads, from the action's bundle. getCode returns this
	 * localized text rather than a fixed code.
	 */
	public static final String resourceUtilLabel = bundle.getString("Resource_Utilization");
	
	public ResourceDistrAction(Sandbox sandbox, CargoProviderPort provider, ExtActionDelegator delegator, long id) {
		super (sandbox, provider, delegator, id, bundle, 
			   "Resource_Utilization1", 
			   "Show_the_resource_utilization",
			   ImageUtil.loadMenuIcon("miniresutil.png"), 
			   "ResUtilBtnLbl", 
			   ImageUtil.loadToolbarIcon("navresutil.png"), 
			   ImageUtil.loadToolbarIcon("snavresutil.png"));
		this.setPrimaryText("tbactionPlannerResourceUtilizationView");
	}
	
	/**
	 * Fixed id shared by getCargo and by the CargoProvider matching in matchesCargo.
	 */
	@Override
	public Object getId() {
		return "RESUTIL_VIEW";
	}
	
	@Override
	public String getCode() {
		return resourceUtilLabel;
	}
	
	@Override
	public int getIndex() {
		return 4;
	}
    
    @Override
    public Cargo getCargo() {
		// Each call builds a new view instance bound to this action's sandbox, delegator and id.
		return new DefaultCargo(getId(), 
							bundle, 
							"Resource_Utilization", 
							new ResourceDistrView(sandbox, delegator, id));
    }
	
	@Override
	public boolean matchesCargo(Cargo other) {
		// The content type check narrows the shared match to cargo that actually holds this view
		// type.
		return CargoProvider.Utilities.matches(this, other) && (other.getContent() instanceof ResourceDistrView);
	}
    
}

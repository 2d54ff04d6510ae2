/*
 * Opens the portfolio project list as a dockable panel by reusing ProjectAction's construction and
 * replacing only the identifier and the panel content. A cargo counts as this action's only if the
 * framework match holds and its content is a PortfolioProjectView.
 */
package com.selsaza.psnext.portfoliocontrol.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.portfoliocontrol.PortfolioProjectView;
import com.selsaza.psnext.projectplanner.actions.ProjectAction;
import com.selsaza.psnext.util.ExtActionDelegator;

public class PortfolioProjectAction extends ProjectAction {
    public PortfolioProjectAction(Sandbox sandbox, CargoProviderPort parent, ExtActionDelegator delegator, long id) {
    	super(sandbox, parent, delegator, id);
    }

    @Override
    public Object getId() {
        return "PORTFOLIOPROJLIST_VIEW";
        }
   
    @Override
    public Cargo getCargo(){
        // Builds a new view on each call from the sandbox and delegator held by the superclass.
        return new DefaultCargo(getId(), bundle, "Projects",
        		new PortfolioProjectView(this.sandbox, this.delegator));
    }
    
    @Override
    public boolean matchesCargo(Cargo _cargo) {
  	     return CargoProvider.Utilities.matches(this, _cargo) && _cargo.getContent() instanceof PortfolioProjectView;
      }
}

/*
 * Reuses the task Gantt action's constructor, so labels and icons stay those of TaskGanttAction,
 * and swaps only the identifier and the panel content, which becomes a PortfolioGanttView.
 */
package com.selsaza.psnext.portfoliocontrol.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.portfoliocontrol.PortfolioGanttView;
import com.selsaza.psnext.projectplanner.actions.TaskGanttAction;
import com.selsaza.psnext.util.ExtActionDelegator;

public class PortfolioGanttAction extends TaskGanttAction {
	
	public PortfolioGanttAction(Sandbox sandbox, CargoProviderPort parent, ExtActionDelegator delegator, long id) {
		super(sandbox, parent, delegator, id);
	}

	@Override
	public Object getId() {
		return "PORTFOLIOGANTT_VIEW";
	}

	@Override
	public Cargo getCargo() {
    	// Uses the inherited bundle and its Gantt key; unlike the folder view, no id is passed to
    	// the new view.
    	return new DefaultCargo(getId(), resourceBundle, "Gantt", 
                new PortfolioGanttView(sandbox, delegator));
    }

	@Override
	public boolean matchesCargo(Cargo cargo) {
		return CargoProvider.Utilities.matches(this, cargo) && cargo.getContent() instanceof PortfolioGanttView;
	}
}

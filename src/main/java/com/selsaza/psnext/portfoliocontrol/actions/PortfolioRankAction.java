/*
 * Opens the portfolio ranking view as a dockable panel. The constructor registers labels and icons
 * with CargoViewAction, and getCode reports the localised ranking title. getCargo creates the view
 * from state read off the delegator, which must be a Scheduler. matchesCargo recognises panels
 * whose content is a PortfolioRankView.
 */
package com.selsaza.psnext.portfoliocontrol.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.portfoliocontrol.PortfolioRankView;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class PortfolioRankAction extends CargoViewAction {
	
	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("portfoliocontrol.actions.PortfolioRankAction");
	
	/**
	 * Resolved once at class initialisation from the bundle above, so it depends on that field
	 * being set first; the order of the two fields matters.
	 */
	public static final String title = resourceBundle.getString("Ranking_Title");
	
	public PortfolioRankAction(Sandbox sandbox, CargoProviderPort parent, ExtActionDelegator delegator, long id) {
		super(sandbox, parent, delegator, id, resourceBundle, "Ranking", "Show_the_ranking", 
				ImageUtil.loadMenuIcon("miniranking.png"), "Ranking_Title", 
				ImageUtil.loadToolbarIcon("navranking.png"), ImageUtil.loadToolbarIcon("snavranking.png"));
		
		setPrimaryText("tbactionPortfolioControlRankingView");
	}

	@Override
	public Object getId() {
		return "PORTFOLIORANK_VIEW";
	}

	@Override
	public String getCode() {
		return title;
	}

	@Override
	public Cargo getCargo() {
		// The cargo label comes from "Ranking_Title", while the menu entry passed to super uses
		// "Ranking", so the two can differ.
		// The view ranks with the planner's own ranking map (the user's) and keeps its selections.
		Scheduler scheduler = (Scheduler) delegator;
		return new DefaultCargo(getId(), resourceBundle, "Ranking_Title", 
			new PortfolioRankView(sandbox, scheduler.refreshToolbars(), scheduler.selections, id));
	}

	@Override
	public boolean matchesCargo(Cargo _cargo) {
		return CargoProvider.Utilities.matches(this, _cargo) && _cargo.getContent() instanceof PortfolioRankView;
	}
}

/*
 * Defines the menu and toolbar action that opens the portfolio folder view in a dockable panel.
 * The constructor hands the superclass its labels, tooltip key and three icons, then sets the
 * primary text key. getId and matchesCargo together let the framework recognise a panel this
 * action already produced, while getCargo builds a fresh PortFolderView wrapped under the same id.
 */
package com.selsaza.psnext.portfoliocontrol.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.portfoliocontrol.PortFolderView;
import com.selsaza.psnext.projectplanner.actions.CargoViewAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class PortFolderViewAction extends CargoViewAction implements ViewPreferences.IndexProvider {

	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("portfoliocontrol.actions.PortFolderViewAction");
	
	/**
	 * Looked up once when the class initialises; a missing key makes ResourceBundle.getString
	 * throw, so the class would fail to load.
	 */
	public static final String title = resourceBundle.getString("Portfolio_Folder");
	
	public PortFolderViewAction(Sandbox sandbox, CargoProviderPort parent, ExtActionDelegator delegator, long id) {
		super(sandbox, parent, delegator, id, resourceBundle, "Portfolio_Folder", "Show_the_Portfolio_Folder", 
				ImageUtil.loadMenuIcon("portfolio.png"), "PortfolioFolderNavbarLabel", 
				ImageUtil.loadToolbarIcon("navportfolio.png"), ImageUtil.loadToolbarIcon("snavportfolio.png"));
		
		setPrimaryText("tbactionPortfolioControlPortfolioFolderView");
	}

	@Override
	public Object getId() {
		return "PORTFOLDER_VIEW";
	}

	@Override
	public String getCode(){
        return title;
    }

    // Position of this view in the menu/toolbar order
    @Override
    public int getIndex() {
		return 19;
	}

	@Override
	public Cargo getCargo() {
    	return new DefaultCargo(getId(), resourceBundle, "Portfolio_Folder", 
                new PortFolderView(sandbox, delegator, id));
    }

	@Override
	public boolean matchesCargo(Cargo cargo) {
		// Short-circuit evaluation means the content is only checked when the framework-level
		// match passes; instanceof also rejects null content.
		return CargoProvider.Utilities.matches(this, cargo) && cargo.getContent() instanceof PortFolderView;
	}
}

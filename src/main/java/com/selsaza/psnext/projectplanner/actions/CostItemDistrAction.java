/*
 * Provides the navigation action that shows the cost item utilization view as a cargo. The
 * constructor passes the bundle texts and three icons to CargoViewAction. getCargo builds a fresh
 * CostItemDistrView from the inherited sandbox, delegator and id on every call. matchesCargo
 * accepts a cargo only when the generic provider match holds and its component is such a view.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.CostItemDistrView;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Switch the display to the Cost Item Distribution view.
 * 
 * @see com.selsaza.psnext.framework.CargoProvider
 */
public class CostItemDistrAction extends CargoViewAction
    implements ViewPreferences.IndexProvider {
    public static ResourceBundle bundle = ExtResourceBundle
        .forBaseName("projectplanner.actions.CostItemDistrAction");

    /**
     * Localized label read once when the class loads and returned by getCode.
     */
    public static final String costUtilizationLabel = bundle
        .getString("Cost_Utilization");

    public CostItemDistrAction(Sandbox sandbox, CargoProviderPort delegator,
        ExtActionDelegator actionDelegator, long objectId) {
        super(sandbox, delegator, actionDelegator, objectId, bundle,
            "Cost_Util", "Show_the_cost_item_utilization", ImageUtil
                .loadMenuIcon("minicostutil.png"), "CostUtilBtnLbl", ImageUtil
                .loadToolbarIcon("navcostutil.png"), ImageUtil
                .loadToolbarIcon("snavcostutil.png"));
        setPrimaryText("tbactionPlannerCostUtilizationView");
    }

    @Override
    public Object getId() {
        return "COSTUTIL_VIEW";
    }

    @Override
    public String getCode() {
        return costUtilizationLabel;
    }

    @Override
    public int getIndex() {
        // Fixed position 5 reported through ViewPreferences.IndexProvider.
        return 5;
    }

    @Override
    public Cargo getCargo() {
        // Each call creates a new view component, wrapped with this action's id and the bundle's
        // Cost_Utilization title key.
        return new DefaultCargo(getId(), bundle, "Cost_Utilization",
            new CostItemDistrView(sandbox, delegator, id));
    }

    @Override
    public boolean matchesCargo(Cargo cargo) {
        return CargoProvider.Utilities.matches(this, cargo)
            && cargo.getComponent() instanceof CostItemDistrView;
    }
}

/*
 * Opens the graph view for a project slot as dockable cargo. The cargo-view base class receives
 * the menu, description and toolbar icons. This class adds the view's id, index, code, and how
 * cargo is made and matched.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.GraphView;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Action which shows the graph view.
 */

public class GraphViewAction extends CargoViewAction implements ViewPreferences.IndexProvider {

	/** A resource bundle containing action string localization data */

	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.actions.GraphViewAction");

    /**
     * Localized title read once, when the class loads; getCode returns it.
     */
    public static final
	String iconTitle = resourceBundle.getString("GraphViewIconTitle");

	/**
     * Constructor
     *
     * @param sandbox the sandbox instance
     * @param project the cargo provider port
     * @param companion the companion action
     * @param projectHandle the sandbox-unique project handle
	 */

	public GraphViewAction(Sandbox sandbox, CargoProviderPort project,
                           ExtActionDelegator companion, long projectHandle) {
		super(sandbox, project, companion, projectHandle, resourceBundle,
				"GraphViewMnu", "GraphViewDesc",
				ImageUtil.loadMenuIcon("minigraph.png"), "GraphViewIconTitle",
				ImageUtil.loadToolbarIcon("navgraph.png"), ImageUtil
						.loadToolbarIcon("snavgraph.png"));
		setPrimaryText("tbactionPlannerGraphView");
	}

    @Override
    public Object getId() {
        return "GRAPH_VIEW";
    }

    @Override
    public String getCode() {
		return iconTitle;
	}

	@Override
	public int getIndex() {
		// Fixed position 6 supplied to ViewPreferences.IndexProvider.
		return 6;
    }

    @Override
    public Cargo getCargo() {
        // Each call builds a new GraphView from the sandbox and the inherited delegator and id.
        return new DefaultCargo(getId(), resourceBundle, "GraphViewIconTitle",
                                new GraphView(sandbox, delegator, id));
	}

	@Override
	public boolean matchesCargo(Cargo candidate) {
		// Cargo matches only when the shared CargoProvider check passes and its component is a
		// GraphView.
		return (CargoProvider.Utilities.matches(this, candidate) && candidate
				.getComponent() instanceof GraphView);

    }

}

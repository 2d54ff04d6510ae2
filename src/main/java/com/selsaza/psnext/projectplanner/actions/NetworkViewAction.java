/*
 * Supplies the navigator action that shows the network view as docked cargo, with a fixed id,
 * navbar code and index. getCargo wraps a new NetworkView in a DefaultCargo on each call.
 * matchesCargo recognises existing cargo by the shared utility match plus the content type.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.NetworkView;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class NetworkViewAction extends CargoViewAction implements ViewPreferences.IndexProvider
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.NetworkViewAction");
	/**
	 * Read once when the class loads, so getCode always returns the same label.
	 */
	public static final String navbarName = resourceBundle.getString("NetworkNavbar");

	public NetworkViewAction(Sandbox inSandbox, CargoProviderPort inCargoSpace, ExtActionDelegator inDelegator, long context)
	{
		super(inSandbox, inCargoSpace, inDelegator, context, resourceBundle, "NetworkViewMnu", "Show_the_network_view", ImageUtil.loadMenuIcon("mininetwork.png"),
			"NetworkNavbar", ImageUtil.loadToolbarIcon("navnetwork.png"), ImageUtil.loadToolbarIcon("snavnetwork.png"));
		this.setPrimaryText("tbactionPlannerNetworkView");
	}

	@Override
	public Object getId()
	{
		return "NETWORK_VIEW";
	}

	@Override
	public String getCode()
	{
		return navbarName;
	}

	@Override
	public int getIndex()
	{
		return 2;
	}

	@Override
	public Cargo getCargo()
	{
		return new DefaultCargo(getId(), resourceBundle, "NetworkNavbar", new NetworkView(super.sandbox, delegator, id));
	}

	@Override
	public boolean matchesCargo(Cargo inCargo)
	{
		// Both tests must hold: cargo that passes the utility match but holds some other content
		// is not treated as this view.
		return (CargoProvider.Utilities.matches(this, inCargo) && (inCargo.getContent() instanceof NetworkView));
	}
}

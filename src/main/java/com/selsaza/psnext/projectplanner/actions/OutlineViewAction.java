/*
 * Provides the navigation action that shows the outline view as dockable cargo. getCargo wraps a
 * new OutlineView in DefaultCargo under the id OUTLINE_VIEW, and matchesCargo recognizes existing
 * cargo by the shared matching rule plus the component's type.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.OutlineView;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class OutlineViewAction extends CargoViewAction implements ViewPreferences.IndexProvider
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.OutlineViewAction");
	/**
	 * Read once from the bundle when the class loads and returned by getCode.
	 */
	public static final String navbarName = bundle.getString("OutlineNavbar");

	public OutlineViewAction(Sandbox sand, CargoProviderPort prov, ExtActionDelegator del, long wind)
	{
		super
			(
			sand, prov, del, wind, bundle, "OutlineViewMnu",
			"Show_the_outline_view", ImageUtil.loadMenuIcon("minioutline.png"),
			"OutlineNavbar", ImageUtil.loadToolbarIcon("navoutline.png"),
			ImageUtil.loadToolbarIcon("snavoutline.png")
			);
		setPrimaryText("tbactionPlannerOutlineView");
	}

	@Override
	public Object getId()
	{
		return "OUTLINE_VIEW";
	}

	@Override
	public String getCode()
	{
		return navbarName;
	}

	@Override
	public int getIndex()
	{
		// The fixed position this view reports through ViewPreferences.IndexProvider.
		return 3;
	}

	@Override
	public Cargo getCargo()
	{
		// Each call builds a fresh view from the inherited sandbox, delegator and id.
		return new DefaultCargo
			(getId(), bundle, "OutlineNavbar",
				new OutlineView(sandbox, delegator, id));
	}

	@Override
	public boolean matchesCargo(Cargo c)
	{
		// Both must hold, so cargo that matches by the shared rule but holds another component is
		// not treated as this view.
		return CargoProvider.Utilities.matches(this, c)
			&& (c.getComponent() instanceof OutlineView);
	}
}

/*
 * Clears each of the filter slots listed in actionPerformed on one docked component, then fires
 * eight change messages through the sandbox's message notifier. The instance state is changed in
 * place on the component passed to the constructor.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageNotifier;
import com.selsaza.psnext.util.OverlappedIcon;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * The all filters off command clears all the filters for the given window.
 */
public class AllFiltersOffAction extends ExtAction {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.AllFiltersOffAction");
	private Sandbox			sandbox;
	private DockableComponent component;
	private long viewId;

	public AllFiltersOffAction(Sandbox pi_objContext, DockableComponent pi_objGrid, long pi_lID)
	{
		super(	bundle, 
				"AllFiltOffMnu",
				"AllFiltOffMnuDesc",
				new OverlappedIcon(ImageUtil.loadMenuIcon("setfilter.png"),
								   ImageUtil.loadMenuIcon("filteroff.png")));
		this.sandbox	= pi_objContext;
		this.component = pi_objGrid;
		viewId = pi_lID;
		this.setPrimaryText("tbactionAllFiltersOff");
	}

	@Override
	public void actionPerformed(ActionEvent ae) {

		// Remove all filters from the given view.
		InstanceState isState = component.getInstanceState();
		// Passing null clears that filter slot; the cast selects the ArrayList overload of
		// setFilters.
		isState.setFilters(1,(ArrayList)null);
		isState.setFilters(2,(ArrayList)null);
		isState.setFilters(6,(ArrayList)null);
		isState.setFilters(11,(ArrayList)null);
		isState.setFilters(20,(ArrayList)null);
		isState.setFilters(21,(ArrayList)null);
		isState.setFilters(5,(ArrayList)null);
		isState.setFilters(12,(ArrayList)null);

        // Notify listeners that the filters changed
        MessageNotifier notify = sandbox.getMessageNotifier();
        // Messages are fired only after all filters are cleared, so listeners see the final state;
        // they go out in the order listed.
        notify.fire(this, 163);
        notify.fire(this, 164);
        notify.fire(this, 165);
        notify.fire(this, 166);
        notify.fire(this, 167);
        notify.fire(this, 168);
        notify.fire(this, 169);
        notify.fire(this, 171);
	}
}

/*
 * Shows the active labor resource's name in a status panel and refreshes it when certain sandbox
 * messages arrive. The nested toolbar actions clear or set the component's kind-6 resource filter
 * and then broadcast message 165. They also step backward or forward through labor resources in
 * last-name order. Both step actions share selectNextResource, which is limited to the owning
 * entity's performing organizations and the active filter, and which broadcasts 106 when the
 * active resource changes.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.OverlappedIcon;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.ResourceBundle;

public class ResourceStatusPanel extends StatusPanel implements MessageListener {
	public static ResourceBundle bundle;
	private Sandbox sandbox;

	static {
		bundle = ExtResourceBundle
				.load("projectplanner.ResourceStatusPanel");
	}

	public ResourceStatusPanel(Sandbox sandbox)  {
		super(bundle, "ResLabel");
		this.sandbox=sandbox;
		setToolbarActionName("tbactionActiveResource");
	}
	
	@Override
	public void onMessage(Object source, int message) {
		// Messages 19, 106 and 110 refresh the name; all others are ignored, and a single space is
		// shown when no resource is active.
		switch (message) {
		case 19:
		case 106:
		case 110: {
			LaborResource res = sandbox.getLaborResources().getActive();
			setName(res != null ? res.getName() : " ");
			break;
		}
		default:
			break;
		}
	}

	@Override
	public String getTitle() {
		return bundle.getString("Active_Resource");
	}

	static public class FilterOffAction extends ExtAction {
		private Sandbox sandbox;
		private DockableComponent component;
		private long entityId;

		public FilterOffAction(Sandbox sandbox, DockableComponent comp, long owningEntity) {
			super(bundle, "Resource_Filter_Off", "Turn_resource_filter_off",
					new OverlappedIcon(ImageUtil
							.loadMenuIcon("resfilter.png"), ImageUtil
							.loadMenuIcon("filteroff.png")));
			this.sandbox = sandbox;
			this.component = comp;
			this.entityId = owningEntity;
			setPrimaryText("tbactionResourceFilterOff");
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Clears the kind-6 filter held in this component's instance state, then broadcasts
			// 165.
			component.getInstanceState().getActiveFilter(6).clear();
			sandbox.getMessageDistributor().broadcast(this, 165);
		}
	}

	static public class SetFilterAction extends
			com.selsaza.psnext.projectplanner.SetFilterAction {
		public DockableComponent component;

		public SetFilterAction(Sandbox sandbox, DockableComponent comp, long owningEntity) {
			super(sandbox, bundle, "SetResFilt", "SetResFiltTip", sandbox.getResourceFieldListProvider(),
					ImageUtil.loadMenuIcon("resfilter.png"),owningEntity);
			this.component = comp;
			setPrimaryText("tbactionSetResourceFilter");
		}

		@Override
		public ActiveFilterDialog.Options getOptions() {
			// Options come from the user options, while the filter manager below comes from the
			// component's instance state.
			return Client.getUserOptions().getFilterOptionsByKind(6);
		}

		@Override
		public ActiveFilterManager getFilterManager() {
			return component.getInstanceState().getActiveFilterManager(6);
		}

		@Override
		public void notifyChanged() {
			getSandbox().getMessageDistributor().broadcast(this, 165);
		}
	}

	static public class PreviousAction extends TimerExtAction {
		private Sandbox sandbox;
		private DockableComponent component;
		private long entityId;

		public PreviousAction(Sandbox sandbox, DockableComponent comp, FocusOwnerProvider provider, long owningEntity) {
			super(bundle, "Previous_Resource", "PrevResTip",
					ImageUtil.loadMenuIcon("resprev.png"), provider);
			this.sandbox = sandbox;
			this.component = comp;
			this.entityId=owningEntity;
			setPrimaryText("tbactionPreviousResource");
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Timer-driven events are ignored, and 106 is broadcast only when a different resource
			// became active.
			if (!isTimerEvent(evt)) {
				// A descending comparator makes the next resource in that order the previous one
				// by last name.
				if (selectNextResource(this.sandbox, this.component, new LastNameComparator(false),entityId)) {
					sandbox.getMessageDistributor().broadcast(this, 106);
				}
			}
		}
	}

	static public class NextAction extends TimerExtAction {
		private Sandbox sandbox;
		private DockableComponent component;
		private long entityId;

		public NextAction(Sandbox sandbox, DockableComponent comp,
				FocusOwnerProvider provider,long owningEntity) {
			super(bundle, "Next_Resource", "NextResTip", ImageUtil
					.loadMenuIcon("resnext.png"), provider);
			this.sandbox = sandbox;
			this.component = comp;
			this.entityId=owningEntity;
			setPrimaryText("tbactionNextResource");
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (!isTimerEvent(evt)) {
				if (selectNextResource(this.sandbox, this.component, new LastNameComparator(true),entityId)) {
					sandbox.getMessageDistributor().broadcast(this, 106);
				}
			}
		}
	}

	/**
	 * Orders by last name using Util.compareNames, breaking ties by internal id, and negates the
	 * result when descending. For example, two resources with the same last name and ids 7 and 9
	 * give -1 when ascending and 1 when descending.
	 */
	static class LastNameComparator implements Comparator {
		private boolean ascending;

		public LastNameComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(Object o1, Object o2) {
			LaborResource a = (LaborResource) o1;
			LaborResource b = (LaborResource) o2;
			int order = Util.compareNames(a.getLastName(),
					b.getLastName());
			if (order == 0) {
				order = (a.getInternalId() - b.getInternalId() > 0 ? 1 : -1);
			}
			return (ascending ? order : -order);
		}
	}

	/**
	 * A candidate is any resource other than the active one that lies in the owning entity's
	 * performing organizations and passes the filter. The first pass picks the lowest-ranked
	 * candidate that ranks after the active resource. If there is none, the second pass wraps
	 * around to the lowest-ranked candidate overall. For example, in ascending order with Adams,
	 * Brown and Clark active, no one ranks after Clark, so Adams is chosen. Returns false when
	 * there is no candidate.
	 */
	static public boolean selectNextResource(Sandbox sandbox,
			DockableComponent component, Comparator comparator, long owningEntity) {
		ActiveFilterManager filterMgr = component.getInstanceState()
				.getActiveFilterManager(6);
		LaborResource activeRes = sandbox.getLaborResources().getActive();
		LaborResource nextRes = null;
		ExtIterator iter = sandbox.getLaborResources().getIterator();
		PerformingOrgs orgSet = PerformingOrgs.collectProjectOrgs(sandbox.getEntity(owningEntity));

		// Find the closest matching resource after the active one:
		if (activeRes != null) {
			iter.reset();
			while (iter.hasNext()) {
				LaborResource res = (LaborResource) iter.next();
				if (res != activeRes
						&& orgSet.containsResource((Resource) res)
						&& filterMgr.accepts(sandbox,res,
								null, owningEntity)
						&& comparator.compare(activeRes, res) < 0) {
					if (nextRes == null)
						nextRes = res;
					else if (comparator.compare(res, nextRes) < 0)
						nextRes = res;
				}
			}
		}
		// Otherwise wrap around to the first matching resource:
		if (nextRes == null) {
			// Also reached when no resource is active, so the first matching resource in order is
			// chosen.
			iter.reset();
			while (iter.hasNext()) {
				LaborResource res = (LaborResource) iter.next();
				if (res != activeRes
						&& orgSet.containsResource((Resource) res)
						&& filterMgr.accepts(sandbox,res,
								null, owningEntity)) {
					if (nextRes == null)
						nextRes = res;
					else if (comparator.compare(res, nextRes) < 0)
						nextRes = res;
				}
			}
		}
		if (nextRes != null) {
			// The chosen resource becomes the active provider under its own field data provider
			// id.
			sandbox.setActiveProvider(nextRes.getFieldDataProviderId(), nextRes);
			return true;
		}
		return false;
	}

}

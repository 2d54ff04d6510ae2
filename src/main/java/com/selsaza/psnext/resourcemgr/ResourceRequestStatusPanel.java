package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.StatusPanel;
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

/**
 * Status panel for current resource request.  Includes filter and navigation actions that
 * operate on the resource request filter of a dockable component.
 */
public class ResourceRequestStatusPanel extends StatusPanel implements MessageListener {
	public static ResourceBundle bundle = ExtResourceBundle.getBundle("resourcemgr.ResourceRequestStatusPanel");

	private Sandbox sandbox;

	public ResourceRequestStatusPanel(Sandbox sandbox) {
		// The value starts as null, so the panel shows no request until a message sets one.
		super(bundle, "ResReqLabel");
		this.sandbox = sandbox;
		setValue(null);
	}

	@Override
	public void onMessage(Object source, int messageId) {
		switch (messageId) {
			// All three messages are answered the same way: the name of the current request is
			// shown, or a single space when there is none.
			case 40:
			case 42:
			case 110: {
				ResourceRequest current = sandbox.getResourceRequestList().rebuildList();
				setName(current != null ? current.getRequestName() : " ");
				break;
			}
		}
	}

	/**
	 * @return the label text of this panel.
	 */
	@Override
	public String getTitle() {
		return bundle.getString("Active_Resource_Request");
	}

	static class NameComparator implements Comparator {
		private boolean ascending;

		public NameComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(Object a, Object b) {
			ResourceRequest requestA = (ResourceRequest) a;
			ResourceRequest requestB = (ResourceRequest) b;

			int result = Util.compareStrings(requestA.getRequestName(), requestB.getRequestName());
			if (result == 0) {
				// Equal names are ordered by internal ID so that two requests never compare as
				// equal, which keeps the order total. Equal IDs also give -1.
				result = (requestA.getInternalId() - requestB.getInternalId()) > 0 ? 1 : -1;
			}

			// Negating the result gives descending order, which the previous action uses to step
			// backwards.
			return ascending ? result : -result;
		}
	}

	/**
	 * Compare the resource requests according to the specified comparator, and select the request after or before the current using
	 * the filter.
	 * @param sandbox mainline sandbox
	 * @param dock dock from which the filter is managed
	 * @param compare compares the next or the previous
	 * @param filterValue the filter value to use
	 */
	public static boolean selectFilteredRequest(
			Sandbox sandbox,
			DockableComponent dock,
			Comparator compare,
			long filterValue) {
		ActiveFilterManager filterManager = dock
				.getInstanceState().getFilterManager(20);
		ResourceRequest current = sandbox.getResourceRequestList().rebuildList();
		ResourceRequest possible = null;

		ExtIterator requests = sandbox.getResourceRequestList().iterator();

		// Search for the next one.
		if (current != null) {
			requests.reset();
			while (requests.hasNext()) {
				ResourceRequest next = (ResourceRequest) requests.next();
				// Instances are compared by identity, so the current request is never chosen
				// again.
				if (next == current) {
					continue;
				}
				if (!(filterManager.matches(sandbox, next, null, filterValue))) {
					continue;
				}

				// Only requests after the current one in comparator order are candidates, and the
				// nearest of them is kept.
				if (compare.compare(current, next) < 0) {
					if (possible == null) {
						possible = next;
					} else if (compare.compare(next, possible) < 0) {
						possible = next;
					}
				}
			}
		}

		// Search for the first visible one if none selected yet.
		if (possible == null) {
			requests.reset();
			while (requests.hasNext()) {
				ResourceRequest next = (ResourceRequest) requests.next();
				if (next == current) {
					continue;
				}
				if (!(filterManager.matches(sandbox, next, null, filterValue))) {
					continue;
				}

				if (possible == null) {
					possible = next;
				} else if (compare.compare(next, possible) < 0) {
					possible = next;
				}
			}
		}

		if (possible != null) {
			sandbox.getResourceRequestList().setCurrent(possible);
			return true;
		}

		// Returns false when no other request passes the filter, and the current request is left
		// unchanged.
		return false;
	}

	/**
	 * Action for setting the resource request filter.
	 */
	public static class SetFilterAction extends com.selsaza.psnext.projectplanner.SetFilterAction {
		/** Dock on whose behalf we do the work. */
		public DockableComponent component;

		public SetFilterAction(Sandbox sandbox, DockableComponent component, long filterValue) {
			super(sandbox,
				bundle, "SetResReqFilt", "SetResReqFiltTip",
				sandbox.getResourceRequestProvider(), ImageUtil.loadMenuIcon("resrequestfilter.png"), filterValue);
			this.component = component;
			setPrimaryText("tbactionSetResourceRequestFilter");
		}

		@Override
		public ActiveFilterDialog.Options getOptions() {
			return Client.getSettings().getFilterOptionsByKind(20);
		}

		/**
		 * Get the filter manager registered by component.
		 */
		@Override
		public ActiveFilterManager getFilterManager() {
			return component.getInstanceState().getFilterManager(20);
		}

		/**
		 * Inform the sandbox of a filter change.
		 */
		@Override
		public void notifyChanged() {
			// Message 167 announces a filter change to the sandbox, the same one FilterOffAction
			// sends.
			getSandbox().getMessageDispatcher().sendMessage(this, 167);
		}
	}

	/** Turn the filter off. */
	public static class FilterOffAction extends ExtAction {
		private Sandbox sandbox;
		private DockableComponent component;
		private long filterId;

		public FilterOffAction(Sandbox sandbox, DockableComponent component, long filterId) {
			super(bundle, "Resource_Request_Filter_Off", "Turn_resource_request_filter_off",
				new OverlappedIcon(
					ImageUtil.loadMenuIcon("resrequestfilter.png"), ImageUtil.loadMenuIcon("filteroff.png")));
			this.sandbox = sandbox;
			this.component = component;
			this.filterId = filterId;
			setPrimaryText("tbactionResourceFilterOff");
		}

		/** Turn off the filter. */
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// Clearing the filter list under key 20 removes every resource request filter of the
			// dock.
			component.getInstanceState().getFilterList(
				20).clear();
			sandbox.getMessageDispatcher().sendMessage(this, 167);
		}
	}

	/**
	 * Selects the previous resource request that passes the filter.
	 */
	public static class PreviousAction extends TimerExtAction {
		private Sandbox sandbox;

		private DockableComponent component;

		private long filterValue;

		public PreviousAction(
				Sandbox sandbox,
				DockableComponent component,
				FocusOwnerProvider provider,
				long filterValue) {
			super(bundle, "Previous_Request", "PrevReqTip", ImageUtil.loadMenuIcon("resrequestprev.png"), provider);
			this.sandbox = sandbox;
			this.component = component;
			this.filterValue = filterValue;
			setPrimaryText(null);
		}

		/** Select the previous request. */
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// Events already handled by the timer are ignored, so one action does not step twice.
			if (dispatch(actionEvent)) {
				return;
			}
			if (ResourceRequestStatusPanel.selectFilteredRequest(
				sandbox, component, new NameComparator(false), filterValue)) {
				// The change message is sent only when the selection actually moved.
				sandbox.getMessageDispatcher().sendMessage(this, 42);
			}
		}
	}

	/**
	 * Selects the next resource request that passes the filter.
	 */
	public static class NextAction extends TimerExtAction {
		private Sandbox sandbox;

		private DockableComponent component;

		private long filterValue;

		public NextAction(
				Sandbox sandbox,
				DockableComponent component,
				FocusOwnerProvider provider,
				long filterValue) {
			super(bundle, "Next_Request", "NextReqTip", ImageUtil.loadMenuIcon("resrequestnext.png"), provider);
			this.sandbox = sandbox;
			this.component = component;
			this.filterValue = filterValue;
			setPrimaryText(null);
		}

		/** Select the next request. */
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			if (dispatch(actionEvent)) {
				return;
			}
			if (ResourceRequestStatusPanel.selectFilteredRequest(
				sandbox, component, new NameComparator(true), filterValue)) {
				sandbox.getMessageDispatcher().sendMessage(this, 42);
			}
		}
	}
}

package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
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
 * Status panel that shows the name of the sandbox's selected resource and refreshes it when a
 * matching message arrives.
 */
public class ResourceStatusPanel extends StatusPanel implements MessageListener {

	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("resourcemgr.ResourceStatusPanel");

	
	private Sandbox sandbox;

	public ResourceStatusPanel(Sandbox sb) {
		super(resourceBundle, "ResLabel");
		sandbox = sb;
		setToolbarActionName("tbactionActiveResource");
	}
	
	@Override
	public void onMessage(Object o, int messageId) {
		switch (messageId) {
		// Messages 19, 106 and 110 all cause the shown name to be re-read from the resource list's
		// selection. Any other message id is ignored.
		case 19:
		case 106:
		case 110:
			LaborResource r = sandbox.getResourceList().getSelectedResource();
			// A single space rather than an empty string is shown when nothing is selected.
			setName(r != null ? r.getName() : " ");
			break;
		}
	}
	
	/* (Non-Javadoc)
     * @see com.selsaza.psnext.projectplanner.StatusPanel#getTitle()
     */
	@Override
	public String getTitle() {
		return resourceBundle.getString("Active_Resource");
	}

	/**
	 * Utility method to select the next/previous resource in a sandbox based on
	 * the provided comparator.  Only resources accepted by the active resource
	 * filter of the component are considered.
	 * 
	 * @param sb sandbox containing resources
	 * @param dc the DockableComponent with the active filter manager we should check
	 * @param comparator the comparator which defines the order in which to scan the resources
	 * @param asOf date passed to the filter check of each resource
	 * @return true if an adjacent resource was found and made the active resource
	 */
	public static boolean selectAdjacentResource(Sandbox sb, DockableComponent dc, Comparator comparator, long asOf) {
		// Filter manager index 6 selects the resource filters. SetFilterAction and FilterOffAction
		// use the same index, so these three places must change together.
		ActiveFilterManager afm = dc.getInstanceState().getActiveFilterManager(6);
		// Find the current resource and the adjacent resource
		LaborResource curResource = sb.getActiveResource();
		LaborResource adjResource = null;
		// A working copy (the Resources tab's rows) steps among the working copies, a published one
		// among the published.
		LaborResourceList list = curResource != null && !curResource.isPublished() ? sb.getWorkingResources() : sb.getResourceList();
		ExtIterator iter = list.getIterator();
		// With no active resource, the first pass is skipped and the wrap-around pass simply picks
		// the lowest accepted resource.
		if (curResource != null) {
			iter.reset();
			while (iter.hasNext()) {
				LaborResource r = (LaborResource)iter.next();
				// Make sure that the resource is not the current one and that the filter accepts it.
				if ((r != curResource) && (afm.accepts(sb, r,
											null, asOf)) &&
						(comparator.compare(curResource, r) < 0)) {					
					// If we don't have an adjacent resource or this object comes before the current candidate
					// then change our candidate.
					if ((adjResource == null) || (comparator.compare(r, adjResource) < 0)) {
						adjResource = r;
					}
				}
			}
		}
		
		// If we still haven't found a candidate then search the entire list, taking
		// the lowest one by the comparator that fits our constraints (wrap around).
		if (adjResource == null) {
			// Wrap-around: nothing ranks after the current resource, so the lowest accepted
			// resource other than the current one is taken. If the current resource is the only
			// one accepted, the result is false.
			iter.reset();
			while (iter.hasNext()) {
				LaborResource r = (LaborResource)iter.next();
				// Make sure that the resource is not the current one and that the filter accepts it.
				if ((r != curResource) && (afm.accepts(sb, r, null, asOf))) {
					if (adjResource == null) {
						adjResource = r;
					} else if (comparator.compare(r, adjResource) < 0) {
						adjResource = r;
					}
				}
			}
			
		}
		// Selection goes through setActiveObject using the resource's own provider id. The caller
		// is responsible for dispatching the change message.
		if (adjResource != null) {			
			sb.setCurrentObject(adjResource.getFieldDataProviderId(), adjResource);
			return true;
		}
		return false;
	}
	

	/**
	 * Orders resources by sort name, then by internal id. Descending order is the exact negation,
	 * which is how "previous" reuses the "next" search.
	 */
	static class LastNameComparator implements Comparator  {

		/** Used by LastNameComparator.compare */
		private boolean ascending;
		
		/** 
		 * Constructor for LastNameComparator
		 * @param ascending true to sort in ascending order
		 */
		public LastNameComparator(boolean ascending) {
			this.ascending = ascending;
		}
		
		/*
		 * Compare two resources by last name, then by internal id.
		 * 
		 * @param o0 first object to be compared
		 * @param o1 second object to be compared
		 * @throws ClassCastException if o0 or o1 is not LaborResource
		 * @return negative or positive number depending on the order of the resources
		 */
		@Override
		public int compare(Object o0, Object o1) {
			LaborResource ro0 = (LaborResource)o0;
			LaborResource ro1 = (LaborResource)o1;
			
			int result = Util.compareNames(ro0.getSortName(), ro1.getSortName());
			
			// Equal names never yield 0, so distinct resources always order strictly. With ids 5
			// and 9, the result is -1. The difference is only tested for sign, and equal ids also
			// yield -1.
			if (result == 0) {
				// Names are equal, compare by internal id
				result = (ro0.getInternalId() - ro1.getInternalId()) > 0 ? 1 : -1;
			}
			// Check if we should sort in ascending or descending order
			return (ascending ? result : -result);
		}
	}	
	
	
	/**
	 * Resource variant of the filter action. It reads and edits filter slot 6 of the owning
	 * component.
	 */
	public static class SetFilterAction extends com.selsaza.psnext.projectplanner.SetFilterAction {

		public SetFilterAction(Sandbox sb, DockableComponent dc, long asOfDate) {
			super(sb, resourceBundle, "SetResFilt", 
					"SetResFiltTip", sb.getResourceFieldListProvider(), ImageUtil.loadMenuIcon("resfilter.png"), asOfDate);
			owner = dc;
			setPrimaryText("tbactionSetResourceFilter");
		}

		@Override
		public ActiveFilterDialog.Options getOptions() {
			return Client.getPreferences().getFilterOptionsByKind(6);
		}

		@Override
		public ActiveFilterManager getFilterManager() {
			return owner.getInstanceState().getActiveFilterManager(6);
		}

		@Override
		public void notifyChanged() {
			// Message 165 announces the filter change. FilterOffAction sends the same id.
			getSandbox().getMessageDispatcher().dispatch(this, 165);
		}
		public DockableComponent owner;
	}

	public static class FilterOffAction extends ExtAction {
		
		public FilterOffAction(Sandbox sb, DockableComponent dc, long date) {
			super(resourceBundle, "Resource_Filter_Off","Turn_resource_filter_off", 
					new OverlappedIcon(ImageUtil.loadMenuIcon("resfilter.png"), ImageUtil.loadMenuIcon("filteroff.png")));
			sandbox = sb;
			owner = dc;
			asOf = date;
			setPrimaryText("tbactionResourceFilterOff1");
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Clearing the active filters for slot 6 turns the resource filter off. Listeners
			// learn of it only through the dispatch that follows.
			owner.getInstanceState().getActiveFilters(6).clear();
			sandbox.getMessageDispatcher().dispatch(this, 165);
		}
		private Sandbox sandbox;
		private DockableComponent owner;
		private long asOf;
		
	}

	/**
	 * Steps to the previous resource. A descending comparator makes the search for the "next" one
	 * yield the one before.
	 */
	public static class PreviousAction extends StatusPanel.TimerExtAction {
		
		public PreviousAction(
				Sandbox sb, DockableComponent dc, FocusOwnerProvider fop, long date) {
			super(resourceBundle, "Previous_Resource", "PrevResTip", ImageUtil.loadMenuIcon("resprev.png"), fop);
			sandbox = sb;
			owner = dc;
			asOf = date;
			setPrimaryText("tbactionPreviousResource");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Repeated timer events are ignored. Message 106 is sent only when the selection
			// actually moved, and ResourceStatusPanel then refreshes its name from it.
			if (!dispatch(e) && selectAdjacentResource(sandbox, owner, new LastNameComparator(false), asOf)) {
				sandbox.getMessageDispatcher().dispatch(this, 106);
			}
		}
		private Sandbox sandbox;
		private DockableComponent owner;
		private long asOf;
	}

	public static class NextAction extends StatusPanel.TimerExtAction {
		
		public NextAction(
				Sandbox sb, DockableComponent dc, FocusOwnerProvider fop, long date) {
			super(resourceBundle, "Next_Resource", "NextResTip", ImageUtil.loadMenuIcon("resnext.png"), fop);
			sandbox = sb;
			owner = dc;
			asOf = date;
			setPrimaryText("tbactionNextResource");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Same as PreviousAction, but ascending, so it moves to the following resource by last
			// name.
			if (!dispatch(e) && selectAdjacentResource(sandbox, owner, new LastNameComparator(true), asOf)) {
				sandbox.getMessageDispatcher().dispatch(this, 106);
			}
		}
		private Sandbox sandbox;
		private DockableComponent owner;
		private long asOf;
	}

}

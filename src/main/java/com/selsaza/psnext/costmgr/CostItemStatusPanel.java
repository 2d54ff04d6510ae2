/*
 * Status panel that shows the name of the sandbox's current cost, along with static helpers and
 * actions for moving between costs and for setting or clearing the cost filter of kind 11.
 * Previous and Next step through the costs in description order via selectAdjacentCost, wrapping
 * round at either end, and announce the new selection with message 108. onMessage answers 17, 108
 * and 110 by reading the sandbox's current cost again. The two filter actions change the view's
 * filters and then dispatch message 166.
 */
package com.selsaza.psnext.costmgr;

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

public class CostItemStatusPanel extends StatusPanel implements MessageListener{

    public static ResourceBundle bundle = ExtResourceBundle.load("costmgr.CostItemStatusPanel");

    private Sandbox sandbox;


    public CostItemStatusPanel(Sandbox sandbox){
        super(bundle, "CostLabel");
        this.sandbox = sandbox;
        // The panel starts with no value until the first message arrives.
        setValue(null);
    }

    @Override
    public void onMessage(Object sender, int message){
        switch(message){
        case 17:
        case 108:
        case 110:
            Cost selection = sandbox.getCurrentCost();
            // With no current cost, the name becomes a single space.
            setName(selection != null ? selection.getDisplayName() : " ");
            break;
        default:
            break;
        }
    }

    @Override
    public String getTitle(){
        return bundle.getString("Active_CostItem");
    }

    // Static helper methods
    public static boolean selectAdjacentCost(Sandbox sandbox, DockableComponent view, Comparator comparator, long editDate){
        // Only costs that the view's filter manager of kind 11 accepts at editDate are candidates.
        ActiveFilterManager manager = view.getInstanceState().getFilterManager(11);
        Cost oldCost = sandbox.getCurrentCost();
        Cost newCost = null;
        // A draft (the Cost Items tab's rows) steps among the drafts, a published cost among the
        // published.
        CostList costs = oldCost != null && oldCost.isDraft() ? sandbox.getWorkingCosts() : sandbox.getPublishedCosts();
        // rebuildList gives a fresh iterator over the chosen list, and each pass below rewinds it.
        ExtIterator costList = costs.rebuildList();
        // First pass: among the candidates the comparator places after the old cost, keep the one
        // it places first, which is the next cost in order. With descriptions A, B and C and an
        // ascending comparator, B leads to C.
        if(oldCost != null){
            costList.rewind();
            while(costList.hasNext()){
                Cost cost = (Cost)costList.next();
                if(cost == oldCost)
                    continue;
                if(!manager.accepts(sandbox, cost, null, editDate))
                    continue;
                if(comparator.compare(oldCost, cost) < 0){
                    if(newCost == null)
                        newCost = cost;
                    else if(comparator.compare(cost, newCost) < 0)
                        newCost = cost;
                }
            }
        }// if
        // When there is no successor (the old cost is last, or there is no current cost), the
        // second pass takes the first candidate overall, so C wraps round to A. The old cost
        // itself is never picked, so a list holding only that cost returns false.
        if(newCost == null){
            costList.rewind();
            while(costList.hasNext()){
                Cost cost = (Cost)costList.next();
                if(cost == oldCost)
                    continue;
                if(!manager.accepts(sandbox, cost, null, editDate))
                    continue;
                if(newCost == null)
                    newCost = cost;
                else if(comparator.compare(cost, newCost) < 0)
                    newCost = cost;
            }
        }
        if(newCost != null){
            // Selection uses the cost's own field-data-provider ID. Announcing the change is left
            // to the caller, as PreviousAction and NextAction do with message 108.
            sandbox.setCurrent(newCost.getFieldDataProviderId(), newCost);
            return true;
        }
        // Did not find a matching cost item.
        return false;
    }

    // Action
    public static class SetFilterAction extends com.selsaza.psnext.projectplanner.SetFilterAction{

        public DockableComponent view;

        public SetFilterAction(Sandbox sandbox, DockableComponent view, long asOfDate){
            super(sandbox, bundle, "SetCostItemFilt", "SetCostItemFiltTip", sandbox.getCostFieldListProvider(), ImageUtil.loadMenuIcon("cstfilter.png"), asOfDate);
            this.view = view;
        }

        @Override
        public ActiveFilterDialog.Options getOptions(){
            // The options and the filter manager both use kind 11, the kind the grid model filters
            // with.
            return Client.getUserPreferences().getFilterOptionsByKind(11);
        }

        @Override
        public ActiveFilterManager getFilterManager(){
            return view.getInstanceState().getFilterManager(11);
        }

        @Override
        public void notifyChanged(){
            // Message 166 tells listeners that the cost filter changed.
            getSandbox().getDispatcher().dispatch(this, 166);
        }

    }

    // Action
    public static class FilterOffAction extends ExtAction{

        private Sandbox sandbox;
        private DockableComponent view;
        private long asOfDate;

        public FilterOffAction(Sandbox sandbox, DockableComponent view, long asOfDate){
            super(bundle, "CostItem_Filter_Off", "Turn_costitem_filter_off", new OverlappedIcon(ImageUtil.loadMenuIcon("cstfilter.png"), ImageUtil.loadMenuIcon("filteroff.png")));
            this.sandbox = sandbox;
            this.view = view;
            this.asOfDate = asOfDate;
        }

        @Override
        public void actionPerformed(ActionEvent e){
            // Clearing the kind-11 filter list turns the filter off, followed by the same message
            // 166 that SetFilterAction sends.
            view.getInstanceState().getFilters(11).clear();
            sandbox.getDispatcher().dispatch(this, 166);
        }

    }

    public static class PreviousAction extends TimerExtAction{

        private Sandbox sandbox;
        private DockableComponent view;
        private long asOfDate;

        public PreviousAction(Sandbox sandbox, DockableComponent view, FocusOwnerProvider focusOwner, long asOfDate){
            super(bundle, "Previous_CostItem", "PrevCostItemTip", ImageUtil.loadMenuIcon("costprev.png"), focusOwner);
            this.sandbox = sandbox;
            this.view = view;
            this.asOfDate = asOfDate;
        }

        @Override
        public void actionPerformed(ActionEvent e){
            // When dispatch(e) reports the event handled, no cost is selected here.
            if(dispatch(e))
                return;
            // A descending comparator makes selectAdjacentCost's successor the previous
            // description, wrapping from first to last. For example, with A, B and C, current A
            // moves to C.
            if(selectAdjacentCost(sandbox, view, new DescriptionComparator(false), asOfDate))
                sandbox.getDispatcher().dispatch(this, 108);
        }

    }

    public static class NextAction extends TimerExtAction{

        private Sandbox sandbox;
        private DockableComponent view;
        private long asOfDate;

        public NextAction(Sandbox sandbox, DockableComponent view, FocusOwnerProvider focusOwner, long asOfDate){
            super(bundle, "Next_CostItem", "NextCostItemTip", ImageUtil.loadMenuIcon("costnext.png"), focusOwner);
            this.sandbox = sandbox;
            this.view = view;
            this.asOfDate = asOfDate;
        }

        @Override
        public void actionPerformed(ActionEvent e){
            if(dispatch(e))
                return;
            // The ascending comparator moves to the following description and wraps from the last
            // back to the first.
            if(selectAdjacentCost(sandbox, view, new DescriptionComparator(true), asOfDate))
                sandbox.getDispatcher().dispatch(this, 108);
        }

    }

    static class DescriptionComparator implements Comparator{

        private boolean ascending;

        public DescriptionComparator(boolean ascending){
            this.ascending = ascending;
        }

        @Override
        public int compare(Object o1, Object o2){
            Cost c1 = (Cost)o1;
            Cost c2 = (Cost)o2;
            int result = Util.compareStrings(c1.getDescription(), c2.getDescription());
            // Equal descriptions fall back to internal ID. The result is never 0, so two different
            // costs always stay apart in the ordering.
            if(result == 0)
                result = (c1.getInternalId() - c2.getInternalId() > 0) ? 1 : -1;
            // Descending order flips the sign of the ascending result, ties included.
            return ascending ? result : -result;
        }

    }

}

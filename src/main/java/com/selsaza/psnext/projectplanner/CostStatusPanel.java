/*
 * Shows and changes the active cost item. The panel relabels itself with the active cost's
 * description on three message ids, and its nested actions step to the previous or next cost by
 * description, set the cost filter, or turn it off. Stepping goes through findAdjacentCost, which
 * filters the cost manager's list by the projects' performing organizations and the component's
 * filter manager of kind 11, makes the chosen cost active, and lets the action broadcast id 108,
 * one of the ids the panel listens to. The filter actions broadcast id 166.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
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

public class CostStatusPanel extends StatusPanel implements MessageListener {

  public static ResourceBundle messages =
    ExtResourceBundle.forBaseName("projectplanner.CostStatusPanel");

  private Sandbox sandbox;

  public CostStatusPanel(Sandbox sandbox) {
    super(messages, "CostItemLbl");
    this.sandbox = sandbox;

    // set primary text tag
    setToolbarActionName("tbactionActiveCostItem");
  }//constructor

  // MessageListener

  @Override
  public void onMessage(Object source, int messageId) {
    switch (messageId) {
      case 17 :
      case 108 :
      case 110 :
        // Messages 17, 108 and 110 all lead to the same refresh; with no active cost the name
        // becomes a single space.
        Cost item = sandbox.getCostManager().getActiveCost();
        setName(item != null ? item.getDescription() : " ");
        break;
    }
  }//onMessage

  @Override
  public String getTitle() {
    return messages.getString("Active_Cost");
  }

  /**
   * Picks the cost that follows the active one under the comparator and makes it the sandbox's
   * active object, returning false when no other cost passes the filters. Candidates exclude the
   * active cost, must be contained in the organizations built from the context projects and must
   * match the filter manager. Example with descriptions A, B, C and an increasing comparator:
   * active B yields C; active C finds nothing after it, so the second pass wraps to A.
   */
  public static boolean findAdjacentCost(Sandbox sandbox,
                                         DockableComponent canvasView,
                                         Comparator comparator,
                                         long filterContextId)
  {
    ActiveFilterManager factory = canvasView.getInstanceState().getFilterManager(11);
    Cost activeItem = sandbox.getCostManager().getActiveCost();
    Cost nextItem = null;
    ExtIterator iter0 = sandbox.getCostManager().rebuildList();
    PerformingOrgs performingOrgs = PerformingOrgs.collectProjectOrgs(sandbox.getContextProjects(filterContextId));
    // XXX if active item was deleted?
    if (activeItem != null) {
      iter0.reset();
      while (iter0.hasNext()) {
        Cost item = (Cost) iter0.next();
        // The first pass keeps the smallest candidate that compares strictly after the active
        // cost.
        if (item != activeItem &&
            performingOrgs.containsResource((Resource) item) &&
            factory.matches(sandbox, item, null, filterContextId)) {
          if (comparator.compare(activeItem, item) < 0) {
            if (nextItem == null)
              nextItem = item;
            else if (comparator.compare(item, nextItem) < 0)
              nextItem = item;
          }
        }
      }// for
    }// if-- there is an active item

    // Reached with no active cost or when the active cost is last in order; it takes the smallest
    // candidate overall, which wraps the step around.
    if (nextItem == null) {
      iter0.reset();
      while (iter0.hasNext()) {
        Cost item = (Cost) iter0.next();
        if (item != activeItem &&
            performingOrgs.containsResource((Resource) item) &&
            factory.matches(sandbox, item, null, filterContextId)) {
          if (nextItem == null)
            nextItem = item;
          else if (comparator.compare(item, nextItem) < 0)
            nextItem = item;
        }
      }// for
    }// if--looking for first item

    if (nextItem != null) {
      sandbox.setActiveObject(nextItem.getFieldDataProviderId(),
                           nextItem);
      return true;
    }
    return false;
  }// findAdjacentCost

  /**
   * Orders costs by description, with equal descriptions ordered by internal id, so ids 5 and 3
   * compare as 1. With increasing false every result is negated, which turns findAdjacentCost into
   * a step to the previous description.
   */
  static class DescriptionComparator implements Comparator {

    private boolean increasing;

    public DescriptionComparator(boolean increasing) {
      this.increasing = increasing;
    }

    @Override
    public int compare(Object obj0, Object obj1) {
      Cost item0 = (Cost) obj0;
      Cost item1 = (Cost) obj1;
      int rel = Util.compareStrings(item0.getDescription(),
                     item1.getDescription());
      if (rel == 0) {
        rel = item0.getInternalId() - item1.getInternalId() > 0 ? 1 : -1;
      }
      return increasing ? rel : -rel;
    }
  }// inner class DescriptionComparator

  public static class SetFilterAction extends com.selsaza.psnext.projectplanner.SetFilterAction {

    public DockableComponent component;

    public SetFilterAction(Sandbox sandbox, DockableComponent component, long filterContextId) {
      super(sandbox, messages, "SetCostFilt", "SetCostFiltTip", sandbox.getCostFieldListProvider(),
          ImageUtil.loadMenuIcon("cstfilter.png"), filterContextId);
      this.component = component;

      // set primary text tag
      setPrimaryText("tbactionSetCostItemFilter");
    }

    @Override
    public ActiveFilterDialog.Options getOptions() {
      return Client.getUserOptions().getFilterOptionsByKind(11);
    }

    @Override
    public ActiveFilterManager getFilterManager() {
      // The filter manager is fetched from the component's instance state on every call.
      return component.getInstanceState().getFilterManager(11);
    }

    @Override
    public void notifyChanged() {
      // Listeners receive id 166 with this action as the source.
      getSandbox().getEventManager().broadcast(this, 166);
    }
  }// class

  public static class FilterOffAction extends ExtAction {

    private Sandbox sandbox;

    private DockableComponent component;

    private long itemId;


    public FilterOffAction(Sandbox sandbox,
                              DockableComponent component,
                              long itemId) {
      super(messages, "Cost_Filter_Off","Turn_cost_filter_off",
        new OverlappedIcon(ImageUtil.loadMenuIcon("cstfilter.png"),
                           ImageUtil.loadMenuIcon("filteroff.png")));
      this.sandbox = sandbox;
      this.component = component;
      this.itemId = itemId;

      // set primary text tag
      setPrimaryText("tbactionCostFilterOff");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Clearing the component's kind-11 filter list and broadcasting 166 matches the notification
      // SetFilterAction sends, so the same listeners react to both.
      component.getInstanceState().getFilters(11).clear();
      Sandbox sandbox = (Sandbox) this.sandbox;
      sandbox.getEventManager().broadcast(this, 166);
    }
  }// class FilterOffAction

  public static class PreviousAction extends TimerExtAction {

    private Sandbox sandbox;

    private DockableComponent component;

    private long filterContextId;


    public PreviousAction(Sandbox sandbox,
                                DockableComponent component,
                                FocusOwnerProvider ownerProvider,
                                long filterContextId) {
      super(messages, "Previous_Cost_Item","PrevCostItemTip",
        ImageUtil.loadMenuIcon("costprev.png"), ownerProvider);

      this.sandbox = sandbox;
      this.component = component;
      this.filterContextId = filterContextId;
      // set primary text tag
      setPrimaryText("tbactionPreviousCostItem");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The step runs only when dispatch reports the event was not handled, and 108 is broadcast
      // only when a cost was made active.
      if (!dispatch(e)) {
        // With descriptions A, B, C and B active, the decreasing comparator puts A after B, so A
        // becomes active; from A nothing follows, so it wraps to C.
        boolean changed = findAdjacentCost(sandbox,
                                           component,
                                           new DescriptionComparator(false),
                                           filterContextId);
      if (changed) {
        sandbox.getEventManager().broadcast(this,
                             108);
        }
      }
    }
  }// class PreviousAction

  public static class NextAction extends TimerExtAction {

    private Sandbox sandbox;

    private DockableComponent component;

    private long filterContextId;


    public NextAction(Sandbox sandbox,
                                DockableComponent component,
                                FocusOwnerProvider ownerProvider,
                                long filterContextId) {
      super(messages, "Next_Cost_Item","NextCotItemTip",
        ImageUtil.loadMenuIcon("costnext.png"), ownerProvider);

      this.sandbox = sandbox;
      this.component = component;
      this.filterContextId = filterContextId;
      // set primary text tag
      setPrimaryText("tbactionNextCostItem");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Same as the previous action but in increasing order, so from C it wraps to A.
      if (!dispatch(e)) {
        boolean changed =  findAdjacentCost(sandbox,
                                            component,
                                            new DescriptionComparator(true),
                                            filterContextId);
        if (changed)
          sandbox.getEventManager().broadcast(this,
                               108);
      }
    }
  }// class
}

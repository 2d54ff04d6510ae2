/*
 * Builds the approval toolbar. ToolBarMap creates its items under fixed negative ids, populate
 * lays them out from the preference, and the constructor gathers their actions into a list that
 * listens only while the toolbar is added. The date range is also kept in static fields shared by
 * every instance: initFocusPainting writes it and the next ToolBarMap built with a date range
 * reads it back. Methods that touch the date component need a toolbar built with hasDateRange,
 * since otherwise that component is null.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.DualTrackingDateComp;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionProvider;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.ToolBarPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;

/**
 * ApprovalToolBar is the toolbar of the ProjectPlanner in Approval Mode. 
 */
public class ApprovalToolBar extends ExtJToolBar {

  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.ApprovalToolBar");
  
  /**
   * Start and end of the last stored date range in milliseconds; -1 means none has been stored
   * yet. Being static, they carry over from one toolbar to the next.
   */
  public static long rangeStart = -1;
  public static long rangeEnd = -1;

  /**
   * The eight item ids run consecutively from -200 to -193, so they do not collide with each
   * other.
   */
  public static final Integer DATE_RANGE_ID = new Integer(-200);
  public static final Integer APPLY_ACTUALS_ID = new Integer(-199);
  public static final Integer APPLY_REMAINING_ID = new Integer(-198);
  public static final Integer APPLY_BOTH_ID = new Integer(-197);
  public static final Integer APPLY_MAP_ID = new Integer(-196);
  public static final Integer APPROVE_ID = new Integer(-195);
  public static final Integer REWORK_ID = new Integer(-194);
  public static final Integer SEARCH_ID = new Integer(-193);
  
  private ToolBarMap toolBarMap;

  /** Actions of the toolbar items */
  private ExtActionList actionList;

  /** Contains the items of the toolbar by id */
  public static class ToolBarMap extends MasterToolbarItemMap {

    /**
     * Stays null unless the map was built with hasDateRange.
     */
    private DualTrackingDateComp dateRangeComp = null;
    
    /**
     * @param sndbx Sandbox
     * @param hasDateRange true if the toolbar should contain a date range chooser and a Search button
     */
    public ToolBarMap(Sandbox sndbx, boolean hasDateRange) {
      super(sndbx);
      
      // The spacers and the separator are always put, so the preference can place them whether or
      // not there is a date range.
      put(ExtActionIDs.actionIdMinus99, new DynamicSpacer());
      put(ExtActionIDs.actionIdMinus96, new Separator());
      put(ExtActionIDs.actionIdMinus98, new FullSpacer());

      if (hasDateRange) {
        dateRangeComp = new DualTrackingDateComp(null, 0);
        dateRangeComp.setStartName("tbactionPlannerApprovalStartDate");
        dateRangeComp.setEndName("tbactionPlannerApprovalEndDate");
        dateRangeComp.setLockLabel("tbactionPlannerApprovalLockUnlockDateRange");
        // Both values must be non-negative; if either is still -1, the range is reset to today
        // instead.
        if (rangeStart >= 0 && rangeEnd >= 0) { // restore setting from previous visit
          PlainDate start = new PlainDate(sndbx.getCalendar(), rangeStart);
          PlainDate end = new PlainDate(sndbx.getCalendar(), rangeEnd);
          dateRangeComp.setDateRange(start, end);
        } else {
            dateRangeComp.resetToToday();
        }
        put(DATE_RANGE_ID, dateRangeComp);
        
        // Search is only available next to a date range, matching getToolBarIds, which lists it
        // only in that case.
        put(SEARCH_ID, new SearchAction());
      }
      put(APPLY_ACTUALS_ID, new ApplyActualsAction());
      put(APPLY_REMAINING_ID, new ApplyRemainingAction());
      put(APPLY_BOTH_ID, new ApplyBothAction());
      put(APPLY_MAP_ID, new ApplyMapAction());
      put(APPROVE_ID, new ApproveAction());
      put(REWORK_ID, new ReworkAction());
      
    }

    public DualTrackingDateComp getDateRangeComp() {
      return dateRangeComp;
    }

  }

  
  /**
   * @param sandbox Sandbox
   * @param pref ToolBarPreference
   * @param hasDateRange whether this toolbar should have a date range panel, a Search button, etc.
   */
  public ApprovalToolBar(Sandbox sandbox, ToolBarPreference pref, boolean hasDateRange){

    // Create the layout
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    // Create the action list and the map of components 
    actionList = new ExtActionList();
    // The map must be filled before populate, which lays out the items named by the preference.
    toolBarMap = new ToolBarMap(sandbox, hasDateRange);
    populate(toolBarMap, pref, true);
    
    // Populate actionList
    ExtIterator itr = pref.itemIterator();
    // Only the items the preference names are collected. A key missing from the map gives null,
    // which fails both instanceof checks and is skipped, as is any item that is neither an action
    // nor an action provider.
    for (itr.reset(); itr.hasNext(); ) {
      Object key = itr.next();
      Object val = toolBarMap.get(key);
      if (val instanceof ExtAction)
        actionList.addAction((ExtAction) val);
      else if (val instanceof ExtActionProvider)
        actionList.addAction(((ExtActionProvider) val).getExtAction());
      
    }
  }

  /**************************************************************************
   * Overridden methods
   *************************************************************************/

  @Override
  public void addNotify() {
    super.addNotify();
    // Listening starts when the toolbar joins a displayable hierarchy and stops in removeNotify,
    // so the two calls stay paired.
    actionList.startListening();
  }
  
  @Override
  public void removeNotify() {
    super.removeNotify();
    actionList.stopListening();
  }

  /**************************************************************************
   * Public interface
   *************************************************************************/

  public void addActionListener(Object key, ExtActionListener l) {
    // For complex components, only date range chooser is supported at this point
    Object item = toolBarMap.get(key);
    // Items that are neither an ExtAction nor a DualTrackingDateComp, and unknown keys, are
    // ignored without error.
    if (item instanceof ExtAction)
      ((ExtAction) item).addListener(l);
    else if (item instanceof DualTrackingDateComp)
      ((DualTrackingDateComp) item).addListener(l);
  }

  /**
   * Mirrors addActionListener: it handles the same two item kinds and silently ignores anything
   * else.
   */
  public void removeActionListener(Object key, ExtActionListener l) {
    Object item = toolBarMap.get(key);
    if (item instanceof ExtAction)
      ((ExtAction) item).removeListener(l);
    else if (item instanceof DualTrackingDateComp)
      ((DualTrackingDateComp) item).removeListener(l);
  }
  
  /**
   * Sets the date range of the date range component from the given date
   * to a copy of its current start date.
   * @param dateRange
   */
  public void setDateRange(PlainDate dateRange) {
    // Requires a date component; the start date is cloned before setDateRange is called on the
    // same component.
    PlainDate start = (PlainDate)toolBarMap.getDateRangeComp().getStartDate().clone();
    toolBarMap.getDateRangeComp().setDateRange(dateRange, start);
  }

  /**
   * Stores the current date range and returns it as a slot.
   */
  public Slot initFocusPainting() {
    // The range is saved to the static fields before the Slot is built, so a ToolBarMap built
    // later restores this same range.
    rangeStart = toolBarMap.getDateRangeComp().getStartDate().getMillis();
    rangeEnd = toolBarMap.getDateRangeComp().getEndDate().getMillis();
    return new Slot(rangeStart, rangeEnd);
  }
  
  /**
   * Refreshes the start date and end date of the date range.
   */
  public void refreshDateRange() {
    // The null check lets this be called on toolbars built without a date range, where it does
    // nothing.
    if (toolBarMap.getDateRangeComp() != null)
      toolBarMap.getDateRangeComp().applyTrackingDates();
  }
  
  /**
   * @param hasDateRange whether this toolbar should have a date range panel, a Search button, etc.
   * @return ids of the toolbar items
   */
  public static List getToolBarIds(boolean hasDateRange) {
    // With hasDateRange the list holds nine ids: the date range, the separator, the six actions
    // and Search last. Without it, only the six actions remain. The spacers are in the map but
    // never listed here.
    List l = new ArrayList();
    if (hasDateRange) {
      l.add(DATE_RANGE_ID);
      l.add(ExtActionIDs.actionIdMinus96); // Separator
    }
    l.add(APPLY_ACTUALS_ID);
    l.add(APPLY_REMAINING_ID);
    l.add(APPLY_BOTH_ID);
    l.add(APPLY_MAP_ID);
    l.add(APPROVE_ID);
    l.add(REWORK_ID);
    if (hasDateRange) {
      l.add(SEARCH_ID);
    }
    return l;
  }
  
  /**************************************************************************
   * Actions that populate this ToolBar
   *************************************************************************/
  
  static class ApplyActualsAction extends ExtAction {
    /**
     * Each action passes the shared bundle, two key strings and an icon loaded by file name, then
     * sets a resource key, keep-focus and a primary text name in the same pattern.
     */
    public ApplyActualsAction() {
      super(bundle, "Apply", "Apply_inputs", ImageUtil.loadMenuIcon("applyactuals.png"));
      setResourceKey("Apply");
      setKeepFocus(true);
      setPrimaryText("tbactionPlannerApprovalApplyActuals");
    }
  }
  
  static class ApplyRemainingAction extends ExtAction {
    public ApplyRemainingAction() {
      super(bundle, "Apply_rem", "Apply_rem_inputs", ImageUtil.loadMenuIcon("applyremaining.png"));
      setResourceKey("ApplyRemaining");
      setKeepFocus(true);
      setPrimaryText("tbactionPlannerApprovalApplyRemaining");
    }
  }
  
  static class ApplyBothAction extends ExtAction {
    public ApplyBothAction() {
      super(bundle, "Apply_both", "Apply_both_inputs", ImageUtil.loadMenuIcon("applyboth.png"));
      setResourceKey("ApplyBoth");
      setKeepFocus(true);
      setPrimaryText("tbactionPlannerApprovalApplyBoth");
    }
  }

  static class ApplyMapAction extends ExtAction {
    public ApplyMapAction() {
      super(bundle, "ApplyMapBtn", "ApplyMapDesc", ImageUtil.loadMenuIcon("applymap.png"));
      setResourceKey("ApplyMap");
      setKeepFocus(true);
      setPrimaryText("tbactionPlannerApprovalApplyMap");
    }
  }
  
  static class ApproveAction extends ExtAction {
    public ApproveAction() {
      super(bundle, "Approve", "Approve_inputs", ImageUtil.loadMenuIcon("approve.png"));
      setResourceKey("Approve");
      setKeepFocus(true);
      setPrimaryText("tbactionPlannerApprovalApprove");
    }
  }
  
  /**
   * The rework action follows the same pattern, with its own keys and the rednot.png icon.
   */
  static class ReworkAction extends ExtAction {
    public ReworkAction() {
      super(bundle, "Rework", "Rework_inputs", ImageUtil.loadMenuIcon("rednot.png"));
      setResourceKey("Rework");
      setKeepFocus(true);
      setPrimaryText("tbactionPlannerApprovalRework");
    }
  }
  
  /**
   * Only created when the map has a date range, and listed last by getToolBarIds.
   */
  static class SearchAction extends ExtAction {
    public SearchAction() {
      super(bundle, "SearchBtn", "SearchDesc", ImageUtil.loadMenuIcon("search.png"));
      setResourceKey("Search");
      setKeepFocus(true);
      setPrimaryText("tbactionPlannerApprovalSearch");
    }
  }
  
}

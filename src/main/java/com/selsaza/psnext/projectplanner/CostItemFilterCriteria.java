package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.Criteria;

/**
 * Decides which objects pass the cost-item filter: a Cost must belong to the performing
 * organizations and match the filter manager in the given context, while any other object is
 * accepted.
 */
public class CostItemFilterCriteria implements Criteria {
    
  private Sandbox sandbox;

  public ActiveFilterManager filterManager;
    
  private PerformingOrgs performingOrgs;

  private long contextId;

  public CostItemFilterCriteria(Sandbox sandbox,
                            ActiveFilterManager filterManager,
                            PerformingOrgs performingOrgs,
                            long contextId) {
    this.sandbox = sandbox;
    this.filterManager = filterManager;
    this.performingOrgs = performingOrgs;
    this.contextId = contextId;
  }

  @Override
  public boolean accepts(Object object) {
        
    if (object instanceof Cost) {
      Cost cost = (Cost) object;
      // Organization membership is checked first, so the filter manager is consulted only for
      // costs the organizations contain.
      return
        performingOrgs.containsResource((Resource) cost)
        && filterManager.matches(sandbox, cost, null, contextId);
    }
                
    return true;
  }
    
  /**
   * The copy shares the same sandbox, filter manager and organization set instead of copying them.
   */
  @Override
  public Object clone() {
    return new CostItemFilterCriteria(sandbox, filterManager, performingOrgs, contextId);
  }    
}

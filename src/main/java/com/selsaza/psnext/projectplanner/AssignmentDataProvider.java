/*
 * Read-only contract for the work, cost and span figures of an assignment. It covers total,
 * actual, remaining, overtime, baseline, deferred, planned and prorated values, plus access to
 * each resource by index. Most figure kinds come as a range amount taken between two long bounds,
 * a matching has-check, a total and a Slot span.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.util.Slot;

public interface AssignmentDataProvider {
  public double          getTotalWork();
  public FieldCostData   getTotalCost();
  public double          getActualWork(long start, long end);
  public FieldCostData   getActualCost( long start, long end);
  public boolean         hasActualWork(long start, long end);
  public Slot            getTotalSpan();
  public double          getActualTotalWork();

  public double          getRemainingWork(long start, long end);
  public boolean         hasRemainingWork(long start, long end);
  public Slot            getActualSpan();
  public double          getRemainingTotalWork();
  public FieldCostData   getRemainingTotalCost();

  public double          getOvertimeWork(long start, long end);
  public FieldCostData   getOvertimeCost(long start, long end);
  public boolean         hasOvertimeWork(long start, long end);
  public Slot            getRemainingSpan();
  
  
  /**
   * getResourceCount gives how many resources the index i methods below address; the boolean
   * actual selects between two cost variants.
   */
  public int             getResourceCount();
  public double          getWorkFor(int i);
  public FieldCostData   getCostFor(int i, boolean actual);
  public double          getWorkFor(int i, long start, long end);
  public FieldCostData   getCostFor(int i, long start, long end, boolean actual);
  public boolean         hasWorkFor(int i, long start, long end);
  public Slot            getSpanFor(int i);
  
    
  public double          getBaselineTotalWork();
  public FieldCostData   getBaselineTotalCost();
  public double          getBaselineWork(long start, long end);
  public FieldCostData   getBaselineCost( long start, long end);
  public boolean         hasBaselineWork(long start, long end);
  public Slot            getBaselineSpan();
  public double          getOvertimeTotalWork();
  /**
   * The hired flag selects a cost variant here and in getDeferredCost, alongside the unflagged
   * getTotalCost.
   */
  public FieldCostData   getTotalCost(boolean hired);

  public double          getDeferredWork(long start, long end);
  public FieldCostData   getDeferredCost(long start, long end, boolean hired);
  public boolean         hasDeferredWork(long start, long end);
  public Slot            getPlannedSpan();
  public double          getPlannedTotalWork();
  public FieldCostData   getPlannedTotalCost();

  /**
   * The prorated methods take two snapshot values instead of a start and end range.
   */
  public double          getProratedWork(long inSnapshot, long preSnapshot);
  public FieldCostData   getProratedCost(long inSnapshot,  long preSnapshot);
  public boolean         hasProratedWork(long inSnapshot,  long preSnapshot);
  public Slot            getOvertimeSpan();
  
}

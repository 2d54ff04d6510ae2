/*
 * Contract for a collection of absolute slots that can report total and ranged work and cost, test
 * a range for overlap, and be bound to a sandbox and a shared schedule list.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.SlotCollection;

public interface AbsoluteSlots extends SlotCollection, Cloner
{
    double getTotalWork();
    double getWorkBetween(long start,long end);

    FieldCostData getCost();
    FieldCostData getCostBetween(long start,long end);

    boolean overlaps2(long start,long end);

    boolean initialize(Sandbox sandbox, AbsoluteSlotWorkScheduleList ws);
}

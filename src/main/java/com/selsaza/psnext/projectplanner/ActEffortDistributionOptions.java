package com.selsaza.psnext.projectplanner;

/**
 * Options controlling how actual effort is distributed.
 */
public class ActEffortDistributionOptions {
    public boolean distributeActuals = true;
    public boolean distributeRemaining = true;
    public boolean distributeBaseline = false;
    public boolean distributeWork = true;
    public int distributionMode = 0;
    public boolean distributeCost = false;
    public boolean distributeOverAllocation = true;
}

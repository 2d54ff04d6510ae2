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
    /** the option applies to labor assignments */
    public boolean laborOption = true;
    /** the option applies to non-labor (cost item) assignments */
    public boolean nonLaborOption = true;
    /** the interval the effort is spread over (0: the assignment's own dates) */
    public int distributionInterval = 0;
    /** spread entered effort without asking */
    public boolean autoDistribute = false;
}

package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.util.Verify;

/**
 * Collects information about one assignment involved in a resource or job class assignment list.
 */
public class AsgnListData
{
    public Sandbox sandbox;
    public AsgnList list;
    public Object target;
    public Assignment assignment;
    public Assignment origAssignment;
    public long start;
    public long midpoint;
    public long finish;
    public int index = -1;
    public double usage;
    public double weight;
    public boolean valid = false;
    public int rank = 0;
    public double buffer = 0;
    public boolean dirty;
    public SynchronizeProjectsDialog.SyncPreference syncPreference;

    /**
     * Construct a assignment data object.
     *
     */
    public AsgnListData( Sandbox sandbox, AsgnList list, Object target,
                         Assignment assignment )
    {
        this.sandbox = sandbox;
        this.list = list;
        this.target = target;
        this.assignment = assignment;
        this.origAssignment = assignment;
        // A null assignment gets an empty range, start above finish, so it overlaps nothing until
        // real dates are set.
        this.start = ( assignment != null ) ?
                     assignment.getDates().getStart() : Long.MAX_VALUE;
        this.finish = ( assignment != null ) ?
                      assignment.getDates().getFinish() : -1;
        // The midpoint has to follow start and finish, since it is derived from both.
        updateMidpoint();
        // Job class items take a usage slot in the shared job class map at once; -1 asks for a new
        // slot.
        if ( target instanceof JobClassification )
            this.index = getCritChain().jobClassMap.addAssignmentUsage(
                             this, -1 );
        if ( this.assignment != null )
            initLoad();
        // Building the item is not a change, so it starts clean even after initLoad.
        this.dirty = false;
        syncPreference = sandbox.getUser().getSyncPreference();
    }
    public AsgnListData( AsgnListData original, Assignment assignment,
                         Assignment origAssignment, long start, long finish )
    {
        // copyFrom also takes a fresh usage slot when the original held one, so the two objects
        // never share an index.
        copyFrom( original );
        this.assignment = assignment;
        this.origAssignment = origAssignment;
        this.start = start;
        this.finish = finish;
        // The midpoint is recomputed because start and finish were replaced after the copy.
        updateMidpoint();
        syncPreference = Client.getUserOptions().getSyncPreference();
    }
    
    
    public CritChain getCritChain()
    {
        return list.critChain();
    }

    /**
     * Copy all data from another object.
     *
     */
    public void copyFrom( AsgnListData item )
    {
        this.sandbox = item.sandbox;
        this.list = item.list;
        this.target = item.target;
        this.assignment = item.assignment;
        this.origAssignment = item.origAssignment;
        this.start = item.start;
        this.finish = item.finish;
        this.midpoint = item.midpoint;
        this.index = item.index;
        this.usage = item.usage;
        this.weight = item.weight;
        this.valid = item.valid;
        this.rank = item.rank;
        this.buffer = item.buffer;
        this.dirty = item.dirty;
        // A copy must not share the original's slot, so a held index is passed to
        // addAssignmentUsage to get a slot of its own.
        if ( index >= 0 )
            this.index = getCritChain().jobClassMap.addAssignmentUsage(
                         this, this.index );
    }
    /**
     * Update the midpoint after the start or finish has changed.
     *
     */
    public void updateMidpoint()
    {
        // Halving each end before adding keeps the sum from overflowing a long; for example start
        // 10 and finish 13 give 5 + 6.5 + 0.5 = 12.
        this.midpoint = (long)( start / 2.0 + finish / 2.0 + 0.5 );
    }

    /**
     * Assign a list.
     *
     */
    public void setList( AsgnList list )
    {
        this.list = list;
    }

    /**
     * Release index.
     *
     */
    public void releaseIndex()
    {
        // A negative index means no slot is held, so only a held slot is given back to the map.
        if ( index >= 0 )
        {
            getCritChain().jobClassMap.removeUsage( index );
        }
        index = -1;
    }

    /**
     * Return true if assigned.
     *
     */
    public boolean isAssigned()
    {
        return assignment != null;
    }

    /**
     * Allocate the maximum slot from the resource or job class during
     * the given time, taking other assigned usage into consideration.
     *
     * @param cutoff   Cutoff time of another split assignment, or <code>null</code>
     * @param start    Inclusive start
     * @param finish   Inclusive finish
     * @param backward true when the resource availability is scaled by the factor
     * @param minimum  the availability factor (the share of normal availability) used when scaled
     */
    public void allocateResource( AsgnListData cutoff, long start, long finish, boolean backward, double minimum )
    {
        // Job class load is kept in the map, so usage only carries a value for a plain resource.
        usage = 0;
        if ( target instanceof JobClassification )
        {
            JobClassification jobClass = ( JobClassification )target;
            CCJobClassMap jobClassMap = getCritChain().jobClassMap;
            int index = getIndex();
            int cutoffIndex = ( cutoff != null ) ? cutoff.getIndex() : -1;
            // Both slots are finalized before new usage is added, so the added usage starts from
            // settled figures.
            jobClassMap.finalizeUsage( index );
            jobClassMap.finalizeUsage( cutoffIndex );
            jobClassMap.addUsage( jobClass, index, cutoffIndex,
                                  start, finish, backward, minimum );
        }
        else
        {
            Verify.check( target instanceof Resource );
            usage = CritChain.minResourceSlot( ( Resource )target,
                    start, finish, backward, minimum );
        }
    }

    /**
     * Put this item's own assignment load back on the slot just allocated: allocateResource
     * finalizes (resets) the usage of the job class slots it touches, so the load of the
     * assignment is added again; for a plain resource the weight is its assignment's peak rate.
     */
    public void applyAllocation()
    {
        if ( target instanceof JobClassification )
        {
            getCritChain().jobClassMap.addAssignment( assignment, getIndex() );
        }
        else
        {
            Verify.check( target instanceof Resource );
            weight = CritChain.maxRate( assignment );
            valid = true;
        }
    }

    /**
     * Reallocate minimum availability.
     *
     */
    public void reallocate()
    {
        allocateResource( null, start, finish,
                          syncPreference.isUseScaledAvailability(),
                          syncPreference.getPercentOfNormal() );
    }

    /**
     * Initialize the weight, valid observed load and attach the assignment
     * to the external usage map.
     *
     */
    public void initLoad()
    {
        // Load is only initialized while the assignment is still the original one; a split or
        // merged copy must not reset it.
        Verify.check( assignment == origAssignment );
        weight = 0;
        valid = false;
        if ( target instanceof JobClassification )
        {
            CCJobClassMap jobClassMap = getCritChain().jobClassMap;
            int index = getIndex();
            jobClassMap.resetUsage( index );
            jobClassMap.addAssignment( assignment, index );
        }
        else
        {
            Verify.check( target instanceof Resource );
            // A plain resource's weight is its assignment's peak rate, and the item is marked
            // valid so merges and excess checks count it.
            weight = CritChain.maxRate( assignment );
            valid = true;
        }
    }

    /**
     * Test whether this assignment can be merged with another without violating resource availability,
     * by adding weights of the original assignments only.
     *
     */
    public boolean canMerge( AsgnListData assignData )
    {
        boolean available = false;
        Verify.check( target == assignData.target );
        if ( target instanceof JobClassification )
        {
            CCJobClassMap jobClassMap = getCritChain().jobClassMap;
            int index = getIndex();
            int otherIndex = assignData.getIndex();
            available = jobClassMap.isAvailable(
                            assignment, index, otherIndex );
        }
        else
        {
            Verify.check( target instanceof Resource );
            // An invalid other item never fits, so merging stays off until its weight is known.
            if ( assignData.valid )
                available = weight + assignData.weight <= usage;
        }
        return available;
    }

    /**
     * Compare this to a target's limit after allocating the resource, and return the positive excess.
     *
     */
    public double getExcess( Object target )
    {
        double excess = 0;
        if ( this.target instanceof JobClassification )
        {
            excess = getCritChain().jobClassMap.getExcess( target, getIndex() );
        }
        else
        {
            Verify.check( this.target == target );
            // Only load above the allocated usage counts, so the excess is never negative.
            if ( weight > usage )
                excess = weight - usage;
        }
        return excess;
    }

    /**
     * Return a usage index, allocating one if necessary.
     *
     */
    public int getIndex()
    {
        // The slot is created lazily, so any job class call may be the first to allocate one.
        if ( index < 0 )
        {
            index = getCritChain().jobClassMap.addAssignmentUsage( this, -1 );
        }
        return index;
    }

    /**
     * Test assignment for compatibility with another, without changing this in case they're not.
     *
     */
    public boolean isCompatible( AsgnListData data )
    {
        boolean compatible = true;
        Verify.check( this.target == data.target );
        if ( this.target instanceof JobClassification )
        {
            JobClassification jobClass = ( JobClassification )this.target;
            compatible = getCritChain().jobClassMap.checkAvailable(
                             jobClass, getIndex(), data.getIndex() );
        }
        else if ( valid == data.valid )
        {
            if ( valid && weight != data.weight )
                compatible = false;
        }
        else
            compatible = false;
        return compatible;
    }

    /**
     * Absorb observed usage and add the weight of another.
     *
     */
    public void absorb( AsgnListData data )
    {
        Verify.check( this.target == data.target );
        if ( this.target instanceof JobClassification )
        {
            JobClassification jobClass = ( JobClassification )this.target;
            getCritChain().jobClassMap.mergeUsage( jobClass,
                                                   getIndex(), data.getIndex() );
        }
        // Weight only grows from a valid item, and doing so makes this item valid as well.
        if ( data.valid )
        {
            this.weight += data.weight;
            valid = true;
        }
    }

    /**
     * Absorb the greater of observed usage and weight from another.
     *
     */
    public void absorbMax( AsgnListData data )
    {
        Verify.check( this.target == data.target );
        if ( this.target instanceof JobClassification )
        {
            JobClassification jobClass = ( JobClassification )this.target;
            getCritChain().jobClassMap.subtractUsage(
                jobClass, getIndex(), data.getIndex() );
        }
        // The other weight is kept only when it is at least as large; on a tie the item still
        // becomes valid.
        if ( data.valid && data.weight >= this.weight )
        {
            this.weight = data.weight;
            valid = true;
        }
    }

    /**
     * Combine with another item over the given time, using the other item's own start and finish.
     *
     * @param matchData Item to match
     * @param start Inclusive start
     * @param finish    Inclusive finish
     */
    public void allocate( AsgnListData matchData,
                          long start, long finish )
    {
        allocateOverlap( matchData, start, finish, -1, -1 );
    }
    
    /**
     * Combine buffer lengths with another item over the overlap of the two flexible ranges,
     * with each being weighted by its utilization, and absorb the other item's load.
     *
     * @param matchAsgnData Item overlapping for both the resource load and buffer percentage.
     * @param flexStart Inclusive flexible start
     * @param flexFinish    Inclusive flexible finish
     * @param matchFlexStart Inclusive flexible start of the match option, can be <code>-1</code>.
     * @param matchFlexFinish    Inclusive flexible finish of the match option, can be <code>-1</code>.
     */
    public void allocateOverlap( AsgnListData matchAsgnData,
                                 long flexStart, long flexFinish,
                                 long matchFlexStart, long matchFlexFinish )
    {
        // If the values aren't set, instead use the items' own start and finish.
        if ( flexStart < 0 )
            flexStart = start;
        if ( flexFinish < 0 )
            flexFinish = finish;
        if ( matchFlexStart < 0 )
            matchFlexStart = matchAsgnData.start;
        if ( matchFlexFinish < 0 )
            matchFlexFinish = matchAsgnData.finish;
            
        // Negative bounds have already been replaced by each item's own start and finish, so both
        // ranges must be in order here.
        Verify.check( flexStart <= flexFinish && matchFlexStart <= matchFlexFinish );
            
        // Calculate buffer utilization factors.
        double ourUtilization = 0;
        double matchUtilization = 0;
        // Ranges that only touch at one end count as no overlap, and the utilizations stay 0.
        if ( matchFlexFinish > flexStart && matchFlexStart < flexFinish )
        {
            double overlap = -1;
            // Partial overlap gives a fraction of each range: ours 0..10 and match -5..4 give
            // overlap 4, ourUtilization 0.4 and matchUtilization 4/9.
            if ( matchFlexStart < flexStart && matchFlexFinish > flexStart && matchFlexFinish < flexFinish )
            {
                // Match option trails off into the overlap.
                overlap = matchFlexFinish - flexStart;
            }
            else if ( matchFlexFinish > flexFinish && matchFlexStart > flexStart && matchFlexStart < flexFinish )
            {
                // Match option overhangs the end.
                overlap = flexFinish - matchFlexStart;
            }
                
            // Calculate utilization; full utilization is 1.
            if ( overlap >= 0 )
            {
                // A range of zero length cannot reach this division, because a partial overlap
                // needs each range to be longer than the overlap.
                ourUtilization   = overlap / ( flexFinish - flexStart );
                matchUtilization = overlap / ( matchFlexFinish - matchFlexStart );
            }
            else
            {
                // Either range is enclosed in the other.
                ourUtilization   = 1;
                matchUtilization = 1;
            }
        } 
        
        this.buffer = combine( this.buffer, matchAsgnData.buffer, ourUtilization, matchUtilization );
        
        // Items that overlap stack their loads; items apart in time only keep the larger load.
        if ( ourUtilization > 0 || matchUtilization > 0 )
            absorb( matchAsgnData );
        else
            absorbMax( matchAsgnData );
    }

    /**
     * Get buffer length in calendar units.
     *
     */
    public long getBufferLength()
    {
        return CritChain.scaleToCalendar( buffer );
    }

    /**
     * Split an assignment into two halves, remembering buffer length
     * if any, and proportion across the two halves based on intersection
     * length between the unsplit original assignment and each half.
     *
     */
    public void split( AsgnListData other )
    {
        // The two halves must meet exactly at this finish.
        Verify.check( finish == other.start && start <= other.finish );

        if ( buffer <= 0 )
        {
            this.buffer = 0;
            other.buffer = 0;
        }
        else
        {
            double originalBuffer = this.buffer;

            // An empty range leaves no buffer to share.
            if (start >= other.finish) {
                this.buffer = 0;
                other.buffer = 0;
            }
            else {
                // The buffer is shared by each half's length: start 0, split 3 and finish 12 put
                // 1/4 of a buffer of 8, so 2, here and 6 in the other half.
                this.buffer = originalBuffer * ((double) (other.start - start) / (other.finish - start));
                other.buffer = originalBuffer - this.buffer;
            }
        }
    }

    /**
     * Combine a buffer, weighted for the overlap.
     * The idea here is to force the remaining buffer to be the worst case of each option, given its utilization.
     *
     */
    public static double combine( double bA, double bB, double uA, double uB )
    {
        // Each buffer keeps its unused part, and of the used parts only the larger counts. For
        // example bA 10, bB 6, uA 0.5 and uB 1 give 5 + 0 + max(5, 6) = 11.
        return (1 - uA) * bA + (1 - uB) * bB + Math.max( uA * bA, uB * bB );        
    }
};

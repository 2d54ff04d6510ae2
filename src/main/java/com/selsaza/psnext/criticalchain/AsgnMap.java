package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIterator;
import com.selsaza.psnext.util.ExtIterator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collects all resource and job class data.
 *
 */
public class AsgnMap extends HashMap<Object, AsgnMapData>
{
    public Sandbox sandbox;
    public ProjListData projList;
    public boolean frozen = false;
    /** Lists order their spans by midpoint instead of by start and finish. */
    public boolean midpointMode = false;
    /** The resource or job class being synchronized; null while the sync is pending. */
    public SyncInfo syncInfo = new SyncInfo();

    /** The state of the synchronization over this map. */
    public static class SyncInfo
    {
        /** The resource or job class (a key of the map) being synchronized, or null. */
        public Object target;
    }
    
    public AsgnMap( Sandbox sandbox, ProjListData projList )
    {
        this.sandbox  = sandbox;
        this.projList = projList;
    }
    
    
    public CritChain getCritChain()
    {
        return projList.getCritChain();    
    }
    
    public void setFrozen( boolean frozen )
    {
        this.frozen = frozen;    
    }
    
    public void refreshAll()
    {
        // Refreshing every entry clears the visited marks on every list.
        Iterator<Map.Entry<Object, AsgnMapData>> iter = entrySet().iterator();
        while ( iter.hasNext() )
        {
            Map.Entry<Object, AsgnMapData> entry = iter.next();
            entry.getValue().refresh();
        }

    }
    
    /**
     * Clear all assignments and all resource and job class data.
     *
     */
    public void reset()
    {
        // Lists are emptied before the entries are dropped.
        clearAssignments();
        clear();
    }

    /**
     * Clear assignments but keep the map entries.
     *
     */
    public void clearAssignments()
    {
        Iterator<Map.Entry<Object, AsgnMapData>> iter = entrySet().iterator();
        while ( iter.hasNext() )
        {
            Map.Entry<Object, AsgnMapData> entry = iter.next();
            // Entries stay, so a later addTaskAssignments call with existing true still finds its
            // targets.
            entry.getValue().list.clear();
        }
    }

    /**
     * Add task assignment data to a list.
     *
     * True existing only if we don't allow the addition of new ones.
     *
     */
    public void addTaskAssignments( Task task, boolean existing )
    {
        // Don't do this if it's fixed work.
        if ( !task.isFixedWork() )
        {
            ExtIterator iter = task.assignmentIterator();
            iter.reset();
            while ( iter.hasNext() )
            {
                Assignment assign = ( Assignment ) iter.next();
                Object target = assign.getOwner();
                if ( target != null )
                {
                    // Only flagged owners are collected, and each is changed into its job class
                    // key before lookup, so all flagged owners of a class share one entry.
                    if ( getCritChain().isResourceFlagged( target ) )
                    {
                        target = getCritChain().lookupJobClassData( target );
                        AsgnMapData targetData = getData( target );
                        // With existing true no new entry is made, and assignments of targets not
                        // yet in the map are skipped.
                        if ( targetData  == null && !existing )
                        {
                            targetData = new AsgnMapData(sandbox, this, target);
                            put( target, targetData );
                        }
                        if ( targetData != null )
                            targetData.list.addAssignment( assign );
                    }
                }
            }
        }
    }

    /**
     * Populate an assignment map.
     *
     */
    public void populate()
    {
        TaskIterator iter = CritChain.iterateTasks(projList.project);
        iter.rewind();
        while ( iter.hasNext() )
            addTaskAssignments( ( Task ) iter.next(), true );
        // Lists are coalesced without setting weights up again.
        finishAll(false);
    }

    /**
     * Finish all lists by coalescing them.
     *
     */
    public void finishAll(boolean initWeights)
    {
        Iterator<Map.Entry<Object, AsgnMapData>> iter = entrySet().iterator();
        while ( iter.hasNext() )
        {
            Map.Entry<Object, AsgnMapData> entry = iter.next();
            entry.getValue().list.coalesce( initWeights );
        }

    }

    /**
     * Find the resource data associated with a resource or job class,
     * or <code>null</code> if none.
     *
     */
    public AsgnMapData getData( Object target )
    {
        AsgnMapData data = null;
        // A null target returns null without a map lookup.
        if ( target != null )
            data = this.get( target );
        return data;
    }
    
};

/*
 * Holds, for one resource or job class key of AsgnMap, the AsgnList of its assignments along with
 * a typed reference to that target. The constructor stores the target in resource or jobClass
 * according to its runtime type, and getTarget returns whichever field was set. getCritChain
 * reaches the CritChain through the owning map, and refresh only clears the list's visited marks.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.util.Verify;

/**
 * Collect assignment load for a resource or job class.
 *
 */
public class AsgnMapData
{
    public Sandbox sandbox;
    public AsgnMap map;
    public Resource resource = null;
    public JobClassification jobClass = null;
    public AsgnList list;

    /**
     * Data for one resource or job class.
     *
     */
    public AsgnMapData( Sandbox sandbox, AsgnMap map, Object target )
    {
        this.sandbox = sandbox;
        this.map = map;
        this.list = new AsgnList( this.sandbox, this, target );
        if ( target instanceof Resource )
            resource = ( Resource )target;
        else if ( target instanceof JobClassification )
            jobClass = ( JobClassification )target;
        else
            Verify.checkWithMessage(false, "***Must have valid Resource or Job Class" );
    }
    
    /**
     * Get CritChain by recursing up to AsgnMap.
     *
     */
    public CritChain getCritChain()
    {
        return map.getCritChain();    
    }

    /**
     * Refresh the list.
     *
     */
    public void refresh()
    {
        list.clearAllVisited();
    }

    /**
     * Return the target.
     *
     */
    public Object getTarget()
    {
        Object result;
        // When neither field was set, this branch returns jobClass, which is null.
        if ( resource != null )
        {
            Verify.check( jobClass == null );
            result = resource;
        }
        else
        {
            Verify.check( resource == null );
            result = jobClass;
        }
        return result;
    }
};

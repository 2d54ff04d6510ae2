/*
 * Holds usage and availability totals for one assignment, with one child entry per resource that
 * can take its task. An entry built from a parent copies the parent's scalars and one level of its
 * child entries. An entry without a parent creates an empty child for each resource in the
 * job-class map that canUseResource accepts for the assignment's task. The reset methods clear
 * usage or availability throughout the tree, and accumulate and takeMax combine another entry's
 * totals into this one, summing them or keeping the larger.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.Verify;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class UsageAvailInfo
  {
    public CCJobClassMapData jobClassMap = null;
    public AsgnListData assignments = null;
    public double usage = 0.0;
    public double usageTotal = 0.0;
    public double availTotal = 0.0;
    public boolean valid = false;
    /**
     * Keyed by resource and kept in insertion order; it is null for entries made by the
     * no-argument and copy constructors.
     */
    public LinkedHashMap<Resource,UsageAvailInfo> childInfos = null;
    
    public UsageAvailInfo()
      {
      }
    
    /**
     * Copies only the four scalar values; jobClassMap, assignments and childInfos stay null. A
     * null argument leaves every default in place.
     */
    public UsageAvailInfo(UsageAvailInfo other)
      {
        if (other != null)
          {
            usage = other.usage;
            usageTotal = other.usageTotal;
            availTotal = other.availTotal;
            valid = other.valid;
          }
      }
    /**
     * When parentInfo is given, its childInfos must be non-null; without a parent, asgnData must
     * be non-null, since its fields are read.
     */
    public UsageAvailInfo(CCJobClassMapData map, AsgnListData asgnData, UsageAvailInfo parentInfo)
      {
        // copy from parent
        this(parentInfo);
        jobClassMap = map;
        assignments = asgnData;
        childInfos = new LinkedHashMap<Resource,UsageAvailInfo>();
        if (parentInfo != null)
          {
            // Each child is copied with the copy constructor, so the new children carry the
            // parent's totals but have no children of their own, and they keep the parent's order.
            Iterator it = parentInfo.childInfos.entrySet().iterator();
            for (; it.hasNext();)
              {
                Map.Entry e = (Map.Entry) it.next();
                Resource res = (Resource) e.getKey();
                UsageAvailInfo pt = (UsageAvailInfo) e.getValue();
                UsageAvailInfo ci = new UsageAvailInfo(pt);
                childInfos.put(res, ci);
              }
          }
        else
          {
            Verify.checkTrue(assignments.assignment == assignments.origAssignment);
            // An assignment of null leaves childInfos empty.
            if (assignments.assignment != null)
              {
                Task task = assignments.assignment.getTask();
                ExtListIterator ait = jobClassMap.resources.nodeIterator();
                for (ait.reset(); ait.hasNext();)
                  {
                    Resource res = (Resource) ait.next();
                    if (jobClassMap.map.canUseResource(res, task))
                    {
                      UsageAvailInfo ci = new UsageAvailInfo();
                      childInfos.put(res, ci);
                    }
                  }
              }
          }
      }
      
    /**
     * Clears usage here and in all descendants but keeps usageTotal, availTotal and valid.
     */
    public void resetUsage()
      {
        usage = 0.0;
        if (childInfos != null)
          {
            Iterator it = childInfos.entrySet().iterator();
            for (; it.hasNext();)
              {
                Map.Entry e = (Map.Entry) it.next();
                UsageAvailInfo pt = (UsageAvailInfo) e.getValue();
                pt.resetUsage();
              }
          }
      }
      
    /**
     * Clears both totals and the valid flag throughout the tree while leaving usage as it is.
     */
    public void resetAvailability()
      {
        usageTotal = 0.0;
        availTotal = 0.0;
        valid = false;
        if (childInfos != null)
          {
            Iterator it = childInfos.entrySet().iterator();
            for (; it.hasNext();)
              {
                Map.Entry e = (Map.Entry) it.next();
                UsageAvailInfo pt = (UsageAvailInfo) e.getValue();
                pt.resetAvailability();
              }
          }
      }
      
    /**
     * An invalid argument is ignored. Otherwise both totals are added and this entry becomes
     * valid; for example, totals (2,5) plus a valid (3,4) give (5,9). usage is not combined.
     */
    public void accumulate(UsageAvailInfo pt)
      {
        if (pt.valid)
          {
            usageTotal += pt.usageTotal;
            availTotal += pt.availTotal;
            valid = true;
          }
      }
      
    /**
     * Each total is compared separately, so this entry (5,2) with a valid (3,6) becomes (5,6).
     * Ties also take the value, and valid is set only when at least one total is taken.
     */
    public void takeMax(UsageAvailInfo pt)
      {
        if (pt.valid)
          {
            if (pt.usageTotal >= usageTotal)
              {
                usageTotal = pt.usageTotal;
                valid = true;
              }
            if (pt.availTotal >= availTotal)
              {
                availTotal = pt.availTotal;
                valid = true;
              }
          }
      }
  }

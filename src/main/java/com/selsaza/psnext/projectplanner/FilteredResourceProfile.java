/*
 * Presents a view of another ResourceProfile that leaves out the projects yielded by a sandbox
 * iterator. The constructor collects those projects' internal ids into excludedIds, shares the
 * source's workSchedule, and wraps its planned, adjusted and overtime slot collections and its
 * userEffortByProject map. In the slot wrappers, getFilteredIterator drops RPSlot items whose
 * projectId is excluded. In the map wrapper, iteration over values() skips entries whose key is
 * excluded. excludedIds is read on each use, so changes to it after construction affect later
 * iterations.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FilteredResourceProfile extends ResourceProfile
{

  /**
   * Ids are stored in the form Util.valueOf returns. PidCriteria and the values iterator both test
   * membership in this set, so map keys must be in that same form to be excluded.
   */
  public Set excludedIds = new HashSet();


  public FilteredResourceProfile(Sandbox sandbox, ResourceProfile rp)
  {
    // Each item from this sandbox iterator is a Project, and its id joins the exclusion set; reset
    // is called first so the walk starts from the beginning.
    ExtIterator gather = sandbox.getIterator(164033L);
    gather.reset();
    while (gather.hasNext())
    {
      Project project = (Project)gather.next();
      excludedIds.add(Util.valueOf(project.getInternalId()));
    }

    // The work schedule is shared with the source, not wrapped. The slot collections and the
    // effort map are views that delegate to the source's objects, so later changes to those
    // objects show through.
    workSchedule = rp.workSchedule;
    plannedSlots = new FilteredSubProjectAbsoluteDateSlots(rp.plannedSlots);
    adjustedSlots   = new FilteredSubProjectAbsoluteDateSlots(rp.adjustedSlots);
    overtimeSlots = new FilteredSubProjectAbsoluteDateSlots(rp.overtimeSlots);
    userEffortByProject = new FilteredHashMap(rp.userEffortByProject);
  }  //  end constructor FilteredResourceProfile()


  /**
   * getFilteredIterator filters; the other overrides here report the source's slots unchanged,
   * including first and last slot, start, end, getSlot and getSlotCount.
   */
  class FilteredSubProjectAbsoluteDateSlots extends SubProjectAbsoluteDateSlots
  {

    public SubProjectAbsoluteDateSlots delegate;

    public FilteredSubProjectAbsoluteDateSlots(SubProjectAbsoluteDateSlots sub)
    {
      this.delegate = sub;
    }  //  end constructor FilteredSubProjectAbsoluteDateSlots()

    @Override
    public ExtIterator getFilteredIterator()
    {
      // Wraps the source's filtered iterator, so slots of excluded projects are dropped on top of
      // whatever that iterator already filters.
      return new CriteriaExtIterator(delegate.getFilteredIterator(), new PidCriteria());
    }  //  end getFilteredIterator()

    @Override
    public boolean hasSlots()
    {
      return delegate.hasSlots();
    }  //  end hasSlots()

    @Override
    public Slot getFirstSlot()
    {
      return delegate.getFirstSlot();
    }  //  end getFirstSlot()

    @Override
    public Slot getLastSlot()
    {
      return delegate.getLastSlot();
    }  //  end getLastSlot()

    @Override
    public long getStart()
    {
      return delegate.getStart();
    }  //  end getStart()

    @Override
    public long getEnd()
    {
      return delegate.getEnd();
    }  //  end getEnd()

    @Override
    public Slot getSlot(int index)
    {
      return delegate.getSlot(index);
    }  //  end getSlot()

    @Override
    public int getSlotCount()
    {
      return delegate.getSlotCount();
    }  //  end getSlotCount()

  }  //  end class FilteredSubProjectAbsoluteDateSlots


  /**
   * Items that are not RPSlot always pass, and an RPSlot passes unless its projectId is in
   * excludedIds.
   */
  class PidCriteria implements Criteria
  {
    public PidCriteria()
    {
    }

    @Override
    public boolean accepts(Object item)
    {
      if (item instanceof Assignment.RPSlot)
      {
        long id = ((Assignment.RPSlot)item).projectId;
        return !excludedIds.contains(Util.valueOf(id));
      }
      return true;
    }  //  end accepts()

    @Override
    public Object clone()
    {
      // Holds no state of its own and reads the profile's excludedIds, so one instance is shared
      // rather than copied.
      return this;
    }  //  end clone()

  }  //  end class PidCriteria


  /**
   * Iteration over values() skips excluded keys; lookups, size, keySet, entrySet and every change
   * go straight to the delegate.
   */
  class FilteredHashMap implements Map
  {

    public Map delegate;


    public FilteredHashMap(Map map)
    {
      this.delegate = map;
    }  //  end constructor FilteredHashMap()

    @Override
    public int size()
    {
      return delegate.size();
    }  //  end size()

    @Override
    public boolean isEmpty()
    {
      return delegate.isEmpty();
    }  //  end isEmpty()

    @Override
    public boolean containsKey(Object key)
    {
      return delegate.containsKey(key);
    }  //  end containsKey()

    @Override
    public boolean containsValue(Object value)
    {
      return delegate.containsValue(value);
    }  //  end containsValue()

    @Override
    public Object get(Object key)
    {
      return delegate.get(key);
    }  //  end get()

    @Override
    public Object put(Object key, Object value)
    {
      return delegate.put(key, value);
    }  //  end put()

    @Override
    public Object remove(Object key)
    {
      return delegate.remove(key);
    }  //  end remove()

    @Override
    public void putAll(Map map)
    {
      delegate.putAll(map);
    }  //  end putAll()

    @Override
    public void clear()
    {
      delegate.clear();
    }  //  end clear()

    @Override
    public Set keySet()
    {
      return delegate.keySet();
    }  //  end keySet()

    @Override
    public Collection values()
    {
      // Returns a new view on each call; its iterator skips excluded projects, and its clear
      // empties the whole delegate.
      return new Values();
    }

    @Override
    public Set entrySet()
    {
      return delegate.entrySet();
    }

    private class Values extends AbstractCollection
    {
      @Override
      public Iterator iterator()
      {
        return new MyFilteredIterator();
      }
      @Override
      public int size()
      {
        return delegate.size();
      }
      @Override
      public boolean contains(Object v)
      {
        return containsValue(v);
      }
      @Override
      public void clear()
      {
        FilteredHashMap.this.clear();
      }
    }

    private class MyFilteredIterator implements Iterator
    {
      public Iterator entries;
      public Object nextEntry;

      public MyFilteredIterator()
      {
        // Runs over the delegate's entries, keyed by project id, so only the values of
        // non-excluded projects are ever returned.
        entries = delegate.entrySet().iterator();
        // Primes nextEntry so that hasNext is correct before the first call to next.
        advance();
      }

      // Moves to the next slot whose project is not excluded.
      public void advance()
      {
        while (entries.hasNext())
        {
          Map.Entry entry = (Map.Entry) entries.next();
          if (!excludedIds.contains(entry.getKey()))
          {
            nextEntry = entry.getValue();
            return;
          }
        }
        // A null nextEntry marks the end for hasNext.
        nextEntry = null;
      }

      @Override
      public boolean hasNext()
      {
        return nextEntry != null;
      }

      @Override
      public Object next()
      {
        // Returns the prefetched value, then looks ahead so hasNext reflects the value after it.
        Object val = nextEntry;
        advance();
        return val;
      }

      @Override
      public void remove()
      {
        // Removal is not supported; does nothing.
      }
    }  //  end class MyFilteredIterator

  }  //  end class FilteredHashMap

}  //  end class FilteredResourceProfile

/*
 * Filters a source iterator down to labor resources accepted by an optional Criteria, using
 * one-element look-ahead. rewind primes the look-ahead, hasNext tests it, and next returns it and
 * fetches the following match. IsAssignedToTasks is a Criteria that accepts resources belonging to
 * any task of a given task iterator.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import java.util.Objects;

/**
 * Iterates over a labor resource iterator
 * 
 */
public class ResourceIterator extends ExtIteratorAdapter
   {
   private ExtIterator source;
   private Criteria filter;
   /**
    * Look-ahead slot; null marks the end, so rewind must run before the first hasNext.
    */
   private LaborResource nextResource;

   // allow a non-shallow clone of the iterator
   public ResourceIterator(ResourceIterator other)
      {
      try
         {
         // Source and filter are cloned, so the copy advances independently; clone failures are
         // rethrown unchecked.
         this.source = other.source != null ? (ExtIterator) other.source.clone() : null;
         this.filter = other.filter != null ? (Criteria) other.filter.clone() : null;
         this.nextResource = other.nextResource;
         }
      catch (Throwable t)
         {
         throw sneakyThrow(t);
         }
      }
   
   @Override
   public boolean equals(Object obj)
      {
      if (obj instanceof ResourceIterator)
         {
         ResourceIterator other = (ResourceIterator) obj;
         // Only source and filter are compared, not the look-ahead position.
         return Objects.equals(source, other.source) && Objects.equals(filter, other.filter);
         }
      else
         {
         return false;
         }
      
      }
   
   private LaborResource findNextResource()
      {
      // Reads the element at the source cursor and then advances it, skipping elements the filter
      // rejects; with a null filter every element passes.
      while (source.hasNext())
         {
         LaborResource possibleNext = (LaborResource) source.current();
         source.next();
         if (filter == null || filter.accepts(possibleNext))
            {
            return possibleNext;
            }
         }
      return null;
      }

   @Override
   public void rewind()
      {
      source.rewind();
      nextResource = findNextResource();
      }

   @Override
   public boolean hasNext()
      {
      return nextResource != null;
      }

   @Override
   public Object current()
      {
      return nextResource;
      }

   @Override
   public Object next()
      {
      // Returns the look-ahead and refills it; after the end both current and next return null.
      Object next = this.current();
      nextResource = findNextResource();
      return next;
      }

   @Override
   public Object clone()
      {
      return new ResourceIterator(this);
      }

   // rethrows the given throwable unchanged without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
      {
      throw (T) thrown;
      }
   
   /**
    * Accepts only the resources assigned to a set of tasks
    * 
    */
   public static class IsAssignedToTasks implements Criteria
      {
      private ExtIterator taskIterator;

      public IsAssignedToTasks(ExtIterator taskIterator)
         {
         super();
         // The iterator is cloned so rewinding it in accepts never moves the caller's iterator.
         this.taskIterator = (ExtIterator) taskIterator.clone();
         }
      
      @Override
      public boolean equals(Object obj)
         {
         if (obj instanceof IsAssignedToTasks)
            {
            return taskIterator.equals(((IsAssignedToTasks)obj).taskIterator);
            }
         return false;
         }
      
      @Override
      public boolean accepts(Object obj)
         {
         if (obj instanceof LaborResource)
            {
            LaborResource useResource = (LaborResource) obj;
            // Each call rewinds and scans every task in order until one contains the resource;
            // non-resources are rejected.
            taskIterator.rewind();
            while (taskIterator.hasNext())
               {
               Task task = (Task) taskIterator.next();
               if (task.containsResource(useResource))
                  {
                  return true;
                  }
               }
            }
         return false;
         }

      @Override
      public Object clone()
         {
         return new IsAssignedToTasks(taskIterator);
         }
      }
   }

package com.selsaza.psnext.util;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map that retains its elements in a sorted order, based on the values.
 * Implementation is not very efficient, but it does have the minimum
 * required features.
 */
public class SortedHashMap implements Map {

   /**
    * Constructs an empty sorted map. The values are sorted by their
    * natural order, or by the default comparator of Util when they are
    * not comparable. Duplicates are permitted.
    */
   public SortedHashMap() {
      // A null comparator makes Wrapper.compareKey fall back to Comparable, then to
      // Util.defaultComparator.
      this(null);
   }

   /**
    * Constructs an empty sorted map. The values are sorted according to the
    * supplied comparator.  Duplicates are permitted.
    *
    * @param comp a Comparator to use in ordering the elements
    */
   public SortedHashMap( Comparator comp ) {
      // Keys map to Wrapper nodes, and the nodes also form a doubly linked list starting at first,
      // kept in ascending value order.
      backingMap = new HashMap();
      comparator = comp;
      first = null;
   }

   public boolean containsKey( Object o ) {
      return backingMap.containsKey( o );
   }

   public boolean isEmpty() {
      return backingMap.isEmpty();
   }

   public Set keySet() {
      return new AbstractSet() {
         public Iterator iterator() {
            final Iterator it = new EntriesIterator();
            return new Iterator() {
               public boolean hasNext() {
                  return it.hasNext();
               }

               public Object next() {
                  return ( ( Map.Entry ) it.next() ).getKey();
               }

               public void remove() {
                  it.remove();
               }
            };
         }

         public int size() {
            return SortedHashMap.this.size();
         }

         public boolean contains( Object o ) {
            return containsKey( o );
         }
      };
   }

   public int size() {
      return backingMap.size();
   }

   public void putAll( Map m ) {
      for ( Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
         Map.Entry entry = ( Map.Entry ) it.next();
         put( entry.getKey(), entry.getValue() );
      }
   }

   public boolean containsValue( Object o ) {
      return values().contains( o );
   }

   public Object remove( Object key ) {
      SortedHashMap.Wrapper w = ( SortedHashMap.Wrapper ) backingMap.remove( key );
      if ( w != null ) {
         removeNode( w );
         return w.value;
      }
      return null;
   }

   public Object get( Object o ) {
      SortedHashMap.Wrapper w = ( SortedHashMap.Wrapper ) backingMap.get( o );
      if ( w != null ) {
         return w.value;
      }
      else {
         return null;
      }
   }

   /**
    * Debug trace hook; currently does nothing.
    */
   private void trace( String msg, Object key, Object value ) {
   }

   /**
    * Places the value in the map under the given key, keeping the values
    * in sorted order.
    *
    * @param key   The key to use in placing the value in the map.
    * @param value The value to place in the map
    * @return The previous value associated with key, or null if there was
    *         not one.
    */
   public Object put( Object key, Object value ) {
      trace( "BEFORE put: ", key, value );
      SortedHashMap.Wrapper newEntry = ( SortedHashMap.Wrapper ) backingMap.get( key );
      if ( newEntry != null ) {
         // Reinsert when the new value no longer fits between its neighbours.
         if ( newEntry.prev != null && newEntry.prev.compareKey( value, comparator ) > 0 ||
              newEntry.next != null && newEntry.next.compareKey( value, comparator ) < 0 ) {
            removeNode( newEntry );
            newEntry = null;
         }
         else {
            // Still in order: replace the value in place.
            if ( newEntry.value == value ) {
               // Returns the same value rather than null, since the key was already mapped to it.
               return value;
            }
            Object oldValue = newEntry.value;
            newEntry.value = value;
            trace( "After put: ", key, value );
            return oldValue;
         }
      }
      if ( newEntry == null ) {
         Wrapper after = null;
         Wrapper p = first;
         newEntry = new Wrapper( value );
         // Walks past every node whose value is <= the new value, so equal values keep insertion
         // order (a stable insert).
         while ( p != null ) {
            if ( p.compareKey( value, comparator ) <= 0 ) {
               after = p;
               p = p.next;
            }
            else {
               newEntry.next = p;
               newEntry.prev = p.prev;
               if ( p.prev == null ) {
                  first = newEntry;
               }
               else {
                  p.prev.next = newEntry;
               }
               p.prev = newEntry;
               break;
            }
         }
         // No larger node was found: either the list was empty or the new node goes after the last
         // node, "after".
         if ( p == null ) {
            if ( after == null ) {
               if ( first != null ) {
                  first.prev = newEntry;
               }
               first = newEntry;
            }
            else {
               newEntry.next = after.next;
               newEntry.prev = after;
               if ( after.next != null ) {
                  after.next.prev = newEntry;
               }
               after.next = newEntry;
            }
         }
      }
      Object retval = null;
      // The in-place case has already returned, so any old wrapper here is the one being replaced.
      Wrapper oldEntry = ( SortedHashMap.Wrapper ) backingMap.put( key, newEntry );
      trace( "After put: ", key, value );
      if ( oldEntry != null ) {
         retval = oldEntry.value;
      }
      return retval;
   }

   /**
    * The node's own prev/next are left as they were; only its neighbours and first are updated.
    */
   public void removeNode( SortedHashMap.Wrapper entry ) {
      entry.detach();
      if ( first == entry ) {
         first = entry.next;
      }
   }

   /**
    * The linked nodes are dropped by clearing first; nothing walks them.
    */
   public void clear() {
      backingMap.clear();
      first = null;
   }

   /**
    * Entries iterate in backing HashMap order, not in sorted order; only values() is sorted.
    */
   public Set entrySet() {
      return new Entries();
   }

   /**
    * A new view on each call; its iterator walks the linked list, so values come out in ascending
    * order.
    */
   public Collection values() {
      return new Values();
   }

   private static class Wrapper {

      public Object value;
      public SortedHashMap.Wrapper prev;
      public SortedHashMap.Wrapper next;

      public Wrapper( Object nV ) {
         value = nV;
         prev = null;
         next = null;
      }

      /**
       * The head pointer is not touched here; removeNode updates first.
       */
      public void detach() {
         if ( prev != null ) {
            prev.next = next;
         }
         if ( next != null ) {
            next.prev = prev;
         }
      }

      /**
       * Sign follows compare(stored, key): positive means the stored value sorts after the given
       * one.
       */
      public int compareKey( Object key, Comparator comparator ) {
         if ( comparator != null ) {
            return comparator.compare( value, key );
         }
         else if ( value instanceof Comparable ) {
            return ( ( Comparable ) value ).compareTo( key );
         }
         else {
            return Util.defaultComparator.compare( value, key );
         }
      }
   }

   /**
    * Implementation of a proxy Set for the Entry.
    */
   private class Entries extends AbstractSet implements Set {

      public Iterator iterator() {
         return new EntriesIterator();
      }

      public int size() {
         return SortedHashMap.this.size();
      }
   }

   /**
    * Iterator implementation for the Entry.
    */
   private class EntriesIterator implements Iterator {

      public Iterator underlying;
      public Map.Entry lastEntry;

      EntriesIterator() {
         underlying = backingMap.entrySet().iterator();
         lastEntry = null;
      }

      public boolean hasNext() {
         return underlying.hasNext();
      }

      public Object next() {
         lastEntry = ( Map.Entry ) underlying.next();
         return new EntryUnWrapper( lastEntry );
      }

      public void remove() {
         underlying.remove();
         if ( lastEntry != null ) {
            // Also unlinks the node from the sorted list, so the two structures stay in step.
            removeNode( ( Wrapper ) lastEntry.getValue() );
         }
      }
   }

   private class EntryUnWrapper implements Map.Entry {

      public Map.Entry entry;

      public EntryUnWrapper( Map.Entry e ) {
         entry = e;
      }

      public Object getKey() {
         return entry.getKey();
      }

      public Object getValue() {
         return ( ( SortedHashMap.Wrapper ) entry.getValue() ).value;
      }

      /**
       * Goes through put, so the node is moved when needed to keep the sorted order, and the old
       * value is returned.
       */
      public Object setValue( Object newValue ) {
         return put( entry.getKey(), newValue );
      }
   }

   /**
    * Implementation of a proxy Collection for the Values.
    */
   private class Values extends AbstractCollection implements Collection {

      public Iterator iterator() {
         return new ValuesIterator();
      }

      public int size() {
         return SortedHashMap.this.size();
      }
   }

   /**
    * Iterator implementation for the Values.
    */
   private class ValuesIterator implements Iterator {

      // The next node to return
      public SortedHashMap.Wrapper nextNode;
      public SortedHashMap.Wrapper lastNode;

      ValuesIterator() {
         nextNode = first;
         lastNode = null;
      }

      public boolean hasNext() {
         return nextNode != null;
      }

      public Object next() {
         Object retVal = null;
         if ( nextNode != null ) {
            retVal = nextNode.value;
            lastNode = nextNode;
            nextNode = lastNode.next;
         }
         return retVal;
      }

      /**
       * Finds the key by scanning all entries for this exact node, so the cost is linear in the
       * map size.
       */
      public void remove() {
         if ( lastNode != null ) {
            for ( Iterator it = backingMap.entrySet().iterator(); it.hasNext(); ) {
               Map.Entry entry = ( Map.Entry ) it.next();
               if ( entry.getValue() == lastNode ) {
                  it.remove();
                  removeNode( lastNode );
               }
            }
         }
      }
   }

   public Map backingMap;
   public Comparator comparator;
   public Wrapper first;
}

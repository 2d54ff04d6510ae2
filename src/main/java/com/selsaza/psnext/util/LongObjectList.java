package com.selsaza.psnext.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/** A class derived from the ArrayList class that will use Entry objects for the storage
 * entries instead of the Object. This class is externalizable.
 * In addition this class defines a put(long id, Object value) and a getValue(long id)
 * set of methods for setting and getting values.
 * Objects that are put in this class should not be set to the same id twice
 * unless you want to override the original value. */

public class LongObjectList extends ArrayList implements Externalizable {
   public static final long serialVersionUID = 1L;

   /** Simple constructor */
   public LongObjectList() {
      super();
   }

   /** Simple constructor.
    * @param init_size The initial size of the list
    */
   public LongObjectList(int init_size) {
      super(init_size);
   }

   /** Allow for derived classes to use different entries.
    * @param id The id of the new entry
    * @param o Object the value for the list
    */
   public Entry newEntry(long id, Object o) {
      return new Entry(id, o);
   }

   /** Add the new Entry object. If an entry already exists with the same id,
    * it will be overriden.
    * The sequence will be preserved.
    * @param id long the id of the item we place in the list
    * @param value Object the value of the entry we wish to add
    */
   public void put(long id, Object value) {
      // Lookup is a linear scan, so put is O(n) and filling the list by repeated put is O(n^2); an
      // existing id keeps its position and only its value changes.
      Entry ent;

      // if an entry for this id exists, set the value
      ent = findEntry(id);
      if (ent != null)
         ent.setValue(value);
      else
         // if not, add a new entry for the id
         add(newEntry(id, value));
   }

   /** Get the Object with the specified id.
    * @param id long the id of the Object to retrieve
    * @return Object The Object that is related to the key
    */
   public Object getValue(long id) {
      // Returns null both when the id is absent and when it is stored with a null value; use
      // findEntry to tell these apart.
      Entry ent = findEntry(id);
      return (ent != null ? ent.getData() : null);
   }

   /**
    * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
    */
   public void writeExternal(ObjectOutput out) throws IOException {
      Entry ent;

      // write the List as a simple list of entries
      int num = size();
      // Stream layout is the entry count followed by one key/value pair per entry, with no version
      // number; readExternal must read exactly this order.
      out.writeInt(num);

      // write the entries
      for (int i = 0; i < num; i++) {
         // Every element must be an Entry; anything inserted through the plain ArrayList add
         // methods makes this cast throw ClassCastException.
         ent = (Entry) get(i);
         out.writeLong(ent.getKey());
         out.writeObject(ent.getValue());
      }
   }

   /**
    * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // clear the current contents
      clear();

      // read the entries
      int i, num;
      // Entries are appended without checking ids, so duplicate keys in the stream stay
      // duplicates, and findEntry then returns the last one.
      num = in.readInt();
      for (i = 0; i < num; i++) add(newEntry(in.readLong(), in.readObject()));
   }

   /** Used for finding entries in the list.
    * @param id long id of the entry to look for.
    * @return Entry The entry we are looking for.
    */
   public Entry findEntry(long id) {
      int i;
      Entry ent;

      // for all the entries in the list, look for the one we have
      for (i = size() - 1; i >= 0; i--) {
         ent = (Entry) get(i);
         if (ent.getKey() == id)
            return ent;
      }

      // we do not have such an entry return null
      return null;
   }

   /** Simple class used for holding entries in the list. */
   public static class Entry {

      /**
       * Entry is not Serializable, which is why the list writes keys and values itself instead of
       * relying on default serialization.
       */
      public static final long serialVersionUID = 1L;
      /** the id of the entry will be used as the key. */
      private long key;
      /** the value of this entry. */
      private Object value;

      // my public empty constructor
      public Entry() {
      }

      /** Constructor for simple set up of an entry object.
       * @param id The id of this entry.
       * @param value The value of this entry.
       */
      public Entry(long id, Object value) {
         this.key = id;
         this.value = value;
      }

      /** Accessor for the key data.
       * @return long The id/key of this entry
       */
      public long getKey() {
         return key;
      }

      /** Mutator for the value.
       * @param o Object the new internal value.
       */
      public void setValue(Object o) {
         value = o;
      }

      /** Accessor for the value.
       * @return Object the internal value
       */
      public Object getData() {
         return value;
      }

      /** Accessor for the value.
       * @return Object the internal value.
       */
      public Object getValue() {
         return value;
      }

      // for debug purposes
      public String toString() {
         // A null value is printed as "null" with no class name.
         return new Long(key).toString() + ':' + value + '-' + (value == null ? "null" : value.getClass().getName());
      }

   }

}

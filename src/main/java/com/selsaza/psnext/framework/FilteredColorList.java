/*
 * Keeps an ordered list of FilteredColorItem entries on top of LinkedNodeList and adds copying,
 * versioned serialization and lookups over it. Copying clears this list and adds a clone of each
 * source item. filter drops entries whose field fails to resolve in a sandbox, and findMatch
 * returns the first entry whose filter field matches, so list order sets which filter wins. Every
 * element is cast to FilteredColorItem, so other element types cause a ClassCastException.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;

/**
 * A list of filtered colors.
 */

public class FilteredColorList extends LinkedNodeList implements Externalizable {
   
	public static final long serialVersionUID = 1L;
   /** Constructor. */

   public FilteredColorList() {
   }

   /** Copy constructor. */
   public FilteredColorList(FilteredColorList copy) {
      copyFrom(copy);
   }

   /** Copies the items */

   public void copyFrom(FilteredColorList copy) {
      // Clearing first makes a copy replace the current contents instead of appending to them.
      clear();
      ExtIterator it = copy.extIterator();
      it.reset();
      while (it.hasNext()) {
         FilteredColorItem item = (FilteredColorItem) it.next();
         // Adds the item's clone rather than the source item itself.
         add(item.clone());
      }
   }

   /** Clones the item. */

   @Override
   public Object clone() {
      return new FilteredColorList(this);
   }

   /** 
    * Writes the object. 
    */

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // The version int goes before the superclass data, and readExternal reads it back first and
      // discards it, so the two orders must stay in step.
      int version = 0;
      out.writeInt(version);
      super.writeExternal(out);
   }

   /** Reads the object. */

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      in.readInt();
      super.readExternal(in);
   }

   /**
    * Removes the items whose field cannot be resolved.
    */

   public boolean filter(FieldSandbox box, HashSet brokenFields) {
      ExtIterator it = extIterator();
      it.reset();
      while (it.hasNext()) {
         FilteredColorItem item = (FilteredColorItem) it.next();
         // Removal goes through the iterator so the walk can go on after an entry is dropped.
         if (!item.resolveField(box, brokenFields))
            it.remove();
      }
      // Returns true whether or not any entry was removed.
      return true;
   }

   /**
    * Returns true if this list contains the specified field.
    */

   public boolean containsField(Field field) {
      ExtIterator it = extIterator();
      it.reset();
      while (it.hasNext()) {
         FilteredColorItem item = (FilteredColorItem) it.next();
         if (item.hasField(field))
            return true;
      }
      return false;
   }

   /**
    * Finds the matching filter (if any).
    */
   
   public FilteredColorItem findMatch(FieldSandbox box, FieldDataProvider provider, Slot slot, ExtIterator licensedResources) {
      ExtIterator it = extIterator();
      it.reset();
      while (it.hasNext()) {
         FilteredColorItem item = (FilteredColorItem) it.next();
         // The scan stops at the first match in list order, and null means no entry matched.
         if (item.getFilterField().matches(box, provider, slot, licensedResources))
            return item;
      }
      return null;
   }

   /**
    * Returns the list of filter expressions, separated by commas.
    */

   @Override
   public String toString() {
      StringBuffer b = new StringBuffer();
      ExtIterator it = extIterator();
      it.reset();
      while (it.hasNext()) {
         FilteredColorItem item = (FilteredColorItem) it.next();
         // The separator goes only before the second and later entries, so one entry gives just
         // its text and an empty list gives "".
         if (b.length() > 0)
            b.append(", ");
         b.append(item.getFilterField().toString());
      }
      return b.toString();
   }
}

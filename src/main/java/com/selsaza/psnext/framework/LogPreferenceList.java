/*
 * Holds a named list of log preferences that is written with its own version int ahead of the
 * superclass data. It can ask each preference to prune the rules whose fields no longer resolve in
 * a sandbox.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.NamedItemList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LogPreferenceList extends NamedItemList implements Externalizable {

   public static final long serialVersionUID = 1L;

   public LogPreferenceList() {
      super();
   }
   
   /**
    * Version 0 is written before the superclass data. readExternal reads it and discards it, so
    * the two must stay in the same order.
    */
   public void writeExternal(ObjectOutput out) throws IOException {
      int v = 0;
      out.writeInt(v);
      super.writeExternal(out);
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      in.readInt();
      super.readExternal(in);
   }
   
   /**
    * Each preference prunes its own unresolvable items. A preference is removed from the list only
    * when its pruning reports false. The result is true in every case.
    */
   public boolean removeInvalidItems(Sandbox sb) {
      ExtIterator it = itemIterator();
      for (it.reset(); it.hasNext(); ) {
         LogPreference lp = (LogPreference) it.next();
         if (!lp.removeInvalidItems(sb)) {
            it.remove();
         }
      }
      return true;
   }

}

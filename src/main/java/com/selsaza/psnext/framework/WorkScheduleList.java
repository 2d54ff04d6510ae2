package com.selsaza.psnext.framework;

import com.selsaza.psnext.setup.CFGLoadInfo;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.NamedItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.TimeZone;

public class WorkScheduleList extends NamedItemList implements Externalizable {
   private WorkSchedule defaultSchedule = null;

   public static final long serialVersionUID = -5250720265221057767L;

   public WorkScheduleList() {
   }

    //----------------------------------------------------------------------
   // External format
   //

   @Override
   public void writeExternal(ObjectOutput oos) throws IOException {

      super.writeExternal(oos);
      // The int is a format version placeholder; readExternal must read it back in the same
      // position.
      oos.writeInt(0);
      oos.writeObject(defaultSchedule);
   }

   @Override
   public void readExternal(ObjectInput ois)
         throws IOException, ClassNotFoundException {

      super.readExternal(ois);
      ois.readInt();
      defaultSchedule = (WorkSchedule)ois.readObject();
   }

   @Override
   public void assign(NamedItemList that, boolean cloneExisting) {
      // The default schedule is copied only from another WorkScheduleList, so other list types
      // leave it unchanged.
      super.assign(that, cloneExisting);

      if (that instanceof WorkScheduleList) {
         this.setDefaultSchedule(((WorkScheduleList)that).defaultSchedule);
      }
   }

   /**
    * Given a WorkSchedule object, it returns the WorkSchedule object from the list
    * that equals to the given schedule.
    * If the schedule object is not in this list, it returns the default schedule object
    * if  use_default is true, otherwise it returns null object.
    * @param schedule the WorkSchedule object
    * @param use_default true if to use default schedule
    * @return the equivalent WorkSchedule object in this list, or null if not
    */

   /** The other schedule of that name (not notThisOne): all items of the list are work schedules. */
   @Override
   public WorkSchedule findByName(String name, NamedItem notThisOne) {
      return (WorkSchedule) super.findByName(name, notThisOne);
   }

   public WorkSchedule findSchedule(WorkSchedule schedule, boolean use_default) {
      if (schedule != null) {
         // An internal id of -1 means the schedule has no id yet, so it is looked up by membership
         // and not by id.
         if (schedule.getInternalId() == -1) {
            if (contains(schedule))
               return schedule;
         } else {
            WorkSchedule ws = (WorkSchedule)findByInternalId(schedule.getInternalId());

            if (ws != null)
               return ws;
         }
      }

      // When use_default is true this can still add a "default" schedule through
      // getDefaultSchedule if none is set.
      return use_default ? getDefaultSchedule() : null;
   }


   /**
    * Picks the first item as default, or creates and adds a "default" schedule when the list is
    * empty.
    */
   public void ensureDefaultSchedule() {
      if (defaultSchedule == null) {
         if (isEmpty()) {
            // the standard week (Monday to Friday, 8-12 and 13-17) of a domain that stores none
            defaultSchedule = new WorkSchedule(TimeZone.getDefault(), "default");

            add(defaultSchedule);
         } else {
            defaultSchedule = (WorkSchedule)firstItem();
         }
      }
   }

   /** Same as {@link #getDefaultSchedule()}. */
   public WorkSchedule getDefault() {
      return getDefaultSchedule();
   }

   public WorkSchedule getDefaultSchedule() {
      // Reaching here with no default fails the Verify check, and then a default is set up anyway.
      if (defaultSchedule == null) {
         Verify.check(false);

         ensureDefaultSchedule();
      }

      return defaultSchedule;
   }

   /** An imported schedule that takes the place of the default one (same name) is the default from then on. */
   @Override
   public int addItem(NamedItem newItem, Boolean overwrite, CFGLoadInfo loadInfo) {
      boolean replacesDefault = defaultSchedule != null && findByName(newItem.getName(), null) == defaultSchedule;
      int index = super.addItem(newItem, overwrite, loadInfo);
      if (replacesDefault && !contains(defaultSchedule))
         defaultSchedule = (WorkSchedule)newItem;
      return index;
   }

   public void setDefaultSchedule(WorkSchedule def) {
      defaultSchedule = def;
   }
}

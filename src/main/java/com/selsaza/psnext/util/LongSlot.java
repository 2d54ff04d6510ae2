package com.selsaza.psnext.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <code>LongSlot</code>
 * A Slot that also carries the id of the non work period causing it.
 * @see com.selsaza.psnext.util.SlotLinkedList
 */
public class LongSlot extends Slot {

   /**
    * A nonWorkId of -1 means the slot has no associated non work period.
    */
   public static final long serialVersionUID = 1L;

   /** the id of the nonWorkPeriod causing this slot. */
   private long nonWorkId = -1;

   public LongSlot() {
      super();
   }

   public LongSlot(long start, long end, long nonWorkId) {
      super(start, end);
      this.nonWorkId = nonWorkId;
   }

   public LongSlot(long start, long end) {
      this(start, end, -1);
   }

   /**
    * Copying from a plain Slot always resets the non work id to -1, even when s is really a
    * LongSlot.
    */
   public LongSlot(Slot s) {
      this(s.getStart(), s.getEnd());
   }

   public LongSlot(LongSlot s) {
      super(s);
      nonWorkId = s.nonWorkId;
   }

   /**
    * @see java.lang.Object#clone()
    */
   public Object clone() {
      return new LongSlot(this);
   }

   /**
    * The version int is read and ignored; it must still be consumed so the Slot fields line up
    * with writeExternal.
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      in.readInt(); // version
      super.readExternal(in);
      nonWorkId = in.readLong();
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      out.writeInt(0); // version
      super.writeExternal(out);
      out.writeLong(nonWorkId);
   }

   /**
    * @param slot slot to copy into this one
    */
   public void copyFrom(LongSlot slot) {
      super.copyFrom(slot);
      nonWorkId = slot.nonWorkId;
   }

   /**
    * @param non_work_id new non work id associated with this slot
    */
   public void setNonWorkId(long non_work_id) {
      nonWorkId = non_work_id;
   }

   /**
    * @return the non work id associated with this slot
    */
   public long getNonWorkId() {
      return nonWorkId;
   }

   /**
    * @return the slot's value: its non work id (positive for non-working time)
    */
   public long getValue() {
      return getNonWorkId();
   }

   /**
    * @param w_slot slot to compare with
    * @return true if the slots match and have the same non work id
    */
   public boolean isSameSlot(LongSlot w_slot) {
      // Both slots must match and carry the same non work id, so two slots with equal bounds but
      // different ids are not equal.
      return super.sameAs(w_slot) && nonWorkId == w_slot.getNonWorkId();
   }

   /**
    * @param i_other object
    * @return true if other is equal
    */
   public boolean equals(Object i_other) {
      if (i_other instanceof LongSlot)
         return isSameSlot((LongSlot) i_other);
      else
         return false;
   }

   /**
    * @see com.selsaza.psnext.util.Slot#copyFrom(com.selsaza.psnext.util.Slot)
    */
   public void copyFrom(Slot slot) {
      super.copyFrom(slot);
      if (slot instanceof LongSlot)
         nonWorkId = ((LongSlot) slot).getNonWorkId();
   }

   /**
    * @see com.selsaza.psnext.util.Slot#sameAs(com.selsaza.psnext.util.Slot)
    */
   public boolean sameAs(Slot slot) {
      if (slot instanceof LongSlot)
         return isSameSlot((LongSlot) slot);
      else
         return false;
   }

   /**
    * @see com.selsaza.psnext.util.Slot#accepts4(com.selsaza.psnext.util.Slot)
    */
   public boolean accepts4(Slot slot) {
      // A plain Slot is never accepted, even one with matching bounds.
      if (slot instanceof LongSlot)
         return super.accepts4(slot) && nonWorkId == ((LongSlot) slot).getNonWorkId();
      else
         return false;
   }

}

/*
 * Holds a start and end pair of long times and answers overlap, containment and intersection
 * questions against a range. Each mutating setter, and shift, calls recordUndoState before
 * changing a field. When undo is enabled and the active ExtUndoManager has a sequence open, that
 * call adds an UndoSlotChange, which snapshots the current start and end and swaps them back on
 * undo or redo. The static accessors let the inner undo record read and write the fields without
 * recording a new undo. The externalized form is an int 0 followed by the two longs.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.util.Date;

public class Slot implements Externalizable, Cloner
{
   public static final long serialVersionUID = 5190241907432371969L;

   private long start;
   private long end;
   /**
    * Off by default and not part of the externalized form, so a slot that has been read back
    * starts with undo off.
    */
   private transient boolean undoEnabled = false;

   public Slot()
   {
      start = -1;
      end = -1;
   }

   public Slot(long start, long end)
   {
      this.start = start;
      this.end = end;
   }

   public Slot (Slot original)
   {
      // Copies undoEnabled as well, so a copy records undo if the original did.
      copyFrom(original);
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException
   {
      // A leading int 0 comes before the two longs; readExternal reads and discards it, so both
      // methods must keep this order.
      out.writeInt(0);
      out.writeLong(start);
      out.writeLong(end);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      in.readInt();
      start = in.readLong();
      end = in.readLong();
   }

   public void setUndoEnabled (boolean enabled)
   {
      undoEnabled = enabled;
   }

   public boolean isUndoEnabled ()
   {
      return undoEnabled;
   }

   public boolean sameAs (Slot slot)
   {
      return start == slot.start && end == slot.end;
   }

   @Override
   public boolean equals (Object obj2)
   {
      if (obj2 instanceof Slot)
      {
         Slot slot2 = (Slot) obj2;
         return sameAs(slot2);
      }
      return false;
   }

   @Override
   public int hashCode ()
   {
      // Folds each long's high and low halves the way Long.hashCode does and combines the results
      // with 31. This matches equals, which compares only start and end.
      return 31 * (int) (start ^ (start >>> 32)) + (int) (end ^ (end >>> 32));
   }

   public void copyFrom (Slot original)
   {
      start = original.start;
      end = original.end;
      undoEnabled = original.undoEnabled;
   }

   public void setRange(long start, long end)
   {
      // Only a real change records undo, and the record is made before the assignment because
      // UndoSlotChange snapshots the current values in its constructor.
      if (this.start != start || this.end != end)
      {
         recordUndoState();
         this.start = start;
         this.end = end;
      }
   }

   public void setStart(long start)
   {
      if (this.start != start)
      {
         recordUndoState();
         this.start = start;
      }
   }

   public long getStart() { return start; }

   public long getDuration() { return end - start; }

   /**
    * Get the length of overlap between the slot and a given range
    */
   public long overlapLength (long from, long to)
   {
      // Example: slot 0..10 against range 5..20 gives min(10,20) - max(0,5) = 5. An empty or
      // inverted range, or ranges that only touch an end, give 0.
      if (from < to && (start < to && end > from))
         return Math.min(end, to) - Math.max(start, from);
      return 0;
   }

   public void setEnd(long end)
   {
      if (this.end != end)
      {
         recordUndoState();
         this.end = end;
      }
   }

   public long getEnd() { return end; }
   /** the end of the slot (its finish time) */
   public long getFinish() { return getEnd(); }

   public boolean overlaps(long from, long to)
   {
      // An exact match counts even for a zero-length slot whose range has from equal to to.
      if (start == from && end == to)
         return true;

      if (start == end) // zero duration
      {
         // A zero-length slot at t overlaps when from <= t < to, so 5..5 against 5..10 is true and
         // against 0..5 is false.
         return end >= from && start < to;
      }

      // Otherwise the ends are half-open, so 0..5 and 5..10 do not overlap.
      return end > from && start < to;
   }

   public boolean contains(long timeMillis)
   {
      return start <= timeMillis && timeMillis < end;
   }

   public Slot intersect (long from, long to)
   {
      // Returns this slot itself when it lies within the range, so changing the result changes
      // this slot. Only a partial overlap creates a new Slot, and that new slot starts with undo
      // off.
      if (start == from && end == to)
         return this;

      if (start == end) // zero duration
      {
         if (end >= from && start < to)
            return this;
      }
      else if (end > from && start < to)
      {
         if (start >= from && end <= to)
            return this;

         // Example: slot 0..10 with range 5..20 gives a new Slot 5..10.
         return new Slot(Math.max(start, from), Math.min(end, to));
      }

      // Null when there is no overlap, under the same rules as overlaps.
      return null;
   }

   public void shift(long amount)
   {
      // A zero shift records no undo.
      if (amount != 0)
      {
         recordUndoState();
         start += amount;
         end += amount;
      }
   }

   @Override
   public Object clone()
   {
      // Built through the copy constructor, so undoEnabled carries over to the clone.
      return new Slot(this);
   }

   public boolean endsAtOrAfter (Slot slot)
   {
      // Compares this slot's end with the other slot's start, so 0..5 against 5..10 is true.
      return end >= slot.getStart();
   }

   public boolean accepts4(Slot slot2)
   {
      return true;
   }

   @Override
   public String toString()
   {
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
      // Dates use the default locale's short format. The duration is given in whole days by
      // integer division, so a 36-hour slot shows as (1d).
      return "" + dateFormat.format(new Date(start)) + " - "
         + dateFormat.format(new Date(end))
         + " ("
         + Long.toString((end - start) / (24 * 60 * 60 * 1000))
         + "d)";
   }

   public void onParentChanged(Slot newParent) {}
   public void onReset() {}

   public void recordUndoState ()
   {
      // Records only when undo is enabled on this slot, an active manager exists and a sequence is
      // open; otherwise the change cannot be undone.
      if (undoEnabled && ExtUndoManager.getActiveManager () != null && ExtUndoManager.getActiveManager ().isSequenceActive ())
      {
         ExtUndoManager.getActiveManager ().addUndo (new UndoSlotChange ());
      }
   }

   public static long startOf (Slot slot)
   {
      return slot.start;
   }

   public static long endOf (Slot slot)
   {
      return slot.end;
   }

   public static long setStartOf (Slot slot, long value)
   {
      // Assigns directly, without recording undo, so the undo record can restore values without
      // queuing a new record.
      slot.start = value;
      return value;
   }

   public static long setEndOf (Slot slot, long value)
   {
      slot.end = value;
      return value;
   }

   /**
    * Undo record that swaps the slot's start and end with the saved ones
    */
   class UndoSlotChange extends ExtUndo
   {
      public long oldStart;
      public long oldEnd;

      public UndoSlotChange ()
      {
         super ("Slot change data");
         // Holds the values from before the change, because recordUndoState runs before the fields
         // are assigned.
         oldStart = Slot.startOf (Slot.this);
         oldEnd = Slot.endOf (Slot.this);
      }

      private void swap ()
      {
         // Exchanges the current and saved values, so one method serves both undo and redo. After
         // setStart(15) on 10..20, undo restores 10 and saves 15, and redo puts 15 back.
         long tempStart = Slot.startOf (Slot.this);
         Slot.setStartOf (Slot.this, oldStart);
         oldStart = tempStart;
         long tempEnd = Slot.endOf (Slot.this);
         Slot.setEndOf (Slot.this, oldEnd);
         oldEnd = tempEnd;
      }

      @Override
      public void undo ()
      {
         super.undo ();
         swap ();
      }

      @Override
      public void redo ()
      {
         super.redo ();
         swap ();
      }
   }
}

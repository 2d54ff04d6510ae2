/*
 * Holds seven long values and a flag, with undo support and versioned externalization. Each public
 * setter does nothing when the value is unchanged. Otherwise it calls recordUndo first, so the
 * recorded edit snapshots the old state, and then assigns the new value. UndoDualParentEdit copies
 * every value when it is built, and its swapState exchanges those copies with the live fields, so
 * the same edit serves both undo and redo. The static accessors and setters touch the fields
 * directly without recording undo, which lets the edit restore state without adding new undo
 * entries.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A class for storing special, complex, or multiple parents.
 *
 */
public class DualParent implements Externalizable
{
//===========================================================================//
//                          Class Variables - Public                         //
//===========================================================================//

   public static final long serialVersionUID = 1;

//===========================================================================//
//                        Instance Variables - Private                       //
//===========================================================================//

   private long                first;
   private long                second;
   private long                third;
   /**
    * Written last in the stream; when the stream's version is below 1, readExternal copies second
    * into it.
    */
   private long                fourth;
   private long                fifth;
   private long                sixth;
   private long                seventh;
   private boolean               flag;

//===========================================================================//
//===========================================================================//
//                               Public Methods                              //
//===========================================================================//
//===========================================================================//

   public DualParent()
   {
   }

   /**
    * Copies all eight fields and records no undo; clone delegates here.
    */
   public DualParent(DualParent clone)
   {
      first = clone.first;
      second = clone.second;
      third = clone.third;
      fourth = clone.fourth;
      fifth = clone.fifth;
      sixth = clone.sixth;
      seventh = clone.seventh;
      flag = clone.flag;
   }

   @Override
   public Object clone()
   {
      return new DualParent(this);
   }

//===========================================================================//

   @Override
   public void writeExternal(ObjectOutput out)
      throws IOException
   {
      // The write order is version, first, second, third, fifth, sixth, seventh, flag, fourth.
      // readExternal must read in exactly this order, and fourth comes last so a stream without it
      // still matches the first eight reads.
      out.writeInt(1);   // version
      out.writeLong(first);
      out.writeLong(second);
      out.writeLong(third);
      out.writeLong(fifth);
      out.writeLong(sixth);
      out.writeLong(seventh);
      out.writeBoolean(flag);
      out.writeLong(fourth);   // Added in version 1
   }


   @Override
   public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
   {
      // Any version of 1 or more reads fourth. A version 0 stream with second = 42 ends with
      // fourth = 42.
      int version = in.readInt();

      first = in.readLong();
      second = in.readLong();
      third = in.readLong();
      fifth = in.readLong();
      sixth = in.readLong();
      seventh = in.readLong();
      flag = in.readBoolean();

      if (version >= 1)
      {
         // New parent
         fourth = in.readLong();
      }
      else
      {
         // Older versions: fourth defaults to second
         fourth = second;
      }
   }

//===========================================================================//

   public long getFirst()
   {
      return first;
   }

   public void setFirst(long n)
   {
      // Every setter follows this pattern: compare, record undo with the old value still in place,
      // then assign.
      if (first != n)
      {
         recordUndo();
         first = n;
      }
   }

//===========================================================================//

   public long getSecond()
   {
      return second;
   }

   public void setSecond(long n)
   {
      if (second != n)
      {
         recordUndo();
         second = n;
      }
   }

//===========================================================================//

   public long getThird()
   {
      return third;
   }

   public void setThird(long n)
   {
      if (third != n)
      {
         recordUndo();
         third = n;
      }
   }

   public boolean getFlag()
   {
      return flag;
   }
//===========================================================================//

   public long getFourth()
   {
      return fourth;
   }

   public void setFourth(long n)
   {
      if (fourth != n)
      {
         recordUndo();
         fourth = n;
      }
   }

//===========================================================================//

   public long getFifth()
   {
      return fifth;
   }

   public void setFifth(long n)
   {
      if (fifth != n)
      {
         recordUndo();
         fifth = n;
      }
   }

//===========================================================================//

   public long getSixth()
   {
      return sixth;
   }

   public void setSixth(long n)
   {
      if (sixth != n)
      {
         recordUndo();
         sixth = n;
      }
   }

//===========================================================================//

   public long getSeventh()
   {
      return seventh;
   }

   public void setSeventh(long n)
   {
      if (seventh != n)
      {
         recordUndo();
         seventh = n;
      }
   }

//===========================================================================//

   public void setFlag(boolean n)
   {
      if (flag != n)
      {
         recordUndo();
         flag = n;
      }
   }

//===========================================================================//

   public void recordUndo()
   {
      // With no active manager or no active sequence, changes are applied but nothing is recorded
      // to undo them.
      if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive())
      {
         // Each changed setter adds its own full snapshot, so setting two fields in one sequence
         // adds two edits.
         ExtUndoManager.getActiveManager().addUndo(new UndoDualParentEdit("DualParent edit"));
      }
   }


//===========================================================================//


   class UndoDualParentEdit extends ExtUndo
   {
      public long first;
      public long second;
      public long third;
      /**
       * The edit's fields are shifted against the parent's: fourth holds the parent's fifth, fifth
       * holds sixth, sixth holds seventh, and parentFourth holds the parent's own fourth.
       */
      public long fourth;
      public long fifth;
      public long sixth;
      public long parentFourth;
      public boolean flag ;

      public UndoDualParentEdit(String name)
      {
         super(name);
         first = firstOf(DualParent.this);
         second = secondOf(DualParent.this);
         third = thirdOf(DualParent.this);
         fourth = fifthOf(DualParent.this);
         fifth = sixthOf(DualParent.this);
         sixth = seventhOf(DualParent.this);
         flag = flagOf(DualParent.this);
         // Read directly because fourth has no static accessor pair.
         parentFourth = DualParent.this.fourth;
      }
      // Swaps the saved values with the current values of the parent object.
      private void swapState()
      {
         long longtemp;
         boolean booltemp;

         // Each pair puts the saved value into the parent and keeps the value it replaced. For
         // example, if first was 5 when recorded and later set to 9, undo restores 5 and stores 9,
         // and redo restores 9.
         longtemp = firstOf(DualParent.this);
         setFirstOf(DualParent.this, this.first);
         first = longtemp;
         booltemp = flagOf(DualParent.this);
         setFlagOf(DualParent.this, this.flag);
         flag = booltemp;
         longtemp = secondOf(DualParent.this);
         setSecondOf(DualParent.this, this.second);
         second = longtemp;
         longtemp = thirdOf(DualParent.this);
         setThirdOf(DualParent.this, this.third);
         third = longtemp;
         longtemp = fifthOf(DualParent.this);
         setFifthOf(DualParent.this, this.fourth);
         fourth = longtemp;
         longtemp = sixthOf(DualParent.this);
         setSixthOf(DualParent.this, this.fifth);
         fifth = longtemp;
         longtemp = seventhOf(DualParent.this);
         setSeventhOf(DualParent.this, this.sixth);
         sixth = longtemp;
         longtemp = DualParent.this.fourth;
         DualParent.this.fourth = this.parentFourth;
         parentFourth = longtemp;
      }

      @Override
      public void undo()
      {
         // The base class state is updated before the values are swapped; redo follows the same
         // order.
         super.undo();
         swapState();
      }

      @Override
      public void redo()
      {
         super.redo();
         swapState();
      }
   }


   /**
    * These static accessors bypass recordUndo, so swapState's restores never create new undo
    * entries.
    */
   public static long firstOf(DualParent anObject)
   {
      return anObject.first;
   }
   public static long secondOf(DualParent anObject)
   {
      return anObject.second;
   } public static long thirdOf(DualParent anObject)
   {
      return anObject.third;
   }
   public static long fifthOf(DualParent anObject)
   {
      return anObject.fifth;
   } public static long sixthOf(DualParent anObject)
   {
      return anObject.sixth;
   }
   public static long seventhOf(DualParent anObject)
   {
      return anObject.seventh;
   }
   public static boolean flagOf(DualParent anObject)
   {
      return anObject.flag;
   }
   /**
    * Each static setter returns the value it assigned.
    */
   public static long setFirstOf(DualParent anObject, long value)
   {
      anObject.first = value;
      return value;
   }
   public static long setSecondOf(DualParent anObject, long value)
   {
      anObject.second = value;
      return value;
   }
   public static long setThirdOf(DualParent anObject, long value)
   {
      anObject.third = value;
      return value;
   }
   public static long setFifthOf(DualParent anObject, long value)
   {
      anObject.fifth = value;
      return value;
   }
   public static long setSixthOf(DualParent anObject, long value)
   {
      anObject.sixth = value;
      return value;
   }
   public static long setSeventhOf(DualParent anObject, long value)
   {
      anObject.seventh = value;
      return value;
   }
   public static boolean setFlagOf(DualParent anObject, boolean value)
   {
      anObject.flag = value;
      return value;
   }

}

package com.selsaza.psnext.util;

/**
 * The Swapper is a simple way of making an undo work.  When a user makes an
 * edit, they should create an instance of the Swapper.  The Swapper instance
 * should keep the old state.
 *
 * Calling swap will effectively interchange the old state and the new state.
 * This allows the caller to first swap to apply the new state, and then
 * call swap() again to revert to the old state.
 *
 * This has the advantage of using the same logic to make the original edit, to
 * undo it, and to redo it.
 */
public interface Swapper {

   /**
    * Swap old for new.
    */
   public void swap();

   /**
    * Swapper for an int value.
    */
   public abstract class Int implements Swapper {
   }

   /**
    * Swapper for a boolean value.
    */
   public abstract class Boolean implements Swapper {
   }

   /**
    * Holds a long value that a subclass's swap() can exchange with the live state.
    */
   public abstract class Long implements Swapper {
      public long value;
      public Long( long v ) { value=v; }
   }

   /**
    * Swapper for an object value.
    */
   public abstract class Object implements Swapper {
   }
}

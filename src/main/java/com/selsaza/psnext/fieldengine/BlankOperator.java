/*
 * Function "blank", whose value is always null whatever its operands, and which is never dated.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * An operator to force blanks in a formula.
 */
public class BlankOperator extends FieldDataOperator
{
   public BlankOperator (final int id)
   {
      super (id);
      initResource(messages, "blank");
   }

   public String getFunctionName ()
   {
      return "blank";
   }

   public FieldData getData (final FieldSandbox sandbox, final ArrayList fields, final FieldDataProvider source,
                     final Slot timeRange, final ExtIterator cellConstraint,
                     final FieldDataOperator operator, final boolean debug)
      throws FieldGetDataException
   {
      // Returning null is how a blank reaches the caller. The operands are not evaluated at all,
      // so their side effects and errors never happen.
      return null;
   }


   /**
    * Whether the value of this operator is dated.
    */
   public boolean isDated()
   {
      return false;
   }

}

/*
 * A one-operand function operator registered under the resource key "abs". Its type check and its
 * evaluation both read the first operand and call negate on it, so the result type follows
 * whatever negate yields for that operand's type.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * An operator that returns the absolute value of the operand.
 */
public class AbsOperator extends FieldDataOperator
{
   public AbsOperator (final int id)
   {
      super (id);
      initResource(messages, "abs");
   }

   public int getOperatorCode()
   {
      return 1;
   }

   @Override
   public boolean isFunction ()
   {
      return true;
   }

   /** Read as a function: its name, then its operands in parentheses (ExpressionField.parseLevel). */
   public boolean isConstant()
   {
      return isFunction();
   }

   public FieldData checkTypes (final FieldSandbox sandbox, final ArrayList fields, final FieldDataOperator operator)
      throws Exception
   {
      // Only the first operand is read and any others are ignored; an empty list fails on get(0)
      // with an IndexOutOfBoundsException.
      return ((Field) fields.get (0)).getResultType (sandbox, operator).negate(sandbox);
   }

   @Override
   public FieldData getData (final FieldSandbox sandbox, final ArrayList fields, final FieldDataProvider source,
                         final Slot timeRange, final ExtIterator cellConstraint,
                         final FieldDataOperator operator, final boolean debug) throws FieldGetDataException
   {
      // The operand is evaluated with a null operator context rather than the one passed in, and
      // the returned data is then negated.
      return evaluate(sandbox, (Field) fields.get(0), source, timeRange,
               cellConstraint, null, debug).negate (sandbox);
   }

   @Override
   public String getFunctionName ()
   {
      return "abs";
   }
}

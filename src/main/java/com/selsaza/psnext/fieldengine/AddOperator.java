/*
 * Operator written as "+", either between two operands or before a single one. Type checking and
 * evaluation mirror each other: the first operand's result type or value is combined with the
 * second's through multiply. The one-operand form passes null as the second argument. Precedence 3
 * is also reported as its arity.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Addition operator.
 */
public class AddOperator extends FieldDataOperator
{
   public AddOperator (final int id)
   {
      super (id);
      initNames(messages, "add", false);
   }

   public int getOperatorCode()
   {
      return 1;
   }

   public boolean acceptsParameterCount(final int count)
   {
      // One operand is unary plus and two is binary addition; getOperatorCode reports only the
      // minimum of 1.
      return count == 1 || count == 2;
   }

   public boolean isOverloadable ()
   {
      return true;
   }

   public FieldData checkTypes (final FieldSandbox sandbox, final ArrayList fields, final FieldDataOperator operator)
      throws Exception
   {
      // Any operand count other than one takes the binary branch, which reads exactly the first
      // two operands.
      if (fields.size() == 1)
      {
         // unary +
         return ((Field)fields.get (0)).getResultType(sandbox, operator)
                                       .multiply(sandbox, null);
      }
      else
      {
         return ((Field)fields.get (0)).getResultType(sandbox, operator)
                                       .multiply(sandbox, ((Field)fields.get (1))
                                                    .getResultType(sandbox, operator));
      }
   }

  /**
   * Return the operator as a string
   *
   * @return the operator as a string
   */
   public String getOperatorString ()
   {
      return "+";
   }

   public int getPrecedence ()
   {
      return 3;
   }

   /** Read between its operands, at the level of subtraction (see ExpressionField.parseExpression). */
   public boolean isLazy ()
   {
      return true;
   }

   public int getArity ()
   {
      // Returns the precedence value 3, not the operand count of one or two.
      return getPrecedence();
   }

   @Override
   public FieldData getData (final FieldSandbox sandbox, final ArrayList fields, final FieldDataProvider source,
                     final Slot timeRange, final ExtIterator cellConstraint, final FieldDataOperator operator,
                     final boolean debug)
      throws FieldGetDataException
   {
      if (fields.size() == 1)
      {
         // unary +
         return evaluate(sandbox, (Field) fields.get(0), source, timeRange,
                  cellConstraint, null, debug).multiply(sandbox, null);
      }
      else
      {
         final FieldData operand1 = evaluate(sandbox, (Field) fields.get(0),
                           source, timeRange, cellConstraint, null, debug);
         // A null first operand makes the result null at once, and the second operand is then not
         // evaluated. The unary branch instead calls multiply on whatever evaluate returns.
         if( operand1 != null )
         {
            return operand1.multiply(sandbox,
                              evaluate(sandbox, (Field) fields.get(1),
                                source, timeRange, cellConstraint, null, debug));
         }
         return null;
      }
   }

   public boolean isInfix ()
   {
      return true;
   }
}

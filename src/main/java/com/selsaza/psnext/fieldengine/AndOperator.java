package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * And operator
 */
public class AndOperator extends FieldDataOperator
{
   public AndOperator (final int id)
   {
      super (id);
      initResource(messages, "and");
   }

   public int getOperatorCode()
   {
      return 2;
   }

   public boolean isOverloadable ()
   {
      return true;
   }

   public FieldData checkTypes (final FieldSandbox sandbox, final ArrayList fields, final FieldDataOperator operator)
      throws Exception
   {
      return ((Field) fields.get (0)).getResultType(sandbox, operator)
         .and(sandbox,
            ((Field) fields.get (1)).getResultType(sandbox, operator));
   }


   /**
    * And operator
    */
   @Override
   public FieldData getData( final FieldSandbox sandbox, final ArrayList fields, final FieldDataProvider source,
                        final Slot timeRange, final ExtIterator cellConstraint,
                        final FieldDataOperator operator, final boolean debug )
           throws FieldGetDataException
   {
      // Both operands are always evaluated; there is no short-circuit, and a null left result
      // would throw.
      return evaluate( sandbox, (Field) fields.get(0), source, timeRange, cellConstraint, null, debug )
                            .and(sandbox, evaluate(sandbox, (Field) fields.get(1),
                                          source, timeRange, cellConstraint, null, debug));
   }


  /**
   * Return the operator as a string
   *
   * @return the operator as a string
   */
   public String getAlternateName ()
   {
      return "AND";
   }


  /**
   * Return the operator in the function format.
   *
   * @return the operator as a string
   */
   public String getFunctionName ()
   {
      return "and";
   }

   /**
    * The lowest precedence shown here, so and binds looser than +.
    */
   public int getPrecedence ()
   {
      return 1;
   }

   /** Read between its operands, at the level of or (see ExpressionField.parseExpression). */
   public boolean isLazy ()
   {
      return true;
   }

   public int getArity ()
   {
      return getPrecedence();
   }
}

package com.selsaza.psnext.fieldengine;

/**
 * Average operator. Note that this aggregate computation is applied over the items of a list. If the
 * first parameter is not of list nature then the outer result after the computation is a scalar.
 */
public class AvgOperator extends AggregateOperator
{
   public AvgOperator( final int id )
   {
      super(id);
      initResource(messages, "avg");
   }

   public int getOperatorCode()
   {
      return 1;
   }


   /**
    * A null operand is skipped, so blanks neither add to the sum nor block it.
    */
   public FieldData operate( final FieldSandbox sandbox, FieldData base, FieldData addon, final LoopControl condition )
      throws FieldOperateException
   {
      if( base == null )
      {
        return addon;
      }
      if ( addon == null )
      {
        return base;
      }
      return base.increment(sandbox, addon);
   }


   /**
    * Compute the average (divide sum by number of elements).
    *
    * @param value FieldData sum
    * @param clicks int number of elements
    * @return new fielddata
    */
   public FieldData finishAggregate(final FieldSandbox sandbox, final FieldData value, final int clicks)
          throws FieldOperateException
   {
      if ( value != null )
      {
         // The sum is divided by the element count; a null sum stays null.
         return value.divide(sandbox, new FieldIntegerData(sandbox, clicks));
      }
      return null;
   }


   public String getFunctionName()
   {
      return "Avg";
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
}

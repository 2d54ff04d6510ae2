/*
 * Two-operand function that moves a date back to the start of the enclosing period of a fiscal
 * time scale. checkTypes requires a type-4 first operand and a type-18 second operand, and reports
 * the first operand's type as the result. getData relies on that check: it casts the evaluated
 * values to date and fiscal scale data and floors the date in the sandbox's time zone.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Compute the beginning of a fiscal scale that encloses the given date
 */
public class BeginningFiscalOperator extends FieldDataOperator
{
   public BeginningFiscalOperator(final int id)
   {
      super( id );
      initResource(messages, "BeginningOfFiscal");
   }

   @Override
   public String getFunctionName()
   {
      return "BeginOfFiscal";
   }

   @Override
   public int getOperatorCode()
   {
      return 2;
   }


   @Override
   public FieldData checkTypes( final FieldSandbox sandbox, final ArrayList fields, final FieldDataOperator operator )
           throws Exception
   {
      final FieldData arg1 = ((Field)fields.get(0)).getResultType(sandbox, operator);
      // The first operand is checked before the second, so when both are wrong only the first
      // error is reported.
      if ( arg1.getType() != 4 )
      {
         throw new Exception( MessageFormat.format( messages.getString("FirstParamDated"), getOperatorString() ) );
      }
      if (((Field)fields.get(1)).getResultType(sandbox, operator).getType() != 18 )
      {
         throw new Exception( MessageFormat.format( messages.getString("SecondParamFiscal"), getOperatorString() ) );
      }
      return arg1;
   }

   @Override
   public boolean isFunction()
   {
      return true;
   }

   /** Read as a function: its name, then its operands in parentheses (ExpressionField.parseLevel). */
   public boolean isConstant()
   {
      return isFunction();
   }

   @Override
   public FieldData getData( final FieldSandbox sandbox, final ArrayList fields, final FieldDataProvider source,
                     final Slot timeRange, final ExtIterator cellConstraint,
                     final FieldDataOperator operator, final boolean debug)
          throws FieldGetDataException
   {
      // The casts assume checkTypes has passed; a value of another class here ends in a
      // ClassCastException.
      final FieldDateData date = (FieldDateData) evaluate( sandbox, (Field) fields.get(0),
                                                      source, timeRange, cellConstraint, null, debug );
      final FieldFiscalScaleData scale = (FieldFiscalScaleData) evaluate( sandbox, (Field) fields.get(1),
                                                      source, timeRange, cellConstraint, null, debug );
      return new FieldDateData( sandbox, scale.getFiscalScale().floorTime( sandbox.getTimeZone(), date.getTime() ));
   }
}

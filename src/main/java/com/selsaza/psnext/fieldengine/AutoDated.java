/*
 * Function operator "DatedConstant", taking a value, a start date, an end date and a fiscal time
 * scale. checkTypes validates operands 1 to 3 and may turn a constant scale name into fiscal scale
 * data, which it stores back on the constant field. mergeIterators reads the same three operands
 * and walks consecutive time slots from the start to the end, cut where the scale's ceil puts
 * boundaries. getData returns the first operand's value for whatever time range it is asked about.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Function that is used to enter timephased cumulatives
 */
public class AutoDated extends FieldDataOperator
{
   public AutoDated(final int id)
   {
      super( id );
      initResource(messages, "DatedConstant");
   }

   /**
    * Return the operator in the native language
    *
    * @return the operator as a string
    */
   @Override
   public String getOperatorString()
   {
      return messages.getString("DatedConstant");
   }


   /**
    * Return the operator in the function format.
    *
    * @return the operator as a string
    */
   @Override
   public String getFunctionName()
   {
      return "DatedConstant";
   }


   @Override
   public int getOperatorCode()
   {
      return 4;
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
   public FieldData checkTypes( final FieldSandbox sandbox, final ArrayList fields, final FieldDataOperator operator )
           throws Exception
   {
      // Operands 1 and 2 must report type 4. They are checked one at a time, so the error names
      // the first one that fails; operand 0 is never checked.
      if ( ((Field)fields.get(1)).getResultType(sandbox, operator).getType() != 4 )
      {
         throw new Exception( MessageFormat.format( messages.getString("SecondParamDate"), getOperatorString() ) );
      }
      if ( ((Field)fields.get(2)).getResultType(sandbox, operator).getType() != 4 )
      {
         throw new Exception( MessageFormat.format( messages.getString("ThirdParamDate"), getOperatorString() ) );
      }

      final Field field = (Field)fields.get(3);
      FieldData data = field.getResultType(sandbox, operator);
      if ( data.getType() != 18 )
      {
         // A constant operand gets a second chance: its text is matched, ignoring case, against
         // the unit name and display name of each time scale. The first match replaces the
         // constant's data, so later checks and getDataSafe see the fiscal scale directly.
         if( field instanceof ConstantField )
         {
            // convert string to fiscal scale
            data = field.getFieldData();
            final String scale = data.toString();
            final ExtIterator iter = TimeScale.iterator(false);
            iter.reset();
            while( iter.hasNext() )
            {
               final TimeScale ts = (TimeScale)iter.next();
               if( ts.getUnitName().equalsIgnoreCase( scale ) ||
                   ts.getDisplayName().equalsIgnoreCase( scale ) )
               {
                  // found the fiscal time scale
                  data = new FieldFiscalScaleData( sandbox, new FiscalTimeScale("", ts) );
                  field.setFieldData( data );
                  break;
               }
            }
         }

         // Still not type 18, either because the field is not a constant or because no scale name
         // matched.
         if( data.getType() != 18 )
         {
            // not a fiscal scale
            throw new Exception( MessageFormat.format( messages.getString("Parameter_four_fiscal"), getOperatorString() ) );
         }
      }
      // The result type is that of operand 0; the date and scale operands only shape the time
      // slots.
      return ((Field)fields.get(0)).getResultType(sandbox, operator);
   }


   @Override
   public int getCombinedMode( final ArrayList fields )
   {
      return 2;
   }


   @Override
   public ExtIterator mergeIterators( final FieldSandbox sandbox,
                           final ArrayList fields, final FieldDataProvider source )
   {
      return new ExtIteratorAdapter()
      {
         // Iteration state. currentSlot stays null until reset runs, so reset must come before
         // hasNext, next or current.
         public Slot currentSlot = null;
         public long startTime;
         public long endTime;
         public PlainDate currentDate;
         public TimeScale timeScale;

         {
            // extract data for start, end, and the time scale
            final FieldData startDate = ((Field)fields.get(1)).getDataSafe(sandbox, source, null, null, null);
            if (startDate instanceof FieldDateData)
            {
               startTime = ((FieldDateData) startDate).getTime();
            }
            else
            {
               startTime = 0;
            }

            final FieldData endDate = ((Field)fields.get(2)).getDataSafe(sandbox, source, null, null, null);
            if (endDate instanceof FieldDateData)
            {
               endTime = ((FieldDateData) endDate).getTime();
            }
            else
            {
               // An end of -1 with the default start of 0 makes reset build a slot starting at 0,
               // and hasNext (0 <= -1) then returns false. A missing end date therefore yields no
               // slots.
               endTime = -1;
            }
            final FieldData fiscalData = ((Field)fields.get(3)).getDataSafe(sandbox, source, null, null, null);
            if ( fiscalData instanceof FieldFiscalScaleData )
            {
               timeScale = ((FieldFiscalScaleData)fiscalData).getFiscalScale();
            }
            else
            {
               // A missing or non-scale operand 3 falls back to monthly slots.
               timeScale = TimeScale.month;
            }
         }

         @Override
         public Object current()       // the content
         {
            return currentSlot;
         }


         @Override
         public Object clone()
         {
            // A clone is a fresh iterator built from the same operands, re-reading the dates and
            // the scale. It does not copy the position and needs its own reset.
            return AutoDated.this.mergeIterators(sandbox, fields, source);
         }

         @Override
         public boolean hasNext()
         {
            return currentSlot.getStart() <= endTime;
         }

         @Override
         public Object next()
         {
            final Slot result = currentSlot;
            // ceil is applied again to the date left by the previous step, and min keeps the last
            // slot from passing endTime. Once a slot reaches endTime, a sentinel starting at
            // endTime + 1 replaces it (endTime 100 gives Slot(101, 100)), so the next hasNext
            // returns false.
            if ( currentSlot.getEnd() < endTime )
            {
               timeScale.ceil( currentDate );
               currentSlot = new Slot( currentSlot.getEnd(),
                                       Math.min( endTime, currentDate.getTimeInMillis() ));
            }
            else
            {
               // out of scope
               currentSlot = new Slot( endTime + 1, endTime );
            }
            return result;
         }


         @Override
         public void reset()
         {
            // init the iterator
            currentDate = new PlainDate(sandbox.getTimeZone(), startTime);
            timeScale.ceil( currentDate );

            // The first slot runs from the start date to the time ceil computes from it, clipped
            // to the end date.
            currentSlot = new Slot( startTime, Math.min( endTime, currentDate.getTimeInMillis() ));
         }
      };
   }


   @Override
   public FieldData getData( final FieldSandbox sandbox, final ArrayList fields, final FieldDataProvider source,
                     final Slot timeRange, final ExtIterator cellConstraint, final FieldDataOperator operator,
                     final boolean debug)
          throws FieldGetDataException
   {
      // Passes its own operator argument through, unlike the operators here that evaluate their
      // operand with null.
      return evaluate( sandbox, (Field)fields.get(0), source, timeRange, cellConstraint, operator, debug );
   }
}

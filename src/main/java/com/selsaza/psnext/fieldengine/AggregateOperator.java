package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Base class for operators that operate on an entire list. This implementation
 * accounts for multivalue fields.
 */
public abstract class AggregateOperator extends FieldDataOperator
{
   public AggregateOperator( final int id )
   {
      super(id);
   }

   /**
    * First operand must be either scalar or multivalue of scalars. This makes the result
    * a scalar too. For example average 1,2,3 yields a single value 2.
    */
   @Override
   public FieldData checkTypes( final FieldSandbox sandbox, final ArrayList fields, final FieldDataOperator operator )
           throws Exception
   {
      // This operator is passed as context, not the caller's operator, so the operand knows it is
      // inside an aggregate.
      FieldData result = ((Field) fields.get(0)).getResultType( sandbox, this );
      if ( result instanceof FieldListData )
      {
         // previously processed multivalue
         result = ((FieldListData) result).getMasterData();
      }
      // The type check aggregates the element type with itself and finishes with a count of 1, so
      // the result has the same type as one element.
      return finishAggregate(sandbox, operate(sandbox, result, result, null), 1);
   }


   /**
    * Whether the field is evaluated without the cell constraint for this source: a field of the
    * globals (provider 0) has one value for every cell, and a field of the source's own kind is
    * read from the source, so neither is narrowed to the constrained cells.
    */
   protected boolean ignoresCellConstraint( final Field field, final FieldDataProvider source )
   {
      return field.getProviderId() == 0
             || ( source != null && field.getProviderId() == source.getFieldDataProviderId() );
   }

   /**
    * Turns the combined value of count elements into the result; a sum, minimum or maximum is
    * already the result (the average divides it by the count).
    */
   public FieldData finishAggregate( final FieldSandbox sandbox, final FieldData value, final int count )
           throws FieldOperateException
   {
      return value;
   }

   /**
    * First operand must be either scalar or multivalue of scalars. This makes the result
    * a scalar too. For example average 1,2,3 yields a single value 2.
    */
   @Override
   public FieldData getData( final FieldSandbox sandbox, final ArrayList fields, final FieldDataProvider source,
                        final Slot timeRange, final ExtIterator cellConstraint,
                        final FieldDataOperator operator, final boolean debug )
           throws FieldGetDataException
   {
      final Field field = (Field)fields.get(0);
      // Some fields ignore the cell constraint for this source; they are evaluated over all cells.
      final ExtIterator ci = ignoresCellConstraint(field, source) ? null : cellConstraint;
      final FieldData result = evaluate( sandbox, field, source, timeRange, ci, this, debug );
      if ( result instanceof FieldListData )
      {
         // list operator: Iterate over the items of a list and apply operator
         int count;
         final ExtIterator iter = ((FieldListData)result).dataIterator();
         iter.reset();
         if ( iter.hasNext() )
         {
            // at least one result row
            count = 1;
            // The first item is cloned so that aggregating into it never changes data held by the
            // list.
            FieldData data = (FieldData)((FieldData) iter.next()).clone();
            while( iter.hasNext() )
            {
               data = operate( sandbox, data, (FieldData)iter.next(), null );
               ++count;
            }
            // For example avg over 1,2,3 sums to 6 with count 3, and finishAggregate then gives 2.
            return finishAggregate(sandbox, data, count);
         }
         else
         {
            // report zero as default instead of blank
            final FieldData master = ((FieldListData)result).getMasterData();
            // For an empty list, a cleared copy of the master data gives a typed zero instead of
            // null.
            final FieldData data = (FieldData) master.clone();
            data.clear();
            return data;
         }
      }
      else
      {
         // A scalar operand is returned unchanged, as an aggregate over one value.
         return result;
      }
   }
}

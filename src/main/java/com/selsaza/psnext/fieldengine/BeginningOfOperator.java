package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Operator that shifts a date to the beginning of a time scale. The time scale is given by
 * the constructor of the operator.
 */
public class BeginningOfOperator extends DateDataOperator
{
   public TimeScale scale;
   /**
    * The time scale is fixed when the operator is built, so each scale needs its own instance.
    */
   public BeginningOfOperator( final int id, final String o, final String d, final TimeScale ts)
   {
      super( id, o, d );
      scale = ts;
   }

   public FieldData getData(final FieldSandbox sandbox, final ArrayList operands,
                           final FieldDataProvider source,
                           final Slot timeRange, final ExtIterator cellConstraint,
                           final FieldDataOperator operator, final boolean debug)
          throws FieldGetDataException
   {
      final FieldData date = evaluate( sandbox, (Field) operands.get(0),
                                      source, timeRange, cellConstraint, null, debug );
      // The cast assumes the operand was checked to be a date; a null or non-date value would
      // throw here.
      final long time = ((FieldDateData) date).getTime();
      return new FieldDateData( sandbox, scale.floorTime( sandbox.getTimeZone(), time) );
   }
}

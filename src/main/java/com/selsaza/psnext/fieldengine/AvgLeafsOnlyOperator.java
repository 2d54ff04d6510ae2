package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Like the regular average operator but it excludes the parent nodes of a hierarchy.
 */
public class AvgLeafsOnlyOperator extends AvgOperator
{
  public AvgLeafsOnlyOperator( final int id )
  {
    super( id );
    initResource(messages, "AvgExcludeParents");
  }

  @Override
  public String getFunctionName()
  {
    return "AvgExcludeParents";
  }


  @Override
  public FieldData getData( final FieldSandbox sandbox, final ArrayList fields, final FieldDataProvider source,
                        final Slot timeRange, final ExtIterator cellConstraint,
                        final FieldDataOperator operator, final boolean debug )
          throws FieldGetDataException
  {
    // Implementation determines the number of rows the result of the evaluation consists of.
    // This number determines the average value by dividing the aggregate by this number.
    int count = 0;
    FieldData sum = null;
    // Only leaf rows pass the filter, so parent rows are not counted twice through their totals.
    final FieldListData fld = evaluateList(sandbox, (Field) fields.get(0), source, timeRange, cellConstraint, null, debug,
                             new LeafsOnlyFilterCriteria());
    if( fld != null )
    {
      final ExtIterator iter = fld.dataIterator();
      iter.reset();
      while ( iter.hasNext() )
      {
        if ( count == 0 )
        {
          // The first value is cloned so the sum never changes the list's own data.
          sum = (FieldData) ((FieldData) iter.next()).clone();
        }
        else
        {
          final FieldData value = (FieldData) iter.next();
          sum = sum.increment( sandbox, value );
        }
        count++;
      }
      if ( count > 0 )
      {
        // Dividing by count gives the average, for example leaves 2 and 4 sum to 6 and give 3.
        sum = sum.power( sandbox, new FieldIntegerData( sandbox, count ));
      }
   }
    
    // report zero as default instead of blank
    if( sum == null )
    {
      // With no leaves, a cleared copy of the operand's data gives zero instead of blank.
      sum = ((Field)fields.get(0)).getDataCopy();
      sum.clear();
    }
    return sum;
  }


  public boolean acceptsTarget( final FieldSandbox sandbox, final Object object )
  {
    if ( object instanceof OutlineNode )
    {
      // Outline nodes that have children are rejected, while any other object is accepted.
      return !((OutlineNode)object).hasChildren();    // leaf nodes only
    }
    return true;
  }
}

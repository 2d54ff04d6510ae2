/*
 * Sums what one input field yields over a list, keeping only the items that
 * LeafsOnlyFilterCriteria lets through. getData resets any caller iterator and has evaluateList
 * gather the filtered values. It then folds the values with increment, starting from a reset copy
 * of the list's element template. acceptsTarget turns away outline nodes that have children and
 * accepts every other target.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Sums the values of leaf items only, excluding parent items.
 */
public class SumLeafsOnlyOperator extends SumOperator {

  public SumLeafsOnlyOperator(int operatorCode) {
    super(operatorCode);
    initResource(FieldDataOperator.messages, "SumExcludeParents");
  }

  @Override
  public String getTitle() {
    return "SumExcludeParents";
  }

  @Override
  public FieldData getData(FieldSandbox sandbox, ArrayList inputs, FieldDataProvider provider, Slot slot,
      ExtIterator iterator, FieldDataOperator target, boolean exception)
      throws FieldGetDataException {
    // The iterator may already have been walked, so it is rewound before evaluateList reads it.
    if (iterator != null) {
      iterator.reset();
    }

    FieldListData values = evaluateList(sandbox, (Field) inputs.get(0), provider, slot, iterator, null, exception,
        new LeafsOnlyFilterCriteria());

    FieldData result = null;
    if (values != null) {
      // A cleared copy of the list's element template gives the running total the items' data type
      // without changing the template itself.
      result = (FieldData) values.elementTemplate.clone();
      result.resetState();

      // iterate list and add each value together to get the sum
      ExtIterator i = values.getIterator();
      i.reset();
      while (i.hasNext()) {
        FieldData val = (FieldData) i.next();
        // increment returns the new total, so the result is reassigned on every item.
        result = result.increment(sandbox, val);
      }
    }

    // if the result is null return a default
    if (result == null) {
      // When evaluateList returns null, a reset copy of the input's data is returned, so callers
      // never receive null.
      result = ((Field) inputs.get(0)).getDataCopy();
      result.resetState();
    }

    return result;
  }

  @Override
  public boolean acceptsTarget(FieldSandbox sandbox, Object target) {
    // Only outline nodes without children are accepted; targets of any other kind always pass.
    if (target instanceof OutlineNode) {
      OutlineNode node = (OutlineNode) target;
      return !node.hasChildren();
    }
    return true;
  }

}

/*
 * Draws a random number from a triangular distribution, using the minimum, best estimate and
 * maximum given by the three inputs and the random source held by the parent class. The result is
 * a clone of the best-estimate value with only its number replaced, so it keeps that input's data
 * type.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.TriangularDistribution;

import java.util.ArrayList;

/**
 * Returns a random number with a triangular distribution defined by a minimum, a best estimate and
 * a maximum value.
 */
public class TriangularDistributionOperator extends RandomDistributionOperator {

  public TriangularDistributionOperator(int operatorCode) {
    super(operatorCode);
    initResource(FieldDataOperator.messages, "TriangDistr");
  }

  @Override
  public String getDisplayName() {
    return FieldDataOperator.messages.getString("TriangDistr");
  }

  @Override
  public int getOperatorCode() {
    // Always returns 3, whatever code was passed to the constructor.
    return 3;
  }

  @Override
  public FieldData evaluate(FieldSandbox sandbox, ArrayList fields, FieldDataProvider provider, Slot slot,
      ExtIterator iterator, FieldDataOperator target, boolean exception) throws FieldGetDataException {
    // The inputs are evaluated in the order minimum, best estimate, maximum, all with the same
    // provider, slot and iterator.
    double min = evaluateField(sandbox, (Field) fields.get(0), provider, slot, iterator, null, exception).getDoubleValue();
    FieldData value = evaluateField(sandbox, (Field) fields.get(1), provider, slot, iterator, null, exception);
    double bestEstimate = value.getDoubleValue();
    double max = evaluateField(sandbox, (Field) fields.get(2), provider, slot, iterator, null, exception).getDoubleValue();

    // The best-estimate data is cloned before setDoubleValue, so the evaluated input is left
    // unchanged.
    FieldData nv = (FieldData) value.clone();
    nv.setDoubleValue(TriangularDistribution.sample(random, min, bestEstimate, max));
    return nv;
  }
}

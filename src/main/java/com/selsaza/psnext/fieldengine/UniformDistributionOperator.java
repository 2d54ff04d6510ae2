/*
 * Draws a random number from a uniform distribution between the minimum and maximum given by the
 * two inputs, using the random source held by the parent class. The result is a clone of the
 * minimum's data with only its number replaced, so it keeps that input's data type.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.UniformDistribution;

import java.util.ArrayList;

/**
 * Returns a random number with a uniform distribution on the interval given by a minimum and a
 * maximum value.
 */
public class UniformDistributionOperator extends RandomDistributionOperator {

  public UniformDistributionOperator(int operatorCode) {
    super(operatorCode);
    initResource(FieldDataOperator.messages, "UniformDistr");
  }

  @Override
  public String getDisplayName() {
    return FieldDataOperator.messages.getString("UniformDistr");
  }

  @Override
  public int getOperatorCode() {
    // Always returns 2, whatever code was passed to the constructor.
    return 2;
  }

  @Override
  public FieldData evaluate(FieldSandbox sandbox, ArrayList fields, FieldDataProvider provider, Slot slot,
      ExtIterator iterator, FieldDataOperator target, boolean exception) throws FieldGetDataException {
    // The minimum's FieldData is kept, not just its double, because its clone becomes the result.
    FieldData value = evaluateField(sandbox, (Field) fields.get(0), provider, slot, iterator, null, exception);
    double min = value.getDoubleValue();
    double max = evaluateField(sandbox, (Field) fields.get(1), provider, slot, iterator, null, exception).getDoubleValue();

    // Cloning leaves the evaluated minimum unchanged while setDoubleValue stores the sample.
    FieldData nv = (FieldData) value.clone();
    nv.setDoubleValue(UniformDistribution.sample(random, min, max));
    return nv;
  }
}

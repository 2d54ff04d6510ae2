package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.NormalDistribution;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Normal distribution (average, std)
 * 
 */
public class NormalDistributionOperator extends RandomDistributionOperator {

    public NormalDistributionOperator(int operatorId) {
        super(operatorId);

        initResource(messages, "NormalDistr");
    }

    @Override
    public String getDisplayName() {
        return messages.getString("NormalDistr");
    }

    @Override
    public int getOperatorCode() {
        return 2;
    }

    /**
     * Calculates field value.
     * @param context  Sandbox context
     * @param fields  List of fields
     * @param target  data provider the fields are evaluated against
     * @param slot    Slot for which to calculate field value
     * @return FieldData field value
     * @see com.selsaza.psnext.fieldengine.FieldData
     */
    @Override
    public FieldData evaluateSlot(FieldSandbox context, ArrayList fields, 
                                  FieldDataProvider target, 
                                  Slot slot, ExtIterator e, FieldDataOperator parent, boolean isPartial) 
            throws FieldGetDataException {

        FieldData average = evaluateField(context, (Field)fields.get(0), target, slot, e, null, isPartial);
        double avg = average.getDoubleValue();
        // Operand 0 is the mean and operand 1 the standard deviation, both read as doubles for the
        // same slot.
        double std = evaluateField(context, (Field)fields.get(1), target, slot, e, null, isPartial).getDoubleValue();

        // The result keeps the average's data type. Only its value is replaced by the sample.
        FieldData newDistribution = (FieldData) average.clone();
        // The shared random source drives the sample, so results vary between evaluations.
        newDistribution.setDoubleValue( 
                NormalDistribution.sampleGaussian(random, avg, std));

        return newDistribution;
    }	
}

package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Return true if the specified value is in the sub-values (or the sub-row).
 */
public class ContainsOperator extends FieldDataOperator {
    public ContainsOperator(int defaultId) {
        super(defaultId);
        initResource( messages, "contains" );    
    }
    
    public int getOperatorCode() {
        return 2;
    }

    public boolean isLazy() {
		return true;
	}

	public String getTitle() {
        return "contains";
    }
    
    public String getShortName() {
        return "LIKE";
    }
    public FieldData validate(FieldSandbox theSandbox, ArrayList parameters, FieldDataOperator enclosingOperator) throws Exception {
        return ((Field)parameters.get(0)).cloneData(theSandbox, enclosingOperator).matches(theSandbox,((Field)parameters.get(1)).cloneData(theSandbox, enclosingOperator));
    }
    
	public FieldData execute(FieldSandbox theSandbox,
			ArrayList parameters, 
			FieldDataProvider dataProvider,
			Slot iterator,
			ExtIterator sublist,
			FieldDataOperator enclosingOperator,
			boolean currentOnly)
	        throws FieldGetDataException {
		Field fieldContaining = (Field)parameters.get(0);
		FieldData fieldContained = evaluateField(theSandbox,(Field)parameters.get(1),dataProvider,iterator,sublist,null,currentOnly);
    
		// performance enhancement:
		// if the contained value is not a list (type code 12) and the container is an
		// operator over a reference, evaluate it with an accumulator that stops at the first match
		if (!(fieldContained.getTypeCode() == 12) && fieldContaining instanceof OperatorField) {
			OperatorField operator = (OperatorField)fieldContaining;
			
	    	if (operator.getOperator().getOperatorId() == 18 &&
	    		operator.getField(0) instanceof OperatorField.WithReferenceInterface) {
	    		// The accumulator stops iteration at the first matching element, so the remaining
	    		// rows are not evaluated.
	    		ContainsShortCircuitAccumulator theAccumulator = new ContainsShortCircuitAccumulator(fieldContained);
	    		return evaluateField(theSandbox,operator.getField(0),dataProvider,iterator,sublist,theAccumulator,currentOnly);
	    	}
		}
		return evaluateField(theSandbox,fieldContaining,dataProvider,iterator,sublist,null,currentOnly).matches(theSandbox,fieldContained);
	}
}

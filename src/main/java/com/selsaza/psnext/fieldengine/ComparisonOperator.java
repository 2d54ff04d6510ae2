/*
 * Base for two-operand comparisons whose subclasses supply compare, which both validate and
 * execute end in. validate clones each parameter's data, checks that the pair is acceptable, and
 * runs compare on the clones to get the result type. execute evaluates both parameters against the
 * current provider and iterator and compares the evaluated values.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Common methods for binary comparison operators.
 *
 */
public abstract class ComparisonOperator extends FieldDataOperator {

    public ComparisonOperator(int defaultId) {
        super(defaultId);
    }
    
    public int getOperatorCode() {
        return 2;
    }

    public boolean isLazy() {
		return true;
	}

	public int getArity() {
    	return 2;
    }
    
    // Compare two evaluated operands
    public abstract FieldData compare(FieldSandbox theSandbox,
                                    FieldData p1,
                                    FieldData p2)
    throws FieldGetDataException;
    
    public FieldData validate(FieldSandbox theSandbox, ArrayList parameters, FieldDataOperator enclosingOperator) throws Exception {
        Field param1 = (Field)parameters.get(0);
        Field param2 = (Field)parameters.get(1);
        FieldData p1 = param1.cloneData(theSandbox, enclosingOperator);
        FieldData p2 = param2.cloneData(theSandbox, enclosingOperator);
        // The pair is rejected when either side is null. It is also rejected when the first side
        // does not accept the second as an operand, unless the second is a ConstantField whose
        // data is editable, in which case the pair passes even without acceptance.
        if (p1 == null || p2 == null || !(p1.acceptsOperand(p2) || (param2 instanceof ConstantField && p2.isEditable())))
            throw new Exception(MessageFormat.format(messages.getString("The_data_types_for_the_parameters"),
                                                     new Object[]{getDisplayName(),(p1 == null ? "NULL" : p1.getText()),(p2 == null ? "NULL" : p2.getText())}));

        // The result type is obtained by running the real comparison on the cloned data.
        return compare(theSandbox, p1, p2);
    }
    
	// execute a comparison operation
    public FieldData execute(FieldSandbox theSandbox,
			ArrayList parameters, 
			FieldDataProvider dataProvider,
			Slot iterator,
			ExtIterator sublist,
			FieldDataOperator enclosingOperator,
			boolean currentOnly)
	        throws FieldGetDataException {
        Field param1 = (Field)parameters.get(0);
        Field param2 = (Field)parameters.get(1);
        // Both operands are always evaluated, left then right, before compare runs, and no
        // accumulator is passed.
        FieldData p1 = evaluateField(theSandbox,param1,dataProvider,iterator,sublist,null,currentOnly);
        FieldData p2 = evaluateField(theSandbox,param2,dataProvider,iterator,sublist,null,currentOnly);
        
        return compare(theSandbox, p1, p2);
    }
}

/*
 * Picks a result by matching a selector, which is parameter 0, against parameters laid out as
 * case/result pairs, with an optional trailing default when the parameter count is even. validate
 * walks the same layout on cloned data. It checks that each case fits the selector's type and
 * folds every result's type into one. executeShortCircuit takes that folded type. It evaluates the
 * selector and then the cases in order, and evaluates only the result of the first case for which
 * valuesMatch holds. Subclasses change the test by overriding valuesMatch.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The "choice" (case) operator: returns the value paired with the first matching case,
 * or the trailing default value.
 */
public class CaseOperator extends FieldDataOperator implements CanShortCircuit {
    public CaseOperator(int defaultId) {
        super(defaultId);
        initResource( messages, "Choice" );    
    }
    
    public int getOperatorCode() {
        return 3;
    }

    public boolean isConstant() {
		return true;
	}

	public boolean matchesCode(int theCode) {
        // Accepts any code of 3 or above, not only this operator's own code.
        return theCode >= 3;
    }
    
    public boolean isDated() {
		return true;
	}

	public String getTitle() {
        return "Choice";
    }
    
    public FieldData validate(FieldSandbox theSandbox, ArrayList parameters, FieldDataOperator enclosingOperator) throws Exception {
        Field paramField = (Field)parameters.get(0);
        FieldData initialVal = paramField.cloneData(theSandbox, enclosingOperator);
        FieldData returnValue = null;

        int i;
        // Steps over the case/result pairs. With 6 parameters, i takes the values 1 and 3 and the
        // loop exits at i = 5, which leaves parameter 5 as the default. With 5 parameters the loop
        // also exits at 5, and no default remains.
        for (i=1; i < parameters.size() - 1; i+=2) {
            paramField = (Field)parameters.get(i);
            FieldData compVal = paramField.cloneData(theSandbox, enclosingOperator);
            // type code 12 is list data
            if (getOperatorId() == 127 && compVal.getTypeCode() == 12 && initialVal.getTypeCode() != 12) {
                // For operator id 127, a list case compared against a non-list selector is checked
                // through its element template. Each element must then fit the selector's type.
                compVal = ((FieldListData)compVal).getElementTemplate();
            }
            
            // In the error text, i+1 gives the case's 1-based parameter position.
            if (!initialVal.acceptsOperand(compVal))
                throw new Exception(MessageFormat.format(messages.getString("The_data_types_for_the_parameters1"),
                                                         new Object[]{getDisplayName(),new Integer(i+1),(initialVal == null ? "NULL" : initialVal.getText()),(compVal == null ? "NULL" : compVal.getText())}));
            
            paramField = (Field)parameters.get(i+1);
            // Each result's data is merged into the running type through coerceData, starting from
            // null. The returned type therefore covers every branch.
            returnValue = coerceData(theSandbox,
                                     paramField.cloneData(theSandbox, enclosingOperator),
                                     returnValue);
            
        }
        
        // Here i equals the size minus one only when a default parameter exists, and its type is
        // folded in as well.
        if (i < parameters.size()) {
            paramField = (Field)parameters.get(i);
            returnValue = coerceData(theSandbox,
                                    paramField.cloneData(theSandbox, enclosingOperator),
                                    returnValue);
        }

        return returnValue;    
    }
    
    public FieldData execute(FieldSandbox theSandbox,
                                      ArrayList parameters, 
                                      FieldDataProvider dataProvider,
                                      Slot iterator,
                                      ExtIterator sublist,
                                      FieldDataOperator enclosingOperator,
                                      boolean currentOnly)
    throws FieldGetDataException {
        Verify.isTrue(false,"Should never call a short-circuit op with this signature");

        // The folded result type is recomputed here because executeShortCircuit needs it. If
        // validation throws, null is passed on, which makes executeShortCircuit throw
        // FieldGetDataException.
        FieldData returnData;
        try {
	        returnData = validate(theSandbox, parameters, enclosingOperator);
        }
        catch (Exception theExc) {
            returnData = null;
        }
        	        
        return executeShortCircuit(theSandbox, parameters, dataProvider,
                        iterator,sublist,enclosingOperator,currentOnly,
                        returnData);
    }
    
    public FieldData executeShortCircuit(FieldSandbox theSandbox,
                                      ArrayList parameters, 
                                      FieldDataProvider dataProvider,
                                      Slot iterator,
                                      ExtIterator sublist,
                                      FieldDataOperator enclosingOperator,
                                      boolean currentOnly,
									  FieldData fieldType)
    throws FieldGetDataException {
        FieldData returnValue = null;
        
        // There is no result type, for example after a validation failure, so there is nothing to
        // coerce to.
        if (fieldType == null) {
            throw new FieldGetDataException();
        }
        
        Field paramField = (Field)parameters.get(0);
        FieldData initialVal = evaluateField(theSandbox,paramField,dataProvider,iterator,sublist,null,currentOnly);
        int i;
        for (i=1; i < parameters.size() - 1; i+=2) {
            paramField = (Field)parameters.get(i);
            FieldData compVal = evaluateField(theSandbox,paramField,dataProvider,iterator,sublist,null,currentOnly);
            // Cases are evaluated one at a time. Once one matches, only its paired result is
            // evaluated and the loop stops, so later cases and results are never evaluated.
            if (valuesMatch(theSandbox,initialVal,compVal)) {
                paramField = (Field)parameters.get(i+1);
                returnValue = evaluateField(theSandbox,paramField,dataProvider,iterator,sublist,null,currentOnly);
                if (returnValue == null) {
                    throw new FieldOperateException();
                }
                break;
            }
        }
        
        if (returnValue == null) {
            // An even parameter count means a default is present. For example, size 6 gives the
            // default at index 5. With an odd count and no match, an empty copy of the result type
            // is returned.
            if ((parameters.size() & 0x01) ==  0) {
                paramField = (Field)parameters.get(parameters.size()-1);
                returnValue = evaluateField(theSandbox,paramField,dataProvider,iterator,sublist,null,currentOnly);
            } else {
                returnValue = (FieldData)fieldType.clone();
                returnValue.resetState();
            }
        }
         			
        if (returnValue == null)
		    throw new FieldOperateException();

        // Every branch, including the default and the empty copy, is coerced to the type found by
        // validate.
        return returnValue.coerceTo(theSandbox, fieldType, false);
    }
    
    public boolean valuesMatch(FieldSandbox theSandbox,
                        FieldData currentValue,
                        FieldData comparisonValue) {

	    // type code 12 is list data
	    if (comparisonValue.getTypeCode() == 12 && currentValue.getTypeCode() != 12) {
	        // A list case matches when any of its elements compares equal to the selector. For
	        // example, selector 5 against the list {3, 5} matches. If no element is equal, the
	        // direct comparison below is still tried.
	        for (Iterator iter = ((FieldListData)comparisonValue).valueIterator(); iter.hasNext(); ) {
	            
	            if (currentValue.compareValues(theSandbox, (FieldData)iter.next()) == 0) 
	                return true;
	        }
	
	    }

		return currentValue.compareValues(theSandbox,comparisonValue) == 0;
	}
}

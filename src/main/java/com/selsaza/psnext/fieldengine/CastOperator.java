/*
 * Converts its single operand to a target data type fixed at construction. validate accepts the
 * call only when the target type is valid and the first parameter's cloned data is type-compatible
 * with it, and it then reports the target as the result type. execute evaluates the operand and
 * coerces it to the target.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

public class CastOperator extends FieldDataOperator {
    public String name;
    public String localizedName;
    public FieldData targetType;
    
    public CastOperator(String theName, int defaultId, FieldData theTargetType) {
        super(defaultId);
        name = theName;
        // The constructor's name serves as the resource key for the localized name and for
        // initResource, and it is also returned as the title.
        localizedName = messages.getString(name);
        targetType = theTargetType;
        initResource( messages, name );    
    }
    
    
    public int getOperatorCode() {
        return 1;
    }
    
    public boolean isConstant() {
		return true;
	}

	public String getTitle() {
        return name;
    }
    
    public FieldData validate(FieldSandbox theSandbox, ArrayList parameters, FieldDataOperator enclosingOperator) throws Exception {
        if (targetType.isValid(theSandbox) &&
        	((Field)parameters.get(0)).cloneData(theSandbox, enclosingOperator).isTypeCompatible(targetType,true)) {
            return targetType;
        }
        
        throw new Exception(MessageFormat.format(messages.getString("Cannot_cast_to_0_"),new Object[]{targetType.getText()}));
    }
    
    public FieldData execute(FieldSandbox theSandbox,
			ArrayList parameters, 
			FieldDataProvider dataProvider,
			Slot iterator,
			ExtIterator sublist,
			FieldDataOperator enclosingOperator,
			boolean currentOnly)
	        throws FieldGetDataException {
        Field paramField = (Field)parameters.get(0);

        FieldData returnData = evaluateField(theSandbox,paramField,dataProvider,iterator,sublist,null,currentOnly).coerceTo(theSandbox, targetType, true);
        
        // A coercion that yields null is reported as FieldGetDataException instead of being
        // returned.
        if (returnData != null)
            return returnData;
        
        throw new FieldGetDataException();
    }
}

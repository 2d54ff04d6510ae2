/*
 * Boolean test over one field. Validation clones the field's data into the sandbox and declares a
 * boolean result. Evaluation wraps in a FieldBooleanData whatever the inherited isTrue reports for
 * that field on the current object and slot.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Operator that determines if a field is empty
 */

public class IsZeroOperator extends FieldDataOperator
{
    public  IsZeroOperator(int _typecode)
    {
        super(_typecode);
        loadResources(messages, "isEmpty");  //$NON-NLS-1$
    }
    
    @Override
	public int getOperatorCode()
    {
        return 1;
    }
    
    @Override
	public FieldData validate(FieldSandbox _sandbox,ArrayList _params, FieldDataOperator _theOperator) throws Exception
    {
    	Field myref = (Field)_params.get(0);
    	myref.cloneData(_sandbox, _theOperator);
        return new FieldBooleanData(_sandbox);
    }
    
    @Override
	public FieldData evaluateArguments(FieldSandbox _sandbox,ArrayList _params, FieldDataProvider  _object, Slot  _slot, ExtIterator _xtraRef,FieldDataOperator _theOperator,boolean isLocalOverrideEnabled) throws FieldGetDataException
    {
        // The extra reference, the operator and the local-override flag are passed to isTrue
        // unchanged.
        boolean result = isTrue((Field)_params.get(0), _sandbox, _object, _slot, _xtraRef,_theOperator,isLocalOverrideEnabled);
        return new FieldBooleanData(_sandbox, result);
    }
    
    @Override
	public String getTitle() {
        return "IsEmpty";   //$NON-NLS-1$ 
    }

    @Override
	public boolean isConstant() {
        return true;
    }

 }

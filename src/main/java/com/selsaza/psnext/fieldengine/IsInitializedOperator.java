/*
 * Boolean operator that reports whether a user-defined field holds a value for the evaluated
 * object. Validation rejects any other kind of field with an ExtException. Evaluation tests
 * whether the field's user data for the object is non-null.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Operator that determines if user fields have any value
 */

public class IsInitializedOperator extends FieldDataOperator
{
    public  IsInitializedOperator(int _typecode)
    {
        super(_typecode);
        loadResources(messages, "IsInitialized");  //$NON-NLS-1$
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
    	// The argument's data is cloned with the sandbox and operator before its kind is checked.
    	myref.cloneData(_sandbox, _theOperator);
        if (myref instanceof UserField)
            return new FieldBooleanData(_sandbox);
        throw new ExtException("The IsInitialized function can only be used with user-defined fields");  //$NON-NLS-1$
    }
    
    @Override
	public FieldData evaluateArguments(FieldSandbox _sandbox,ArrayList _params, FieldDataProvider  _object, Slot  _slot, ExtIterator _xtraRef,FieldDataOperator _theOperator,boolean isLocalOverrideEnabled) throws FieldGetDataException
    {
        // Starts as true, so a field that is not a UserField, which validation already rejects,
        // reads as initialized.
        boolean result = true;
        Field myref = (Field)_params.get(0);
        if (myref instanceof UserField)
            result = ((UserField)myref).getUserData(_object)!=null;
        return new FieldBooleanData(_sandbox, result);
    }
    
    @Override
	public String getTitle() {
        return "IsInitialized";   //$NON-NLS-1$ 
    }

    @Override
	public boolean isConstant() {
        return true;
    }

 }

/*
 * Picks the last element of a list, or the value for the last row of a looping reference field.
 * operate keeps the newer non-null value, so folding a sequence with it ends on the last non-null
 * item. validate and evaluateArguments both check first for a looping
 * OperatorField.WithReferenceInterface, then treat parameter 0 as a list.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

public class LastInListOperator extends FieldDataOperator
{
    public LastInListOperator(int _typecode)
    {
        super(_typecode);
        loadResources(messages, "LastInList");  //$NON-NLS-1$
    }
    
    @Override
	public String getTitle() {
        return "Last";  //$NON-NLS-1$
    }
    
    @Override
	public boolean isConstant() {
        return true;
    }
 
    @Override
	public int getOperatorCode()
	{
	    return 1;
	}
	@Override
	public FieldData operate(FieldSandbox _sandbox,FieldData _currentResult, FieldData _next, LoopControl _ctrl) throws FieldOperateException
	{
		// A null _next keeps the current result, so a null never overwrites an earlier value.
		return ((_next!=null?_next:_currentResult));
	}

	@Override
	public FieldData validate(FieldSandbox _sandbox,ArrayList _params, FieldDataOperator _theOperator) throws Exception
	{
		
		Field field = (Field)_params.get(0);
        if (field instanceof OperatorField.WithReferenceInterface)
        {
    		if (((OperatorField.WithReferenceInterface)field).getReferenceField() != null && ((OperatorField.WithReferenceInterface) field).isLoop())
    			return field.cloneData(_sandbox, this);
        }
        		
		FieldData result = ((Field)_params.get(0)).cloneData(_sandbox, null);
		// An outer operator, when given, is applied to the cloned value; the outcome must be a
		// list, and its element template becomes the result type.
		if (_theOperator != null)
	        result = _theOperator.operate(_sandbox, null, result, null);
        if (result instanceof FieldListData)
            return ((FieldListData)result).elementTemplate;
        throw new Exception(MessageFormat.format(messages.getString("FirstParamList"), new Object[]{getDisplayName()}));  //$NON-NLS-1$
	}

	@Override
	public FieldData evaluateArguments(FieldSandbox _sandbox, ArrayList _params, FieldDataProvider  _object, Slot  _slot, ExtIterator _xtraRef,FieldDataOperator _theOperator,boolean isLocalOverrideEnabled) throws FieldGetDataException
	{
		Field field = (Field)_params.get(0);
        if (field instanceof OperatorField.WithReferenceInterface)
        {
    		if (((OperatorField.WithReferenceInterface)field).getReferenceField() != null && ((OperatorField.WithReferenceInterface) field).isLoop())
    		{
    			Object obj = ((OperatorField)field).iterate(_sandbox, _object, _xtraRef, _slot);
    			Field refField = ((OperatorField)field).getReferenceField(); 
    			FieldDataProvider dataProvider = null;
    			if (obj instanceof FieldDataProvider)
    				dataProvider = (FieldDataProvider)obj;
    			else
    			{
    				ExtIterator it = (ExtIterator)obj;
    				// Jumps to the end and steps back; if the iterator throws, it walks forward
    				// instead and keeps the last row seen.
    				try
    				{
    					it.moveToEnd();
    					if (it.hasPrevious())
    						dataProvider = (FieldDataProvider)it.previous();
    				}
    				catch (Exception _e)
    				{
        				it.moveToStart();
        				while (it.hasNext())
            				dataProvider = (FieldDataProvider)it.next();
    				}
    			}
    			// With no rows, the result is whatever getFieldData gives for the reference field.
    			if (dataProvider == null)
    				return getFieldData(refField);
    			return evaluateField(_sandbox, refField, dataProvider, _slot, null, null, isLocalOverrideEnabled);
    		}
        }
        
		FieldData result = evaluateField(_sandbox, (Field)_params.get(0), _object, _slot, _xtraRef, null, isLocalOverrideEnabled);
		if (result instanceof FieldListData)
		{
			// A non-editable list yields its element at index count-1; an editable one yields a
			// new, reset element instead of an existing one.
			if (!result.isEditable())
				result = ((FieldListData)result).elementAt(((FieldListData)result).count()-1);
			else
			{
				result = ((FieldListData)result).newElement();	
				result.resetState();
			}
		}
		// A value that is not a list is returned unchanged.
		return result;
	}
}

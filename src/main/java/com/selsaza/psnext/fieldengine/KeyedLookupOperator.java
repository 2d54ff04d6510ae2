/*
 * Looks up a key in a table and returns a value from the matching row. Parameter 0 gives the key
 * on the current object, and parameter 1 is a reference that resolves to one row or an iterator of
 * rows. Parameter 2 is the key column read on each row, parameter 3 the value field read on the
 * matched row, and optional parameter 4 a default evaluated on the current object. mergeIterators
 * and mergeSlots gather the iterators and slots of all these fields across each table row.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotChangeIterator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class KeyedLookupOperator extends FieldDataOperator
{
    public KeyedLookupOperator(int _typecode)
    {
        super(_typecode);
        loadResources(messages, "KeyLookup");  //$NON-NLS-1$
    }
    
    @Override
	public String getTitle()
    {
        return "KeyLookup";  //$NON-NLS-1$
    }
    
    @Override
	public boolean isConstant()
	{
		return true;
	}
    
    @Override
	public boolean isDated()
    {
        return true;
    }
    
    @Override
	public boolean acceptsParameter(int index)
    {
    	return index == 2;
    }
    
    @Override
	public int getOperatorCode()
    {
        return 4;
    }
    
    @Override
	public boolean matchesCode(int _code)
    {
    	return _code == 4 || _code == 5;
    }

    @Override
	public FieldData operate(FieldSandbox _sandbox,FieldData _data, FieldData _data2, LoopControl _ctrl) throws FieldOperateException
    {
    	// There is no pairwise form, so any binary operate call fails with FieldOperateException.
    	throw new FieldOperateException();
    }
    
    @Override
	public FieldData validate(FieldSandbox _sandbox,ArrayList _params, FieldDataOperator _theOperator) throws Exception
    {
        // The key type comes from parameter 0, or from its element template when it is a list;
        // parameter 2's data must accept a value of that type as an operand.
        Field field = (Field)_params.get(0);
    	FieldData result = field.cloneData(_sandbox, null);
    	if (result instanceof FieldListData)
    		result = ((FieldListData)result).elementTemplate;
    	
        field = (Field)_params.get(1);
        field.cloneData(_sandbox, null);
        if (!isReference(field))
        	throw new Exception(MessageFormat.format(messages.getString("The_second_parameter_for_0_"), new Object[]{getDisplayName()}));  //$NON-NLS-1$

        field = (Field)_params.get(2);
        if (!result.acceptsOperand(field.cloneData(_sandbox, _theOperator)))
        	{
        		throw new Exception(MessageFormat.format(messages.getString("The_third_parameter_for_0_"), new Object[]{getDisplayName(), result.getText()}));  //$NON-NLS-1$
        	}

        // The lookup's result type is that of parameter 3; a default in parameter 4 with a
        // different type code fails validation.
        field = (Field)_params.get(3);
    	result = field.cloneData(_sandbox, _theOperator);
    	if (_params.size()>4)
    	{
    		FieldData data2 = ((Field)_params.get(4)).cloneData(_sandbox, _theOperator);
    		if (data2.getTypeCode()!=result.getTypeCode())
    			throw new Exception(MessageFormat.format(messages.getString("_0_The_return_value_1_"), new Object[]{getDisplayName(), result.getText(), data2.getText()})); //$NON-NLS-1$
    	}
        return result;
    }

	/**
	 * Adds the field's iterator over the provider; a null field, provider or iterator adds
	 * nothing, so callers can pass the optional default field without checking it.
	 */
	public static void collectIterators(FieldSandbox _sandbox,List _iterators,Field _field, FieldDataProvider _provider)
	{
		if (_field!=null && _provider!=null)
		{
			ExtIterator it = _field.getIterator(_sandbox, _provider);
			if (it!=null)
				_iterators.add(it);
		}
	}
	
    @Override
	public ExtIterator mergeIterators(FieldSandbox _sandbox,ArrayList _params, FieldDataProvider  _object)
	{
    	// Collects the iterators of the key and default fields on the current object, then those
    	// of the key column and value field on each table row.
    	List iterators = new LinkedNodeList();
    	
    	ReferenceInterface ref = (ReferenceInterface)_params.get(1);
    	Field field1 = (Field)_params.get(0);
    	Field field2 = (Field)_params.get(2);
    	Field field3 = (Field)_params.get(3);
    	Field field4 = null;
    	if (_params.size()>4)
    		field4 = (Field)_params.get(4);

    	collectIterators(_sandbox, iterators, field1, _object);
		collectIterators(_sandbox, iterators, field4, _object);

		// Get a reference to the lookup table
		Object container = ref.resolve2(_sandbox, _object, null);
		if (container instanceof FieldDataProvider)
		{
			// It's a single row object
			FieldDataProvider targetProvider = (FieldDataProvider)container;
			// A Project row is loaded before its fields are read.
			if (container instanceof Project)
				((Project)container).ensureLoaded(_sandbox);
			collectIterators(_sandbox, iterators , field2, targetProvider);
			collectIterators(_sandbox, iterators , field3, targetProvider);
		}
		else if (container instanceof ExtIterator)
		{
			// It's a table of rows
			ExtIterator it = (ExtIterator)container;
			it.moveToStart();
			while (it.hasNext())
			{
				FieldDataProvider targetProvider = (FieldDataProvider)it.next();
				collectIterators(_sandbox, iterators , field2, targetProvider);
				collectIterators(_sandbox, iterators , field3, targetProvider);
			}
		}
		// With no iterators the result is null rather than an empty merged iterator.
		if (iterators==null || iterators.isEmpty())
			return null;
		return new SlotChangeIterator((ExtIterator[])iterators.toArray(new ExtIterator[iterators.size()]));
	}

    /**
     * Widens _origSlot to span both itself and the field's slot on the object. When _origSlot is
     * null, the field's slot is taken as it is, and later calls widen that object through
     * setRange. For example, [10, 20] merged with [15, 30] becomes [10, 30]. A null field, object
     * or slot leaves _origSlot unchanged.
     */
    public static Slot mergeSlot(FieldSandbox _sandbox,Slot _origSlot, Field _table, FieldDataProvider  _object)
    {
		if (_table!=null && _object!=null)
		{
	    	Slot slot2 = _table.getSlot(_sandbox, _object);
	    	if (slot2!=null)
			{
	    		if (_origSlot==null)
	    			_origSlot = slot2;
	    		else
	        		_origSlot.setRange(Math.min(_origSlot.getStart(),slot2.getStart()), Math.max(_origSlot.getEnd(),slot2.getEnd()));
	        	
			}
		}
		return _origSlot;
    }

    @Override
	public Slot mergeSlots(FieldSandbox _sandbox,ArrayList _params, FieldDataProvider  _object)
    {
    	// Ends as the smallest range covering the key, default, key column and value fields across
    	// all table rows, or null if none of them has a slot.
    	Slot slot = null;

    	ReferenceInterface ref = (ReferenceInterface)_params.get(1);
    	Field field1 = (Field)_params.get(0);
    	Field field2 = (Field)_params.get(2);
    	Field field3 = (Field)_params.get(3);
    	Field field4 = null;
    	if (_params.size()>4)
    		field4 = (Field)_params.get(4);

    	slot = mergeSlot(_sandbox,slot, field1, _object);
    	slot = mergeSlot(_sandbox,slot, field4, _object);

		// Get a reference to the lookup table
		Object container = ref.resolve2(_sandbox, _object, null);
		if (container instanceof FieldDataProvider)
		{
			FieldDataProvider targetProvider = (FieldDataProvider)container;
			if (container instanceof Project)
				((Project)container).ensureLoaded(_sandbox);
			slot = mergeSlot(_sandbox,slot, field2, targetProvider);
			slot = mergeSlot(_sandbox,slot, field3, targetProvider);
		}
		else if (container instanceof ExtIterator)
		{
			ExtIterator it = (ExtIterator)container;
			it.moveToStart();
			while (it.hasNext())
			{
				FieldDataProvider targetProvider = (FieldDataProvider)it.next();
				slot = mergeSlot(_sandbox,slot, field2, targetProvider);
				slot = mergeSlot(_sandbox,slot, field3, targetProvider);
			}
		}
		return slot;
    }

    @Override
	public FieldData evaluateArguments(FieldSandbox _sandbox,ArrayList _params, FieldDataProvider  _object, Slot  _slot, ExtIterator _xtraRef,FieldDataOperator _theOperator,boolean isLocalOverrideEnabled) throws FieldGetDataException
    {
    	FieldDataProvider targetProvider = null;

        // The key is evaluated on the current object before the table is resolved.
        FieldData result = evaluateField(_sandbox, (Field)_params.get(0), _object, _slot, _xtraRef, _theOperator, isLocalOverrideEnabled);
        ReferenceInterface ref = (ReferenceInterface)_params.get(1);
    	Field field2 = (Field)_params.get(2);
    	
		// Get a reference to the lookup table
		Object container = ref.resolve2(_sandbox, _object, _slot);
		
		if (container instanceof FieldDataProvider)
		{
			// It's a single row object
			if (container instanceof Project)
				((Project)container).ensureLoaded(_sandbox);
			// A row matches when its key-column data is non-null and equals the key; getDataSafe
			// gets no slot or extra reference.
			FieldData candidate = field2.getDataSafe(_sandbox, (FieldDataProvider)container, null, null, null);
			if (candidate!=null && candidate.equals(result))
				targetProvider = (FieldDataProvider)container;
		}
		else if (container instanceof ExtIterator)
		{
			// It's a table of rows
			ExtIterator it = (ExtIterator)container;
			it.moveToStart();
			while (it.hasNext())
			{
				FieldDataProvider targetProvider2 = (FieldDataProvider)it.next();
				FieldData candidate = field2.getDataSafe(_sandbox, targetProvider2, null, null, null);
				if (candidate!=null && candidate.equals(result))
				{
					// The first matching row wins, and later rows with the same key are ignored.
					targetProvider = targetProvider2;
					break;
				}
			}
		}
		
		if (targetProvider!=null)
			// Return the alternate value (stored on the same row as the match)
			return evaluateField(_sandbox, (Field)_params.get(3), targetProvider, _slot, null,null,isLocalOverrideEnabled);

		// Without a match, the default is evaluated on the current object. If it is absent or
		// null, a reset copy of the value field's data is returned, so the result keeps the value
		// field's type.
		FieldData dflt = null;
		if (_params.size()>4)
			dflt = evaluateField(_sandbox, (Field)_params.get(4), _object, _slot, _xtraRef, _theOperator, isLocalOverrideEnabled);
		if (dflt==null)
		{
        	FieldData retStandin  = ((Field)_params.get(3)).getDataCopy();
        	retStandin.resetState();
			dflt = retStandin;
		}
        return dflt;
    }
}

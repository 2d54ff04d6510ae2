/*
 * Adapts a field to GroupingList's accessor interface. Each item passed to getValue is asked for
 * its data provider, and the field reads its value for that provider in the stored sandbox.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.util.GroupingList;

/**
 * Reads the value of a field from the items of a GroupingList
 */
public class FieldDataAccessor implements GroupingList.DataAccessor
{
    public Sandbox sandbox;
    public Field field;

    public FieldDataAccessor(Sandbox sandbox, Field field)
    {
        this.sandbox = sandbox;
        this.field = field;
    }

    @Override
    public Object getValue(Object object) throws Exception
    {
        // Items must implement FieldDataProviderProvider, or the cast throws ClassCastException.
        // Exceptions from getDataChecked pass straight to the caller.
        return field.getDataChecked(sandbox, ((FieldDataProviderProvider) object).getFieldDataProvider(), null);
    }

}

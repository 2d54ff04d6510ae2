package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

/**
 * Interface to cache field values that are computed.
 */
public interface FieldCacher {
	/**
	 * Returns the cached value for this field and slot. A null slot is for fields without slots.
	 */
	public FieldData getCachedValue(FieldSandbox fieldsb, Field field, Slot slot);
	public void putCachedValue(FieldSandbox fieldsb, Field field, FieldData data, Slot slot);
	
	public class Utilities  {
		
	}
}

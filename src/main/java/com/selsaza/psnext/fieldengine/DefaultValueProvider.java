package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Cloner;

/**
 * Supplies the value a field gets when an object is created; it may return null when no default
 * applies and can be checked against a sandbox before use.
 */
public interface DefaultValueProvider extends Cloner
{
	/**
	 * get default data to be set while creating object
	 * @param fsb - sandbox containing object
	 * @return FieldData - data to be set, or null when none
	 */
	FieldData getValue2(Sandbox fsb);

	/**
	 * validate data in field
	 * @param fsb - sandbox
	 * @return true when valid, false when some error detected
	 */
	boolean validate4(FieldSandbox fsb);

	/**
	 * return type of field for which value is used
	 * @return int - field type
	 */
	int getDataType2();

	/**
	 * get default data to be set while creating object
	 * @param fsb - sandbox containing object
	 * @param prov - data provider for object
	 * @return FieldData - data to be set, or null when none
	 */
	FieldData getValueFor(Sandbox fsb, FieldDataProvider prov);
	
}

package com.selsaza.psnext.framework;

/**
 * Holder of a unit.
 */
public interface UnitProvider
{
	/**
	 * Set the unit in the provider.
	 */
    void setUnit (Unit   unit       );

	/**
	 * Return the unit from the provider.
	 */
    Unit   getUnit ();
}

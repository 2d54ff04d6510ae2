/*
 * Callback that links a data provider's object to a tab.
 */
package com.selsaza.psnext.fieldengine;

public interface LinkToTabProvider
{
	void linkToTab(FieldDataProvider _object);
}

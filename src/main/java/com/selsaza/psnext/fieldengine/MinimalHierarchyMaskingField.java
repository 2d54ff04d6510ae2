/*
 * Gives a field's masked label for a provider, master and detail id.
 */
package com.selsaza.psnext.fieldengine;

public interface MinimalHierarchyMaskingField {

	public String maskLabel(FieldDataProvider provider, int masterId, int detailId);

}

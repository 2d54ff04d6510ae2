/*
 * Declares no methods, so an implementing class takes on no obligations.
 */
package com.selsaza.psnext.framework;

public interface OrganizedPOGridDataModelListener {
}

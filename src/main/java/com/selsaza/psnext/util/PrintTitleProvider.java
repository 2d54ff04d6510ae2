/*
 * Supplies the title text for a printout through one getter.
 */
package com.selsaza.psnext.util;

public interface PrintTitleProvider {
	public String getPrintTitle();
}

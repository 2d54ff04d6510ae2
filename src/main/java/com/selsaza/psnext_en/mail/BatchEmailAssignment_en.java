/*
 * Empty English bundle: every key lookup passes to its parent chain and, finding nothing there,
 * throws MissingResourceException.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.BatchEmailAssignment. */
public class BatchEmailAssignment_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
		};
	}
}

/*
 * Supplies a grid's current display options and a separate set of default options.
 */
package com.selsaza.psnext.spreadsheet;

public interface GridDisplayOptionsProvider
{
	public GridDisplayOptions getDisplayOptions();

	public GridDisplayOptions getDefaultOptions();
}

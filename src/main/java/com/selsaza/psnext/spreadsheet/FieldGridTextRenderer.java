package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;

import java.awt.Component;

/**
 * Text renderer for field grid cells.
 */
public class FieldGridTextRenderer extends GridCellTextRenderer
{

	/**
	 * Performs the field specific formatting.
	 */
	@Override
	public Component prepareRenderer(GridCellRendererInfo info, Object data)
	{
		// No field is passed, so alignment comes from the data alone.
		info.resolveAlignment(data, null);

		return super.prepareRenderer(info, data);
	}

	/**
	 * Performs the field specific formatting.
	 * @return Component
	 */
	public Component renderWithField(
		GridCellRendererInfo info,
		Object data,
		Field theField)
	{
		// performs the same functionality as "prepareRenderer" but
		// also sets the alignment based on the Field passed in
		info.resolveAlignment(data,
		theField);

		// Calls the superclass directly so the field-less alignment in prepareRenderer does not
		// overwrite this one.
		return super.prepareRenderer(info, data);
	}
}

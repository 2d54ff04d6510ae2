package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.framework.Sandbox;

import java.awt.Component;

/**
 * Text editor for field grid cells; field data is edited as its
 * formatted text.
 */
public class FieldGridTextEditor extends GridCellTextEditor
{

	private Sandbox sandbox;

	/**
	 * Creates a new text editor.
	 */
	public FieldGridTextEditor(Sandbox theUob)
	{
		sandbox = theUob;
	}

	/**
	 * Prepares the editor component based on the editor information
	 * and grid itself.
	 * @return java.awt.Component
	 * @param info GridCellEditorInfo
	 * @param data java.lang.Object
	 */
	@Override
	public Component prepareEditor(GridCellEditorInfo info, Object data)
	{
		// field data is edited as its formatted text
		if (data instanceof FieldData)
		{
			FieldData fd = (FieldData) data;
			// The editor receives the formatted string rather than the FieldData itself.
			data = fd.format2(fd.getFormat());
		}

		return super.prepareEditor(info, data);
	}

}

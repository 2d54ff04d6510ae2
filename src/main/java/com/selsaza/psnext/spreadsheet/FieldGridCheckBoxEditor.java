/*
 * Edits a boolean cell as a check box. setValue3 ticks the box from a FieldBooleanData and labels
 * it with the formatted value when the format's status icon map has a count other than -1.
 * getValue3 builds a new FieldBooleanData from the tick state.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.StatusIconMap;

public class FieldGridCheckBoxEditor extends GridCellCheckBoxEditor {

	private FieldSandbox sandbox;

	public FieldGridCheckBoxEditor(FieldSandbox sandbox) {
		this.sandbox = sandbox;
	}

	@Override
	public void setValue3(Object value) {
		// Null and any value that is not a FieldBooleanData leave the box unticked.
		getCheckBox().setSelected(
				value instanceof FieldBooleanData
						&& ((FieldBooleanData) value).getValue());
		String statusText = "";
		if (value instanceof FieldData) {
			FieldFormat format = ((FieldData) value).getFormat();
			StatusIconMap map = format != null ? format.getStatusIconMap() : null;
			if (map != null && map.getCount() != -1)
				statusText = ((FieldBooleanData) value).format(((FieldData) value)
						.getFormat());
		}
		// The text is set on every call, so a cell without a map clears the previous label.
		getCheckBox().setText(statusText);
	}

	@Override
	public Object getValue3() {
		return new FieldBooleanData(sandbox, getCheckBox().isSelected());
	}
}

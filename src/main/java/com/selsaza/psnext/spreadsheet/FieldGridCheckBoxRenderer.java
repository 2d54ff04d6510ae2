/*
 * Draws a boolean cell as a check box in the same way the editor shows it. The box is ticked only
 * for a true FieldBooleanData, and it is labeled with the formatted value when the status icon
 * map's count is not -1.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.StatusIconMap;

public class FieldGridCheckBoxRenderer extends GridCellCheckBoxRenderer {

	@Override
	public void setCellValue(Object value) {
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
		// Always set, even to empty, so a reused renderer keeps no earlier cell's label.
		getCheckBox().setText(statusText);
	}
}

/*
 * Shows and edits a cell color that is stored as a FieldStringData of hex RGB text.
 * prepareRenderer draws a swatch icon for the stored text, and setColor turns a picked color back
 * into text. The two static helpers do both conversions.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.util.ColorDrawerIcon;

import java.awt.Color;
import java.awt.Component;

public class FieldGridCellColorDrawerRenderer extends GridCellColorDrawerRenderer {

	public FieldSandbox sandbox;

	@Override
	public Component prepareRenderer(GridCellRendererInfo info, Object val) {
		GridCellComponent.applyStyle(info, label);
		Color col = null;
		// Reset first so that a value that is not a FieldStringData shows no swatch rather than
		// the previous cell's swatch.
		value = null;
		if (val instanceof FieldStringData) {
			col = toColor((FieldStringData) val);
			value = val;
		}

		label.setIcon(col != null ? new ColorDrawerIcon(col) : null);
		return label;
	}

	@Override
	public void setColor(Color color) {
		value = toStringData(sandbox, color);
	}

	@Override
	public Color getColor() {
		return toColor((FieldStringData) value);
	}

	public static FieldStringData toStringData(FieldSandbox sandbox, Color color) {
		// store the RGB value as hex, empty for no color
		String s = "";
		if (color != null) {
			// The mask drops alpha: opaque red 0xFFFF0000 becomes 0xFF0000, written "ff0000". Hex
			// is not zero-padded, so pure blue is written "ff".
			int i = color.getRGB() & 0xFFFFFF;
			s = Integer.toHexString(i);
		}

		return new FieldStringData(sandbox, s);
	}

	public static Color toColor(FieldStringData stringData) {
		Color col = null;
		String s = stringData.getText().trim();
		// empty means no color
		if (s.length() > 0) {
			try {
				// Text that is not valid hex is skipped and gives no color.
				int i = Integer.parseInt(s, 16);
				// With alpha false the color is always opaque.
				col = new Color(i, false);
			} catch (NumberFormatException ignore) {
				// skip bad data
			}
		}
		return col;
	}
}

package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostData.costFormat;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.images.ImageUtil;

import java.awt.Component;

import javax.swing.Icon;

/**
 * A table cell renderer that is useful for cost values, since the cost format
 * may provide an icon for the button when it exists.
 * 
 */
public class GridCellCostRenderer extends GridCellWithButtonRenderer {

	/**
	 * Create a cost renderer.
	 */
	public GridCellCostRenderer() {
		super(new GridCellTextRenderer(), 1);
	}

	/**
	 * Is the format valid at this time. A cost format with fewer than two input
	 * codes that does not use the "K" storage code is invalid.
	 * 
	 * @return false if the format is null or not currently valid, true otherwise.
	 */
	public static boolean isValidFormat(FieldFormat format) {
		if (format == null) {
			return false;
		}

		if (format instanceof costFormat) {
			costFormat costFormat = (costFormat) format;
			// It's valid if there are multiple ones, or it explicitly
			// specifies K
			if ((costFormat.inputCodes == null || costFormat.inputCodes.length < 2) && !"K".equals(costFormat.storageCode)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Return the component used to paint the renderer.
	 *
	 * @param value
	 */
	@Override
	public Component prepareRenderer(GridCellRendererInfo rendererInfo, Object value) {
		super.prepareRenderer(rendererInfo, value);

		if (value instanceof FieldCostData) {
			FieldCostData costData = (FieldCostData) value;
			FieldFormat displayValue = costData.getFormat();
			if (displayValue == null) {
				displayValue = costData.getDefaultFormat();
			}
			// If the format is not valid then do not display the decoration.
			if (!isValidFormat(displayValue)) {
				getButton().setVisible(false);
			} else {
				// isValidFormat rejects null, so this branch is never reached from here.
				if (displayValue == null) {
					displayValue = costData.getDefaultFormat();
				}
				// we have one set up, use it
				Icon icon = null;
				if (displayValue instanceof costFormat) {
					icon = ((costFormat) displayValue).getIcon();
				}

				// if we don't have one then use a default
				if (icon == null) {
					icon = ImageUtil.loadIcon("dotdotdot.gif");
				}
				getButton().setIcon(icon);
				getButton().refreshIcon();
			}
		} else {
			getButton().setVisible(false);
		}

		return this;
	}
}

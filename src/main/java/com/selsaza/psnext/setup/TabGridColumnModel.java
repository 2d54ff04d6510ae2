/*
 * Gives a grid's column 0 a fixed width of 22 and negative indexes 0.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;

public class TabGridColumnModel extends DefaultGridColumnModel {
		@Override
		public int getColumnWidth(int colIdx) {
			if (colIdx < 0)
				return 0;
			else if (colIdx == 0)
				return 22;
			return super.getColumnWidth(colIdx);
		}
	}

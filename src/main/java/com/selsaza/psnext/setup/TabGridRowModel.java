/*
 * Makes a grid report height 0 for negative rows, otherwise the inherited height.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;

public class TabGridRowModel extends DefaultGridRowModel {
		@Override
		public int getRowHeight(int rowIdx) {
			if (rowIdx < 0)
				return 0;
			return super.getRowHeight(rowIdx);
		}
	}

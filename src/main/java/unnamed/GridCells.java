/*
 * Reads a rectangular block of a spreadsheet Grid into arrays, either cell values as strings or
 * cell colors. Both methods walk rowCount rows and colCount columns from the start cell, so
 * result[i][j] holds cell (startRow+i, startCol+j).
 */
package unnamed;

import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataModel;

import java.awt.Color;

public class GridCells {

	public static String[][] readCellValues(Grid grid, final int startRow, final int startCol, final int rowCount, final int colCount) {
		GridDataModel model = grid.getDataModel();
		String[][] allValues = new String[rowCount][colCount];
		for (int i = 0; i < rowCount; i++) {
			String[] rowValues = new String[colCount];
			allValues[i] = rowValues;
			for (int j = 0; j < colCount; j++) {
				// Each model value must be non-null because toString is called on it. For example,
				// with startRow 2 and startCol 1, cell (2,1) lands at [0][0].
				String cellValue = model.getCellValue(startRow + i, startCol + j).toString();
				rowValues[j] = cellValue;
			}
		}
		return allValues;
	}

	public static Color[][] readCellColors(Grid grid, final int startRow, final int startCol, final int rowCount, final int colCount,
			final boolean readBackgroundColor) {
		Color[][] result = new Color[rowCount][colCount];
		for (int i = 0; i < rowCount; i++) {
			Color[] rowValues = new Color[colCount];
			result[i] = rowValues;
			for (int j = 0; j < colCount; j++) {
				Color cellColor;
				// The flag chooses background or foreground for every cell from the grid's cell
				// color model.
				if (readBackgroundColor)
					cellColor = grid.getCellColorModel().getBackgroundAt(startRow + i, startCol + j);
				else
					cellColor = grid.getCellColorModel().getForegroundAt(startRow + i, startCol + j);
				result[i][j] = cellColor;
			}
		}
		return result;
	}
}

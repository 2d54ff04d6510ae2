package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ExtIterator;

import java.awt.Rectangle;
import java.util.BitSet;
import java.util.Collection;

/**
 * A row data model maps row numbers to row objects, something which has
 * inherent value or identity in terms of the model that does not exist in
 * terms of the dimensions of the grid displaying the model.
 */
public interface GridRowDataModel<T>
{
	/**
	 * Returns the row data at the given row number.
	 */
	public T getRowData(int nRowIndex);
	
	/**
	 * Returns the number of rows in the model.
	 */
	public int getNumRows();

	/**
	 * Utility methods.
	 */
	public static class Utilities
	{
		/**
		 * Iterates the selection rectangles and adds the row data of each
		 * selected row to the given collection.
		 */
		@SuppressWarnings("unchecked")
		public static Collection collectRowData(GridRowDataModel rowDataModel, ExtIterator iterator, boolean rowsOnly, Collection rowSet)
		{
			// Rows already collected; these are skipped, so overlapping rectangles add each
			// row once, in whatever order the rectangles come.
			BitSet visited = new BitSet();

			iterator.reset();
			for (/* */; iterator.hasNext(); iterator.next())
			{
				// The iterator is read through current() and advanced by next() in the loop
				// header.
				Rectangle rect = (Rectangle) iterator.current();

				// If we're only supposed to catalog rows (no columns)
				if (rowsOnly == false || rect.x == -1)
				{
					// Work down the selection.
					for (int iRow = rect.y, offset = 0; offset < rect.height; ++offset, ++iRow)
					{
						// Skip rows already collected.
						if (iRow >= 0 && !visited.get(iRow))
						{
							Object object = rowDataModel.getRowData(iRow);
							// Null row data is skipped but still counts as visited.
							if (object != null)
								rowSet.add(object);
							visited.set(iRow);
						}
					}
				}
			}

			return rowSet;
		}
		
		/**
		 * Returns the index of the last row, or 0 if the model has no rows.
		 */
		public static int getLastRowIndex(GridRowDataModel rowDataModel, boolean total)
		{
			// The total flag is not used.
			int hRow = Math.max(0, rowDataModel.getNumRows() - 1);
			return hRow;
		}
		
	} // END INNER CLASS
}

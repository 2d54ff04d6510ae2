package com.selsaza.psnext.spreadsheet;

/**
 * Used to capture the scroll state, e.g. scroll offset and selection, from one grid and
 * apply it to one or more other grids.
 */
public class GridScrollState
{
	/**
	 * -1 means "not captured"; restore() skips a pair that contains -1.
	 */
	private int scrollRow = -1;
	private int scrollColumn = -1;
	private int focusRow = -1;
	private int focusColumn = -1;

	/**
	 * Initializes this scroll state to the values of the given scroll state.
	 * This method is used to capture the scroll state for sharing between two
	 * grids.
	 */
	public void copyFrom(GridScrollState other)
	{
		scrollRow = other.scrollRow;
		scrollColumn = other.scrollColumn;
		focusRow = other.focusRow;
		focusColumn = other.focusColumn;
	}

	/**
	 * Initializes this scroll state to the values of the given grid.  The grid
	 * is not changed in any way.  You can later use {@link #restore(Grid)}
	 * to apply this state to a grid.
	 */
	public void capture(Grid grid)
	{
		scrollRow = grid.getScrollRow();
		scrollColumn = grid.getScrollColumn();
		focusRow = grid.getFocusRow();
		focusColumn = grid.getFocusColumn();
	}

	/**
	 * Sets the state on the given grid to the values stored in the state.
	 */
	public void restore(Grid grid)
	{
		if (scrollRow != -1 && scrollColumn != -1)
		{
			grid.setScrollRow(scrollRow);
			grid.setScrollColumn(scrollColumn);
		}
		
		if (focusRow != -1 && focusColumn != -1)
		{
			// Scroll is restored before focus, and the focus pair is applied only when both values
			// are set.
			grid.setFocusCell(focusRow, focusColumn, false);
		}
	}
	
	public int getFocusColumn()
	{
		return focusColumn;
	}

	/** The captured top (scroll) row of the grid; -1 when not captured. */
	public int getTopRow()
	{
		return scrollRow;
	}
}

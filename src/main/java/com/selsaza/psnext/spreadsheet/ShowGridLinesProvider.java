package com.selsaza.psnext.spreadsheet;

/**
 * An interface that specifies methods describing how to show grid lines 
 * (vertical, horizontal or both) in grid components.
 */
public interface ShowGridLinesProvider {
	
	/**
	 * Indicates whether vertical grid lines should be displayed.
	 * @return true if vertical grid lines should be displayed, false otherwise.
	 */
	public boolean isShowVerticalGridLines();
	
	/**
	 * Indicates whether horizontal grid lines should be displayed.
	 * @return true if horizontal grid lines should be displayed, false otherwise.
	 */
	public boolean isShowHorizontalGridLines();

}

package com.selsaza.psnext.spreadsheet;

/**
 * Provider that does show lines and allows us to set them.
 *
 */
public interface MutableShowGridLinesProvider extends ShowGridLinesProvider {

	/**
	 * Set to true if grid lines should be visible.
	 * Only sets the current state, and does not set the user desire.
	 * @param show True if grid lines are visible .
	 */
	public void setGridLinesVisible(boolean show);

	/** Allows the user to request showing or hiding the lines. */
	public void setShowGridLines(boolean show);

}

package com.selsaza.psnext.mywork;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Paints a single row of colored header cells (Tasks, Hours, Details) whose edges follow the
 * column bounds of the grid field, which must be set before the first paint.
 */
public class TimesheetHeaderPanel extends JPanel {

	public static final long serialVersionUID = -4527874916289903526L;
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("mywork.TimesheetHeaderPanel");

	/**
	 * Header cell colors for various ranges
	 */
	private Color tasksColor = new Color(88, 88, 88);
	private Color hoursColor = new Color(40, 40, 40);
	private Color detailsColor = new Color(88, 88, 88);

	/**
	 * The grid to paint a header for.
	 */
	public TimesheetGrid grid;

	/**
	 * Paint the present grided object onto the argument graphics object.
	 */
	@Override
	public void paint(Graphics g) {
		// Painting is skipped entirely while an error is being handled, so a paint failure cannot
		// re-enter the error handler.
		if (!ErrorProcessing.isHandlingError())
			try {
				paintHeaders(g);
			} catch (Throwable e) {
				ErrorProcessing.handleFatal(e, // $NON-NLS-1$
						"Error during TimesheetHeaderPanel paint operation."); //$NON-NLS-1$
			}
	}

	/**
	 * Actual work for the 'paint()' method.
	 * 
	 * @param g
	 */
	private void paintHeaders(Graphics g) {
		// The default paint runs first so the header cells are drawn over the cleared panel.
		super.paint(g);

		Insets insets = getInsets();
		int graphwidth = getWidth() - (insets.left + insets.right);

		// find the column headers that will dominate a specific range.
		grid.ensureLayout();
		grid.getLayoutModel().getCellBounds(0, 0, false);
		// Columns 12, 22 and 26 mark where the Hours, Details and last ranges begin; a null
		// rectangle means that column is absent.
		Rectangle hoursRect = grid.getLayoutModel().getCellBounds(0, 12, false);
		Rectangle detailsRect = grid.getLayoutModel().getCellBounds(0, 22, false);
		Rectangle taskRect = grid.getLayoutModel().getCellBounds(0, 26, false);

		Rectangle range;

		// default the right edge to the panel width.
		int lastCol = 0;
		int lastColLeft = 0;
		// Without a column 26 the Details cell runs to the panel's inner width.
		lastCol = graphwidth;

		if (taskRect != null) {
			// use the last column if it exists.
			lastCol = (int) taskRect.getX() + (int) taskRect.getWidth();
			// The right edge is clamped so the Details cell never paints past the visible width.
			if (lastCol > graphwidth)
				lastCol = graphwidth;
		}

		if (detailsRect != null) {
			// use the last column if it exists.
			lastColLeft = (int) detailsRect.getX();
			drawHeaderCell(g, (int) detailsRect.getX(), lastCol, detailsColor,
					messages.getString("Details")); //$NON-NLS-1$
		} else {
			// make up a column past the last one to use as a start.
			int newColLeft = grid.getColumnCount() - 1;
			// With no column 22, Details starts just past the right edge of the last column, which
			// assumes the grid has at least one column.
			range = grid.getLayoutModel().getCellBounds(0, newColLeft, false);
			lastColLeft = (int) range.getX() + (int) range.getWidth();
			drawHeaderCell(g, lastColLeft, lastCol, detailsColor,
					messages.getString("Details")); //$NON-NLS-1$
		}

		int hourscolumn = 0;
		if (hoursRect != null) {
			// use the last column if it exists.
			hourscolumn = (int) hoursRect.getX();
			if (detailsRect != null) {
				// Ends one pixel before Details so the two borders do not overlap.
				drawHeaderCell(g, hourscolumn, (int) detailsRect.getX() - 1, hoursColor,
						messages.getString("Hours")); //$NON-NLS-1$
			} else {
				drawHeaderCell(g, hourscolumn, lastColLeft - 1, hoursColor,
						messages.getString("Hours")); //$NON-NLS-1$
			}
		} else {
			// make up a column past the last one to use as a start.
			int newColLeft = grid.getColumnCount() - 1;
			range = grid.getLayoutModel().getCellBounds(0, newColLeft, false);
			hourscolumn = (int) range.getX() + (int) range.getWidth();
			// A synthetic Hours start is only drawn when it lies left of the Details start;
			// otherwise no Hours cell is painted.
			if (hourscolumn < lastColLeft) {
				if (detailsRect != null) {
					drawHeaderCell(g, hourscolumn, (int) detailsRect.getX() - 1, hoursColor,
							messages.getString("Hours")); //$NON-NLS-1$
				} else {
					drawHeaderCell(g, hourscolumn, graphwidth, hoursColor,
							messages.getString("Hours")); //$NON-NLS-1$
				}
			}
		}
		// Tasks fills from the left edge up to one pixel before Hours; when Hours starts at 0 no
		// Tasks cell is drawn.
		if (hourscolumn > 0) {
			drawHeaderCell(g, 0, hourscolumn - 1, tasksColor, messages.getString("Tasks")); //$NON-NLS-1$
		}

	}

	/**
	 * Draw a header cell in the argument color, in the left-right column
	 * positions, with the argument label.
	 * 
	 * @param g
	 *            the graphics object to draw on.
	 * @param lastColLeft
	 *            the left edge of the cell.
	 * @param lastCol
	 *            the right edge of the cell.
	 * @param color
	 *            the color to draw it with
	 * @param text
	 *            the text to use
	 * @return the width of the drawn cell.
	 */
	public int drawHeaderCell(Graphics g, int lastColLeft, int lastCol, Color color, String text) {
		Insets insets = getInsets();
		int headerheight = getHeight() - (insets.top + insets.bottom);
		// Width may be zero or negative if the edges cross, in which case nothing visible is
		// filled.
		int headerwidth = lastCol - lastColLeft;
		g.setColor(color);
		g.fillRect(lastColLeft, 0, headerwidth, headerheight);
		g.setColor(Color.black);
		g.drawRect(lastColLeft, 0, headerwidth, headerheight);
		g.setColor(Color.white);
		FontMetrics f = g.getFontMetrics();
		g.drawString(text,
				headerwidth / 2 - f.stringWidth(text) / 2 + lastColLeft, headerheight - 4);
		return headerwidth;

	}

}

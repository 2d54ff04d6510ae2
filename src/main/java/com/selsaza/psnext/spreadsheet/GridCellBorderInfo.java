package com.selsaza.psnext.spreadsheet;

import java.awt.Color;

import javax.swing.border.Border;

/**
 * How the edges of one grid cell are drawn: which of the four edges get a line, in which color
 * (null for the grid's line color), the padding inside the edges, and an optional border that is
 * painted instead of the lines. Grids set it up in {@link Grid#prepareBorderInfo}.
 */
public class GridCellBorderInfo {
    public boolean borderTop;
    public boolean borderLeft;
    public boolean borderBottom = true;
    public boolean borderRight = true;
    public Color borderColor;
    public int pad;
    public Border border;
    /** False: the cell gets no edge lines at all. */
    public boolean drawBorder = true;
    /** Thickness of the edge lines in pixels. */
    public int width = 1;

    public GridCellBorderInfo() {
    }

    /** Sets all four edges at once. */
    public void setEdges(boolean top, boolean left, boolean bottom, boolean right) {
        borderTop = top;
        borderLeft = left;
        borderBottom = bottom;
        borderRight = right;
    }

    public void reset() {
        setEdges(false, false, true, true);
        borderColor = null;
        pad = 0;
        border = null;
        drawBorder = true;
        width = 1;
    }
}

package com.selsaza.psnext.spreadsheet;

/**
 * Supplies a per-column alignment as a SwingConstants value.
 */
public interface AlignmentProvider
{

    /**
     * Return the alignment for the given column.
     * 
     * @param col
     *            The column number
     * @return the desired alignment based on SwingConstants.
     */
    public int getAlignment(int col);

}

package com.selsaza.psnext.spreadsheet;

/**
 * Column model that also reports wrapping, grid lines and a column count.
 */
public interface DistrGridColumnModel extends GridColumnModel, WrapCellProvider, ShowGridLinesProvider
{
    /**
     * Returns the number of columns in the model.
     *
     * @return the number of columns in the model
     */
    public int getColumnCount();
}

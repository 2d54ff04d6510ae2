package com.selsaza.psnext.spreadsheet;

/**
 * Source of the column model for distributed grids.
 */
public interface DistrGridColumnModelProvider
{
    // ********************************************
    // * Column model fetch
    // ********************************************
    /**
     * Get the grid column model.
     */
    public DistrGridColumnModel getColumnModel();
}

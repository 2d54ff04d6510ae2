package com.selsaza.psnext.util;

/**
 * Interface for processing rows one at a time
 */
public interface RowProcessor {

    /**
     * Process the data in the indicated row
     *
     * @param row int 
     */
    public void processRow(int row);
}

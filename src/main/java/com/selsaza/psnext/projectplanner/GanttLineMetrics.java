package com.selsaza.psnext.projectplanner;

/**
 * Metrics about gantt lines.
 */
public interface GanttLineMetrics {

    /**
     * Gets the offset for a particular line.
     * 
     * @param rowNumber the line to retrieve
     * @return the line offset for the given line number
     */
    public int getLineOffset(int rowNumber);

    /**
     * Gets the height of a single line.
     * 
     * @return the line height
     */
    public int getLineHeight();
}

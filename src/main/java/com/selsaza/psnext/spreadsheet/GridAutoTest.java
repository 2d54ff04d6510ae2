/*
 * Declares the operations a test driver uses to steer and inspect a spreadsheet grid by row and
 * column. These cover choosing or adding current cells, singly or as a rectangle from (row1, col1)
 * to (row2, col2), and expanding or collapsing cells and querying that state. They also cover
 * reading and writing cell text, reading foreground and background colors as strings, and reading
 * and setting row and column sizes. Finally they simulate clicks, double clicks, right clicks,
 * opening a cell's combo box and pressing a cell button. Several calls take no cell argument, so
 * they depend on cell state that the implementation keeps.
 */
package com.selsaza.psnext.spreadsheet;

/**
 * The GridAutoTest interface specifies the minimum contract to be extended to test Spreadsheet.
 * 
 */


public interface GridAutoTest
  {
    public void setCurrentCell(int row, int col);
    public void setCurrentCells(int row, int col);
    /**
     * The singular and plural names are declared with identical parameters. The interface does not
     * distinguish them, so each implementation defines what each one does.
     */
    public void setCurrentCells(int row1, int col1, int row2, int col2);
    public void setCurrentCell(int row1, int col1, int row2, int col2);
    public void addCurrentCell(int row, int col);
    public void addCurrentCells(int row, int col);
    public void addCurrentCells(int row1, int col1, int row2, int col2);
    public void addCurrentCell(int row1, int col1, int row2, int col2);
    public boolean expandCell(int row, int col);
    public boolean collapseCell(int row, int col);
    public boolean isCellExpanded(int row, int col);
    public boolean isCellExpandable(int row, int col);
    public String getCellText(int row, int col);
    public boolean setCellText(int row, int col, String newvalue);
    public String getCellColor(int row, int col);
    public String getCellBackgroundColor(int row, int col);
    public int getRowSize(int row);
    public int getColSize(int col);
    public void setRowSize(int row, int size);
    public void setColSize(int col, int size);
    public void scrollToCell();
    public void setFocus();
    public void redraw();
    public boolean openCellCombo();
    public boolean clickCellButton();
    public boolean clickCell();
    public boolean clickCell(int row, int col);
    public boolean dblClickCell();
    public boolean rightClickCell();
    public boolean rightClickCell(int row, int col);
  } // public interface GridAutoTest

package com.selsaza.psnext.mywork;

import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextAreaRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;

import java.awt.Color;

/** This is a Grid object which shows data in the My Work dailyNotes dialog. 
 * There are three columns:
 *    Date - a date (read only)
 *    Actual Hours - effort (read only)
 *  Notes - text (writable)
 *  
 *  If the timesheet is read only, the notes are read only.
 * @see com.selsaza.psnext.spreadsheet.PopupMenuGrid
 */
public class DailyNotesGrid extends PopupMenuGrid
{
  /**
   * Background used for data cells; in a read-only grid only the date and hours columns get it, so
   * the notes column stands out.
   */
  public static final Color highlightColor = new Color(195, 222, 255);

  private DefaultGridColumnModel columnModel;
  
  private boolean readOnly = false;
  
  private DailyNotesGridCellEditor cellEditor = null;
  
  public DailyNotesGrid(DailyNotesGridDataModel model, boolean readOnly)
  {
    // The superclass gets its own column model, which is replaced further down by the one held in
    // columnModel.
    super((model), null, new DefaultGridColumnModel());
    this.columnModel = new DefaultGridColumnModel();
    
    this.readOnly = readOnly;
    
    // The row model must be set before freezing rows and columns below.
    setRowModel(new DefaultGridRowModel(this, true, true));

  
    setRowHeaderVisible(true);
    setColumnHeaderVisible(true);
    
    // With 2 frozen rows and 2 frozen columns, the date and hours stay visible while scrolling.
    setFrozenRows(2);      // make sure we scroll the rows properly
    setFrozenColumns(2);   // make sure we scroll the columns properly
    
    this.setColumnModel(this.columnModel);
    cellEditor = new DailyNotesGridCellEditor(this);
  }
  
  /** @see com.selsaza.psnext.spreadsheet.Grid#getCellRenderer(int, int, Object) */
  @Override
  public GridCellRenderer getCellRenderer(int rowIndex, int colIndex, Object value)
  {
    GridCellRenderer cellRenderer = null;
    
    // Column 2 is the notes column; each call builds a fresh renderer that draws a text area with
    // a button.
    if (colIndex == 2)     // notes
    {
        cellRenderer = new GridCellWithButtonRenderer(new GridCellTextAreaRenderer());
    }
    else
    {
      cellRenderer = super.getCellRenderer(rowIndex, colIndex, value);
    }
    
    return cellRenderer;
  }
  
  
  /** @see com.selsaza.psnext.spreadsheet.Grid#getCellEditor(int, int, Object) */
  @Override
  public GridCellEditor getCellEditor(int rowIndex, int colIndex, Object value)
  {
    GridCellEditor cellEditor = null;
    
    // One shared editor serves every note cell, so the note and read-only flag are reloaded on
    // each call. The cell value must be non-null, because toString is called on it.
    if (colIndex == 2)     // note
    {
        // Get notes string from data model
        this.cellEditor.setNote(getDataModel().getCellValue(rowIndex, colIndex).toString(), readOnly);
        cellEditor = this.cellEditor;
    }
    else
    {
      cellEditor = super.getCellEditor(rowIndex, colIndex, value);
    }
    
    return cellEditor;
  }
  
  /** @see com.selsaza.psnext.spreadsheet.Grid#configureRenderer(int, int, GridCellRendererInfo) */
  @Override
  public void configureRenderer(int rowIndex, int colIndex, GridCellRendererInfo ci)
  {
    super.configureRenderer(rowIndex, colIndex, ci);
    
    if (colIndex == 2)
    {
      // Every notes cell shows the button, even when read-only, so the note can still be opened
      // and viewed.
      ci.setHasButton(true);
    }
    
    // Negative indexes are header cells, so they never get the highlight.
    if( readOnly)
    {
        // highlight 1st 2 columns
        if( colIndex < 2 && rowIndex >= 0 && colIndex >= 0)
          ci.setBackground(highlightColor);
    }
    else
    {     
        // In an editable grid every data cell, notes included, gets the highlight.
        if( rowIndex >= 0 && colIndex >= 0)
          ci.setBackground(highlightColor);
    }
     
  }
}

package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;

/*
Provides a column model for use with the forum history grid.
*/
public class ForumHistoryGridColumnModel extends DefaultGridColumnModel
{

  public ForumHistoryGridColumnModel()
  {
    // Runs after field initializers, so columnWidths is already allocated when filled.
    this.initColumnWidths();
  }

  /**
   * Indexes 0 to 4 follow the data model's column order: name, version, date, posted by, notes.
   */
  public int[] columnWidths = new int[5];

  private void initColumnWidths()
  {
    int i = 0;
    columnWidths[i++] = 150; // file name
    columnWidths[i++] = 55; // version
    columnWidths[i++] = 200; // date
    columnWidths[i++] = 120; // posted by
    columnWidths[i++] = 220; // notes
  }

  @Override
  public void setColumnWidth(int column, int width)
  {
    // the widths of our own columns are kept here,
    // any others are subject to the default behaviour
    if (column >= 0 && column <= 4)
    {
      columnWidths[column] = width;
    }
    else
    {
      super.setColumnWidth(column, width);
    }
  }

  @Override
  public int getColumnWidth(int column)
  {
    // the widths of our own columns are kept here
    if (column >= 0 && column <= 4)
    {
      return columnWidths[column];
    }
    else
    {
      return super.getColumnWidth(column);
    }
  }
}

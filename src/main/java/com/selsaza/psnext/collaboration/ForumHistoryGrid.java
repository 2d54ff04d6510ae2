package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;

public class ForumHistoryGrid extends PopupMenuGrid
{

  public ForumHistoryGridColumnModel columnModel = new ForumHistoryGridColumnModel();

  /*******************************************************
  Grid selection listener for the forum history grid that
  lists the history of updates to a file. It forwards
  selection changes to the enclosing grid.
  ******************************************************/
  public class ForumHistoryGridListener implements GridSelectionListener
  {

    public ForumHistoryGridListener()
    {
    }

    @Override
    public void onSelectionChanged(GridSelectionEvent evt)
    {
      // Selection changes are forwarded to the enclosing grid's onSelectionChanged.
      ForumHistoryGrid.this.onSelectionChanged(evt);
    }
  }

  public ForumHistoryGrid.ForumHistoryGridListener selectionListener = new ForumHistoryGrid.ForumHistoryGridListener();

  public void onSelectionChanged( GridSelectionEvent e )
  {
    // Errors are reported here so they do not reach the grid's event dispatch.
    try {
      if ( e.type == 1 )
      {
      }
    }
    catch ( Throwable t )
    {
      ErrorProcessing.handleError( t );
    }
  }

  public ForumHistoryGrid(GridDataModel dataModel)
  {
    super(dataModel, null, null, true, true);
    this.setGridName("gridCollabHistory");
    this.setEditable(false);
    this.setSelectionType(1, false, false);
    // Selection settings match the type 1 selection the dialog sets again before selecting row 0.
    this.setSelectionMode(2);
    this.setSelectionPolicy(2);
    this.addSelectionListener(selectionListener);

    // use our own column model, which keeps the column widths
    this.setColumnModel(columnModel);
  }

  @Override
  public void prepareBorderInfo(int row, int column, GridCellBorderInfo outBorderInfo)
  {

    // The default border info is computed first and drawBorder is then overridden for every cell.
    super.prepareBorderInfo(row, column, outBorderInfo);

    // only row header cells (column -1) get the flag
    if (column == -1)
    {
      outBorderInfo.drawBorder = true;
    }
    else
    {
      outBorderInfo.drawBorder = false;
    }
  }
}

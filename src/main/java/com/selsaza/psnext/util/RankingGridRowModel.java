package com.selsaza.psnext.util;

import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.Grid;

/**
 * Grid row model for ranking that keeps every row at least 28 pixels high.
 */
public class RankingGridRowModel extends DefaultGridRowModel
{
  public RankingGridRowModel(Grid grid)
  {
    super(grid);
  }

  @Override
  public int measureRowHeight(int row)
  {
    int rh = super.measureRowHeight(row);

    // Enforce the minimum row height.
    if (row >= 0 && rh < 28)
    {
      // Only rows with a non-negative index are raised, so a measured height of 20 becomes 28.
      rh = 28;
    }

    return rh;
  }
}

/*
 * Grid column model for the timesheet grid. Column visibility, widths and moves are all handed to
 * the grid preferences of the active timesheet preference, which are looked up again on every call
 * through the current sandbox. The column count depends on the grid's slot count, so setGrid must
 * be called before any query. headerGrid must be set before moveColumn is called with a source
 * column of 0 or more, because that path repaints it.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.util.Util;

public class TimesheetGridColumnModel extends DefaultGridColumnModel {
  public TimesheetHeaderGrid headerGrid;
  public TimesheetGrid grid;
  public TimesheetPreference.TimesheetPreferenceContainer preferences;

  /**
   * The preferences are looked up on every call, so a change of active preference, as moveColumn
   * can make, takes effect at once.
   */
  private TimesheetGridPreferences gridPrefs() {
    return preferences.getActivePreference().getGridPreferences(Util.getCurrentSandbox());
  }

  public TimesheetGridColumnModel(
      Sandbox sandbox, TimesheetPreference.TimesheetPreferenceContainer container) {
    this.preferences = container;
  }

  public void setHeaderGrid(TimesheetHeaderGrid grid) {
    this.headerGrid = grid;
  }

  public void setGrid(TimesheetGrid grid) {
    this.grid = grid;
  }

  @Override
  public boolean isColumnVisible(int column) {
    // A column is visible when 0 <= column < field count + slot count; for example, 18 fields and
    // 7 slots give visible columns 0 through 24.
    if (column > -1 && column < gridPrefs().getColumnCount(grid.getSlotCount())) {
      return true;
    }

    return false;
  }

  @Override
  public void moveColumn(int src, int dst) {
    int flags = 0;

    // When the user is not an administrator and the active preference is not visible, a copy of it
    // becomes the active preference and its observers are registered again, so the move changes
    // the copy. flags records that the copy must be saved at the end.
    if (!Client.getCurrentUser().isAdministrator()) {
      if (!preferences.getActivePreference().isVisible()) {
        TimesheetPreference prefs =
            (TimesheetPreference)
                preferences
                    .getPreferenceManager()
                    .copyItem(preferences.getActivePreference(), true);
        preferences.setActivePreference(prefs);
        preferences.registerObservers();
        flags = 1;
      }
    }

    gridPrefs().setColumnValue(src, dst, grid.getSlotCount());

    if (src > -1) {
      // Turns the view column into a field index; day columns come out as -10000 up to -10000 +
      // slotCount - 1.
      int fieldIndex = gridPrefs().toFieldIndex(src, grid.getSlotCount());

      if (gridPrefs().getViewIndex() == 1) {
        gridPrefs().setColumnValue(src, dst, grid.getSlotCount());
      } else if (gridPrefs().getViewIndex() == 0) {


        gridPrefs().setColumnValue(src, dst, grid.getSlotCount());

        // day columns are indexed from -10000
        if (fieldIndex >= -10000
            && fieldIndex < (-10000 + grid.getSlotCount())
            && grid != null) {

          // When day widths are not set one by one, or when the moved column is the last day
          // (-9994 with 7 slots), every day column is given the same value.
          if (!grid.getDisplayOptions().isIndividualDayWidths()
              || (fieldIndex == -10000 + grid.getSlotCount() - 1)) {
            for (int i = -10000; i < (-10000 + grid.getSlotCount()); i++) {
              gridPrefs().setColumnValue(i, dst, grid.getSlotCount());
            }
          }
        }
      }
      headerGrid.repaint();
    }

    // Saves only when a copy of the preference was made above.
    if (flags == 1) {
      preferences.getPreferenceManager().save();
    }
  }

  @Override
  public int getColumnWidth(int col) {
    // A negative column index has width 0.
    if (col < 0) {
      return 0;
    }

    return gridPrefs().getColumnWidth(col, grid.getSlotCount());
  }
}

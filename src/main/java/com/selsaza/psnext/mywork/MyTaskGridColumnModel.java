package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.util.Util;

/**
 * Column model backed by the MyWork task preferences.
 */
public class MyTaskGridColumnModel extends DefaultGridColumnModel {
  public MyTaskHeaderGrid headerGrid;
  public MyWorkTaskPreference.PreferenceContainer preferenceContainer;


  public MyTaskGridColumnModel(MyWorkTaskPreference.PreferenceContainer preferenceContainer) {
    this.preferenceContainer = preferenceContainer;
  }

  public void setHeaderGrid(MyTaskHeaderGrid headerGrid) {
    this.headerGrid = headerGrid;
  }

  /**
   * moveColumn
   *
   * @param originalPosition int
   * @param newPosition int
   */
  @Override
  public void moveColumn(int originalPosition, int newPosition) {
    // Set only when a copy of the preference was made here, so save() runs only for that copy.
    boolean resave = false;
    // a hidden preference is copied first and saved afterwards
    if (Client.isEditMode() && !preferenceContainer.getPreference().isVisible()) {
      preferenceContainer.setPreference( (MyWorkTaskPreference) preferenceContainer.getPreferenceManager().copyItem(preferenceContainer.getPreference(),
          true));
      preferenceContainer.registerObserver();
      resave = true;
    }

    // A negative original position changes nothing; the two positions go to setColumnWidth
    // unchanged.
    if (originalPosition > -1) {
      preferenceContainer.getPreference().getGridPreferences(Util.getSandbox()).setColumnWidth(originalPosition, newPosition);
      headerGrid.repaint();
    }

    if(resave) {
      preferenceContainer.getPreferenceManager().save();
    }
  }

  /**
   * getColumnWidth
   *
   * @param columnIndex int
   * @return int
   */
  @Override
  public int getColumnWidth(int columnIndex) {
    // Negative indexes report width 0 instead of querying the preferences.
    if (columnIndex < 0) {
      return 0;
    }
    else {
      return preferenceContainer.getPreference().getGridPreferences(Util.getSandbox()).getColumnWidth(columnIndex);
    }
  }
}

/*
 * Edits a grid column model with a grid that hides the last column unless the approval mode is 1.
 * The constructor hands the pref's grid column model to the superclass and keeps the same pref as
 * an ApprovalModePanel.Pref. The overridden createGrid then builds the inner grid, which reads
 * that pref's mode each time its columns are counted.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Subclasses FieldGridColumnModelEditPanel to provide a custom Grid.
 */
public class ApprovalFieldGridColumnModelEditPanel extends FieldGridColumnModelEditPanel {

  private static final long serialVersionUID = 1L;
  
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.ApprovalFieldGridColumnModelEditPanel");

  public ApprovalModePanel.Pref modePref;
  
  /**
   * Subclasses FieldGridColumnModelEditPanel to provide a custom Grid.
   * @param sandbox
   * @param pref
   * @param fieldListProviders
   */
  public ApprovalFieldGridColumnModelEditPanel(FieldSandbox sandbox, DistrViewPreference pref, FieldListProvider[] fieldListProviders) {
    // The pref is cast twice, here and on the next line, so the object passed must return a
    // DefaultFieldGridColumnModel and also implement ApprovalModePanel.Pref, or a
    // ClassCastException is thrown.
    super(sandbox, (DefaultFieldGridColumnModel) pref.getGridColumnModel(), fieldListProviders);
    modePref = (ApprovalModePanel.Pref) pref;
  }

  @Override
  public FieldGridColumnModelGrid createGrid(FieldSandbox sandbox, DefaultFieldGridColumnModel gridModel, FieldListProvider[] supportedFLPs, int[] absorbFieldIDs, Criteria criteria, int mode) {
    return new ApprovalFieldGridColumnModelGrid(sandbox, gridModel, supportedFLPs, absorbFieldIDs, criteria, mode);
  }

  /**
   * Hides the last column unless the approval mode is timesheet (1).
   */
  class ApprovalFieldGridColumnModelGrid extends FieldGridColumnModelGrid {

    private static final long serialVersionUID = 1L;
    
    public ApprovalFieldGridColumnModelGrid(FieldSandbox sandbox, DefaultFieldGridColumnModel assnLabGridModel, FieldListProvider[] supportedFLPs, int[] absorbFieldIDs, Criteria criteria, int mode) {
      // Sets bit 0x20 in the mode passed on and keeps the caller's other bits, so a mode of 1
      // reaches the superclass as 0x21.
      super(sandbox, assnLabGridModel, supportedFLPs, absorbFieldIDs, criteria, mode | 0x20);
    }

    @Override
    public int getNumColumns() {
      // The mode is read on every call rather than cached, so a change to the pref is seen the
      // next time the columns are counted.
      if (modePref.getMode() == 1)
        return super.getNumColumns();
      // For example, with five columns from the superclass and mode 2, 4 or 0, four columns are
      // reported.
      return super.getNumColumns() - 1;
    }
    
  }
}

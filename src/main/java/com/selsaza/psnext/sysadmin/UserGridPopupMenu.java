package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.framework.OrganizedPOGridPopupMenu;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * A UserGridPopupMenu creates a Popup Menu for the User Grid in a User View
 */
public class UserGridPopupMenu extends OrganizedPOGridPopupMenu {
  public static final long serialVersionUID = 2233394004210150597L;

  /**
   * The resource bundle to be used by this class.
   */
  public static ResourceBundle bundle = ExtResourceBundle.loadBundle("sysadmin.UserGridPopupMenu"); //$NON-NLS-1$

  /**
   * The Clear Locks menu item.
   */
  private ExtJMenuItem clearLocksItem = new ExtJMenuItem();


  /**
   * constructs a popup menu for the user grid
   * @param grid the grid the menu belongs to
   * @param model the Grid data model
   * @param row the row the cursor was on when the popup menu was invoked
   * @param column the column the cursor was on when the popup menu was invoked
   * @param manager the preference manager in use
   * @param canWrite flag passed on to the parent menu
   */
  public UserGridPopupMenu(FieldGrid grid, FieldGridDataModel model, int row, int column, ActivePreferenceManager manager, boolean canWrite) {
    super(grid, model, row, column, manager, canWrite);

    if (row >= 0) {
      addSeparator();
      addClearLocksItem();
    }
  }

  public void addClearLocksItem() {
    clearLocksItem.setTextFromBundle(bundle, "Clear_Locks"); //$NON-NLS-1$
    clearLocksItem.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent ae) {
            onClearLocks(ae);
          }
        });
    this.add(clearLocksItem);
  }

  /**
   * Handler for the Clear Locks menu item.
   *
   * @param aev the action event
   * @see UserGridDataModel
   */

  public void onClearLocks(ActionEvent aev) {
    User user = (User) ((OrganizedPOGridDataModel) (getDataModel())).getPOAt(getRow());
    if (user != null) {

      getGrid().selectCell(getRow(), getColumn());
      if (MessageDialog.confirm(bundle, "Clearing_locks_may_result",  "Clear_Locks1", "dlgClearLocks")
          == 1) {
        return;
      }
      int nLocksCleared = 0;
      try {
        nLocksCleared += SysAdmin.releaseUserLocks(user);
      } catch (ExtException e1) {
        ErrorProcessing.report(e1);
      }

      MessageDialog.showInfo(bundle, "_0_locks_cleared_", new Object[] {new Integer(nLocksCleared)}, "dlgLocksCleared");
      getGrid().requestFocus();
      getGrid().repaint();
    }
  }

}

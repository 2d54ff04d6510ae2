/*
 * Backs the user grid: it picks which users of the sandbox user list become rows, and it creates,
 * discards, refreshes and saves users. It also answers sandbox messages. Most changes are sent as
 * message 27, which onMessage answers by rebuilding the visible rows and restoring the selection.
 * The filter manager fetched in the constructor is shared by matchesFilter and the
 * organization-change cases.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.framework.OrganizedPOList;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.spreadsheet.FdpCreatedListener;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The data model for the grid in the User definition view
 *
 */
public class UserGridDataModel extends OrganizedPOGridDataModel
    implements FdpCreatedListener {
  /**
   * The resource bundle to be used by this class and all related classes.
   */
  public static ResourceBundle bundle = ExtResourceBundle.loadBundle("sysadmin.UserGridDataModel"); //$NON-NLS-1$

  /**
   * Fetched once in the constructor; matchesFilter tests each user against it, and messages 4, 8
   * and 210 pass it to onFilterChanged.
   */
  private InstanceState.FilterManager filterManager;

  /**
   * constructor.
   * @param view the user definition view
   */
  public UserGridDataModel(UserDefinitionView view) {
    super(view);
    // This needs super(view) to have run first, because the manager is reached through the
    // definition view.
    filterManager = getDefinitionView().getMgr().getInstanceState().getFilterManager(10);
    getSandbox().setModelManager(this);

    // Add this class as an FdpCreatedListener. required for generation of default person names.
    addCreatedListener(this);
  }

  @Override
  public String getCreateTitle() {
    return bundle.getString("Cancel_creation_of_current");
  }

  @Override
  public String getCreateMessage() {
    return bundle.getString("Cancel_User_Creation");
  }

  @Override
  public String getEditTitle() {
    return bundle.getString("Cancel_edit_of_current_user");
  }

  @Override
  public String getEditMessage() {
    return bundle.getString("Cancel_User_Edit");
  }

  @Override
  public void discardNew(OrganizedPO po) {
    (getSandbox().getUserList()).remove5((User) po);
    // The user leaves both the sandbox list and this model's list of all POs, and message 27 then
    // asks for the full rebuild that onMessage performs.
    getAllPOs().remove(po);
    getSandbox().getMessageDispatcher().dispatch(this, 27);
  }

  @Override
  public void refreshView() {
    getSandbox().getMessageDispatcher().dispatch(this, 21);
  }

  @Override
  public void refreshGrid() {
    getSandbox().getMessageDispatcher().dispatch(this, 27);
  }

  @Override
  public boolean matchesFilter(OrganizedPO po) {
    // A user passes only if three checks hold in order: the state and person test, the filter
    // manager, and then each view filter field.
    BasicUser user = (BasicUser) po;
    // deleted, or taken out of the list for the purge (UserGrid.deleteSelection)
    if (user.getDBstate() == 4 || (user.getPerson() != null && user.getPerson().isEnabled())) {
      return false;
    }
    if (!filterManager.accepts(getSandbox(), user, null, 512L)) {
      return false;
    }
    // A null or empty field list accepts every user that got this far; otherwise one failing field
    // rejects the user.
    if ((getViewPreferences().getFilterFields() == null) || (getViewPreferences().getFilterFields().isEmpty())) {
      return true;
    } else {
      for (FilterField field : (Iterable<FilterField>) getViewPreferences().getFilterFields()) {
        if (!field.evaluate(getSandbox(), user)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public OrganizedPO fetchCurrentPO() throws Throwable {
    // Reloads the current row's user through the sandbox; the cast assumes the current PO is a
    // User.
    return getSandbox().refreshUser((User) getCurrentPO());
  }

  @Override
  public void save(OrganizedPO po) throws Throwable {
    UserProcessor.saveUserInteractive((User) po, false);
  }

  @Override
  public OrganizedPOList getPOList() {
    return getSandbox().getUserList();
  }

  @Override
  public String getDataName() {
    return MessageFormat.format(bundle.getString("Save_changes_to_user_0_"), //$NON-NLS-1$
                                new Object[] {((User) getCurrentPO()).getName()});
  }

  @Override
  public boolean canAddRow() {
    // With no current organization the row is refused silently; an organization without user-write
    // permission first triggers a warning naming its full path.
    Organization organization = (Organization) Util.getCurrentSandbox().getCurrentWithPermission(7, 512L);
    if (organization == null) {
      return false;
    }
    if (organization.canWriteUserPermissions()) {
      return true;
    } else {
      MessageDialog.showWarningWithHelp(null, bundle, "You_do_not_have_permission",
                            new Object[] {organization.getFullPath()},
                    "dlgUserCreatePermissions");
      return false;
    }

  }

  @Override
  public void onViewChanged() {
  }

  @Override
  public FieldDataProvider createNewPO() {
    // The user is registered with the sandbox before the filter check, so it exists there even
    // when no row is added for it.
    User user = new User((Organization) Util.getCurrentSandbox().getCurrent(7));
    user.setDBstate(2);
    getSandbox().registerUser(user, true);
    // Only a user passing matchesFilter is appended and announced with message 27; the user is
    // returned either way.
    if (matchesFilter(user)) {
      (getAllPOs()).addLast(user);
      getSandbox().getMessageDispatcher().dispatch(this, 27);
    }
    return user;
  }

  @Override
  public void onColumnsChanged() {
    getSandbox().getMessageDispatcher().dispatch(this, 27);
  }

  @Override
  public int getPOCount() {
    return 21;
  }

  @Override
  public void prepareSelection(OrganizedPO po) {
    // Non-User objects are ignored; a user becomes the sandbox's current one, and message 172
    // makes onMessage repaint every cell.
    if (!(po instanceof User)) {
      return;
    }
    Util.getCurrentSandbox().setCurrent(10, (User) po);
    Util.getCurrentSandbox().getMessageDispatcher().dispatch(po, 172);
  }

  @Override
  public void onMessage(Object source, int messageNumber) {
    switch (messageNumber) {
    case 3:
    case 7:
    case 21:
    case 22:
      refresh();
      getGrid().repaintCells(-1, -1, -1, -1);
      break;
    case 4:
      // Cases 4, 8 and 210 rerun the filter against the current, pending and selected organization
      // respectively.
      onFilterChanged(filterManager, Util.getCurrentSandbox().getGlobal().curOrg, 512L);
      break;
    case 8:
      onFilterChanged(filterManager, Util.getCurrentSandbox().getGlobal().curPendingOrg, 512L);
      break;
    // partial update without updating view data
    case 24:
    case 170:
      refresh();
      getGrid().resizeAndRepaint();
      break;
    case 27:
      // full update with possible change in view data
      updateDefaultPO();
      rebuildVisiblePOs();
      refresh();
      getGrid().repaintCells(-1, -1, -1, -1);
      // full update adopt selection
      restoreSelection();
      break;
    case 49:
      // A PO source is updated itself; any other source falls back to the first PO of the user
      // list.
      if (source instanceof OrganizedPO) {
        onPOChanged((OrganizedPO) source);
      } else {
        onPOChanged(getPOList().getFirstPO());
      }
      getGrid().repaintCells(-1, -1, -1, -1);
      break;
    case 172:
      getGrid().repaintCells(-1, -1, -1, -1);
      break;
    case 210:
      onFilterChanged(filterManager, Util.getCurrentSandbox().getGlobal().selOrg, 512L);
      break;
    default:
      break;
    }
  }

  // Invoked when a new User is added to the list.
  @Override
  public void onFieldDataProviderCreated(FieldDataProvider object, int row, int column) {
    if (!(object instanceof User)) {
      return;
    }
    // When first, middle and last name are all empty, the person's last name is taken from the
    // bundle's Person entry; the getters must return non-null strings.
    if (((User) object).getFirstName().length() == 0 &&
        ((User) object).getMiddleName().length() == 0 &&
        ((User) object).getLastName().length() == 0) {
      ((User) object).getPerson().setLastName(getSandbox(), bundle.getString("Person"));
    }
  }

}

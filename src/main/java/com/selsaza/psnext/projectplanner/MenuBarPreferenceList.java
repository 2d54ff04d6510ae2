package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * This class holds a list of user menu bar options.
 **/

public class MenuBarPreferenceList extends ActiveItemPreferenceList
  implements MutableTabIdProvider
{

  public static ResourceBundle resources =
      ExtResourceBundle.loadBundle("projectplanner.MenuBarPreferenceList");

  public static final long serialVersionUID = 1L;
  private transient Sandbox sandbox;
  private long tabId;

  /**
   * Resolved once at class load and reapplied after deserialization, so stored lists always take
   * the current bundle's name.
   */
  public static final String menuTitle = resources.getString("Menu");

  public MenuBarPreferenceList() {
  }

  /**
   * Creates a list for the given sandbox and tab id.
   *
   * @param sandbox the sandbox
   * @param tabId the tab id
   */
  public MenuBarPreferenceList(Sandbox sandbox, long tabId) {
    super(menuTitle);
    this.sandbox = sandbox;
    this.tabId = tabId;
  }

  /**
   * Custom constructor using a criteria.
   *
   * @param pl  preference list.
   * @param criteria the criteria used to filter elements.
   * @param sharedCriteriaData whether the provided criteria can be used directly.
   */
  public MenuBarPreferenceList(MenuBarPreferenceList pl, Criteria criteria, boolean sharedCriteriaData) {
    super(pl, criteria, sharedCriteriaData);
    sandbox = pl.sandbox;
    tabId = pl.tabId;
  }

  @Override
  public PreferenceList withCriteria(Criteria criteria, boolean sharedCriteriaData) {
    return new MenuBarPreferenceList(this, criteria, sharedCriteriaData);
  }

  @Override
  public String getItemListKey(UserOptionsMasterDialog d, UserOptionsTreeNode n) {
    // The known tab ids map to an item list key; 32768 and any other id have none and get null.
    if (n.getTabIdFromTree() == 1L) {
      return "dlgOptions.cmpResources.modMenu.ItemList";
    } else if (n.getTabIdFromTree() == 32768L) {
      return null;
    } else if (n.getTabIdFromTree() == 4L) {
      return "dlgOptions.cmpPlanner.modMenu.ItemList";
    }
    return null;
  }

  @Override
  public void writeExternal(ObjectOutput _objectOutput) throws IOException {
    // Leading int written as 0; readExternal reads and discards it before the superclass data.
    _objectOutput.writeInt(0);
    super.writeExternal(_objectOutput);
  }

  @Override
  public void readExternal(ObjectInput _objectInput) throws IOException,
      ClassNotFoundException {
    _objectInput.readInt();
    super.readExternal(_objectInput);
    // The name is reset after reading, so a stored name is replaced by menuTitle.
    setName(menuTitle);
  }

  @Override
  public boolean isValid(Sandbox sandbox) {
    // The transient sandbox is lost on deserialization; validation restores it, and
    // notifyItemAdded and notifyItemRemoved need it set.
    this.sandbox = sandbox;
    return super.isValid(sandbox);
  }

  /**
   * @return the tab id
   *
   * @see MutableTabIdProvider#getTabId()
   */
  @Override
  public long getTabId() {
    return tabId;
  }

  /**
   * Sets the tab id of this list and of all its items.
   *
   * @param tabId the tab id
   *
   * @see MutableTabIdProvider#setTabId(long)
   */
  @Override
  public void setTabId(long tabId) {
    this.tabId = tabId;
    // Every element is cast to MenuBarPreferenceItem, so the list must hold only that type or a
    // ClassCastException follows.
    for (Iterator i = iterator(); i.hasNext();) {
      MenuBarPreferenceItem item = (MenuBarPreferenceItem) i.next();
      item.setTabId(tabId);
    }
  }

  @Override
  public PreferenceItem createItem() {
    // New items inherit the list's current tab id.
    return new MenuBarPreferenceItem(makeUniqueName((String) null), tabId);
  }

  @Override
  public boolean insertItem(PreferenceItem pi) {
    final UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
    dlg.selectNodeByItem(pi);
    dlg.restoreWindowState();
    return true;
  }

  @Override
  public void reset() {
    // Event 151 on reset and 152 on refresh; both fail with a null sandbox if neither the constructor
    // nor isValid set it.
    sandbox.getEventManager().fireEvent(this, 151);
  }

  @Override
  public void refresh() {
    sandbox.getEventManager().fireEvent(this, 152);
  }

}

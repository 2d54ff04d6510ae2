package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.MenuOptionsDialogPlugin;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.MutableTabIdProvider;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class holds attributes of an item in the menu bar option panel.
 **/

public class MenuBarPreferenceItem extends DefaultPreferenceItem implements
    Externalizable, ViewPreferences.IndexProvider, ItemReferencer,
    MutableTabIdProvider {

  public static final long serialVersionUID = 1L;
  /**
   * Written and read by the externalizable methods; tabId is transient and so is not part of the
   * stored form.
   */
  private MenuBarPreference menuBarPreference;
  private transient long tabId;

  public MenuBarPreferenceItem() {
    // Empty title and tab id 0 give the no-argument constructor that Externalizable needs before
    // readExternal fills the item.
    this("", 0L);
  }

  /**
  * Creates an item with the given title and tab id.
  *
  * @param title  the item's name.
  * @param tabId the tab id
  */
  public MenuBarPreferenceItem(String title, long tabId) {
    super(title);
    menuBarPreference = new MenuBarPreference();
    this.tabId = tabId;
  }

  /**
 * Copy constructor
 */
 public MenuBarPreferenceItem (MenuBarPreferenceItem _item)
 {
    super(_item);
    // Cloned so the copy and the original do not share one preference object.
    menuBarPreference = (MenuBarPreference)_item.menuBarPreference.clone();
    tabId = _item.tabId;
 }

 @Override
 public void writeExternal (ObjectOutput _objectOutput ) throws IOException
  {
    // A leading int written as 0 and discarded on reading; readExternal must consume it so the two
    // stay in step.
    _objectOutput.writeInt (0);
    super.writeExternal (_objectOutput);
    menuBarPreference.writeExternal(_objectOutput);
  }

  @Override
  public void readExternal (ObjectInput _objectInput ) throws IOException, ClassNotFoundException
  {
    // Reads must follow the write order exactly: the int, the superclass data, then the menu bar
    // preference.
    _objectInput.readInt();
    super.readExternal (_objectInput);
    menuBarPreference.readExternal(_objectInput);
  }

  /**
   * @return the menu bar preference
   */
  public MenuBarPreference getMenuBarPreference() {
    return menuBarPreference;
  }

  /**
   * @return the dialog plugin to edit this item.
   */
  @Override
  public UserOptionsDialogPlugin getDialogPlugin() {
    return new MenuOptionsDialogPlugin(this);
  }

  @Override
  public Object clone() {
    return new MenuBarPreferenceItem(this);
  }

  /**
   * A MenuBarPreferenceItem is always valid.
   *
   * @return true
   */
  @Override
  public boolean isValid(Sandbox s) {
    return true;
  }

  @Override
  public boolean referencesItem(Object _o) {
    return false;
  }

  /**
   * @return the index of the menu bar preference list
   */
  @Override
  public int getIndex() {
    // Fixed position of this preference kind in the view preferences list.
    return 9;
  }

  /** The view this item belongs to: its index. */
  @Override
  public int getItemType() {
      return getIndex();
  }

  /**
   * @return the tab id.
   *
   * @see MutableTabIdProvider#getTabId()
   */
  @Override
  public long getTabId() {
    return tabId;
  }

  /**
   * Set the tab id.
   *
   * @param tabId the tab id
   *
   * @see MutableTabIdProvider#setTabId(long)
   */
  @Override
  public void setTabId(long tabId) {
    this.tabId = tabId;
  }
}

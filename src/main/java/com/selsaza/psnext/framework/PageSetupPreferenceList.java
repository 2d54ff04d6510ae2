package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.PSNextPageSetupDlg;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A list of page setup options.
 * 
 */
public class PageSetupPreferenceList extends ActiveItemPreferenceList
{
  public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("framework.PageSetupPreferenceList"); //$NON-NLS-1$
  public static final long serialVersionUID = -3744441320973020791L; 
  public static final transient String pageSetupTitle = resourceBundle.getString("Page_Setup_Options");
  
  /** Preferences recorded for specific components.
   ** This mapping records which PageSetupPreference
   ** goes with which component key.
   **/
  public HashMap itemsByKey;
  /**
   * Set by replaceItem and removeItem; getItem runs validate first while this is true, so keyed
   * entries never point at a replaced or removed item.
   */
  public boolean modified = false;  // need to validate items before they can be chosen.
  
  public PageSetupPreferenceList()
  {
    super(pageSetupTitle);
    itemsByKey = new HashMap();
  }
  
  /** Called by copyFiltered when making a copy of this collection. */
  public PageSetupPreferenceList(PageSetupPreferenceList par, Criteria newGuardpost, boolean excludeDuplicates)
  {
    super(par, newGuardpost, excludeDuplicates);
    // A duplicate-excluding copy shares the parent's keyed items; otherwise each key is re-pointed
    // at this list's own item of the same name, and keys whose name has no match here are dropped.
    if (excludeDuplicates)
      itemsByKey = (HashMap)par.itemsByKey.clone();
    else {
      itemsByKey = new HashMap();
      Iterator i = par.itemsByKey.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry)i.next();
        PageSetupPreference temp = (PageSetupPreference)entry.getValue();
        PreferenceItem local = getItemByName(temp.getName());
        if (local != null)
          itemsByKey.put(entry.getKey(), local);
      }
    }
  }
  
  @Override
  public PreferenceList copyFiltered(Criteria newGuardpost, boolean excludeDuplicates)
  {
    return new PageSetupPreferenceList(this, newGuardpost, excludeDuplicates);
  }

  @Override
  public String getEditorHelp(UserOptionsMasterDialog master, UserOptionsTreeNode forNode)
  {
    return "dlgOptions.cmpGlobal.modPageSetup.ItemList";
  }
  
  @Override
  public int replaceItem(PreferenceItem replacer, PreferenceItem replaceMe)
  {
    modified = true;
    return super.replaceItem(replacer, replaceMe);
  }

  @Override
  public void removeItem(PreferenceItem item)
  {
    modified = true;
    super.removeItem(item);
  }

  @Override
  public PreferenceItem createItem()
  {
    return new PageSetupPreference(makeUniqueName(resourceBundle.getString("Page_Setup"))); //$NON-NLS-1$
  }
  
  @Override
  public String makeUniqueName(String requestedName)
  {
    if (getByName(requestedName) == null)
      return requestedName;
    else {
      // Tries "name 1", "name 2" and so on until one is free; this only ends because the list
      // holds a finite number of names.
      for (int i = 1; true; ++i) {
        String probe = requestedName+" "+i;
        if (getByName(probe) == null)
          return probe;
      }
    }
  }
  
  @Override
  public PreferenceItem createDefaultItem()
  {
    // Returns null when items already exist, so a non-null result means an item was just created.
    if (getItemCount() > 0)
      return null;
    PreferenceItem item = createItem();
    addItem(item);
    if (getActiveItem() == null)
      setActiveItem(item);
    return item;
  }
  
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Version 1 adds the key map after the base data; a stream written with version 0 has no map,
    // so readExternal leaves itemsByKey as it was.
    out.writeInt(1); // serialization version number
    super.writeExternal(out);
    out.writeObject(itemsByKey);
  }
  
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    int version = in.readInt();
    super.readExternal(in);
    if (version > 0) {
      itemsByKey = (HashMap)in.readObject();
    }
    // The title comes from the resource bundle rather than the stream, so a list saved under
    // another locale shows the current one.
    setName(pageSetupTitle);
  }
  
  /** Validate all the items in the list.
   **   - For each "customSetup" item in the key mapping, make sure it is valid.
   **   - For each other keyed item, replace it with the list item of the same name,
   **     or drop the key when no such item exists any more.
   **/
  @Override
  public boolean isValid(Sandbox forProject)
  {
    boolean valid = true;
    
    Map validEntries = new HashMap();
    
    /* Check all list items.
     */
    Iterator i = iterator();
    while (i.hasNext()) {
      PageSetupPreference item = (PageSetupPreference)i.next();
      if (!item.isValid(forProject))
        valid = false;
      validEntries.put(item.getName(), item);
    }
    
    // Same with all the keyed preferences.
    i = itemsByKey.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry)i.next();
      PageSetupPreference setup = (PageSetupPreference)entry.getValue();
      // A key may map to null; such entries are skipped, not removed.
      if (setup == null)
        continue;
      // An item named "customSetup" lives only in the key map and is checked for validity itself;
      // any other keyed item must match a list item by name.
      if (setup.getName().equals("customSetup")) {
        if (!setup.isValid(forProject))
          valid = false;
      } else {
        PageSetupPreference actual = (PageSetupPreference)validEntries.get(setup.getName());
        if (actual != null) {
          // Replacing the value through the entry, and removing through the iterator, are the only
          // ways to change the map here without a ConcurrentModificationException.
          entry.setValue(actual);
        } else {
          i.remove();
        }
      }
    }
    
    // Cleared even when some item is invalid, so getItem does not validate again until the next
    // replace or remove.
    modified = false;
    return valid;
  }
  
  /**
   * Updates headers/footers of all items, including the keyed ones.
   */
  public void updateHeaders(HeaderPreferenceList headers, HeaderPreferenceList footers)
  {
    Iterator i = iterator();
    while (i.hasNext()) {
      PageSetupPreference item = (PageSetupPreference)i.next();
      item.resolveHeaders(headers, footers);
    }
    //update keyed items
    i = itemsByKey.values().iterator();
    while (i.hasNext()) {
      PageSetupPreference item = (PageSetupPreference)i.next();
      if (item != null) {
        item.resolveHeaders(headers, footers);
      }
    }
  }
  
  /** Get the item Object associated (if any) with the key. */
  public Object getItem(Object key)
  {
    if (modified)
      isValid(Util.getSandbox());
    return itemsByKey.get(key);
  }
  
  /** Get the item associated with the key. Failing that, 
   ** return the item with the key's name, and failing that, 
   ** return the global default.
   **/
  public PageSetupPreference getOrCreateItem(Object key)
  {
    PageSetupPreference ps = (PageSetupPreference)getItem(key);
    if (ps == null) {
      // Falls back to a list item whose name is the key's string form, then to the default item,
      // which may still be null when the list is empty.
      if (key != null)
        ps = (PageSetupPreference)getItemByName(key.toString()); 
      if (ps == null)
        ps = (PageSetupPreference)getActiveItem();
    }
    return ps;
  }
  
  /** Get the item associated with the key. */
  public PageSetupPreference getExistingItem(Object key)
  {
    return (PageSetupPreference)getItem(key);
  }
  
  /** Set the actual item Object associated with the specified key. */
  public void putItem(Object key, PageSetupPreference item)
  {
    // A null item removes the key instead of storing null.
    if (item != null)
      itemsByKey.put(key, item);
    else
      itemsByKey.remove(key);
  }
  
  /** Check to see if this name is available. 
   ** @return true if the name is available (both not used, and not null). 
   **/
  public boolean isUnused(String name)
  {
    // Only the key map is consulted, so a name used only by a list item still counts as unused.
    if (name != null)
      return ((PageSetupPreference)getItem(name) == null);
    return false;
  }

  /** Get the item associated with the name, or the default item. */
  public PreferenceItem getItemOrDefault(String itemName)
  {
    PageSetupPreference item = (PageSetupPreference)getItem(itemName);
    if (item != null)
      return item;
    else
      return getActiveItem();
  }

  @Override
  public boolean insertItem(PreferenceItem choice)
  {
    // The choice is ignored; the general options dialog is restored and the result is always true.
    new UserOptionsMasterDialog().restoreWindowState();
    return true;
  } 
  
  /** Shows the list's changes in the views that use it. */
  @Override
  public void refresh()
  {
    refreshView();
  }

  @Override
  public void onInit() {}

  @Override
  public void onClose() {}

  @Override
  public boolean editItem(Sandbox project, MutableNamedItem item, boolean isCopy)
  {
    PageSetupPreference pps = (PageSetupPreference)item;
    // The dialog gets a true flag for copies and for items that are not visible.
    PSNextPageSetupDlg dlg = new PSNextPageSetupDlg(pps, isCopy || !pps.isVisible());
    dlg.show();
    return dlg.isConfirmed();
  }
}

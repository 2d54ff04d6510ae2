/*
 * Combines two maps in one: the inherited HashMap holds entries keyed by Integer, while a private
 * map holds toolbar actions keyed by Long internal ids built from the sandbox's command list. Most
 * map methods are overridden to consult both halves, and get and remove pick one half by the key's
 * type. Call loadItems with a component id to fill the action half, then assignItemIds to give
 * every action in either half a resource key made from its own key.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.customize.ExternalCommandExtAction;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.framework.customize.NewUICommandExtAction;
import com.selsaza.psnext.framework.customize.UICommandInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MasterToolbarItemMap extends HashMap {
  
  /**
   * Long internal id to action, refilled by loadItems. An Integer never equals a Long, so these
   * keys never overlap the inherited ones, which lets size simply add the two counts.
   */
  private Map actions;
  private Sandbox sandbox;
  
  public MasterToolbarItemMap(Sandbox s) {
    sandbox = s;
    actions = new HashMap();
  }
  
  // clear actions, ask sandbox for comp items, create actions
  public void loadItems(long componentId) {
    actions.clear();
    // Only commands available in the given component become actions; the earlier set was dropped
    // first, so each call replaces rather than adds.
    ExtIterator i = sandbox.getUICommandInfoList().extIterator();
    while (i.hasNext()) {
      UICommandInfo item = (UICommandInfo)i.next();
      if (item.isAvailableIn(componentId)) {
        actions.put(new Long(item.getInternalId()), createAction(item));
      }
    }
  }
  
  /**
   * Picks the action class by the command's runtime type; any other kind yields null, which
   * loadItems still stores under its id.
   */
  public ExtAction createAction(UICommandInfo item) {
    ExtAction action = null;
    
    // Determine action for each type that extends UICommandInfo
    if (item instanceof CustomCommandEventInfo) { 
      action = new NewUICommandExtAction((CustomCommandEventInfo)item, sandbox);
    } else if (item instanceof ExternalCommandInfo) {
      action = new ExternalCommandExtAction((ExternalCommandInfo)item, sandbox);
    }    
    
    return action;
  }
  
  /**
   * Integer keys read the inherited entries, Long keys read the actions, and any other key type
   * gives null.
   */
  public Object get(Object key) {
    Object retval = null;
    if (key instanceof Integer) {
      retval = super.get(key);      
    } else if (key instanceof Long) {
      retval = (ExtAction)actions.get(key);
    }
    
    return retval;
  }
  
  public void clear() {
    actions.clear();
    super.clear();
  }
    
  public Set entrySet() {
    // Builds a fresh set on each call, so removing from it or its iterator leaves the map
    // untouched.
    Set entrySet = new HashSet();
    Set pseudoEntries = super.entrySet();
    Set actionEntries = actions.entrySet();
    entrySet.addAll(pseudoEntries);
    entrySet.addAll(actionEntries);    
    return entrySet;
  }
  
  public void assignItemIds() {
    // For example, an action stored under the Long key 42 gets the resource key "ItemID42".
    Iterator i = this.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry e = (Map.Entry)i.next();
      if (e.getValue() instanceof ExtAction) {
        // Keys may be Integer ids from the inherited map or Long internal ids from the
        // actions map; both are used as text.
        Object itemId = e.getKey();
        ((ExtAction)e.getValue()).setResourceKey("ItemID"+itemId.toString());
      }
    }
  }
  
  // Driver Methods
  
  public Object clone() { throw new UnsupportedOperationException(); }
  
  public boolean containsKey(Object key) {
    return super.containsKey(key) || actions.containsKey(key);
  }
  
  public boolean containsValue(Object value) {
    return super.containsValue(value) || actions.containsValue(value);
  }
  
  public boolean isEmpty() {
    return actions.isEmpty() && super.isEmpty();  
  }
  
  public Set keySet() {
    Set keySet = new HashSet();
    keySet.addAll(super.keySet());
    keySet.addAll(actions.keySet());    
    return keySet;
  }
  
  /**
   * Routes like get: a Long key leaves the actions, an Integer key the inherited map, and any
   * other key removes nothing and returns null.
   */
  public Object remove(Object key) {
    Object retval = null;
    if (key instanceof Long)
      retval = actions.remove(key);
    else if (key instanceof Integer)      
      retval = super.remove(key);
    
    return retval;    
  }
  
  public int size() {
    return super.size() + actions.size();
  }
  
  public Collection values() {
    // Collected in a HashSet, so a value held under two keys appears only once.
    Collection values = new HashSet();
    values.addAll(super.values());
    values.addAll(actions.values());
    return values;
  }  
  
  /**
   * Equal only to another instance whose inherited entries and actions are both equal; the sandbox
   * is not compared.
   */
  public boolean equals(Object o) {
    boolean retval = false;
    if (o instanceof MasterToolbarItemMap) {
      MasterToolbarItemMap m = (MasterToolbarItemMap)o;
      retval = super.equals(m) && actions.equals(m.actions);
    }
    
    return retval;    
  }
  
  public int hashCode() { throw new UnsupportedOperationException(); }
}

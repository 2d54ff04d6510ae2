package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * This class provides the definition for all InterLink maps of the sandbox.
 *
 */
public class InterLinkMapList extends SystemDataList {

  public static ResourceBundle res = ExtResourceBundle.getBundle("api.InterLinkMapList");

  public InterLinkMapList(Sandbox cs) {
    super(cs);
  }

  /**
   * This method returns a descriptive name for the InterLink maps
   *
   * @return The InterLink maps descriptive name
   */
  public String getCategoryName() {
    return res.getString("Interlink");
  }

  // 134217728L: mask of the InterLink data
  public long getLoadMask() {
    return 134217728L;
  }

  public long getLockMask() {
    return 134217728L;
  }

  /**
   * This method fill in the data retrieved from the sandbox.
   */
  public void syncUp() {
    // The list is rebuilt from scratch, so earlier wrappers are dropped and not reused.
    clear();
    Iterator c = ((Iterable) getSandbox().getInterLinkMaps()).iterator();
    while (c.hasNext()) {
      InterLink.Map irm = (InterLink.Map) c.next();
      InterLinkMap rcd = new InterLinkMap(irm);
      add(rcd);
    }
  }

  /**
   * Saving, locking and unlocking are not supported for InterLink maps.
   */

  public void save(boolean keepLock) throws PSException {
    // Save, lock and unlock always fail; the UnsupportedOperationException is wrapped as a
    // PSException so callers handle a single type.
    throw PSException.wrap(this, new java.lang.UnsupportedOperationException());
  }

  public void lock() throws PSException {
    throw PSException.wrap(this, new java.lang.UnsupportedOperationException());
  }

  public void unlock() throws PSException {
    throw PSException.wrap(this, new java.lang.UnsupportedOperationException());
  }
}

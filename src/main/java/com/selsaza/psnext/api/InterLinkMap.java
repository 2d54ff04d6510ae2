package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.InterLink;

/**
 * A thin wrapper whose name and string form come from the wrapped InterLink map.
 */
public class InterLinkMap {
  private InterLink.Map map;

  /** Wraps an InterLink map */
  public InterLinkMap(InterLink.Map m) {
    map = m;
  }

  public String getName() {
    return map.getName();
  }

  public String toString() {
    return getName();
  }

  /** Returns the wrapped InterLink map */
  public InterLink.Map getWrappedObject() {
    return map;
  }

}

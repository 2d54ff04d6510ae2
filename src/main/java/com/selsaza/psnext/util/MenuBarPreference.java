/*
 * Set of menu bar choices that externalizes as a version int of 0, the element count, then each
 * element in iteration order.
 */
package com.selsaza.psnext.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Iterator;

public class MenuBarPreference extends HashSet implements Externalizable {

  public static final long serialVersionUID = 1L;

  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(0);    // version
    out.writeInt(size());
    Iterator i = iterator();
    while (i.hasNext()) {
      out.writeObject(i.next());
    }
  }
  
  /**
   * Adds to whatever the set already holds rather than replacing it; the version number is read
   * and ignored.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    in.readInt();     // version
    int size = in.readInt();
    for (int n = 0; n < size; n++) {
      add(in.readObject());
    }
  }
}

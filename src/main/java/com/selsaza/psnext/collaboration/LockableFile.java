/*
 * Persistent record holding a forum file's key and an internal lock value. The external form
 * begins with version 1, which readExternal reads and ignores. processColumns maps the key and
 * lock to the ForumFileTable internalId and internalLock columns.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LockableFile extends PersistentObject implements Externalizable {
  public static final long serialVersionUID = -1777777777777777773L;

  /** The key of the file this object locks. */
  private long fileKey;
  /**
   * The lock that this object is using internally.
   */
  private long internalLock = 0;

  @Override
  public void writeExternal(ObjectOutput objectoutput) throws IOException {
    // The version is written only for the stream layout; readExternal reads the same fields in the
    // same order whatever version it finds.
    objectoutput.writeInt(1);
    super.writeExternal(objectoutput);
    objectoutput.writeLong(fileKey);
    objectoutput.writeLong(internalLock);
  }

  @Override
  public void readExternal(ObjectInput objectinput) throws IOException, ClassNotFoundException {
    objectinput.readInt();
    super.readExternal(objectinput);
    fileKey = objectinput.readLong();
    internalLock = objectinput.readLong();
  }

  @Override
  public long getInternalLock() {
    return internalLock;
  }

  @Override
  public void setInternalLock(long v) {
    internalLock = v;
  }

  
  @Override
  public String toString() { return getClass().getName(); }
  
  @Override
  public void processColumns(ProcessColControl control) throws DBInterfaceException {
    // The key and the lock pass different boolean flags to processColumn, so the two columns are
    // handled differently.
    fileKey = processColumn(control, ForumFileTable.internalId, fileKey, true);
    internalLock = processColumn(control, ForumFileTable.internalLock, internalLock, false);
  }
}

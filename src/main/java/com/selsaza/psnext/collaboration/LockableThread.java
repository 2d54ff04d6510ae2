package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

/**
 * A holder of ForumThread data that is locked internally.
 */
public class LockableThread extends PersistentObject {
  public static final long serialVersionUID = -6214385948310131462L;

  /**
   * The lock that this object is using internally.
   */
  private long internalLock = 0;

  /** The thread's key, read from the database. */
  private long threadKey;



  @Override
  public long getInternalLock() {
    return internalLock;
  }

  @Override
  public void setInternalLock(long newInternalLock) {
    this.internalLock = newInternalLock;
  }

  @Override
  public String toString() { return getClass().getName(); }

  @Override
  public void processColumns(ProcessColControl control) throws DBInterfaceException {
    // Maps onto ForumThreadTable rows, with the thread's internal id as the key and the internal
    // lock as a plain column.
    threadKey = processColumn(control, ForumThreadTable.internalId, threadKey, true);
    internalLock = processColumn(control, ForumThreadTable.internalLock, internalLock, false);
  }
}

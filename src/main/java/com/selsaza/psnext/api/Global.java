package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ResourceBundle;

/**
 * This class is an encapsulation of the global field data.
 * Locking, saving and unlocking are done through the field definitions.
 * @see FieldDefinitions
 */
public class Global extends FieldAccessor implements SystemData {

  private static ResourceBundle res = ExtResourceBundle.getBundle("api.Global");

  private com.selsaza.psnext.framework.Global global = null;

  /**
   * Default constructor for Global, wrapping the global data of the sandbox.
   */
  public Global() {
    super(Util.getSandbox());
    global = sandbox.getGlobal();
  }

  /**
   * Create a new Global object
   *
   * @param values the value
   */
  public Global(com.selsaza.psnext.framework.Global values) {
    super(Util.getSandbox());
    global = values;
  }

  /** Method: changesCriticalPath
   * Description: This is a constant for FieldAccessor.
   * The field does not change the critical path.
   * @return boolean
   */
  public boolean changesCriticalPath() {
    return false;
  }

  /** Method: getCategory
   * Description: This is a constant for FieldAccessor.
   * @return int
   */
  public int getCategory() {
    return FieldDefinitions.GLOBAL;
  }

  /** Method: getCategoryName
   * Description: This is a constant for FieldAccessor.
   *
   * @return The name of this particular object
   */
  public String getCategoryName() {
    return res.getString("global");
  }

  /** Method: getFieldDataProvider
   * Description: This method is needed to make the get_* methods work.
   *
   * @return The underlying global data
   */
  public FieldDataProvider getFieldDataProvider() {
    return global;
  }

  /** Method: toString
   * @return The string representation of this particular Global
   */
  public String toString() {
    return res.getString("global");
  }


  /**
   * Start editing transaction
   * @throws PSException
   */

  public void lock() throws PSException {
    // An open delayed save transaction is committed before the fields lock is taken. The access
    // right check is skipped.
    if (global.getDelayedSave() != null && global.getDelayedSave().getUndoList() != null)
      //there is already a transaction in progress
      global.getDelayedSave().commit();
    FieldDefinitions fd = new FieldDefinitions(sandbox);
    fd.lock(false);
  }

  /** Forces re-fetching the global information data.
   *
   * @throws PSException In case of error while fetching the data
   */
  public void refresh() throws PSException {
    FieldDefinitions fd = new FieldDefinitions(sandbox);
    fd.refresh();
  }

  /**
   * Commits the transaction
   * @throws UnlockedSaveException - if the field definitions are not locked by the current user
   * @throws PSException
   */
  public void save(boolean keepLock) throws PSException {

    if (!sandbox.getFieldsLock().isLockedByCurrentUser())
      throw new UnlockedSaveException(this);

    // An open delayed save transaction is rolled back, not committed, before the field definitions
    // save. The lock check runs first so nothing is rolled back when the save is refused.
    if (global.getDelayedSave() != null && global.getDelayedSave().getUndoList() != null) {
      try {
        ((DelayedSaveProvider.TheDelayedSaver) global.getDelayedSave()).rollback();
      } catch (ExtException e) {
        throw PSException.wrap(this, e);
      }
    }
    FieldDefinitions fd = new FieldDefinitions(sandbox);
    fd.save(keepLock);
  }

  /** Forces unchecking-out the global information without saving it.
   *
   * @throws PSException In case of error while unlocking
   */
  public void unlock() throws PSException {
    // An open delayed save transaction is committed even though unlock discards unsaved field
    // changes.
    if (global.getDelayedSave() != null && global.getDelayedSave().getUndoList() != null)
      //there is already a transaction in progress; commit it before unlocking
      global.getDelayedSave().commit();
    FieldDefinitions fd = new FieldDefinitions(sandbox);
    fd.unlock();
  }
}

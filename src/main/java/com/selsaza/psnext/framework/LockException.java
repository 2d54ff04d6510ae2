/*
 * Signals that a persistent object could not be locked and reports this in a notice dialog. The
 * constructor records the object, and the message methods later ask that object who holds the lock
 * in order to choose between two bundle messages. getLockCode reads the code from the object on
 * each call, not from the public lockCode field.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LockException extends Exception
{
  public static final long serialVersionUID = -7745635153147968041L;
  
  public static ResourceBundle resources = ExtResourceBundle.forBaseName ("framework.LockException");

  private PersistentObject lockedObject = null;
  public long lockCode;
  /** The name shown for the locked object in the message; null shows the object itself. */
  private String objectName = null;

  /** Sets the name the message shows for the locked object (e.g. the user's full name). */
  public void setObjectName(String name)
  {
    objectName = name;
  }

  public PersistentObject getLockedObject()
  {
    Verify.isTrue(lockedObject != null, "LockException's PersistentObject should not be null.");
    return lockedObject;
  }

  public void setLockedObject(PersistentObject p)
  {
    lockedObject = p;
  }
  
  public long getLockCode()
  {
    return lockedObject == null ? 0 : lockedObject.getInternalLock();
  }

  public LockException(PersistentObject p)
  {
    super();
    lockCode = 0;
    setLockedObject(p);
  }

  public void showMessage(String entityLabel, String title)
  {
    String correctedName = "";
    // getLockedObject verifies that an object was set before that object is asked for the holder's
    // name.
    String holder = getLockedObject().getLockHoldingUserName();

    String message = entityLabel;
    // A non-empty holder name gives the message naming both the label and the holder; a null or
    // empty one gives the could-not-be-locked message with only the label.
    if ( holder != null && holder.length() > 0 )
      message = MessageFormat.format(resources.getString ("_0_is_currently_locked_by"), entityLabel, holder);
    else
      message = MessageFormat.format(resources.getString ("_0_could_not_be_locked_"), entityLabel);

    MessageDialog.showNotice(message, title);
  }
  
  public void showMessage(String entityLabel)
  {
    showMessage(entityLabel, null);
  }

  public void showMessage()
  {
    PersistentObject p = lockedObject;
    // Name precedence: the name set through setObjectName, then the object's own toString, then
    // the bundle's generic label.
    String name = objectName != null ? objectName : p != null ? p.toString() : resources.getString ("The_object");
    showMessage(name);
  }
}

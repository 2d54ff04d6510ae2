package com.selsaza.psnext.api;

/**
 * This exception is thrown when an object is saving an invalid configuration.
 * Assignments need to be locked before being saved.
 */
public class UnlockedSaveException extends PSException {

  /**
   * Constructor
   *
   * @param object The PS.Next object for which this exception applies
   */
  public UnlockedSaveException(PSObject object) {
    // Only the object is passed on; this constructor takes no message.
    super(object);
  }

}

package com.selsaza.psnext.api;

/**
 * This class identifies a throwable object indicating there was an internal failure 
 * in the system.
 *
 */
public class InternalFailure extends PSException {
  /**
   * Constructor for InternalFailure.
   * @param source
   * @param msg
   * @param cause
   */
  public InternalFailure(PSObject source, String msg, Throwable cause) {
    super(source, msg, cause);
  }

  public InternalFailure(PSObject source, Throwable exc) {
    // The message is taken from the cause, so a cause without a message gives a null message.
    super(source, exc.getMessage(), exc);
  }
}

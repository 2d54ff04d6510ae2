package com.selsaza.psnext.api;

/**
 * This class is a throwable object indicating an exception related to getting data.
 */
public class GetDataException extends PSException {
  /**
   * Source, message and cause go unchanged to PSException.
   */
  public GetDataException(PSObject source, String msg, Throwable cause) {
    super(source, msg, cause);
  }
}

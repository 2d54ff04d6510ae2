package com.selsaza.psnext.api;

/**
 * Thrown when a field value can not be retrieved in the same time zone as the server.
 */
public class TimezoneException extends PSException {
  /**
   * Constructor
   *
   * @param message a human-readable string that describes the problem.
   */
  public TimezoneException(String message) {
    super(message);
  }
}

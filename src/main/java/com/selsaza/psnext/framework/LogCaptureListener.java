package com.selsaza.psnext.framework;

/**
 * LogCaptureListener interface that will get the date to capture against and 
 * the specific preferences chosen
 *
 */
public interface LogCaptureListener {
  /**
   * Called once with the chosen preferences and the date they are captured against.
   */
  void onCapture (Object[] prefs , long date);

}

package com.selsaza.psnext.framework;

/**
 * <p>Implementors of this interface are associated with a specific
 * TimeScale.</p>
 */
public interface TimeScaleOwner extends TimeScaleProvider
{
  /**
   * Set the TimeScale that this TimeScaleProvider provides.
   */
  void setTimeScale(TimeScale timescale);
}

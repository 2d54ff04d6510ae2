package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.ExpressionDateRange;

/**
 * Interface to allow {@link ManualDateRangePanel} to work with different types of objects.
 **/
public interface ManualDateRangeProvider {
  /**
   * Return true to indicate that the manual date range should be used.
   * @return true to show manual date range
   */
  public boolean isUseManualDateRange();

  /**
   * Set whether the manual date range should be used.
   *
   * @param useManualDateRange whether to use manual date range
   */
  public void setUseManualDateRange(boolean useManualDateRange);

  /**
   * Return the expression date range to use.
   * @return the {@link ExpressionDateRange} object
   */
  public ExpressionDateRange getDateRange();

  /**
   * Tag interface used to mark providers that can use expression editing fields in {@link ManualDateRangePanel}.
   */
  interface CanUseFormulas extends ManualDateRangeProvider {
  }
}

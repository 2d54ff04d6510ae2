package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.framework.StyleSheet;

/**
 * Abstracts stylesheet and display options storage in the grid.
 *
 */
public interface MutableGridStyleProvider extends StyleSheet.StyleSheetProvider, GridDisplayOptionsProvider {

  /**
   * Set stylesheet
   * @param stylesheet
   */
  public void setStyleSheet(StyleSheet stylesheet);

  /**
   * Set display options
   * @param displayOptions
   */
  public void setDisplayOptions(GridDisplayOptions displayOptions);

}

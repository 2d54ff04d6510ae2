package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;

import java.util.Map;

/**
 * An interface for styles. A style can render a value in a specific way within a cell.
 */
public interface BasicStyle
{
  /**
   * Render the value in a specific way, setting up the cell rendering information so that
   * the value will be displayed according to the style.
   *
   * @param value    The value to be rendered.
   * @param renderer Used to set up the rendering information.
   * @param info     Border information about the cell.
   * @param styles   The style sheets by id.
   */
  public void render(Object value, GridCellRendererInfo renderer, GridCellBorderInfo info,
      Map<Long, StyleSheet> styles);

  /**
   * Apply appropriate options to the display to enable the style, if needed.
   */
  public void applyOptions(GridDisplayOptions options);
}

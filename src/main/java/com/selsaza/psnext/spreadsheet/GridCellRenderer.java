/*
 * Builds the component that draws one grid cell from its render info and value.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.Component;

public interface GridCellRenderer
{
    Component prepareRenderer(GridCellRendererInfo nodeInfo, Object entityNode);
}

/*
 * Grid cell renderer that hands every cell to one shared GridCellLabelRenderer, so all cells draw
 * as that label renderer prepares them.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.Component;

public class Renderer implements GridCellRenderer {
    public GridCellLabelRenderer labelRenderer = new GridCellLabelRenderer();

    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object value) {
        return labelRenderer.prepareRenderer(info, value);
    }
}

/*
 * Column header renderer whose label is centered in the cell. prepareRenderer styles the panel,
 * applies the stored border and computes the header state like its parent. It then returns without
 * calling the parent's preparation.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 *
 * Header renderer whose label is placed in the center of the cell.
 * Unlike GridCellHeaderRenderer, it does not display the cell value as text.
 *
 */
public class GridCellIconOnlyRenderer extends GridCellHeaderRenderer
{
    public GridCellIconOnlyRenderer()
    {
        // With the label at the center, setIconAt ignores BorderLayout.CENTER, so this label's
        // icon is set through setHeaderIcon.
        super(BorderLayout.CENTER);
    }

    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object cellValue) {
        headerLabel.setBackground(info.getBackground());
        GridCellComponent.applyStyle(info, this);
        if (border != null)
        {
            setBorder(border);
        }
        headerLabel.setBackground(info.getBackground());
        headerState = 0;
        // rowHeader is false after this class's constructor, so the row branch runs only if the
        // field is changed later.
        if (rowHeader) {
            int[] sels = info.getGrid().getSelectedRows(true);
            for (int i = 0; i < sels.length; i++) {
                if (sels[i] == info.getRow()) {
                    headerState = 2;
                    break;
                }
            }
            if (headerState == 0) {
                if (info.getColumn() == -1 && info.getRow() == info.getGrid().getGridComponent().rolloverRow) {
                    headerState = 1;
                }
            }
            return this;
        }
        int[] sels = info.getGrid().getSelectedColumns(true);
        for (int i = 0; i < sels.length; i++) {
            if (sels[i] == info.getColumn()) {
                headerState = 2;
                break;
            }
        }
        if (headerState == 0) {
            if (info.getRow() == -1 && info.getColumn() == info.getGrid().getGridComponent().rolloverColumn) {
                headerState = 1;
            }
        }
        return this;
    }
}

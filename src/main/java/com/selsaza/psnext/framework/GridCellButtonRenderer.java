/*
 * Draws a button in a grid cell by returning this panel, which holds the given button on its left
 * edge.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The grid cell renderer for a button.
 */
public class GridCellButtonRenderer extends JPanel implements GridCellRenderer
{

    public GridCellButtonRenderer(JButton button) {
        setLayout(new BorderLayout());
        setOpaque(true);
        setDoubleBuffered(false);
        add(button, BorderLayout.WEST);
    }

    /**
     * The same panel is returned for every cell, so each call reapplies the cell's style and
     * background.
     */
    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object value) {
        GridCellComponent.applyStyle(info, this);
        setBackground(info.getBackground());
        return this;
    }

}

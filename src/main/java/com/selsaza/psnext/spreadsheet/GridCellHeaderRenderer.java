/*
 * Renders a grid row header or column header as a panel that holds a label and is painted by a
 * header painter chosen for that side. prepareRenderer works out whether the header is selected,
 * under the pointer or neither, and stores that in headerState before letting the superclass
 * finish the cell. paintComponent later hands headerState to the painter. The constructors fix
 * rowHeader together with the painter, and rowHeader decides whether selection is read per row or
 * per column. setIconAt adds, changes or removes extra icon labels at the other border positions.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.customnimbus.common.PainterProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.NimbusUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 *
 * This renderer can be used either for the column header or the row header.
 * The default implementation displays the headers in a plain style using the
 * header painter provided by NimbusUtilities.
 *
 * The style can be overridden by subclasses by implementing a custom paintComponent()
 * method.
 *
 */
public class GridCellHeaderRenderer extends GridCellTextRenderer
{
    public JLabel headerLabel;
    public boolean rowHeader = false;

    /**
     * Builds a column header renderer with the label on the east side.
     */
    public GridCellHeaderRenderer()
    {
        this(false);
    }

    public GridCellHeaderRenderer(boolean isRowHeader)
    {
        super(null);
        rowHeader = isRowHeader;
        // The painter is picked once here, so changing rowHeader later switches the selection
        // logic but not the painter.
        if (isRowHeader)
        {
            headerPainter = NimbusUtilities.getRowHeaderPainter();
        }
        else
        {
            headerPainter = NimbusUtilities.getColumnHeaderPainter();
        }
        headerLabel = new JLabel();
        componentIndex = 1;
        // Index 0 puts the label first among the panel's children.
        add(headerLabel, BorderLayout.EAST, 0);
    }

    /**
     * Builds a column header whose label sits at the given border position, such as
     * BorderLayout.CENTER, with its content centered; no index is given, so the label is appended
     * after any existing children.
     */
    public GridCellHeaderRenderer(String side)
    {
        super(null);
        rowHeader = false;
        headerPainter = NimbusUtilities.getColumnHeaderPainter();
        headerLabel = new JLabel();
        componentIndex = 1;
        add(headerLabel, side);
        headerLabel.setHorizontalAlignment(JLabel.CENTER);
    }

    public void setHeaderIcon(Icon icon)
    {
        headerLabel.setIcon(icon);
    }

    /**
     * East maps to the header label and center is ignored. At any other position, an existing
     * label gets the icon, or is removed when the icon is null. An empty position gets a new label
     * only for a non-null icon, and any other component is left alone. constraints must not be
     * null and the layout must be a BorderLayout, or the equals call or the cast fails.
     */
    public void setIconAt(Icon icon, Object constraints)
    {
        if (constraints.equals(BorderLayout.EAST))
        {
            headerLabel.setIcon(icon);
        }
        else if (!constraints.equals(BorderLayout.CENTER))
        {
            Component comp = ((BorderLayout)getLayout()).getLayoutComponent(constraints);
            if (comp instanceof JLabel)
            {
                if (icon == null)
                {
                    remove(comp);
                }
                else
                {
                    ((JLabel)comp).setIcon(icon);
                }
            }
            else if ((comp == null) && (icon != null))
            {
                add(new JLabel(icon), constraints);
            }
        }
    }

    /**
     * Paints the header with the header painter, unless custom painting is
     * disabled or no painter is available.
     */
    @Override
    public void paintComponent(Graphics g)
    {
        if ((customPaintDisabled) || (headerPainter == null))
        {
            super.paintComponent(g);
            return;
        }
        // Children are made transparent so the painter's background shows behind them when they
        // paint after this method; they are not made opaque again here.
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++)
        {
            if (comps[i] instanceof JComponent)
            {
                ((JComponent)comps[i]).setOpaque(false);
            }
        }
        // Painting is skipped while an error is being handled, and any failure from the painter is
        // reported as fatal instead of escaping the paint cycle.
        if (!ErrorProcessing.isHandlingError())
        {
            try
            {
                Graphics2D g2 = (Graphics2D)g;
                headerPainter.paintHeader(g2, this, headerState);
            }
            catch (Throwable e)
            {
                ErrorProcessing.handleFatal(e, "Error during MyTaskHeaderPanel paint operation.");
            }

        }
    }

    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object cellValue) {
        headerLabel.setBackground(info.getBackground());
        // Reset for every cell because one renderer instance serves all headers. Selection wins
        // over rollover: row 3 selected gives 2 even with the pointer over it. If row 3 is not
        // selected, the pointer is on it and the column is -1, the state is 1.
        headerState = 0;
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
        }
        else {
            // Same rule for column headers, where the rollover test requires a row of -1.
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
        }

        // The superclass completes the rest of the cell; headerState is kept for the next paint.
        return super.prepareRenderer(info, cellValue);
    }

    public JLabel getHeaderLabel()
    {
        return headerLabel;
    }

    /**
     * When true, paintComponent falls back to the superclass painting and never calls the header
     * painter.
     */
    public boolean customPaintDisabled = false;
    // State passed to the header painter: 0 normal, 1 under the pointer, 2 selected
    public int headerState = 1;
    public PainterProvider.HeaderPainter headerPainter;
}

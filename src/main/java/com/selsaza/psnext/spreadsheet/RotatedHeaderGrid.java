/*
 * A popup menu grid whose column headers, from headerStartColumn on, are painted as text turned to
 * read bottom to top inside an icon. Its column model gives each leading column its own width and
 * makes every later column share one width. The header renderer is rebuilt whenever the data model
 * is set or data is reloaded. Its constructor measures every rotated header, sizes the icon to the
 * longest one, sets the shared column width to the tallest text height plus 3, and, when no header
 * font is given, installs a row model whose header row is as tall as the icon.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 * A popup menu grid whose column headers, from a given column on, are drawn rotated.
 */

public class RotatedHeaderGrid extends PopupMenuGrid
{

    /**
     * One renderer shared by every rotated column; it stays null until createHeaderRenderer runs.
     */
    public GridCellRenderer headerRenderer;

    /**
     * first column with a rotated header.
     */

    public int headerStartColumn = 1;;

    public RotatedHeaderGrid(int firstAccessibleCol)
    {

        // The column model treats firstAccessibleCol leading columns as individually sized and
        // gives all later columns one width.
        super(null, null, new CheckboxGridColumnModel(firstAccessibleCol));
        this.headerStartColumn = firstAccessibleCol;

    }

    @Override
    public void setDataModel(GridDataModel model)
    {
        super.setDataModel(model);
        // Must follow super.setDataModel, since the renderer's constructor reads headers from the
        // grid's current data model.
        createHeaderRenderer();
    }

    /**
     * create the header renderer
     */

    public void createHeaderRenderer()
    {

        // No selected icon and no font are passed, so the new renderer also replaces the grid's
        // row model.
        headerRenderer = new RotatedGridCellHeaderRenderer(this, headerStartColumn, null, null);
    }

    /** The rotated header is measured on the column headers: it is measured again when the data is reloaded. */
    @Override
    public void reloadData()
    {
        // The new renderer, with its column width and row model, is in place before
        // super.reloadData runs.
        createHeaderRenderer();
        super.reloadData();
    }

    public void refreshOrder()
    {
        // While columnsOnly is true, only the leading columns count as visible, so rebuildColumns
        // sees just those; visibility is restored right after.
        if (getColumnModel() instanceof CheckboxGridColumnModel)
        {
            ((CheckboxGridColumnModel) getColumnModel()).setColumnsOnly(true);
            super.rebuildColumns();
            ((CheckboxGridColumnModel) getColumnModel()).setColumnsOnly(false);
        }
        else
        {
            super.rebuildColumns();
        }
    }

    @Override
    public GridCellRenderer getHeaderRenderer(int colIdx, Object value)
    {
        // With headerStartColumn 2, headers 0 and 1 (and the -1 row header) use the default
        // renderer, while column 2 and every later column use the rotated one.
        return (colIdx >= headerStartColumn ? headerRenderer : super.getHeaderRenderer(colIdx, value));
    }

    /**
     * The Renderer that renders the given icon for a column header.
     */

    public static class RotatedGridCellHeaderRenderer extends GridCellHeaderRenderer implements GridCellRenderer
    {

        public RotaterIconGuy rotaterIcon;

        public JLabel label = new JLabel();;

        /**
         * Constructor.
         */

        public RotatedGridCellHeaderRenderer(Grid grid, int firstAccessibleCol, Icon selectedIcon, Font headerFont)
        {
            super.setOpaque(true);
            super.setDoubleBuffered(false);
            super.setBorder(new BevelBorder(BevelBorder.RAISED));
            label.setBorder(new BevelBorder(BevelBorder.RAISED));
            if (headerFont != null)
            {
                label.setFont(headerFont);
            }

            // "XXX" sets a minimum label size, so short or missing headers still get a usable
            // icon.
            double labelWidth = 0, labelHeight = 0;
            label.setText("XXX");
            labelWidth = label.getPreferredSize().getWidth();
            labelHeight = label.getPreferredSize().getHeight();

            if (firstAccessibleCol > -1)
            {

                int nLabels = grid.getDataModel().getNumColumns();

                // Keeps the largest preferred width and height among the rotated headers. Each
                // header value must be non-null, since toString is called on it.
                for (int i = nLabels - 1; i >= firstAccessibleCol; i--)
                {
                    label.setText(grid.getDataModel().getColumnHeaderValue(i).toString());

                    double w = label.getPreferredSize().getWidth();
                    double h = label.getPreferredSize().getHeight();
                    if (w > labelWidth)
                    {
                        labelWidth = w;
                    }
                    if (h > labelHeight)
                    {
                        labelHeight = h;
                    }
                }
            }

            // The plain header label shows no text; the text is painted by the rotated icon
            // instead.
            super.getHeaderLabel().setText("");

            rotaterIcon = new RotaterIconGuy(labelWidth, labelHeight, selectedIcon, headerFont);
            // Calls the parent's setHeaderIcon directly, so the rotated icon becomes the label's
            // icon rather than its own bottom icon.
            super.setHeaderIcon(rotaterIcon);

            if (grid.getColumnModel() instanceof CheckboxGridColumnModel)
            {
                // In CheckboxGridColumnModel, an index at or past the leading count sets the
                // shared width. With a 16-pixel text height, every rotated column becomes 19
                // pixels wide.
                grid.getColumnModel().setColumnWidth(firstAccessibleCol, (int) labelHeight + 3);
            }

            // Make it line up in the second header row.
            if (headerFont == null)
            {
                grid.setRowModel(new DefaultGridRowModel(grid)
                {

                    @Override
                    public int getRowHeight(int row)
                    {
                        if (row < 0)
                        {
                            // The header row reads the icon height on every call, so growIfWider
                            // or clearIcon change it without a new row model.
                            return rotaterIcon.getIconHeight();
                        }
                        else
                        {
                            return super.getRowHeight(row);
                        }
                    }

                });
            }
        }

        /**
         * get the requested height
         */

        public int getRotatedHeight()
        {

            return rotaterIcon.getIconHeight();
        }

        /**
         * clear the icon
         */

        public void clearIcon()
        {
            // Resets the size to padding alone: textWidth 6, textHeight 0, and an icon 0 wide and
            // 6 tall.
            rotaterIcon.computeSize(0, 0, null);
        }

        /**
         * set the header text for a column
         */

        public void setHeaderText(String text, Icon icon)
        {
            label.setText(text);
            // Only a wider label makes the icon grow; a narrower one leaves its size as it is.
            rotaterIcon.growIfWider(label.getPreferredSize().getWidth(), label.getPreferredSize().getHeight(), icon);
        }

        /**
         * prepare the icon for rendering.
         */

        @Override
        public Component prepareRenderer(GridCellRendererInfo rendererInfo, Object value)
        {

            // The parent prepares with a null value, so its label holds no text, and the value
            // goes into the shared icon.
            super.prepareRenderer(rendererInfo, (Object) null);
            if (value != null)
            {
                // The icon is shared by all rotated columns, so its text is set on each prepare,
                // just before that header paints.
                rotaterIcon.setText(value.toString());
            }
            else
            {
                rotaterIcon.setText("");
            }
            setForeground(rendererInfo.getForeground());
            setFont(rendererInfo.getFont());
            setBackground(rendererInfo.getBackground());
            super.getHeaderLabel().setHorizontalAlignment(SwingConstants.CENTER);
            return this;
        }

        /**
         * This is the method that actually sets the header icon you what you specified on
         * the bottom or as the only image.
         */

        @Override
        public void setHeaderIcon(Icon headerIcon)
        {
            // Calls made before the constructor has built rotaterIcon do nothing.
            if (rotaterIcon != null)
            {
                applyIcon(headerIcon);
            }
        }

        /**
         * apply the icon to the bottom of the rotater icon
         */

        public void applyIcon(Icon icon)
        {
            rotaterIcon.setTopIcon((Icon) null);
            rotaterIcon.setBottomIcon(icon);
        }

    }

    //
    // RotaterIcon
    // an icon that paints its text rotated
    //
    static class RotaterIconGuy implements Icon
    {

        /**
         * The size reported to Swing; because the text is turned, the text width sets the height
         * and the text height sets the width.
         */
        public int totalHeight;
        public int totalWidth;

        public int textHeight;
        /**
         * Holds the measured label width plus padding.
         */
        public int textWidth;

        public String text;

        /**
         * top icon
         **/
        public Icon topIcon = null;

        public Icon bottomIcon = null;

        /**
         * Added to the text length, and used as the gap below a bottom icon.
         */
        public int padding = 6;
        public Font font = null;

        /**
         * Constructor.
         */

        public RotaterIconGuy(double textWidth, double textHeight, Icon topIcon, Font headerFont)
        {
            computeSize(textWidth, textHeight, topIcon);
            this.font = headerFont;
        }

        public void setText(String text)
        {
            this.text = text;
        }

        /**
         * set the top icon
         */
        public void setTopIcon(Icon topIcon)
        {
            this.topIcon = topIcon;
        }

        /**
         * set bottom icon
         */
        public void setBottomIcon(Icon bottomIcon)
        {
            this.bottomIcon = bottomIcon;
        }

        /**
         * continue growing the icon if the length of the label has grown.
         */

        public void growIfWider(double labelWidth, double labelHeight, Icon topIcon)
        {
            // Compares with padding added: with textWidth 86 (80 + 6), a 90-pixel label gives 96,
            // which is more than 86, so the size is computed again.
            if (labelWidth + padding > textWidth)
            {
                computeSize(labelWidth, labelHeight, topIcon);
            }
        }

        /**
         * compute the size for the requested text width and height, and top icon
         */

        public void computeSize(double labelWidth, double labelHeight, Icon topIcon)
        {
            textWidth = (int) labelWidth + padding;
            textHeight = (int) labelHeight;
            if (topIcon != null)
            {
                // With a top icon, the height adds the icon's height to the text length, and the
                // width keeps the larger of the previous width and the icon's width.
                totalHeight = textWidth + topIcon.getIconHeight();
                totalWidth = Math.max(totalWidth, topIcon.getIconWidth());
            }
            else
            {
                // Without one, a label 80 wide and 16 tall gives an icon 16 wide and 86 tall.
                totalWidth = textHeight;
                totalHeight = textWidth;
            }
        }

        @Override
        public void paintIcon(Component c, Graphics graphics, int x, int y)
        {
            Graphics2D g2 = (Graphics2D) graphics;

            if (topIcon != null)
            {
                topIcon.paintIcon(c, graphics, x, y);
            }

            // The text starts 6 pixels above the component's bottom when there is no bottom icon.
            int rx = 6;
            if (bottomIcon != null)
            {
                // The bottom icon sits at the component's bottom, less padding; with a 12-pixel
                // icon, the text starts 18 pixels from the bottom.
                bottomIcon.paintIcon(c, graphics, x, c.getHeight() - bottomIcon.getIconHeight() - padding);
                rx = bottomIcon.getIconHeight() + padding;
            }

            // After a -90 degree turn, a point (u, v) lands on screen at (v, -u), so the text runs
            // upward.
            g2.rotate(Math.toRadians(-90));
            Util.setAntiAliasing(graphics, true);
            graphics.setColor(Color.black);
            if (font != null)
            {
                graphics.setFont(font);
            }
            // The baseline's x is width/2 + textHeight/2 - 4: for a 19-pixel header with 16-pixel
            // text that is 9 + 8 - 4 = 13, and the text starts at screen y = height - rx.
            graphics.drawString(text, -c.getHeight() + rx, c.getWidth() / 2 + textHeight / 2 - 4);
        }

        @Override
        public int getIconHeight()
        {
            return totalHeight;
        }

        @Override
        public int getIconWidth()
        {
            return totalWidth;
        }

    }

    // ************************************************************************************************
    // CHECKBOX COLUMN MODEL
    //
    // fixed widths for the leading columns, one shared width for the others.
    // ************************************************************************************************
    public static class CheckboxGridColumnModel extends GridColumnModelAdapter
    {

        /**
         * Holds one width for each leading column; it is only created when there is at least one.
         */
        public int[] columnWidths;
        public int headerHeight;
        public int checkboxWidth;
        public int columnCount;

        /**
         * When true, isColumnVisible reports only the leading columns; refreshOrder sets it around
         * rebuildColumns.
         */
        public boolean columnsOnly = false;

        /**
         * Constructor.
         */

        public CheckboxGridColumnModel()
        {
            // Defaults to one leading column.
            this(1);
        }

        /**
         * Constructor.
         */

        public CheckboxGridColumnModel(int firstAccessibleCol)
        {
            this.columnCount = firstAccessibleCol;
            // The -1 index stores this header height, 14 until it is set.
            headerHeight = 14;
            if (firstAccessibleCol > 0)
            {
                columnWidths = new int[firstAccessibleCol];
            }
        }

        public void setColumnsOnly(boolean value)
        {
            this.columnsOnly = value;
        }

        @Override
        public boolean isColumnVisible(int colIdx)
        {
            return columnsOnly ? (colIdx > -1 && colIdx < columnCount) : colIdx > -1;
        }

        /** The grids size their columns through moveColumn(column, width), as in DefaultGridColumnModel. */
        @Override
        public void moveColumn(int colIdx, int width)
        {
            setColumnWidth(colIdx, width);
        }

        @Override
        public void setColumnWidth(int colIdx, int width)
        {
            // With two leading columns, index -1 sets the header height, 0 and 1 set their own
            // widths, and 2, 3 and so on all set the one shared width.
            if (colIdx == -1)
            {
                headerHeight = width;
            }
            else if (colIdx < columnCount)
            {
                columnWidths[colIdx] = width;
            }
            else
            {
                checkboxWidth = width;
            }
        }

        @Override
        public int getColumnWidth(int colIdx)
        {
            if (colIdx == -1)
            {
                return headerHeight;
            }
            else if (colIdx < columnCount)
            {
                return columnWidths[colIdx];
            }
            return checkboxWidth;
        }

    }

}

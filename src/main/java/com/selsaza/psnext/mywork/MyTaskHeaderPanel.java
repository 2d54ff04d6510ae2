/*
 * Paints a header panel as coloured bars labelled Task, Details and Updates that line up with the
 * columns currently visible in the task grid. paint swaps in the bold preference font and calls
 * paintColumns. paintColumns takes the section boundaries from the current context's grid
 * preferences, then paints the task bar with a divider, the details bar and the updates bar from
 * left to right. Each bar returns its width, which moves the x offset on for the next bar. Bar
 * widths are summed from the task grid's column model, which treats fixed and scrollable columns
 * separately. A double click opens the user options dialog.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * This panel represents the header of the My Work columns
 */
public class MyTaskHeaderPanel extends JPanel implements MouseListener {
    public static final long serialVersionUID = 7940277649518983778L;
    public static ResourceBundle resourceBundle =
            ExtResourceBundle.forBaseName("mywork.MyTaskHeaderPanel");

    /**
     * Must be set before the panel is painted or clicked, because every paint and mouse path
     * dereferences it.
     */
    public MyTaskGrid taskGrid = null;

    /**
     * Fetched again on every call for the current context, so the boundaries always follow the
     * latest column configuration.
     */
    private MyTaskFieldGridPreferences getPreferences() {
        return taskGrid.preferenceContainer.getPreference().getGridPreferences(Util.getCurrentContext());
    }

    /**
     * Paints the Task, Details and Updates sections of the header using the header font.
     * @param g the graphics object
     */
    @Override
    public void paint(Graphics g) {
        // if an error is being handled, then do nothing
        if (ErrorProcessing.isHandlingError())
            return;

        // The font is set on both the panel and the graphics object, and the graphics font is
        // restored afterwards so later painting with the same object is unaffected. Any Throwable
        // is passed to handleFatal rather than propagated.
        try {
            Font oldFont = g.getFont();
            setFont(getHeaderFont());
            g.setFont(getHeaderFont());

            paintColumns(g);

            g.setFont(oldFont);
        } catch (Throwable t) {
            ErrorProcessing.handleFatal(t, "Error during MyTaskHeaderPanel paint operation.");
        }
    }

    public Font getHeaderFont() {
        return taskGrid.preferenceContainer.getPreference().getBoldFont();
    }

    private void paintColumns(Graphics g) {
        // Antialiasing is turned on before super.paint, so the background and the labels drawn
        // afterwards share that setting.
        Util.setAntialiasing(g, true);
        super.paint(g);

        Insets insets = getInsets();

        // Content width excluding insets; it is used both to find the last visible column and to
        // clip the bars.
        int width = getWidth() - (insets.left + insets.right);

        // The columns under the panel's left edge (x = 0) and right edge (x = width) are looked up
        // in the task grid's coordinates, so the two components must share the same horizontal
        // origin.
        int firstColumn = taskGrid.getColumnAtPoint(new Point(0, 0));
        int lastColumn = taskGrid.getColumnAtPoint(new Point(width, 0));

        // paint a section at a time.
        // the task section ends with a vertical divider looking like
        // this |  otherwise, the entire section is of the same color
        int xOffset = 0;
        int columnCount = getPreferences().getColumnCount();
        int lastDetailsIndex = -1;
        int lastUpdatesIndex = -1;
        MyTaskFieldGridPreferences customInfo = getPreferences();

        // After this scan, lastDetailsIndex holds the first column flagged as details, and
        // lastUpdatesIndex holds the first non-details column after it. For example, flags [no,
        // no, yes, yes, no, no] give lastDetailsIndex = 2 and lastUpdatesIndex = 4, and the loop
        // breaks at i = 5.
        for (int i = 0; i < columnCount; i++) {
            if (lastDetailsIndex == -1) {
                if (customInfo.isDetailsColumn(i)) {
                    lastDetailsIndex = i;
                }
            } else {
                if (lastUpdatesIndex != -1)
                    break;

                if (!customInfo.isDetailsColumn(i)) {
                    lastUpdatesIndex = i;
                }
            }
        }

        // With no details column, a single Task bar spans from the first to the last visible
        // column.
        if( lastDetailsIndex == -1 ) {
            // No details columns: the task section covers all visible columns.
            paintSectionWithDivider(g, firstColumn, lastColumn, 0, taskColor, resourceBundle.getString("Task"));
            return;
        }

        // s is true only when some task columns are visible, that is, when the first visible
        // column comes before the details start. For example, firstColumn 0, lastColumn 6 and
        // lastDetailsIndex 2 give lastTaskIndex 1. With firstColumn 3, lastTaskIndex becomes 2, no
        // task bar is drawn, and details begin at column 3.
        boolean s = false;
        int lastTaskIndex = lastColumn;
        if( firstColumn < lastDetailsIndex ) {
            s = true;
            if( lastDetailsIndex <= lastTaskIndex )
                lastTaskIndex = lastDetailsIndex - 1;
        } else {
            lastTaskIndex = firstColumn - 1;
        }

        if( s ) {
            // xOffset becomes the task bar width, so the details bar starts where the task bar
            // ends.
            xOffset = paintSectionWithDivider(g, firstColumn, lastTaskIndex, 0, taskColor, resourceBundle.getString("Task"));
        }

        // Details painting starts right after the task section. When no task section was drawn,
        // this is the first visible column.
        int firstDetailsIndex = lastTaskIndex + 1;

        // only the task portion of the header is visible
        if( lastColumn <= lastTaskIndex )
            return;

        // paint the details section of the header
        if( lastUpdatesIndex == -1 || firstDetailsIndex < lastUpdatesIndex ) {
            // The details bar runs to the last visible column unless updates start at or before
            // it, in which case it stops one column short. For example, lastUpdatesIndex 4 and
            // lastColumn 6 give lastIndex1 = 3.
            int lastIndex1 = lastColumn;
            if( lastUpdatesIndex != -1 && lastUpdatesIndex - 1 <= lastColumn )
                lastIndex1 = lastUpdatesIndex - 1;

            // Adding the returned width moves the offset to where the next bar starts; an empty
            // range returns 0 and leaves the offset unchanged.
            xOffset += paintSection( g, firstDetailsIndex, lastIndex1, xOffset, detailsColor,
                    resourceBundle.getString("Details"));

            // The updates bar, if drawn, starts on the column after the last details column.
            firstDetailsIndex = lastIndex1 + 1;

            // only the details portion of the header is visible
            if( lastColumn <= lastIndex1 )
                return;
        }

        // Updates are drawn only when a non-details column follows the details block.
        if( lastUpdatesIndex != -1 ) {
            // paint the updates section of the header
            if( firstDetailsIndex <= lastUpdatesIndex ) {
                // The range runs to the last configured column rather than the last visible one,
                // and paintSection clips the width to the panel.
                paintSection( g, firstDetailsIndex, getPreferences().getColumnCount() - 1, xOffset, updatesColor,
                        resourceBundle.getString("Updates"));
            }
        }
    }

    /**
     * Fill colours for the three bars; detailsColor also colours the one-pixel divider at the
     * right edge of the task bar.
     */
    private Color taskColor;
    private Color detailsColor;
    private Color updatesColor;

    @Override
    public void mousePressed(MouseEvent e) {
        // Unlike the header grid, this opens the dialog for a double click anywhere on the panel,
        // without checking the position.
        try {
            // If they double clicked inside the scrollpane viewport
            if (!e.isConsumed() && e.getClickCount() > 1) {
                UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
                dlg.selectNodeByItem(taskGrid.preferenceContainer.getPreference());
                dlg.restoreWindowState();
                repaint();
            }
        }
        catch(Throwable t) {
            ErrorProcessing.reportWithContext(t, "Exception caught in MyTaskHeaderPanel.mousePressed");
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    public int paintSection(Graphics g, int firstIndex, int lastIndex, int
            xOffset, Color color, String text) {
        // An empty or inverted range draws nothing and returns 0, so the caller's offset is not
        // advanced.
        if (firstIndex > lastIndex) {
            return 0;
        }

        Insets insets = getInsets();
        int width = getWidth() - (insets.left + insets.right);
        int height = getHeight() - (insets.top + insets.bottom);

        int w = 0;

        // When the range starts inside the fixed columns, the width is the fixed columns from
        // firstIndex up to the last fixed or last requested column, plus the scrollable columns
        // from the first scrollable one up to lastIndex. Columns scrolled out of view in between
        // are skipped. For example, with 2 fixed columns, first scrollable column 5 and range
        // 1..7, columns 1, 5, 6 and 7 are summed.
        int fixedColumns = taskGrid.getFixedColumnCount();
        boolean paintedFixedColumns = false;
        if( fixedColumns > 0 && firstIndex <= fixedColumns - 1 ) {
            paintedFixedColumns = true;
            for( int i = firstIndex; i <= fixedColumns - 1 && i <= lastIndex; i++ )
                w += taskGrid.getColumnModel().getColumnWidth(i);
            for( int i = taskGrid.getFirstScrollableColumn(); i <= lastIndex; i++ )
                w += taskGrid.getColumnModel().getColumnWidth(i);
        }

        if( ! paintedFixedColumns ) {
            // The start is moved up to the first scrollable column, so columns scrolled off to the
            // left are not counted.
            if( firstIndex < taskGrid.getFirstScrollableColumn() )
                firstIndex = taskGrid.getFirstScrollableColumn();
            // We are only painting scrollable columns.
            // Determine the width of the bar based on scrollable columns only.
            for (int i = firstIndex; i <= lastIndex; i++) {
                w += taskGrid.getColumnModel().getColumnWidth(i);
            }
        }

        // Clips the bar to the panel's content width. For example, width 500, xOffset 420 and w
        // 150 give w = 80.
        if (w + xOffset > width) {
            w = width - xOffset;
        }

        g.setColor(color);
        g.fillRect(xOffset, 0, w, height);

        g.setColor(Color.white);

        Graphics2D g2d = (Graphics2D) g;
        FontRenderContext frc = g2d.getFontRenderContext();
        GlyphVector gv = getHeaderFont().createGlyphVector(frc, "M");
        // The "M" glyph height centres the label vertically at baseline y = height − (height −
        // numHeight) / 2 + 1. For example, height 20 and glyph height 10 give a baseline at 16.
        int numHeight = (int) gv.getVisualBounds().getHeight();

        FontMetrics fm = g.getFontMetrics(getHeaderFont());

        // The label is drawn only if it is strictly narrower than the bar, and is centred
        // horizontally within the bar's span.
        if (fm.stringWidth(text) < w) {
            g.drawString(text, (w / 2) - (fm.stringWidth(text) / 2) + xOffset,
                    height - ((height - numHeight) / 2) + 1);
        }


        // Returns the clipped width, which the caller adds to its offset.
        return w;
    }

    public int paintSectionWithDivider(Graphics g, int firstIndex, int lastIndex, int
            xOffset, Color color, String text) {
        // Differs from paintSection in four ways: an empty range is not rejected up front, the
        // start is not moved to the first scrollable column, a one-pixel divider is drawn, and the
        // label is drawn even when it is wider than the bar.
        Insets insets = getInsets();
        int width = getWidth() - (insets.left + insets.right);
        int height = getHeight() - (insets.top + insets.bottom);

        int w = 0;

        int fixedColumns = taskGrid.getFixedColumnCount();
        boolean paintedFixedColumns = false;
        if( fixedColumns > 0 && firstIndex <= fixedColumns - 1 ) {
            paintedFixedColumns = true;
            for( int i = firstIndex; i <= fixedColumns - 1 && i <= lastIndex; i++ )
                w += taskGrid.getColumnModel().getColumnWidth( i );
            for( int i = taskGrid.getFirstScrollableColumn(); i <= lastIndex; i++ )
                w += taskGrid.getColumnModel().getColumnWidth(i);
        }

        if( ! paintedFixedColumns ) {
            // Determine the width of the bar from the given columns.
            for (int i = firstIndex; i <= lastIndex; i++) {
                w += taskGrid.getColumnModel().getColumnWidth(i);
            }
        }

        if (w + xOffset > width) {
            w = width - xOffset;
        }

        g.setColor(color);
        g.fillRect(xOffset, 0, w, height);

        g.setColor(detailsColor);
        // The divider's x is w − 1, measured from 0 rather than from xOffset; both callers pass an
        // offset of 0, so it lands on the bar's right edge.
        g.fillRect(w - 1, 0, 1, height);

        g.setColor(Color.white);

        Graphics2D g2d = (Graphics2D) g;
        FontRenderContext frc = g2d.getFontRenderContext();
        GlyphVector gv = getHeaderFont().createGlyphVector(frc, "M");
        int numHeight = (int) gv.getVisualBounds().getHeight();

        FontMetrics fm = g.getFontMetrics(getHeaderFont());

        g.drawString(text, (w / 2) - (fm.stringWidth(text) / 2) + xOffset,
                height - ((height - numHeight) / 2) + 1);

        return w;
    }

    @Override
    public Dimension getPreferredSize() {
        // Before the panel has a graphics context, getGraphics() returns null, so the font
        // metrics supply the render context instead.
        Graphics2D g2d = (Graphics2D) this.getGraphics();
        // Before a graphics context exists, the render context of the header font's metrics is
        // used instead.
        FontRenderContext frc = g2d != null ? g2d.getFontRenderContext()
                : getFontMetrics(getHeaderFont()).getFontRenderContext();
        GlyphVector gv = getHeaderFont().createGlyphVector(frc, "M");
        // No padding is added here, so the preferred height is exactly the visual height of the
        // "M" glyph; a width of 0 leaves the width to the layout.
        int height = (int) gv.getVisualBounds().getHeight();

        return new Dimension(0, height);
    }
}

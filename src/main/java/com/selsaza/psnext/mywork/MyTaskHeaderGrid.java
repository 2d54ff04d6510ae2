/*
 * Provides the column header strip that sits above the task grid, drawn as a grid with no data
 * rows. The constructor reads the preference container from the task grid, then registers this
 * object both as an observer of the preference and as a mouse listener on the viewport. A
 * preference notification invalidates the row-model cache. Every cell is painted by one shared
 * MyTaskHeaderRenderer in the preference's bold font, with only the top border kept. A double
 * click outside the header row opens the user options dialog at this preference. The height is
 * derived from the bold font's "M" glyph.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

/**
 * This class represents the header of the My Work grid
 */
public class MyTaskHeaderGrid extends Grid implements MouseListener, Observer, ActivePreferenceItemGetter {
    /* the localized resource bundle */
    public static ResourceBundle resourceBundle =
            ExtResourceBundle.forBaseName("mywork.MyTaskHeaderGrid");

    /**
     * Column header names
     */
    public static final String columnHeaders[] = {
            resourceBundle.getString("Task"),
            resourceBundle.getString("Details"),
            resourceBundle.getString("Updates")
    };

    /**
     * Set once in the constructor; the preferences below are read from it.
     */
    public MyTaskGrid taskGrid = null;

    /**
     * Copied from the task grid in the constructor, which dereferences it straight away, so the
     * task grid must already have a non-null preference container at that point.
     */
    public MyWorkTaskPreference.PreferenceContainer preferences = null;

    /**
     * A single renderer instance is returned for every cell, so per-cell settings must be applied
     * in prepareRenderer on each call.
     */
    public MyTaskHeaderRenderer headerRenderer = new MyTaskHeaderRenderer();

    public MyTaskHeaderGrid.SimpleRowModel rowModel;
    @Override
    public PreferenceItem getActivePreferenceItem() {
        // Returns null instead of throwing when no container has been attached.
        if (preferences != null)
            return preferences.getPreference();
        else
            return null;
    }

    public MyTaskHeaderGrid(MyTaskGrid taskGrid) {
        // The data model is built with zero rows and one column per header string; the remaining
        // constructor arguments are passed as null and false.
        super(new MyTaskHeaderDataModel(0, columnHeaders.length), null, null, false, false);
        this.taskGrid = taskGrid;
        this.preferences = taskGrid.preferenceContainer;
        rowModel = new SimpleRowModel();
        setRowModel(rowModel);
        // Registering here makes update() run whenever the preference object notifies, such as
        // after the options dialog changes it.
        preferences.getPreference().addObserver(this);
        getViewportComponent().addMouseListener(this);
        // Flags this grid as a column-header grid for the spreadsheet base class.
        setColumnHeaderGrid(true);
    }

    /**
     * Row model in which row -1 takes the full current height of the enclosing header grid and
     * every other row has zero height. No row is ever hidden.
     */
    class SimpleRowModel extends DefaultGridRowModel {
        public SimpleRowModel() {
            // Starts with an empty cache, so the first height query is computed fresh.
            invalidateCache();
        }

        @Override
        public void invalidateCache() {
            super.invalidateCache();
        }

        @Override
        public boolean isRowHidden(int row) {
            return false;
        }

        @Override
        public int getRowHeight(int row) {
            // Row -1 is sized to the header component itself, so the header row stretches whenever
            // the component is resized.
            if (row == -1) {
                return MyTaskHeaderGrid.this.getHeight();
            }
            else {
                return 0;
            }
        }
    }

    @Override
    public Color getGridBackground() {
        return Color.white;
    }

    @Override
    public boolean paintsBackground() {
        return true;
    }

    @Override
    public void configureRenderer(int row, int col, GridCellRendererInfo rendererInfo) {
        super.configureRenderer(row, col, rendererInfo);
        // Applied after super.configureRenderer so the bold preference font replaces whatever font
        // the base class chose; clearing the focus flag keeps header cells from being drawn as
        // focused.
        rendererInfo.setFont(preferences.getPreference().getBoldFont());
        rendererInfo.setFocused(false);
    }

    @Override
    public void prepareBorderInfo(int row, int col, GridCellBorderInfo info) {
        // The base class fills in the default borders first; the right, bottom and left borders
        // are then switched off so only the top border is drawn.
        super.prepareBorderInfo(row, col, info);
        info.borderRight = false;
        info.borderBottom = false;
        info.borderLeft = false;
    }

    @Override
    public GridCellRenderer getCellRenderer(int row, int col, Object value) {
        return headerRenderer;
    }

    @Override
    public void update(Observable o, Object arg) {
        // The observable and its argument are ignored; any notification simply drops the cached
        // row data so that it is recomputed on the next layout.
        rowModel.invalidateCache();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Catches Throwable so a failure while opening the dialog is reported instead of escaping
        // into the event dispatch thread.
        try {
            // If they double clicked inside the scrollpane viewport
            if (e.getClickCount() > 1 && !e.isConsumed()) {
                // and outside of the actual grid cell area
                if( getRowAtPoint(e.getPoint()) == -1) {
                    // The dialog is built, pointed at this grid's preference node, and shown with
                    // its saved window state, after which the header is repainted.
                    UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
                    dlg.selectNodeByItem(preferences.getPreference());
                    dlg.restoreWindowState();
                    repaint();
                }
            }
        }
        catch(Throwable t) {
            ErrorProcessing.reportWithContext(t, "Exception caught in MyTaskHeaderGrid.mousePressed");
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

    @Override
    public Dimension getPreferredSize() {
        // getGraphics() returns null until the component is displayable, so a default font render
        // context is used in that case.
        Graphics2D g2d = (Graphics2D) getGraphics();
        // The fallback context has an identity transform, with antialiasing and fractional metrics
        // both off.
        FontRenderContext frc = (g2d != null) ? g2d.getFontRenderContext() : new FontRenderContext(null, false, false);
        GlyphVector gv = preferences.getPreference().getBoldFont().createGlyphVector(frc, "M");
        // Adds 11 pixels of padding to the glyph height; for example, a 9-pixel "M" gives a
        // preferred height of 20. A width of 0 leaves the width to the layout.
        int height = (int) gv.getVisualBounds().getHeight() + 11;

        return new Dimension(0, height);
    }

    /**
     * Sets the height of this header to the visual height of an "M" in the bold header font,
     * keeping the current width. Does nothing while no graphics context is available.
     */
    public void updateHeight() 
    {
        int width = getWidth();
        Graphics2D g2d = (Graphics2D) getGraphics();
        if( g2d == null )
            return;
        FontRenderContext frc = g2d.getFontRenderContext();
        GlyphVector gv = preferences.getPreference().getBoldFont().createGlyphVector( frc, "M" );
        // Unlike getPreferredSize, no padding is added here, so a 9-pixel "M" sets the height to
        // exactly 9.
        int height = (int)gv.getVisualBounds().getHeight();

        setSize(new Dimension(width, height));
    }
}

package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.Util;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

/**
 * A spreadsheet that pops up a menu when the user right clicks in a cell or header.
 */

public class PopupMenuGrid extends Grid implements MouseListener {

    /**
     * create a new popup menu grid. calls super and add listener for popup triggers
     * (right click on windows boxen).
     */

    /**
     * create a popup menu grid whose models are set later (a subclass that is its own data
     * model sets itself).
     */

    /** Whether a right click shows the grid's popup menu. */
    private boolean popupMenuEnabled = true;

    /** Switches the right-click menu on or off. */
    public void setPopupMenuEnabled(boolean enabled) {
        popupMenuEnabled = enabled;
    }

    public boolean isPopupMenuEnabled() {
        return popupMenuEnabled;
    }

    public PopupMenuGrid() {
        super();
        getGridComponent().addMouseListener(this);
    }

    public PopupMenuGrid(GridDataModel model, GridRowModel rm, GridColumnModel cm) {
        super(model, rm, cm);
        // Listens on the inner grid component rather than on the grid itself, so clicks inside
        // cells and headers reach this listener.
        getGridComponent().addMouseListener(this);
    }

    /**
     * create a new popup menu grid. calls super and add listener for popup triggers
     * (right click on windows boxen).
     */

    public PopupMenuGrid(GridDataModel dataModel, GridRowModel rm, GridColumnModel cm, boolean showNumbers, boolean showStars) {
        super(dataModel, rm, cm, showNumbers, showStars);
        getGridComponent().addMouseListener(this);
    }

    /**
     * clicked - nothing to do.
     */

    public void mouseClicked(MouseEvent e) {

    }

    /**
     * entered - nothing to do.
     */

    public void mouseEntered(MouseEvent e) {

    }

    /**
     * exited - nothing to do.
     */

    public void mouseExited(MouseEvent e) {

    }

    /**
     * pressed - check for popup trigger
     */

    public void mousePressed(MouseEvent e) {
        // Checked on both press and release because platforms differ in which of the two events
        // reports the popup trigger.
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }
    }

    /**
     * released - check for popup trigger
     */

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }
    }

    /**
     * create the menu on demand.
     */

    public GridPopupMenu createPopupMenu(Grid grid, GridDataModel model, int row, int col) {
        return new GridPopupMenu(grid, model, row, col);
    }

    /**
     * show a popup menu.
     */

    public void showPopupMenu(MouseEvent e) {
        if (!popupMenuEnabled)
            return;
        int rowIdx = getRowAt(e.getPoint(), false);
        int colIdx = getColumnAt(e.getPoint(), false);
        // Index -1 marks a header row or column and is allowed. Values below -1 or equal to
        // Integer.MAX_VALUE mean the point is outside the grid, so no menu is shown.
        if ((rowIdx < -1) || (rowIdx == Integer.MAX_VALUE) || (colIdx < -1) || (colIdx == Integer.MAX_VALUE)) {
            return;
        }

        GridPopupMenu menu = createPopupMenu(this, getDataModel(), rowIdx, colIdx);
        if (menu != null) {
            if (Util.isEditMenuAvailable() && Util.isEditMenuEnabled()) {
                menu.addEditMenuItem(); // add the edit menu item when enabled
            }

            // An empty menu is never shown.
            if (menu.hasMenuItems()) {
                menu.show(this, e.getX(), e.getY());
                // Selects the menu path so the popup takes keyboard navigation at once.
                MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] {menu});
            }
        }
    }

    /**
     * get tool tips for column headers for popups.
     */

    @Override
    public String getHeaderToolTipText(int rowIndex, int colIndex) {

        String srmToolTip = "";
        String toolTip = "";

        // Only column headers get a tooltip: row -1 with a real column index. Everything else
        // returns null, meaning no tooltip.
        if ((rowIndex == -1) && (colIndex > -1)) {
            // Column header
            HelpInfo helpInfo = getDataModel().getColumnHeaderHelpInfo(colIndex);
            String ref = "";
            if (helpInfo != null) {
                ref = helpInfo.getHelpKey();
                String rollTip = helpInfo.getToolTip();
                if (rollTip != null && rollTip.length() > 0) {
                    toolTip = rollTip;
                }
            }

            getName();

            // Falls back to the help key when the model gives no tooltip text; the result may be
            // an empty string.
            if (toolTip == null || toolTip.length() == 0) {
                if (ref != null && ref.length() > 0) {
                    toolTip = ref;
                }
            }

            return toolTip;
        } else {
            return null;
        }
    }
}

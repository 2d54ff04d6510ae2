/*
 * Lays out a row grid beside a vertical toolbar of four icon buttons and turns button clicks into
 * edits of the grid's rows. The constructor hands the rows to the grid and subscribes this panel
 * to grid data events and to every button. Insert and delete change the list returned by getRows
 * and then call onRowsChanged, while the move buttons hand off to the grid. Grid data events also
 * end in onRowsChanged, an empty hook for subclasses, and save only asks the grid to finish
 * editing through saveRows.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;

public abstract class WFGridPanel extends WFPanel implements ActionListener, GridDataListener {

    public static ResourceBundle bundle = ExtResourceBundle.getBundle("workflow.WFGridPanel");
    private Sandbox sandbox;
    private ExtGridBagLayout gridLayout = new ExtGridBagLayout();
    public WFRowObjListGrid grid;
    private ExtJToolBar toolBar = new ExtJToolBar();
    public ExtJButton insertButton = new ExtJButton(new ExtAction(bundle, "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png")));
    public ExtJButton deleteButton = new ExtJButton(new ExtAction(bundle, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png")));
    public ExtJButton arrowUpButton = new ExtJButton(new ExtAction(bundle, "", "ArrowUp_Tip", ImageUtil.loadMenuIcon("arrowup.png")));
    public ExtJButton arrowDownButton = new ExtJButton(new ExtAction(bundle, "", "ArrowDown_Tip", ImageUtil.loadMenuIcon("arrowdown.png")));

    public WFGridPanel(Sandbox sandbox, List rows, int mode, WFRowObjListGrid grid) {
        super();
        this.sandbox = sandbox;
        this.grid = grid;
        // The grid must be assigned first because setRows delegates to it; since this panel
        // subscribes to grid events only afterwards, any event raised while loading these initial
        // rows does not reach onRowsChanged.
        setRows(rows);
        this.grid.addGridDataListener(this);
        initLayout();
        insertButton.addActionListener(this);
        deleteButton.addActionListener(this);
        arrowUpButton.addActionListener(this);
        arrowDownButton.addActionListener(this);
    }

    /**
     * Registers the listener on the grid and/or the toolbar buttons, depending on its type.
     * @param element
     */
    public void addListener(EventListener element) {
        if (element instanceof GridDataListener)
            grid.addGridDataListener((GridDataListener) element);
        if (element instanceof ActionListener) {
            insertButton.addActionListener((ActionListener) element);
            deleteButton.addActionListener((ActionListener) element);
            arrowUpButton.addActionListener((ActionListener) element);
            arrowDownButton.addActionListener((ActionListener) element);
        }
    }

    public WFRowObjListGrid getGrid() {
        return grid;
    }

    public List getRows() {
        return grid.getRows();
    }

    public void setRows(List rows) {
        grid.setRows(rows);
    }

    /* (non-Javadoc)
     * @see java.awt.Component#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        // super.setEnabled is not called; the state is pushed through Util.setEnabledRecursively
        // with this panel as the root.
        Util.setEnabledRecursively(enabled, this);
    }

    /**
     * Only the insert and delete actions have their labels cleared; the arrow buttons keep
     * whatever label their actions carry.
     */
    private void initLayout() {
        ((ExtAction) insertButton.getAction()).setLabel(null);
        ((ExtAction) deleteButton.getAction()).setLabel(null);
        this.setLayout(gridLayout);
        toolBar.setRequestFocusEnabled(false);
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);
        toolBar.add(insertButton);
        toolBar.add(deleteButton);
        toolBar.add(arrowUpButton);
        toolBar.add(arrowDownButton);
        toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.Y_AXIS));
        // The grid in column 0 has weight 1 on both axes and fills its cell, so it takes all spare
        // space; the toolbar in column 1 has weight 0, keeps its own size, sits at the top right
        // and gets 6 pixels on each side.
        add(grid, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                0, 0));
        add(toolBar, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 6, 0, 6),
                0, 0));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == insertButton) {
            // The new row goes at the current row index, ahead of the current row: with index 3 it
            // lands at 3 and the old row 3 moves to 4. A negative index such as -1 is clamped by
            // Math.max to 0, inserting at the top.
            getRows().add(Math.max(grid.getCurrentRowIndex(), 0), grid.createRowObject());
            onRowsChanged();
            repaint();
        } else if (e.getSource() == deleteButton) {
            int smrs[] = grid.getSelectedRows(false);
            // Going from the last selected index down keeps the indices still to be removed valid
            // when the array is ascending: for {1, 3}, row 3 goes first, whereas removing 1 first
            // would shift the old row 3 to 2. Indices at or past the list size are skipped, and
            // because smrs[ctr] is an int, List.remove removes by position.
            for (int ctr = smrs.length - 1; ctr >= 0; ctr--)
                if (smrs[ctr] < getRows().size())
                    getRows().remove(smrs[ctr]);
            onRowsChanged();
            repaint();
        } else if (e.getSource() == arrowUpButton) {
            grid.moveSelectionUp();
        } else if (e.getSource() == arrowDownButton) {
            grid.moveSelectionDown();
        }
    }

    /**
     * Stop editing and save the grid rows
     */
    @Override
    public boolean save() {
        return grid.saveRows();
    }

    /**
     * Called after each toolbar insert or delete and again from onDataChanged for every grid data
     * event.
     */
    public void onRowsChanged() {

    }

    @Override
    public void onDataChanged(GridDataEvent gridDataEvent) {
        onRowsChanged();
    }

}

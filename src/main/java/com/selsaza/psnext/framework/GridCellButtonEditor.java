/*
 * Puts a fixed button inside a grid cell as its editor: prepareEditor hands back one panel holding
 * the button on its left edge, restyled for the cell, and isEditStart lets editing begin only when
 * a mouse event lands on that button. The editor holds no value of its own, so its bounds, value,
 * name and edit-state methods return null or false or do nothing.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The grid cell editor for a button.
 */
public class GridCellButtonEditor extends AbstractGridCellEditor
{
    /**
     * One panel is reused for every cell, so prepareEditor must restyle it on each call.
     */
    private JPanel panel = new JPanel();

    public GridCellButtonEditor(JButton button) {
        panel.setLayout(new BorderLayout());
        panel.setOpaque(true);
        panel.setDoubleBuffered(false);
        panel.add(button, BorderLayout.WEST);
    }

    @Override
    public Rectangle getEditorBounds(Grid.CellPane target, Rectangle rect) {
        return null;
    }

    @Override
    public Rectangle getButtonBounds(Grid.CellPane target, Rectangle rect) {
        return null;
    }

    @Override
    public boolean hasEdit() {
        return false;
    }

    @Override
    public void resetEdit() { }

    @Override
    public Object getValue3() {
        return null;
    }

    @Override
    public void setValue3(Object value) { }

    @Override
    public Component prepareEditor(GridCellEditorInfo info, Object value) {
        // Style and background are reapplied here because the shared panel still carries the
        // previous cell's look.
        GridCellComponent.applyStyle(info, panel);
        panel.setBackground(info.getBackground());
        return panel;
    }

    @Override
    public void setName3(String name){ }

    /**
     * Starts editing only when the mouse event hits the button.
     */
    @Override
    public boolean isEditStart(GridCellEditorInfo info, int row, int col, Rectangle rect) {
        // Key presses and other non-mouse events, or a missing cell rectangle, never start
        // editing.
        if ((info.getEvent() instanceof MouseEvent) && rect != null) {
            // The panel is briefly added to the cell pane at the cell's bounds and validated so
            // the button gets real bounds and the mouse point can be converted between the two.
            panel.setBounds(rect);
            info.getCellPane().add(panel);
            panel.validate();
            Point point = SwingUtilities.convertPoint(info.getCellPane(), ((MouseEvent) info.getEvent()).getPoint(), panel);
            Component c = SwingUtilities.getDeepestComponentAt(panel, point.x, point.y);
            // Removed straight away so the hit test leaves the cell pane unchanged; a hit on the
            // panel's empty area returns false.
            info.getCellPane().remove(panel);
            if (c instanceof JButton) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void focusEditor(EventObject event, Component editorComp, GridCellEditorInfo info)
    {
    }
    
	/**
	 * Always accepts, leaving the decision to isEditStart.
	 */
	@Override
	public boolean shouldStartEdit(EventObject event) {
		return true;
	}
}

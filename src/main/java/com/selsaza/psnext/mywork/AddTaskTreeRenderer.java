/*
 * Draws and edits one cell per grid row of the add-task tree. Each call finds the row's node
 * through AddTaskTree.getNodeAtRow, which relies on the row map that refreshRowMap builds. A
 * single panel holding a single label is reused for every cell, so each render call resets the
 * text, colour and icon. The Outliner methods pass outline queries straight to the node.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Outliner;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AddTaskTreeRenderer extends AbstractGridCellEditor implements GridCellRenderer, Outliner
{
    public AddTaskTreeRenderer(AddTaskTree tree)
    {
        panel = new JPanel();
        this.tree = tree;

        try
        {
            initLayout();
        }
        catch (Exception oError)
        {
            // A failure is only reported, and the renderer is still built with whatever layout
            // initLayout had reached.
            ErrorProcessing.reportWithContext(oError, "Initialization of AddTaskTreeRenderer failed");
        }
    }

    @Override
    public void setValue3(Object value)
    {
    }

    @Override
    public Object getValue3()
    {
        return "";
    }

    @Override
    public boolean shouldStartEdit(EventObject event)
    {
        return true;
    }

    @Override
    public boolean canEditCell(GridCellEditorInfo info, int col, int row)
    {
        // A single click returns false and a double click or more returns true; for keys only
        // KEY_TYPED starts an edit, so pressed and released events do not.
        if (info.getEvent() instanceof MouseEvent)
            return (((MouseEvent)info.getEvent()).getClickCount() >= 2);
        if (info.getEvent() instanceof KeyEvent)
            return ((((KeyEvent)info.getEvent()).getID() == KeyEvent.KEY_TYPED));

        return true;
    }

    @Override
    public void focusEditor(EventObject event, Component oldFocus, GridCellEditorInfo info)
    {
        if (event instanceof KeyEvent)
            panel.requestFocus();

        // Tabbing out of the panel then moves focus back to the component that had it before the
        // edit.
        panel.setNextFocusableComponent(oldFocus);
    }

    @Override
    public Component prepareEditor(GridCellEditorInfo info, Object value)
    {
        AddTaskTreeNode node = tree.getNodeAtRow(info.getRow());
        // Only the text is set here, so the shared label keeps the foreground and icon left by the
        // last render.
        if (node != null)
            label.setText(node.getDisplayText());

        return panel;
    }

    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object value)
    {
        AddTaskTreeNode node = tree.getNodeAtRow(info.getRow());
        if (node != null)
        {
            label.setText(node.getDisplayText());
            // The label is reused for every row, so the colour is reset on each call; highlighted
            // is checked last and wins, so a highlighted project node draws dark gray, not white.
            label.setForeground(Color.black);
            if (node.isProject || node.isNonProject)
            	label.setForeground(Color.white);
            if (node.highlighted)
                label.setForeground(Color.darkGray);
            
            // task icon for tasks, calendar icon for project tasks
            if (node.isTask)
                label.setIcon(taskIcon);
            else if (node.isProjectTask)
                label.setIcon(calendarIcon);
            else
                label.setIcon(null);
        }
        return panel;
    }

    private JPanel panel = new JPanel();
    public ExtGridBagLayout layout = new ExtGridBagLayout();
    public JLabel label = new JLabel();
    public AddTaskTree tree;
    public Icon taskIcon = ImageUtil.loadIcon("taskicon.png");
    public Icon calendarIcon = ImageUtil.loadIcon("calendarmini.png");

    private void initLayout() throws Exception
    {
        panel.setLayout(layout);
        // Null backgrounds make the label and the panel take their parent's background.
        label.setBackground(null);
        panel.setBackground(null);

        label.setIconTextGap(8);

        // The label fills the one grid cell, with a 4-pixel left inset.
        panel.add(label,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH
                , new Insets(0, 4, 0, 0), 0, 0));
    }

	//========================== Outliner Methods ==========================//
	// The tree rows are AddTaskTreeNodes; the outline the node renderer/editor draws is read from them.

	public Object getParentOf(Object node) {
		return ((AddTaskTreeNode) node).getParent2();
	}

	public int getLevelOf(Object node) {
		// Nodes directly under the root report level 0.
		return ((AddTaskTreeNode) node).getOutlineDepth();
	}

	public boolean isExpandable(Object node) {
		return ((AddTaskTreeNode) node).hasChildren();
	}

	public boolean hasChildrenOf(Object node) {
		return ((AddTaskTreeNode) node).isExpanded();
	}

	/**
	 * Writes childrenVisible, which AddTaskTree.mapRows reads, so the grid rows change only after
	 * refreshRowMap runs again.
	 */
	public void setExpanded(Object node, boolean expanded) {
		((AddTaskTreeNode) node).setChildrenVisible(expanded);
	}

	public ExtIterator childrenOf(Object node) {
		return ((AddTaskTreeNode) node).getChildren();
	}
}

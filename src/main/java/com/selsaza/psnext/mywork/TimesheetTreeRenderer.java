package com.selsaza.psnext.mywork;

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

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Renderer/Editor of a TreeNode-based hierarchy of strings represented as an expandable outline.
 */
public class TimesheetTreeRenderer extends AbstractGridCellEditor implements GridCellRenderer, Outliner {
	/** Tree that owns this renderer */
	public TimesheetTree tree;

	/** Main renderer panel */
	private JPanel panel = new JPanel();

	/** Main panel layout manager */
	public ExtGridBagLayout layout = new ExtGridBagLayout();

	/** Display part of the renderer */
	public JLabel label = new JLabel();

	/**
	 * TimesheetTreeRenderer constructor.
	 * 
	 * @param tree
	 */
	public TimesheetTreeRenderer(TimesheetTree tree) {
		super();
		this.panel = new JPanel();
		this.tree = tree;

		try {
			initLayout();
		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e, "Initialization of TimesheetTreeRenderer failed");
		}
	}

	/**
	 * Override with a blank method
	 * 
	 */
	@Override
	public void setValue3(Object cellEditorValue) {
	}

	/**
	 *
	 * @return Object
	 */
	@Override
	public Object getValue3() {
		return "";
	}
	
	@Override
	public boolean shouldStartEdit(java.util.EventObject anEvent) {
		//ignore this variable
		return true;
	}

	/**
	 * Only allow editing to occur on double click
	 * 
	 * @return boolean
	 */
	@Override
	public boolean canEditCell(GridCellEditorInfo cellEditorInfo, int row, int col) {
		// A mouse starts editing only on a double click or more, and a key only on KEY_TYPED, so
		// arrow keys and other pressed or released events don't start an edit. Any other event
		// type is allowed.
		if (cellEditorInfo.getEvent() instanceof MouseEvent) {
			MouseEvent mouseEvent = (MouseEvent)cellEditorInfo.getEvent();
			if (mouseEvent.getClickCount() >= 2) {
				return true;
			}
			return false;
		} else if (cellEditorInfo.getEvent() instanceof KeyEvent) {
			KeyEvent keyEvent = (KeyEvent)cellEditorInfo.getEvent();
			if (keyEvent.getID() == KeyEvent.KEY_TYPED) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * This will pass the focus the editor with the specified event
	 * 
	 * @param event EventObject
	 * @param editor Component
	 * @param context GridCellEditorInfo
	 */
	@Override
	public void focusEditor(EventObject event, Component editor, GridCellEditorInfo context) {
		// Focus is pulled to the panel only for keyboard-started edits; mouse edits leave focus as
		// it is.
		if (event instanceof KeyEvent) 
			panel.requestFocus();

		// Set the next component to have focus
		panel.setNextFocusableComponent(editor);
	}
        
	/**
	 * Prepare the editing component
	 * 
	 * @param cellEditorInfo GridCellEditorInfo
	 * @return Component
	 */
	@Override
	public Component prepareEditor(GridCellEditorInfo cellEditorInfo, Object value) {
		// With no node at the row, the label keeps whatever text was set last, because one label
		// is shared by every row.
		TimesheetTreeNode node = tree.getNodeAtRow(cellEditorInfo.getRow());
		if (node != null)
			label.setText(node.getDisplayText());
		return panel;
	}

	/** Prepare the renderer for the current node.
	 * 
	 * @return Component
	 */
	@Override
	public Component prepareRenderer(GridCellRendererInfo cellRendererInfo, Object value) {
		TimesheetTreeNode node = tree.getNodeAtRow(cellRendererInfo.getRow());
		if (node != null) {
			label.setText(node.getDisplayText());
			label.setFont(cellRendererInfo.getFont());
			//set (foreground) color based on state
            if (node.isProject || node.isProjectRow || node.isTotals) {
                label.setForeground(Color.white);
            }
            else {
                label.setForeground(Color.black);
            }
		}
		return panel;
	}

	/**
	 * Component and data initialization
	 * 
	 * @throws Exception
	 */
	private void initLayout() throws Exception {
		panel.setLayout(layout);
		
		//make the label otherwise transparent so the background color of the renderer panel is used
		label.setBackground(null);

		panel.setBackground(null);
		// The label fills the whole cell, anchored west with a 4 pixel left inset.
		panel.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 4, 0, 0), 0, 0));


	}

	//========================== Outliner Methods ==========================//
	// The tree rows are TimesheetTreeNodes; the outline the node renderer/editor draws is read from them.

	public Object getParentOf(Object node) {
		return ((TimesheetTreeNode) node).getParent2();
	}

	public int getLevelOf(Object node) {
		return ((TimesheetTreeNode) node).getOutlineLevel();
	}

	public boolean isExpandable(Object node) {
		return ((TimesheetTreeNode) node).hasChildren();
	}

	public boolean hasChildrenOf(Object node) {
		return ((TimesheetTreeNode) node).isExpanded();
	}

	public void setExpanded(Object node, boolean expanded) {
		((TimesheetTreeNode) node).setExpanded(expanded);
	}

	public ExtIterator childrenOf(Object node) {
		return ((TimesheetTreeNode) node).getChildren();
	}
}

package com.selsaza.psnext.mywork;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.OutlineNodePanel;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

/** Renders TimesheetOutlineNodes with the plus or minus sign
 *  if the node is collapsed or expanded
 *
 */
public class TimesheetOutlineNodeRenderer extends OutlineNodeRenderer {
	/**
	 * Renderer for the outline column that always shows an add button on each rendered row.
	 */
	public TimesheetTree tree;

	public static final ImageIcon addIcon = ImageUtil.loadIcon("add.png");
	/**
	 * Loads the same image as addIcon, as a separate icon instance.
	 */
	public static final ImageIcon addIconSecondary = ImageUtil.loadIcon("add.png");

	/**
	 * Small clickable panel that adds an assignment for the edited node.
	 */
	 public static class AddAssignmentButton extends OutlineNodePanel.ClickPanel {

		private static final long serialVersionUID = 1L;
		public Color background = new Color(195,222,255);
		/**
		 * Stays null for the renderer's copy, whose clicks then do nothing.
		 */
		public TimesheetOutlineNodeEditor editor = null;

		/** Creates the button for the given editor, which may be <code>null</code>.
		 */
		public AddAssignmentButton(TimesheetOutlineNodeEditor editor) {
			this.editor = editor;

			setIcon(addIcon);

			Dimension dim = new Dimension(16,16);
			setPreferredSize(dim);
			setMinimumSize(dim);
			setMaximumSize(dim);


		}


		/** Responds to a click on the button by stopping the edit and adding an assignment. */
		@Override
		public void handleClick(MouseEvent e) {
			if (editor != null) {
				// Editing is stopped before the assignment is added, so the pending edit is ended
				// before the tree changes.
				editor.fireEditingStopped(true, false);
				editor.applyNode();
			}
		}
	}

	public TimesheetOutlineNodeRenderer(GridCellRenderer renderer, TimesheetTree tree) {
		super(renderer);
		this.tree = tree;
		// The renderer's button has no editor, so it is only drawn and never acts on a click.
		addButton = new AddAssignmentButton(null);

	}

    public AddAssignmentButton addButton;

	private boolean addButtonShown = false;

	/**
	 * Tracks whether the button is already a child, so repeated calls neither add it twice nor
	 * remove it when absent.
	 */
	private void setAddButtonShown(boolean show) {
		if (show) {
			if (addButtonShown) {
				return;
			} else {
				this.add(addButton, BorderLayout.EAST);
				addButtonShown = true;
				return;
			}
		} else {
			if (addButtonShown) {
				this.remove(addButton);
				addButtonShown = false;
			} else {
				return;
			}
		}
	}


	@Override
	public Component prepareRenderer(GridCellRendererInfo info,Object value) {
		super.prepareRenderer(info, value);
		// The returned node is discarded here.
		tree.getNodeAtRow(info.getRow());

		setAddButtonShown(true);



		return this;
	}


}

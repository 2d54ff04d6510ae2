/*
 * Wraps the grid's cell editor in a panel, with the outline node area on the west, the editing
 * component in the center and an add-assignment button on the east. prepareEditor records the tree
 * node at the edited row, and applyNode passes that node to the plugin's addAssignment. The
 * button's click handler stops editing first and then calls applyNode.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class TimesheetOutlineNodeEditor extends OutlineNodeEditor {

	public TimesheetTree tree;
	public TimesheetOutlineNodeRenderer.AddAssignmentButton addButton;
	public TimesheetTreeNode node = null;
	public TimesheetPlugin plugin;

	public TimesheetOutlineNodeEditor(GridCellEditor editor, TimesheetTree tree, TimesheetPlugin timesheetPlugin) {
		super(editor);
		this.tree = tree;
		this.plugin = timesheetPlugin;
		addButton = new TimesheetOutlineNodeRenderer.AddAssignmentButton(this);
		// The button is added here and again in prepareEditor, because that method may clear the
		// panel.
		panel.add(addButton, BorderLayout.EAST);
	}

	@Override
	public Component prepareEditor(GridCellEditorInfo info,Object value) {
		GridCellComponent.applyStyle(info, panel);
		GridCellComponent.applyStyle(info, nodePanel);
		nodePanel.setBorder(null);
		component=(JComponent)editor.prepareEditor(info,value);
		component.setBorder(null);

		// The panel is rebuilt only when the editor returns a component not yet in it. removeAll
		// clears the panel and then all three parts are added again, so the button stays on the
		// east.
		if (component.getParent() != panel) {
			panel.removeAll();

			panel.add(nodePanel,BorderLayout.WEST);
			panel.add(component,BorderLayout.CENTER);
			panel.add(addButton,BorderLayout.EAST);
		}

		if (component instanceof JTextComponent) {
			((JTextComponent)component).setEditable(info.isCellEditable());
		}

		// Kept so that a later applyNode acts on the row that was prepared last.
		node = this.tree.getNodeAtRow(info.getRow());

		return panel;
	}

	/**
	 * Adds an assignment for the node being edited.
	 */
	public void applyNode() {
		// node is null if prepareEditor has not run yet.
		plugin.addAssignment(node);
	}

}

/*
 * Stacks added components in one column of equal-height rows with 2-pixel gaps, held at the top of
 * the panel.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JPanel;

public class MultiFormPanel extends JPanel {
	public GridLayout gridLayout;
	public JPanel rowPanel = new JPanel();

	public MultiFormPanel() {
		setLayout(new BorderLayout());
		add(rowPanel, BorderLayout.NORTH);
		this.gridLayout = new GridLayout(0, 1, 2, 2);
		rowPanel.setLayout(gridLayout);
	}

	public Component add(Component c) {
		// Only this one-argument add grows the row count and goes to rowPanel; other add overloads
		// place onto this panel itself.
		gridLayout.setRows(gridLayout.getRows() + 1);
		return rowPanel.add(c);
	}

}

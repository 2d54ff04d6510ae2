package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.JTriStateCheckBox;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class GridCellTriStateCheckBoxRenderer extends JPanel implements GridCellRenderer {

	// The Check box
	private JTriStateCheckBox checkBox;

	/**
	 * Constructor a renderer for a boolean column
	 */
	public GridCellTriStateCheckBoxRenderer() {
		super();

		this.setLayout(new ExtGridBagLayout());
		setOpaque(true);

		checkBox = new JTriStateCheckBox();
		checkBox.setHorizontalAlignment(JCheckBox.CENTER);
		// Weights of 1.0 with no fill keep the box at its natural size, centered in the cell.
		add(checkBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Prepare the render based on the context.
	 * 
	 * @param ctx
	 *            the context information for the cell
	 * @param value
	 *            the value of the cell, not used here
	 */
	@Override
	public Component prepareRenderer(GridCellRendererInfo ctx, Object value) {
		GridCellComponent.applyStyle(ctx, checkBox);
		GridCellComponent.applyStyle(ctx, this);

		checkBox.setEnabled(true);
		// Disabled only inside a grid when the cell is not editable; without a grid the box is
		// always enabled.
		if ((ctx.getGrid() != null) && !ctx.isCellEditable()) {
			checkBox.setEnabled(false);
		}

		return this;
	}

	public void setValue(Object value) {

		boolean boolValue = false;

		// Only FieldBooleanData or Boolean can select the box; any other value, including null,
		// shows it unselected.
		if (value instanceof FieldBooleanData) {
			boolValue = ((FieldBooleanData) value).getValue();
		} else if (value instanceof Boolean) {
			boolValue = ((Boolean) value).booleanValue();
		}

		if (boolValue) {
			checkBox.setStateValue(1); // selected
		} else {
			checkBox.setStateValue(0); // unselected
		}
	}

	/**
	 * The state is passed through unchecked, unlike setValue, which only ever sets 0 or 1.
	 */
	public void setState(int newState) {
		checkBox.setStateValue(newState);
	}
}

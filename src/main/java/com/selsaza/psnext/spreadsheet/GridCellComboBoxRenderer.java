package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.Util;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.UIDefaults;

/**
 * A GridCellRenderer that paints the focused editable cell as a combo box and
 * delegates all other cells.
 */
public class GridCellComboBoxRenderer extends JComboBox implements GridCellRenderer {
	private GridCellRenderer delegate;
	
	/**
	 * Create a combo box cell renderer with the given delegate for painting non-edit cells.
	 * @param delegate
	 */
	public GridCellComboBoxRenderer(GridCellRenderer delegate) {
		this.delegate = delegate;
		setOpaque(true);
		// As a renderer this combo box is painted into a grid cell and is never shown live, so
		// double buffering is not needed.
		setDoubleBuffered(false);
		if (Util.isLookAndFeel(4)) {
			UIDefaults defaults = new UIDefaults();
			// An empty override table that does not inherit defaults, so Nimbus paints this combo
			// box without the look and feel defaults.
			putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.FALSE);
			putClientProperty("Nimbus.Overrides", defaults);
		}
	}
	
	public GridCellComboBoxRenderer() {
		this(new GridCellLabelRenderer());
	}
	
	/**
	 * Return the component used to paint this cell.
	 * @param cellProperties The properties of the cell that is beind rendered.
	 * @param value The value of the cell.  
	 * @return The renderer component to paint the cell.
	 */
	@Override
	public Component prepareRenderer(GridCellRendererInfo cellProperties, Object value) {
		// Only the focused, editable cell is drawn as a combo box; every other cell looks the same
		// as the delegate draws it.
		if (!cellProperties.isFocused() || !cellProperties.isCellEditable()) {
			return delegate.prepareRenderer(cellProperties, value);
		}
		GridCellComponent.applyStyle(cellProperties, this);
		
		showValue(value);
		return this;
	}
	

	/**
	 * Replace the combo box items with a single value.
	 * @param value The single item in the model.
	 */
	private void showValue(Object value) {
		// The model holds exactly the one value being painted, so the closed box shows it whatever
		// it is.
		removeAllItems();
		addItem(value);
		this.setSelectedItem(value);
	}

	/**
	 * @return The delegate non-editing renderer.
	 */
	public GridCellRenderer getDelegate() {
		return delegate;
	}
}

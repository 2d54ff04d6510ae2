/*
 * A titled panel with two checkboxes that start from a grid-lines provider's current settings. The
 * provider is changed only when apply is called.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.spreadsheet.MutableShowGridLinesProvider;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridLayout;
import java.util.ResourceBundle;

/**
 * Panel which allows the user to set horizontal and vertical gridline
 * display.
 */
public class GridLinesPanel extends ExtJTitledPanel {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.GridLinesPanel");

	private MutableShowGridLinesProvider p_provider;
	private ExtJCheckBox p_horizontalLines = new ExtJCheckBox(bundle, "Horizontal");
	private ExtJCheckBox p_verticalLines = new ExtJCheckBox(bundle, "Vertical");

	public GridLinesPanel(MutableShowGridLinesProvider provider) {
		p_provider = provider;
		setTitleFromBundle(bundle, "Grid_lines");
		// Two rows in one column, with the vertical checkbox placed above the horizontal one.
		setLayout(new GridLayout(2, 1, 6, 6));
		add(p_verticalLines);
		add(p_horizontalLines);
		p_verticalLines.setSelected(p_provider.isShowVerticalGridLines());
		p_horizontalLines.setSelected(p_provider.isShowHorizontalGridLines());
	}

	/**
	 * The horizontal checkbox is written through setShowGridLines and the vertical checkbox
	 * through setGridLinesVisible; closing without calling apply leaves the provider unchanged.
	 */
	public void apply() {
		p_provider.setShowGridLines(p_horizontalLines.isSelected());
		p_provider.setGridLinesVisible(p_verticalLines.isSelected());
	}
}

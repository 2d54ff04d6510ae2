/*
 * A grid combo box editor that draws its list entries with a SolutionListCellRenderer. The
 * one-argument form passes a null model.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.SolutionListCellRenderer;

import javax.swing.ComboBoxModel;

public class SolutionGridCellComboBoxEditor extends GridCellComboBoxEditor  {
	public SolutionGridCellComboBoxEditor(Sandbox sb, ComboBoxModel combo) {
		super(combo);
		setRenderer2(new SolutionListCellRenderer());

	}
	
	public SolutionGridCellComboBoxEditor(Sandbox sb) {
		this(sb, (ComboBoxModel) null);
	}

}

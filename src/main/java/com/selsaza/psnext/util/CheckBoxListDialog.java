package com.selsaza.psnext.util;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *  Dialog that displays a list of checkboxes, which users can click on.
 * 
 *
 */
public class CheckBoxListDialog extends OkCancelHelpDialog {
	
	private CheckBoxList checkList;
	private ExtJLabel label = new ExtJLabel();
	
	/**
	 * Constructor
	 * @param parent
	 * @param bundle
	 * @param titleKey
	 * @param labelKey
	 * @param items items in the list
	 */
	public CheckBoxListDialog(Dialog parent, ResourceBundle bundle, String titleKey, String labelKey, Object[] items){
		super(parent, bundle, titleKey);
		checkList = new CheckBoxList(items);
		// Replaces the label created by the field initializer with one that uses labelKey from the
		// bundle.
		label = new ExtJLabel(bundle, labelKey);
		buildDialog(false, false);
	}
	
	/**
	 * creates dialog panel
	 * @return dialog panel
	 */
	@Override
	public JPanel createContentPanel(){
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.add(label,		new GridBagConstraints( 0,0, 0,1, 1,1, GridBagConstraints.NORTH, 		GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1), 0,0));
		panel.add(new JScrollPane(checkList), new GridBagConstraints( 0,1, 0,0, 1,1, GridBagConstraints.CENTER, 	GridBagConstraints.BOTH, 		new Insets(1,1,1,1), 0,0));
		return panel;
	}
	
	/**
	 * OK always succeeds, because an empty selection is an acceptable result.
	 */
	@Override
	public boolean getFieldData() {
		return true;
	}
	
	/**
	 * determines which items are checked
	 * @return list of checked items
	 */
	public List getSelectedItems(){
		// Returns null when the dialog was not confirmed. An empty list means it was confirmed
		// with nothing checked.
		if (isConfirmed())
			return checkList.getCheckedItems();
		else
			return null;
	}
}

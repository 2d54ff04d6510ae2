/*
 * Shows a titled Sorting section with one row of controls, a label, a field combo box and an
 * ascending check box, set up from a JobClassTreeView.ViewPreference. The constructor builds the
 * UI once. Changes reach the preference only when applyPreference copies the combo's selected
 * field and the check box state back into that same object.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JobClassTreeOptionsPanel extends JPanel {

	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("resourcemgr.JobClassTreeOptionsPanel");

    public static final long serialVersionUID = -6984791137471732401L;

    private JobClassTreeView.ViewPreference viewPreference;

	private ExtJTitledPanel titledPanel = new ExtJTitledPanel();

	/**
	 * Controls for sorting.
	 */
	class SortComponents {
		public ExtJLabel label = new ExtJLabel();
		public ExtJComboBox combo = new ExtJComboBox();
		public ExtJCheckBox checkBox = new ExtJCheckBox();

		/**
		 * Adds its three controls to titledPanel on row rowNum in columns 0 to 2; only the check
		 * box column has weightx 1.0, so it takes any extra width. The combo lists the fields from
		 * getFields(8203) and preselects the given field.
		 */
		public SortComponents(FieldListProvider fieldListProvider, Field field,
				boolean enabled, int rowNum) {
			label.setLabelFor(combo);
			combo.setModel(new IteratorListModel(fieldListProvider
					.getFields(8203)));
			combo.setSelectedItem(field);
			checkBox.setSelected(enabled);
			titledPanel.add(label, new GridBagConstraints(0, rowNum, 1, 1,
					0.0D, 0.0D, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			titledPanel.add(combo, new GridBagConstraints(1, rowNum, 1, 1,
					0.0D, 0.0D, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
			titledPanel.add(checkBox, new GridBagConstraints(2, rowNum, 1, 1,
					1.0D, 0.0D, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		}
	}

	/**
	 * Created by buildUi during construction and read by applyPreference.
	 */
	public SortComponents sortComponents;

	
	public JobClassTreeOptionsPanel(JobClassTreeView.ViewPreference viewPreference)
	{
		this.viewPreference = viewPreference;
		buildUi();
	}

	/**
	 * Applies the preference.
	 */
	public void applyPreference() {
		// The cast assumes the combo holds Field items, as its model is built from the provider's
		// field list.
		viewPreference.setField((Field) sortComponents.combo.getSelectedItem());
		viewPreference.setEnabled(sortComponents.checkBox.isSelected());
	}

	/**
	 * Called by the constructor.
	 */
	private void buildUi() {

		// Setup the JobClassTreeOptionsPanel
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		
		// Setup the sub-panel
		titledPanel.setLayout(new ExtGridBagLayout());
		titledPanel.setCompoundTitle(resourceBundle, "Sorting");
		// Builds the single sort row at grid row 2 from the preference's current field and enabled
		// flag.
		sortComponents = new SortComponents(Util.getSandbox().getFieldListProvider(),
				viewPreference.getField(), viewPreference.getEnabled(), 2);
		sortComponents.label.setBundleText(resourceBundle, "_Job_Classification_");
		sortComponents.combo.setBundle(resourceBundle, "cbJobClass");
		sortComponents.checkBox.setTextFromBundle(resourceBundle, "_Ascending");

		// Add the sub-panel to the options panel
		add(titledPanel, BorderLayout.NORTH);
	}

	/**
	 * @return Returns the titledPanel.
	 */
	public static ExtJTitledPanel getTitledPanel(JobClassTreeOptionsPanel p) {
		return p.titledPanel;
	}

}

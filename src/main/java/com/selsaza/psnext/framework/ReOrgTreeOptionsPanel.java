/*
 * Lets the user choose the field the reorganization tree is sorted by and whether the order is
 * ascending, editing a ReOrgTreeView.ViewPreference. The constructor fills a combo box and a check
 * box from the preference's current values. Nothing is written back until applyPreference copies
 * both controls into the preference, so a caller that never calls it leaves the preference
 * untouched.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The sort options page of the reorganization tree view (ReOrgTreeView): the field the tree is
 * sorted by and the order, as OrgTreeOptionsPanel does for organizations.
 */
public class ReOrgTreeOptionsPanel extends JPanel {
	public static final long serialVersionUID = 1L;

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.ReOrgTreeOptionsPanel");

	private ReOrgTreeView.ViewPreference viewPreference;
	private ExtJTitledPanel titledPanel = new ExtJTitledPanel();
	public ExtJLabel label = new ExtJLabel();
	public ExtJComboBox comboBox = new ExtJComboBox();
	public ExtJCheckBox checkBox = new ExtJCheckBox();

	public ReOrgTreeOptionsPanel(ReOrgTreeView.ViewPreference viewPreference) {
		this.viewPreference = viewPreference;
		initLayout();
	}

	/** Writes the chosen sort field and order back to the view preference. */
	public void applyPreference() {
		// The cast relies on the combo's items being Field objects, as the list model from
		// initLayout supplies; with no selection, null is passed on.
		viewPreference.setField((Field) comboBox.getSelectedItem());
		viewPreference.setSortAscending(checkBox.isSelected());
	}

	private void initLayout() {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		titledPanel.setLayout(new ExtGridBagLayout());
		titledPanel.setCompoundTitle(bundle, "Sorting");

		Sandbox sb = viewPreference.sandbox;
		// The choices come from the sandbox's sample reorganization; 8203 is handed to its field
		// iterator as it stands.
		comboBox.setModel(new IteratorListModel(
				sb.getSampleReOrganization().getFieldIterator(8203)));
		comboBox.setSelectedItem(viewPreference.getField());
		comboBox.setName("cbReOrgSort");
		checkBox.setSelected(viewPreference.isSortAscending());
		checkBox.setTextFromBundle(bundle, "Ascending");
		checkBox.setName("chkReOrgSortAscending");
		label.setBundleText(bundle, "Reorganizations_");
		// Links the label to the combo box, so the label's mnemonic moves focus to it.
		label.setLabelFor(comboBox);

		Insets in = new Insets(6, 6, 6, 6);
		titledPanel.add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, in, 0, 0));
		titledPanel.add(comboBox, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, in, 0, 0));
		// Only the check box column has weight 1.0, so it takes all extra width and the label and
		// combo box stay packed at the left.
		titledPanel.add(checkBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, in, 0, 0));
		add(titledPanel, BorderLayout.NORTH);
	}
}

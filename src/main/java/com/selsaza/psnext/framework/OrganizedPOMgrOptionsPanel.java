/*
 * Builds an editing page for an organized-objects view preference and writes the edits back on
 * request. The constructor copies the preference's filters into a list model and fills a sort
 * combo with a blank entry followed by the preference's columns. It then preselects the current
 * primary sort field and its direction. Edits change only the Swing models, so the preference
 * stays untouched until applyOptions() copies the filter list back and sets the chosen sort field.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The "Filters and Sorting" page of an organized-objects view preference: the filters the view
 * applies (which can be removed; with allowsEmpty false the last one stays) and the field the view
 * is sorted by first, with its order. applyOptions() writes the choices into the preference.
 */
public class OrganizedPOMgrOptionsPanel extends JPanel {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.OrganizedPOMgrOptionsPanel");

	private Sandbox sandbox;
	private OrganizedPOViewPreferenceItem preference;
	private boolean allowsEmpty;
	private long preferenceId;

	/**
	 * Working copy of the filters; removals here reach the preference only through applyOptions().
	 */
	private DefaultListModel filterModel = new DefaultListModel();
	private JList filterList = new JList(filterModel);
	private JButton removeFilterButton = new JButton(bundle.getString("Remove"));
	private JComboBox sortCombo = new JComboBox();
	private JCheckBox ascendingBox = new JCheckBox(bundle.getString("Ascending"), true);

	public OrganizedPOMgrOptionsPanel(Sandbox sandbox, OrganizedPOViewPreferenceItem preference, boolean allowsEmpty,
			long preferenceId) {
		super(new GridBagLayout());
		this.sandbox = sandbox;
		this.preference = preference;
		this.allowsEmpty = allowsEmpty;
		this.preferenceId = preferenceId;
		setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		for (Iterator it = preference.getFilters().iterator(); it.hasNext();)
			filterModel.addElement(it.next());
		JPanel filterPanel = new JPanel(new BorderLayout());
		filterPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Filters")));
		filterPanel.add(new JScrollPane(filterList), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(removeFilterButton);
		filterPanel.add(buttons, BorderLayout.SOUTH);
		removeFilterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int i = filterList.getSelectedIndex();
				// Index is -1 when nothing is selected. With allowsEmpty false, a list of two
				// filters can lose one, and the remaining one then stays.
				if (i >= 0 && (allowsEmptyFilters() || filterModel.size() > 1))
					filterModel.remove(i);
			}
		});

		// The blank String entry means no sort choice; applyOptions() skips it because it is not a
		// Field, so the existing sort is left unchanged.
		sortCombo.addItem("");
		for (Iterator it = preference.getColumns().iterator(); it.hasNext();)
			sortCombo.addItem(it.next());
		FieldSortObjectList sort = preference.getSortObjects();
		if (!sort.isEmpty()) {
			// Swing ignores setSelectedItem on a non-editable combo when the item is not in its
			// list, so a primary field that is not a column leaves the blank entry selected.
			sortCombo.setSelectedItem(sort.getPrimarySortField());
			ascendingBox.setSelected(sort.isPrimaryAscending());
		}
		JPanel sortPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		sortPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Sorting")));
		sortPanel.add(new JLabel(bundle.getString("Sort_by")));
		sortPanel.add(sortCombo);
		sortPanel.add(ascendingBox);

		add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
		// Weighty 0 keeps the sort row at its preferred height while the filter panel takes any
		// extra space.
		add(sortPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	private boolean allowsEmptyFilters() {
		return allowsEmpty;
	}

	public long getPreferenceId() {
		return preferenceId;
	}

	/** Writes the filters and the primary sort into the preference. */
	public void applyOptions() {
		// Clearing first makes the preference's filters match the model exactly, in the model's
		// order.
		preference.getFilters().clear();
		for (int i = 0; i < filterModel.size(); i++)
			preference.getFilters().add(filterModel.get(i));
		Object selected = sortCombo.getSelectedItem();
		if (selected instanceof Field) {
			Field field = (Field) selected;
			FieldSortObjectList sort = preference.getSortObjects();
			// Replaces the sort with the chosen field, ungrouped, in the direction given by the
			// checkbox.
			sort.setSort(field, ascendingBox.isSelected(), false, sandbox);
		}
	}
}

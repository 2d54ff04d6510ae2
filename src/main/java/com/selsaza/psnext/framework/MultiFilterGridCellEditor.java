package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Cell editor for the filters of a layout filter entry: the combo box picks one filter of the
 * option list, the button opens a list where several can be picked. The choice replaces the
 * contents of the entry's own field list (so the entry changes directly).
 */
public class MultiFilterGridCellEditor extends GridCellWithButtonEditor implements ActionListener {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.MultiFilterGridCellEditor");

	private Sandbox sandbox;
	private List options;
	private List fields;
	private FieldListProvider provider;

	public MultiFilterGridCellEditor(Sandbox sandbox, List options, List fields, FieldListProvider provider) {
		super(new GridCellComboBoxEditor(new DefaultComboBoxModel(options.toArray())));
		this.sandbox = sandbox;
		this.options = options;
		this.fields = fields;
		this.provider = provider;
		final GridCellComboBoxEditor combo = (GridCellComboBoxEditor) getEditor();
		if (fields.size() == 1)
			combo.getComboBox().setSelectedItem(fields.get(0));
		combo.getComboBox().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object item = combo.getComboBox().getSelectedItem();
				if (item != null) {
					MultiFilterGridCellEditor.this.fields.clear();
					MultiFilterGridCellEditor.this.fields.add(item);
				}
			}
		});
		getButton().addActionListener(this);
	}

	public FieldListProvider getProvider() {
		return provider;
	}

	/** Lets several filters be picked; OK replaces the entry's filters with them. */
	public void actionPerformed(ActionEvent e) {
		JList list = new JList(options.toArray());
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		ArrayList selected = new ArrayList();
		for (int i = 0; i < options.size(); i++)
			if (fields.contains(options.get(i)))
				selected.add(Integer.valueOf(i));
		int[] indices = new int[selected.size()];
		for (int i = 0; i < indices.length; i++)
			indices[i] = ((Integer) selected.get(i)).intValue();
		list.setSelectedIndices(indices);
		int answer = JOptionPane.showConfirmDialog(Client.getMainFrame(), new JScrollPane(list),
				bundle.getString("Filters"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer == JOptionPane.OK_OPTION) {
			fields.clear();
			fields.addAll(list.getSelectedValuesList());
			fireEditingStopped(true, false);
		} else {
			fireEditingCancelled();
		}
	}

	public Sandbox getSandbox() {
		return sandbox;
	}
}

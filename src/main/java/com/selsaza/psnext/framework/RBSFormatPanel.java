package com.selsaza.psnext.framework;

import com.selsaza.psnext.resourcemgr.RbsFormat;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits an RBS (outline code) format: a prefix, a suffix, and for each of the levels the code
 * string of the level and the separator that follows it. A sample of the resulting code is shown.
 * Subclasses say which format is edited (getFormat); reset() shows it, save() writes the fields
 * into it, and onEdited(true) is called on each edit.
 */
public abstract class RBSFormatPanel extends JPanel implements DocumentListener {
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("framework.RBSFormatPanel");

	public static final int LEVELS = 10;

	public JTextField prefixField = new JTextField(8);
	public JTextField suffixField = new JTextField(8);
	public JTextField[] levelFields = new JTextField[LEVELS];
	public JTextField[] separatorFields = new JTextField[LEVELS];
	public JLabel sampleLabel = new JLabel();
	private boolean changed;
	private boolean loading;

	/** editable: whether the fields can be edited at once (else only in an edit mode). */
	public RBSFormatPanel(boolean editable) {
		super(new GridBagLayout());
		Insets in = new Insets(2, 4, 2, 4);
		add(new JLabel(resources.getString("Prefix")), new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
		add(prefixField, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, in, 0, 0));
		add(new JLabel(resources.getString("Suffix")), new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
		add(suffixField, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, in, 0, 0));
		add(new JLabel(resources.getString("Level")), new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
		add(new JLabel(resources.getString("Code")), new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
		add(new JLabel(resources.getString("Separator")), new GridBagConstraints(2, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
		for (int i = 0; i < LEVELS; i++) {
			levelFields[i] = new JTextField(8);
			separatorFields[i] = new JTextField(2);
			add(new JLabel(Integer.toString(i + 1)), new GridBagConstraints(0, i + 2, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
			add(levelFields[i], new GridBagConstraints(1, i + 2, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, in, 0, 0));
			add(separatorFields[i], new GridBagConstraints(2, i + 2, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, in, 0, 0));
			levelFields[i].getDocument().addDocumentListener(this);
			separatorFields[i].getDocument().addDocumentListener(this);
		}
		add(new JLabel(resources.getString("Sample")), new GridBagConstraints(0, LEVELS + 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
		add(sampleLabel, new GridBagConstraints(1, LEVELS + 2, 3, 1, 1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, in, 0, 0));
		prefixField.getDocument().addDocumentListener(this);
		suffixField.getDocument().addDocumentListener(this);
		setFieldsEnabled(editable);
	}

	/** Shows the format's values when the panel is shown (the format may be set up after construction). */
	@Override
	public void addNotify() {
		super.addNotify();
		reset();
	}

	/** The format the panel edits. */
	public abstract RbsFormat getFormat();

	/** Called with true when the user edits a field, with false after a save. */
	public void onEdited(boolean changed) {
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setFieldsEnabled(boolean enabled) {
		prefixField.setEnabled(enabled);
		suffixField.setEnabled(enabled);
		for (int i = 0; i < LEVELS; i++) {
			levelFields[i].setEnabled(enabled);
			separatorFields[i].setEnabled(enabled);
		}
	}

	/** Shows the format's values. */
	public void reset() {
		RbsFormat f = getFormat();
		if (f == null)
			return;
		loading = true;
		try {
			prefixField.setText(f.getPrefix());
			suffixField.setText(f.getSuffix());
			for (int i = 0; i < LEVELS; i++) {
				levelFields[i].setText(f.getNthString(i));
				separatorFields[i].setText(f.getNthSeparator(i));
			}
		} finally {
			loading = false;
		}
		updateSample();
	}

	/** Writes the fields into the format. */
	public void save() {
		RbsFormat f = getFormat();
		if (f == null)
			return;
		f.setPrefix(prefixField.getText());
		f.setSuffix(suffixField.getText());
		for (int i = 0; i < LEVELS; i++) {
			f.setNthString(i, levelFields[i].getText());
			f.setNthSeparator(i, separatorFields[i].getText());
		}
	}

	/** A sample code of three levels as the fields give it. */
	public String getSample() {
		StringBuffer sb = new StringBuffer(prefixField.getText());
		for (int i = 0; i < 3; i++) {
			sb.append(levelFields[i].getText());
			if (i < 2)
				sb.append(separatorFields[i].getText());
		}
		sb.append(suffixField.getText());
		return sb.toString();
	}

	private void updateSample() {
		sampleLabel.setText(getSample());
	}

	private void edited() {
		updateSample();
		if (!loading)
			onEdited(true);
	}

	public void insertUpdate(DocumentEvent e) {
		edited();
	}

	public void removeUpdate(DocumentEvent e) {
		edited();
	}

	public void changedUpdate(DocumentEvent e) {
		edited();
	}
}

/*
 * A modal dialog for editing a user-defined field that takes its values from one column of another
 * view. The constructor calls loadViews to fill the view combo. If no view qualifies, the dialog
 * shows only a message and a Cancel button. Otherwise buildComponents lays out the form and
 * onViewChanged works out summarizable, primaryKeyFields and summarizableFields for the chosen
 * view; onDataColumnChanged and updateEnabledState read these to decide which data kinds and date
 * controls are enabled. The constructor then restores the edited field's settings from its range
 * kind. onOk builds a new field of the class that matches the selected kind into newField and sets
 * confirmed, which getFieldData reports once the dialog closes.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldOperateException;
import com.selsaza.psnext.fieldengine.ViewBasedDatedField;
import com.selsaza.psnext.fieldengine.ViewBasedDistrField;
import com.selsaza.psnext.fieldengine.ViewBasedField;
import com.selsaza.psnext.fieldengine.ViewBasedListField;
import com.selsaza.psnext.fieldengine.ViewBasedNormalField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.TextAreaDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implements a dialog for creating a user-defined field that will operates on a
 * single view and one of its columns.
 */

public class ViewBasedFieldDefDlg extends ExtJDialog {
	public ViewBasedFieldDefDlg(Sandbox sb, Field f, boolean readonly) {
		// Opens modal over the main frame, with the title taken from the bundle key.
		super(Client.getMainFrame(), bundle, "Edit_View_Based_Field", true);
		providerId = f.getProviderId();
		sandbox = sb;
		this.readOnly = readonly;
		field = f;
		try {
			// loadViews must run before buildComponents and onViewChanged, because both read the
			// view combo's model and the selection that loadViews sets.
			if (loadViews()) {
				buildComponents();
				// Passing null stands in for the event, so the column, key field and enable state
				// are computed for the preselected view before the stored settings are restored
				// below.
				onViewChanged(null);
			} else {
				// Fallback layout when no view qualifies: a formatted message that names the base
				// provider, plus a Cancel button and nothing else.
				getContentPane().add(contentPanel);
				contentPanel.setLayout(mainLayout);
				ExtJLabel lblMessage = new ExtJLabel();
				lblMessage.setFormattedText(bundle, "_HTML_There_are_no_views_which",
				    new Object[] { sb.getFieldListProvider(providerId) });
				contentPanel.add(lblMessage, new GridBagConstraints(0, 0, 1, 1, 1.0,
				    1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(15,
				        15, 5, 5), 0, 0));
				contentPanel.add(cancelButton, new GridBagConstraints(0, 1, 1, 1, 0.0,
				    0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,
				        0, 5, 5), 0, 0));
				cancelButton.setBundleText(bundle, "Cancel");
				cancelButton.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onCancel(e);
					}
				});
				// Turned off for this message-only layout.
				persistBounds = false;
			}
			// Restores the stored kind. Range kind 0 maps to Normal or List, 1 to Distributed and
			// 2 to Dated. A kind is only reselected if the current view and column still allow it;
			// otherwise Normal, which buildComponents selects by default, stays selected.
			switch (field.getRangeKind()) {
			case 0:
				// List and the summary operator only apply when the view is summarizable, and
				// listRadio is enabled only in that case.
				if (listRadio.isEnabled()) {
					if (field instanceof ViewBasedListField) {
						listRadio.setSelected(true);
					} else if (field instanceof ViewBasedNormalField && summarizable) {
						if (((ViewBasedNormalField) field).operator != null) {
							summaryOpCombo.setSelectedItem(((ViewBasedNormalField) field).operator);
						}
					}
				}
				break;
			case 1:
				if (field instanceof ViewBasedDistrField) {
					ViewBasedDistrField vbdf = (ViewBasedDistrField) field;
					// Distributed needs at least one date-type primary key column in the view and
					// a source column whose data passes hasData; this is the same test that
					// onDataColumnChanged uses to enable distributedRadio.
					if (!primaryKeyFields.isEmpty() && hasData(sb, vbdf.getSourceField())) {
						distributedRadio.setSelected(true);
						startDateCombo.setSelectedItem(vbdf.getStartDateField());
						Field endField = vbdf.getEndDateField();
						// The three end date modes are tried in order: an explicit end column,
						// then an end computed from the start with a time scale, then an end equal
						// to the start date, which also uses a time scale.
						if (endField != null) {
							endDateColumnRadio.setSelected(true);
							endDateCombo.setSelectedItem(endField);
						} else if (vbdf.isEndDateComputed()) {
							endDateComputedRadio.setSelected(true);
							bucketCombo.setSelectedItem(vbdf.getTimeScale());
						} else {
							endDateIsStartRadio.setSelected(true);
							// bucket2Combo shares its model with bucketCombo, so this also changes
							// what bucketCombo shows.
							bucket2Combo.setSelectedItem(vbdf.getTimeScale());
						}
					}
				}
				break;
			case 2:
				if ((field instanceof ViewBasedDatedField) && (!primaryKeyFields.isEmpty())) {
					datedRadio.setSelected(true);
					dateColumnCombo.setSelectedItem(((ViewBasedDatedField) field).getDateField());
				}
				break;
			}

			fieldNameField.setText(field.getBaseName());
			comment = field.getTooltip();
			// Must follow the radio selections above, since the enabled state of the sub-controls
			// depends on which kind and end date mode are selected.
			updateEnabledState();
			// In read-only mode every input is disabled, OK is hidden, and Cancel becomes a Close
			// button that is also the default button.
			if (readonly) {
				normalRadio.setEnabled(false);
				listRadio.setEnabled(false);
				datedRadio.setEnabled(false);
				distributedRadio.setEnabled(false);
				viewCombo.setEnabled(false);
				dataColumnCombo.setEnabled(false);
				fieldNameField.setEnabled(false);
				okButton.setVisible(false);
				cancelButton.setBundleText(bundle, "Close");
				getRootPane().setDefaultButton(cancelButton);
			} else {
				getRootPane().setDefaultButton(okButton);
			}
			pack();
		} catch (Exception exc) {
			Verify.reportException(exc);
		}
	}

	/**
	 * Tells whether a date column can serve as the Dated key. It is false when the view has no
	 * date-type key columns. It is true when there are two or more, or when the single key is not
	 * f itself. For example, with keys {start}, f = start gives false; with keys {start, finish},
	 * f = start gives true.
	 */
	public boolean isDistributable(Field f) {
		if (primaryKeyFields.isEmpty())
			return false;
		return primaryKeyFields.size() > 1 || !primaryKeyFields.contains(f);
	}

	/**
	 * Returns whether the dialog was closed with OK.
	 */
	public boolean getFieldData() {
		return confirmed;
	}

	/**
	 * Names, labels and listeners are set up before the layout. Every kind radio and end date
	 * radio calls updateEnabledState, the view combo drives onViewChanged, and the data column
	 * combo drives onDataColumnChanged.
	 */
	private void buildComponents() throws Exception {
		viewCombo.setName("cbViewName");
		dataColumnCombo.setName("cbDataColumn");
		summaryOpCombo.setName("cbSummaryOp");
		dateColumnCombo.setName("cbDateColumn");
		fieldNameField.setName("tfExpressionName");
		startDateCombo.setBundle(bundle, "cbStartDateColumn");
		endDateCombo.setBundle(bundle, "cbEndDateColumn");
		bucketCombo.setBundle(bundle, "cbBucket");
		bucket2Combo.setBundle(bundle, "cbBucket2");
		contentPanel.setLayout(borderLayout);
		helpButton.setBundleText(bundle, "Help");
		helpButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onHelp(e);
			}
		});
		cancelButton.setBundleText(bundle, "Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});

		okButton.setBundleText(bundle, "OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOk(e);
			}
		});

		viewLabel.setBundleText(bundle, "View_");
		viewLabel.setLabelFor(viewCombo);
		dataColumnLabel.setBundleText(bundle, "Data_Column_");
		dataColumnLabel.setLabelFor(dataColumnCombo);

		normalRadio.bindBundle(bundle, "Normal");
		normalRadio.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabledState();
			}
		});

		distributedRadio.bindBundle(bundle, "Distributed");
		distributedRadio.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabledState();
			}
		});

		datedRadio.bindBundle(bundle, "Dated");
		datedRadio.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabledState();
			}
		});
		
		listRadio.bindBundle(bundle, "List_a_list_containing_multiple");
		listRadio.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabledState();
			}
		});
		
		summaryOpLabel.setBundleText(bundle, "Summary_Op_");
		summaryOpLabel.setLabelFor(summaryOpCombo);

		dateColumnLabel.setBundleText(bundle, "Date_Column_");
		dateColumnLabel.setLabelFor(dateColumnCombo);
		datedPanel.setLayout(datedLayout);
		summaryPanel.setLayout(summaryLayout);
		distributionPanel.setLayout(distributionLayout);

		startDateLabel.setBundleText(bundle, "Start_date_column_");

		endDateColumnRadio.bindBundle(bundle, "End_date_column_");
		endDateColumnRadio.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabledState();
			}
		});

		endDateComputedRadio.bindBundle(bundle, "End_date_computed_from_start");
		endDateComputedRadio.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabledState();
			}
		});

		endDateIsStartRadio.bindBundle(bundle, "End_date_is_start_date_of");
		endDateIsStartRadio.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateEnabledState();
			}
		});

		dataKindLabel.setBundleText(bundle, "Data_Kind_");
		fieldNameLabel.setBundleText(bundle, "Field_Name_");
		fieldNameLabel.setLabelFor(fieldNameField);
		fieldNameField.setColumns(25);
		fieldNameField.setResourceKey((String) null);
		commentButton.setBundleText(bundle, "Comment_");
		commentButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Edits the comment in a separate dialog. The text is only copied back when that
				// dialog returns result 1, so cancelling keeps the old comment. In read-only mode
				// the text can be viewed but not changed.
				TextAreaDialog tad = new TextAreaDialog(ViewBasedFieldDefDlg.this, "", comment);
				tad.setBundleTitle(bundle, "Comment_for_0_", new Object[] { fieldNameField.getText() });
				tad.setHelpId("dlgCommentForUserDefinedField");
				if (readOnly)
					tad.setEditable(false);
				tad.show();
				if (tad.getResult() == 1) {
					comment = tad.getText();
				}
			}
		});

		fieldPanel.setBorder(BorderFactory.createEtchedBorder());
		viewCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onViewChanged(e);
			}
		});

		dataColumnCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onDataColumnChanged(e);
			}
		});

		// One model is filled with the built-in time scales first and then the sandbox's own
		// scales.
		DefaultComboBoxModel dcbm = new DefaultComboBoxModel();
		ExtIterator eitr = TimeScale.iterator(false);
		for (eitr.reset(); eitr.hasNext();) {
			dcbm.addElement(eitr.next());
		}

		ExtIterator it = sandbox.getTimeScales().extIterator();
		for (it.reset(); it.hasNext();) {
			dcbm.addElement(it.current());
			it.next();
		}

		// Both bucket combos share this single model, and with it the selected item. Setting month
		// here is therefore the default for both, and onOk can read the time scale from
		// bucketCombo for either end date mode.
		bucketCombo.setModel(dcbm);
		bucket2Combo.setModel(dcbm);
		bucketCombo.setSelectedItem(TimeScale.month);

		getContentPane().add(contentPanel);
		contentPanel.add(fieldPanel, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		fieldPanel.setLayout(fieldLayout);
		buttonPanel.setLayout(mainLayout);

		buttonPanel.add(new JLabel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
		    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5),
		    0, 0));
		buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
		    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5),
		    0, 0));
		buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
		    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5),
		    0, 0));
		buttonPanel.add(helpButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
		    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5),
		    0, 0));

		summaryPanel.add(summaryOpLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
		    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0,
		        0), 0, 0));
		summaryPanel.add(summaryOpCombo, new GridBagConstraints(1, 0, 1, 1, 1.0,
		    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0,
		        0), 0, 0));

		distributionPanel.add(startDateLabel, new GridBagConstraints(0, 0, 1, 1,
		    0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		    new Insets(0, 0, 0, 3), 0, 0));
		distributionPanel.add(startDateCombo, new GridBagConstraints(1, 0, 1, 1,
		    0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
		        0, 0, 3), 0, 0));
		distributionPanel.add(endDateColumnRadio, new GridBagConstraints(0, 1, 1,
		    1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		    new Insets(0, 0, 0, 3), 0, 0));
		distributionPanel.add(endDateCombo, new GridBagConstraints(1, 1, 1, 1, 0.0,
		    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
		        0, 3), 0, 0));
		distributionPanel.add(endDateComputedRadio, new GridBagConstraints(0, 2, 2,
		    1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		    new Insets(0, 0, 0, 3), 0, 0));
		distributionPanel.add(bucketCombo, new GridBagConstraints(2, 2, 1, 1, 0.0,
		    0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(
		        0, 0, 0, 3), 0, 0));
		distributionPanel.add(endDateIsStartRadio, new GridBagConstraints(0, 3, 2,
		    1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		    new Insets(0, 0, 0, 3), 0, 0));
		distributionPanel.add(bucket2Combo, new GridBagConstraints(2, 3, 1, 1, 0.0,
		    0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(
		        0, 0, 0, 3), 0, 0));
		distributionPanel.add(new JLabel(), new GridBagConstraints(2, 5, 1, 1, 1.0,
		    1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0,
		        0, 0), 0, 0));

		datedPanel.add(dateColumnLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
		    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0,
		        0), 0, 0));
		datedPanel.add(dateColumnCombo, new GridBagConstraints(1, 0, 1, 1, 1.0,
		    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0,
		        3), 0, 0));

		// The form grows down one row at a time: name and comment, view, data column, the kind
		// label, then each kind radio followed by its sub-panel. y++ inside the constraints moves
		// to the next row after each add.
		int y = 0;
		fieldPanel.add(fieldNameLabel, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 0, 0),
		    0, 0));
		fieldPanel.add(fieldNameField, new GridBagConstraints(1, y, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(7, 5,
		        0, 0), 0, 0));
		fieldPanel.add(commentButton, new GridBagConstraints(2, y, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 5, 0, 0),
		    0, 0));
		y++;
		fieldPanel.add(viewLabel, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 0, 0),
		    0, 0));
		fieldPanel.add(viewCombo, new GridBagConstraints(1, y, 1, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(7, 5,
		        0, 0), 0, 0));
		y++;
		fieldPanel.add(dataColumnLabel, new GridBagConstraints(0, y, 1, 1, 0.0,
		    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 7, 0,
		        0), 0, 0));
		fieldPanel.add(dataColumnCombo, new GridBagConstraints(1, y, 1, 1, 0.0,
		    0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3,
		        5, 0, 0), 0, 0));
		y++;
		fieldPanel.add(dataKindLabel, new GridBagConstraints(0, y++, 2, 1, 0.0,
		    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		    new Insets(5, 7, 0, 0), 0, 0));
		fieldPanel.add(normalRadio, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE,
		    new Insets(7, 3, 0, 0), 0, 0));
		fieldPanel.add(summaryPanel, new GridBagConstraints(1, y++, 2, 1, 0.0,
		    0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		    new Insets(3, 0, 0, 0), 0, 0));
		fieldPanel.add(listRadio, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE,
		    new Insets(7, 3, 0, 0), 0, 0));
		fieldPanel.add(datedRadio, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0,
		    GridBagConstraints.WEST, GridBagConstraints.NONE,
		    new Insets(7, 3, 0, 0), 0, 0));
		fieldPanel.add(datedPanel, new GridBagConstraints(1, y++, 2, 1, 0.0, 0.0,
		    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
		        0, 7), 0, 0));
		fieldPanel.add(distributedRadio, new GridBagConstraints(0, y++, 2, 1, 0.0,
		    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 3,
		        0, 0), 0, 0));
		fieldPanel.add(distributionPanel, new GridBagConstraints(1, y++, 2, 1, 0.0,
		    0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
		        0, 3, 0, 7), 0, 0));
		// A filler in the spare column takes all extra space, so the form stays packed to the
		// top-left when the dialog is resized.
		fieldPanel.add(filler, new GridBagConstraints(3, y++, 1, 1, 1.0, 1.0,
		    GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(
		        0, 0, 5, 7), 0, 0));

		// Only one kind and one end date mode can be selected at a time. Normal and
		// end-date-is-start are the defaults until the constructor restores the stored field.
		kindGroup.add(normalRadio);
		normalRadio.setSelected(true); //Default
		kindGroup.add(distributedRadio);
		kindGroup.add(datedRadio);
		kindGroup.add(listRadio);
		endDateGroup.add(endDateColumnRadio);
		endDateGroup.add(endDateComputedRadio);
		endDateGroup.add(endDateIsStartRadio);
		endDateIsStartRadio.setSelected(true); //Default
	}

	/**
	 * Clears confirmed so the caller ignores newField.
	 */
	public void onCancel(ActionEvent e) {
		confirmed = false;
		dispose();
	}

	/**
	 * Checks the name, then builds a new field object and does not change the edited one. The new
	 * field reuses the edited field's provider id and field id, and takes the trimmed name and the
	 * current comment.
	 */
	public void onOk(ActionEvent e) {
		String fieldName = fieldNameField.getText().trim();
		if (fieldName.length() == 0) {
			MessageDialog.showError(bundle, "An_empty_field_name_is_not");
			return;
		}

		//Verify that the name is not already used!
		if (sandbox.getFieldListProvider(field.getProviderId()).nameExists(sandbox, fieldName, field)) {
			MessageDialog.showFormattedError(bundle, "There_is_already_a_field_named", new Object[] { fieldName });
			return;
		}

		DefaultField newDataField = (DefaultField) dataColumnCombo.getSelectedItem();
		if (normalRadio.isSelected()) {
			// The summary operator is only passed when the view is summarizable; otherwise the
			// field gets a null operator.
			newField = new ViewBasedNormalField(newDataField, summarizable ? (FieldDataOperator) summaryOpCombo.getSelectedItem() : null, field.getProviderId(),
			    field.getFieldId());
		} else if (listRadio.isSelected()) {
			newField = new ViewBasedListField(sandbox, newDataField, field.getProviderId(), field.getFieldId());
		} else if (distributedRadio.isSelected()) {
			// The end date column is passed only in end-date-column mode, and null otherwise. The
			// time scale comes from bucketCombo, whose model is shared with bucket2Combo. The flag
			// tells the field whether the end date equals the start date.
			newField = new ViewBasedDistrField(newDataField, (Field) startDateCombo.getSelectedItem(),
			    endDateColumnRadio.isSelected() ? (Field) endDateCombo.getSelectedItem() : null, (TimeScale) bucketCombo.getSelectedItem(),
			    endDateIsStartRadio.isSelected(), field.getProviderId(), field.getFieldId());
		} else if (datedRadio.isSelected()) {
			newField = new ViewBasedDatedField(newDataField, (DefaultField) dateColumnCombo.getSelectedItem(), field.getProviderId(), field.getFieldId());
		}
		newField.setDefaultText(fieldName);
		newField.setTooltip(comment);

		if (newField != null) {
			confirmed = true;
			dispose();
		}
	}

	public void onHelp(ActionEvent e) {
		openHelp("dlgEditViewBasedField");
	}

	/**
	 * Fills the view combo and returns false if no view qualifies. When the edited field already
	 * has a source field, the view whose data provider owns that field is selected.
	 */
	public boolean loadViews() {
		DefaultComboBoxModel cbm = (DefaultComboBoxModel) viewCombo.getModel();
		Field f = null;
		if (field instanceof ViewBasedField)
			f = ((ViewBasedField) field).getSourceField();
		// Replaces the sandbox given to the constructor with the one from Util.getSandbox(), so
		// every later call in the dialog uses this one.
		sandbox = Util.getSandbox();
		Iterator iter = sandbox.viewProviderIterator();
		FieldListProvider base = sandbox.getFieldListProvider(providerId);
		while (iter.hasNext()) {
			ViewFieldListProvider vflp = (ViewFieldListProvider) iter.next();
			// A view is offered only if it is not owned by this dialog's provider, is listable,
			// and has a relation other than 0 to the base provider.
			if (providerId != ((FieldListProvider.LoopOn) vflp).ownerProviderId && FieldListModel.isListable(vflp)
          && base.getRelation(sandbox, vflp.getFieldDataProviderId()) != 0) {
				cbm.addElement(vflp);
				if ((f != null) && (vflp.getFieldDataProviderId() == f.getProviderId())) {
					cbm.setSelectedItem(vflp);
				}
			}
		}
		// An empty combo makes the constructor show the no-views message instead of the form.
		if (viewCombo.getModel().getSize() == 0)
			return false;
		// If no existing source field matched, the first view is selected, so onViewChanged always
		// has a view to work with.
		if (viewCombo.getSelectedItem() == null) {
			viewCombo.setSelectedIndex(0);
		}
		return true;
	}

	/**
	 * Recomputes which sub-controls are enabled from the selected kind and end date mode. In
	 * read-only mode all three flags are false, so every sub-control is disabled.
	 */
	public void updateEnabledState() {
		boolean isDistributed = distributedRadio.isSelected() && !readOnly;
		boolean isDated = datedRadio.isSelected() && !readOnly;
		boolean isNormal = normalRadio.isSelected() && summarizable && !readOnly;

		startDateLabel.setEnabled(isDistributed);
		startDateCombo.setEnabled(isDistributed);
		// Choosing a separate end column needs at least two date-type columns; with only one, it
		// would have to be the start column.
		endDateColumnRadio.setEnabled(isDistributed && summarizableFields.size() > 1);
		endDateCombo.setEnabled(isDistributed && endDateColumnRadio.isSelected() && summarizableFields.size() > 1);
		endDateComputedRadio.setEnabled(isDistributed);
		bucketCombo.setEnabled(isDistributed && endDateComputedRadio.isSelected());
		endDateIsStartRadio.setEnabled(isDistributed);
		bucket2Combo.setEnabled(isDistributed && endDateIsStartRadio.isSelected());

		dateColumnCombo.setEnabled(isDated);
		dateColumnLabel.setEnabled(isDated);
		summaryOpCombo.setEnabled(isNormal);
		summaryOpLabel.setEnabled(isNormal);
	}

	/**
	 * Reloads the data columns for the chosen view and rebuilds the key lists, which
	 * isDistributable, onDataColumnChanged and updateEnabledState all read. It then reselects the
	 * edited field's source column if it belongs to this view.
	 */
	public void onViewChanged(ActionEvent e) {
		ViewFieldListProvider flp = (ViewFieldListProvider) viewCombo.getSelectedItem();
		dataColumnCombo.setModel(new FieldListModel(flp, FieldListModel.DATA_FIELDS));

		primaryKeyFields.clear();
		summarizableFields.clear();
		// A relation of exactly 1 between the base provider and the view makes it
		// non-summarizable. Any other nonzero relation, which is all loadViews lets through,
		// allows List, Dated, Distributed and a summary operator.
		summarizable = sandbox.getFieldListProvider(providerId).getRelation(sandbox, flp.getFieldDataProviderId()) != 1;
		// A non-summarizable view allows Normal only, with no summary operator. Normal is forced
		// on and every other kind is disabled.
		if (!summarizable) {
			normalRadio.setSelected(true);
			normalRadio.bindBundle(bundle, "Normal");
			distributedRadio.setEnabled(false);
			datedRadio.setEnabled(false);
			listRadio.setEnabled(false);
			summaryOpCombo.setEnabled(false);
			summaryOpCombo.setSelectedIndex(-1);
			summaryOpLabel.setEnabled(false);
		} else {
			// Collects the view's columns with data type 4 as candidates for start and end dates.
			// Those whose column is a primary key also go into primaryKeyFields.
			ExtIterator it = flp.fieldIterator();
			for (it.reset(); it.hasNext();) {
				DefaultField df = (DefaultField) it.next();
				if (df.getDataType() == 4) {
					summarizableFields.addElement(df);
					if (df.getColumn().isPrimaryKey()) {
						primaryKeyFields.addElement(df);
					}
				}
			}
			normalRadio.bindBundle(bundle, "Normal_a_single_value_summarized");
			listRadio.setEnabled(true);
			// Distributed and Dated start disabled here. onDataColumnChanged enables them based on
			// the chosen column.
			distributedRadio.setEnabled(false);
			datedRadio.setEnabled(false);
		}
		if (!primaryKeyFields.isEmpty()) {
			// Dated and the distribution start date can only use key columns, while the end date
			// can be any date-type column.
			dateColumnCombo.setModel(new DefaultComboBoxModel(primaryKeyFields));
			startDateCombo.setModel(new DefaultComboBoxModel(primaryKeyFields));
			endDateCombo.setModel(new DefaultComboBoxModel(summarizableFields));
			// With two or more key columns, the second date-type column becomes the default end.
			// With one key, no end column is selected and end-date-is-start mode is chosen.
			if (primaryKeyFields.size() > 1) {
				endDateCombo.setSelectedIndex(1);
			} else {
				endDateCombo.setSelectedIndex(-1);
				endDateIsStartRadio.setSelected(true);
			}
		} else {
			// Without key columns, the date combos show the shared blank placeholder.
			dateColumnCombo.setModel(emptyModel);
			startDateCombo.setModel(emptyModel);
			endDateCombo.setModel(emptyModel);
		}

		if (!summarizable) {
			summaryOpCombo.setModel(emptyModel);
		}

		if (field instanceof ViewBasedField) {
			Field f = ((ViewBasedField) field).getSourceField();
			if ((f != null) && (f.getProviderId() == flp.getFieldDataProviderId()))
				dataColumnCombo.setSelectedItem(f);
		}
		// Falls back to the first column when the view does not hold the edited field's source
		// column.
		if (dataColumnCombo.getSelectedIndex() == -1 && dataColumnCombo.getModel().getSize() > 0)
			dataColumnCombo.setSelectedIndex(0);

		updateEnabledState();
	}

	/**
	 * Only matters for summarizable views. It enables Distributed if the view has key columns and
	 * the chosen column passes hasData, and enables Dated if isDistributable allows the column. A
	 * selected kind that becomes disabled falls back to Normal.
	 */
	public void onDataColumnChanged(ActionEvent e) {
		if (summarizable) {
			Field df = (Field) dataColumnCombo.getSelectedItem();
			distributedRadio.setEnabled(!primaryKeyFields.isEmpty() && hasData(sandbox, df));
			if (distributedRadio.isSelected() && !distributedRadio.isEnabled()) {
				normalRadio.setSelected(true);
			}
			datedRadio.setEnabled(isDistributable(df));
			if (datedRadio.isSelected() && !datedRadio.isEnabled()) {
				normalRadio.setSelected(true);
				updateEnabledState();
			}
			// The operator list is rebuilt from the chosen column's field data, so the operators
			// on offer follow that column.
			summaryOpCombo.setModel(df.getFieldData().buildOperatorModel(null, false, true, false));
		}
	}

	/**
	 * A field has data for this purpose when its field data exists and a modulo against a fresh
	 * FieldDoubleData returns a non-null result. A null field data, a null result or a
	 * FieldOperateException all give false.
	 */
	public static boolean hasData(Sandbox sandbox, Field field) {
		FieldDoubleData fp = new FieldDoubleData();
		FieldData fd = field.getFieldData();
		try {
			return (fd != null && fd.modulo(sandbox, fp) != null);
		} catch (FieldOperateException e) {
			return false;
		}
	}

	/**
	 * Holds the field built by onOk; read it only when getFieldData returns true.
	 */
	public Field newField = null;

	public JPanel contentPanel = new JPanel();

	public BorderLayout borderLayout = new BorderLayout();

	private JPanel fieldPanel = new JPanel();

	private JPanel buttonPanel = new JPanel();

	private ExtJButton helpButton = new ExtJButton();

	private ExtJButton cancelButton = new ExtJButton();

	private ExtJButton okButton = new ExtJButton();

	private ExtGridBagLayout mainLayout = new ExtGridBagLayout();

	private ExtGridBagLayout fieldLayout = new ExtGridBagLayout();

	private ExtJLabel viewLabel = new ExtJLabel();

	private ExtJComboBox viewCombo = new ExtJComboBox();

	private ExtJLabel dataColumnLabel = new ExtJLabel();

	private ExtJComboBox dataColumnCombo = new ExtJComboBox();

	private ExtJRadioButton normalRadio = new ExtJRadioButton();

	private ExtJRadioButton distributedRadio = new ExtJRadioButton();

	private ExtJRadioButton datedRadio = new ExtJRadioButton();

	private ExtJRadioButton listRadio = new ExtJRadioButton();
	
	private ExtJLabel filler = new ExtJLabel();

	private JPanel distributionPanel = new JPanel();

	private JPanel datedPanel = new JPanel();

	private JPanel summaryPanel = new JPanel();

	private ExtJComboBox summaryOpCombo = new ExtJComboBox();

	private ExtJLabel summaryOpLabel = new ExtJLabel();

	private ExtJComboBox dateColumnCombo = new ExtJComboBox();

	private ExtJLabel dateColumnLabel = new ExtJLabel();

	private ExtGridBagLayout datedLayout = new ExtGridBagLayout();

	private ExtGridBagLayout summaryLayout = new ExtGridBagLayout();

	private ExtGridBagLayout distributionLayout = new ExtGridBagLayout();

	private ExtJLabel startDateLabel = new ExtJLabel();

	private ExtJComboBox bucketCombo = new ExtJComboBox();

	private ExtJComboBox bucket2Combo = new ExtJComboBox();

	private ExtJRadioButton endDateColumnRadio = new ExtJRadioButton();

	private ExtJRadioButton endDateComputedRadio = new ExtJRadioButton();

	private ExtJRadioButton endDateIsStartRadio = new ExtJRadioButton();

	private ExtJComboBox endDateCombo = new ExtJComboBox();

	private ExtJComboBox startDateCombo = new ExtJComboBox();

	private ExtJLabel dataKindLabel = new ExtJLabel();

	private ExtJLabel fieldNameLabel = new ExtJLabel();

	private PopupMenuTextField fieldNameField = new PopupMenuTextField();

	private ExtJButton commentButton = new ExtJButton();

	private ButtonGroup kindGroup = new ButtonGroup();

	private ButtonGroup endDateGroup = new ButtonGroup();

	/**
	 * Resource bundle for every label, message and title in the dialog; it is static, so all
	 * instances share it.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.ViewFieldDefDlg");

	/**
	 * Set only by onOk on success and cleared by onCancel.
	 */
	public boolean confirmed = false;

	/**
	 * Id of the provider that owns the edited field, copied from it in the constructor.
	 */
	public int providerId = 1;

	/**
	 * Recomputed by onViewChanged for each view; decides whether List, Dated, Distributed and the
	 * summary operator can be offered.
	 */
	public boolean summarizable = false;

	/**
	 * Tooltip text of the field being edited; the comment dialog may replace it, and onOk copies
	 * it onto the new field.
	 */
	public String comment;

	public boolean readOnly;

	public Sandbox sandbox;

	public Field field;

	/**
	 * Date-type primary key columns of the current view. These are the only choices for the Dated
	 * column and the distribution start.
	 */
	public Vector primaryKeyFields = new Vector();

	/**
	 * All date-type columns of the current view, offered as distribution end columns.
	 */
	public Vector summarizableFields = new Vector();

	// Placeholder model shown in combos that have nothing to offer
	public static final DefaultComboBoxModel emptyModel = new DefaultComboBoxModel(new Object[] { "         " });

}

/*
 * A modal dialog that either creates a new report, empty or copied from an existing one, or edits
 * the name, description, categories, sharing flag, page setup and suggested data set of an
 * existing report. Both public constructors build the controls through buildComponents, and the
 * field report decides the mode: null means a new report, non-null means an edit. In new-report
 * mode, picking a report to copy fills the form from it through getFieldData. onOk checks the
 * name, then writes the form into report, inside an undo step when editing, and sets confirmed
 * before closing. Callers read report and confirmed after the dialog closes.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.BitSet;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * Dialog to create a new report or edit the properties of a report.
 *
 */

public class ReportPropertiesDlg extends ExtJDialog {

	/**
	 * Shared by both modes and by the nested grid for labels, messages and the default report
	 * name.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportPropertiesDlg");

	public JPanel mainPanel = new JPanel();
	private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
	private ExtJLabel nameLabel = new ExtJLabel();
	private ExtJTextField nameField = new ExtJTextField();
	private ExtJLabel descriptionLabel = new ExtJLabel();
	private ExtJTextArea descriptionArea = new ExtJTextArea();
	private ExtJLabel suggestedDataSetLabel = new ExtJLabel();
	private ExtJComboBox suggestedDataSetCombo = new ExtJComboBox();
	private ExtJLabel categoriesLabel = new ExtJLabel();

	/**
	 * Its label, combo and browse button are placed straight into mainPanel's grid rather than
	 * added as one panel.
	 */
	public PageSetupChooserPanel pageSetupPanel = new PageSetupChooserPanel(Rights.reportsLabel);
	/**
	 * Built in buildComponents, because it needs the report's category BitSet and the sandbox's
	 * category list.
	 */
	private CategoryGrid categoryGrid;
	
	
	private BorderLayout borderLayout = new BorderLayout();
	private JPanel buttonPanel = new JPanel();
	private ExtGridBagLayout buttonLayout = new ExtGridBagLayout();
	private ExtJLabel reservedLabel = new ExtJLabel();
	private ExtJCheckBox reservedCheckBox = new ExtJCheckBox();
	private ExtJButton helpButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton okButton = new ExtJButton();

	/**
	 * Created only when an existing report is edited, so a null value also tells onOk and the
	 * layout code that the checkbox is absent.
	 */
	private ExtJLabel favoritesLabel = null;
	private ExtJCheckBox editableOnlyCheckBox = null;

	private Border border;
	private ExtJLabel baseLabel = new ExtJLabel();
	/**
	 * These three controls are created only in new-report mode; in edit mode they stay null.
	 */
	public ExtJRadioButton emptyReportRadio;
	public ExtJRadioButton copyReportRadio;
	public ExtJComboBox reportCombo;

	/**
	 * Set to true only when onOk accepts the input; a cancelled or closed dialog leaves it false.
	 */
	public boolean confirmed = false;

	/**
	 * report stays null for a new report until onOk creates it; sourceReport is the report to
	 * preselect in the copy combo and may be null.
	 */
	public MasterReport report, sourceReport;
	public Sandbox sandbox;
	/**
	 * startEmpty picks which radio button starts selected in new-report mode; showExtended adds
	 * the sharing, favorites, page setup and data set rows.
	 */
	public boolean startEmpty = true, showExtended = true;
	public MasterReport.ReportCategory category;

	/**
	 * Sets up the modal dialog only and builds no controls; the other constructors and ForForms
	 * use it.
	 */
	public ReportPropertiesDlg(ResourceBundle bundle, String resourceKey) {
		super(Util.getMainFrame(), bundle, resourceKey, true);
	}

	/**
	 * New-report constructor; category, when given, is preselected in the grid and also forces the
	 * empty-report option.
	 */
	public ReportPropertiesDlg(Sandbox sandbox, MasterReport sourceReport, MasterReport.ReportCategory category) {
		this(resourceBundle, "New_Report");
		setHelpPage("dlgNewReport");
		report = null;
		this.sourceReport = sourceReport;
		this.category = category;
		// Computed before the null check below, so a missing source report still counts as
		// starting empty.
		startEmpty = (category != null) || (sourceReport == null);
		// Only the parameter is replaced, not the field, so buildComponents gets a blank report to
		// read defaults from while the field stays null.
		if (sourceReport == null) {
			sourceReport = new MasterReport("");
		}
		this.sandbox = sandbox;
		try {
			// Any exception while building is reported rather than thrown, so the caller still
			// gets a dialog object.
			buildComponents(sourceReport, sandbox.getReportManager().getCategories());
			pack();
			// pack picks the width; the height is fixed at 400 pixels so the category grid takes
			// up the spare room.
			setSize((int) getPreferredSize().getWidth(), 400);
		} catch (Exception ex) {
			ErrorProcessing.report(ex);
		}
	}

	/**
	 * A new-report dialog and an edit dialog return different keys, so the two modes are kept
	 * apart wherever the key is used.
	 */
	@Override
	public Object getDialogKey() {
		// editing an existing report uses its own key
		return (report != null) ? getClass().toString() + "1" : getClass();
	}

	/**
	 * Edit constructor; the given report is changed in place when the user confirms.
	 */
	public ReportPropertiesDlg(Sandbox sandbox, MasterReport report) {
		this(resourceBundle, "Report_Properties");
		setHelpPage("dlgReportProperties");
		showExtended = true;
		this.report = report;
		this.sandbox = sandbox;
		try {
			buildComponents(report, sandbox.getReportManager().getCategories());
			pack();
			setSize((int) getPreferredSize().getWidth(), 400);
		} catch (Exception ex) {
			ErrorProcessing.report(ex);
		}
	}

	/**
	 * The parameter report supplies the starting values and hides the field, so this.report ==
	 * null is the test for new-report mode; sourceReport, category and sandbox are read from
	 * fields, which the constructors set first.
	 */
	public void buildComponents(MasterReport report, Object[] categories) throws Exception {
		setName("dlgNewReport/Properties");

		nameField.setName("tfRptPropsName");
		reservedCheckBox.setNameFromBundle(resourceBundle, "chkReserved");
		suggestedDataSetCombo.setName("cbSuggestedDataSet");
		descriptionArea.setName("tfRptPropsDesc");

		border = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(Color.white,
				new Color(165, 163, 151)), BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// The grid works on a copy of the report's category bits, so unticking boxes changes
		// nothing until onOk assigns the copy back.
		categoryGrid = new CategoryGrid(report.categories, categories);
		mainPanel.setLayout(mainLayout);
		nameLabel.setBundleText(resourceBundle, "Name_");
		nameLabel.setLabelFor(nameField);
		descriptionLabel.setBundleText(resourceBundle, "Description");
		descriptionLabel.setLabelFor(descriptionArea);

		// In edit mode these values come from the edited report; in new mode they come from the
		// source or blank report.
		String name = report.getTitleText();
		boolean shared = report.shared;
		String description = report.getDescription();
		if (this.report == null) {
			// Starting empty replaces the copied title with the localized default name and leaves
			// at most the given category ticked.
			if (startEmpty) {
				name = resourceBundle.getString("DefaultName");
				categoryGrid.selectCategory(category);
			}
			// append a number until the name is unique
			String baseName = name;
			// Starts at 2, so if "Budget" is taken the next tries are "Budget 2", "Budget 3" and
			// so on until hasReport returns false.
			int i = 2;
			while (sandbox.getReportManager().hasReport(name)) {
				name = baseName + " " + Long.toString(i++);
			}
			shared = false;
			// A new report starts not shared, and the copy combo lists all reports in their
			// natural sort order.
			Vector reports = new Vector(sandbox.getReportManager().getReports());
			Collections.sort(reports);
			reportCombo = new ExtJComboBox(new DefaultComboBoxModel(reports));
			reportCombo.setName("cbReport");
			emptyReportRadio = new ExtJRadioButton(resourceBundle, "Start_with_an_empty_report");
			copyReportRadio = new ExtJRadioButton(resourceBundle, "Copy_report_");

			reportCombo.setBundle(resourceBundle, "cbRptPropsReports");
			emptyReportRadio.setName("rbStartEmptyRpt");
			copyReportRadio.setName("rbCopyRpt");
			// The source report is selected when the combo contains it; otherwise the first report
			// is used.
			if (reports.size() > 0) {
				reportCombo.setSelectedItem(sourceReport);
				if (reportCombo.getSelectedIndex() < 0) {
					reportCombo.setSelectedIndex(0);
				}

				// Added after the initial selection, so setting the starting item does not
				// overwrite the form; later changes switch to copy mode and load that report's
				// settings.
				reportCombo.addActionListener(new java.awt.event.ActionListener() {

					public void actionPerformed(ActionEvent e) {
						copyReportRadio.setSelected(true);
						getFieldData();
					}
				});

				// With a category given or no source report, "empty" starts selected; otherwise
				// "copy" does. The form still shows the source report's values here, because
				// getFieldData is not called yet.
				emptyReportRadio.setSelected(startEmpty);
				copyReportRadio.setSelected(!startEmpty);
			} else {
				reportCombo.setEnabled(false);
				emptyReportRadio.setSelected(true);
				copyReportRadio.setSelected(false);
				emptyReportRadio.setEnabled(false);
				copyReportRadio.setEnabled(false);
				startEmpty = true;
			}

			// Selecting the copy option reloads the form from whatever report the combo currently
			// shows.
			copyReportRadio.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(ActionEvent e) {
					if (copyReportRadio.isSelected()) {
						getFieldData();
					}
				}
			});

			// The group keeps the two options exclusive.
			ButtonGroup bg = new ButtonGroup();
			bg.add(emptyReportRadio);
			bg.add(copyReportRadio);

			baseLabel.setBundleText(resourceBundle, "Base_");
			mainPanel.add(baseLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			mainPanel.add(emptyReportRadio, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(3, 6, 0, 6), 0, 0));
			// The radio button and combo share a single cell of mainPanel through this nested
			// panel; it keeps JPanel's default FlowLayout, so the constraints passed here do not
			// affect placement.
			JPanel copyPanel = new JPanel();
			copyPanel.add(copyReportRadio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			copyPanel.add(reportCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
			mainPanel.add(copyPanel, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(3, 1, 0, 6), 0, 0));
		}

		// The whole name is selected so typing replaces it at once.
		nameField.setText(name);
		nameField.setSelectionStart(0);
		nameField.setSelectionEnd(name.length());
		nameField.requestFocus();

		if (description != null) {
			descriptionArea.setText(description);
		}
		if (showExtended) {
			reservedLabel.setBundleText(resourceBundle, "Reserved_");
			reservedLabel.setLabelFor(reservedCheckBox);
			reservedCheckBox.setSelected(shared);
			// Sharing can only be changed by users who hold this client right; otherwise the box
			// just shows the current value.
			reservedCheckBox.setEnabled(Client.getInstance().hasRight(14));
			// The favorites option only applies to an existing report, whose fields can be
			// collected below.
			if (this.report != null) {
				favoritesLabel = new ExtJLabel();
				editableOnlyCheckBox = new ExtJCheckBox();
				favoritesLabel.setBundleText(resourceBundle, "FavoritesProcessing");
				favoritesLabel.setLabelFor(editableOnlyCheckBox);
				editableOnlyCheckBox.setTextFromBundle(resourceBundle, "EditableOnlyCheckbox");
				editableOnlyCheckBox.setSelected(report.saved);
				// Unticking the box shows a warning that lists the fields concerned; if the user
				// does not confirm, the box is ticked again.
				editableOnlyCheckBox.addActionListener(new java.awt.event.ActionListener() {

					public void actionPerformed(ActionEvent e) {
						// Reached through the static accessor because the anonymous listener needs
						// the dialog's field.
						if (!getEditableOnlyCheckBox(ReportPropertiesDlg.this).isSelected()) {
							StringBuffer sb = new StringBuffer();
							final String NEWLINE = "<BR><BR>";
							final String TAB = "<BR>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
							sb.append("<HTML>");
							sb.append(resourceBundle.getString("EditableOnlyConsequences"));

							// collectFields returns null when the report has no fields of the
							// asked kind; false asks for all of them, and true asks for the
							// editable ones only.
							Set globals = ReportPropertiesDlg.this.report.collectFields(sandbox, false);
							if (globals == null) {
								sb.append(NEWLINE);
								sb.append(resourceBundle.getString("EditableOnlyNoGlobals"));
							} else {
								Set editables = ReportPropertiesDlg.this.report.collectFields(sandbox, true);
								if (editables == null) {
									sb.append(NEWLINE);
									sb.append(resourceBundle.getString("EditableOnlyNoEditable"));
								} else {
									sb.append(NEWLINE);
									sb.append(resourceBundle.getString("EditableOnlyEditableFieldList"));

									// Only fields with flag 8 are listed, but every editable field
									// is removed from globals, so what remains is the non-editable
									// extras.
									for (Iterator it = editables.iterator(); it.hasNext();) {
										Field field = (Field) it.next();
										if (field.hasFlags(8)) {
											sb.append(TAB);
											sb.append(field);
										}
										globals.remove(field);
									}

									// An empty remainder means each collected field was also
									// editable, so no additional list is shown.
									if (globals.isEmpty()) {
										sb.append(NEWLINE);
										sb.append(resourceBundle.getString("EditableOnlyNoAdditional"));
									} else {
										sb.append(NEWLINE);
										sb.append(resourceBundle.getString("EditableOnlyAdditionalFieldList"));
										for (Iterator it = globals.iterator(); it.hasNext();) {
											Field field = (Field) it.next();
											if (field.hasFlags(8)) {
												sb.append(TAB);
												sb.append(field);
											}
										}
									}

								}

							}

							sb.append(NEWLINE);
							sb.append(resourceBundle.getString("EditableOnlyFinalWarning"));

							sb.append("</HTML>");

							// Any return value other than 0 counts as not confirmed and undoes the
							// untick.
							if (ScrollableMsgDlg.showMessage(ReportPropertiesDlg.this, sb.toString(), resourceBundle
									.getString("EditableOnlyDlgTitle"), 2, 3, null, null, null,
									false, "", true) != 0) {
								getEditableOnlyCheckBox(ReportPropertiesDlg.this).setSelected(true);
							}

						}
					}
				});

			}
			suggestedDataSetLabel.setBundleText(resourceBundle, "Suggested_Data_Set_");
			suggestedDataSetLabel.setLabelFor(suggestedDataSetCombo);
			// Entry 0 is a localized "none" string, not a ReportDataset, so code elsewhere casts
			// only when the selected index is above 0.
			DefaultComboBoxModel datasetModel = new DefaultComboBoxModel();
			datasetModel.addElement(resourceBundle.getString("_None_"));
			ReportDataset dataSets[] = sandbox.getReportManager().getDatasets();
			if (dataSets != null) {
				for (int i = 0; i < dataSets.length; i++) {
					datasetModel.addElement(dataSets[i]);
				}
			}
			suggestedDataSetCombo.setModel(datasetModel);
			if (report.getDataset() != null) {
				suggestedDataSetCombo.setSelectedItem(report.getDataset());
			} else {
				suggestedDataSetCombo.setSelectedIndex(0);
			}
			// The page setup row is filled here even though its controls are added to the layout
			// further down.
			pageSetupPanel.setSelectedPreference(report.getPageSetupPreference());
		}

		categoriesLabel.setBundleText(resourceBundle, "Categories_");
		getContentPane().setLayout(borderLayout);
		buttonPanel.setLayout(buttonLayout);
		helpButton.setBundleText(resourceBundle, "Help");
		helpButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				onHelp(e);
			}
		});
		cancelButton.setBundleText(resourceBundle, "Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});
		okButton.setBundleText(resourceBundle, "OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				onOk(e);
			}
		});
		mainPanel.setBorder(border);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		// Grid rows run 0 name, 1 to 2 base choice in new mode, 3 to 4 description, 5 categories,
		// 6 sharing, 7 favorites, 8 page setup, 9 data set; rows that are not added leave no gap.
		mainPanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		mainPanel.add(nameField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		mainPanel.add(descriptionLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		mainPanel.add(new JScrollPane(descriptionArea), new GridBagConstraints(1, 3, 2, 2, 1.0, 0.25,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		mainPanel.add(categoriesLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		mainPanel.add(categoryGrid, new GridBagConstraints(1, 5, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

		// The optional rows are placed only when the matching controls were set up above.
		if (showExtended) {
			mainPanel.add(reservedLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			mainPanel.add(reservedCheckBox, new GridBagConstraints(1, 6, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
			if (editableOnlyCheckBox != null) {
				mainPanel.add(favoritesLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
				mainPanel.add(editableOnlyCheckBox, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			}
			mainPanel.add(pageSetupPanel.pageSetupLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			mainPanel.add(pageSetupPanel.preferenceCombo, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
			mainPanel.add(pageSetupPanel.browseButton, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
			mainPanel.add(suggestedDataSetLabel, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
			mainPanel.add(suggestedDataSetCombo, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		}
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(helpButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
		buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
		// OK sits in column 0 but has the only horizontal weight, which pushes all three buttons
		// to the right-hand side.
		buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
	}

	public void onHelp(ActionEvent e) {
		showHelp();
	}

	public void onCancel(ActionEvent e) {
		dispose();
	}

	/**
	 * Loads categories, page setup, data set and description from the report chosen in the copy
	 * combo; the name is kept. It uses reportCombo, so it is only called from new-mode listeners.
	 */
	public void getFieldData() {
		MasterReport emulateReport = (MasterReport) reportCombo.getSelectedItem();
		categoryGrid.setSelectedCategories(emulateReport.categories);
		pageSetupPanel.setSelectedPreference(emulateReport.getPageSetupPreference());
		if (emulateReport.getDataset() != null) {
			suggestedDataSetCombo.setSelectedItem(emulateReport.getDataset());
		} else {
			suggestedDataSetCombo.setSelectedIndex(0);
		}
		descriptionArea.setText(emulateReport.getDescription());
	}

	/**
	 * Any early return keeps the dialog open so the user can correct the input; only a full pass
	 * sets confirmed and closes it.
	 */
	public void onOk(ActionEvent e) {
		String name = nameField.getText();
		String description = descriptionArea.getText();

		// A name is accepted when it is the edited report's own unchanged title or no report has
		// it yet; for example, renaming "A" to an existing "B" falls to the duplicate message.
		if (name.length() == 0) {
			// blank report names are not allowed
			MessageDialog.showYesNoConfirm(this, ReportDisplayPanel.bundle, "Blank_names_reports");
			return;
		} else if ((report != null && Util.stringsEqual(report.getTitleText(), name))
				|| !sandbox.getReportManager().hasReport(name)) {
			// create is never set to false in this method.
			boolean create = true;
			if (report != null) {
				// changing an existing report
				if (suggestedDataSetCombo.getSelectedIndex() > 0) {
					ReportDataset selectedDS = (ReportDataset) suggestedDataSetCombo.getSelectedItem();
					report.computeUsedFields(sandbox, true);
					// On refusal the combo goes back to "none" and the dialog stays open, so the
					// report is not changed.
					if (!selectedDS.tryAddReport(report)) {
						MessageDialog.showYesNoConfirm(this, resourceBundle, "The_selected_data_set_cannot");
						suggestedDataSetCombo.setSelectedIndex(0);
						return;
					}
				}
			}
			if (create) {
				boolean saveUndo = false;
				if (report == null) {
					if (copyReportRadio.isSelected()) {
						// The copy is built from the report in the combo; clearing its uids keeps
						// it from sharing ids with the report it came from.
						report = new MasterReport(sandbox, (MasterReport) reportCombo.getSelectedItem());
						LocalizableProvider.Helper.clearUids(report);
						report.setTitleText(name);
						report.setDescription(description);
						
					} else {
						report = new MasterReport(name);
						report.setDescription(description);
					}
					// New reports get no undo step; only edits of an existing report are recorded.
					report.markNew();
				} else {
					// The old properties are recorded before any setter runs, so undo restores the
					// values the dialog started with.
					sandbox.getReportManager().getUndoManager().beginUndo("UndoPropertiesEdit");
					report.recordPropertiesUndo();
					saveUndo = true;
					report.setTitleText(name);
					report.setDescription(description);
				}

				ReportDataset dataset = null;
				if (suggestedDataSetCombo.getSelectedIndex() > 0) {
					dataset = (ReportDataset) suggestedDataSetCombo.getSelectedItem();
				}

				// Compared by identity; when the data set changes, the report is removed from the
				// old one before the new one is set, and null leaves it with none.
				if (report.getDataset() != dataset) {
					if (report.getDataset() != null) {
						report.getDataset().removeReport(report);
					}
					report.setDataset(dataset);
				}

				// The report takes the grid's BitSet object itself, not a copy of it.
				report.categories = categoryGrid.selection;
				report.setPageSetup(pageSetupPanel.getSelectedPreference());
				report.shared = reservedCheckBox.isSelected();

				if (editableOnlyCheckBox != null) {
					report.saved = editableOnlyCheckBox.isSelected();
				}

				// Closes the undo step that was begun only in the edit branch above.
				if (saveUndo) {
					sandbox.getReportManager().getUndoManager().endEdit();
				}
				// The report is marked stale after any accepted change, for new and edited reports
				// alike.
				report.stale = true;
				confirmed = true;
				dispose();
			}

		} else {
			// the name is already used by another report
			MessageDialog.showYesNoConfirm(this, ReportDisplayPanel.bundle, "Dupe_names_reports");
			return;
		}

	}

	/**
	 * Gives the favorites listener access to the checkbox; it returns null unless an existing
	 * report is being edited.
	 */
	static public ExtJCheckBox getEditableOnlyCheckBox(ReportPropertiesDlg properties) {
		return properties.editableOnlyCheckBox;
	}

	/**
	 * A two-column grid that is its own data model: column 0 holds a Boolean tick per category and
	 * column 1 holds the category name. Ticks are stored in selection by each category's own
	 * index, not by row number.
	 */
	class CategoryGrid extends PopupMenuGrid implements GridDataModel {

		public Object categories[];
		public BitSet selection;

		public CategoryGrid(BitSet selection, Object[] categories) {
			super(null, null, null, false, true);
			setGridName("ReportCategory");
			setBorder(BorderFactory.createLineBorder(Color.BLACK));

			setDataModel((GridDataModel) this);
			this.categories = categories;
			// Cloned so that ticking boxes leaves the report's BitSet unchanged until onOk takes
			// this one.
			this.selection = (BitSet) selection.clone();
			setRowHeaderVisible(false);
			setColumnHeaderVisible(false);
			setRowSelectionMode(0);
			setSelectionMode(2);
			setEditMode(3);
			configure();

			// override row model to hide the header row
			setRowModel(new DefaultGridRowModel(this) {

				// Negative rows are the header row, which gets zero height so no header shows.
				@Override
				public int getRowHeight(int row) {
					if (row < 0) {
						return 0;
					}
					return super.getRowHeight(row);
				}
			});

			// two-column column model with a narrow check box column
			// and a large category column
			setColumnModel(new DefaultGridColumnModel() {

				// The negative column is the row header and gets no width; column 0 is fixed at 22
				// pixels, just wide enough for a check box.
				@Override
				public int getColumnWidth(int col) {
					if (col < 0) {
						return 0;
					}
					if (col == 0) {
						return 22;
					}
					return super.getColumnWidth(col);
				}
			});

		}

		/**
		 * Clearing then OR-ing copies the bits into the existing set without keeping a reference
		 * to nuSelection, so the copied report's categories stay unchanged.
		 */
		public void setSelectedCategories(BitSet nuSelection) {
			selection.clear();
			selection.or(nuSelection);
			
			repaintRange(-1, -1, -1, -1);
		}

		/**
		 * Leaves exactly one category ticked, or none when cat is null.
		 */
		public void selectCategory(MasterReport.ReportCategory cat) {
			selection.clear();
			if (cat != null) {
				selection.set(cat.index);
			}
			repaintRange(-1, -1, -1, -1);
		}

		/**
		 * Cells are always drawn in the plain, unselected colours, so clicking a row shows only
		 * the tick change.
		 */
		@Override
		public void configureRenderer(int row, int col, GridCellRendererInfo rendererInfo) {
			super.configureRenderer(row, col, rendererInfo);
			rendererInfo.setForeground(getForegroundColor(false));
			rendererInfo.setBackground(getBackgroundColor(false));
			rendererInfo.setHighlighted(false);
			rendererInfo.setFocused(false);
		}

		@Override
		public void configureEditor(int row, int column, EventObject source, GridCellEditorInfo editorInfo, Object preset) {
			super.configureEditor(row, column, source, editorInfo, preset);
			editorInfo.setHighlighted(false);
			editorInfo.setFocused(false);
		}

		@Override
		public Object getRowHeaderValue(int row) {
			return null;
		}

		@Override
		public HelpInfo getColumnHeaderHelpInfo(int column) {
			return null;
		}

		//--------------------------------------------------------------
		// inherited from GridDataModel

		/**
		 * @see com.selsaza.psnext.spreadsheet.GridDataModel#getNumRows()
		 */
		public int getNumRows() {
			// A null category list gives an empty grid.
			return (categories != null) ? categories.length : 0;
		}

		/**
		 * @see com.selsaza.psnext.spreadsheet.GridDataModel#getNumColumns()
		 */
		public int getNumColumns() {
			return 2;
		}

		/**
		 * @see com.selsaza.psnext.spreadsheet.GridDataModel#getColumnHeaderValue(int)
		 */
		public Object getColumnHeaderValue(int colDex) {
			return "";
		}

		/**
		 * @see com.selsaza.psnext.spreadsheet.GridDataModel#isCellEditable(int, int)
		 */
		public boolean isCellEditable(int rowDex, int colDex) {
			// Only the tick column can be edited; names are read-only.
			return colDex == 0;
		}

		/**
		 * @see com.selsaza.psnext.spreadsheet.GridDataModel#getCellValue(int, int)
		 */
		public Object getCellValue(int rowDex, int colDex) {
			MasterReport.ReportCategory category = (MasterReport.ReportCategory) categories[rowDex];
			// Looks up the tick by the category's index, so rows may be listed in any order.
			return (colDex == 0) ? new Boolean(selection.get(category.index)) : category.getName();

		}

		/**
		 * @see com.selsaza.psnext.spreadsheet.GridDataModel#setCellValue(java.lang.Object, int, int)
		 */
		public boolean setCellValue(Object value, int rowDex, int colDex) {
			// Only Boolean values from the tick editor are taken; anything else returns false and
			// leaves the selection unchanged.
			if (value instanceof Boolean) {
				MasterReport.ReportCategory category = (MasterReport.ReportCategory) categories[rowDex];
				if (((Boolean) value).booleanValue()) {
					selection.set(category.index);
				} else {
					selection.clear(category.index);
				}
				return true;
			}
			return false;
		}

		/**
		 * @see com.selsaza.psnext.spreadsheet.GridDataModel#clear(int, int)
		 */
		public boolean clear(int rowDex, int colDex) {
			// Returning false means cells are not cleared through the grid's clear action.
			return false;
		}
	}

	/**
	 * Exposes only the constructor that does not build controls, so the subclass has to call
	 * buildComponents itself.
	 */
	static public class ForForms extends ReportPropertiesDlg {
		public ForForms(ResourceBundle bundle, String resourceKey) {
			super(bundle, resourceKey);
		}
	}
}

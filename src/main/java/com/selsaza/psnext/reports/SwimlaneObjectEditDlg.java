/*
 * Runs a dialog that edits one swimlane definition without touching it until the user applies. The
 * constructor copies the definition into a working copy. buildLayout fills the Content, Filter,
 * Layout and Time_Span tabs, adds an Extras tab for a locked component, and then restores every
 * control from the stored definition. Every control handler changes only the working copy or the
 * dialog's own state. apply checks the copy, copies it into the original inside one undo step, and
 * rolls that step back if any input fails. Choosing another loop-on source in refreshFromLoopOn
 * reloads the field lists, clears the filters and, when the source id really changes, drops all
 * styles. The inner CCGrid shows the copy's styles as rows of filter condition and report, and
 * reads and writes them through the static accessors near the end of the class.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * StyleToolBar.ActionProvider lets the toolbar's insert, move and delete buttons act on the style
 * grid rows. ApplyActionProvider is met by apply, which the OK and Apply buttons also call.
 */
public class SwimlaneObjectEditDlg extends ExtJDialog implements
		StyleToolBar.ActionProvider, ApplyActionProvider {
	/**
	 * Becomes true only after an apply that found no errors. It stays false after Cancel or after
	 * failed applies.
	 */
	public boolean accepted = false;
	private Sandbox sandbox;
	/**
	 * Working copy built by the copy constructor in initialize. Every handler edits this copy, and
	 * only apply writes it back into originalDefinition.
	 */
	private SwimlaneObject.SwimlaneDefinition editedDefinition = null;
	/**
	 * The caller's definition. It is read to seed the controls and is changed only inside apply,
	 * under the report's undo manager.
	 */
	private SwimlaneObject.SwimlaneDefinition originalDefinition = null;
	/**
	 * Provider for the current loop-on choice. refreshFromLoopOn replaces it on every run, and it
	 * is null when the loop-on combo has no selection.
	 */
	private FieldListProvider fieldListProvider = null;
	private ReportComponent reportComponent;
	private CCGrid grid;
	private ExtJLabel columnLabel = new ExtJLabel();
	private ExtJComboBox columnCombo = new ExtJComboBox();
	private ExtJLabel rowLabel = new ExtJLabel();
	private ExtJComboBox rowCombo = new ExtJComboBox();
	/**
	 * The position of each option is the index apply stores as editedDefinition.mode, so the three
	 * entries must keep this order.
	 */
	private String[] picklistOptions = new String[] {
			bundle.getString("Used_Values"),
			bundle.getString("Entire_Picklist"),
			bundle.getString("Picklist_Sorted_") };
	private ExtJComboBox picklistModeCombo = new ExtJComboBox(picklistOptions);
	private ExtJButton applyButton = new ExtJButton();
	private FormatInfoPanel formatPanel = new FormatInfoPanel(3);
	private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
	private JPanel contentPanel = new JPanel();
	private JPanel filterPanel = new JPanel();
	private JPanel timePanel = new JPanel();
	/**
	 * extrasHost and extendPanel stay null unless the edited component is locked. apply checks
	 * extendPanel for null before asking it to apply.
	 */
	private JPanel extrasHost = null;
	private ExtendPanel extendPanel = null;

	/**
	 * Reference back to the main report.
	 */
	public MasterReport masterReport;

	/**
	 * Keeps only the fields that have a value on the current level.
	 */
	public Criteria criteria = new FieldListModel.FieldHasValueListCriteria();

	public static ResourceBundle bundle = ExtResourceBundle
			.forBaseName("reports.SwimlaneObjectEditDlg");
	/**
	 * One header for each of the grid's two columns. Index 0 is the filter condition column and
	 * index 1 is the display (report) column, which matches CCGrid.getNumColumns returning 2.
	 */
	private static final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[2];
	static {
		columnHeaders[0] = new GridColHeaderInfo(bundle, "ConditionColHeader");
		columnHeaders[1] = new GridColHeaderInfo(bundle, "DisplayColHeader");
	}

	/**
	 * Lists the core and view loop-on providers. Each change runs onLoopOnChanged, which rebuilds
	 * the field lists.
	 */
	public PopupMenuComboBox loopOnCombo = new PopupMenuComboBox();
	public ExtJCheckBox overrideCornerCheck = new ExtJCheckBox(bundle,
			"Override_corner_cell_with");
	/**
	 * Provider id of the loop-on in use. It falls back to 1 when the stored id yields no provider,
	 * and is 0 when nothing is selected.
	 */
	public int loopOnId;
	public ExtJCheckBox formulaCheck = new ExtJCheckBox();
	public ExtJCheckBox filterCheck = new ExtJCheckBox();
	public JScrollPane formulaScroll = new JScrollPane();
	public ExtJComboBox filterCombo = new ExtJComboBox();
	public JTextArea formulaArea = new JTextArea();
	public ExtJButton formulaButton = new ExtJButton();
	public ExtJLabel endLevelLabel = new ExtJLabel();

	public ExtJTextField startLevelField = new ExtJTextField();
	public ExtJLabel startLevelLabel = new ExtJLabel();
	public ExtJTextField endLevelField = new ExtJTextField();
	public ExtJCheckBox hierarchyFilterCheck = new ExtJCheckBox();
	public ExtJComboBox hierarchyModeCombo = new ExtJComboBox(
			FieldIteratorProvider.levelNames);

	public ExtGridBagLayout filterLayout = new ExtGridBagLayout();
	public GridLayout levelLayout = new GridLayout();

	/**
	 * Cached level range. setLevelFieldsEnabled writes these into the text fields when range mode
	 * is on, and reads the text back into them when it goes off.
	 */
	public int startLevel;
	public int endLevel;
	/**
	 * Holds the formula text while the formula check is cleared, so that checking it again
	 * restores the text.
	 */
	public String formulaText = "";
	public int selectionIndex = 0;
	/**
	 * Remembers the hierarchy mode index while the hierarchy check is cleared. The start value 1
	 * means that checking the box with no earlier choice selects index 1.
	 */
	public int rowFilterMode = 1;
	/**
	 * Remembers the filter combo index while the filter check is cleared. Restoring -1 leaves the
	 * combo empty.
	 */
	public int filterComboIndex = 0;
	/**
	 * Boolean expression edited by the formula button. refreshFromLoopOn rebuilds it for each
	 * provider and leaves it null when no provider is available.
	 */
	private ExpressionField columnFormula = null;

	public FieldListModel columnModel = null;
	public FieldListModel rowModel = null;
	/**
	 * Dialog-owned expression fields with id -98 that stand for a custom expression in the column
	 * and row combos. Any custom expression coming from a cell is copied into these so the combo
	 * always selects the same instance.
	 */
	public ExpressionField columnDefaultField = null;
	public ExpressionField rowDefaultField = null;

	/**
	 * 0 means no date was picked and -1 means the last confirmed value is a formula. Any other
	 * value is the millisecond value returned by the calendar dialog.
	 */
	public long startDateMillis = 0L;
	public long endDateMillis = 0L;
	/**
	 * Created lazily by the formula buttons, by buildTimePanel or by apply. A formula button sets
	 * it back to null when it created the field itself and the user cancelled.
	 */
	public ExpressionField startDateFormula = null;
	public ExpressionField endDateFormula = null;

	public ExtJButton startCalButton = new ExtJButton();
	public ExtJButton startFormulaButton = new ExtJButton();
	public ExtJButton finishCalButton = new ExtJButton();
	public ExtJButton finishFormulaButton = new ExtJButton();
	public ExtJCheckBox timeDistrCheck = new ExtJCheckBox();
	public ExtJTextField startField = new ExtJTextField();
	public ExtJTextField finishField = new ExtJTextField();
	public ExtJLabel finishLabel = new ExtJLabel();
	public ExtJLabel startLabel = new ExtJLabel();
	public ExtJLabel calendarLabel = new ExtJLabel();
	public ExtJComboBox calendarCombo = new ExtJComboBox();
	public JPanel timeSpacer = new JPanel();
	public ExtJLabel timeFiller = new ExtJLabel();

	public SwimlaneObjectEditDlg(Sandbox s,
			SwimlaneObject.SwimlaneDefinition condition, ReportComponent comp) {
		// comp must not be null, because initialize calls comp.getReport() before anything else.
		super(Client.getMainFrame());
		initialize(s, condition, comp);
	}

	private void initialize(Sandbox s,
			SwimlaneObject.SwimlaneDefinition condition, ReportComponent comp) {
		sandbox = s;
		originalDefinition = condition;
		// Copying here means Cancel leaves the caller's definition as it was. The corner listener
		// and the cell dialogs change only this copy.
		editedDefinition = new SwimlaneObject.SwimlaneDefinition(condition);
		reportComponent = comp;
		masterReport = comp.getReport();

		// Any failure while building is reported with context and not thrown, so the dialog may
		// come up only partly built.
		try {
			buildLayout();
			setTitleFromBundle(bundle, "Title");
			setName("dlgReportEditSwimlaneBlock");
			pack();
			updateDialogName();
		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e,
					"Initialization of ReportConditionalCellDlg failed");
		}
	}

	private void buildLayout() throws Exception {
		ExtJButton cancelButton = new ExtJButton();
		ExtJButton okButton = new ExtJButton();
		ExtJButton helpButton = new ExtJButton();

		// getFieldData must run first. It sets loopOnId and fieldListProvider, and it creates the
		// grid that refreshFromLoopOn and the later restore steps use.
		getFieldData();
		buildFilterPanel();
		buildTimePanel();

		// The Layout tab starts from the stored format. apply later takes its format from this
		// panel only.
		formatPanel.loadFormat(originalDefinition.format, null);

		// Put the layout together.
		tabbedPane.addTabFromBundle(contentPanel, bundle, "Content");
		// Tab order is Content, Filter, Layout, Time_Span, and then the optional Extras.
		tabbedPane.addTabFromBundle(filterPanel, bundle, "Filter");
		tabbedPane.addTabFromBundle(formatPanel, bundle, "Layout");
		tabbedPane.addTabFromBundle(timePanel, bundle, "Time_Span");

		// Create the extras panel if we're editing a component
		if (reportComponent != null && reportComponent.isLocked()) {
			// The Extras tab is built only for a component that exists and is locked. The filler
			// label below takes the spare vertical space so the extend panel stays at the top.
			extendPanel = new ExtendPanel(reportComponent.getGenerator());

			extrasHost = new JPanel(new ExtGridBagLayout());
			extrasHost.add(extendPanel, new GridBagConstraints(0, 0, 1, 1, 1.0,
					0.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			extrasHost.add(new JLabel(), // filler that grabs all the vertical
											// space
					new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(0, 0, 0,
									0), 0, 0));
			tabbedPane.addTabFromBundle(extrasHost, bundle, "Extras");
		}

		// A GridLayout with its default single row gives the four buttons equal widths.
		JPanel buttonPanel = new JPanel();

		// Hook up the button handlers.
		cancelButton.setBundleText(bundle, "Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});

		applyButton.setBundleText(bundle, "Apply");
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				apply(e);
			}
		});

		okButton.setBundleText(bundle, "OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOk(e);
			}
		});
		// Enter presses OK, which applies and closes only if apply reports no error.
		getRootPane().setDefaultButton(okButton);

		helpButton.setBundleText(bundle, "Help");
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onHelp(e);
			}
		});

		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onTabChanged(e);
			}
		});

		GridLayout grid2 = new GridLayout();
		grid2.setHgap(3);
		buttonPanel.setLayout(grid2);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(applyButton, null);
		buttonPanel.add(helpButton, null);

		// Add the stuff to the dialog.
		getContentPane().setLayout(new ExtGridBagLayout());
		// The tabs fill the dialog, and the button row stays at its preferred size, anchored to
		// the right.
		getContentPane().add(
				tabbedPane,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH,
						new Insets(0, 0, 3, 3), 0, 0));
		getContentPane().add(
				buttonPanel,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(6, 6, 6, 6), 0, 0));

		if (originalDefinition != null && sandbox != null
				&& originalDefinition.getLoopOnId() < 34) {
			fieldListProvider = masterReport.fieldListFor(sandbox,
					originalDefinition.getLoopOnId());
		}
		// This second refresh clears the filter, formula and level controls. The restore steps
		// below must therefore run after it. Because loopOnId already matches the selection, the
		// refresh keeps the styles.
		refreshFromLoopOn();
		// The stored level is used directly as the hierarchy combo index. The check is set for any
		// level other than 0.
		hierarchyModeCombo.setSelectedIndex(originalDefinition
				.getLevel());
		hierarchyFilterCheck.setSelected(originalDefinition.getLevel() != 0);
		startLevel = originalDefinition.minLevel;
		endLevel = originalDefinition.maxLevel;
		// Shows the stored range even when range mode is off; the hierarchy combo's listener has
		// already run at this point.
		startLevelField.setText(Integer
				.toString(startLevel));
		endLevelField.setText(Integer
				.toString(endLevel));

		// This requires columnFormula to be non-null, which holds only when refreshFromLoopOn
		// found a provider. The check follows whether the restored text is non-empty.
		if (originalDefinition.formulaField != null) {
			columnFormula.copyFrom(originalDefinition.getExpressionField());
			formulaArea.setText(columnFormula
					.getExpressionText((FieldSandbox) sandbox));
			formulaText = formulaArea.getText();
			formulaCheck.setSelected(formulaText.length() > 0);
		}

		if (originalDefinition.filterField != null) {
			// setSelectedItem changes nothing when the stored filter is not in the current
			// picklist model. The index then stays at -1, so both the check and the saved index
			// show no filter.
			filterCombo.setSelectedItem(originalDefinition.filterField);
			filterCheck.setSelected(filterCombo.getSelectedIndex() != -1);
			filterComboIndex = filterCombo.getSelectedIndex();
		}

		// Only the presence of a corner cell is restored here. Its content stays in the working
		// copy's sortCell.
		if (originalDefinition.getSortCell() != null) {
			overrideCornerCheck.setSelected(true);
		}

		Field temp = originalDefinition.getXCell()
				.getField();
		// Id -98 marks a custom expression. It is copied into columnDefaultField so the combo
		// selects the dialog's own instance. Selecting fires onColumnChanged, which stores that
		// instance in the working copy's X cell.
		if (temp != null && temp.getFieldId() == -98) {
			columnDefaultField.copyFrom((ExpressionField) temp);
			temp = columnDefaultField;
		}
		columnCombo.setSelectedItem(temp);

		temp = originalDefinition.getYCell()
				.getField();
		// Same handling for the row. rowDefaultField sits at index 0 of the row model, so a custom
		// row expression is found in the list.
		if (temp != null && temp.getFieldId() == -98) {
			rowDefaultField.copyFrom((ExpressionField) temp);
			temp = rowDefaultField;
		}
		rowCombo.setSelectedItem(temp);
		// The picklist mode applies only to row fields that list their values. Otherwise it is
		// disabled and reset to the first option.
		if (temp != null && temp.getValueIterator() != null) {
			picklistModeCombo.setEnabled(true);
			picklistModeCombo
					.setSelectedIndex(originalDefinition.mode);
		} else {
			picklistModeCombo.setEnabled(false);
			picklistModeCombo.setSelectedIndex(0);
		}
	}

	public void onCancel(ActionEvent e) {
		dispose();
	}

	public void onHelp(ActionEvent e) {
		showHelp();
	}

	public void onOk(ActionEvent e) {
		// apply sets hasErrors. The dialog stays open after failed validation so the user can
		// correct the input.
		apply(e);

		if (!hasErrors) {
			dispose();
		}
	}

	/**
	 * Builds the content tab: the loop-on, column and row choices, the style
	 * grid and the corner override.
	 */
	public void getFieldData() {
		// The buttons, the explanation text and the loop-on label are locals. Only their listeners
		// refer back to dialog state.
		ExtJButton columnButton = new ExtJButton();
		ExtJButton rowButton = new ExtJButton();
		JTextArea explanationText = new JTextArea();

		ExtGridBagLayout layout = new ExtGridBagLayout();
		contentPanel.setLayout(layout);

		ExtJLabel loopOnLabel = new ExtJLabel();
		FieldListProvider.LoopOn loopOn = null; // our match

		// Start from the stored loop-on. If the report has no provider for that id, fall back to
		// id 1. For example, a stored id with no provider becomes 1, and the combo then selects
		// the entry whose providerId is 1 if one exists.
		loopOnId = originalDefinition.getLoopOnId();
		fieldListProvider = masterReport.fieldListFor(sandbox, loopOnId);

		// in case it isn't in the list
		if (fieldListProvider == null) {
			loopOnId = 1;
			fieldListProvider = masterReport.fieldListFor(sandbox, loopOnId);
		}

		DefaultComboBoxModel model = (DefaultComboBoxModel) loopOnCombo
				.getModel();
		// Adds only core providers (ownerProviderId -1), skipping loop types 103 and 106. The
		// entry whose providerId equals loopOnId is remembered for selection.
		for (int i = 0; i < FieldListProvider.loopOns.length; i++) {
			FieldListProvider.LoopOn entry = FieldListProvider.loopOns[i];

			// add 'core' fieldListProviders, except known exclusions
			if (entry.ownerProviderId == -1
					&& entry.loopType != 103
					&& entry.loopType != 106) {
				model.addElement(entry);
				if (loopOnId == entry.providerId) {
					loopOn = entry;
				}
			}
		}

		// View providers are added after the core ones under the same ownerProviderId rule. A
		// match here replaces an earlier core match.
		Iterator it = sandbox.getViewFieldListProviders();
		while (it.hasNext()) {
			FieldListProvider.LoopOn entry = (ViewFieldListProvider) it.next();

			// add 'core' fieldListProviders
			if (entry.ownerProviderId == -1) {
				model.addElement(entry);
				if (loopOnId == entry.providerId) {
					loopOn = entry;
				}
			}
		}

		// Without a match, the combo keeps the selection DefaultComboBoxModel gave the first added
		// element. refreshFromLoopOn then sees a different id and clears the styles.
		if (loopOn != null) {
			loopOnCombo.setSelectedItem(loopOn);
		}

		loopOnLabel.setBundleText(bundle, "Generate_Matrix_based_on");
		loopOnCombo.setName("cbLoopOn");
		loopOnLabel.setLabelFor(loopOnCombo);

		loopOnCombo.setMaximumRowCount(12);
		// Registered after the model is filled and selected, so filling the list triggers no
		// refresh. The refresh runs once, explicitly, at the end of this method.
		loopOnCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onLoopOnChanged(e);
			}
		});

		columnLabel.setBundleText(bundle, "Column_Values_");
		columnCombo.setName("cbswimlane");
		columnLabel.setLabelFor(columnCombo);
		columnCombo.setMaximumRowCount(12);
		columnCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onColumnChanged(e);
			}
		});

		Insets insets = new Insets(2, 1, 2, 1);

		columnButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		columnButton.setMargin(insets);
		columnButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onEditColumnCell(e);
			}
		});

		rowLabel.setBundleText(bundle, "Row_Values_");
		rowCombo.setName("cbrowgroup");
		rowLabel.setLabelFor(rowCombo);
		rowCombo.setMaximumRowCount(12);
		rowCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onRowChanged(e);
			}
		});

		rowButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		rowButton.setMargin(insets);
		rowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onEditRowCell(e);
			}
		});

		explanationText.setLineWrap(true);
		explanationText.setWrapStyleWord(true);
		explanationText.setBorder(null);
		explanationText.setText(bundle.getString("explanationText"));

		// Builds a new Color from the label's background, and copies its foreground and font, so
		// the read-only text area looks like a label.
		Color c = loopOnLabel.getBackground();
		explanationText.setBackground(new Color(c.getRGB()));
		explanationText.setForeground(loopOnLabel.getForeground());
		explanationText.setFont(loopOnLabel.getFont());
		explanationText.setEditable(false);

		// Build the style grid; it is reloaded whenever the loop-on choice
		// changes.
		grid = new CCGrid();

		// The grid was created just above. CCGrid's constructor loads filter choices from
		// fieldListProvider, so the provider must already be set.
		contentPanel.add(loopOnLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(7, 5, 0, 0), 0, 0));
		contentPanel.add(loopOnCombo, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(7, 5, 0, 0), 0, 0));

		contentPanel.add(columnLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 0), 0, 0));
		contentPanel.add(columnCombo, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 0), 0, 0));
		contentPanel.add(columnButton, new GridBagConstraints(3, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 0), 0, 0));

		contentPanel.add(rowLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
						5, 0, 0), 0, 0));
		contentPanel.add(rowCombo, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 0), 0, 0));
		contentPanel.add(rowButton, new GridBagConstraints(3, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 0), 0, 0));
		contentPanel.add(picklistModeCombo, new GridBagConstraints(4, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 0), 0, 0));

		contentPanel.add(explanationText, new GridBagConstraints(1, 3, 4, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(9, 5, 5, 5), 0, 0));

		contentPanel.add(grid, new GridBagConstraints(1, 4, 4, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(
						5, 5, 5, 0), 0, 0));

		// The toolbar calls insertRowBefore, moveRowUp, moveRowDown and deleteRow on this dialog.
		contentPanel.add(new StyleToolBar(this),
				new GridBagConstraints(5, 4, 1, 1, 0.0, 1.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(5, 3, 3, 0), 0, 0));

		// corner formatting override
		JPanel pnlOver = new JPanel(new ExtGridBagLayout());
		// The corner edit button opens onEditCorner. It starts enabled, and the check's listener
		// enables or disables it afterwards.
		ExtJButton overrideButton = new ExtJButton();
		overrideButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		overrideButton.setMargin(insets);
		overrideButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onEditCorner(e);
			}
		});

		overrideCornerCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				overrideButton
						.setEnabled(overrideCornerCheck.isSelected());
				// Checking the override box makes sure the working copy has a corner cell: an
				// empty text cell with id -1. Clearing the box keeps the cell, and apply then
				// leaves sortCell of the original null.
				SwimlaneObject.SwimlaneDefinition tempDef = getDefinition(SwimlaneObjectEditDlg.this);
				if (tempDef.sortCell == null) {
					tempDef.sortCell = new Cell(Cell
							.createTextField(getSandbox(SwimlaneObjectEditDlg.this), ""),
							-1);
				}
			}

		});
		pnlOver.add(overrideCornerCheck,
				new GridBagConstraints(0, 3, 3, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(3, 3, 0, 0), 0, 0));
		pnlOver.add(overrideButton, new GridBagConstraints(3, 3, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3,
						3, 0, 0), 0, 0));
		pnlOver.add(new JLabel(), new GridBagConstraints(4, 4, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3,
						3, 0, 0), 0, 0));

		contentPanel.add(pnlOver, new GridBagConstraints(1, 10, 4, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(3, 3, 3, 5), 0, 0));

		// Fills the column and row models and the filter picklist for the initial loop-on choice.
		onLoopOnChanged(null);
	} // end method getFieldData

	public void buildFilterPanel() {

		endLevelLabel.setBundleText(bundle, "endLevelLabel_Text");
		endLevelField.setName("tfEndLevel");
		endLevelLabel.setLabelFor(endLevelField);
		startLevelField.setColumns(2);
		// Both level fields start at "0". buildLayout later overwrites them with the stored range.
		startLevelField.setText("0");
		startLevelLabel.setBundleText(bundle, "startLabel_Text");
		startLevelField.setName("tfStartLevel");
		startLevelLabel.setLabelFor(startLevelField);
		endLevelField.setColumns(2);
		endLevelField.setText("0");
		// The formula text is shown only. It changes only through the expression editor behind
		// formulaButton.
		formulaArea.setEditable(false);

		filterCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFilterComboChanged(e);
			}
		});

		hierarchyModeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onHierarchyModeChanged(e);
			}
		});

		formulaButton.setBundleText(bundle, "editFormulaButton_Text");
		formulaButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onEditFormula(e);
			}
		});

		formulaCheck.setBundleText(bundle, "formulaCheckBox_Text");
		formulaCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFormulaToggled(e);
			}
		});

		filterCheck.setBundleText(bundle, "filterCheckBox_Text");
		filterCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFilterToggled(e);
			}
		});

		hierarchyFilterCheck.setBundleText(bundle, "hierarchyFilterLabel_Text");
		hierarchyFilterCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onHierarchyToggled(e);
			}
		});

		endLevelField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onEndLevelChanged(e);
			}
		});

		filterPanel.setLayout(filterLayout);
		filterPanel.add(hierarchyFilterCheck,
				new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(5, 15, 5, 0), 0, 0));
		filterPanel.add(hierarchyModeCombo,
				new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(5, 0, 5, 5), 0, 0));

		JPanel p = new JPanel();
		p.setLayout(levelLayout);
		levelLayout.setHgap(5);
		p.add(startLevelLabel, null);
		p.add(startLevelField, null);
		p.add(endLevelLabel, null);
		p.add(endLevelField, null);
		filterPanel.add(p,
				new GridBagConstraints(3, 6, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(5, 0, 5, 0), 2, 0));

		filterPanel.add(filterCheck,
				new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 15, 5, 5), 0, 0));
		filterPanel.add(filterCombo,
				new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 5, 5), 0, 0));
		filterPanel.add(formulaCheck,
				new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0,
						GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(0, 15, 5, 5), 0, 0));
		formulaScroll.getViewport().add(formulaArea, null);
		filterPanel.add(formulaScroll,
				new GridBagConstraints(2, 10, 2, 1, 1.0, 1.0,
						GridBagConstraints.NORTHWEST,
						GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
		filterPanel.add(formulaButton,
				new GridBagConstraints(4, 10, 2, 1, 0.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(0, 0, 5, 15), 0, 0));

		JPanel topSpacer = new JPanel();

		// The spacer spans rows 1 to 12 in all five columns behind the real controls. It gives the
		// grid bag a fixed extent, so the controls keep their places.
		filterPanel.add(topSpacer,
				new GridBagConstraints(0, 1, 5, 12, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(3, 3, 3, 3), 0, 0));
	}

	public void onFilterComboChanged(ActionEvent e) {
		// Keeps the check in step with the combo. Any real selection checks it, and index -1
		// clears it.
		filterCheck.setSelected(filterCombo.getSelectedIndex() != -1);
	}

	public boolean isLevelRangeMode() {
		// Index 3 of the hierarchy combo is the only mode that uses the start and end level
		// fields.
		return (hierarchyModeCombo.getSelectedIndex() == 3);
	}

	public void setHierarchyEnabled(boolean enabled) {
		// When hierarchy is not supported, the check is also cleared. The level fields are then
		// disabled and blanked through setLevelFieldsEnabled.
		hierarchyModeCombo.setEnabled(enabled);
		hierarchyFilterCheck.setEnabled(enabled);
		if (!enabled) {
			hierarchyFilterCheck.setSelected(false);
		}
		setLevelFieldsEnabled(enabled && isLevelRangeMode());
	}

	/**
	 * Enabling shows the cached range. Disabling resets the cache to 0 and 99, parses any text
	 * back into it and then blanks the fields. For example, start "2" with end "x" leaves
	 * startLevel 2 and endLevel 99. An empty start text skips the parse and keeps 0 and 99.
	 */
	public void setLevelFieldsEnabled(boolean enabled) {
		startLevelField.setEnabled(enabled);
		endLevelField.setEnabled(enabled);
		startLevelLabel.setEnabled(enabled);
		endLevelLabel.setEnabled(enabled);

		if (enabled) {
			startLevelField.setText(Integer.toString(startLevel));
			endLevelField.setText(Integer.toString(endLevel));
		} else {
			startLevel = 0;
			endLevel = 99;
			if (startLevelField.getText().length() > 0) {
				try {
					String temp = startLevelField.getText();
					if (temp != null && temp.length() > 0) {
						startLevel = Integer.parseInt(temp);
					}
					temp = endLevelField.getText();
					if (temp != null && temp.length() > 0) {
						endLevel = Integer.parseInt(temp);
					}
				} catch (Exception e) {
				}
			}
			startLevelField.setText("");
			endLevelField.setText("");
		}
	}

	public void setFilterControlsEnabled(boolean enable) {
		filterCheck.setEnabled(enable);
		formulaCheck.setEnabled(enable);
		filterCombo.setEnabled(enable);
		formulaButton.setEnabled(enable);
	}

	public void onHierarchyModeChanged(ActionEvent e) {
		// Picking index 0 clears the hierarchy check and any other index sets it. The level fields
		// are enabled only for index 3.
		setLevelFieldsEnabled(isLevelRangeMode());
		hierarchyFilterCheck.setSelected(hierarchyModeCombo.getSelectedIndex() != 0);
	}

	public void onEditFormula(ActionEvent arg1) {
		// Edits columnFormula in place with a boolean result type. The text is read back whether
		// or not the editor was confirmed, and the check follows whether that text is blank.
		ExpressionEditDialog pedd = new ExpressionEditDialog(sandbox,
				fieldListProvider, columnFormula, false, true,
				new FieldBooleanData());
		pedd.show();
		formulaArea.setText(columnFormula
				.getExpressionText((FieldSandbox) sandbox));
		formulaCheck.setSelected(formulaArea.getText().trim().length() > 0);
	}

	public void onFormulaToggled(ActionEvent e) {
		// Clearing the check stashes the text and empties the area. columnFormula itself is kept.
		// apply uses the formula only when the check is set and the area is non-empty.
		if (!formulaCheck.isSelected()) {
			formulaText = formulaArea.getText();
			formulaArea.setText("");
		} else {
			formulaArea.setText(formulaText);
		}
	}

	public void onFilterToggled(ActionEvent e) {
		// Clearing stashes the index and sets -1, which fires onFilterComboChanged and keeps the
		// check cleared. Checking again restores the index. If the stored index was -1, that same
		// listener clears the check again.
		if (!filterCheck.isSelected()) {
			filterComboIndex = filterCombo.getSelectedIndex();
			filterCombo.setSelectedIndex(-1);
		} else
			filterCombo.setSelectedIndex(filterComboIndex);
		filterCombo.repaint();
	}

	public void onHierarchyToggled(ActionEvent e) {
		// Clearing stashes the mode and selects index 0. Checking again restores rowFilterMode,
		// and a stored 0 makes onHierarchyModeChanged clear the check again.
		if (!hierarchyFilterCheck.isSelected()) {
			rowFilterMode = hierarchyModeCombo.getSelectedIndex();
			hierarchyModeCombo.setSelectedIndex(0);
		} else
			hierarchyModeCombo.setSelectedIndex(rowFilterMode);
		setLevelFieldsEnabled(isLevelRangeMode());
	}

	public void onEndLevelChanged(ActionEvent arg1) {
	}

	public void onColumnChanged(ActionEvent e) {
		// An empty custom expression (id -98) opens the expression editor first. If it is
		// cancelled, the combo goes back to the X cell's current field, which fires this handler
		// again with that field, and the cancelled choice is not stored.
		Field column = (Field) columnCombo.getSelectedItem();

		if (column != null
				&& column.getFieldId() == -98) {
			ExpressionField operator = (ExpressionField) column;
			String expText = operator.getExpressionText((FieldSandbox) sandbox);
			if (expText.length() == 0) {
				ExpressionEditDialog pedd = new ExpressionEditDialog(sandbox,
						fieldListProvider, operator, false, true, null);
				pedd.show();
				if (!pedd.isConfirmed()) {
					columnCombo.setSelectedItem(((Cell) editedDefinition
							.getXCell()).field);
					return;
				}
			}
		}

		setColumnField(column);
	}

	public void setColumnField(Field f) {
		// null is allowed; refreshFromLoopOn uses it to clear the column field when the loop-on
		// changes.
		editedDefinition.getXCell().replaceField(f);
	}

	public void onEditColumnCell(ActionEvent e) {
		ReportEditCellDlg pcfd;

		// Edits the X cell with the current Layout format and the has-value criteria. On apply, a
		// custom expression is copied into columnDefaultField so the combo shows the dialog's own
		// instance.
		pcfd = new ReportEditCellDlg(this, sandbox,
				editedDefinition.getXCell(),
				formatPanel.getFormat(), 0,
				reportComponent, this, criteria);
		pcfd.show();
		if (pcfd.applied) {
			Field temp = editedDefinition.getXCell()
					.getField();
			if (temp.getFieldId() == -98) {
				columnDefaultField.copyFrom((ExpressionField) temp);
				temp = columnDefaultField;
			}
			columnCombo.setSelectedItem(temp);
			columnCombo.repaint();
		}
	}

	public void onRowChanged(ActionEvent e) {
		Field row = (Field) rowCombo.getSelectedItem();

		if (row != null && row.getFieldId() == -98) {
			ExpressionField operator = (ExpressionField) row;
			String expText = operator.getExpressionText((FieldSandbox) sandbox);
			if (expText.length() == 0) {
				ExpressionEditDialog pedd = new ExpressionEditDialog(sandbox,
						fieldListProvider, operator, false, true, null);
				pedd.show();
				if (!pedd.isConfirmed()) {
					rowCombo.setSelectedItem(((Cell) editedDefinition
							.getYCell()).field);
					return;
				}
			}
		}

		setRowField(row);
	}

	public void setRowField(Field f) {
		// Also enables the picklist mode only for fields with a value iterator. With no such
		// iterator, the mode is reset to the first option.
		editedDefinition.getYCell().replaceField(f);

		if (f != null && f.getValueIterator() != null) {
			picklistModeCombo.setEnabled(true);
		} else {
			picklistModeCombo.setEnabled(false);
			picklistModeCombo.setSelectedIndex(0);
		}
	}

	public void onEditRowCell(ActionEvent e) {
		ReportEditCellDlg pcfd;

		((Cell) editedDefinition.getYCell()).fieldId = loopOnId;

		// The Y cell's fieldId is set to loopOnId just before this call. Unlike the column dialog,
		// this one gets no criteria.
		pcfd = new ReportEditCellDlg(this, sandbox,
				editedDefinition.getYCell(),
				formatPanel.getFormat(), 0,
				reportComponent, this);
		pcfd.show();
		if (pcfd.applied) {
			Field temp = editedDefinition.getYCell().getField();
			if (temp.getFieldId() == -98) {
				rowDefaultField.copyFrom((ExpressionField) temp);
				temp = rowDefaultField;
			}
			rowCombo.setSelectedItem(temp);
			rowCombo.repaint();
		}
	}

	public void onEditCorner(ActionEvent e) {
		// Creates an empty text corner cell if needed, and forces its fieldId to 0 before editing.
		if (editedDefinition.sortCell == null) {
			editedDefinition.sortCell = new Cell(Cell
					.createTextField(sandbox, ""), -1);
		}
		((Cell) editedDefinition.sortCell).fieldId = 0;

		ReportEditCellDlg pcfd;

		pcfd = new ReportEditCellDlg(this, sandbox,
				editedDefinition.sortCell, formatPanel.getFormat(),
				reportComponent, this);
		pcfd.show();
		// setSelected fires no action event, so the check's own listener does not run. The edit
		// button must already be enabled for this handler to be reached.
		if (pcfd.applied) {
			if (!overrideCornerCheck.isSelected()) {
				overrideCornerCheck.setSelected(true);
			}
		}
	}

	public void onLoopOnChanged(ActionEvent e) {
		refreshFromLoopOn();
	}

	public void refreshFromLoopOn() {

		// The steps must run in this order. Resolve the provider, reset the filter controls,
		// rebuild the default expression fields for the provider's data, reload both field models,
		// clear fields and styles when the id changed, and then enable and fill the filter
		// controls.
		FieldListProvider.LoopOn selectedItem = (FieldListProvider.LoopOn) loopOnCombo
				.getSelectedItem();

		// Compared at the end, so styles are cleared only on a real change of provider id, not on
		// the initial refreshes from getFieldData and buildLayout.
		int oldLoopOnId = loopOnId;

		if (selectedItem == null) {
			fieldListProvider = null;
			loopOnId = 0;
		} else {
			fieldListProvider = masterReport.fieldListFor(sandbox,
					selectedItem.providerId);
			loopOnId = selectedItem.providerId;
		}

		// reset selections
		selectionIndex = 0;
		// Every refresh throws away the filter, formula and level text, even when the id did not
		// change. buildLayout therefore restores the stored values after its call.
		filterComboIndex = 0;
		filterCombo.setSelectedIndex(-1);
		formulaCheck.setSelected(false);
		filterCheck.setSelected(false);
		formulaText = "";
		formulaArea.setText(formulaText);
		columnFormula = null;
		startLevelField.setText("");
		endLevelField.setText("");
		// Keeps the time controls' enabled state in line with the check.
		setTimeFieldsEnabled(timeDistrCheck.isSelected());

		// The default expression fields are rebuilt only when the provider's data-provider id
		// differs from theirs. Switching between two loop-ons with the same data keeps any custom
		// expression text.
		if (columnDefaultField == null
				|| columnDefaultField.getProviderId() != fieldListProvider
						.getFieldDataProviderId()) {
			columnDefaultField = new ExpressionField(sandbox,
					fieldListProvider.getFieldDataProviderId(),
					-98, 2,
					FieldDataOperator.getDefault());
			columnDefaultField
					.setDefaultText(ExpressionField.defaultFormulaName());
		}

		if (rowDefaultField == null
				|| rowDefaultField.getProviderId() != fieldListProvider
						.getFieldDataProviderId()) {
			rowDefaultField = new ExpressionField(sandbox,
					fieldListProvider.getFieldDataProviderId(),
					-98, 2,
					FieldDataOperator.getDefault());
			rowDefaultField
					.setDefaultText(ExpressionField.defaultFormulaName());
		}

		// The first run creates the models and installs them in the combos. Later runs reload them
		// in place. The row list has no criteria, and rowDefaultField is inserted at index 0 each
		// time so a custom row expression is always offered.
		if (columnModel == null) {
			columnModel = new FieldListModel(fieldListProvider, criteria);
			columnCombo.setModel(columnModel);

			// row model starts with no criteria so that it can have a custom
			// field
			rowModel = new FieldListModel(fieldListProvider, null);
			rowModel.insertField(0, rowDefaultField);
			rowCombo.setModel(rowModel);
		} else {
			columnModel.reload((Object) fieldListProvider, criteria);
			rowModel.reload((Object) fieldListProvider, (Criteria) null);
			rowModel.insertField(0, rowDefaultField);
		}

		if (oldLoopOnId != loopOnId) {
			setColumnField((Field) null);
			setRowField((Field) null);

			// Now make the grid forget everything it knows
			// and put back a default style
			editedDefinition.styles.clear();
			// Leaves exactly one default style at index 0, so the grid never shows an empty style
			// list after a switch.
			editedDefinition.insertStyle(sandbox, 0);
			editedDefinition.rowCell = null;
			editedDefinition.columnCell = null;
			editedDefinition.totalCell = null;
			// Clears the grid selection and both combo selections so that nothing from the old
			// provider stays selected.
			grid.select(-1, -1, -1, -1);
			columnCombo.setSelectedIndex(-1);
			rowCombo.setSelectedIndex(-1);
		}

		if (fieldListProvider == null) { // disable pertinent elements
			setFilterControlsEnabled(false);
			setHierarchyEnabled(false);
		} else { // enable pertinent elements

			// refresh the filter combo box
			grid.loadFilterChoices();

			// Rebuilds the grid's filter and form editors for the new provider. Hierarchy controls
			// are enabled only where the provider's data supports hierarchy.
			setHierarchyEnabled(DefaultFieldListProvider
					.supportsHierarchy(fieldListProvider.getFieldDataProviderId()));

			// enable filter/expression panel elements
			setFilterControlsEnabled(true);
			filterCombo.setSelectedIndex(-1);

			// check for iterators
			ExtIterator ii = fieldListProvider
					.getFieldIterator(4);
			// Iterator type 4 gives the provider's picklist fields, which are the same source
			// CCGrid uses for its filter choices. With none, the picklist filter controls are
			// disabled.
			ii.reset();

			if (ii == null || !ii.hasNext()) { // if no picklists...
				filterCombo.setEnabled(false);
				filterCheck.setEnabled(false);
			} else { // load it up with picklist objects
				filterCombo.setEnabled(true);
				filterCombo.setModel(new IteratorListModel(ii));
				filterCheck.setEnabled(true);
			}

			// create a token ExpressionField, needed to populate the
			// expression dialog when the there is a custom expression
			columnFormula = new ExpressionField(sandbox,
					fieldListProvider.getFieldDataProviderId(),
					-1,
					2, FieldDataOperator.getDefault());

			// pack resizes the dialog to the new content. Then, if the current size is smaller
			// than the preferred size in either dimension, the whole preferred size is applied.
			pack();

			Dimension size = getSize();
			Dimension preferred = getPreferredSize();
			boolean needResize = false;

			if ((size.getHeight() < preferred.getHeight())) {
				size.height = preferred.height;
				needResize = true;
			}

			if ((size.getWidth() < preferred.getWidth())) {
				size.width = preferred.width;
				needResize = true;
			}
			if (needResize) {
				setSize(getPreferredSize());
			}
		}
	}

	// ===== ActionProvider interface ======
	@Override
	public void insertRowBefore(ActionEvent e) {
		// Inserts a new style at the first selected row, or at row 0 when nothing is selected. The
		// rows from there on move down by one.
		int[] selected = grid.getSelectedRows(false);
		int whereToInsert = 0;
		if (selected.length > 0) {
			whereToInsert = selected[0];
		}
		editedDefinition.insertStyle(sandbox, whereToInsert);
		grid.repaint();
	}

	/**
	 * Each selected row moves up one place, except rows already packed against the top. For
	 * example, [0,1,3] becomes [0,1,2], and [2,3] becomes [1,2]. This relies on the selected
	 * indices being in ascending order, so a moved row never passes over another selected one.
	 */
	@Override
	public void moveRowUp(ActionEvent e) {
		int[] selected = grid.getSelectedRows(false);
		int expected = 0;
		for (int i = 0; i < selected.length; ++i) {
			if (selected[i] != expected) {
				editedDefinition.moveUp(selected[i]);
				selected[i]--;
			} else {
				++expected;
			}
		}
		grid.setSelectedRows(selected);
		grid.repaint();
	}

	/**
	 * Mirror of moveRowUp, walking from the bottom. With 5 styles, [3,4] stays where it is, and
	 * [2,4] becomes [3,4] because row 4 is already at the end.
	 */
	@Override
	public void moveRowDown(ActionEvent e) {
		int[] selected = grid.getSelectedRows(false);
		int expected = editedDefinition.styles.size() - 1;
		for (int i = selected.length - 1; i >= 0; --i) {
			if (selected[i] != expected) {
				editedDefinition.moveDown(selected[i]);
				selected[i]++;
			} else {
				--expected;
			}
		}
		grid.setSelectedRows(selected);
		grid.repaint();
	}

	/**
	 * Removes rows from the highest index down so the lower indices stay valid. Afterwards the row
	 * now at the first deleted index is selected if it exists. For example, deleting [1,3] from 5
	 * rows leaves 3 and selects row 1.
	 */
	@Override
	public void deleteRow(ActionEvent e) {
		int[] selected = grid.getSelectedRows(false);
		if (selected != null && selected.length > 0) {
			for (int i = selected.length - 1; i >= 0; --i) {
				editedDefinition.removeStyle(selected[i]);
			}
			if (selected[0] < grid.getNumRows()) {
				selected = new int[] { selected[0] };
				grid.setSelectedRows(selected);
			}
			grid.repaint();
		}
	}

	public void buildTimePanel() {

		// Builds the time span controls first and then loads the stored span values. The check
		// decides whether the controls are enabled.
		timePanel.setLayout(new ExtGridBagLayout());

		timeDistrCheck.setBundleText(bundle, "timeDistrCheckBox_Text");
		timeDistrCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onTimeDistrToggled(e);
			}
		});

		calendarLabel.setBundleText(bundle, "calendarLabel_Text");
		calendarCombo.setName("cbCalendar");
		calendarLabel.setLabelFor(calendarCombo);

		finishLabel.setBundleText(bundle, "finishLabel_Text");
		finishField.setName("tfFinish");
		finishLabel.setLabelFor(finishField);

		startLabel.setBundleText(bundle, "startLabel_Text");
		startField.setName("tfStart");
		startLabel.setLabelFor(startField);

		// both calendar buttons share the same icon and margins
		ImageIcon icon = ImageUtil.loadIcon("calendar.png");

		// Both calendar buttons share one icon and have zero margins.
		startCalButton.setIcon(icon);
		startCalButton.setMargin(new Insets(0, 0, 0, 0));
		startCalButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onStartCalendar(e);
			}
		});
		startCalButton.setNameFromBundle(bundle, "bStartCal");

		finishCalButton.setIcon(icon);
		finishCalButton.setMargin(new Insets(0, 0, 0, 0));
		finishCalButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFinishCalendar(e);
			}
		});
		finishCalButton.setNameFromBundle(bundle, "bFinishCal");

		Insets insets = new Insets(2, 1, 2, 1);

		startFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		startFormulaButton.setMargin(insets);
		startFormulaButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onStartFormula(e);
			}
		});
		startFormulaButton.setNameFromBundle(bundle, "bStartCalFormula");

		finishFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		finishFormulaButton.setMargin(insets);
		finishFormulaButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFinishFormula(e);
			}
		});
		finishFormulaButton.setNameFromBundle(bundle, "bFinishCalFormula");

		timePanel.add(timeDistrCheck, new GridBagConstraints(0, 4, 5, 1, 1.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 10, 5, 5), 0, 0));
		timePanel.add(startLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3,
						20, 3, 5), 0, 0));
		timePanel.add(startField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(3, 1, 3, 5), 5, 0));
		timePanel.add(startCalButton, new GridBagConstraints(2, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		timePanel.add(startFormulaButton, new GridBagConstraints(3, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 10), 0, 0));

		timePanel.add(finishLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3,
						20, 3, 5), 0, 0));
		timePanel.add(finishCalButton, new GridBagConstraints(2, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		timePanel.add(finishFormulaButton, new GridBagConstraints(3, 6, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 10), 0, 0));
		timePanel.add(finishField, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(3, 1, 3, 5), 5, 0));

		timePanel.add(calendarLabel, new GridBagConstraints(0, 7, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(3, 20, 3, 5), 0, 0));
		timePanel.add(calendarCombo, new GridBagConstraints(1, 7, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 1, 5, 0), 5, 0));

		timePanel.add(timeFiller, new GridBagConstraints(3, 12, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		timePanel.add(timeSpacer, new GridBagConstraints(0, 4, 4, 8, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0,
						0, 0, 0), 0, 0));

		// Put the initial values into the time panel

		timeDistrCheck.setSelected(originalDefinition.spanEnabled);
		// Controls are enabled from the stored flag before the values are filled in. Disabled
		// fields still show their values.
		setTimeFieldsEnabled(originalDefinition.spanEnabled);

		// Index 0 of the calendar model is the "no override" text. Every index above 0 is a work
		// schedule, which is why the calendar buttons and apply test getSelectedIndex() > 0.
		if (sandbox != null) {
			DefaultComboBoxModel model = new DefaultComboBoxModel();
			model.addElement(bundle.getString("NoCalendarOverride"));
			for (Object cal : sandbox.getWorkSchedules()) {
				model.addElement(cal);
			}
			calendarCombo.setModel(model);
			calendarCombo.setSelectedIndex(0);
		}

		// Positive stored offsets are shown as formatted dates and kept in the millisecond fields.
		// A stored formula, handled below, replaces the text that was set here.
		if (originalDefinition.spanStartOffset > 0) {
			startField.setText(FieldDateData.formatDate(sandbox.getDateFormat(),
					originalDefinition.spanStartOffset));
			startDateMillis = originalDefinition.spanStartOffset;
		}
		if (originalDefinition.spanEndOffset > 0) {
			finishField.setText(FieldDateData.formatDate(sandbox.getDateFormat(),
					originalDefinition.spanEndOffset));
			endDateMillis = originalDefinition.spanEndOffset;
		}
		// Formulas are parsed against the sandbox's default field list, and their text is what the
		// start or finish field shows.
		if (originalDefinition.startSpanFormula != null) {
			startDateFormula = new ExpressionField(sandbox,
					0, -1,
					2, FieldDataOperator.getDefault());
			startDateFormula
					.setDefaultText(bundle.getString("startDateFormulaName"));
			startDateFormula.tryParse(sandbox, sandbox.getDefaultFieldListProvider(),
					originalDefinition.startSpanFormula
							.getExpressionText((FieldSandbox) sandbox));
			startField.setText(originalDefinition.startSpanFormula
					.getExpressionText((FieldSandbox) sandbox));
		}
		if (originalDefinition.endSpanFormula != null) {
			endDateFormula = new ExpressionField(sandbox,
					0, -1,
					2, FieldDataOperator.getDefault());
			endDateFormula
					.setDefaultText(bundle.getString("endDateFormulaName"));
			endDateFormula.tryParse(sandbox, sandbox.getDefaultFieldListProvider(),
					originalDefinition.endSpanFormula
							.getExpressionText((FieldSandbox) sandbox));
			finishField.setText(originalDefinition.endSpanFormula
					.getExpressionText((FieldSandbox) sandbox));
		}

		if (originalDefinition.schedule != null) {
			calendarCombo.setSelectedItem(originalDefinition.schedule);
		}
		// When the stored schedule is not in the list, or there is none, the combo falls back to
		// "no override".
		if (calendarCombo.getSelectedIndex() < 0) {
			calendarCombo.setSelectedIndex(0);
		}

	}

	public void onTimeDistrToggled(ActionEvent e) {
		// Turning the span on fills empty fields with the bundle's placeholder texts. Fields that
		// already have text keep it.
		if (timeDistrCheck.isSelected()) {
			if (startField.getText().length() == 0) {
				startField.setText(bundle.getString("startTextField_Text"));
			}
			if (finishField.getText().length() == 0) {
				finishField.setText(bundle.getString("finishTextField_Text"));
			}
		}
		setTimeFieldsEnabled(timeDistrCheck.isSelected());
	}

	/**
	 * User wants to pick a date for us off the calendar.
	 */
	public void onStartCalendar(ActionEvent e) {
		// Uses the schedule from the combo when one is picked, and otherwise the sandbox's default
		// schedule. The dialog is seeded from the field's current text. A returned date sets both
		// the text and startDateMillis, and a null date changes nothing.
		WorkSchedule wc = null;
		if (calendarCombo.getSelectedIndex() > 0) {
			wc = (WorkSchedule) calendarCombo.getSelectedItem();
		} else {
			wc = sandbox.getDefaultWorkSchedule();
		}
		CalendarDialog pcd = CalendarDialog.showFromText(this, sandbox, wc,
				startField.getText());
		pcd.show();
		String selectedDate = pcd.getFormattedDate();
		if (selectedDate != null) {
			startDateMillis = pcd.getFieldData();
			startField.setText(selectedDate);
		}
	}

	/**
	 * User wants to enter a formula date for us.
	 */
	public void onStartFormula(ActionEvent e) {
		// needClear records whether this call created the formula. A cancelled edit then discards
		// only a formula created here. The field text is parsed into the formula unless it is the
		// bundle's start default text. Confirming shows the formula text and sets startDateMillis
		// to -1.
		boolean needClear = false;
		if (startDateFormula == null) {
			startDateFormula = new ExpressionField(sandbox,
					0, -1,
					2, FieldDataOperator.getDefault());
			startDateFormula
					.setDefaultText(bundle.getString("startDateFormulaName"));
			needClear = true;
		}
		if (!startField.getText().equals(
				bundle.getString("startDateDefault"))) {
			startDateFormula.tryParse(sandbox, sandbox
					.getDefaultFieldListProvider(), startField.getText());
		}
		ExpressionEditDialog pedd = new ExpressionEditDialog(sandbox, sandbox
				.getDefaultFieldListProvider(), startDateFormula, false, true,
				new FieldDateData());
		pedd.show();
		if (pedd.isConfirmed()) {
			startField.setText(startDateFormula
					.getExpressionText((FieldSandbox) sandbox));
			startDateMillis = -1;
		} else if (needClear)
			startDateFormula = null;
	}

	/**
	 * User wants to pick a date for us off the calendar.
	 */
	public void onFinishCalendar(ActionEvent e) {
		// Same as onStartCalendar, for the finish field and endDateMillis.
		WorkSchedule wc = null;
		if (calendarCombo.getSelectedIndex() > 0) {
			wc = (WorkSchedule) calendarCombo.getSelectedItem();
		} else {
			wc = sandbox.getDefaultWorkSchedule();
		}

		CalendarDialog pcd = CalendarDialog.showFromText(this, sandbox, wc,
				finishField.getText());
		pcd.show();
		String selectedDate = pcd.getFormattedDate();
		if (selectedDate != null) {
			endDateMillis = pcd.getFieldData();
			finishField.setText(selectedDate);
		}
	}

	/**
	 * User wants to enter a formula date for us.
	 */
	public void onFinishFormula(ActionEvent e) {
		// Same as onStartFormula, for the finish field, endDateFormula and the finish default
		// text.
		boolean needClear = false;
		if (endDateFormula == null) {
			endDateFormula = new ExpressionField(sandbox,
					0, -1,
					2, FieldDataOperator.getDefault());
			endDateFormula
					.setDefaultText(bundle.getString("endDateFormulaName"));
			needClear = true;
		}
		if (!finishField.getText().equals(
				bundle.getString("finishDateDefault"))) {
			endDateFormula.tryParse(sandbox, sandbox
					.getDefaultFieldListProvider(), finishField.getText());
		}
		ExpressionEditDialog pedd = new ExpressionEditDialog(sandbox, sandbox
				.getDefaultFieldListProvider(), endDateFormula, false, true,
				new FieldDateData());
		pedd.show();
		if (pedd.isConfirmed()) {
			finishField.setText(endDateFormula
					.getExpressionText((FieldSandbox) sandbox));
			endDateMillis = -1;
		} else if (needClear)
			endDateFormula = null;
	}

	public void setTimeFieldsEnabled(boolean b) {
		// timeDistrCheck itself stays enabled so the span can always be turned back on.
		startField.setEnabled(b);
		startCalButton.setEnabled(b);
		startFormulaButton.setEnabled(b);
		finishField.setEnabled(b);
		finishCalButton.setEnabled(b);
		finishFormulaButton.setEnabled(b);
		calendarCombo.setEnabled(b);
	}

	/**
	 * Set by each apply and read by onOk to decide whether to close.
	 */
	public boolean hasErrors = false;

	/**
	 * Applies changes to the original definition.
	 */
	@Override
	public void apply(ActionEvent ae) {

		// Both fields are checked before the undo step starts, so a missing column or row value
		// returns with nothing recorded. Later failures still apply every change, and then
		// undoUndo rolls the whole step back.
		hasErrors = false;

		if (editedDefinition.getXCell().getField() == null) {
			MessageDialog.showNotice(bundle,
					"You_must_select_a_Column_Value");
			hasErrors = true;
			return;
		}

		if (editedDefinition.getYCell().getField() == null) {
			MessageDialog
					.showNotice(bundle, "You_must_select_a_Row_Value");
			hasErrors = true;
			return;
		}

		Field temp = editedDefinition.getXCell()
				.getField();
		// A custom expression from a cell dialog is copied into the dialog's default field and
		// stored back. This way the working copy and the combo hold the same instance.
		if (temp.getFieldId() == -98
				&& temp != columnDefaultField) {
			columnDefaultField.copyFrom((ExpressionField) temp);
			temp = columnDefaultField;
			setColumnField(temp);
		}
		if (temp != columnCombo.getSelectedItem()) {
			columnCombo.setSelectedItem(temp);
			columnCombo.repaint();
		}

		temp = editedDefinition.getYCell().getField();
		if (temp.getFieldId() == -98
				&& temp != rowDefaultField) {
			rowDefaultField.copyFrom((ExpressionField) temp);
			temp = rowDefaultField;
			setRowField(temp);
		}
		if (temp != rowCombo.getSelectedItem()) {
			rowCombo.setSelectedItem(temp);
			rowCombo.repaint();
		}

		ExtUndoManager um = reportComponent.getReport().getUndoManager();

		// startUndo must come before any change to originalDefinition. recordUndo captures the old
		// state, and endUndo at the end always closes the step.
		um.startUndo("Edit_Matrix_Block");
		originalDefinition.recordUndo();
		// First copy fields from the editedDefinition.
		editedDefinition.count = 0;
		// count is reset and mode is taken from the picklist combo before copyFrom, so both reach
		// the original through the copy.
		editedDefinition.mode = picklistModeCombo.getSelectedIndex();
		originalDefinition.copyFrom(editedDefinition);

		// Next set parameters that are directly settable by this dialog.
		originalDefinition.titleText = null;
		// These parts are not edited by this dialog and are cleared in the original. The styles
		// come across in copyFrom.
		originalDefinition.rowCell = null;
		originalDefinition.subtitleText = null;
		originalDefinition.columnCell = null;
		originalDefinition.showLabels = false;
		originalDefinition.totalCell = null;
		originalDefinition.filterCell = null;
		// note: styles and columns are set by the grid!

		// Next thing is the format to use. This comes entirely
		// from the Format panel.
		originalDefinition.format = formatPanel.getFormat();

		// Next thing is the iterator source combo. We have already
		// populated the fields in fieldListProvider, so all we need to do now
		// is properly set up the classType to reflect the change.
		FieldListProvider.LoopOn selectedItem = (FieldListProvider.LoopOn) loopOnCombo
				.getSelectedItem();

		// A cleared hierarchy check stores level 0, whatever mode the combo shows.
		if (hierarchyFilterCheck.isSelected()) {
			originalDefinition.setLevel(hierarchyModeCombo.getSelectedIndex());
		} else {
			originalDefinition.setLevel(0);
		}

		// With no loop-on selected, the original gets loop type -1 and view definition id 0.
		if (selectedItem != null) {
			originalDefinition.loopType = selectedItem.loopType;
			originalDefinition.setViewDefinitionId(selectedItem.providerId);
		} else {
			originalDefinition.loopType = -1;
			originalDefinition.setViewDefinitionId(0);
		}

		// Read the level range
		if (originalDefinition.levelThree) {
			// Runs only when levelThree is set. Any unreadable number resets the range to 0 to 99
			// and flags an error. For example, start "2" with an empty end throws on the end
			// field.
			try {
				originalDefinition.minLevel = Integer
						.parseInt(startLevelField.getText());
				originalDefinition.maxLevel = Integer
						.parseInt(endLevelField.getText());
			} catch (Exception exc) {
				hasErrors = true;
				originalDefinition.minLevel = 0;
				originalDefinition.maxLevel = 99;
			}
		}

		// Set the filter field and the formula field
		if (filterCheck.isSelected()) {
			// A set check stores the combo's selection directly; this may be null when nothing is
			// picked.
			originalDefinition.filterField = (FilterField) filterCombo
					.getSelectedItem();
		} else {
			originalDefinition.filterField = null;
		}

		// The formula is kept only when the check is set and the area has text, so a cleared check
		// drops it even though columnFormula still exists.
		if (formulaCheck.isSelected() && formulaArea.getText().length() != 0) {
			originalDefinition.formulaField = columnFormula;
		} else {
			originalDefinition.formulaField = null;
		}

		// The corner cell object is shared from the working copy, not copied.
		if (overrideCornerCheck.isSelected()) {
			originalDefinition.sortCell = editedDefinition.sortCell;
		} else {
			originalDefinition.sortCell = null;
		}

		originalDefinition.spanEnabled = timeDistrCheck.isSelected();
		originalDefinition.clearTimeSpan = false;
		String tempString;
		if (originalDefinition.clearTimeSpan) {
			originalDefinition.spanStartOffset = -1;
			originalDefinition.spanEndOffset = -1;
			originalDefinition.timeScale = TimeScale.month;
			originalDefinition.schedule = null;
		}
		// Each non-empty span text that is not the bundle default is parsed as a formula, and a
		// failed parse flags an error. Empty or default text sets that offset to -1. The time
		// scale is always set to month.
		if (originalDefinition.spanEnabled) {
			tempString = startField.getText();
			if (tempString != null && tempString.length() != 0
					&& !tempString.equals(bundle.getString("startDateDefault"))) {
				if (startDateFormula == null) {
					startDateFormula = new ExpressionField(sandbox,
							0,
							-1,
							2, FieldDataOperator.getDefault());
					startDateFormula.setDefaultText(bundle
							.getString("startFormulaName"));
				}
				if (startDateFormula.tryParse(sandbox, sandbox
						.getDefaultFieldListProvider(), tempString)) {
					originalDefinition.startSpanFormula = startDateFormula;
				} else {
					hasErrors = true;
				}
				originalDefinition.startSpanFormula = startDateFormula;
			} else {
				originalDefinition.spanStartOffset = -1;
			}
			tempString = finishField.getText();
			if (tempString != null && tempString.length() != 0
					&& !tempString.equals(bundle.getString("finishDateDefault"))) {
				if (endDateFormula == null) {
					endDateFormula = new ExpressionField(sandbox,
							0,
							-1,
							2, FieldDataOperator.getDefault());
					endDateFormula.setDefaultText(bundle
							.getString("endFormulaName"));
				}
				if (endDateFormula.tryParse(sandbox, sandbox
						.getDefaultFieldListProvider(), tempString)) {
					originalDefinition.endSpanFormula = endDateFormula;
				} else {
					hasErrors = true;
				}
			} else {
				originalDefinition.spanEndOffset = -1;
			}

			if (calendarCombo.getSelectedIndex() > 0) {
				originalDefinition.schedule = (WorkSchedule) calendarCombo
						.getSelectedItem();
			} else {
				originalDefinition.schedule = null;
			}
			originalDefinition.timeScale = TimeScale.month;
			originalDefinition.timeScaleData = null;
		}

		// apply any others
		if (extendPanel != null) {
			if (!extendPanel.applyChanges()) {
				hasErrors = true;
			}
		}

		// On error, the whole undo step is rolled back and one notice is shown. Otherwise accepted
		// is set.
		if (hasErrors) {
			um.undoUndo();
			MessageDialog.showNotice(bundle, "BadInputMessage");
		} else {
			accepted = true;
			// A button's action command defaults to its text, so only the Apply button refreshes
			// the component here. OK goes on to dispose in onOk.
			if (ae.getActionCommand().equals(applyButton.getText())
					&& reportComponent != null) {
				// note: the accepted flag has been set above
				reportComponent.refresh();
			}
		}
		um.endUndo();
	}

	/**
	 * Called after the TabbedPane has changed the tab visible on screen.
	 */
	public void onTabChanged(ChangeEvent e) {
		// All tabs share one help page, so each tab change sets the same page again.
		updateDialogName();
	}

	/**
	 * Points the help system at this dialog's page.
	 */
	public void updateDialogName() {

		setHelpPage("dlgEditSwimlaneBlock");

	}

	/**
	 * Static accessors over the dialog's private state. The inner grid and the anonymous listeners
	 * reach the working copy, the sandbox, the provider and the grid through them.
	 */
	public static SwimlaneObject.SwimlaneDefinition getDefinition(SwimlaneObjectEditDlg dlg) {
		return dlg.editedDefinition;
	}

	public static Sandbox getSandbox(SwimlaneObjectEditDlg dlg) {
		return dlg.sandbox;
	}

	public static FieldListProvider getFieldListProvider(SwimlaneObjectEditDlg dlg) {
		return dlg.fieldListProvider;
	}

	public static CCGrid getGrid(SwimlaneObjectEditDlg dlg) {
		return dlg.grid;
	}

	public static GridColHeaderInfo[] getColumnHeaders() {
		return columnHeaders;
	}

	// ================
	// inner classes

	class CCGrid extends PopupMenuGrid implements GridDataModel {
		private static final long serialVersionUID = 1L;
		/**
		 * CCGrid is its own data model. Each row is one style of the working copy, with column 0
		 * as the filter condition and column 1 as the report. Rows are read live from
		 * editedDefinition, so toolbar edits appear on repaint. lastFilter and lastRow remember
		 * the custom filter last offered, and -2 means none.
		 */
		private FilterField lastFilter = null;
		private int lastRow = -2;
		/**
		 * The row the last cell editor was made for. The filter edit button reads it to find which
		 * style to change.
		 */
		private int currentRow;
		/**
		 * Slot 0 is rewritten by getCellEditor for each row. The slots after it hold the
		 * provider's picklist filters.
		 */
		private DefaultComboBoxModel filterModel;
		private GridCellLabelRenderer labelRenderer = new GridCellLabelRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public void setLabelValue(Object value) {
				// getCellValue returns a non-null value for both columns, so toString always has
				// an object here.
				setText(value.toString());
			}
		};

		public GridCellRenderer valueRenderer = new GridCellWithButtonRenderer(
				new GridCellComboBoxRenderer(labelRenderer));
		private GridCellWithButtonEditor valueEditor;
		public GridCellRenderer comboRenderer = new GridCellComboBoxRenderer();
		private GridCellComboBoxEditor comboEditor;

		/**
		 * Create the style grid.
		 */
		public CCGrid() {
			// The filter and form editors are built in the constructor, so the dialog's
			// fieldListProvider must be set before the grid is created.
			super(null, null, null, false, true);

			setDataModel((GridDataModel) this);
			setSelectionMode(2);

			loadFilterChoices();
		}

		/**
		 * Rebuilds the filter model, the filter editor and the form editor for the current
		 * provider. It runs at construction and on every refresh that has a provider. The null at
		 * index 0 only reserves the slot that getCellEditor replaces.
		 */
		public void loadFilterChoices() {
			filterModel = new DefaultComboBoxModel();
			filterModel.addElement(null);

			ExtIterator reportIterator = getFieldListProvider(SwimlaneObjectEditDlg.this)
					.getFieldIterator(4);
			reportIterator.reset(); // this is mandatory!
			while (reportIterator.hasNext()) {
				filterModel.addElement(reportIterator.next());
			}

			// initialize the editors
			valueEditor = new GridCellWithButtonEditor(
					new GridCellComboBoxEditor(filterModel));

			// The button edits the current row's filter. A filter with a positive id comes from
			// the picklist and is edited as a clone. If that clone is confirmed, it replaces slot
			// 0 and is stored on the row. A filter with a negative id is edited in place.
			valueEditor.getButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Field currentField = getDefinition(SwimlaneObjectEditDlg.this)
							.getFilterField(getCurrentRow(CCGrid.this));

					// trying to edit a filter
					if (currentField != null) {
						FilterField field = (FilterField) currentField;
						if (currentField.getFieldId() > 0) {
							field = (FilterField) currentField.clone();
						}

						FilterEditDialog fed = new FilterEditDialog(
								getSandbox(SwimlaneObjectEditDlg.this), masterReport
										.fieldListFor(getSandbox(SwimlaneObjectEditDlg.this), field
												.getProviderId()), field);
						fed.show();

						// update the edited grid
						if (fed.getFieldData() && field != currentField) {
							getFilterModel(CCGrid.this).removeElementAt(0);
							getFilterModel(CCGrid.this).insertElementAt(
									field, 0);
							getDefinition(SwimlaneObjectEditDlg.this)
									.setFilterField(
											getCurrentRow(CCGrid.this), field);
						}

						// refresh the grid
						getGrid(SwimlaneObjectEditDlg.this).refreshGrid();
					}
				}
			});

			// Offers the forms of each template whose category matches the provider's
			// data-provider id, loading the template first. When there are none, a single
			// placeholder text is offered so the combo is never empty.
			DefaultComboBoxModel model = new DefaultComboBoxModel();

			for (TemplateSetup.TemplateEditInfo info : (Iterable<TemplateSetup.TemplateEditInfo>) getSandbox(
					SwimlaneObjectEditDlg.this).getTemplateEditInfos()) {
				if (info.getCategoryId() == getFieldListProvider(SwimlaneObjectEditDlg.this)
						.getFieldDataProviderId()) {
					info.ensureLoaded(getSandbox(SwimlaneObjectEditDlg.this)); // ensure
																		// templates
																		// are
																		// loaded
					Iterator k = info.getFormsIterator(); // get iterator of
															// MasterReport
					while (k.hasNext()) {
						model.addElement((MasterReport) k.next());
					}
				}
			}

			if (model.getSize() == 0) {
				model.addElement(bundle.getString("_No_forms_available_"));
			}

			comboEditor = new GridCellComboBoxEditor(model);
		}

		/**
		 * Returns the number of styles.
		 */
		@Override
		public int getNumRows() {
			// Row count follows the working copy's style list, which the toolbar actions change.
			return editedDefinition.styles.size();
		}

		/**
		 * Get the renderer for this cell.
		 */
		@Override
		public GridCellRenderer getCellRenderer(int row, int column,
				Object value) {
			// Column 1 uses the plain combo renderer. Every other column uses the combo with an
			// edit button.
			if (column == 1) {
				return comboRenderer;
			}
			return valueRenderer;
		}

		@Override
		public void configureRenderer(int item, int column,
				GridCellRendererInfo cellRendererInfo) {
			super.configureRenderer(item, column, cellRendererInfo);
		}

		/**
		 * Returns the row header value for the ith row.
		 */
		@Override
		public Object getRowHeaderValue(int item) {
			return "";
		}

		/**
		 * Returns the number of columns.
		 */
		@Override
		public int getNumColumns() {
			return 2;
		}

		/**
		 * Returns the value for the ith column.
		 */
		@Override
		public Object getColumnHeaderValue(int column) {
			// Out-of-range columns give null for both the header text and the header help.
			return (column >= 0 && column < getNumColumns()) ? getColumnHeaders()[column].text
					: null;
		}

		/**
		 * Returns help information for the ith column.
		 */
		@Override
		public HelpInfo getColumnHeaderHelpInfo(int column) {
			return (column >= 0 && column < getNumColumns()) ? new HelpInfo(
					getColumnHeaders()[column]) : null;
		}

		/**
		 * Column 0 shows the filter's name, or else an expression's text, or else "?". A row with
		 * no filter shows the default text. Column 1 shows the report's name or the empty text.
		 * Other columns show an empty string.
		 */
		@Override
		public Object getCellValue(int item, int column) {
			switch (column) {
			case 0:
				Field filterField = getDefinition(SwimlaneObjectEditDlg.this)
						.getFilterField(item);
				if (filterField != null) {
					if (filterField.getName() != null
							&& filterField.getName().length() > 0) {
						return filterField.getName();
					}
					if (filterField instanceof ExpressionField) {
						ExpressionField ef = (ExpressionField) filterField;
						return ef.getExpressionText((FieldSandbox) getSandbox(SwimlaneObjectEditDlg.this));
					}
					return "?"; // Uncategorized field type
				}
				return bundle.getString("_Default_");
			case 1:
				MasterReport report = getDefinition(SwimlaneObjectEditDlg.this)
						.getReport(item);
				return report != null ? report.getName()
						: (Object) bundle.getString("_Empty_");
			}

			// Unknown column
			return "";
		} // end method getCellValue

		/**
		 * Null values are ignored. Every path returns false, and the new value is stored directly
		 * in the working copy.
		 */
		@Override
		public boolean setCellValue(Object value, int item, int column) {
			if (value == null) {
				return false;
			}

			switch (column) {
			case 0:
				// A value that is not a FilterField, such as the custom text in slot 0, starts a
				// new filter with id -1 and opens the filter editor. Cancelling returns without
				// changing the row.
				if (value instanceof FilterField == false) {
					FilterField field = new FilterField(getSandbox(SwimlaneObjectEditDlg.this),
							getFieldListProvider(SwimlaneObjectEditDlg.this).getFieldDataProviderId(),
							-1, 4,
							null);
					if (field != null) {
						FilterEditDialog filterEditor = new FilterEditDialog(
								getSandbox(SwimlaneObjectEditDlg.this),
								getFieldListProvider(SwimlaneObjectEditDlg.this), field);
						filterEditor.show();
						if (filterEditor.getFieldData()) {
							value = field;
						} else {
							return false;
						}
					}
				}
				getDefinition(SwimlaneObjectEditDlg.this).setFilterField(item, value);
				break;
			case 1:
				getDefinition(SwimlaneObjectEditDlg.this).setReport(item,
						value);
			}
			return false;
		} // end method setCellValue

		/**
		 * Returns whether the cell is editable.
		 */
		@Override
		public boolean isCellEditable(int item, int column) {
			// For example, with 3 styles, rows 0 and 1 can edit their filter, while row 2 can edit
			// only its report.
			switch (column) {
			case 0: // the last filter cell is not editable
				return (item != getNumRows() - 1);
			case 1:
				return true;
			}

			return false;
		}

		/**
		 * Returns the cell editor.
		 */
		@Override
		public GridCellEditor getCellEditor(int item, int column, Object value) {
			// Rewrites slot 0 before returning the filter editor. A row with a custom filter
			// (negative id) puts that filter there and remembers it. Returning to that same row
			// restores the remembered filter. Any other row gets the custom text and the memory is
			// cleared. The row's own filter is then selected.
			currentRow = item;
			if (column == 0) {
				FilterField field = getDefinition(SwimlaneObjectEditDlg.this)
						.getFilterField(item);
				// update the combo box model
				if (filterModel.getSize() > 0) { // remove the first element if
													// there is one
					filterModel.removeElementAt(0);
				}
				if (field != null && field.getFieldId() < 0) {
					lastRow = item;
					lastFilter = field;
					filterModel.insertElementAt(field, 0);
				} else {
					if (item == lastRow && lastFilter != null) {
						filterModel.insertElementAt(lastFilter, 0);
					} else {
						lastFilter = null;
						filterModel.insertElementAt(bundle
								.getString("_Custom_"), 0);
					}
				}
				filterModel.setSelectedItem(field);
				return valueEditor;
			} else {
				return comboEditor;
			}
		}

		/**
		 * Adds nothing to the base editor setup.
		 */
		@Override
		public void configureEditor(int item, int column, EventObject anEvent,
				GridCellEditorInfo cellEditorInfo, Object value) {
			super.configureEditor(item, column, anEvent, cellEditorInfo, value);
		}

		/**
		 * Deletes the cell data.
		 */
		@Override
		public boolean clear(int item, int column) {

			// We silently ignore clear.
			return false;
		}

		/**
		 * Static accessors that let the anonymous button listener reach this grid's editor state.
		 */
		public static int getCurrentRow(CCGrid grid) {
			return grid.currentRow;
		}

		public static DefaultComboBoxModel getFilterModel(CCGrid grid) {
			return grid.filterModel;
		}
	} // end class CCGrid
} // end class SwimlaneObjectEditDlg

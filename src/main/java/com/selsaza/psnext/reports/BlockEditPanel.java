/*
 * Swing panel that edits one report block: its loop source, group-by, sort-by, filter, pass
 * formula, hierarchy options, value-list range formula and record limits. The constructor runs
 * initControls to fill the loop-on combo and the parallel loopProviders list, so combo index i
 * maps to list entry i. It then resolves the current provider, rebuilds the field models in
 * refreshFromProvider and copies the block's stored values in through updateControls, which must
 * come after the refresh. Check-box handlers save and restore combo indexes and level numbers, so
 * unticking and reticking brings the earlier choice back. applyToBlock writes every control back
 * into the block and returns false when a typed number or formula does not parse.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.dbinterface.ViewColumn;
import com.selsaza.psnext.fieldengine.AdHocFilterComboBox;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Master report block editor panel.
 */
public class BlockEditPanel extends JPanel {
	private static final long serialVersionUID = 1L;
    /**
     * Supplies label text, formula default texts and the localized "Unlimited" string that the
     * constructor displays and applyToBlock compares typed limits against.
     */
    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportEditBlockDlg");

	/**
	 * Reset at the start of each applyToBlock and set there whenever a record limit, level number
	 * or formula fails to parse.
	 */
	private boolean invalidInput = false;
	private Sandbox sandbox = null;

	/**
	 * The block under edit; it is cast to BasicBlock and PrimitiveBlock throughout to read and
	 * write its settings.
	 */
	private BasicBlock block = null;
	/**
	 * Kept parallel to the loop-on combo's model: entry i is the provider for combo item i, or
	 * null for loop type 103 entries. onLoopOnChanged looks providers up by the selected index, so
	 * every addElement on the combo model is paired with exactly one add here.
	 */
	private ArrayList loopProviders = new ArrayList();
	/**
	 * Field list provider of the selected loop, already passed through resolveProvider; while it
	 * is null, refreshFromProvider and the constructor disable the options.
	 */
	private FieldListProvider provider = null;

	// Formula field used for the block's pass formula
	private ExpressionField groupByFormula = null;

	// Formula field used for constructing range expression
	private ExpressionField rangeFormula = null;

	// Temporary storage for formula details
	private String formulaText = "";

	// various values that need to be saved while the underlying check box
	// is disabled
	private int groupBySavedIndex = 0;
	/**
	 * Holds the dated-values tick while group-by is unticked, so reticking group-by restores it.
	 */
	private boolean groupBySavedDated = false;
	private int sortBySavedIndex = 0;
	private int filterSavedIndex = 0;
	private boolean indentSaved = false;
	/**
	 * Becomes true only at the end of the constructor; convertToView checks it, so no conversion
	 * prompt can appear while the panel is still being filled.
	 */
	private boolean initialized = false;

	// Synthetic fields for the group by and sort by boxes
	private ExpressionField groupByField;
	/**
	 * Synthetic sort expression that refreshFromProvider puts at index 0 of the sort combo; it is
	 * rebuilt whenever its provider id differs from the current provider's.
	 */
	private ExpressionField sortByField;
	/**
	 * Built on the first provider that allows grouping; after that, refreshFromProvider only
	 * repoints these models with setSource, so the combos keep the same model objects.
	 */
	private FieldListModel groupByModel = null;
	private FieldListModel sortByModel = null;

	/**
	 * Alias for this panel, which is the container all main rows are added to.
	 */
	private JPanel mainPanel = (JPanel) this;
	private ExtJButton editFormulaButton = new ExtJButton();
	private ExtJButton rangeFormulaButton = new ExtJButton();
	private ExtJButton filterEditButton = new ExtJButton();
	private JScrollPane formulaScroll = new JScrollPane();
	private ExtJCheckBox formulaCheckBox = new ExtJCheckBox();
	private ExtJCheckBox implicitCheckBox = new ExtJCheckBox();
	private ExtJCheckBox filterCheckBox = new ExtJCheckBox();
	private ExtJCheckBox sortByCheckBox = new ExtJCheckBox();
	private ExtJCheckBox groupByCheckBox = new ExtJCheckBox();
	private ExtJLabel loopOnLabel = new ExtJLabel();
	private ExtJComboBox sortByCombo = new ExtJComboBox();
	private ExtJComboBox groupByCombo = new ExtJComboBox();
	private ExtJComboBox startRecordsCombo = new ExtJComboBox();
	private ExtJComboBox maxRecordsCombo = new ExtJComboBox();
	private ExtJCheckBox useDatedValuesCheckBox = new ExtJCheckBox();
	/**
	 * Filter chooser that fills itself from the provider in populateCombo and opens its own editor
	 * from editFilter.
	 */
	private AdHocFilterComboBox filterCombo = new AdHocFilterComboBox();
	private ExtJTextArea formulaArea = new ExtJTextArea();
	private ExtJTextArea rangeFormulaArea = new ExtJTextArea();
	private JScrollPane rangeFormulaScroll = new JScrollPane();
	private ExtJLabel rangeFormulaLabel = new ExtJLabel();
	private ExtJCheckBox ascendingCheckBox = new ExtJCheckBox();
	private ExtJTitledPanel hierarchyPanel = new ExtJTitledPanel();

	private ExtJRadioButton childrenOnlyRadio = new ExtJRadioButton();
	private ExtJRadioButton parentsOnlyRadio = new ExtJRadioButton();
	private ExtJRadioButton specificLevelsRadio = new ExtJRadioButton();
	private ExtJRadioButton filterNoneRadio = new ExtJRadioButton();
	private ExtJLabel maxRecordsLabel = new ExtJLabel();
	private ExtJLabel startRecordsLabel = new ExtJLabel();
	/**
	 * Replaced in initControls by a left-aligned FlowLayout panel that holds the max-records
	 * field, both record combos and the start label.
	 */
	private JPanel maxRecordsPanel = new JPanel();
	/**
	 * Used only when the root provider offers no matching fields; otherwise the constructor hides
	 * it and shows the two combos instead.
	 */
	private ExtJTextField maxRecordsField = new ExtJTextField();

	/**
	 * Level range held while the start and stop fields are disabled and blank;
	 * setLevelRangeEnabled writes it back into the fields and reads it from them.
	 */
	private int savedStartLevel;
	private int savedStopLevel;

	private ExtJLabel startLevelLabel = new ExtJLabel();
	private ExtJLabel stopLevelLabel = new ExtJLabel();
	private ExtJTextField startLevelField = new ExtJTextField();
	private ExtJTextField stopLevelField = new ExtJTextField();
	private ExtJCheckBox useIndentCheckBox = new ExtJCheckBox();
	private ExtJLabel filterLabel = new ExtJLabel();
	private ExtJButton groupByEditButton = new ExtJButton();
	private ExtJButton sortByEditButton = new ExtJButton();
	private JPanel loopPanel = new JPanel();
	private ExtJComboBox loopOnCombo = new ExtJComboBox();
	private ExtJLabel parentLoopLabel = new ExtJLabel();
	private JPanel levelsPanel = new JPanel();
	private JPanel dataOutputPanel = new JPanel();
	private ExtJLabel dataOutputLabel = new ExtJLabel();
	private ExtJRadioButton dataOutputAllRadio = new ExtJRadioButton();
	private ExtJRadioButton dataOutputLeafRadio = new ExtJRadioButton();
	private ExtJCheckBox showParentsCheckBox = new ExtJCheckBox();
	private ExtJButton createViewButton = new ExtJButton();
	private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
	private ExtGridBagLayout levelsLayout = new ExtGridBagLayout();
	private ExtGridBagLayout loopLayout = new ExtGridBagLayout();
	private ExtGridBagLayout hierarchyLayout = new ExtGridBagLayout();
	private ExtGridBagLayout dataOutputLayout = new ExtGridBagLayout();
	private MasterReport masterReport;

	/**
	 * With a master report, swaps the provider for the report's field list with the same provider
	 * id. In global mode (no report) the argument comes back unchanged.
	 */
	private FieldListProvider resolveProvider(FieldListProvider provider) {
		if (masterReport != null) {
			provider = masterReport.fieldListFor(sandbox, provider.getFieldDataProviderId());
		}
		return provider;
	}

	/**
	 * Criteria that limit which fields the group and sort models list; without a master report, no
	 * restriction is applied.
	 */
	private Criteria criteriaFor(int providerId) {
		if (masterReport != null) {
			return masterReport.getSetCriteria(providerId);
		}

		return FieldListModel.NO_CRITERIA;
	}
	/**
	 * Constructor
	 * 
	 * @param sandbox
	 *            the sandbox
	 * @param report
	 *            the master report, or null
	 * @param block
	 *            the block being edited
	 * @param globalFDPProviders
	 *            list of global field data providers
	 */
	public BlockEditPanel(Sandbox sandbox, MasterReport report,
			BasicBlock block, LinkedNodeList globalFDPProviders) {
		this.sandbox = sandbox;
		this.block = block;
		masterReport = report;
		try {
			// initControls must run first: it fills the loop combo and loopProviders and selects
			// the block's loop, and refreshFromProvider later reads that selection to choose the
			// loop type.
			initControls(globalFDPProviders);

			// Only loop levels below 34 resolve a provider here; any other level leaves provider
			// null, which sends construction down the disabled-controls branch below.
			if (block.getLoopLevel() < 34) {
				provider = resolveProvider(sandbox.getFieldListProvider(block
						.getLoopLevel()));
			}

			if (block != null) {
				// get the synthetic fields (if in use)
				Field field = block.getSortByField();
				if (field != null && (field.getFieldId() < 0)
						&& field instanceof ExpressionField) {
					sortByField = (ExpressionField) field;
				}

				field = block.getGroupByField();
				if (field != null && (field.getFieldId() < 0)
						&& field instanceof ExpressionField) {
					this.groupByField = (ExpressionField) field;
				}
			}

			// Resets the hierarchy and filter controls and builds the group and sort models before
			// any block value is selected in them.
			refreshFromProvider();

			// Lists the root provider's fields that pass FieldDataTypeCriteria(0), to offer
			// field-driven record limits; if none exist, the plain text field is used instead.
			FieldListModel fieldListModel = new FieldListModel(sandbox
					.getRootProvider(), new DefaultFieldListProvider.FieldDataTypeCriteria(
					0));
			
			if( fieldListModel.getSize() != 0 ) {
				// A blank first entry means "no field". applyToBlock parses it as text, and
				// because the blank parse failure is ignored, the limit stays unset.
				fieldListModel.insertItem(0, "");
				maxRecordsCombo.setModel(fieldListModel);
				maxRecordsCombo.setEditable(true);
				
				// A second model instance is built so the start combo keeps its own selected item,
				// separate from the max-records combo.
				fieldListModel = new FieldListModel(sandbox.getRootProvider(),
					new DefaultFieldListProvider.FieldDataTypeCriteria(0));
				
				fieldListModel.insertItem(0, "");
				startRecordsCombo.setModel(fieldListModel);
				if (block.startRecField != null) {
					startRecordsCombo.setSelectedItem(block.startRecField); 
				} else {
					startRecordsCombo.setSelectedIndex(0);
				}

				if (block.maxRecField != null) {
					maxRecordsCombo.setSelectedItem(block.maxRecField);
                    // Because this combo is editable, the field is put into its editor as well as
                    // selected, so the shown text matches the stored field.
                    maxRecordsCombo.getEditor().setItem(block.maxRecField);
					
				}
				else if (block.maxRecords <= 0) {
					// A count of zero or less shows as the localized "Unlimited": maxRecords -1
					// displays "Unlimited", while 25 displays "25".
					maxRecordsCombo.setSelectedItem(bundle.getString("Unlimited"));
				} else {
					maxRecordsCombo.setSelectedItem(Integer.toString(block.maxRecords));
				}
				
				maxRecordsField.setVisible(false);
				maxRecordsLabel.setLabelFor(maxRecordsCombo);
				startRecordsLabel.setLabelFor(startRecordsCombo);
			} else {
				maxRecordsCombo.setVisible(false);
				startRecordsCombo.setVisible(false);
				startRecordsLabel.setVisible(false);
				maxRecordsLabel.setLabelFor(maxRecordsField);
				if (block.maxRecords <= 0) {
					maxRecordsField.setText(bundle.getString("Unlimited"));
				} else {
					maxRecordsField.setText(Integer.toString(block
						.maxRecords));
				}
			}
			
			// With a provider, updateControls loads the block's own group, sort, filter and
			// formula values. Without one, everything stays disabled and the range-formula row is
			// hidden, because loop type -1 is not 106.
			if (provider != null) {
				updateControls();
			} else {
				setOptionsEnabled(false);
				disableHierarchy();
				updateRangeFormulaVisibility(-1);
				implicitCheckBox.setVisible(false);
			}
			
			// The hierarchy flags are copied after updateControls and refreshFromProvider,
			// replacing the default radio choices that refreshFromProvider set.
			useIndentCheckBox.setSelected(block.hierarchical);

			childrenOnlyRadio.setSelected(block.leavesOnly);

			parentsOnlyRadio.setSelected(block.lowestParents);

			specificLevelsRadio.setSelected(block.matchLevel);
			filterNoneRadio.setSelected(block.allLevels);

			dataOutputAllRadio.setSelected(block.dataOutputAll);
			dataOutputLeafRadio.setSelected(!block.dataOutputAll);

			showParentsCheckBox.setSelected(block.repeatParents);
			// Seeds the saved indent so that setHierarchyEnabled(true), just below or triggered
			// later by a group-by change, restores the block's indent choice.
			indentSaved = block.hierarchical;

			savedStartLevel = block.minLevel;
			savedStopLevel = block.maxLevel;
			if ( block.hierarchical) {
				setHierarchyEnabled(true);
			}
			
			initialized = true;
		} catch (Exception x) {
			ErrorProcessing.reportError(x, "Initialization of ReportEditBlockDlg failed");
		}
		// Runs even when initialization throws, because it sits outside the try.
		ExtUndoManager.decrementGuard();
	}

	
	/**
	 * Copies the block's stored settings into the controls for the current provider. Loop type 106
	 * disables every group, sort, filter and formula control. Types up to 1000 other than 103
	 * enable them and select the block's fields. Type 103 and types above 1000 allow only the
	 * filter and pass formula. The filter, formula, implicit box and range row are then loaded for
	 * every type.
	 */
	public void updateControls() {
		if (((BasicBlock) block).loopType == 106) {
			groupByCheckBox.setEnabled(false);
			sortByCheckBox.setEnabled(false);
			groupByCombo.setEnabled(false);
			groupByEditButton.setEnabled(false);
			useDatedValuesCheckBox.setEnabled(false);
			sortByCombo.setEnabled(false);
			sortByEditButton.setEnabled(false);
			filterCombo.setEnabled(false);
			ascendingCheckBox.setEnabled(false);
			formulaCheckBox.setEnabled(false);
			filterCheckBox.setEnabled(false);
			editFormulaButton.setEnabled(false);
			filterEditButton.setEnabled(false);
			disableHierarchy();
		} else if (((BasicBlock) block).loopType <= 1000
				&& ((BasicBlock) block).loopType != 103) {
			// The hierarchy state is decided from the group combo before setOptionsEnabled
			// switches the other options on.
			updateDatedOption();
			setOptionsEnabled(true);
			if (block.hasGroupField()) {
				groupByCombo.setSelectedItem(block.getGroupByField());
				// The box is ticked only when a selection resulted; if the block's field is not in
				// the list, the index stays -1 and the box stays clear.
				groupByCheckBox.setSelected(groupByCombo.getSelectedIndex() != -1);
				useDatedValuesCheckBox.setSelected(block.isUsingDatedValues());
				// These saved values let onGroupByToggled restore the block's choice after the
				// user unticks and reticks.
				groupBySavedIndex = groupByCombo.getSelectedIndex();
				groupBySavedDated = useDatedValuesCheckBox.isSelected();
			} else {
				// setOptionsEnabled has just enabled it, so it is turned off again when the block
				// has no group field.
				useDatedValuesCheckBox.setEnabled(false);
			}
			if (block.getSortByField() != null) {
                sortByCombo.setSelectedItem(block.getSortByField());
				sortByCheckBox.setSelected(sortByCombo.getSelectedIndex() != -1);
				sortBySavedIndex = sortByCombo.getSelectedIndex();
			}

			ascendingCheckBox.setSelected(((BasicBlock) block).ascending);
			useIndentCheckBox.setSelected(((BasicBlock) block).hierarchical);
		} else {
			groupByCheckBox.setEnabled(false);
			groupByCombo.setEnabled(false);
			groupByEditButton.setEnabled(false);
			useDatedValuesCheckBox.setEnabled(false);
			sortByCheckBox.setEnabled(false);
			sortByCombo.setEnabled(false);
			sortByEditButton.setEnabled(false);
			ascendingCheckBox.setEnabled(false);
			formulaCheckBox.setEnabled(true);
			filterCheckBox.setEnabled(true);
			filterCombo.setEnabled(true);
			editFormulaButton.setEnabled(true);
			filterEditButton.setEnabled(true);
			disableHierarchy();
		}

		// Passing the block's filter field lets the combo preselect it; the check box then follows
		// whether anything got selected.
		filterCombo.populateCombo(sandbox, block.getFilterField(), provider,
				false);
		filterCheckBox.setSelected(filterCombo.getSelectedIndex() != -1);
		filterSavedIndex = filterCombo.getSelectedIndex();

		// Copies the block's pass formula into groupByFormula, the fresh expression that
		// refreshFromProvider created for this provider, and shows its text.
		if (((PrimitiveBlock) block).formulaField != null) {
			this.groupByFormula.copyFrom(block.getExpressionField());
            formulaArea.setText(block.getExpressionField().getExpressionText((FieldSandbox)this.sandbox));
			formulaText = formulaArea.getText();
			formulaCheckBox.setSelected(formulaText.length() > 0);
		} else {
			formulaArea.setText("");
			formulaText = "";
			formulaCheckBox.setSelected(false);
		}

		// The implicit box appears only for loop level 1, and it is ticked when the block is
		// inactive; applyToBlock stores enabled as the inverse of the tick.
		implicitCheckBox.setVisible(block.getLoopLevel() == 1);
		implicitCheckBox.setSelected(!block.isActive());
		this.updateRangeFormulaVisibility(((BasicBlock) block).loopType);
	}

	/**
	 * Switches the hierarchy controls on when the group-by selection is a HierarchyMaskingField,
	 * or when nothing is selected and DefaultFieldListProvider flags the provider id; otherwise it
	 * switches them off.
	 */
	public void updateDatedOption() {
		Field field = (Field) groupByCombo.getSelectedItem();
		setHierarchyEnabled(field instanceof HierarchyMaskingField
				|| (field == null && provider != null && DefaultFieldListProvider
						.isFlagged(provider.getFieldDataProviderId())));
	}

	public void disableHierarchy() {
		setHierarchyEnabled(false);
	}

	/**
	 * Enabling restores indentSaved into the indent box, and the level filters follow it.
	 * Disabling saves the tick only while the box is still enabled, so a second disable cannot
	 * overwrite the saved value with the forced false.
	 */
	public void setHierarchyEnabled(boolean enabled) {
		if (enabled) {
			useIndentCheckBox.setEnabled(true);
			useIndentCheckBox.setSelected(indentSaved);
			setFilterOptionsEnabled(indentSaved);
		} else {
			if (useIndentCheckBox.isEnabled()) {
				// only save while the check box is enabled
				indentSaved = useIndentCheckBox.isSelected();
				useIndentCheckBox.setEnabled(false);
			}

			useIndentCheckBox.setSelected(false);
			setFilterOptionsEnabled(false);
		}
	}

	/**
	 * Switches the level-filter radios, parent option and data-output radios together. The start
	 * and stop fields are enabled only if the specific-levels radio is also chosen.
	 */
	public void setFilterOptionsEnabled(boolean enabled) {
		childrenOnlyRadio.setEnabled(enabled);
		parentsOnlyRadio.setEnabled(enabled);
		specificLevelsRadio.setEnabled(enabled);
		filterNoneRadio.setEnabled(enabled);
		filterLabel.setEnabled(enabled);
		showParentsCheckBox.setEnabled(enabled);

		dataOutputLabel.setEnabled(enabled);
		dataOutputAllRadio.setEnabled(enabled);
		dataOutputLeafRadio.setEnabled(enabled);
		setLevelRangeEnabled(enabled && specificLevelsRadio.isSelected());
	}

	/**
	 * Enabling writes the saved levels into the fields. Disabling parses the fields back into the
	 * saved values and then blanks them. Example: start "2" and stop "x" first stores 2, then the
	 * stop parse fails, so the catch resets both to 1 and 99.
	 */
	public void setLevelRangeEnabled(boolean enabled) {
		startLevelField.setEnabled(enabled);
		stopLevelField.setEnabled(enabled);
		startLevelLabel.setEnabled(enabled);
		stopLevelLabel.setEnabled(enabled);
		if (enabled) {
			startLevelField.setText(Integer.toString(savedStartLevel));
			stopLevelField.setText(Integer.toString(savedStopLevel));
		} else {
			// Already-blank fields are skipped, so a second disable keeps the saved levels instead
			// of failing on empty text and falling back to 1 and 99.
			if (startLevelField.getText().length() > 0) {
				try {
					savedStartLevel = Integer
							.parseInt(startLevelField.getText());
					savedStopLevel = Integer.parseInt(stopLevelField.getText());
				} catch (Exception x) {
					savedStartLevel = 1;
					savedStopLevel = 99;
				}
			}
			startLevelField.setText("");
			stopLevelField.setText("");
		}
	}

	/**
	 * Covers the formula, implicit, group, sort and filter controls, but not the hierarchy
	 * controls or the loop combo; callers handle those separately.
	 */
	public void setOptionsEnabled(boolean enabled) {
		formulaCheckBox.setEnabled(enabled);
		implicitCheckBox.setEnabled(enabled);
		groupByCheckBox.setEnabled(enabled);
		useDatedValuesCheckBox.setEnabled(enabled);
		sortByCheckBox.setEnabled(enabled);
		filterCheckBox.setEnabled(enabled);
		groupByCombo.setEnabled(enabled);
		sortByCombo.setEnabled(enabled);
		filterCombo.setEnabled(enabled);
		ascendingCheckBox.setEnabled(enabled);
		editFormulaButton.setEnabled(enabled);
		filterEditButton.setEnabled(enabled);
		groupByEditButton.setEnabled(enabled);
		sortByEditButton.setEnabled(enabled);
	}
	

	/**
	 * Component initialization.
	 */
	private void initControls(LinkedNodeList globalFDPProviders)
			throws Exception {
		// Component names give each control an identifier that does not depend on its localized
		// text.
		loopOnCombo.setName("cbLoopOn");
		maxRecordsField.setName("tfMaxRecords");
		maxRecordsCombo.setName("cbMaxRecords");
		startRecordsCombo.setName("cbStartRecords");
		useIndentCheckBox.setName("chkUseHierachIndent");
		filterNoneRadio.setName("rbFilterNone");
		parentsOnlyRadio.setName("rbFilterParents");
		childrenOnlyRadio.setName("rbFilterChildren");
		specificLevelsRadio.setName("rbFilterSpecificLevels");
		startLevelField.setName("tfStart");
		stopLevelField.setName("tfStop");
		dataOutputAllRadio.setName("rbAllLevels");
		dataOutputLeafRadio.setName("rbFinalLeaf");
		showParentsCheckBox.setName("cbShowParents");
		useDatedValuesCheckBox.setName("chkUseDatedValues");
		ascendingCheckBox.setName("chkAscending");
		editFormulaButton.setName("bEdit");
		groupByCheckBox.setName("chkGroupBy");
		sortByCheckBox.setName("chkSortBy");
		filterCheckBox.setName("chkPassesFilter");
		formulaCheckBox.setName("chkPassesFormula");
		implicitCheckBox.setName("chkImplicitShowsAll");
		groupByCombo.setName("cbGroupBy");
		sortByCombo.setName("cbSortBy");
		filterCombo.setName("cbFilter");
		
        formulaArea.setBundleText(bundle, "taFormula");
		rangeFormulaArea.setName("taRgFormula");
		rangeFormulaButton.setNameFromBundle(bundle, "bRgFormula");
		
		// Without a master report, the panel edits a global block: the parent label, create-view
		// button, range-formula row, hierarchy panel and group-by row are not laid out, and the
		// last LOOP_ONS entry is left out.
		boolean isGlobal = masterReport == null;

		parentLoopLabel.bindResourceWithTip(bundle, "parentLoopLabel_Text",
				true);
		mainPanel.setLayout(mainLayout);
		
		createViewButton.setBundleText(Report.strings, "CreateViewButtonText");
		createViewButton.setToolTipText(Report.strings.getString("CreateViewButtonTooltip"));
		// Builds a view for the block and adds it to both the combo and loopProviders, but only
		// once, so the index mapping stays intact. Selecting it fires onLoopOnChanged, and
		// updateControls then reloads the block's values for the new provider.
		createViewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FieldListProvider fldProvider = ((PrimitiveBlock)block).createView(sandbox);
				if (fldProvider != null) {
					if (loopProviders.contains(fldProvider) == false) {
						loopOnCombo.addItem(fldProvider);
						loopProviders.add(fldProvider);
					}
					refreshLoopProviders();
					loopOnCombo.setSelectedItem(fldProvider);
					updateControls();
				}
			}
		});

		editFormulaButton.setBundleText(bundle, "editFormulaButton_Text");
		editFormulaButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editFormula(e);
			}
		});

		rangeFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		rangeFormulaButton.setMargin(new Insets(2, 0, 2, 0));
		rangeFormulaButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editRangeFormula(e);
			}
		});

		// With no sandbox, the loop combo stays empty and nothing is selected.
		if (sandbox != null) {
			DefaultComboBoxModel loopOnModel = (DefaultComboBoxModel) this.loopOnCombo
					.getModel();
			int perSetParentLoop = 0;

			Block blk = null;
			FieldListProvider.LoopOn globalBlock = null;
			// The parent of a non-root Block decides which loop levels are offered below; a root
			// block or any other block type leaves blk null.
			if (block instanceof Block) {
				Block b = (Block) block;
				if (!b.isRoot()) {
					blk = b.getParentBlock();
				}
			}

			if(isGlobal || blk != null) {
				if (isGlobal == false ) {
					perSetParentLoop = blk.getLoopLevel();
					// Parent levels below -1 name view providers: the label shows the view's name,
					// or is blanked if the sandbox has no view with that id.
					if (perSetParentLoop < -1) {
						ViewFieldListProvider view = sandbox
							.getViewFieldListProvider(perSetParentLoop);
						if (view != null) {
							parentLoopLabel.setFormattedTextWithTip(bundle,
								"parentLoopLabel_Text", new Object[] {view.toString()});
						} else {
							parentLoopLabel.setText("");
						}
					} else {
						// Levels above 34 or below 0 are looked up as level 0: a parent at level
						// -1 gets the label for 0.
						if(perSetParentLoop > 34 ||
							perSetParentLoop < 0) {
							perSetParentLoop = 0;
						}
						Object[] labels = {Report.getGlobalLabel(perSetParentLoop)};
						parentLoopLabel.setFormattedTextWithTip(bundle,
							"parentLoopLabel_Text", labels);
					}
				} else if (perSetParentLoop == 0) {
					perSetParentLoop = 0;
				}

				// Global mode drops the last LOOP_ONS entry. Per-report mode instead puts a Global
				// entry first, mapped to the root provider, so its later indexes shift by one in
				// both lists.
				int nLoopLevels = FieldListProvider.LOOP_ONS.length;
				if (isGlobal) {
					// leave the global level out of there
					nLoopLevels--;
				} else {
					globalBlock = new FieldListProvider.LoopOnNobundle(bundle
						.getString("GlobalLoop") + "      ",
						0,
						-1);
					loopOnModel.addElement(globalBlock);
					loopProviders.add(sandbox.getRootProvider());
				}

				// Global mode keeps entries owned by perSetParentLoop (still 0 here) and unowned
				// entries related to it in at least one direction. Per-report mode keeps unowned
				// entries or those owned by the parent; an entry at the parent's own level becomes
				// a DetailsLoopon, and any other nonzero level unrelated to the parent is dropped.
				for (int i = 0; i < nLoopLevels; i++) {
					FieldListProvider.LoopOn loopOn = FieldListProvider.LOOP_ONS[i];
					if (isGlobal) {
						if (loopOn.ownerProviderId != -1) {
							if (loopOn.ownerProviderId != perSetParentLoop) {
								loopOn = null;
							}
						}
						else if( sandbox.getProviderRelation(perSetParentLoop, loopOn.level) == 0) {
							loopOn = null;
						} else if (sandbox.getProviderRelation(perSetParentLoop, loopOn.level) == -1 
								&& sandbox.getProviderRelation(loopOn.level, perSetParentLoop) == -1 ) {
							loopOn = null;
						}
					} else if( loopOn.ownerProviderId == -1 || loopOn.ownerProviderId == perSetParentLoop ) {
						if (loopOn.level != 0) {
							// Look for parent loops
							if (perSetParentLoop == loopOn.level ) {
								if (blk != null) {
									loopOn = new DetailsLoopon(loopOn);
								} else {
									loopOn = null;
								}
							} else if (sandbox.getProviderRelation(perSetParentLoop, loopOn.level) == 0) {
								loopOn = null;
							}
						}
					} else {
						loopOn = null;
					}
					// Each kept entry adds exactly one loopProviders item: null for loop type 103,
					// the root provider for 106, and otherwise the provider of its level. The
					// entry matching the block's current level and type becomes the one to select.
					if (loopOn != null) {
						loopOnModel.addElement(loopOn);
						if (loopOn.loopType == 103) {
							loopProviders.add(null);
							if (((BasicBlock) block).loopType == 103) {
								globalBlock = loopOn;
							}
						} else if (loopOn.loopType == 106 ) {
							loopProviders.add(sandbox.getRootProvider());
							if (((BasicBlock) block).loopType == 106) {
								globalBlock = loopOn;
							}
						} else {
							loopProviders.add(sandbox.getFieldListProviderById(loopOn.level));
							if (loopOn.level == block.getLoopLevel()
								&& loopOn.loopType == ((BasicBlock) block).loopType) {
								globalBlock = loopOn;
							}
						}
					}
				}

				// View providers come after the fixed loops. The parent's own view appears as a
				// DetailsLoopon, views whose type has no relation to the parent are skipped, and
				// each added view is its own loopProviders entry.
				for (Iterator i = sandbox.getViewProviders(); i.hasNext();) {
					ViewFieldListProvider vf = (ViewFieldListProvider) i.next();

					FieldListProvider.LoopOn nxtLoopOn = null;
					if (perSetParentLoop == vf.level ) {
						nxtLoopOn = new DetailsLoopon(vf);
					} else if (sandbox.getProviderRelation(perSetParentLoop, vf.getViewType()) == 0) {
						continue;
					} else {
						nxtLoopOn = vf;
					}
					if (vf.level == block.getLoopLevel()
							&& nxtLoopOn.loopType == ((BasicBlock) block).loopType) {
						globalBlock = nxtLoopOn;
					}

					loopOnModel.addElement(nxtLoopOn);
					loopProviders.add(vf);
				}

			} else {
				parentLoopLabel.bindResourceWithTip(bundle, "noparentLoopText",
						true);
				globalBlock = new FieldListProvider.LoopOnNobundle(bundle
						.getString("GlobalLoop") + "      ",
						0,
						-1);
				loopOnModel.addElement(globalBlock);
				loopProviders.add(sandbox.getRootProvider());
				provider = null;
				loopOnCombo.setEnabled(false);
			}

			// Each enabled global provider adds a loop at level fieldIndex with loop type
			// fieldIndex + 1000. For example, fieldIndex 3 gives type 1003, which is above 1000,
			// so only the filter and pass formula stay editable.
			if (globalFDPProviders != null) {
				for (Iterator i = globalFDPProviders.iterator(); i.hasNext();) {
					SpecificFDPProvider globalFDPProvider = (SpecificFDPProvider) i
							.next();
					if (globalFDPProvider.enabled) {
						String globalFDPname = MessageFormat.format(bundle
								.getString("SpecificLoopName"),
								new String[] { Report
										.getGlobalLabel(globalFDPProvider.fieldIndex) });
						FieldListProvider.LoopOn fdpLoop = new FieldListProvider.LoopOnNobundle(
								globalFDPname,
								globalFDPProvider.fieldIndex,
								globalFDPProvider.fieldIndex
										+ 1000, -1);
						loopOnModel.addElement(fdpLoop);
						loopProviders.add(sandbox
								.getFieldListProvider(fdpLoop.level));
						if (fdpLoop.level == block.getLoopLevel()
								&& fdpLoop.loopType == ((BasicBlock) block).loopType) {
							globalBlock = fdpLoop;
						}
					}
				}
			}

			// Its action listener is attached further down, so this selection does not run
			// onLoopOnChanged; the constructor resolves the provider itself.
			if (globalBlock != null) {
				loopOnCombo.setSelectedItem(globalBlock);
			} else {
				loopOnCombo.setSelectedIndex(-1);
			}
		}

		// create groups for the radio buttons
		ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(childrenOnlyRadio);
		radioGroup.add(parentsOnlyRadio);
		radioGroup.add(specificLevelsRadio);
		radioGroup.add(filterNoneRadio);

		radioGroup = new ButtonGroup();
		radioGroup.add(dataOutputAllRadio);
		radioGroup.add(dataOutputLeafRadio);

		// Every check box here runs a toggle handler that stashes or restores its combo's or text
		// area's value.
		implicitCheckBox.setTextFromBundle(bundle, "implicitCheckBox_Text");

		formulaCheckBox.setTextFromBundle(bundle, "formulaCheckBox_Text");
		formulaCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFormulaToggled(e);
			}
		});

		filterCheckBox.setTextFromBundle(bundle, "filterCheckBox_Text");
		filterCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFilterToggled(e);
			}
		});

		sortByCheckBox.setTextFromBundle(bundle, "sortByCheckBox_Text");
		sortByCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSortByToggled(e);
			}
		});

		groupByCheckBox.setTextFromBundle(bundle, "groupByCheckBox_Text");
		groupByCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onGroupByToggled(e);
			}
		});

		useDatedValuesCheckBox.setTextFromBundle(bundle, "Use_Dated_Values");

		loopOnLabel.setBundleText(bundle, "loopOnLabel_Text");
		loopOnLabel.setLabelFor(loopOnCombo);
		maxRecordsLabel.setBundleText(bundle, "Max_Records_");
		startRecordsLabel.setBundleText(bundle, "Start_Record_");
		rangeFormulaLabel.setBundleText(bundle, "Value_List_formula_");
		rangeFormulaLabel.setLabelFor(rangeFormulaArea);
		maxRecordsField.setColumns(7);
		ascendingCheckBox.setTextFromBundle(bundle,
				"sortAscendingCheckBox_Text");
		// A selection change in any of these combos ticks or clears the matching check box through
		// the on...Selected handlers.
		groupByCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onGroupBySelected(e);
			}
		});

		sortByCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSortBySelected(e);
			}
		});

		filterCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onFilterSelected(e);
			}
		});

		filterLabel.setBundleText(bundle, "filterLabel_Text");
		groupByEditButton.setMargin(new Insets(0, 2, 0, 2));
		groupByEditButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		groupByEditButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editGroupByFormula(e);
			}
		});

		sortByEditButton.setMargin(new Insets(0, 2, 0, 2));
		sortByEditButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		sortByEditButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editSortByFormula(e);
			}
		});

		filterEditButton.setMargin(new Insets(0, 2, 0, 2));
		filterEditButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		filterEditButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editFilter(e);
			}
		});

		// Attached only after the combo has been filled and its initial item selected.
		loopOnCombo.setMaximumRowCount(12);
		loopOnCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onLoopOnChanged(e);
			}
		});

		loopPanel.setLayout(loopLayout);
		mainPanel.setBorder(BorderFactory.createEtchedBorder());
		mainPanel.add(loopPanel, new GridBagConstraints(0, 0, 5, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(10, 0, 5, 5), 0, 0));
		loopPanel.add(loopOnLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						5, 15, 5, 5), 0, 0));
		loopPanel.add(loopOnCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
						5, 0, 5), 0, 0));
		if (isGlobal == false ) {
			loopPanel.add(parentLoopLabel, new GridBagConstraints(2, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(5, 4, 0, 0), 0, 0));
			loopPanel.add(createViewButton, new GridBagConstraints(3, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(5, 4, 0, 0), 0, 0));
			
			// The range-formula row shares grid row 1 with the max-records label and panel;
			// updateRangeFormulaVisibility shows only one of the two at a time, depending on the
			// loop type.
			this.loopPanel.add(this.rangeFormulaLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 5), 0, 0));
			this.rangeFormulaScroll.getViewport().add(this.rangeFormulaArea, null);
			this.loopPanel.add(this.rangeFormulaScroll, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
			this.loopPanel.add(this.rangeFormulaButton,	new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		}
		// An empty label with horizontal weight takes up the spare width, so the loop row's
		// controls stay packed to the left.
		loopPanel.add(new JLabel(), new GridBagConstraints(3, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 4, 0, 0), 0, 0));

		// Max, start records fields
		maxRecordsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The field and both combos sit together; the constructor hides whichever of them is not
		// in use.
		maxRecordsPanel.add(maxRecordsField);
		maxRecordsPanel.add(maxRecordsCombo);
		maxRecordsPanel.add(startRecordsLabel);
		maxRecordsPanel.add(startRecordsCombo);
		loopPanel.add(maxRecordsLabel, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 15, 5, 5), 0, 0));
		loopPanel.add(maxRecordsPanel, new GridBagConstraints(1, 1, 3, 1, 1.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 5), 0, 0));

		// The hierarchy panel and the group-by row exist only for per-report blocks; global blocks
		// keep sort, filter and formula.
		if (isGlobal == false ) {
			initHierarchyPanel();
			mainPanel.add(hierarchyPanel, new GridBagConstraints(0, 2, 10, 1,
					0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 20, 3, 20), 0,
					0));
			mainPanel.add(groupByCheckBox, new GridBagConstraints(0, 3, 2, 1,
					0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 20, 2, 5), 0, 0));
			mainPanel.add(groupByCombo, new GridBagConstraints(2, 3, 1, 1, 1.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(1, 0, 3, 0), 0, 0));
			mainPanel.add(groupByEditButton, new GridBagConstraints(3, 3, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(1, 2, 2, 0), 0, 0));
			mainPanel.add(useDatedValuesCheckBox, new GridBagConstraints(4, 3,
					1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 10), 0, 0));
		}

		mainPanel.add(sortByCheckBox, new GridBagConstraints(0, 4, 2, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 20, 2, 5), 0, 0));
		mainPanel.add(sortByCombo, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(1, 0, 3, 0), 0, 0));
		mainPanel.add(sortByEditButton, new GridBagConstraints(3, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(1, 2, 2, 0), 0, 0));
		mainPanel.add(ascendingCheckBox, new GridBagConstraints(4, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 10), 0, 0));
		mainPanel.add(filterCheckBox, new GridBagConstraints(0, 5, 2, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 20, 2, 5), 0, 0));
		mainPanel.add(filterCombo, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(1, 0, 3, 0), 0, 0));
		mainPanel.add(filterEditButton, new GridBagConstraints(3, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(1, 2, 2, 0), 0, 0));
		// The formula area spans three grid rows and takes all the spare space; the blank labels
		// below keep rows 7 to 9 from collapsing.
		formulaScroll.getViewport().add(formulaArea, null);
		mainPanel.add(formulaCheckBox, new GridBagConstraints(0, 6, 2, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 20, 3, 5), 0, 0));
		mainPanel.add(formulaScroll, new GridBagConstraints(2, 6, 2, 3, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(editFormulaButton, new GridBagConstraints(4, 6, 1, 1,
				0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 5), 0, 0));
		mainPanel.add(implicitCheckBox, new GridBagConstraints(0, 9, 4, 1, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 20, 3, 5), 0, 0));
		mainPanel.add(new JLabel(" "), new GridBagConstraints(2, 7, 1, 3, 0.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 5), 0, 0));
		mainPanel.add(new JLabel(" "), new GridBagConstraints(4, 7, 1, 3, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Builds the hierarchy box. Each level radio's handler calls setLevelRangeEnabled with the
	 * specific-levels state, so picking any radio enables the start and stop fields or blanks them
	 * into the saved levels.
	 */
	public void initHierarchyPanel() {
		dataOutputPanel.setLayout(dataOutputLayout);
		childrenOnlyRadio.setTextFromBundle(bundle,
				"childrenOnlyRadioButton_Text");
		childrenOnlyRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onChildrenOnlySelected(e);
			}
		});

		parentsOnlyRadio.setTextFromBundle(bundle,
				"parentsOnlyRadioButton_Text");
		parentsOnlyRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onParentsOnlySelected(e);
			}
		});

		specificLevelsRadio.setTextFromBundle(bundle,
				"specificLevelRadioButton_Text");
		specificLevelsRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSpecificLevelsSelected(e);
			}
		});

		startLevelLabel.setBundleText(bundle, "startLabel_Text");
		startLevelLabel.setLabelFor(startLevelField);
		stopLevelLabel.setBundleText(bundle, "endLevelLabel_Text");
		stopLevelLabel.setLabelFor(stopLevelField);
		startLevelField.setColumns(2);
		// This initial "0" is replaced when refreshFromProvider blanks the fields during
		// construction.
		startLevelField.setText("0");
		stopLevelField.setColumns(2);
		stopLevelField.setText("0");
		stopLevelField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onStopLevelChanged(e);
			}
		});

		levelsPanel.setLayout(levelsLayout);
		hierarchyPanel.setLayout(hierarchyLayout);
		filterNoneRadio.setTextFromBundle(bundle, "allLevelsRadioButton_Text");
		filterNoneRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAllLevelsSelected(e);
			}
		});

		hierarchyPanel.setBundleText(bundle, "Hierarchy_OptionsLabel");
		useIndentCheckBox.setTextFromBundle(bundle, "useIndentCheckbox_Text");
		// Ticking or unticking indent switches all level-filter and data-output controls through
		// setFilterOptionsEnabled.
		useIndentCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onUseIndentToggled(e);
			}
		});

		dataOutputLabel.setBundleText(bundle, "datatOutputLabel_Text");
		dataOutputAllRadio.setTextFromBundle(bundle,
				"dataOutputAllRadioButton_Text");
		dataOutputLeafRadio.setTextFromBundle(bundle,
				"dataOutputLeafRadioButton_Text");
		showParentsCheckBox.setTextFromBundle(bundle,
				"Show_parents_of_qualified");
		levelsPanel.add(filterNoneRadio, new GridBagConstraints(2, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(3, 3, 2, 2), 0, 0));
		levelsPanel.add(parentsOnlyRadio, new GridBagConstraints(3, 2, 3, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(3, 3, 2, 2), 0, 0));
		levelsPanel.add(childrenOnlyRadio, new GridBagConstraints(6, 2, 2, 1,
				1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(3, 3, 2, 2), 0, 0));
		dataOutputPanel.add(dataOutputAllRadio, new GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(3, 3, 2, 2), 0, 0));
		dataOutputPanel.add(dataOutputLeafRadio, new GridBagConstraints(2, 0,
				1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(3, 3, 2, 2), 0, 0));
		hierarchyPanel.add(useIndentCheckBox, new GridBagConstraints(0, 0, 6,
				1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(3, 3, 2, 0), 0, 0));
		hierarchyPanel.add(filterLabel, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 3, 0, 3), 0, 0));
		hierarchyPanel.add(levelsPanel, new GridBagConstraints(1, 1, 6, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		hierarchyPanel.add(specificLevelsRadio, new GridBagConstraints(1, 2, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(3, 3, 2, 2), 0, 0));
		hierarchyPanel.add(startLevelLabel, new GridBagConstraints(2, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(3, 5, 2, 0), 0, 0));
		hierarchyPanel.add(startLevelField, new GridBagConstraints(3, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(3, 3, 2, 2), 0, 0));
		hierarchyPanel.add(stopLevelLabel, new GridBagConstraints(4, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(3, 3, 2, 5), 0, 0));
		hierarchyPanel.add(stopLevelField, new GridBagConstraints(5, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(3, 3, 2, 2), 0, 0));
		hierarchyPanel.add(dataOutputLabel, new GridBagConstraints(0, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 3, 0, 3), 0, 0));
		hierarchyPanel.add(dataOutputPanel, new GridBagConstraints(1, 3, 5, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		hierarchyPanel
				.add(showParentsCheckBox, new GridBagConstraints(0, 4, 6, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(3, 3, 3, 3),
						0, 0));
	}
	
	
	/**
	 * Replaces each view provider in loopProviders with the sandbox's current instance for the
	 * same id, using ListIterator.set, so indexes stay aligned with the combo. The combo items
	 * themselves are not replaced.
	 */
	public void refreshLoopProviders() {
		for ( ListIterator i = loopProviders.listIterator(); i.hasNext();) {
			Object providerObject = i.next();
			if (providerObject instanceof ViewFieldListProvider) {
				ViewFieldListProvider viewProvider = (ViewFieldListProvider) providerObject;
				ViewFieldListProvider newProvider = sandbox.getViewFieldListProvider(viewProvider.getFieldDataProviderId());
				if (newProvider == null || newProvider == viewProvider) {
					System.out.println("Not different: " + viewProvider);
				} else {
					i.set(newProvider);
				}
			}
		}
	}

	/**
	 * Offers to move the block onto a view once it is initialized. It lists columns the view lacks
	 * and, if confirmed, edits the view definition, then reloads the block inside one undo step
	 * and rereads the synthetic fields. It returns true only after a successful load, so the
	 * caller knows to run updateControls.
	 */
	public boolean convertToView() {
		// All of these must hold: construction is finished, conversion is switched on, the
		// provider id is -1 or lower, and the block yields at least one view field for that id.
		if( initialized &&
			ReportDisplayPanel.convertToView &&
			provider != null && 
			provider.getFieldDataProviderId() <= -1 &&
			!((PrimitiveBlock)block).buildViewFieldsWithId(sandbox, "test", provider.getFieldDataProviderId()).isEmpty()) {
			int answer = MessageDialog.showAlertConfirm(Report.strings, "TryConvert");
			// The method goes on only when the confirm dialog returns 0; any other answer falls
			// through to return false.
			if( answer == 0 ) {
				
				// Get a view definition that only includes those columns that are needed
				LinkedNodeList vcols = ((PrimitiveBlock)block).buildViewFieldsFromProvider(sandbox, "test", provider);
				if( !vcols.isEmpty() ) {
					StringBuffer message = new StringBuffer(Report.strings.getString("UncovertedFieldsMsg"));
					for( Iterator i = vcols.iterator(); i.hasNext(); ) {
						ViewColumn c = (ViewColumn)i.next();
						message.append("\n");
						// A column with a negative field id is a formula and is listed with its
						// expression text; other columns get their provider's global label as a
						// prefix when that provider id is 0 or more.
						if( c.getField().getFieldId() < 0 ) {
							message.append(Report.strings.getString("UncovertedFormulaTag"));
							message.append(((ExpressionField)c.getField()).getExpressionText((FieldSandbox)sandbox));
						} else {
							if( c.getField().getProviderId() >= 0 ) {
								message.append(Report.getGlobalLabel(c.getField().getProviderId()));
								message.append(".");
							}
							message.append(c.getField().getName());
						}
					}
					message.append(Report.strings.getString("AddColumnsMsg"));
					if( MessageDialog.showConfirm(message.toString()) == 0 ) {
						
						// Temporarily change the view definition to be the same source as above ...
						int savedVDefID = ((PrimitiveBlock)block).viewDefinitionId;
						((PrimitiveBlock)block).viewDefinitionId = provider.getFieldDataProviderId();
						
						try {
							if( ((PrimitiveBlock)block).editViewDefinition(sandbox, vcols) ) {
								// After a successful edit, the provider is fetched again from the
								// sandbox and the stored view providers are swapped for their
								// current instances.
								provider = sandbox.getFieldListProvider(block.getLoopLevel());
								
								// Refresh the loop providers so they pick up the updated view
								refreshLoopProviders();
							}
						} finally {
							((PrimitiveBlock)block).viewDefinitionId = savedVDefID;
						}
					}
				}
				
				// Do the actual conversion
				ExtUndoManager um = masterReport != null ? masterReport.getUndoManager() : null;
				// Wrapping the load in one undo step lets the whole conversion be undone at once;
				// endUndo is in finally, so the step closes even when the load fails and the
				// method returns false.
				if( um != null ) um.startUndo("Convert_to_View");
				try {
					((PrimitiveBlock)block).loadFromProvider(sandbox, provider);
				} catch( Throwable t ) {
					ErrorProcessing.reportError(t, "Problems during view substitute");
					return false;
				} finally {
					if( um != null ) um.endUndo();
				}
				
				// get the synthetic fields (if in use)
				Field field = block.getSortByField();
				sortByField = null;
				if (field != null && (field.getFieldId() < 0) && field instanceof ExpressionField) {
					sortByField = (ExpressionField) field;
				}

				field = block.getGroupByField();
				groupByField = null;
				if (field != null && (field.getFieldId() < 0) && field instanceof ExpressionField) {
					groupByField = (ExpressionField) field;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Opens the expression editor for the pass formula.
	 */
	public void editFormula(ActionEvent e) {
		if (!formulaArea.getText().equals(
			this.groupByFormula.getExpressionText((FieldSandbox)sandbox)) &&
			!this.groupByFormula.tryParse(sandbox, provider, formulaArea.getText()
				.trim())) {
			// parsing failed: ask whether to continue
			if( MessageDialog.showAlertConfirm(bundle, 
				"FormulaErrorWarning") != 0 ) {
				return;
			}
		}
		new ExpressionEditDialog(this.sandbox, provider,
			this.groupByFormula, false, true, new FieldBooleanData()).show();
		formulaArea.setText(this.groupByFormula.getExpressionText((FieldSandbox)this.sandbox));
		formulaCheckBox.setSelected(formulaArea.getText().trim().length() > 0);
	}

	/**
	 * Works like editFormula, but the range formula is parsed and edited against the root provider
	 * rather than the loop provider, and no check box follows it.
	 */
	public void editRangeFormula(ActionEvent e) {
		if (!this.rangeFormulaArea.getText().equals(
				this.rangeFormula.getExpressionText((FieldSandbox)sandbox)) && 
				!this.rangeFormula.tryParse(sandbox, sandbox.getRootProvider(), rangeFormulaArea.getText().trim())) {
			// parsing failed: ask whether to continue
			if (MessageDialog.showAlertConfirm(bundle,"FormulaErrorWarning") != 0) {
				return;
			}
		}
		new ExpressionEditDialog(this.sandbox, sandbox.getRootProvider(), this.rangeFormula, false).show();
		rangeFormulaArea.setText(this.rangeFormula.getExpressionText((FieldSandbox) this.sandbox));
	}

	/**
	 * Unticking stashes the text and clears the area; reticking restores it. Example: "A>1"
	 * unticked leaves the area blank and formulaText holding "A>1".
	 */
	public void onFormulaToggled(ActionEvent e) {
		if (formulaCheckBox.isSelected() == false) {
			formulaText = formulaArea.getText();
			formulaArea.setText("");
		} else {
			formulaArea.setText(formulaText);
		}
	}

	/**
	 * Unticking remembers the selected index and clears the selection; reticking selects that
	 * index again. The sort and group toggles below work the same way.
	 */
	public void onFilterToggled(ActionEvent e) {
		if (filterCheckBox.isSelected() == false) {
			filterSavedIndex = filterCombo.getSelectedIndex();
			filterCombo.setSelectedIndex(-1);
		} else {
			filterCombo.setSelectedIndex(filterSavedIndex);
		}
		filterCombo.repaint();
	}

	public void onSortByToggled(ActionEvent e) {
		if (sortByCheckBox.isSelected() == false) {
			sortBySavedIndex = sortByCombo.getSelectedIndex();
			sortByCombo.setSelectedIndex(-1);
		} else {
			sortByCombo.setSelectedIndex(sortBySavedIndex);
		}
		sortByCombo.repaint();
	}

	/**
	 * Group-by also stashes and clears the dated-values tick, because dated values mean nothing
	 * without a group field.
	 */
	public void onGroupByToggled(ActionEvent e) {
		if (groupByCheckBox.isSelected() == false) {
			groupBySavedIndex = groupByCombo.getSelectedIndex();
			groupByCombo.setSelectedIndex(-1);
			groupBySavedDated = useDatedValuesCheckBox.isSelected();
			useDatedValuesCheckBox.setSelected(false);
		} else {
			groupByCombo.setSelectedIndex(groupBySavedIndex);
			useDatedValuesCheckBox.setSelected(groupBySavedDated);
		}
		groupByCombo.repaint();
	}

	/**
	 * Returns 0 when no provider is selected.
	 */
	public int getProviderId() {
		if (provider != null) {
			return provider.getFieldDataProviderId();
		}
		return 0;
	}

	/**
	 * An index past the end of loopProviders is treated as no provider. The indent and level range
	 * go back to defaults (off, 1 to 99). Conversion is tried before the refresh, and a successful
	 * conversion forces updateControls so the reloaded block values reach the controls.
	 */
	public void onLoopOnChanged(ActionEvent e) {
		int index = loopOnCombo.getSelectedIndex();
		if (index != -1 && index < loopProviders.size()) {
			provider = (FieldListProvider) loopProviders.get(index);
			provider = resolveProvider(provider);
		} else {
			provider = null;
		}

		indentSaved = false;
		savedStartLevel = 1;
		savedStopLevel = 99;
		
		// If we came from another provider, then determine if the provider can be converted to a view
		boolean forceUpdate = convertToView();
		
		refreshFromProvider();
		
		if( forceUpdate ) updateControls();
	}

	public void onStopLevelChanged(ActionEvent e) {
	}

	/**
	 * Returns whether a view can be created for the given provider.
	 */
	public boolean canCreateView(FieldListProvider provider) {
		if( provider != null && masterReport != null) {
			switch( provider.getFieldDataProviderId() ) {
				case 1 :
				case 2 :
				case 4 :
				case 5 :
				case 6 :
				case 11 :
				case 12 :
				case 14 :
					return true;
			}
		}
		return false;
	}

	/**
	 * Resets the controls for the currently selected loop provider.
	 */
	public void refreshFromProvider() {
		filterNoneRadio.setSelected(true);
		dataOutputAllRadio.setSelected(true);
		showParentsCheckBox.setSelected(false);
		ascendingCheckBox.setSelected(false);

		// Clear the start and stop levels
		startLevelField.setText("");
		stopLevelField.setText("");

		if (provider == null 
				|| provider.getFieldDataProviderId() != block.getLoopLevel()) {
			groupBySavedDated = false;
			groupBySavedIndex = 0;
			groupByCombo.setSelectedIndex(-1);
			groupByCheckBox.setSelected(false);

			sortBySavedIndex = 0;
			sortByCombo.setSelectedIndex(-1);
			sortByCheckBox.setSelected(false);

			filterSavedIndex = 0;
			filterCombo.setSelectedIndex(-1);
			filterCheckBox.setSelected(false);

			formulaCheckBox.setSelected(false);
			formulaText = "";
			formulaArea.setText(formulaText);
			// Cleared here; it is recreated at the end whenever a provider exists.
			groupByFormula = null;
		}

		createViewButton.setVisible(ReportDisplayPanel.convertToView && canCreateView(provider));
		int loopType = -1;
		Object o = loopOnCombo.getSelectedItem();
		if (o != null) {
			FieldListProvider.LoopOn loopOn = (FieldListProvider.LoopOn) o;
			loopType = loopOn.loopType;
		}

		if (provider == null) {
			setOptionsEnabled(false);
			disableHierarchy();
			filterCombo.setSelectedIndex(-1);
			filterCombo.removeAllItems();
		} else {
			if (loopType == 106) {
				groupByCheckBox.setEnabled(false);
				sortByCheckBox.setEnabled(false);
				groupByCombo.setEnabled(false);
				groupByEditButton.setEnabled(false);
				useDatedValuesCheckBox.setEnabled(false);
				sortByCombo.setEnabled(false);
				sortByEditButton.setEnabled(false);
				filterCombo.setEnabled(false);
				ascendingCheckBox.setEnabled(false);
				formulaCheckBox.setEnabled(false);
				filterCheckBox.setEnabled(false);
				editFormulaButton.setEnabled(false);
				filterEditButton.setEnabled(false);
				disableHierarchy();
			} else if (loopType <= 1000
					&& loopType != 103) {
				setOptionsEnabled(true);
				updateDatedOption();

				if (groupByField == null
						|| groupByField.getProviderId() != provider.getFieldDataProviderId()) {
					// The default group-by expression gets id -96; the negative id is what lets
					// the constructor and convertToView recognise it as synthetic later.
					groupByField = new ExpressionField(
							sandbox,
							provider.getFieldDataProviderId(),
							-96,
							2,
							FieldDataOperator.getParentOperator());
					groupByField.setDefaultText(bundle.getString("groupByFormulaName"));
					groupByField.tryParse(sandbox, provider, bundle.getString("_Group_By"));
				}

				if (sortByField == null
						|| sortByField.getProviderId() != provider.getFieldDataProviderId()) {
					sortByField = Cell.createExpressionField(sandbox, provider
							.getFieldDataProviderId(), bundle
							.getString("_Sort_Formula"));
					sortByField.setDefaultText(bundle.getString("sortFormulaName"));
				}

				Criteria globals = criteriaFor(provider.getFieldDataProviderId());

				if (groupByModel == null) {
					groupByModel = new FieldListModel(provider, globals);
					// The synthetic expression always sits at index 0; onSortBySelected shows the
					// sort edit button only when that entry is chosen.
					groupByModel.insertItem(0, this.groupByField);
					groupByCombo.setModel(groupByModel);

					sortByModel = new FieldListModel(provider, globals);
					sortByModel.insertItem(0, this.sortByField);
					sortByCombo.setModel(sortByModel);
				} else {
					// Reuses the existing models for the new provider and criteria, inserting the
					// synthetic fields at the front again.
					groupByModel.setSource(provider, globals);
					groupByModel.insertItem(0, this.groupByField);
					sortByModel.setSource(provider, globals);
					sortByModel.insertItem(0, this.sortByField);
				}
			} else {
				groupByCheckBox.setEnabled(false);
				sortByCheckBox.setEnabled(false);
				groupByCombo.setEnabled(false);
				groupByEditButton.setEnabled(false);
				useDatedValuesCheckBox.setEnabled(false);
				sortByCombo.setEnabled(false);
				sortByEditButton.setEnabled(false);
				ascendingCheckBox.setEnabled(false);
				formulaCheckBox.setEnabled(true);
				filterCheckBox.setEnabled(true);
				filterCombo.setEnabled(true);
				editFormulaButton.setEnabled(true);
				filterEditButton.setEnabled(true);
				disableHierarchy();
			}

			// The filter list is repopulated for the new provider with nothing preselected;
			// updateControls selects the block's filter afterwards.
			filterCombo.populateCombo(sandbox, null, provider, false);
			this.groupByFormula = new ExpressionField(sandbox, provider
					.getFieldDataProviderId(),
					-1, 2,
					FieldDataOperator.getParentOperator());
		}

		// The implicit box appears only for provider id 1, matching updateControls' loop-level
		// check.
		implicitCheckBox.setVisible(provider != null 
				&& provider.getFieldDataProviderId() == 1);
		this.updateRangeFormulaVisibility(loopType);
	}

	/**
	 * Show or hide the range formula editor buttons
	 * @param loopType
	 */
	public void updateRangeFormulaVisibility(int loopType) {
		if (this.rangeFormula == null) {
			if (block != null && ((BasicBlock) block).valueListField != null) {
				rangeFormula = (ExpressionField) ((BasicBlock) block).valueListField
						.clone();
				rangeFormulaArea.setText(this.rangeFormula
						.getExpressionText((FieldSandbox)this.sandbox));
			} else {
				rangeFormula = new ExpressionField(this.sandbox, 0,
						-1, 2,
						FieldDataOperator.getParentOperator());
				rangeFormulaArea.setText("");
			}
		}
		boolean isLoopOnValues = loopType == 106;
		rangeFormulaLabel.setVisible(isLoopOnValues);
		rangeFormulaScroll.setVisible(isLoopOnValues);
		rangeFormulaButton.setVisible(isLoopOnValues);
		maxRecordsPanel.setVisible(!isLoopOnValues);
		maxRecordsLabel.setVisible(!isLoopOnValues);
	}

	/**
	 * Apply settings to the edited block
	 */
	public boolean applyToBlock() {
		// assume this is false unless something changes it back
		invalidInput = false;

		Object o = loopOnCombo.getSelectedItem();
		// With no loop selected, the block is saved with loop type -1 at level 0.
		if (o == null) {
			((BasicBlock) block).loopType = -1;
			block.setLoopLevel(0);
		} else {
			FieldListProvider.LoopOn loopOn = (FieldListProvider.LoopOn) o;
			block.loopType = loopOn.loopType;
			block.setLoopLevel(loopOn.level);
		}

		if (groupByCheckBox.isSelected()) {
			block.setGroupByField((Field) groupByCombo.getSelectedItem());
			((BasicBlock) block).useDatedValues = useDatedValuesCheckBox
					.isSelected();
		} else {
			block.setGroupByField((Field) null);
			((BasicBlock) block).useDatedValues = false;
		}

		if (sortByCheckBox.isSelected()) {
			block.setSortByField((Field) sortByCombo.getSelectedItem());
		} else {
			block.setSortByField((Field) null);
		}
		// The range formula is stored only for loop type 106 with non-empty text; unchanged text
		// is not parsed again. The formula is stored even when parsing fails, but the return value
		// becomes false.
		if( ((BasicBlock)block).loopType == 106 && this.rangeFormulaArea.getText().length() != 0 ) {
			if( !rangeFormulaArea.getText().equals(
				this.rangeFormula.getExpressionText((FieldSandbox)sandbox)) &&
				!this.rangeFormula.tryParse(sandbox, sandbox.getRootProvider(), 
						rangeFormulaArea.getText().trim()) ) {
				invalidInput = true;
			}
			((BasicBlock) block).valueListField = this.rangeFormula;
		} else {
			((BasicBlock) block).valueListField = null;
		}
		((PrimitiveBlock) block).enabled = !implicitCheckBox.isSelected();
		((BasicBlock) block).ascending = ascendingCheckBox.isSelected();
		((BasicBlock) block).lowestParents = parentsOnlyRadio.isSelected();
		((BasicBlock) block).leavesOnly = childrenOnlyRadio.isSelected();
		((BasicBlock) block).allLevels = filterNoneRadio.isSelected();
		((BasicBlock) block).matchLevel = specificLevelsRadio.isSelected();

		((BasicBlock) block).maxRecords = -1;
		((BasicBlock) block).maxRecField = null;
		((BasicBlock) block).startRecField = null;
		// The record limit and both limit fields were reset just above, so only the current input
		// is kept.
		String maxRecords = null;
		// The text field is visible only when the root provider had no matching fields.
		if (maxRecordsField.isVisible()) {
			maxRecords = maxRecordsField.getText();
		} else {
			o = maxRecordsCombo.getSelectedItem();
			// A chosen field becomes a field-driven limit; any other item, whether typed text or
			// the blank entry, is parsed as a count below.
			if( o instanceof Field ) {
				((BasicBlock) block).maxRecField = (Field)maxRecordsCombo.getSelectedItem();
			} else if( o != null ){				
				maxRecords = o.toString();
			}
			o = startRecordsCombo.getSelectedItem();
			if( o instanceof Field ) {
				((BasicBlock) block).startRecField = (Field)startRecordsCombo.getSelectedItem();
			}
		}
		
		// "Unlimited" (any case) leaves the limit at -1, "50" stores 50, blank text fails to parse
		// but is ignored, and "abc" marks the input invalid.
		if (maxRecords != null && !maxRecords.equalsIgnoreCase(bundle.getString("Unlimited")) ) {
			try {
				((BasicBlock) block).maxRecords = Integer.parseInt(maxRecords);
			} catch (NumberFormatException x) {
				// the blank entry leaves the limit unset; other text is invalid
				if (maxRecords.trim().length() != 0)
					invalidInput = true;
			}
		}
		((BasicBlock) block).hierarchical = useIndentCheckBox.isSelected();
		// With indent on, the levels come from the fields; otherwise the fields are blank and
		// disabled, so the saved levels are written instead.
		if (((BasicBlock) block).matchLevel) {
			try {
				if (((BasicBlock) block).hierarchical) {
					((BasicBlock) block).minLevel = Integer.parseInt(startLevelField.getText());
					((BasicBlock) block).maxLevel = Integer.parseInt(stopLevelField.getText());
				} else {
					((BasicBlock) block).minLevel = savedStartLevel;
					((BasicBlock) block).maxLevel = savedStopLevel;
				}
			} catch (Exception x) {
				invalidInput = true;
			}
		}

		((BasicBlock) block).dataOutputAll = dataOutputAllRadio.isSelected();
		((BasicBlock) block).repeatParents = showParentsCheckBox.isSelected();

		// When the filter box is ticked, the filter combo's selection is saved.
		if (filterCheckBox.isSelected()) {
			((PrimitiveBlock) block).filterField = (FilterField) filterCombo.getSelectedItem();
		} else {
			((PrimitiveBlock) block).filterField = null;
		}

		// The pass formula is stored only when its box is ticked and the area has text; text equal
		// to the stored expression skips parsing.
		if( formulaCheckBox.isSelected() && formulaArea.getText().length() != 0 ) {
			if( !formulaArea.getText().equals(
				groupByFormula.getExpressionText((FieldSandbox) sandbox)) &&
				!groupByFormula.tryParse(sandbox, provider, 
					formulaArea.getText().trim()) ) {
				invalidInput = true;
			}
			((PrimitiveBlock) block).formulaField = this.groupByFormula;
		} else {
			((PrimitiveBlock) block).formulaField = null;
		}

		return !invalidInput;
	}

	/**
	 * Keeps the check box in step with the selection and re-evaluates the hierarchy controls.
	 * Dated values are cleared and offered only for a Field whose range kind is 2.
	 */
	public void onGroupBySelected(ActionEvent e) {
		int selectedIndex = groupByCombo.getSelectedIndex();
		groupByCheckBox.setSelected(selectedIndex != -1);

		updateDatedOption();
		useDatedValuesCheckBox.setSelected(false);

		boolean dateEnabled = false;
		if (groupByCombo.getSelectedItem() instanceof Field) {
			Field fld = (Field)groupByCombo.getSelectedItem();
			if (fld.getRangeKind() == 2 ) {
				dateEnabled = true;
			}
		}
		useDatedValuesCheckBox.setEnabled(dateEnabled);
	}

	/**
	 * The edit button is visible only for index 0, which holds the synthetic sort expression.
	 */
	public void onSortBySelected(ActionEvent e) {
		int selectedIndex = sortByCombo.getSelectedIndex();
		sortByCheckBox.setSelected(sortByCombo.getSelectedIndex() != -1);
		sortByEditButton.setVisible(selectedIndex == 0);
	}

	public void onFilterSelected(ActionEvent e) {
		filterCheckBox.setSelected(filterCombo.getSelectedIndex() != -1);
	}

	/**
	 * Each level radio handler gives the same call, so only the specific-levels choice enables the
	 * start and stop fields.
	 */
	public void onSpecificLevelsSelected(ActionEvent e) {
		setLevelRangeEnabled(specificLevelsRadio.isSelected());
	}

	public void onChildrenOnlySelected(ActionEvent e) {
		setLevelRangeEnabled(specificLevelsRadio.isSelected());
	}

	public void onAllLevelsSelected(ActionEvent e) {
		setLevelRangeEnabled(specificLevelsRadio.isSelected());
	}

	public void onParentsOnlySelected(ActionEvent e) {
		setLevelRangeEnabled(specificLevelsRadio.isSelected());
	}

	/**
	 * Seeds the synthetic sort field from the current choice: another expression is copied, and a
	 * plain field is parsed from its text. The dialog skips name validation, and on confirm the
	 * synthetic entry is selected.
	 */
	public void editSortByFormula(ActionEvent e) {
		Object sel = sortByCombo.getSelectedItem();
		if (sel != sortByField) {
			if (sel instanceof ExpressionField) {
				sortByField.copyFrom((ExpressionField) sel);
			} else if (sel instanceof Field ){
				sortByField.tryParse(sandbox, provider, sel.toString());
			}
		}

		ExpressionEditDialog dlg = new ExpressionEditDialog(sandbox, provider,
				sortByField, false, true, null);
		dlg.setValidateName(false);
		dlg.show();

		if (dlg.isConfirmed()) {
			sortByCombo.setSelectedItem(sortByField);
		}
	}

	/**
	 * Same as editSortByFormula, except that the synthetic field's key2 is kept as its caption
	 * across the copy, so the entry keeps its own label.
	 */
	public void editGroupByFormula(ActionEvent e) {
		Object sel = groupByCombo.getSelectedItem();
		if (sel != groupByField) {
			if (sel instanceof ExpressionField) {
				String key2 = groupByField.getKey2();
				groupByField.copyFrom((ExpressionField) sel);
				groupByField.setCaption(key2);
			} else if( sel instanceof Field ) {
				groupByField.tryParse(sandbox, provider, sel.toString());
			}
		}

		ExpressionEditDialog dlg = new ExpressionEditDialog(sandbox, provider,
				groupByField, false, true, null);
		dlg.setValidateName(false);
		dlg.show();

		if (dlg.isConfirmed()) {
			groupByCombo.setSelectedItem(groupByField);
		}
	}

	/**
	 * The combo edits the filter against the current provider itself.
	 */
	public void editFilter(ActionEvent e) {
		filterCombo.editFilter(sandbox, provider, false);
	}

	public void onUseIndentToggled(ActionEvent e) {
		if (useIndentCheckBox.isSelected())
			setFilterOptionsEnabled(true);
		else
			setFilterOptionsEnabled(false);
	}

	/**
	 * Copy of a loop entry with the same text, level, type and owner, whose display comes from
	 * getDisplayName. It marks the parent's own level in the loop list.
	 */
	class DetailsLoopon extends FieldListProvider.LoopOnNobundle {
		
		public DetailsLoopon(FieldListProvider.LoopOn loopon) {
			super(loopon.toString(), loopon.level, loopon.loopType, loopon.ownerProviderId);
		}
		
		public String toString() {
			return getDisplayName();
		}
	}
}

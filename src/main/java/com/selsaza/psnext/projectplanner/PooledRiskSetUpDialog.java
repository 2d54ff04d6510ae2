/*
 * Builds a modal dialog that collects the settings for a pooled risk simulation, checks them, and
 * writes them into the Options object taken from the sandbox preferences. The Run button then
 * builds a PooledRiskSimulator and a PooledRiskRunDialog. That dialog runs the simulator on its
 * own thread and polls it with a Swing timer. The simulator reschedules the project many times
 * with task durations from the formula, records the start of each buffered task on every run, then
 * sets each buffer's finish from the sample at the chosen confidence. The Advanced button edits
 * the list of field updaters applied before and during the runs, and Options is written with a
 * leading version number so older data can still be read.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.ExpressionFieldBuilder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.OperatorField;
import com.selsaza.psnext.framework.ExpressionComboPanel;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.FieldUpdaterGrid;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OutlineListNode;
import com.selsaza.psnext.util.Slot;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * The constructor does all the work: getFieldData builds and lays out the widgets first, the
 * stored options then overwrite the widget defaults, and only after that are listeners attached
 * and the dialog shown.
 */
public class PooledRiskSetUpDialog extends ExtJDialog implements ActionListener {
	private JPanel mainPanel = new JPanel();
	private ExpressionComboPanel expressionPanel;
	private JPanel buttonPanel = new JPanel();
	private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
	private GridLayout buttonLayout = new GridLayout();
	private ExtJButton helpButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton runButton = new ExtJButton();
	private ExtJRadioButton iterationsRadio = new ExtJRadioButton(resourceBundle, "NumIterateBtn");
	private ExtJTextField iterationsField = new ExtJTextField();
	private ExtJRadioButton minutesRadio = new ExtJRadioButton(resourceBundle, "NumMinuteBtn");
	private ExtJTextField minutesField = new ExtJTextField();
	private ExtJLabel maxSimulationsLabel = new ExtJLabel();
	private ExtJCheckBox resourceLevelCheck = new ExtJCheckBox(resourceBundle, "RunResLevelBtn");
	private ExtJButton optionsButton = new ExtJButton(resourceBundle, "OptsBtn");
	private ExtJLabel confidenceLabel = new ExtJLabel(resourceBundle, "ConfidenceLbl");
	private ExtJLabel roundingLabel = new ExtJLabel(resourceBundle, "RoundDuraLbl");
	private ExtJComboBox roundingCombo = new ExtJComboBox();
	private ExtJTextField confidenceField = new ExtJTextField();
	private ExtJCheckBox setBufferFinishCheck = new ExtJCheckBox(resourceBundle, "SetBufferExpFinish");
	private ExtJCheckBox recalcBufferStartCheck = new ExtJCheckBox(resourceBundle, "RecalcBufferStart&Dura");
	private ExtJCheckBox lockBuffersCheck = new ExtJCheckBox(resourceBundle, "LockBuffersBtn");
	private ExtJButton advancedButton = new ExtJButton(resourceBundle, "_Advanced_");
	private ButtonGroup buttonGroup = new ButtonGroup();
	/**
	 * Options from the sandbox preferences; a run that passes every check writes the dialog values
	 * into this same object just before the simulator is built from it.
	 */
	public Options options;
	private Sandbox sandbox;
	private Project project;
	/**
	 * Set each time the Advanced grid is built; the grid's setCellValue override asks it for a new
	 * source field when the one chosen no longer suits the target.
	 */
	private FieldUpdaterGrid.SourceFieldColumn sourceFieldColumn;
	private long sessionId;
    /**
     * True while the formula contains one of the operators hasBufferOperator looks for; while
     * false the run controls are disabled and the run is forced to a single iteration.
     */
    private boolean formulaValid = true;
    public static ResourceBundle resourceBundle = 
		ExtResourceBundle.loadBundle("projectplanner.PooledRiskSetUpDialog");

	public PooledRiskSetUpDialog(Sandbox s, Project project, long sessionId) {
		super(Client.getFrame(), resourceBundle, "Pooled_Risk_Simulation", true);

		this.sandbox = s;
		this.project = project;
		this.sessionId = sessionId;

		// Must come before getFieldData, which passes options.getFormula() to the expression
		// panel.
		options = sandbox.getPreferences().getPooledRiskOptions();

		// Creates expressionPanel among other widgets, so it has to run before the
		// getEffectiveExpression call below.
		getFieldData();
      
		getRootPane().setDefaultButton(runButton);

		// These settings replace the defaults getFieldData set, such as the hour rounding and the
		// selected iterations radio.
		iterationsRadio.setSelected(options.isRunForIterations());
		minutesRadio.setSelected(!options.isRunForIterations());
		iterationsField.setText(Integer.toString(options.getIterationCount()));
		minutesField.setText(Integer.toString(options.getMinutes()));
		resourceLevelCheck.setSelected(options.isResourceLeveling());
		roundingLabel.setLabelFor(roundingCombo);
		roundingCombo.setSelectedItem(options.getRoundingScale());
		confidenceLabel.setLabelFor(confidenceField);
		// Shown with the same percent format that actionPerformed parses with, so a stored 0.8
		// goes out and comes back as 0.8.
		confidenceField.setText(
            FieldDoubleData.formatValue(options.getConfidence(),
				FieldDoubleData.createPercentFormat()));
		setBufferFinishCheck.setSelected(options.isBufferExpectedFinish());
		recalcBufferStartCheck.setSelected(options.isRecalcBufferStart());
		lockBuffersCheck.setSelected(options.isLockBuffers());

        // A formula without a buffer operator is run once: iterations is selected and its count
        // set to 1 before updateEnabledStates disables the other controls.
        formulaValid = hasBufferOperator(expressionPanel.getEffectiveExpression());
		if (!formulaValid) {
			iterationsRadio.setSelected(true);
			iterationsField.setText("1");
		}

		updateEnabledStates();

		iterationsRadio.addActionListener(this);
		minutesRadio.addActionListener(this);
		runButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
		optionsButton.addActionListener(this);
		advancedButton.addActionListener(this);
		recalcBufferStartCheck.addActionListener(this);

		pack();

		// These checks only disable Run after a notice; the dialog still opens so the user can see
		// the settings.
		if (!project.hasBufferTask()) {
			MessageDialog.showNotice(Client.getFrame(), resourceBundle, 
					"NeedBufferTaskMsg", "dlgNeedBufferTask");
			runButton.setEnabled(false);
		}
		if (project.isHonorRequiredDates()) {
			MessageDialog.showNotice(Client.getFrame(), resourceBundle, 
					"Pooled_Risk_is_not_supported", "dlgNotSupportedWithHonorReqDate");
			runButton.setEnabled(false);
		}   		

		show();
	}

	/**
	 * Names the components, fills the rounding list and lays out every panel; it reads nothing
	 * from the options except the formula.
	 */
	public void getFieldData() {
		setName("dlgPooledRiskSetup");
		iterationsRadio.setName("rbRunForIterations");
		iterationsField.bindResource(resourceBundle, "tfIterations");
		minutesRadio.setName("rbRunForMinutes");
		minutesField.bindResource(resourceBundle, "tfMinutes");
		confidenceField.setName("tfBuffConfidenceLevel");
		roundingCombo.setName("cbRoundBuffFinish");
		resourceLevelCheck.setName("chkPerformResourceLevel");
		optionsButton.setName("bOptions");
		recalcBufferStartCheck.setName("chkRecalculateStartDuration");
		lockBuffersCheck.setName("chkLockBuffers");
		setBufferFinishCheck.setName("chkSetBuffExpectedFinish");
		advancedButton.setName("bAdvanced");
		runButton.setName("bRun");
		
		// The expression panel is given only the current formula as its list of available fields.
		ArrayList availableFields = new ArrayList();
		availableFields.add(options.getFormula());
		
		getContentPane().setLayout(new BorderLayout());

		// Every time scale from TimeScale.iterator(false) except second and minute, so a buffer
		// finish cannot be rounded to less than an hour.
		Vector validRounding = new Vector();
		ExtIterator i = TimeScale.iterator(false);
		for (i.reset(); i.hasNext(); i.next()) {
			TimeScale ts = (TimeScale) i.current();
			if (ts != TimeScale.second && ts != TimeScale.minute)
				validRounding.addElement(ts);
		}
		roundingCombo.setModel(new DefaultComboBoxModel(validRounding));
		roundingCombo.setSelectedItem(TimeScale.hour);

		buttonGroup.add(iterationsRadio);
		buttonGroup.add(minutesRadio);

		ExtJTitledPanel durationBorder = new ExtJTitledPanel();
		durationBorder.setTitleFromBundle(resourceBundle, "SetDuraBorder");
		durationBorder.setLayout(new ExtGridBagLayout());
		// The inner ExpressionPanel subclass is used so that every later change of the expression
		// checks the buffer operators again.
		expressionPanel = new ExpressionPanel(sandbox.getSampleTask(), 
				(ExpressionField)options.getFormula(), availableFields);
		expressionPanel.setFormulaText(resourceBundle, "FormulaLbl");
		expressionPanel.setButtonText(resourceBundle, "bExprDlg");
		expressionPanel.setCriteria(new DuraCriteria());

		durationBorder.add(expressionPanel,
			new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		ExtJTitledPanel numBorder = new ExtJTitledPanel();
		// The same limit of 1000 is checked in actionPerformed and caps the simulator loop.
		maxSimulationsLabel.setFormattedText(resourceBundle, "MaxNumSimulationsMsg", new Object[] {Integer.toString(1000)});
		numBorder.setTitleFromBundle(resourceBundle, "NumSimulationsBorder");

		iterationsRadio.setSelected(true);

		numBorder.setLayout(new ExtGridBagLayout());
		numBorder.add(iterationsRadio,
		   new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
               GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		numBorder.add(iterationsField,
		   new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
               GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		numBorder.add(minutesRadio,
		  new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
               GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		numBorder.add(minutesField,
		  new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
               GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		numBorder.add(maxSimulationsLabel,
		  new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER,
              GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		mainPanel.setLayout(mainLayout);

		runButton.setBundleText(resourceBundle, "RunBtn");
		cancelButton.setBundleText(resourceBundle, "CancelBtn");
		helpButton.setBundleText(resourceBundle, "HelpBtn");

		getRootPane().setDefaultButton(runButton);

		// GridLayout() starts with one row, and a nonzero row count makes the column count
		// ignored, so all three buttons sit in that single row.
		buttonLayout.setColumns(2);
		buttonLayout.setHgap(12);

		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(runButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);

		mainPanel.add(durationBorder, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
			, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		mainPanel.add(numBorder, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
			, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		mainPanel.add(confidenceLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		mainPanel.add(confidenceField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		mainPanel.add(roundingLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		mainPanel.add(roundingCombo, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		mainPanel.add(resourceLevelCheck, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		mainPanel.add(optionsButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

		mainPanel.add(recalcBufferStartCheck, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 6, 6), 0, 0));
		// The larger left inset places this check under the recalculate check, which alone
		// controls whether it is enabled.
		mainPanel.add(lockBuffersCheck, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 18, 6, 6), 0, 0));

		mainPanel.add(setBufferFinishCheck, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 6, 6), 0, 0));

		mainPanel.add(advancedButton, new GridBagConstraints(0, 8, 2, 1, 1.0, 1.0
			, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		mainPanel.add(buttonPanel, new GridBagConstraints(0, 9, 2, 1, 1.0, 1.0
			, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
	}

	/**
	 * Returns true as soon as the formula contains an OperatorField for any of the four codes; a
	 * null formula gives false.
	 */
	private boolean hasBufferOperator(ExpressionField expr) {
        boolean ret = false;
        if(expr != null) {
            // operator codes looked for in the formula
            int[] ops = {110, 111, 112, 42};
            for (int i = 0; i < ops.length; i++) {
                if (expr.containsField(new OperatorField(sandbox,
                        FieldDataOperator.getOperator(ops[i]))))
                    return true;
            }
        }
        return ret;
    }

	/**
	 * A count or minutes field is enabled only when the formula is valid and its own radio is
	 * selected. Called from the constructor, from the radio and recalculate actions, and through
	 * refreshState when the expression changes.
	 */
	private void updateEnabledStates() {
		iterationsRadio.setEnabled(formulaValid);
		iterationsField.setEnabled(formulaValid && iterationsRadio.isSelected());
		minutesRadio.setEnabled(formulaValid);
		minutesField.setEnabled(formulaValid && minutesRadio.isSelected());
		confidenceField.setEnabled(formulaValid);

		lockBuffersCheck.setEnabled(recalcBufferStartCheck.isSelected());
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == runButton) {
			ExpressionField value = expressionPanel.getEffectiveExpression();
			if (value == null) {
				MessageDialog.showError(this, resourceBundle, "BadFormulaMsg");
				return;
			}
			// the formula has to give a duration
			if (value.getDataType() != 5) {
				MessageDialog.showError(this, resourceBundle, "FormMustBeDuraMsg");
				return;
			}

			// The confidence must lie in the range from 0 up to but not including 1: "80%" gives
			// 0.8 and passes, "100%" gives 1.0 and fails. That bound keeps the sample index in
			// applyDuration, size times confidence, below the list size.
			FieldDoubleData confidenceData = new FieldDoubleData();
			if (!confidenceData.parsesFully(confidenceField.getText(),
					FieldDoubleData.createPercentFormat()) ||
					confidenceData.getDoubleValue() < 0
          || confidenceData.getDoubleValue() >= 1.0) {
				MessageDialog.showError(this, resourceBundle, "BadConfidenceMsg");
				return;
			}

			// Iterations must be from 1 to 1000; minutes need only be positive and have no upper
			// limit here.
			FieldIntegerData numberData = new FieldIntegerData();
			if (iterationsRadio.isSelected()) {
				if (!numberData.parsesText(iterationsField.getText(), null) ||
						numberData.getIntValue() <= 0 ||
						numberData.getIntValue() > 1000) {
					MessageDialog.showFormattedError(this, resourceBundle, "BadCountMsg",
							new Object[] {Integer.toString(1000)});
					return;
				}
			} else if (minutesRadio.isSelected()) {
				if (!numberData.parsesText(minutesField.getText(), null) ||
						numberData.getIntValue() <= 0) {
					MessageDialog.showError(this, resourceBundle, "BadMinutesMsg");
					return;
				}
			}

			this.dispose();

			options.setFormula(value);
			options.setRunForIterations(iterationsRadio.isSelected());
			// Only the count for the chosen mode is stored; the other keeps its earlier value in
			// the options.
			if (options.isRunForIterations())
				options.setIterationCount(numberData.getIntValue());
			else
				options.setMinutes(numberData.getIntValue());
			options.setResourceLeveling(resourceLevelCheck.isSelected());
			options.setRoundingScale((TimeScale) roundingCombo.getSelectedItem());
			options.setConfidence(confidenceData.getDoubleValue());
         
			options.setBufferExpectedFinish(setBufferFinishCheck.isSelected());
			options.setRecalcBufferStart(recalcBufferStartCheck.isSelected());
			options.setLockBuffers(lockBuffersCheck.isSelected());
   
			// createIterator is called in this constructor, so in minutes mode the time limit
			// starts counting from here.
			PooledRiskSimulator t = new PooledRiskSimulator(project, options, 
					sessionId);
          
			new PooledRiskRunDialog(t);

			// Uses the same code 101 that runSimulation passes to beginChange on the sandbox undo
			// controller.
			sandbox.getClientUndoController().notifyChange(this, 101);
		} else if (evt.getSource() == cancelButton) {
			dispose();
		} else if (evt.getSource() == helpButton) {
			openHelp("dlgPooledRiskSimulation");
		} else if (evt.getSource() == iterationsRadio ||
				evt.getSource() == minutesRadio ||
				evt.getSource() == recalcBufferStartCheck) {
			updateEnabledStates();
		} else if (evt.getSource() == optionsButton) {
			// Opens the resource levelling dialog on the options' own preference object and hides
			// four of its panels before packing it again.
			ResourceLevelDialog d = new ResourceLevelDialog(sandbox, null,            
					options.getResourcePreference(), sessionId, 1);
			d.setHelpPage("dlgLevelResourcesPooledRisk");
			d.getPriorPanel().setVisible(false);
			d.getProjectsPanel().setVisible(false);
			d.getResourcesPanel().setVisible(false);
			d.getTasksPanel().setVisible(false);
			d.pack();
			d.setPersistBounds(false);
			d.showRelativeTo(this);
		} else if (evt.getSource() == advancedButton) {
			// Each stored updater is copied into a new list with the copy constructor. The grid
			// edits only these copies, and they replace the stored list only when the updater
			// dialog closes with OK.
			ArrayList updaters = new ArrayList();
			for (Iterator i = Options.updatersOf(options).iterator(); i.hasNext();) {
				updaters.add(new ClearableFieldUpdater(
						(ClearableFieldUpdater) i.next()));
			}

			FieldListProvider[] targetProviders = new FieldListProvider[] { 
					sandbox.getSampleProject(), sandbox.getSampleTask() };
			FieldUpdaterGrid.SourceModel sourceModel;
			// The source fields offered depend on the row's target: a target with provider id 2
			// takes its source from the sample task, and any other target, or a row with no target
			// yet, takes it from the sample project.
			sourceModel = new FieldUpdaterGrid.SourceModel(sandbox) {
				@Override
				public FieldListProvider[] getProviders(Object row) {
					FieldUpdater updater = (FieldUpdater) row;

					if (updater != null && updater.targetField != null &&
							updater.targetField.getProviderId() == 2) {
						return new FieldListProvider[] { 
								PooledRiskSetUpDialog.this.sandbox.getSampleTask() };
					} else {
						return new FieldListProvider[] { 
								PooledRiskSetUpDialog.this.sandbox.getSampleProject() };
					}
				}
			};
			FieldUpdaterGrid.TargetModel targetModel;
			targetModel = new FieldUpdaterGrid.TargetModel(targetProviders, 8);
			sourceFieldColumn = new FieldUpdaterGrid.SourceFieldColumn(
					sandbox, sourceModel, null);

			ArrayList columns = new ArrayList();
            RowObjectGrid.ColumnObject targetCategory =
					new FieldUpdaterGrid.TargetCategoryColumn(targetModel, null);
			targetCategory.setHelpText("fldOther.dlgAdvancedFieldUpdating.TargetCategory");
			columns.add(targetCategory);
			RowObjectGrid.ColumnObject targetField;
			targetField = new FieldUpdaterGrid.TargetFieldColumn(
					sandbox, targetModel, null);
			targetField.setHelpText("fldOther.dlgAdvancedFieldUpdating.TargetField");
			columns.add(targetField);
            RowObjectGrid.ColumnObject sourceCategory =
					new FieldUpdaterGrid.SourceCategoryColumn(sourceModel, null);
			sourceCategory.setHelpText("fldOther.dlgAdvancedFieldUpdating.FromCategory");
			columns.add(sourceCategory);
            sourceFieldColumn.setHelpText("fldOther.dlgAdvancedFieldUpdating.FromField");
			columns.add(sourceFieldColumn);
            RowObjectGrid.ColumnObject clearField = new ClearFieldColumn();
			clearField.setHelpText("fldOther.dlgAdvancedFieldUpdating.Clear");
			columns.add(clearField);

			FieldUpdaterGrid grid;
			// New rows are ClearableFieldUpdater objects, which start out cleared.
			grid = new FieldUpdaterGrid(updaters, columns) {
				@Override
				public Object createRowObject() {
					return new ClearableFieldUpdater();
				}

				// After an accepted edit, the source field is looked up again when its provider
				// differs from the target's or when its data is not compatible with the target.
				// For example, switching a row's target from a project field to a task field
				// replaces a project source field. The row is then repainted.
				@Override
				public boolean setCellValue(Object value, int rowIndex, 
						int columnIndex) {
					boolean ret = super.setCellValue(value, rowIndex, 
							columnIndex);
					if (ret) {
						FieldUpdater updater = (FieldUpdater) getRowObject(rowIndex);
						if (updater.sourceField != null && updater.targetField != null) {
							if (updater.targetField.getProviderId() != 
									updater.sourceField.getProviderId()) {
								updater.sourceField = sourceFieldColumn.findField(
										updater);
								repaintCells(rowIndex, -1, 
										rowIndex, -1);
							} else {
								if (!new FieldUpdaterGrid.DataCompatableWithTarget(updater).accepts(updater.sourceField)) {
									updater.sourceField = sourceFieldColumn.findField(
											updater);
									repaintCells(rowIndex, -1, 
											rowIndex, -1);
								}
							}
						}
					}

					return ret;
				}
			};

			// One call for each of the five columns, in the order they were added to the list
			// above.
			GridColumnModel gcModel = grid.getGridColumnModel();
			gcModel.moveColumn(0, 120);
			gcModel.moveColumn(1, 120);
			gcModel.moveColumn(2, 120);
			gcModel.moveColumn(3, 240);
			gcModel.moveColumn(4, 80);
			grid.setFrozenColumnCount(0);
			grid.setSelectionMode(2);
			grid.setMinimumRowCount(5);
			grid.setVisibleRowCount(10);

			FieldUpdaterDialog fieldUpdaterDialog = new FieldUpdaterDialog(
					sandbox, grid);
			fieldUpdaterDialog.show();
			// Only the OK button sets the flag this returns, so Cancel or closing the window keeps
			// the stored updaters.
			if (fieldUpdaterDialog.getFieldData()) {
				Options.setUpdaters(options, updaters);
			}
		}
	}

	/**
	 * Expression panel that checks the buffer operators each time an expression is set. It reaches
	 * the outer dialog's private state through the static helpers at the end of this class and
	 * applies the same single-iteration rule as the constructor.
	 */
	class ExpressionPanel extends ExpressionComboPanel {
		public ExpressionPanel(FieldListProvider provider, ExpressionField value,
				ArrayList availableFields) {
			super(provider, value, availableFields, 
					1, false, false);
		}

		@Override
		public void setExpression(ExpressionField expression) {
			super.setExpression(expression);

            ExpressionField tmpExpress = getExpressionPanel(PooledRiskSetUpDialog.this).getEffectiveExpression();
            PooledRiskSetUpDialog.setFormulaValid(PooledRiskSetUpDialog.this, PooledRiskSetUpDialog.checkBufferFormula(PooledRiskSetUpDialog.this, tmpExpress));
			if (!PooledRiskSetUpDialog.isFormulaValid(PooledRiskSetUpDialog.this)) {
                PooledRiskSetUpDialog.getIterationsRadio(PooledRiskSetUpDialog.this).setSelected(true);
                PooledRiskSetUpDialog.getIterationsField(PooledRiskSetUpDialog.this).setText("1");
			}
            PooledRiskSetUpDialog.refreshState(PooledRiskSetUpDialog.this);
		}
	}

	/**
	 * Settings for a run, stored in the preferences and written through Externalizable. After
	 * reading, resolveReferences must run to check the formula and updaters against the sandbox.
	 */
	public static class Options implements Externalizable, ItemReferencer {
		public static final long serialVersionUID = 1L;

		private Field formula;
		private boolean runForIterations;
		private int iterationCount;
		private int minutes;
		private boolean resourceLeveling;
		private ResourceLevel.Preference resourcePreference;
		private double confidence;
		private TimeScale roundingScale;
		private ArrayList updaters;
		private boolean lockBuffers;
		private boolean recalcBufferStart;
		private boolean bufferExpectedFinish;

		/**
		 * Externalizable needs a public no-argument constructor; readExternal sets the fields, and
		 * any that an old stream lacks keep Java defaults.
		 */
		public Options() {}

		/**
		 * Defaults: 100 iterations, 10 minutes, 80% confidence, day rounding, all three buffer
		 * checks on, no updaters.
		 */
		public Options(Sandbox s) {
			formula = createDefaultFormula(s);
			runForIterations = true;
			iterationCount = 100;
			minutes = 10;
			resourceLeveling = false;
			resourcePreference = new ResourceLevel.Preference();
			resourcePreference.clampStart = true;
			resourcePreference.clampFinish = true;
			resourcePreference.alignToProject = true;
			resourcePreference.resetTaskFlags = false;
			resourcePreference.allProjects = false;
			resourcePreference.resourceMode = 0;
			resourcePreference.resourceFilter = null;
			resourcePreference.taskMode = 0;
			resourcePreference.taskFilter = null;
			confidence = 0.8;
			roundingScale = TimeScale.day;
			recalcBufferStart = true;
			bufferExpectedFinish = true;
			lockBuffers = true;
			updaters = new ArrayList();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Version 3 is written first. A new field should go at the end, with a higher version
			// here and a version check in readExternal.
			out.writeInt(3);
			out.writeObject(formula != null ? formula.toSerializable() : null);
			out.writeBoolean(runForIterations);
			out.writeInt(iterationCount);
			out.writeInt(minutes);
			out.writeBoolean(resourceLeveling);
			out.writeObject(resourcePreference);
			out.writeDouble(confidence);
			// The rounding scale is stored as its ordinal, and readExternal passes that number to
			// TimeScale.fromId.
			out.writeInt(roundingScale.getOrdinal());
			out.writeObject(updaters);
			out.writeBoolean(lockBuffers);
			out.writeBoolean(recalcBufferStart);
			out.writeBoolean(bufferExpectedFinish);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, 
				ClassNotFoundException {
			// Fields are read in the order writeExternal wrote them. Version 0 has no updaters
			// list (resolveReferences then makes an empty one), version 1 leaves lockBuffers
			// false, and anything below 3 leaves both recalcBufferStart and bufferExpectedFinish
			// false.
			int version = in.readInt();
			formula = (Field) in.readObject();
			runForIterations = in.readBoolean();
			iterationCount = in.readInt();
			minutes = in.readInt();
			resourceLeveling = in.readBoolean();
			resourcePreference = (ResourceLevel.Preference) in.readObject();
			confidence = in.readDouble();
			roundingScale = TimeScale.fromId(in.readInt());
			if (version > 0)
				updaters = (ArrayList) in.readObject();
			if (version >= 2)
				lockBuffers = in.readBoolean();
         
			if (version >= 3) {
				recalcBufferStart = in.readBoolean();
				bufferExpectedFinish = in.readBoolean();
			}
		}

		/**
		 * Builds the formula from field 6, operator 28, field 6, operator 5 and the constant 0.2,
		 * wrapped in unary operator 112. 112 is also one of the codes hasBufferOperator looks for,
		 * so the default formula passes that check.
		 */
		public ExpressionField createDefaultFormula(Sandbox s) {
			SampleTask st = s.getSampleTask();
			ExpressionFieldBuilder efb = new ExpressionFieldBuilder(s, st);

			LinkedNodeList list = new LinkedNodeList();

			list.add(efb.fieldReference(6));
			list.add(efb.operatorNode(28));
			list.add(efb.fieldReference(6));
			list.add(efb.operatorNode(5));
			list.add(efb.constantNode(new FieldDoubleData(s, 0.2)));

			return efb.build(null, "", -1, 2, 
					efb.unaryExpression(112, list), FieldDataOperator.getParentOperator());
		}

		/**
		 * Callers depend on the stored Field being an ExpressionField; the cast throws otherwise.
		 */
		public ExpressionField getFormula() {
			return (ExpressionField) formula;
		}

		public void setFormula(ExpressionField includeExpression) {
			this.formula = includeExpression;
		}

		public ResourceLevel.Preference getResourcePreference() {
			return resourcePreference;
		}

		public void setResourcePreference(ResourceLevel.Preference resourcePreference) {
			this.resourcePreference = resourcePreference;
		}

		public boolean isRunForIterations() {
			return runForIterations;
		}

		public void setRunForIterations(boolean runForIterations) {
			this.runForIterations = runForIterations;
		}

		public int getIterationCount() {
			return iterationCount;
		}

		public void setIterationCount(int iterationCount) {
			this.iterationCount = iterationCount;
		}

		public int getMinutes() {
			return minutes;
		}

		public void setMinutes(int minutes) {
			this.minutes = minutes;
		}

		public boolean isResourceLeveling() {
			return resourceLeveling;
		}

		public void setResourceLeveling(boolean resourceLeveling) {
			this.resourceLeveling = resourceLeveling;
		}

		public double getConfidence() {
			return confidence;
		}

		public void setConfidence(double confidence) {
			this.confidence = confidence;
		}

		public TimeScale getRoundingScale() {
			return roundingScale;
		}

		public void setRoundingScale(TimeScale roundingScale) {
			this.roundingScale = roundingScale;
		}

		/**
		 * Returns a new Looper on each call. The minutes one fixes its end time when it is
		 * created, not when the first run starts.
		 */
		public Looper createIterator() {
			if (runForIterations)
				return new CountIterator(iterationCount);
			return new MinutesIterator(minutes);
		}

		public ArrayList getUpdaters() {
			return updaters;
		}

		public void setBufferExpectedFinish(boolean bufferExpectedFinish) {
			this.bufferExpectedFinish = bufferExpectedFinish;
		}

		public boolean isBufferExpectedFinish() {
			return bufferExpectedFinish;
		}

		public void setRecalcBufferStart(boolean recalcBufferStart) {
			this.recalcBufferStart = recalcBufferStart;
		}

		public boolean isRecalcBufferStart() {
			return recalcBufferStart;
		}

		public boolean isLockBuffers() {
			return lockBuffers;
		}

		public void setLockBuffers(boolean lockBuffers) {
			this.lockBuffers = lockBuffers;
		}

		/**
		 * Replaces a formula that no longer validates with the default, and removes any updater
		 * whose resolve fails. The formula and the updaters share one set of containers.
		 */
		public void resolveReferences(Sandbox s) {
			HashSet containers = new HashSet();

			formula = Field.validateField(s, formula, containers);
			if (formula == null)
				formula = createDefaultFormula(s);

			resourcePreference.resolveFields(s);

			if (updaters == null)
				updaters = new ArrayList();
			else {
				for (Iterator i = updaters.iterator(); i.hasNext();) {
					if (!((FieldUpdater) i.next()).resolve(s, containers))
						i.remove();
				}
			}
		}

		@Override
		public boolean referencesItem(Object item) {
			if (Field.refersTo(formula, item))
				return true;
			if (resourcePreference != null && 
					resourcePreference.referencesItem(item))
				return true;
			for (Iterator i = updaters.iterator(); i.hasNext();) {
				if (((FieldUpdater) i.next()).referencesItem(item))
					return true;
			}

			return false;
		}

		/**
		 * Returns the list object itself, so changes to it change the options.
		 */
		public static ArrayList updatersOf(Options options) {
			return options.updaters;
		}

		public static ArrayList setUpdaters(Options options, ArrayList updaters) {
			options.updaters = updaters;
			return updaters;
		}

		/**
		 * Counts down from the iteration count; next returns nothing and only spends one run.
		 */
		class CountIterator implements Looper {
			public int total;
			public int remaining;

			public CountIterator(int count) {
				total = count;
				remaining = count;
			}

			@Override
			public boolean hasNext() {
				return(remaining > 0);
			}

			@Override
			public Object next() {
				remaining--;
				return null;
			}

			@Override
			public void remove() {
			}

			@Override
			public String getShortDescription() {
				return resourceBundle.getString("RemSimulsLbl");
			}

			@Override
			public String getFullDescription() {
				return Integer.toString(remaining);
			}

			@Override
			public int getIterationCount() {
				// Returns the percent done, not a count: with total 100 and remaining 25 it gives
				// 75, which fits the run dialog's 0 to 100 progress bar.
				return(int) (100 * (1 - (double) remaining / total));
			}
		}

		/**
		 * Runs until a clock time set at construction, the current time plus the chosen minutes.
		 */
		class MinutesIterator implements Looper {

			public long totalSeconds;
			public GregorianCalendar endTime = new GregorianCalendar();

			public MinutesIterator(int minutes) {
				endTime.add(Calendar.MINUTE, minutes);
				// Measured just after endTime is set, so 10 minutes gives 600 or, after integer
				// division, 599 seconds.
				totalSeconds = getRemainingSeconds();
			}

			private long getRemainingSeconds() {
				return(endTime.getTimeInMillis() -
						new GregorianCalendar().getTimeInMillis()) / 1000;
			}

			@Override
			public boolean hasNext() {
				// Compares against the current time on each call, so the number of runs depends on
				// how long each one takes.
				return new GregorianCalendar().before(endTime);
			}

			@Override
			public Object next() {
				return null;
			}

			@Override
			public void remove() {
			}

			@Override
			public String getShortDescription() {
				return resourceBundle.getString("RemMinutesLbl");
			}

			@Override
			public String getFullDescription() {
				// Below zero the time is past and the finishing text is shown; otherwise, for
				// example, 125 seconds gives "2:05".
				long seconds = getRemainingSeconds();
				if (seconds < 0)
					return resourceBundle.getString("FinishingMsg");

				long minutes = seconds / 60;
				seconds %= 60;

				return minutes + (seconds <= 9 ? ":0" : ":") + seconds;
			}

			@Override
			public int getIterationCount() {
				// Percent of time used: 150 seconds left out of 600 gives 75.
				return(int) (100 * (1 - (double) getRemainingSeconds() / 
						totalSeconds));
			}
		}
	}

	/**
	 * Runs on the thread PooledRiskRunDialog starts. The volatile fields let that dialog's timer
	 * read progress and completion on the Swing event thread, and stop asks the loop to end.
	 */
	public static class PooledRiskSimulator implements Runnable {
		private Project project;
		public Options options;
		private Looper iterator;
		private HashMap taskSamples;
		private volatile boolean stopRequested;
		private volatile boolean finished;
		private volatile int completedRuns;
		private ResourceLevel resourceLevel;
		private long startDate;

		public PooledRiskSimulator(Project project, Options options, 
				long sessionId) {
			this.project = project;
			this.options = options;
			iterator = options.createIterator();
			// The session id is passed on to ResourceLevel as its start date.
			startDate = sessionId;
			stopRequested = false;
			finished = false;
			resourceLevel = null;
		}

		/**
		 * Also cancels the levelling run in progress, if there is one, so a long levelling step
		 * need not finish first.
		 */
		public void stop() {
			stopRequested = true;
			if (resourceLevel != null)
				resourceLevel.cancel();
		}

		public int getCompletedRuns() {
			return completedRuns;
		}

		public boolean isFinished() {
			return finished;
		}

		public Looper getIterator() {
			return iterator;
		}

		/**
		 * Handles a task's parent and predecessors first, and the descendants of summary
		 * predecessors, so earlier buffers are settled before later ones. containers marks tasks
		 * already visited, which also stops endless recursion through repeated links.
		 */
		private void applyDuration(Task task, double confidenceLevel, 
				HashSet containers) {
			if (containers.contains(task))
				return;
			containers.add(task);

			Task parent = (Task) task.getParent2();
			if (parent != null)
				applyDuration(parent, confidenceLevel, containers);

			ExtIterator tli = task.getPredecessorLinks();
			for (tli.reset(); tli.hasNext(); ) {
				TaskLink tl = (TaskLink) tli.next();
				Task pred = tl.getPredecessor();
				applyDuration(pred, confidenceLevel, containers);
				if (pred.isSummary()) {
					ExtIterator sti = 
							new DescendentIterator(project.getOutlineNode((OutlineListNode) pred), true);
					sti.reset(); sti.next();
					for (; sti.hasNext(); )
						applyDuration((Task)sti.next(), confidenceLevel, containers);
				}
			}

			// The buffer finish is the sorted start sample at index size times confidence: 100
			// samples at 0.8 gives index 80, the 81st smallest. It is then floored and ceiled to
			// the rounding scale using the sandbox calendar.
			if (task.isSimpleBuffer()) {
				List samples = (List) taskSamples.get(task);
				if (samples != null) {
					Collections.sort(samples);
					long finish = ((Long) samples.get((int) (samples.size() * confidenceLevel))).longValue();
					long roundedFinish = options.getRoundingScale().floorTime(
							project.getSandbox().getCalendar(), finish);
					finish = options.getRoundingScale().ceilTime(
							project.getSandbox().getCalendar(), roundedFinish);

					if (options.isBufferExpectedFinish())
						task.setRiskBufferValue(finish);
					// Locked buffers keep their dates. An unlocked one never finishes before its
					// start, and the project is recalculated at once so buffers handled later see
					// the change.
					if (!task.isLocked() && options.isRecalcBufferStart()) {
						task.setFinish(Math.max(finish, task.getStart()));
						if (options.isLockBuffers()) {
							task.setBufferAnchor(true);
						}
						project.recalculate();
					}
				}
			}
		}

		/**
		 * Resets the target field of each cleared updater whose target belongs to this kind of
		 * provider. A FieldPutDataException on one target is ignored and the loop goes on.
		 */
		private void applyClearedUpdaters(FieldSandbox fs, 
				FieldDataProvider provider) {
			ArrayList updaters = Options.updatersOf(options);
			for (Iterator i = updaters.iterator(); i.hasNext();) {
				ClearableFieldUpdater crud = (ClearableFieldUpdater) i.next();
				if (crud.isCleared() && 
						crud.targetField.getProviderId() == 
						provider.getFieldDataProviderId()) {
					FieldData target = crud.targetField.getDataCopy();
					target.resetState();
					try {
						crud.targetField.storeData(fs, provider, target, null, 
								null);
					} catch (FieldPutDataException e) {
					}
				}
			}
		}

		/**
		 * Applies every updater, cleared or not, in list order, against the given project or task
		 * context.
		 */
		private void applyUpdaters(FieldSandbox fs, FieldUpdater.Context context) {
			ArrayList updaters = Options.updatersOf(options);
			for (Iterator i = updaters.iterator(); i.hasNext();)
				((FieldUpdater) i.next()).update(fs, context, null);
		}

		/**
		 * Runs in three phases between one undo change and one guard increment: preparing tasks,
		 * repeated sampled reschedules, then restoring durations and setting buffers.
		 */
		private void runSimulation() {
			project.getSandbox().getUndoController().beginChange("PooledRiskSimulation",
					101);

			PooledRiskUndo risk = new PooledRiskUndo(project, options);
			if (ExtUndoManager.getActiveManager() != null &&
					ExtUndoManager.getActiveManager().isRecording()) {
				ExtUndoManager.getActiveManager().addEdit(risk);
				ExtUndoManager.getActiveManager().addEdit(
						new Project.CriticalPathExecuteForUndo(project));
			}

			ExtUndoManager.incrementGuard();

			HashMap baseDurations = new HashMap();
			Task task;
			ExtIterator tli = project.getTaskListIterator();

			applyClearedUpdaters(project.getSandbox(), project);

			for (tli.reset(); tli.hasNext(); ) {
				task = (Task) tli.next();

				// Unlocked simple buffers lose their anchor and have their work set to zero, with
				// their duration saved. Other tasks that are not summaries save their largest
				// assignment value as the base duration.
				if (task.isSimpleBuffer()) {
					if (!task.isLocked()) {
						task.setBufferAnchor(false); 
						baseDurations.put(task, new Long(task.getDuration()));
						task.setWorkAmount(0);
					}
				} else if (!task.isSummary()) {
					baseDurations.put(task, 
							new Long(task.getMaxAssignmentValue2()));
				}

				applyClearedUpdaters(project.getSandbox(), task);
			}
			// One recalculation after every buffer has been zeroed, before the first sampled run.
			project.recalculate();

			completedRuns = 0;
			taskSamples = new HashMap();
			// Capped at 1000 runs in either mode, so a minutes run also ends at 1000 runs if time
			// is left.
			while (completedRuns < 1000 && iterator.hasNext()) {
				applyUpdaters(project.getSandbox(), 
						new FieldUpdater.FieldUpdaterContext(project));
				for (tli.reset(); tli.hasNext(); ) {
					task = (Task) tli.next();
					if (!task.isBuffered() && !task.isSummary() && 
							!task.isFinishLocked()) {
						Long baseDuration = (Long) baseDurations.get(task);
						if (baseDuration != null) {
							// The base duration is set again before the formula is evaluated, so a
							// formula that reads the task's work sees the base value and not the
							// last run's sample. Negative results are clamped to zero.
							task.setWorkAmount(baseDuration.longValue());
							long value = ((FieldDurationData) options.getFormula().fetchData(
									(FieldSandbox) project.getSandbox(), (FieldDataProvider) task, 
									(Slot) null)).getDuration();
							task.setWorkAmount(Math.max(value, 0));
						}
					}
					applyUpdaters(project.getSandbox(), 
							new FieldUpdater.FieldUpdaterContext(task));
				}
				project.reschedule();
				if (options.isResourceLeveling()) {
					resourceLevel = new ResourceLevel(project.getSandbox(), null, 
							null, startDate, options.getResourcePreference());
					resourceLevel.run();
				}

				for (tli.reset(); tli.hasNext(); ) {
					task = (Task) tli.next();
					if (task.isBuffered() && !task.isLocked()) {
						List samples = (List) taskSamples.get(task);
						if (samples == null) {
							samples = new ArrayList();
							taskSamples.put(task, samples);
						}
						// Only buffered, unlocked tasks get samples: their start after this run's
						// reschedule and optional levelling. applyDuration reads these lists back
						// for simple buffers.
						samples.add(new Long(task.getStart()));
					}
				}

				completedRuns++;
				iterator.next();
				// Stop is checked after the run is counted, so a cancelled simulation still
				// restores durations and sets buffers from the samples it has.
				if (stopRequested)
					break;
			}
			// the tasks take their base durations again (each run left its sampled ones)
			for (tli.reset(); tli.hasNext(); ) {
				task = (Task) tli.next();
				Long baseDuration = (Long) baseDurations.get(task);
				if (baseDuration != null)
					task.setWorkAmount(baseDuration.longValue());
			}
			risk.restoreNonRiskSlots();
            
			// Without buffer recalculation, the buffers' saved risk state is restored as well.
			if (!options.isRecalcBufferStart())
				risk.restoreRiskState();
			project.reschedule();

			if (options.isResourceLeveling()) {
				resourceLevel = new ResourceLevel(project.getSandbox(), null, null, 
						startDate, options.getResourcePreference());
				resourceLevel.run();
			}

			HashSet containers = new HashSet();
			for (tli.reset(); tli.hasNext(); )
				applyDuration((Task) tli.next(), options.getConfidence(), containers);

			ExtUndoManager.decrementGuard();

			project.getSandbox().getUndoController().endChange();

			// Set only after endChange, so the run dialog closes once every change is made.
			finished = true;
		}

		@Override
		public void run() {
			runSimulation();
		}
	}

	/**
	 * Field updater with a cleared flag; a cleared one also has its target reset once before the
	 * runs start. New updaters start cleared.
	 */
	public static class ClearableFieldUpdater extends FieldUpdater {
		public static final long serialVersionUID = 1L;
		private boolean cleared;

		public ClearableFieldUpdater() {
			cleared = true;
		}

		public ClearableFieldUpdater(ClearableFieldUpdater cfu) {
			super(cfu);

			cleared = cfu.cleared;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// A leading 0 is written and is read back and ignored in readExternal, ahead of the
			// base class data and the flag.
			out.writeInt(0);
			super.writeExternal(out);

			out.writeBoolean(cleared);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, 
				ClassNotFoundException {
			in.readInt();
			super.readExternal(in);

			cleared = in.readBoolean();
		}

		public boolean isCleared() {
			return cleared;
		}

		public void setCleared(boolean cleared) {
			this.cleared = cleared;
		}
	}

	/**
	 * Check box column that shows and sets each row's cleared flag.
	 */
	public static class ClearFieldColumn extends RowObjectGrid.ColumnObject {
        public GridCellRenderer renderer = null;
        public GridCellEditor editor = null;

        public ClearFieldColumn() {
			super(resourceBundle, "Clear", null);
		}

		@Override
		public boolean setValue(Object row, Object value) {
			// Only Boolean values are accepted; anything else returns false and leaves the row
			// unchanged.
			if (value instanceof Boolean) {
				((ClearableFieldUpdater) row).setCleared(((Boolean) value).booleanValue());
				return true;
			}

			return false;
		}

		@Override
		public Object getValue(Object row) {
			// A null row shows as unchecked.
			return new Boolean(row != null ? ((ClearableFieldUpdater) row).isCleared() : false);
		}

		@Override
		public GridCellRenderer createCellRenderer(RowObjectGrid g, int rowIndex, 
				int columnIndex, Object value) {
			// Created on first use and then shared by every cell in the column; the editor below
			// works the same way.
			if (renderer == null) {
				renderer = new GridCellCheckBoxRenderer();
			}

			return renderer;
		}

		@Override
		public GridCellEditor createCellEditor(RowObjectGrid g, int rowIndex, 
				int columnIndex, Object value) {
			if (editor == null) {
				editor = new GridCellCheckBoxEditor();
			}

			return editor;
		}
	}

	/**
	 * Progress dialog that starts the simulator's thread and closes when the simulator reports it
	 * has finished.
	 */
	class PooledRiskRunDialog extends ExtJDialog implements ActionListener {
		private JPanel panel = new JPanel();
		private ExtJLabel runningLabel = 
				new ExtJLabel(resourceBundle, "RunningSimulationsMsg");
		private ExtJLabel statusLabel = new ExtJLabel();
		private ExtJLabel finishingLabel = 
				new ExtJLabel(resourceBundle, "FinishingMsg");
		private ExtJLabel simulationsPerformedLabel = 
				new ExtJLabel(resourceBundle, "NumSimulsPerfomedLbl");
		private ExtJLabel countLabel = new ExtJLabel();
		private JProgressBar progressBar = new JProgressBar(0, 100);
		private ExtJButton cancelButton = new ExtJButton(resourceBundle, "CancelBtn");
		private Timer timer;
		private PooledRiskSimulator simulator;

		public PooledRiskRunDialog(PooledRiskSimulator sim) {
			super(Client.getFrame(), resourceBundle, 
					"Pooled_Risk_Simulation_Status", true);
			setName("dlgPooledRiskRun");

			simulator = sim;

			statusLabel.setText(sim.getIterator().getShortDescription());

			panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			panel.setLayout(new ExtGridBagLayout());

			panel.add(runningLabel,
			  new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
				  GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			panel.add(simulationsPerformedLabel,
			  new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
				  GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			panel.add(countLabel,
			  new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHEAST,
				  GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			panel.add(statusLabel,
			  new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
				  GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			panel.add(finishingLabel,
			  new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHEAST,
				  GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			panel.add(progressBar,
			  new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.SOUTH,
				  GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
			panel.add(cancelButton,
			  new GridBagConstraints(0, 4, 2, 1, 1, 1, GridBagConstraints.SOUTH,
				  GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(panel, BorderLayout.CENTER);
			cancelButton.addActionListener(this);
			pack();

			// Ticks every 1000 ms, starting at once. It is started before the thread so the labels
			// fill in from the first moment.
			timer = new Timer(1000, this);
			timer.setInitialDelay(0);
			timer.start();
			new Thread(simulator).start();

			show();
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() == cancelButton) {
				// Only asks the simulator to stop; the dialog closes on a later tick once
				// isFinished is true.
				simulator.stop();
			} else if (evt.getSource() == timer) {
				if (simulator.isFinished()) {
					timer.stop();
					dispose();
				} else {
					finishingLabel.setText(simulator.getIterator().getFullDescription());
					countLabel
							.setText(Integer.toString(simulator.getCompletedRuns()));
					// The iterator's getIterationCount gives a percentage, which fits the 0 to 100
					// range of the progress bar.
					progressBar.setValue(simulator.getIterator().getIterationCount());
				}
			}
		}
	}

	/**
	 * Dialog around a FieldUpdaterGrid for adding, removing and editing updater rows. It records
	 * whether the user confirmed with OK.
	 */
	public static class FieldUpdaterDialog extends ExtJDialog 
			implements ActionListener {
		private List updaters;
		private ExtJButton deleteRowButton = new ExtJButton();
		private ExtJButton insertRowButton = new ExtJButton();
		private FieldUpdaterGrid grid;
		private ExtJButton cancelButton = new ExtJButton(resourceBundle, "CancelBtn");
		private ExtJButton okButton = new ExtJButton(resourceBundle, "OK");
		private ExtJButton helpButton = new ExtJButton(resourceBundle, "Help");
		private boolean confirmed;

		public FieldUpdaterDialog(Sandbox sandbox, FieldUpdaterGrid inGrid) {
			super(Client.getFrame(), resourceBundle, 
					"Advanced_field_updating_", true);
			setName("dlgAdvancedFieldUpdating");
			updaters = inGrid.getRows();
			grid = inGrid;
			confirmed = false;

         ExtAction action = new ExtAction(resourceBundle, "", "InsertBefore_Tip",
                     ImageUtil.loadMenuIcon("insertbefore.png"));
         action.setPrimaryText("tbactionInsertRowBeforeDialog");
         insertRowButton.installAction(action);

			action = new ExtAction(resourceBundle, "", "Delete_Tip",
                     ImageUtil.loadMenuIcon("delete.png"));
			action.setPrimaryText("tbactionDeleteRowDialog");
         deleteRowButton.installAction(action);

			ExtJToolBar controlPanel = new ExtJToolBar();
			controlPanel.setRequestFocusEnabled(false);
			controlPanel.setBorderPainted(false);
			controlPanel.setFloatable(false);
			controlPanel.add(insertRowButton);
			controlPanel.add(deleteRowButton);

			JPanel buttonPanel = new JPanel();
			// With one row set, GridLayout ignores the column count, so all three buttons fit in
			// that row.
			buttonPanel.setLayout(new GridLayout(1, 2, 12, 12));
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			buttonPanel.add(helpButton);

			JPanel panel = new JPanel();
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(panel, BorderLayout.CENTER);
			panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			panel.setLayout(new ExtGridBagLayout());
			panel.add(controlPanel,
			  new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
              GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
			panel.add(grid,
			  new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
			  GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
			panel.add(buttonPanel,
			  new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST,
			  GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

			insertRowButton.addActionListener(this);
			deleteRowButton.addActionListener(this);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			helpButton.addActionListener(this);

			pack();
		}

        @Override
        public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() == okButton) {
				// OK does nothing while the cell edit in progress is not accepted. Once it is,
				// rows missing a target or source field are removed from the grid's row list.
				if (grid.stopEditing()) {
					for (Iterator i = updaters.iterator(); i.hasNext();) {
						FieldUpdater updater = (FieldUpdater) i.next();

						if (updater.targetField == null || 
								updater.sourceField == null)
							i.remove();
					}

					confirmed = true;
					dispose();
				}
			} else if (evt.getSource() == cancelButton) {
				dispose();
			} else if (evt.getSource() == helpButton) {
				openHelp("dlgAdvancedFieldUpdating");
			} else if (evt.getSource() == insertRowButton) {
				// Insert calls the grid's replaceSelectedRow; new rows come from the grid's
				// createRowObject.
				grid.replaceSelectedRow();
			} else if (evt.getSource() == deleteRowButton) {
				grid.removeSelectedRows();
			}
		}

		public boolean getFieldData() {
			return confirmed;
		}
	}

	/**
	 * The static helpers below give the inner ExpressionPanel access to the dialog's private
	 * fields and methods; refreshState runs updateEnabledStates.
	 */
	public static FieldUpdaterGrid.SourceFieldColumn getSourceFieldColumn(PooledRiskSetUpDialog pooledRiskSetUpDialog) {
		return pooledRiskSetUpDialog.sourceFieldColumn;
	}

    public static ExpressionComboPanel getExpressionPanel(PooledRiskSetUpDialog pooledRiskSetUpDialog) {
		return pooledRiskSetUpDialog.expressionPanel;
	}

    public static boolean setFormulaValid(PooledRiskSetUpDialog pooledRiskSetUpDialog, boolean flag) {
		pooledRiskSetUpDialog.formulaValid = flag;
        return flag;
	}

    public static boolean checkBufferFormula(PooledRiskSetUpDialog pooledRiskSetUpDialog, ExpressionField expression) {
		return pooledRiskSetUpDialog.hasBufferOperator(expression);
	}

    public static boolean isFormulaValid(PooledRiskSetUpDialog pooledRiskSetUpDialog) {
		return pooledRiskSetUpDialog.formulaValid;
	}

    public static ExtJRadioButton getIterationsRadio(PooledRiskSetUpDialog pooledRiskSetUpDialog) {
		return pooledRiskSetUpDialog.iterationsRadio;
	}

    public static ExtJTextField getIterationsField(PooledRiskSetUpDialog pooledRiskSetUpDialog) {
		return pooledRiskSetUpDialog.iterationsField;
	}

    public static void refreshState(PooledRiskSetUpDialog pooledRiskSetUpDialog) {
		pooledRiskSetUpDialog.updateEnabledStates();
	}

    public static Sandbox getSandbox(PooledRiskSetUpDialog dialog) {
		return dialog.sandbox;
	}

}

/*
 * Presents the user's assignment settings as titled groups of Swing controls laid out on grid
 * bags, and enables some checkboxes only while the option they refine is chosen. Values come in
 * through setOptions and go back through storeOptions into the same options instance. The caller
 * reads and clears the modified flag to learn whether anything changed. The combo box position
 * doubles as the stored default distribution number, so its label order must match the numbering
 * the options object uses.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.help.ParentHelpContainer;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Options panel for assignment behaviour. Widgets mirror an AssignmentOptions object; setOptions
 * copies values in, storeOptions copies them back, and any widget action sets the modified flag.
 */
public class AssignmentOptionsPanel extends JPanel implements ActionListener, ParentHelpContainer
{
	/**
	 * Static fields initialise in textual order, so this bundle must stay declared above
	 * distributionLabels, which reads from it while the class loads.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.AssignmentOptionsPanel");

	/**
	 * Each label's index is the number saved as the default distribution, so reordering entries
	 * changes what is stored; for example, the third entry is saved as 2.
	 */
	public static final String distributionLabels[] =
	{
		resourceBundle.getString("FixedDura"),
		resourceBundle.getString("FixedRate"),
		resourceBundle.getString("FixedEffort"),
		resourceBundle.getString("FixedDuraEff"),
		resourceBundle.getString("FixedRateEff"),
		resourceBundle.getString("FixedEffRate")
	};

	/**
	 * Holds the instance last accepted by setOptions; storeOptions changes it in place, so the
	 * caller sees the edits through its own reference.
	 */
	private AssignmentOptions options;

	private ExtJTitledPanel		distributionPanel = new ExtJTitledPanel();
	private ExtJComboBox		defaultDistributionCombo = new ExtJComboBox();

	private ExtJTitledPanel		lumpSumPanel = new ExtJTitledPanel();
	private ButtonGroup			radioGroup = new ButtonGroup();
	private ExtJRadioButton		recalcPercentRadio = new ExtJRadioButton();
	private ExtJRadioButton		spreadActualsRadio = new ExtJRadioButton();
	private ExtJCheckBox		adjustRemUnitsLumpCheck = new ExtJCheckBox();
	private ExtJCheckBox		clearRemDuraLumpCheck = new ExtJCheckBox();

	private ExtJTitledPanel		distributedPanel = new ExtJTitledPanel();
	private ExtJCheckBox		adjustRemUnitsDistrCheck = new ExtJCheckBox();
	private ExtJCheckBox		clearRemDuraDistrCheck = new ExtJCheckBox();

	private ExtJTitledPanel		onCompletePanel = new ExtJTitledPanel();
	private ExtJCheckBox		autoAccrueLaborCheck = new ExtJCheckBox();
	private ExtJCheckBox		autoAccrueCostCheck = new ExtJCheckBox();

	private ExtGridBagLayout	mainLayout = new ExtGridBagLayout();
	private ExtGridBagLayout	distributionLayout = new ExtGridBagLayout();
	private ExtGridBagLayout	lumpSumLayout = new ExtGridBagLayout();
	private ExtGridBagLayout	distributedLayout = new ExtGridBagLayout();
	private ExtGridBagLayout	onCompleteLayout = new ExtGridBagLayout();

	/**
	 * Set to true by any action from a listened widget and cleared only through setModified, so
	 * the owner decides when a change has been dealt with.
	 */
	private boolean modified;

	private ExtJTitledPanel		approvalPanel = new ExtJTitledPanel();
	private ExtJCheckBox		adjustActualStartCheck = new ExtJCheckBox();
	private ExtJCheckBox		clearReqLaborCheck = new ExtJCheckBox();
	private ExtJCheckBox		keepActualsWithinBoundsCheck = new ExtJCheckBox();

	/**
	 * Construct the options panel.
	 */
	public
	AssignmentOptionsPanel(AssignmentOptions options)
	{
		// The model must be set before setOptions selects an index, or setSelectedIndex would
		// have no items to pick from.
		defaultDistributionCombo.setModel(new DefaultComboBoxModel<>(distributionLabels));
		setName("panelAsgnOptions");
		initComponents();

		// Listeners are added after initComponents and before setOptions, so the programmatic
		// selections during loading also reach actionPerformed and set modified to true.
		defaultDistributionCombo.addActionListener(this);
        recalcPercentRadio.addActionListener(this);
        spreadActualsRadio.addActionListener(this);
        adjustRemUnitsLumpCheck.addActionListener(this);
        clearRemDuraLumpCheck.addActionListener(this);
        adjustRemUnitsDistrCheck.addActionListener(this);
        clearRemDuraDistrCheck.addActionListener(this);
		autoAccrueLaborCheck.addActionListener(this);
		autoAccrueCostCheck.addActionListener(this);
		adjustActualStartCheck.addActionListener(this);
        clearReqLaborCheck.addActionListener(this);
		keepActualsWithinBoundsCheck.addActionListener(this);

 		setOptions(options);
	}

	public void
	setOptions(AssignmentOptions options)
	{
		// A null argument is ignored and leaves both the held options and the widgets unchanged; a
		// panel built with null holds no options, so storeOptions cannot run on it until a later
		// call supplies some.
		if (options != null)
		{
			this.options = options;

			// The stored number is used directly as the combo index; a value of -1 or below, or 6
			// or above, makes JComboBox throw IllegalArgumentException.
			defaultDistributionCombo.setSelectedIndex(this.options.getDefaultDistribution());

			// Both radios are set from the one boolean, so exactly one of them ends up selected.
			recalcPercentRadio.setSelected(this.options.isRecalcPercentComplete());
			spreadActualsRadio.setSelected(!this.options.isRecalcPercentComplete());
			adjustRemUnitsLumpCheck.setSelected(this.options.isAdjustRemUnitsLump());
			clearRemDuraLumpCheck.setSelected(this.options.isClearRemDuraLump());
			adjustRemUnitsDistrCheck.setSelected(this.options.isAdjustRemUnitsDistr());
			clearRemDuraDistrCheck.setSelected(this.options.isClearRemDuraDistr());

			autoAccrueLaborCheck.setSelected(this.options.isAutoAccrueLaborActuals());
			autoAccrueCostCheck.setSelected(this.options.isAutoAccrueCostItemActuals());
			adjustActualStartCheck.setSelected(this.options.isAdjustActualStart());			
			clearReqLaborCheck.setSelected(this.options.isClearReqLabor());
			keepActualsWithinBoundsCheck.setSelected(this.options.isKeepActualsWithinBounds());

 			// Runs only after every widget holds its loaded value, because the enabled state of
 			// the dependent checkboxes is computed from those values.
 			updateState();
		}
	}

	/**
	 * Writes every widget back into the held options and always returns true. Requires that
	 * setOptions has already received non-null options.
	 */
	public boolean
	storeOptions()
	{
		options.setDefaultDistribution(defaultDistributionCombo.getSelectedIndex());
 		// Only the recalculate radio is written back; within the button group the spread choice is
 		// simply its negation.
 		options.setRecalcPercentComplete(recalcPercentRadio.isSelected());
        // Checkboxes are saved by their selected state even while updateState has disabled them,
        // so a disabled option keeps its last value.
        options.setAdjustRemUnitsLump(adjustRemUnitsLumpCheck.isSelected());
        options.setClearRemDuraLump(clearRemDuraLumpCheck.isSelected());
        options.setAdjustRemUnitsDistr(adjustRemUnitsDistrCheck.isSelected());
        options.setClearRemDuraDistr(clearRemDuraDistrCheck.isSelected());

		options.setAutoAccrueLaborActuals(autoAccrueLaborCheck.isSelected());
		options.setAutoAccrueCostItemActuals(autoAccrueCostCheck.isSelected());
		options.setAdjustActualStart(adjustActualStartCheck.isSelected());
		options.setClearReqLabor(clearReqLaborCheck.isSelected());
		options.setKeepActualsWithinBounds(keepActualsWithinBoundsCheck.isSelected());
		
		return true;
	}

	public void
	setModified(boolean val)
	{
		modified = val;
	}

	public boolean
	isModified()
	{
		return modified;
	}

	private void
	initComponents()
	{
		defaultDistributionCombo.setBundle(resourceBundle, "cbDefaultDistr");
        // This name is set again later in this method, so the component finally carries
        // chkKeepActualsWithinBounds.
        keepActualsWithinBoundsCheck.setName("chkKeepAppliedTimesheet");
        autoAccrueLaborCheck.setName("chkAutoAccrueLaborActuals");
        autoAccrueCostCheck.setName("chkAutoAccrueCostItemActuals");
		spreadActualsRadio.setName("rbSpreadActuals");		
		recalcPercentRadio.setName("rbRecalcPercComplete");
		adjustRemUnitsLumpCheck.setName("chkAdjustRemUnitsLump");
		clearRemDuraLumpCheck.setName("chkClearRemDuraLump");
		adjustRemUnitsDistrCheck.setName("chkAdjustRemUnitsDistr");
		clearRemDuraDistrCheck.setName("chkClearRemDuraDistr");
		adjustActualStartCheck.setName("chkAdjustActualStart");
		clearReqLaborCheck.setName("chkSetTaskRequired");
		keepActualsWithinBoundsCheck.setName("chkKeepAppliedTimesheet");

		// In the main grid, row 0 holds the distribution group in column 0 and the on-complete
		// group in column 1; rows 1 to 3 hold the lump-sum, distributed and approval groups, each
		// spanning both columns.
		setLayout(mainLayout);
		distributionPanel.setLayout(distributionLayout);
		lumpSumPanel.setLayout(lumpSumLayout);
		distributedPanel.setLayout(distributedLayout);
		onCompletePanel.setLayout(onCompleteLayout);

		distributionPanel.setCompoundTitle(resourceBundle, "Default_distribution");
		lumpSumPanel.setCompoundTitle(resourceBundle, "Lump_sum_actual_entry");
		distributedPanel.setCompoundTitle(resourceBundle, "Distributed_actual_entry");
		onCompletePanel.setCompoundTitle(resourceBundle, "On_Complete_change");

		// Putting both radios in one ButtonGroup makes selecting either one clear the other, which
		// storeOptions relies on by saving only one of them.
		radioGroup.add(recalcPercentRadio);
		radioGroup.add(spreadActualsRadio);
		recalcPercentRadio.bindBundle(resourceBundle, "Recalculate_task_s_percent");
		spreadActualsRadio.bindBundle(resourceBundle, "Spread_actuals_over_completed");

		adjustRemUnitsLumpCheck.setTextFromBundle(resourceBundle, "Adjust_remaining_units_to");
		clearRemDuraLumpCheck.setTextFromBundle(resourceBundle, "ClearRemDuraOnLump");
		adjustRemUnitsDistrCheck.setTextFromBundle(resourceBundle, "Adjust_remaining_units_to1");
		clearRemDuraDistrCheck.setTextFromBundle(resourceBundle, "ClearRemDuraOnDistr");

		adjustActualStartCheck.setTextFromBundle(resourceBundle, "AdjustActualStartBtn");
		autoAccrueLaborCheck.setTextFromBundle(resourceBundle, "AutoAccrueLaborActuals");
		autoAccrueCostCheck.setTextFromBundle(resourceBundle, "AutoAccrueCostItemActuals");

		approvalPanel.setLayout(new ExtGridBagLayout());
		approvalPanel.setCompoundTitle(resourceBundle, "DuringApprovalTitle");
		clearReqLaborCheck.setTextFromBundle(resourceBundle, "ClearReqLaborBtn");
		keepActualsWithinBoundsCheck.setTextFromBundle(resourceBundle, "ApplyWithinBoundsBtn");
		keepActualsWithinBoundsCheck.setName("chkKeepActualsWithinBounds");

		approvalPanel.add(clearReqLaborCheck,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		approvalPanel.add(keepActualsWithinBoundsCheck,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		add(distributionPanel,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(6, 6, 3, 6), 0, 0));
		distributionPanel.add(defaultDistributionCombo,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		add(onCompletePanel,
			new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
			new Insets(6, 6, 3, 6), 0, 0));
		onCompletePanel.add(autoAccrueLaborCheck,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			 new Insets(0, 0, 0, 0), 0, 0));
		onCompletePanel.add(autoAccrueCostCheck,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			 new Insets(0, 0, 0, 0), 0, 0));

		add(lumpSumPanel,
			new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(3, 6, 3, 6), 0, 0));
		lumpSumPanel.add(recalcPercentRadio,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		lumpSumPanel.add(spreadActualsRadio,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		// The left insets of 20 and 40 indent each checkbox under the control that enables it in
		// updateState: the adjust box sits under the spread radio, and the clear box under the
		// adjust box.
		lumpSumPanel.add(adjustRemUnitsLumpCheck,
			new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 20, 0, 0), 0, 0));
		lumpSumPanel.add(clearRemDuraLumpCheck,
			new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(0, 40, 0, 0), 0, 0));

		add(distributedPanel,
			new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(3, 6, 3, 6), 0, 0));
		distributedPanel.add(adjustRemUnitsDistrCheck,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		distributedPanel.add(clearRemDuraDistrCheck,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(0, 20, 0, 0), 0, 0));
		distributedPanel.add(adjustActualStartCheck,
			new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));

		// Only this last group has a vertical weight in the main grid, so any extra panel height
		// goes to it while the groups above keep their preferred height.
		add(approvalPanel,
			new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(3, 6, 3, 6), 0, 0));

		ImageUtil.loadMenuIcon("newinput.png");
	}

	/**
	 * Recomputes which dependent checkboxes are usable from the current selections; it changes
	 * only enabled state, never selection.
	 */
	public void
	updateState()
	{
		// For lump-sum entry, adjusting remaining units needs the spread radio, and clearing
		// remaining duration also needs the adjust box ticked; for example, spread chosen with
		// adjust unticked enables adjust but disables clear.
		adjustRemUnitsLumpCheck.setEnabled(spreadActualsRadio.isSelected());
		clearRemDuraLumpCheck.setEnabled(spreadActualsRadio.isSelected() && adjustRemUnitsLumpCheck.isSelected());
		// In the distributed group, clearing remaining duration is offered only while adjusting
		// remaining units is ticked.
		clearRemDuraDistrCheck.setEnabled(adjustRemUnitsDistrCheck.isSelected());
	}

	@Override
	public void
	actionPerformed(ActionEvent event)
	{
		// Only these four widgets drive the enabled state of others; every other source just marks
		// the panel modified.
		if (event.getSource() == recalcPercentRadio || event.getSource() == spreadActualsRadio ||
		    event.getSource() == adjustRemUnitsLumpCheck || event.getSource() == adjustRemUnitsDistrCheck)
			updateState();

		modified = true;
	}
}

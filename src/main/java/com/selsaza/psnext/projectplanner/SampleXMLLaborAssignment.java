/*
 * Builds the labor assignment field set for the XML form and registers it with the inherited
 * DefaultFieldListProvider: twenty-seven fields go through insertField and one, allocated percent,
 * goes through addField. The shared Assignment field classes are given the literal 5, which is the
 * same value getFieldDataProviderId returns, together with a per-field number and the matching
 * LaborAssignment item. The fields are all constructed first and then registered in a different
 * order. The public references are null until initialize runs, and each call builds and registers
 * a new set.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class SampleXMLLaborAssignment extends DefaultFieldListProvider {

	/**
	 * Resources for this class
	 */
	public static ResourceBundle resources =
		ExtResourceBundle.forBaseName("projectplanner.SampleXMLLaborAssignment");

	public static final long serialVersionUID = 4257912333076524125L;
	
	public LaborAssignment.NumField numField;
	public LaborAssignment.RateField rateField;
	public LaborAssignment.ActualEffortField actualEffortField;
	public Assignment.ActualCostField actualCostField;
	public LaborAssignment.RemainingEffortField remainingEffortField;
	public LaborAssignment.TotalEffortField totalEffortField;
	public LaborAssignment.AvailEffortField availEffortField;
	public Assignment.TotalCostField totalCostField;
	public LaborAssignment.BaselineEffortField baselineEffortField;
	public Assignment.BaselineCostField baselineCostField;
	public Assignment.RemainingDelayField remainingDelayField;
	public Assignment.ScheduledStartField scheduledStartField;
	public Assignment.RemainingStartField remainingStartField;
	public Assignment.ScheduledFinishField scheduledFinishField;
	public Assignment.BaselineStartField baselineStartField;
	public Assignment.BaselineFinishField baselineFinishField;
	public LaborAssignment.AllocatedPercentField allocatedPercentField;
	public Assignment.WorkScheduleField workScheduleField;

	@Override
	public int getFieldDataProviderId() {
		return 5;
	}

	@Override
	public String toString() {
		// Throws MissingResourceException if the bundle has no "XMLLaborAsgnName" key.
		return resources.getString("XMLLaborAsgnName");
	}

	@Override
	public void initialize(Sandbox sb) {
		numField = new LaborAssignment.NumField(sb);
		rateField = new LaborAssignment.RateField(sb);
		actualEffortField = new LaborAssignment.ActualEffortField(sb);
		// Each Assignment field here takes the id 5, its own number and a LaborAssignment item. No
		// two fields built in this method share a number (8, 10, 12, 13, 14, 16 through 21, 26,
		// 69, 73, 78, 79, 1001), so a new field needs a number not already used here.
		actualCostField = new Assignment.ActualCostField(sb, 5, 8, LaborAssignment.actualCostItem);
		remainingEffortField = new LaborAssignment.RemainingEffortField(sb);
		// Remaining cost and the three earned value fields are local variables, so once initialize
		// returns this object keeps no reference to them.
		Assignment.RemainingCostField remainingCostField = new Assignment.RemainingCostField(sb, 5, 10, LaborAssignment.remainingCostItem);
		totalEffortField = new LaborAssignment.TotalEffortField(sb);
		availEffortField = new LaborAssignment.AvailEffortField(sb);
		totalCostField = new Assignment.TotalCostField(sb, 5, 12, LaborAssignment.costItem);
		remainingDelayField = new Assignment.RemainingDelayField(sb, 5, 16, LaborAssignment.remainingDelayItem);
		scheduledStartField = new Assignment.ScheduledStartField(sb, 5, 17, LaborAssignment.startItem);
		remainingStartField = new Assignment.RemainingStartField(sb, 5, 18, LaborAssignment.remainingStartItem);
		scheduledFinishField = new Assignment.ScheduledFinishField(sb, 5, 19, LaborAssignment.finishItem);
		// The baseline start and finish fields take this class's resources bundle with a key
		// string and -1, in addition to the id, number and item.
		baselineStartField = new Assignment.BaselineStartField(sb, 5, 20, resources, "BaseStartFld", -1, LaborAssignment.baseStartItem);
		baselineFinishField = new Assignment.BaselineFinishField(sb, 5, 21, resources, "BaseFinishFld", -1, LaborAssignment.baseFinishItem);
		// Unlike the Assignment baseline fields, the labor baseline effort constructor takes no
		// provider id; it starts with the number 13 and then the bundle and the "BaseEffortFld"
		// key.
		baselineEffortField = new LaborAssignment.BaselineEffortField(sb, 13, resources, "BaseEffortFld", -1, LaborAssignment.baseEffortItem);
		baselineCostField = new Assignment.BaselineCostField(sb, 5, 14, resources, "BaseCostFld", -1, LaborAssignment.baseCostItem);
		Assignment.ACWPField acwp = new Assignment.ACWPField(sb, 5, 79, LaborAssignment.acwpItem);
		Assignment.BCWSField bcws = new Assignment.BCWSField(sb, 5, 69, LaborAssignment.bcwsItem);
		Assignment.BCWPField bcwp = new Assignment.BCWPField(sb, 5, 73, LaborAssignment.bcwpItem);
		allocatedPercentField = new LaborAssignment.AllocatedPercentField(sb);
		workScheduleField = new Assignment.WorkScheduleField(sb, 5, 78);

		// Registration follows its own order. The distribution type and allow non-uniform fields
		// are created inline with the id 5, their numbers 1001 and 26, and their items.
		insertField(new LaborAssignment.NumField(sb));
   		insertField(new LaborAssignment.IdField(sb));
		insertField(new LaborAssignment.NameField(sb));
		insertField(new LaborAssignment.RBSField(sb));
		insertField(new Assignment.XMLDistributionTypeField(sb, 5, 1001, LaborAssignment.distributionTypeItem));
		insertField(new Assignment.AllowNonUniformField(sb, 5, 26, LaborAssignment.allowNonUniformItem));
        insertField(new LaborAssignment.XMLCalendarUIDField(sb));
		insertField(workScheduleField);
		insertField(rateField);
		insertField(availEffortField);
		insertField(scheduledStartField);
		insertField(scheduledFinishField);
		insertField(remainingStartField);
		insertField(remainingDelayField);
		insertField(baselineStartField);
		insertField(baselineFinishField);
		// This field alone uses addField; every other field in this method uses insertField.
		addField(allocatedPercentField);
		insertField(totalEffortField);
		insertField(totalCostField);
		insertField(actualEffortField);
		insertField(actualCostField);
		insertField(remainingEffortField);
		insertField(remainingCostField);
		insertField(baselineEffortField);
		insertField(baselineCostField);
		insertField(acwp);
		insertField(bcws);
		insertField(bcwp);
	}
}

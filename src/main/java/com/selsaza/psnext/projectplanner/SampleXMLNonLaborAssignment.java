/*
 * Builds the non-labor assignment field set for the XML form. It measures units where the labor
 * provider measures effort, and registers twenty-five fields, each through insertField. The shared
 * Assignment constructors receive 12, the value returned by getFieldDataProviderId, plus a
 * per-field number and an item. Construction comes first and registration follows in a separate
 * order, and only some of the built fields are kept in the public references.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class SampleXMLNonLaborAssignment extends DefaultFieldListProvider {

	/**
	 * Resources for this class
	 */
	public static ResourceBundle resources =
		ExtResourceBundle.forBaseName("projectplanner.SampleXMLNonLaborAssignment");

	public static final long serialVersionUID = 888975801321429013L;
	public NonLaborAssignment.ActualUnitsField actualUnitsField;
	public Assignment.ActualCostField actualCostField;
	public NonLaborAssignment.RemainingUnitsField remainingUnitsField;
	public Assignment.RemainingCostField remainingCostField;
	public NonLaborAssignment.TotalUnitsField totalUnitsField;
	public Assignment.TotalCostField totalCostField;
	public NonLaborAssignment.BaselineUnitsField baselineUnitsField;
	public Assignment.BaselineCostField baselineCostField;
	public Assignment.RemainingDelayField remainingDelayField;
	public Assignment.ScheduledStartField scheduledStartField;
	public Assignment.RemainingStartField remainingStartField;
	public Assignment.ScheduledFinishField scheduledFinishField;
	public Assignment.BaselineStartField baselineStartField;
	public Assignment.BaselineFinishField baselineFinishField;
	public NonLaborAssignment.AllocatedPercentField  allocatedPercentField;
	public NonLaborAssignment.AvailUnitsField availUnitsField;
	public Assignment.WorkScheduleField workScheduleField;

	@Override
	public int getFieldDataProviderId() {
		return 12;
	}

	@Override
	public String toString() {
		// Throws MissingResourceException if the bundle has no "NonLaborAsgnName" key.
		return resources.getString("NonLaborAsgnName");
	}

	@Override
	public void initialize(Sandbox sb) {
		// Name, id, distribution type, allow non-uniform, rate and the three earned value fields
		// are local variables. In the labor provider, rate is kept in a public field instead.
		NonLaborAssignment.NameField nameField = new NonLaborAssignment.NameField(sb);
		NonLaborAssignment.IdField idField = new NonLaborAssignment.IdField(sb);
		Assignment.XMLDistributionTypeField distributionType = new Assignment.XMLDistributionTypeField(sb, 12, 1001, LaborAssignment.distributionTypeItem);
		Assignment.AllowNonUniformField allowNonUniform = new Assignment.AllowNonUniformField(sb, 12, 19, NonLaborAssignment.allowNonUniformItem);
		// The per-field numbers passed in this method are all different from one another (3, 5, 7
		// to 15, 19, 63, 65, 67, 68, 1001), so a field added here needs a new number.
		scheduledStartField = new Assignment.ScheduledStartField(sb, 12, 11, NonLaborAssignment.startItem);
		scheduledFinishField = new Assignment.ScheduledFinishField(sb, 12, 13, NonLaborAssignment.finishItem);
		remainingStartField = new Assignment.RemainingStartField(sb, 12, 12, NonLaborAssignment.remainingStartItem);
		remainingDelayField = new Assignment.RemainingDelayField(sb, 12, 10, NonLaborAssignment.remainingDelayItem);
		// The baseline start and finish fields take this class's bundle with a key string and -1,
		// besides the id, number and item.
		baselineStartField = new Assignment.BaselineStartField(sb, 12, 14, resources, "BaseStartFld", -1, NonLaborAssignment.baseStartItem);
		baselineFinishField = new Assignment.BaselineFinishField(sb, 12, 15, resources, "BaseFinishFld", -1, NonLaborAssignment.baseFinishItem);
		NonLaborAssignment.RateField rateField  = new NonLaborAssignment.RateField(sb);
		totalUnitsField = new NonLaborAssignment.TotalUnitsField(sb);
		totalCostField = new Assignment.TotalCostField(sb, 12, 7, NonLaborAssignment.costItem);
		actualUnitsField = new NonLaborAssignment.ActualUnitsField(sb);
		actualCostField = new Assignment.ActualCostField(sb, 12, 3, NonLaborAssignment.actualCostItem);
		remainingUnitsField = new NonLaborAssignment.RemainingUnitsField(sb);
		remainingCostField = new Assignment.RemainingCostField(sb, 12, 5, NonLaborAssignment.remainingCostItem);
		// The baseline units constructor takes no provider id; it starts with 8 and then the
		// bundle, the "BaseUnitsFld" key and -1, in the same way as the labor baseline effort
		// field.
		baselineUnitsField = new NonLaborAssignment.BaselineUnitsField(sb, 8, resources, "BaseUnitsFld", -1, NonLaborAssignment.baseUnitsItem);
		baselineCostField = new Assignment.BaselineCostField(sb, 12, 9, resources, "BaseCostFld", -1, NonLaborAssignment.baseCostItem);
		// The earned value fields are passed 12, this provider's id.
		Assignment.ACWPField acwp = new Assignment.ACWPField(sb, 12, 68, NonLaborAssignment.acwpItem);
		Assignment.BCWSField bcws = new Assignment.BCWSField(sb, 12, 63, NonLaborAssignment.bcwsItem);
		Assignment.BCWPField bcwp = new Assignment.BCWPField(sb, 12, 65, NonLaborAssignment.bcwpItem);
		availUnitsField = new NonLaborAssignment.AvailUnitsField(sb);
		allocatedPercentField = new NonLaborAssignment.AllocatedPercentField(sb);
		workScheduleField  = new Assignment.WorkScheduleField(sb, 12, 67);

		// The id field is inserted ahead of the name field even though the name field is built
		// first, so registration order is set only by this sequence of calls.
		insertField(idField);
		insertField(nameField);
		insertField(distributionType);
		insertField(allowNonUniform);
        // The calendar UID field is created inline and registered between the allow non-uniform
        // field and the work schedule field.
        insertField(new NonLaborAssignment.XMLCalendarUIDField(sb));
		insertField(workScheduleField);
		insertField(rateField);
		insertField(scheduledStartField);
		insertField(scheduledFinishField);
		insertField(remainingStartField);
		insertField(remainingDelayField);
		insertField(baselineStartField);
		insertField(baselineFinishField);
		// Here allocated percent is registered through insertField, whereas the labor provider
		// adds it with addField.
		insertField(allocatedPercentField);
		insertField(totalUnitsField);
		insertField(totalCostField);
		insertField(actualUnitsField);
		insertField(actualCostField);
		insertField(remainingUnitsField);
		insertField(remainingCostField);
		insertField(baselineUnitsField);
		insertField(baselineCostField);
		insertField(acwp);
		insertField(bcws);
		insertField(bcwp);
	}

}

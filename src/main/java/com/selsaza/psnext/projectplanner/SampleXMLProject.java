/*
 * Builds the XML project field set by creating sixty-six Project fields inline against the Sandbox
 * and passing each one to insertField. No field is kept in an instance field, so the instances can
 * be reached only through the inherited provider. The provider id is 1, and the display name is a
 * fixed string rather than a bundle lookup, so it is the same in every locale. Each call to
 * initialize creates and inserts a new set.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;

/**
 * Sample Field List Provider for the XML Project object
 */
public class SampleXMLProject extends DefaultFieldListProvider {

	public static final long serialVersionUID = 3992865431919300294L;

	@Override
	public int getFieldDataProviderId() {
		// The project provider's id is 1, while the task, task link, task step, labor and
		// non-labor providers use 2, 3, 4, 5 and 12.
		return 1;
	}

	@Override
	public String toString() {
		// A literal, so no MissingResourceException can arise, unlike the bundle-backed providers.
		return "XMLProject";
	}

	@Override
	public void initialize(Sandbox sb) {
		// The identity, scheduling mode, dates, managers, calendar and constraint fields come
		// first in the insertion sequence.
		insertField(new Project.CreateDateField(sb));
		insertField(new Project.IdField(sb));
		insertField(new Project.NameField(sb));
		insertField(new Project.XMLScheduleFromStart(sb));
		insertField(new Project.ScheduleDirectionField(sb));
		insertField(new Project.ScheduleMethodField(sb));
		insertField(new Project.FixedProjectField(sb));
		insertField(new Project.ScheduledStartField(sb));
		insertField(new Project.ScheduledFinishField(sb));
		insertField(new Project.AsOfDateField(sb));
		insertField(new Project.XMLManager1Field(sb));
		insertField(new Project.XMLManager2Field(sb));
		insertField(new Project.XMLManager3Field(sb));
		insertField(new Project.XMLFileModeField(sb));
		insertField(new Project.XMLCalendarUIDField(sb));
		insertField(new Project.WorkScheduleField(sb));
		insertField(new Project.StartConstraintField(sb));
		insertField(new Project.FinishConstraintField(sb));
		insertField(new Project.SingleCriticalPathField(sb));
		insertField(new Project.SyncStartDateField(sb));
		insertField(new Project.SyncLatestFinishDateField(sb));
		insertField(new Project.PerformingOrgsField(sb));
		insertField(new Project.OwningOrgField(sb));
		insertField(new Project.LevelPriorityField(sb));
		insertField(new Project.XMLTrackingSourceField(sb));
		insertField(new Project.HonorReqDatesField(sb));
		insertField(new Project.XMLParentAssignmentsField(sb));
		insertField(new Project.XMLSoftAsgnMatchField(sb));
		// The cost figures come in blocks of four: labor effort, total cost, labor cost and cost
		// item cost. The blocks are repeated for total, actual and remaining values, and then for
		// baseline after the current baseline, start and finish fields.
		insertField(new Project.TotalLaborEffortField(sb));
		insertField(new Project.TotalCostField(sb));
		insertField(new Project.TotalLaborCostField(sb));
		insertField(new Project.TotalCostItemCostField(sb));
		insertField(new Project.ActualLaborEffortField(sb));
		insertField(new Project.ActualCostField(sb));
		insertField(new Project.ActualLaborCostField(sb));
		insertField(new Project.ActualCostItemCostField(sb));
		insertField(new Project.RemainingLaborEffortField(sb));
		insertField(new Project.RemainingCostField(sb));
		insertField(new Project.RemainingLaborCostField(sb));
		insertField(new Project.RemainingCostItemCostField(sb));
		insertField(new Project.CurrentBaselineField(sb));
		insertField(new Project.BaselineStartField(sb));
		insertField(new Project.BaselineFinishField(sb));
		insertField(new Project.BaselineLaborEffortField(sb));
		insertField(new Project.BaselineCostField(sb));
		insertField(new Project.BaselineLaborCostField(sb));
		insertField(new Project.BaselineCostItemCostField(sb));
		// The initiator, version and workflow fields sit between the baseline block and the earned
		// value block.
		insertField(new Project.InitiatorField(sb));
		insertField(new Project.XMLVersionField(sb));
		insertField(new Project.WorkFlowField(sb));
		// The nine earned value fields cover ACWP, BCWS and BCWP, each as overall, labor and cost
		// item variants, inserted in that order.
		insertField(new Project.ACWPField(sb));
		insertField(new Project.LaborACWPField(sb));
		insertField(new Project.CostItemACWPField(sb));
		insertField(new Project.BCWSField(sb));
		insertField(new Project.LaborBCWSField(sb));
		insertField(new Project.CostItemBCWSField(sb));
		insertField(new Project.BCWPField(sb));
		insertField(new Project.LaborBCWPField(sb));
		insertField(new Project.CostItemBCWPField(sb));
		// The portfolio folder, ranks, metrics, settable type and validation rule fields end the
		// sequence.
		insertField(new Project.PortfolioFolderField(sb));
		insertField(new Project.OrdinalRankField(sb));
		insertField(new Project.ScaledRankField(sb));
		insertField(new Project.OrdinalsMetricField(sb));
		insertField(new Project.ScaledMetricField(sb));
		insertField(new Project.SettableTypeField(sb));
		insertField(new Project.ValidationRuleField(sb));
	}
}

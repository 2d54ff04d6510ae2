/*
 * Supplies the field list for labor assignments under provider id 5: initialize creates each
 * field, gives it a label key and registers it with addField, and keeps many of them in public
 * fields so other code can reach them directly. Several constructors receive the literal 5 instead
 * of getFieldDataProviderId(), so the two must stay equal. bindData reads remainingEffortField,
 * availEffortField and allocatedPercentField, so it has to run after initialize has set them.
 * getSavedFields and register both work on the list that initialize filled: the first picks out
 * the fields stored in another table's columns, the second appends extra joined fields at most
 * once per field id. getFieldData answers with a value read from the sandbox's user options
 * override, not from any assignment field.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsOverride;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.util.ExtIterator;

import java.util.ResourceBundle;
import java.util.ArrayList;
import java.util.List;

/** 
 * Defines the field provider for the labor assignment fields.
 */
public class SampleLaborAssignment extends SampleFieldListProvider {
	/**
	 * One static bundle serves every instance; toString, the baseline helpers, LockedField and the
	 * data block fields all look their keys up in it.
	 */
	public static ResourceBundle resourceBundle =
		ExtResourceBundle.getBundle("projectplanner.SampleLaborAssignment");

	@Override
	public int getFieldDataProviderId() {
		// This id is passed to most field constructors below, but the literal 5 is also written
		// into LockedField, the cost source, record id, internal id, version and data block
		// fields, so changing it means changing those as well.
		return 5;
	}

	@Override
	public String toString() {
		// The display name is read from the bundle on each call, so it follows the bundle's locale
		// rather than being cached.
		return resourceBundle.getString ("LaborAsgnName");
	} 

	/**
	 * The managed request flag that a request saved from these assignments reads: the user option
	 * override "Submit Resource Requests Automatically" (field 5 of UserOptionsOverride).
	 */
	@Override
	public FieldData getFieldData(FieldSandbox sandbox) {
		// The cast requires the caller to pass a Sandbox; any other FieldSandbox implementation
		// throws ClassCastException here.
		UserOptionsOverride override = ((Sandbox) sandbox).getUserOptionsOverride();
		// Looks up field id 5 on the override object and fetches its value with the override
		// itself as the entity and no suggested slot.
		return FieldSandboxUtilities.getFieldById(override, 5).fetchData(sandbox, override, null);
	}
					   
	/**
	 * Builds every labor assignment field, sets its label key and registers it. Each field id
	 * passed in must be unique within this provider. The ids already used are 8, 10, 12 to 14, 16
	 * to 22, 24 to 27, 29 to 69, 73, 74, 76 to 81, 83 to 105, 110 and 118 to 123; the fields built
	 * from ctx alone pick their own ids.
	 */
	@Override
	public void initialize(Sandbox ctx) {
		// -- create field items --
	   	 numberField = new LaborAssignment.NumField(ctx);
	   	 idField = new LaborAssignment.IdField(ctx);
    	 rbsField = new LaborAssignment.RBSField(ctx);
    	 nameField = new LaborAssignment.NameField(ctx);
    	 desiredJobClassField = new LaborAssignment.DesiredJobClassField(ctx);
    	 desiredSkillsField = new LaborAssignment.DesiredSkillsField(ctx);
    	 rateField = new LaborAssignment.RateField(ctx);
    	 actualEffortField = new LaborAssignment.ActualEffortField(ctx);
    	 // The shared Assignment field classes take the provider id, field id and XML item as
    	 // arguments, while the LaborAssignment classes built from ctx alone need none of them
    	 // here.
    	 actualCostField = new Assignment.ActualCostField(ctx, getFieldDataProviderId(), 8, LaborAssignment.actualCostItem);
    	 remainingEffortField = new LaborAssignment.RemainingEffortField(ctx);
    	 // Held only in a local variable, so after addField below it can be reached only through
    	 // the provider's field list.
    	 Assignment.RemainingCostField remainingCostField = new Assignment.RemainingCostField(ctx, getFieldDataProviderId(), 10, LaborAssignment.remainingCostItem);
    	 totalEffortField = new LaborAssignment.TotalEffortField(ctx);
    	 // defaultColumn and l both refer to the same total effort instance, so a change to one
    	 // assignment changes what both of them point at.
    	 defaultColumn = totalEffortField;
    	 l = totalEffortField;
    	 availEffortField = new LaborAssignment.AvailEffortField(ctx);
    	 totalCostField = new Assignment.TotalCostField(ctx, getFieldDataProviderId(), 12, LaborAssignment.costItem);
    	 remainingDelayField = new Assignment.RemainingDelayField(ctx, getFieldDataProviderId(), 16, LaborAssignment.remainingDelayItem);
    	 scheduledStartField = new Assignment.ScheduledStartField(ctx, getFieldDataProviderId(), 17, LaborAssignment.startItem);
    	 remainingStartField = new Assignment.RemainingStartField(ctx, getFieldDataProviderId(), 18, LaborAssignment.remainingStartItem);
    	 scheduledFinishField = new Assignment.ScheduledFinishField(ctx, getFieldDataProviderId(), 19, LaborAssignment.finishItem);
    	 // Index -1 marks the unnumbered baseline; the numbered baselines built by the helpers get
    	 // n-1, from 0 for baseline 1 up to 13 for baseline 14.
    	 baselineStartField = new Assignment.BaselineStartField(ctx, getFieldDataProviderId(), 20, resourceBundle, "BaseStartFld", -1, LaborAssignment.baseStartItem);
    	 baselineFinishField = new Assignment.BaselineFinishField(ctx, getFieldDataProviderId(), 21, resourceBundle, "BaseFinishFld", -1, LaborAssignment.baseFinishItem);
    	 // Unlike the Assignment baseline classes, the LaborAssignment effort class takes no
    	 // provider id argument.
    	 baselineEffortField = new LaborAssignment.BaselineEffortField(ctx, 13, resourceBundle, "BaseEffortFld", -1, LaborAssignment.baseEffortItem);
    	 baselineCostField = new Assignment.BaselineCostField(ctx, getFieldDataProviderId(), 14, resourceBundle, "BaseCostFld", -1, LaborAssignment.baseCostItem);
		 Assignment.BCWSField bcwsField = new Assignment.BCWSField(ctx, getFieldDataProviderId(), 69);
		 Assignment.BCWPField bcwpField = new Assignment.BCWPField(ctx, getFieldDataProviderId(), 73);
	   	 allocatedPercentField = new LaborAssignment.AllocatedPercentField(ctx);
	   	 Assignment.AllowNonUniformField allowNonUniformField = new Assignment.AllowNonUniformField(ctx, getFieldDataProviderId(), 26, LaborAssignment.allowNonUniformItem);
	   	 Assignment.DistributionTypeField distributionTypeField = new Assignment.DistributionTypeField(ctx, getFieldDataProviderId(), 25, LaborAssignment.distributionTypeItem);
	   	 Assignment.PhysicalPercentCompleteField physicalPercentCompleteField = new Assignment.PhysicalPercentCompleteField(ctx, getFieldDataProviderId(), 74);
	   	 LaborAssignment.WorkPerformedEffortField workPerformedEffortField = new LaborAssignment.WorkPerformedEffortField(ctx);
	   	 LaborAssignment.EffectiveJobClassNameField effectiveJobClassNameField = new LaborAssignment.EffectiveJobClassNameField(ctx);
	   	 
	   	 // Each indirect job class field wraps a DummyJCField, whose only behaviour is to return
	   	 // its code (2 for the description, 9 for the rate); its fetchData yields null.
	   	 LaborAssignment.IndirectJobClassField jobClassDescField = new LaborAssignment.IndirectJobClassField(76, new DummyJCField(1, 2), resourceBundle, "JobClass_Desc");
	   	 LaborAssignment.IndirectJobClassField jobClassRateField = new LaborAssignment.IndirectJobClassField(77, new DummyJCField(2, 9), resourceBundle, "JobClass_Rate");
	   	 
	   	 LaborAssignment.EffectiveSkillsField effectiveSkillsField = new LaborAssignment.EffectiveSkillsField(ctx);
	   	 Assignment.WorkScheduleField workScheduleField = new Assignment.WorkScheduleField(ctx, getFieldDataProviderId(), 78);
	   	 Assignment.ACWPField acwpField = new Assignment.ACWPField(ctx, getFieldDataProviderId(), 79);
	   	 Assignment.DesiredOrganizationField desiredOrganizationField = new Assignment.DesiredOrganizationField(ctx, getFieldDataProviderId(), 80, true);
	   	 Assignment.EffectiveOrganizationField effectiveOrganizationField = new Assignment.EffectiveOrganizationField(ctx, getFieldDataProviderId(), 81);
		 remainingDurationField = new Assignment.RemainingDurationField(ctx, getFieldDataProviderId(), 24);
		 totalDurationField = new Assignment.TotalDurationField(ctx, getFieldDataProviderId(), 83);
		 effortPercentCompleteField = new Assignment.EffortPercentCompleteField(ctx, getFieldDataProviderId(), 84);
    	taskReferenceField = new Assignment.TaskReferenceField(ctx, getFieldDataProviderId(), 22);
		resourceReferenceField = new LaborAssignment.ResourceReferenceField(ctx);
		// referenceField is an alias of the resource reference, not a separate field, so it is not
		// registered a second time.
		referenceField = resourceReferenceField;
		// The global reference is built from the provider id and field id 27, with the context
		// passed last, unlike the other constructors.
		globalReferenceField = new Global.GlobalReferenceField(getFieldDataProviderId(), 27, ctx);
	   	 projectReferenceField = new LaborAssignment.ProjectReferenceField(ctx);
	   	 
	   	timesheetReferenceField = new LaborAssignment.TimesheetReferenceField (ctx);
	   	jobClassReferenceField = new LaborAssignment.JobClassReferenceField(ctx);
	   	
	   	completedDateField = new Assignment.CompletedDateField(ctx, getFieldDataProviderId(), 105, (String)null);
	   	actualStartField = new Assignment.ActualStartField(ctx, getFieldDataProviderId(), 103, (String)null);
	   	actualFinishField = new Assignment.ActualFinishField(ctx, getFieldDataProviderId(), 104, (String)null);
	   	
	   	LaborAssignment.MyAssignmentReferenceField myAssignmentReferenceField = new LaborAssignment.MyAssignmentReferenceField(ctx);
	   	LaborAssignment.SkillReferenceField skillReferenceField = new LaborAssignment.SkillReferenceField(ctx);
	   	LaborAssignment.OrganizationReferenceField organizationReferenceField = new LaborAssignment.OrganizationReferenceField(ctx);
	   	
		closedField = new LaborAssignment.ClosedField(ctx);
		// Set on an assignment's user data block when its time entry is locked (read-only rows).
		lockedField = new LockedField(ctx);
		costRateField = new LaborAssignment.CostRateField(ctx);
		actAdjEffortField = new LaborAssignment.ActAdjEffortField(ctx);
		createDateField = new LaborAssignment.CreateDateField(ctx);
		totalEffortChangedField = new LaborAssignment.TotalEffortChangedField(ctx);
		scheduleChangedField = new LaborAssignment.ScheduleChangedField(ctx);


		// The basic labels
		numberField.setLabel("fldLaborAssignment.Number");
		// Labels are bundle key strings, not display text; lockedField gets no label key in this
		// block.
		idField.setLabel("fldLaborAssignment.ID");
		rbsField.setLabel("fldLaborAssignment.RBS");
		nameField.setLabel("fldLaborAssignment.Name");
		desiredJobClassField.setLabel("fldLaborAssignment.JobClassification");
		desiredSkillsField.setLabel("fldLaborAssignment.Skills");
		rateField.setLabel("fldLaborAssignment.Rate");
		actualEffortField.setLabel("fldLaborAssignment.ActualEffort");
		actualCostField.setLabel("fldLaborAssignment.ActualCost");
		remainingEffortField.setLabel("fldLaborAssignment.RemainingEffort");
		remainingCostField.setLabel("fldLaborAssignment.RemainingCost");
		totalEffortField.setLabel("fldLaborAssignment.TotalEffort");
		availEffortField.setLabel("fldLaborAssignment.AvailableEffort");
		totalCostField.setLabel("fldLaborAssignment.TotalCost");
		baselineEffortField.setLabel("fldLaborAssignment.BaselineEffort");
		baselineCostField.setLabel("fldLaborAssignment.BaselineCost");
		remainingDelayField.setLabel("fldLaborAssignment.RemainingDelay");
		scheduledStartField.setLabel("fldLaborAssignment.ScheduledStart");
		remainingStartField.setLabel("fldLaborAssignment.RemainingStart");
		scheduledFinishField.setLabel("fldLaborAssignment.ScheduledFinish");
		baselineStartField.setLabel("fldLaborAssignment.BaselineStart");
		baselineFinishField.setLabel("fldLaborAssignment.BaselineFinish");
		bcwsField.setLabel("fldLaborAssignment.BCWS");
		bcwpField.setLabel("fldLaborAssignment.BCWP");
		allowNonUniformField.setLabel("fldLaborAssignment.AllowNonUniform");
		distributionTypeField.setLabel("fldLaborAssignment.DistributionType");
		allocatedPercentField.setLabel("fldLaborAssignment.PercentAllocated");
		physicalPercentCompleteField.setLabel("fldLaborAssignment.PhysicalPercentComplete");
		workPerformedEffortField.setLabel("fldLaborAssignment.WorkPerformedEffort");
		effectiveJobClassNameField.setLabel("fldLaborAssignment.EffectiveJobClass");
		jobClassDescField.setLabel("fldLaborAssignment.JobClassDesc");
		jobClassRateField.setLabel("fldLaborAssignment.JobClassRate");
		effectiveSkillsField.setLabel("fldLaborAssignment.EffectiveSkills");
		workScheduleField.setLabel("fldLaborAssignment.Calendar");
		acwpField.setLabel("fldLaborAssignment.ACWP");
		desiredOrganizationField.setLabel("fldLaborAssignment.Organization");
		effectiveOrganizationField.setLabel("fldLaborAssignment.EffectiveOrganization");
		remainingDurationField.setLabel("fldLaborAssignment.RemainingDuration");
		totalDurationField.setLabel("fldLaborAssignment.Duration");
		effortPercentCompleteField.setLabel("fldLaborAssignment.EffortPercentComplete");
		taskReferenceField.setLabel("refLaborAssignment.Task");
		resourceReferenceField.setLabel("refLaborAssignment.Resource");
		globalReferenceField.setLabel("refLaborAssignment.Global");
		projectReferenceField.setLabel("refLaborAssignment.Project");
		timesheetReferenceField.setLabel("refLaborAssignment.Timesheet");
		actualStartField.setLabel("fldLaborAssignment.ActualStart");
		actualFinishField.setLabel("fldLaborAssignment.ActualFinish");
		completedDateField.setLabel("fldLaborAssignment.CompletedDate");
		jobClassReferenceField.setLabel("refLaborAssignment.JobClassification");
		myAssignmentReferenceField.setLabel("refLaborAssignment.MyWorkAssignment");
		skillReferenceField.setLabel("refLaborAssignment.Skill");
		organizationReferenceField.setLabel("refLaborAssignment.Organization");
		closedField.setLabel("fldLaborAssignment.Closed");
		costRateField.setLabel("fldLaborAssignment.ResourceCostRate");
		actAdjEffortField.setLabel("fldLaborAssignment.ActualEffortAdjustment");
		createDateField.setLabel("fldLaborAssignment.CreationDate");
		totalEffortChangedField.setLabel("fldLaborAssignment.TotalEffortChanged");
		scheduleChangedField.setLabel("fldLaborAssignment.ScheduleChanged");

		// Registration is a separate pass, so a field built above but never passed to addField
		// would take no part in the provider's field list.
		addField(numberField);
	   	addField(idField);
		addField(rbsField);
	   	addField(nameField);
	   	addField(desiredJobClassField);
	   	addField(desiredSkillsField);
	   	addField(rateField);
	   	addField(distributionTypeField);
	   	addField(allowNonUniformField);
	   	addField(actualEffortField);
	   	addField(actualCostField);
	   	addField(remainingEffortField);
	   	addField(remainingCostField);
	   	addField(totalEffortField);
	   	addField(totalCostField);
	   	addField(availEffortField);
	   	addField(remainingDelayField);
	   	addField(scheduledStartField);
	   	addField(remainingStartField);
		addField(scheduledFinishField);
		addField(baselineStartField);
		addField(baselineFinishField);
		addField(bcwsField);
		addField(baselineEffortField);
		addField(baselineCostField);
	   	// The numbered baselines use field ids 29 to 38 for baselines 1 to 10 and 85 to 88 for
	   	// baselines 11 to 14; for example, the call with (29, 1) builds baseline 1's start field
	   	// with index 0.
	   	addBaselineStarts(ctx, 29, 1);
	   	addBaselineStarts(ctx, 30, 2);
	   	addBaselineStarts(ctx, 31, 3);
	   	addBaselineStarts(ctx, 32, 4);
	   	addBaselineStarts(ctx, 33, 5);
	   	addBaselineStarts(ctx, 34, 6);
	   	addBaselineStarts(ctx, 35, 7);
	   	addBaselineStarts(ctx, 36, 8);
	   	addBaselineStarts(ctx, 37, 9);
	   	addBaselineStarts(ctx, 38, 10);
	   	addBaselineStarts(ctx, 85, 11);
	   	addBaselineStarts(ctx, 86, 12);
	   	addBaselineStarts(ctx, 87, 13);
	   	addBaselineStarts(ctx, 88, 14);
	   	// Finish ids follow the same split: 39 to 48, then 89 to 92.
	   	addBaselineFinishes(ctx, 39, 1);
	   	addBaselineFinishes(ctx, 40, 2);
	   	addBaselineFinishes(ctx, 41, 3);
	   	addBaselineFinishes(ctx, 42, 4);
	   	addBaselineFinishes(ctx, 43, 5);
	   	addBaselineFinishes(ctx, 44, 6);
	   	addBaselineFinishes(ctx, 45, 7);
	   	addBaselineFinishes(ctx, 46, 8);
	   	addBaselineFinishes(ctx, 47, 9);
	   	addBaselineFinishes(ctx, 48, 10);
	   	addBaselineFinishes(ctx, 89, 11);
	   	addBaselineFinishes(ctx, 90, 12);
	   	addBaselineFinishes(ctx, 91, 13);
	   	addBaselineFinishes(ctx, 92, 14);
	   	// Effort ids are 49 to 58, then 93 to 96.
	   	addBaselineEfforts(ctx, 49, 1);
	   	addBaselineEfforts(ctx, 50, 2);
	   	addBaselineEfforts(ctx, 51, 3);
	   	addBaselineEfforts(ctx, 52, 4);
	   	addBaselineEfforts(ctx, 53, 5);
	   	addBaselineEfforts(ctx, 54, 6);
	   	addBaselineEfforts(ctx, 55, 7);
	   	addBaselineEfforts(ctx, 56, 8);
	   	addBaselineEfforts(ctx, 57, 9);
	   	addBaselineEfforts(ctx, 58, 10);
	   	addBaselineEfforts(ctx, 93, 11);
	   	addBaselineEfforts(ctx, 94, 12);
	   	addBaselineEfforts(ctx, 95, 13);
	   	addBaselineEfforts(ctx, 96, 14);
	   	// Cost ids are 59 to 68, then 97 to 100.
	   	addBaselineCosts(ctx, 59, 1);
	   	addBaselineCosts(ctx, 60, 2);
	   	addBaselineCosts(ctx, 61, 3);
	   	addBaselineCosts(ctx, 62, 4);
	   	addBaselineCosts(ctx, 63, 5);
	   	addBaselineCosts(ctx, 64, 6);
		addBaselineCosts(ctx, 65, 7);
		addBaselineCosts(ctx, 66, 8);
		addBaselineCosts(ctx, 67, 9);
		addBaselineCosts(ctx, 68, 10);
		addBaselineCosts(ctx, 97, 11);
		addBaselineCosts(ctx, 98, 12);
		addBaselineCosts(ctx, 99, 13);
		addBaselineCosts(ctx, 100, 14);
		addField(workPerformedEffortField);
		addField(bcwpField);
		addField(physicalPercentCompleteField);
		addField(taskReferenceField);
		addField(resourceReferenceField);
		addField(globalReferenceField);
		addField(allocatedPercentField);
		addField(effectiveJobClassNameField);
		addField(jobClassDescField);
		addField(jobClassRateField);
		addField(effectiveSkillsField);
		addField(workScheduleField);
		addField(acwpField);
		addField(desiredOrganizationField);
		addField(effectiveOrganizationField);
		addField(projectReferenceField);
		addField(timesheetReferenceField);
		addField(jobClassReferenceField);
		addField(remainingDurationField);
		addField(totalDurationField);
		addField(effortPercentCompleteField);
		addField(actualStartField);
		addField(actualFinishField);
		addField(completedDateField);
		addField(myAssignmentReferenceField);
	   	addField(skillReferenceField);
	   	addField(organizationReferenceField);
	   	addField(closedField);
	   	addField(lockedField);
	   	// The cost source field (provider 5, id 110) is created inline, so no public field keeps a
	   	// handle to it.
	   	addField(new ResAssignmentCostSourceField(ctx, 5, 110, LaborAssignment.resources, "CostSourceFld", "fldLaborAssignment.ResourceCostSource"));
		addField(costRateField);
		addField(actAdjEffortField);
		addField(createDateField);
		addField(totalEffortChangedField);
		addField(scheduleChangedField);
	 	// The commitment reference and the record unique id field (id 118) are also registered
	 	// without being stored in a field of this class.
	 	addField(new LaborAssignment.ResourceCommitmentReferenceField(ctx));
	 	addField(new LaborAssignment.RecordUniqueIDField(ctx, 5, 118));
	 	
	 	// The three internal id fields (ids 119 to 121) are bound to the assignment table's
	 	// project, resource and task id columns and get a null label; getSavedFields leaves them
	 	// out by identity, so they must stay stored in these fields.
	 	projectInternalIdField = new Assignment.ProjectInternalIdField(ctx, 5, LaborAssignment.resources, "ProjectID", 119, AssignmentTableDef.projectId);
	 	projectInternalIdField.setLabel((String) null);
	 	addField(projectInternalIdField);
		
	 	resourceInternalIdField = new Assignment.ResourceInternalIdField(ctx, 5, LaborAssignment.resources, "ResourceID", 120, AssignmentTableDef.resourceId);
	 	resourceInternalIdField.setLabel((String) null);
	 	addField(resourceInternalIdField);
		
	 	taskInternalIdField = new Assignment.TaskInternalIdField(ctx, 5, LaborAssignment.resources, "TaskID", 121, AssignmentTableDef.taskId);
	 	taskInternalIdField.setLabel((String) null);
	 	addField(taskInternalIdField);		
	 	
	 	// Version id field 122, passed null as its last argument and given a null label like the
	 	// internal id fields.
	 	versionIdField = new Global.VersionIDField(ctx, 5, 122, null);
	 	versionIdField.setLabel((String) null);
	 	addField(versionIdField);

	 	// Extended values of the assignment, kept in its user data block (the My Work assignment
	 	// answers them from its cached data).
	 	descriptionField = new DataBlockField(5, 124, resourceBundle, "DescriptionFld", new FieldStringData(ctx));
	 	// The data block fields use ids 124 to 128, each with its own data type: string for
	 	// description, notes and state, date for the constraint date and double for the custom
	 	// number.
	 	descriptionField.setLabel("fldLaborAssignment.Description");
	 	addField(descriptionField);
	 	notesField = new DataBlockField(5, 125, resourceBundle, "NotesFld", new FieldStringData(ctx));
	 	notesField.setLabel("fldLaborAssignment.Notes");
	 	addField(notesField);
	 	stateField = new DataBlockField(5, 126, resourceBundle, "StateFld", new FieldStringData(ctx));
	 	stateField.setLabel("fldLaborAssignment.State");
	 	addField(stateField);
	 	constraintDateField = new DataBlockField(5, 127, resourceBundle, "ConstraintDateFld", new FieldDateData(ctx));
	 	constraintDateField.setLabel("fldLaborAssignment.ConstraintDate");
	 	addField(constraintDateField);
	 	customNumberField = new DataBlockField(5, 128, resourceBundle, "CustomNumberFld", new FieldDoubleData(ctx));
	 	customNumberField.setLabel("fldLaborAssignment.CustomNumber");
	 	addField(customNumberField);
	}

	/** Internal method that creates baseline start fields. */
	private void addBaselineStarts(Sandbox ctx, int fieldId, int n) {
		// For n = 3 this builds field fieldId with resource key "BaseNStartFld3", index 2 and XML
		// item "Base3Start".
		Assignment.BaselineStartField f = new Assignment.BaselineStartField(ctx, getFieldDataProviderId(), fieldId, resourceBundle, "BaseNStartFld" + n, n-1, 
						new XMLFieldItem("Base" + n + "Start", false, false));
		// All fourteen numbered start fields share this one label key; only the resource key and
		// the XML item carry the number.
		f.setLabel("fldLaborAssignment.BaselineNStart");
		addField(f);
	}

	/** Internal method that creates baseline finish fields. */
	private void addBaselineFinishes(Sandbox ctx, int fieldId, int n) {
		Assignment.BaselineFinishField f = new Assignment.BaselineFinishField(ctx, getFieldDataProviderId(), fieldId, resourceBundle, "BaseNFinishFld" + n, n-1,
						new XMLFieldItem("Base" + n + "Finish", false, false));
		// Same pattern as the starts, with XML items named "BaseNFinish" where N is the baseline
		// number.
		f.setLabel("fldLaborAssignment.BaselineNFinish");
		addField(f);
	}

	/** Internal method that creates baseline effort fields. */
	private void addBaselineEfforts(Sandbox ctx, int fieldId, int n) {
		// Effort baselines are written to XML as "BaseNUnits" items, not "BaseNEffort", and this
		// class takes no provider id argument.
		LaborAssignment.BaselineEffortField f = new LaborAssignment.BaselineEffortField(ctx, fieldId, resourceBundle, "BaseNEffortFld" + n, n-1,
						new XMLFieldItem("Base" + n + "Units", false, false));
		f.setLabel("fldLaborAssignment.BaselineNEffort");
		addField(f);
	}

	/** Internal method that creates baseline cost fields. */
	private void addBaselineCosts(Sandbox ctx, int fieldId, int n) {
		// For n = 14 the XML item is "Base14Cost" and the index is 13.
		Assignment.BaselineCostField f = new Assignment.BaselineCostField(ctx, getFieldDataProviderId(), fieldId, resourceBundle, "BaseNCostFld" + n, n-1,
						new XMLFieldItem("Base" + n + "Cost", false, false));
		f.setLabel("fldLaborAssignment.BaselineNCost");
		addField(f);
	}

    /**
     * All these public fields stay null until initialize runs; code that reads them earlier gets
     * null.
     */
    public LaborAssignment.NumField numberField;
    public LaborAssignment.IdField idField;
	public LaborAssignment.RBSField rbsField;
    public LaborAssignment.NameField nameField;
    public LaborAssignment.DesiredJobClassField desiredJobClassField;
    public LaborAssignment.DesiredSkillsField desiredSkillsField;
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
    public Assignment.TotalDurationField totalDurationField;
    public Assignment.RemainingDurationField remainingDurationField;
    public Assignment.EffortPercentCompleteField effortPercentCompleteField;
    public Assignment.TaskReferenceField taskReferenceField;
    public LaborAssignment.ResourceReferenceField resourceReferenceField;
    public Global.GlobalReferenceField globalReferenceField;
    /**
     * Declared as Field, so callers see only the Field interface of the project reference.
     */
    public Field projectReferenceField;
    public LaborAssignment.TimesheetReferenceField timesheetReferenceField;
    public LaborAssignment.JobClassReferenceField jobClassReferenceField;
    public Assignment.CompletedDateField completedDateField;
    public Assignment.ActualStartField actualStartField;
    public Assignment.ActualFinishField actualFinishField;
    public LaborAssignment.ClosedField closedField;
    /**
     * Holds the LockedField instance (provider 5, id 123).
     */
    public Field lockedField;
    public LaborAssignment.ActAdjEffortField actAdjEffortField;
    public LaborAssignment.CostRateField costRateField;
    public Field createDateField;
    public Field totalEffortChangedField;
    public Field scheduleChangedField;
    public Field projectInternalIdField;
    public Field taskInternalIdField;
    public Field resourceInternalIdField;
    public Field versionIdField;
    /** The field the labor assignment view distributes by default (its distribution item): the total effort. */
    public Field defaultColumn;
    public Field descriptionField;
    public Field notesField;
    public Field stateField;
    public Field constraintDateField;
    public Field customNumberField;
    /** The labor assignment band of the task distribution view (its first distribution option): the total effort. */
    public Field l;
    /** The reference from a labor assignment to its resource, put before resource fields of filters converted to assignment filters. */
    public ReferenceField referenceField;
    
    public static final long serialVersionUID = 4257912601076524125L;

    /**
     * Binds the allocated percent field to remaining effort divided by available effort
     * and gives it a percent format.
     */
    public void bindData(Sandbox ctx) {
        // Builds the formula text from the two fields' names, for example "<remaining effort name>
        // / <available effort name>"; with 30 hours remaining and 40 available, the ratio is 0.75,
        // which the percent format then displays.
        allocatedPercentField.tryParse(ctx, this, remainingEffortField.getName()
                + " / " + availEffortField.getName());
        // The format is set after parsing, so a parse failure inside tryParse still leaves this
        // line to run.
        allocatedPercentField.setFormat(FieldDoubleData.createPercentFormat());
    }
    
    /**
     * Job class sub-field used by the indirect job class fields; it provides no data itself.
     */
    class DummyJCField extends DefaultField {
    	public static final long serialVersionUID = -7351768369132390371L;
    	/**
    	 * Returned by getCode; it is the only value this sub-field supplies to its indirect job
    	 * class field.
    	 */
    	public int code;
    	
    	public DummyJCField(int id, int code) {
			// Passes provider id 8, the given field id, no bundle and no data or operator objects.
			super(8, id, 0, null, "", null, null);
			this.code = code;
		}

		@Override
		public FieldData fetchData(FieldSandbox ctx, FieldDataProvider entity, Slot suggestedSlot) {
			// Always returns null, whatever the entity or slot.
			return null;
		}

		@Override
		public int getCode() {
			return code;
		}
    	
    }

	/** The fields whose values are saved in a column of this provider's table (their ColDefs set): the extra columns an insert or update writes. */
	public List getSavedFields() {
		// Raw list of field objects; callers must cast its elements.
		List saved = new ArrayList();
		ExtIterator it = getFields();
		// reset() puts the iterator at the start before the loop walks the fields.
		for (it.reset(); it.hasNext();) {
			Object f = it.next();
			// the key columns the assignment writes itself
			if (f == projectInternalIdField || f == resourceInternalIdField || f == taskInternalIdField) {
				continue;
			}
			// the Assignment table's own columns (e.g. Closed) are written by processColumns
			if (f instanceof DefaultField && ((DefaultField) f).getColDef() != null
					&& !AssignmentTableDef.getTableName10().equalsIgnoreCase(((DefaultField) f).getColDef().getUnquotedTableName())) {
				saved.add(f);
			}
		}
		// Empty when no registered field meets the test.
		return saved;
	}

	/**
	 * Registers a field joined to assignments (join type 17) that a saved grid column brought in (e.g. the forum
	 * grid's columns), so the sandbox resolves it: added once, found again by its field id.
	 */
	public void register(Field field) {
		// If a field with the same id is already present, the new object is ignored and the first
		// one stays, even when the two differ.
		if (findFieldById(field.getFieldId()) == null) {
			addField(field);
		}
	}

	/** The flag of an assignment's user data block telling that its time entry is locked. */
	public static class LockedField extends DefaultField {
		public static final long serialVersionUID = 1L;

		/**
		 * Leaves the superclass in its default state; it exists only so deserialization can
		 * construct the object.
		 */
		public LockedField() {
			// Serialization only
		}

		public LockedField(Sandbox sandbox) {
			// Provider 5, field id 123, boolean data and FieldDataOperator.none(), so no operators
			// are offered for this field.
			super(5, 123, 1, resourceBundle, "LockedFld", new FieldBooleanData(sandbox), FieldDataOperator.none());
		}
	}
}

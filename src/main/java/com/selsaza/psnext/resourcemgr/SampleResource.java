/*
 * Describes the fields of labor resource objects for field data provider 6. initialize creates the
 * resource's value and reference fields, mostly from the sandbox alone. It registers them with
 * addField in an order that differs from the creation order, and several effort, cost and
 * reference fields are built inline and kept only in the list. initializeWith runs initialize and,
 * for a report sandbox, appends two report-only reference fields. initAllocatedPercentField must
 * run after initialize, because it reads three of the fields that initialize creates.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ResourceBundle;

public class SampleResource extends SampleFieldListProvider {
	
	// Constants
	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("resourcemgr.SampleResource");
	
	public static final long serialVersionUID = -1034528228324388158L;

	// Fields from LaborResource
	
	public LaborResource.WritableField writableField;
	public LaborResource.NumField numField;
	public LaborResource.IdField idField;
	public LaborResource.RBSField rbsField;
	public LaborResource.FirstNameField firstNameField;
	public LaborResource.MiddleNameField middleNameField;
	public LaborResource.LastNameField lastNameField;
	public LaborResource.NameField nameField;
	public LaborResource.CostRateField costRateField;
	public LaborResource.AvailRateField availRateField;
	public LaborResource.WorkScheduleField workScheduleField;
	public LaborResource.PendingWorkScheduleField pendingWorkScheduleField;
	public LaborResource.CalendarStatusField calendarStatusField;
	public LaborResource.OrgField orgField;
	public LaborResource.OrgHistoryField orgHistoryField;
	public LaborResource.ReOrgField reOrgField;
	public LaborResource.JobClassField jobClassField;
	public LaborResource.SkillsField skillsField;
	public LaborResource.DefaultRateField defaultRateField;
	public LaborResource.EmailAddress1Field emailAddress1Field;
	public LaborResource.EmailAddress2Field emailAddress2Field;
	public LaborResource.EmailAddress3Field emailAddress3Field;
	public LaborResource.StatusField statusField;
	public LaborResource.TimeRuleField timeRuleField;
	public LaborResource.TimeRuleOverrideField timeRuleOverrideField;
	public LaborResource.TimeRuleOverrideStartField timeRuleOverrideStartField;
	public LaborResource.TimeRuleOverrideStopField timeRuleOverrideStopField;
	public LaborResource.RemainingEffortField remainingEffortField;	
	public LaborResource.MappedReOrgField mappedReOrgField;
	public LaborResource.AvailEffortField availEffortField;
	public LaborResource.AllocatedPercentField allocatedPercentField;
	public LaborResource.RoleField roleField;
	public LaborResource.UnpublishedDiffsField unpublishedDiffsField;
	public LaborResource.ShouldLevelField shouldLevelField;

	// Fields from Global

	public Global.GlobalReferenceField globalField;

	// Fields from Organization

	public Organization.OrganizationReferenceField organizationField;

	// Reference fields from LaborResource

	public LaborResource.LaborAssignmentReferenceField laborAssignmentField;
	/**
	 * These two stay null unless initializeWith is called with isReportSandbox true; initialize
	 * never assigns them.
	 */
	public LaborResource.ReportSpecificLaborAssignmentReferenceField reportLaborAssignmentField;
	public LaborResource.TimesheetObjectReferenceField timesheetField;
	public LaborResource.JobClassReferenceField jobClassReferenceField;
	public LaborResource.ProjectReferenceField projectField;
	public LaborResource.ReportSpecificProjectReferenceField reportProjectField;
	public LaborResource.TaskReferenceField taskField;
	public LaborResource.ReportSpecificTaskReferenceField reportTaskField;

	public LaborResource.UserReferenceField userField;

	// Fields from Global

	public Global.InternalIDField internalIdField;   // never visible in a UI!
	
	public LaborResource.StartDateField startDateField;
	public LaborResource.EndDateField endDateField;
	
	// Public methods

	@Override
	public int getFieldDataProviderId() {
		// Id 6 is passed as getFieldDataProviderId() to the global and organization reference
		// fields, and as the literal 6 to the internal id field.
		return 6;
	}
	
	@Override
	public String toString() {
		return resourceBundle.getString("Resource");
	}
	
	@Override
	public void initialize(Sandbox sb) {
		
		// Create the fields

		writableField = new LaborResource.WritableField(sb);
		numField = new LaborResource.NumField(sb);
		idField = new LaborResource.IdField(sb);
		rbsField = new LaborResource.RBSField(sb);
		firstNameField = new LaborResource.FirstNameField(sb);
		middleNameField = new LaborResource.MiddleNameField(sb);
		lastNameField = new LaborResource.LastNameField(sb);
		nameField = new LaborResource.NameField(sb);
		costRateField = new LaborResource.CostRateField(sb);
		availRateField = new LaborResource.AvailRateField(sb);
		workScheduleField = new LaborResource.WorkScheduleField(sb);
		pendingWorkScheduleField = new LaborResource.PendingWorkScheduleField(sb);
		calendarStatusField = new LaborResource.CalendarStatusField(sb);
		orgField = new LaborResource.OrgField(sb);
		orgHistoryField = new LaborResource.OrgHistoryField(sb);
		reOrgField = new LaborResource.ReOrgField(sb);
		jobClassField = new LaborResource.JobClassField(sb);
		skillsField = new LaborResource.SkillsField(sb);
		defaultRateField = new LaborResource.DefaultRateField(sb);
		emailAddress1Field = new LaborResource.EmailAddress1Field(sb);
		emailAddress2Field = new LaborResource.EmailAddress2Field(sb);
		emailAddress3Field = new LaborResource.EmailAddress3Field(sb);
		statusField = new LaborResource.StatusField(sb);
		timeRuleField = new LaborResource.TimeRuleField(sb);
		timeRuleOverrideField = new LaborResource.TimeRuleOverrideField(sb);
		timeRuleOverrideStartField = new LaborResource.TimeRuleOverrideStartField(sb);
		timeRuleOverrideStopField = new LaborResource.TimeRuleOverrideStopField(sb);
		remainingEffortField = new LaborResource.RemainingEffortField(sb);
		mappedReOrgField = new LaborResource.MappedReOrgField(sb);
		availEffortField = new LaborResource.AvailEffortField(sb);
		allocatedPercentField = new LaborResource.AllocatedPercentField(sb);
		roleField = new LaborResource.RoleField(sb);
		unpublishedDiffsField = new LaborResource.UnpublishedDiffsField(sb);
		shouldLevelField = new LaborResource.ShouldLevelField(sb);
		// Index 42 here, 44 for the organization field and 57 for the internal id field are the
		// only indexes this class assigns.
		globalField = new Global.GlobalReferenceField(
				getFieldDataProviderId(), 42, sb
		);
		// Unlike the global field, this constructor takes the sandbox first, then the provider id
		// and index.
		organizationField = new Organization.OrganizationReferenceField(
				sb, getFieldDataProviderId(), 44
		);
		laborAssignmentField = new LaborResource.LaborAssignmentReferenceField(sb);
		projectField = new LaborResource.ProjectReferenceField(sb);
		reportProjectField = new LaborResource.ReportSpecificProjectReferenceField(sb);
		taskField = new LaborResource.TaskReferenceField(sb);
		reportTaskField = new LaborResource.ReportSpecificTaskReferenceField(sb);
		jobClassReferenceField = new LaborResource.JobClassReferenceField(sb);
		userField = new LaborResource.UserReferenceField(sb);
	
		// Language independent fields

		 
		internalIdField = new Global.InternalIDField(sb, 6, 57, BaseLaborResourceTable.internalIdCol); 
		// The internal id field created just above passes provider id 6 as a literal, index 57,
		// and the base resource table's internal id column.
		startDateField = new LaborResource.StartDateField(sb);
		endDateField = new LaborResource.EndDateField(sb);


		// Add the fields to the list

		addField(writableField);
		// Registration order is separate from creation order: reOrgField and mappedReOrgField are
		// created early but added near the end, after the reference fields.
		addField(numField);
		addField(idField);
		addField(rbsField);
		addField(firstNameField);
		addField(middleNameField);
		addField(lastNameField);
		addField(nameField);
		addField(costRateField);
		addField(availRateField);
		addField(workScheduleField);
		addField(pendingWorkScheduleField);
		addField(calendarStatusField);
		addField(orgField);
		addField(orgHistoryField);
		
		addField(jobClassField);
		
		addField(skillsField);
		addField(defaultRateField);
		addField(emailAddress1Field);
		addField(emailAddress2Field);
		addField(emailAddress3Field);
		addField(statusField);
		addField(timeRuleField);
		addField(timeRuleOverrideField);
		addField(timeRuleOverrideStartField);
		addField(timeRuleOverrideStopField);
		
		// Available effort is added ahead of the assignment and effort fields, while remaining
		// effort, which the allocated percent formula also reads, follows them.
		addField(availEffortField);
		
		addField(laborAssignmentField);
		// Actual effort, total effort and the three cost fields exist only in the list, with no
		// member to reach them by.
		addField(new LaborResource.ActualEffortField(sb));
		addField(remainingEffortField);
		addField(new LaborResource.TotalEffortField(sb));
		addField(new LaborResource.ActualCostField(sb));
		addField(new LaborResource.RemainingCostField(sb));
		addField(new LaborResource.TotalCostField(sb));
		addField(allocatedPercentField);
		addField(roleField);
		addField(unpublishedDiffsField);
		addField(startDateField);		
		addField(endDateField);
		addField(shouldLevelField);
		
		addField(globalField);
		addField(organizationField);
		addField(projectField);
		addField(reportProjectField);
		addField(taskField);
		addField(reportTaskField);
		addField(jobClassReferenceField);
		addField(userField);

		addField(new LaborResource.BaseWorkScheduleField(sb));
		addField(new LaborResource.ActAdjEffortField(sb));
		addField(new LaborResource.CommitmentEffortField(sb));
		addField(new LaborResource.SubmittedCommitEffortField(sb));
		addField(reOrgField);
		addField(mappedReOrgField);
		addField(new LaborResource.PendingAvailEffortField(sb));

		// The internal id field goes in after all the value and reference fields above, followed
		// only by the skills, commitment and commitment rate fields.
		addField(internalIdField);

	    addField(new LaborResource.SkillsReferenceField(sb));
	    addField(new LaborResource.ResourceCommitmentReferenceField(sb));
	    
	    addField(new LaborResource.CommitmentRateField(sb));
	    addField(new LaborResource.SubmittedCommitRateField(sb));
}
	
	/**
	 * With isReportSandbox false the result equals a plain initialize call.
	 */
	@Override
	public void initializeWith(Sandbox sb, boolean isReportSandbox) {
		
		// initialize runs first so the two report fields land after every field it adds.
		initialize(sb);
		
		if (isReportSandbox) {
			
			reportLaborAssignmentField = new LaborResource.ReportSpecificLaborAssignmentReferenceField(sb);
			timesheetField = new LaborResource.TimesheetObjectReferenceField(sb);
	
			// Only these two fields get labels in this class; their keys use a refResource prefix.
			reportLaborAssignmentField.setLabel("refResource.rptLaborAssignment");
			timesheetField.setLabel("refResource.Timesheet");

			addField(reportLaborAssignmentField);
			addField(timesheetField);
		}
	}
	
	/**
	 *  if this method isn't called then the calculation of allocatedPercent will not
	 *  work.
	 *  
	 * @param sb
	 */
	public void initAllocatedPercentField(Sandbox sb) {
		
		// The formula text is the remaining effort field's name divided by the available effort
		// field's name, so both fields must already exist; with 20 remaining and 80 available the
		// result is 0.25.
		allocatedPercentField.setFormula(sb, this, 
								remainingEffortField.getName() + " / " +
								availEffortField.getName());

		// The ratio is displayed with a percent format built by FieldDoubleData.
		allocatedPercentField.setFormat(com.selsaza.psnext.fieldengine.FieldDoubleData.createPercentFormat());	
	}
	
	// Overridden methods

	/**
	 * Clears the reorganization fields when running in a client session.
	 */
	@Override
	public void afterValidate() {
		// All three conditions must hold: client mode, an existing client instance, and not
		// offline; otherwise the reorganization fields keep what clearOptionOne would remove.
		if (Util.isClientMode() && Client.getInstance() != null && !Client.isOfflineMode()) {
			reOrgField.clearOptionOne();
			mappedReOrgField.clearOptionOne();
		}
		
	}
	
}

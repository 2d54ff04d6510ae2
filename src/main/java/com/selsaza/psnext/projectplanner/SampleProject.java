/*
 * Builds the list of fields that describe a project record. initialize creates the fields that
 * other code needs by name and stores them in public members. It then sets label keys on some of
 * them and registers every field with addField, creating the rest inline. initializeWith and
 * addExpressionFields append further fields after that base list, so both depend on initialize
 * having run first. The class also acts as a settable-type provider through getField, getColDef,
 * getOwner and resolveType. getSavedFields filters the registered fields down to those bound to a
 * table column.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.collaboration.SampleForumFile;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.fieldengine.ExpressionFieldBuilder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.workflow.WorkFlowHistoryField;
import com.selsaza.psnext.workflow.WorkFlowState;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.util.ExtIterator;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.List;

/**
 *
 * This class initializes all default projects fields.
 *
 *
 */
public class SampleProject extends SampleFieldListProvider implements SettableType.SettableTypeFieldListProvider {
	/**
	 * Loaded once when the class is initialized and shared by every instance: toString, the
	 * issues, documents and permissions fields, and both expression fields take their text from
	 * it.
	 */
	public static ResourceBundle resourceBundle;
	static {
		resourceBundle = ExtResourceBundle.forBaseName("projectplanner.SampleProject");
	}

	/**
	 * Several constructors below pass the literal 1 rather than calling this method, so changing
	 * the id means changing those arguments too. The global, issues and documents reference fields
	 * do call this method.
	 */
	@Override
	public int getFieldDataProviderId() {
		return 1;
	}

	public static final long serialVersionUID = 3992893001919300294L;

	/**
	 * getString throws MissingResourceException if the bundle lacks the ProjectName key, so any
	 * caller that prints this provider fails in that case.
	 */
	@Override
	public String toString() {
		return resourceBundle.getString("ProjectName");
	}

	/** Project ID field */
	public Project.IdField idField;
	/** Project name field */
	public Field nameField;
	/** The key field of a project row (its name): open/save lists sort and show projects by it. */
	public Field keyField;
	/** First project manager. */
	public Field manager1Field;
	/** Second project manager. */
	public Field manager2Field;
	/** Third project manager. */
	public Field manager3Field;
	/** Project start constraint field. */
	public Project.StartConstraintField startConstraintField;
	/** Project work schedule field. */
	public Project.WorkScheduleField workScheduleField;
	/** Project level priority field. */
	public Project.LevelPriorityField levelPriorityField;
	/** Project scheduled start field. */
	public Field scheduledStartField;
	/** Project scheduled finish field. */
	public Field scheduledFinishField;
	/** Project total cost field. */
	public Project.TotalCostField totalCostField;
	/** Project total labor effort field. */
	public Project.TotalLaborEffortField totalLaborEffortField;
	/** Project task reference. */
	public Project.TaskReferenceField taskReferenceField;
	/** Project labor assignment reference. */
	public Project.LaborAssignmentReferenceField laborAssignmentReferenceField;
	/**
	 * Global reference
	 */
	public Global.GlobalReferenceField globalReferenceField;
	/** Project non-labor resource assignments reference field. */
	public Project.NonLaborAssignmentReferenceField nonLaborAssignmentReferenceField;
	/** Project resource assignments reference field. */
	public Project.ResourceReferenceField resourceReferenceField;
	/** Project non-labor (cost item) resource assignments reference field. */
	public Project.CostItemReferenceField costItemReferenceField;
	/** Project Task reference for report field. */
	public Project.ReportSpecificTaskReferenceField reportTaskReferenceField;
	/** Project labor assignment reference for report field. */
	public Project.ReportSpecificLaborAssignmentReferenceField reportLaborAssignmentReferenceField;
	/** Project non-labor assignment reference for report field. */
	public Project.ReportSpecificNonLaborAssignmentReferenceField reportNonLaborAssignmentReferenceField;

	/** Project Timesheet reference */
	public Project.TimesheetObjectReferenceField timesheetObjectReferenceField;

	/**
	 * Project "closed" attribute.
	 */
	public Project.ClosedField closedField;

	/**
	 * Project private version field
	 */
	public Project.VersionField versionField;

	/**
	 * Project issues reference field.
	 */
	public IssueObject.IssuesReferenceField issuesReferenceField;

	/**
	 * Project documents reference field.
	 */
	public SampleForumFile.DocumentsReferenceField documentsReferenceField;

	/**
	 * Project organization reference field.
	 */
	public Project.OrganizationReferenceField organizationReferenceField;

	/**
	 * Project "Performing Organizations" reference field.
	 */
	public Project.PerformingOrgReferenceField performingOrgReferenceField;
	/**
	 * Project work package reference field
	 */
	public Project.WorkPackageReferenceField workPackageReferenceField;

	/**
	 * Project "prev published date" field.
	 */
	public Field prevPublishedDateField;

	/**
	 * Project "generation" field.
	 */
	public Field generationField;

	/**
	 * Project internal ID field.
	 */
	public Field internalIdField;

	/**
	 * Version ID field.
	 */
	public Field versionIdField;

	/**
	 * Settable type field.
	 */
	public Field settableTypeField;

	/**
	 * Project saved status field: the project initiation email is sent on a project save whose
	 * status here equals 1.
	 */
	public Field initiated;

	/**
	 * Constructor.
	 */
	public SampleProject() {
	}

	public ArrayList pendingFields = new ArrayList();

	/**
	 * Initializes the list of fields
	 */
	@Override
	public void initialize(Sandbox someSandbox) {

		// Fields are created first, then labelled, then added in the order
		// in which they appear.

		// Create fields
		nameField = new Project.NameField(someSandbox);
		// This is an alias to the same object, not a second field, so it is never passed to
		// addField separately and changing nameField later does not update it.
		keyField = nameField;
		manager1Field = new Project.Manager1Field(someSandbox);
		manager2Field = new Project.Manager2Field(someSandbox);
		manager3Field = new Project.Manager3Field(someSandbox);
		startConstraintField = new Project.StartConstraintField(someSandbox);
		workScheduleField = new Project.WorkScheduleField(someSandbox);
		idField = new Project.IdField(someSandbox);
		levelPriorityField = new Project.LevelPriorityField(someSandbox);
		scheduledStartField = new Project.ScheduledStartField(someSandbox);
		scheduledFinishField = new Project.ScheduledFinishField(someSandbox);
		totalCostField = new Project.TotalCostField(someSandbox);
		totalLaborEffortField = new Project.TotalLaborEffortField(someSandbox);
		taskReferenceField = new Project.TaskReferenceField(someSandbox);
		laborAssignmentReferenceField = new Project.LaborAssignmentReferenceField(someSandbox);
		// Unlike the Project.* fields, the global reference takes the provider id first and the
		// sandbox last, along with a number that is passed through unchanged.
		globalReferenceField = new Global.GlobalReferenceField(getFieldDataProviderId(), 31, someSandbox);
		nonLaborAssignmentReferenceField = new Project.NonLaborAssignmentReferenceField(someSandbox);
		resourceReferenceField = new Project.ResourceReferenceField(someSandbox);
		costItemReferenceField = new Project.CostItemReferenceField(someSandbox);
		closedField = new Project.ClosedField(someSandbox);
		versionField = new Project.VersionField(someSandbox);
		// The issues and documents reference fields take their display name from this class's
		// bundle under the given key, in addition to the label set below.
		issuesReferenceField = new IssueObject.IssuesReferenceField(someSandbox, getFieldDataProviderId(), 81, resourceBundle, "IssueRefName");
		documentsReferenceField = new SampleForumFile.DocumentsReferenceField(someSandbox, getFieldDataProviderId(), 113, resourceBundle, "DocRefName");
		organizationReferenceField = new Project.OrganizationReferenceField(someSandbox);
		performingOrgReferenceField = new Project.PerformingOrgReferenceField(someSandbox);
		workPackageReferenceField = new Project.WorkPackageReferenceField(someSandbox);
		prevPublishedDateField = new Project.PrevPublishedDateField(someSandbox);
		generationField = new Project.GenerationField(someSandbox);
		// These two fields are bound to ProjectTableDef columns. getSavedFields skips them by
		// object identity, so replacing either member after initialize would let the old instance
		// through that filter.
		internalIdField = new Global.InternalIDField(someSandbox, 1, 117, ProjectTableDef.internalIdCol);
		versionIdField = new Global.VersionIDField(someSandbox, 1, 118, ProjectTableDef.idVersionCol);
		settableTypeField = new Project.SettableTypeField(someSandbox);
		initiated = new Project.SavedStatusField(someSandbox);

		// Setup labels
		taskReferenceField.setLabel("refProject.Task");
		laborAssignmentReferenceField.setLabel("refProject.LaborAssignment");
		globalReferenceField.setLabel("refProject.Global");
		nonLaborAssignmentReferenceField.setLabel("refProject.CostItemAssignment");
		resourceReferenceField.setLabel("refProject.PerformingResources");
		costItemReferenceField.setLabel("refProject.PerformingCostItems");
		issuesReferenceField.setLabel("refProject.Issue");
		organizationReferenceField.setLabel("refProject.OwningOrg");
		performingOrgReferenceField.setLabel("refProject.PerformingOrganizations");
		workPackageReferenceField.setLabel("refProject.Workpackage");
		documentsReferenceField.setLabel("refProject.Document");
		internalIdField.setLabel("fldProject.InternalID");
		// The cast makes the null argument resolve to setLabel(String), the same overload used
		// with the literal keys above.
		versionIdField.setLabel((String) null); // No label for version id

		// Order fields
		addField(idField);
		addField(nameField);
		addField(manager1Field);
		addField(manager2Field);
		addField(manager3Field);
		addField(startConstraintField);
		// Inline fields like this one are registered but keep no member reference.
		addField(new Project.SingleCriticalPathField(someSandbox));
		addField(scheduledStartField);
		addField(scheduledFinishField);
		addField(new Project.PerformingOrgsField(someSandbox));
		addField(new Project.FileModeField(someSandbox));
		addField(workScheduleField);
		addField(taskReferenceField);
		addField(levelPriorityField);
		addField(new Project.TrackingSourceField(someSandbox));
		addField(laborAssignmentReferenceField);
		addField(new Project.ActualLaborEffortField(someSandbox));
		addField(new Project.ActualLaborCostField(someSandbox));
		addField(new Project.ActualCostItemCostField(someSandbox));
		addField(new Project.ActualCostField(someSandbox));
		addField(new Project.RemainingLaborEffortField(someSandbox));
		addField(new Project.RemainingLaborCostField(someSandbox));
		addField(new Project.RemainingCostItemCostField(someSandbox));
		addField(new Project.RemainingCostField(someSandbox));
		addField(new Project.BaselineLaborEffortField(someSandbox));
		addField(new Project.BaselineLaborCostField(someSandbox));
		addField(new Project.BaselineCostItemCostField(someSandbox));
		addField(new Project.BaselineCostField(someSandbox));
		addField(new Project.BaselineStartField(someSandbox));
		addField(new Project.BaselineFinishField(someSandbox));
		addField(new Project.CurrentBaselineField(someSandbox));
		addField(new Project.TotalLaborCostField(someSandbox));
		addField(new Project.TotalCostItemCostField(someSandbox));
		addField(totalLaborEffortField);
		addField(totalCostField);
		addField(new Project.IssuesField(someSandbox));
		addField(new Project.InitiatorField(someSandbox));
		addField(globalReferenceField);
		addField(versionField);
		addField(new Project.AsOfDateField(someSandbox));
		addField(new Project.WorkFlowField(someSandbox));
		addField(new Project.OwningOrgField(someSandbox));
		addField(new Project.ApprovedField(someSandbox));
		addField(new Project.DefaultEVMethodField(someSandbox));
		// The saved-status field is registered between the earned-value method field and the
		// earned-value cost fields.
		addField(initiated);
		addField(new Project.LaborACWPField(someSandbox));
		addField(new Project.CostItemACWPField(someSandbox));
		addField(new Project.ACWPField(someSandbox));
		addField(new Project.LaborBCWSField(someSandbox));
		addField(new Project.CostItemBCWSField(someSandbox));
		addField(new Project.BCWSField(someSandbox));
		addField(new Project.LaborBCWPField(someSandbox));
		addField(new Project.CostItemBCWPField(someSandbox));
		addField(new Project.BCWPField(someSandbox));
		addField(nonLaborAssignmentReferenceField);
		addField(resourceReferenceField);
		addField(costItemReferenceField);
		addField(new Project.CreateDateField(someSandbox));
		addField(new Project.LastModDateField(someSandbox));
		addField(new Project.LastModByField(someSandbox));
		addField(new Project.InterlinkSourceInfoField(someSandbox));
		addField(new Project.StartedField(someSandbox));
		addField(new Project.PercentCompleteField(someSandbox));
		addField(new Project.PublishedDateField(someSandbox));
		addField(new Project.MaxTaskIdField(someSandbox));
		addField(new Project.HonorReqDatesField(someSandbox));
		addField(closedField);
		addField(new Project.SoftAssignmentCostSourceField(someSandbox));
		addField(organizationReferenceField);
		addField(performingOrgReferenceField);
		addField(issuesReferenceField);
		addField(workPackageReferenceField);
		// This field reads its text from Project.resourceBundle rather than this class's bundle,
		// using the key DefResAssignCostSourceFld and the label key that follows it.
		addField(new ResAssignmentCostSourceField(someSandbox, 1, 84, Project.resourceBundle, "DefResAssignCostSourceFld",
				"fldProject.DefaultResourceAssignmentCostSource"));
		addField(new Project.TrackActFromSrcOnlyField(someSandbox));
		addField(new Project.ActiveField(someSandbox));
		// There are fourteen baseline saved-date fields. Each has an id, a bundle key
		// BaseNSaveDateFld and a zero-based index equal to N minus 1. For example, the field with
		// id 95 has key Base8SaveDateFld and index 7. The ids run from 88 to 101, one above the
		// previous each time.
		addField(new Project.BaseSavedDateField(someSandbox, 88,
				"Base1SaveDateFld", 0));
		addField(new Project.BaseSavedDateField(someSandbox, 89,
				"Base2SaveDateFld", 1));
		addField(new Project.BaseSavedDateField(someSandbox, 90,
				"Base3SaveDateFld", 2));
		addField(new Project.BaseSavedDateField(someSandbox, 91,
				"Base4SaveDateFld", 3));
		addField(new Project.BaseSavedDateField(someSandbox, 92,
				"Base5SaveDateFld", 4));
		addField(new Project.BaseSavedDateField(someSandbox, 93,
				"Base6SaveDateFld", 5));
		addField(new Project.BaseSavedDateField(someSandbox, 94,
				"Base7SaveDateFld", 6));
		addField(new Project.BaseSavedDateField(someSandbox, 95,
				"Base8SaveDateFld", 7));
		addField(new Project.BaseSavedDateField(someSandbox, 96,
				"Base9SaveDateFld", 8));
		addField(new Project.BaseSavedDateField(someSandbox, 97,
				"Base10SaveDateFld", 9));
		addField(new Project.BaseSavedDateField(someSandbox, 98,
				"Base11SaveDateFld", 10));
		addField(new Project.BaseSavedDateField(someSandbox, 99,
				"Base12SaveDateFld", 11));
		addField(new Project.BaseSavedDateField(someSandbox, 100,
				"Base13SaveDateFld", 12));
		addField(new Project.BaseSavedDateField(someSandbox, 101,
				"Base14SaveDateFld", 13));
		addField(new Project.ParentAssignmentsField(someSandbox));
		addField(new Project.SoftAsgnMatchField(someSandbox));
		addField(new Project.PortfolioFolderField(someSandbox));
		addField(new Project.OrdinalRankField(someSandbox));
		addField(new Project.ScaledRankField(someSandbox));
		addField(new Project.OrdinalsMetricField(someSandbox));
		addField(new Project.ScaledMetricField(someSandbox));
		addField(new Project.RequestModeField(someSandbox));
		addField(prevPublishedDateField);
		addField(generationField);
		addField(new Project.DefaultDistributionTypeField(someSandbox));
		addField(documentsReferenceField);
		// Unlike most fields, the permissions editor is labelled before it is registered. Its
		// display name comes from this class's bundle under PermissionsName.
		AccessControlManager.PermissionsEditor permissionsEditor = new AccessControlManager.PermissionsEditor(someSandbox, 1, 114, resourceBundle, "PermissionsName");
		permissionsEditor.setLabel("fldProject.Permissions");
		addField(permissionsEditor);
		addField(new Project.RestrictOrgsField(someSandbox));
		addField(new Project.FixedProjectField(someSandbox));
		addField(internalIdField);
		addField(versionIdField);
		addField(new Project.LoggedInUsersPermissionsField(someSandbox));
		addField(new Project.TimesheetReviewBeforeApplyField(someSandbox));
		addField(new Project.TimesheetReviewBeforeApprovalField(someSandbox));
		addField(new Project.UseMaxTaskIdField(someSandbox));
		addField(new Project.UsePromotionAnalysisField(someSandbox));
		addField(new Project.WorkFlowStateField(someSandbox));
		// The five workflow-state history fields and the WorkFlowHistoryField below all pass
		// provider id 1 and consecutive ids from 127 to 131, then 134.
		addField(new WorkFlowState.FromStateHistoryField(someSandbox, 1, 127));
		addField(new WorkFlowState.ToStateHistoryField(someSandbox, 1, 128));
		addField(new WorkFlowState.DetailHistoryField(someSandbox, 1, 129));
		addField(new WorkFlowState.UserHistoryField(someSandbox, 1, 130));
		addField(new WorkFlowState.ActionTypeHistoryField(someSandbox, 1, 131));
		addField(settableTypeField);
		addField(new Project.ValidationRuleField(someSandbox));
		addField(new WorkFlowHistoryField(someSandbox, 1, 134));
		addField(new Project.WorkFlowStateVoteField(someSandbox));
		addField(new Project.FinishConstraintField(someSandbox));
		addField(new Project.ScheduleDirectionField(someSandbox));
		addField(new Project.ScheduleMethodField(someSandbox));
		addField(new Project.SyncStartDateField(someSandbox));
		addField(new Project.SyncLatestFinishDateField(someSandbox));
		addField(new Project.DrumResourceReferenceField(someSandbox));
		addField(new Project.DrumCostReferenceField(someSandbox));
		addField(new Project.DrumJobClassesReferenceField(someSandbox));
	}

	/**
	 * initialize runs first, so the report and timesheet fields always follow the whole base list.
	 * When withReports is false, the four report members stay null.
	 */
	@Override
	public void initializeWith(Sandbox someSandbox, boolean withReports) {
		initialize(someSandbox);
		if (withReports) {
			// Create fields
			reportTaskReferenceField = new Project.ReportSpecificTaskReferenceField(someSandbox);
			reportLaborAssignmentReferenceField = new Project.ReportSpecificLaborAssignmentReferenceField(someSandbox);
			reportNonLaborAssignmentReferenceField = new Project.ReportSpecificNonLaborAssignmentReferenceField(someSandbox);
			timesheetObjectReferenceField = new Project.TimesheetObjectReferenceField(someSandbox);

			// Setup labels
			reportTaskReferenceField.setLabel("refProject.RptTask");
			reportLaborAssignmentReferenceField.setLabel("refProject.RptLaborAssignment");
			reportNonLaborAssignmentReferenceField.setLabel("refProject.RptCostItemAssignment");
			timesheetObjectReferenceField.setLabel("refProject.Timesheet");

			// Order fields
			addField(reportTaskReferenceField);
			addField(reportLaborAssignmentReferenceField);
			addField(reportNonLaborAssignmentReferenceField);
			addField(timesheetObjectReferenceField);
		}
	}

	/**
	 * A null field is neither registered nor labelled and is returned as null. Otherwise the field
	 * is registered first and labelled second, and the same object is returned.
	 */
	private Field addReferencedField(Field someField, String stringId) {
		if (someField != null) {
			addField(someField);
			someField.setLabel(stringId);
		}

		return someField;
	}

	/**
	 * The builder is handed this provider, so the two expression fields are built against its
	 * field list and should be added once initialize has run. Both fields have the same shape:
	 * three numbered field references are listed, interleaved, chained with 23 and combined with
	 * the parent operator. They differ only in the first two references (7 and 8 versus 29 and
	 * 30), their keys and their ids (65 versus 66).
	 */
	public void addExpressionFields(Sandbox someSandbox) {

		ExpressionFieldBuilder expressionFieldBuilder = new ExpressionFieldBuilder(someSandbox, this);

		// The result goes through addReferencedField, so a null from createExpressionField is
		// simply not added.
		addReferencedField(expressionFieldBuilder.createExpressionField(resourceBundle, "DuraFld", "Duration", 65, 1, //$NON-NLS-1$ //$NON-NLS-2$
				expressionFieldBuilder.chainWith(23, expressionFieldBuilder.interleave(expressionFieldBuilder.listOf(expressionFieldBuilder.fieldReference(7),
						expressionFieldBuilder.fieldReference(8), expressionFieldBuilder.fieldReference(10)))), FieldDataOperator.getParentOperator()
				), "fldProject.Duration"); //$NON-NLS-1$

		// This baseline duration field keeps reference 10 as its third element, the same as the
		// duration field above.
		addReferencedField(expressionFieldBuilder.createExpressionField(resourceBundle, "BaseDuraFld", "BaselineDur", 66, 1, //$NON-NLS-1$ //$NON-NLS-2$
				expressionFieldBuilder.chainWith(23, expressionFieldBuilder.interleave(expressionFieldBuilder.listOf(expressionFieldBuilder.fieldReference(29),
						expressionFieldBuilder.fieldReference(30), expressionFieldBuilder.fieldReference(10)))), FieldDataOperator.getParentOperator()),
				"fldProject.BaselineDuration"); //$NON-NLS-1$
	}

	/**
	 * Each call returns a new SettableProject, so callers that compare owners by identity never
	 * see two calls return the same object.
	 */
	@Override
	public SettableType.SettableTypeOwner getOwner(Sandbox someSandbox) {
		return new SettableProject(someSandbox);
	}

	/**
	 * This subclass adds nothing beyond passing the sandbox to the Project constructor.
	 */
	public static class SettableProject extends Project {
		public SettableProject(Sandbox someSandbox) {
			super(someSandbox);
		}
	}

	/**
	 * A non-null replacement is copied, so the caller's instance is never returned. Given null,
	 * the method builds a fresh ProjectType tied to this provider.
	 */
	@Override
	public SettableType resolveType(SettableType someReplacementType) {
		return (someReplacementType != null) ? someReplacementType.copy() : new ProjectType(this);
	}

	/**
	 * This is null until initialize has created the settable-type field.
	 */
	@Override
	public Field getField() {
		return settableTypeField;
	}

	@Override
	public ColDef getColDef() {
		return ProjectTableDef.typeIdCol;
	}

	/** The project fields a data generation run writes with the project's record: its saved fields. */
	public List getFieldList() {
		// The list is built fresh by getSavedFields on each call, so changes to it do not affect
		// the provider's field list.
		return getSavedFields();
	}

	/** The fields whose values are saved in a column of this provider's table (their ColDefs set): the extra columns an insert or update writes. */
	public List getSavedFields() {
		// This list is filled anew on each call, and it is empty when no registered field passes
		// the filter.
		List saved = new ArrayList();
		ExtIterator it = getFields();
		// Calling reset in the for-initializer makes the walk start from the first registered
		// field.
		for (it.reset(); it.hasNext();) {
			Object f = it.next();
			// the key columns the object writes itself
			if (f == internalIdField || f == versionIdField) {
				continue;
			}
			// A field is kept only when it is a DefaultField with a non-null ColDef. Any other
			// Field type is skipped even if it maps to data.
			if (f instanceof DefaultField && ((DefaultField) f).getColDef() != null) {
				saved.add(f);
			}
		}
		return saved;
	}
}

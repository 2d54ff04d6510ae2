/*
 * Declares the set of fields that a task exposes through the field engine, all held in the list
 * that addField fills. initialize creates the stored and reference fields, gives most reference
 * fields a label key and registers them, keeping the widely used ones in public fields as
 * shortcuts into that same list. initializeWith runs initialize and can append two report-only
 * reference fields. addExpressionFields then layers effort, cost, earned-value and
 * baseline-duration fields on top, each built from fields created before it, so its definition
 * order matters. getSavedFields later filters the list for column-backed fields, and register
 * extends it by field id.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.collaboration.SampleForumFile;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.ExpressionFieldBuilder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.util.ExtIterator;

import java.util.ResourceBundle;
import java.util.ArrayList;
import java.util.List;

/**
 * The public fields point at the same objects that were passed to addField, so replacing one of
 * them after initialize does not change the registered field.
 */
public class SampleTask extends SampleFieldListProvider 
{   
   /**
    * Loaded once when the class is initialized and shared by every instance; toString, the
    * baseline helpers, the data block fields and ReadOnlyField all look up their resource keys in
    * it.
    */
   public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.SampleTask");
	
	public static final long serialVersionUID = 7885323300498841L;
	public Task.NumField numField;
	public Task.IdField idField;
	public Task.WBSField wbsField;
	/**
	 * Declared as plain Field, so callers see only the Field interface even though initialize
	 * stores a Task.WorkPackageIdField here.
	 */
	public Field workPackageIdField;

	public Task.NameField nameField;
	/** The field labelling a task row where it stands for its work package (its name). */
	public Field labelField;
	/**
	 * Declared as Field but holds a ReadOnlyField after initialize, which takes its provider id
	 * from Task.FDP_ID rather than from getFieldDataProviderId.
	 */
	public Field readOnlyField;
	public Task.NotesField notesField;
	/**
	 * The same object is also reachable as buffer, so code that writes a buffer size through that
	 * field changes this duration.
	 */
	public Task.DurationField durationField;
	/** The buffer size of a buffer task: its duration (the budget dialog writes the computed buffers here). */
	public Field buffer;
	/** extended task values kept in the task's user data block */
	public Field flaggedField, customStartField, customFinishField;
	public Task.CompletedDateField completedDateField;
	public Task.PercentCompleteField percentCompleteField;
	public Task.PredecessorNumsField predecessorNums;
	public Task.SuccessorNumsField successorNums;
	public Task.ResourceNumsField resourceNums;
	public Task.ResourceNamesField resourceNames;
	public Task.ScheduledStartField scheduledStart;
	public Task.ScheduledFinishField scheduledFinish;
	public Task.StartDelayField startDelay;
	public Task.IsTrackingActualsField isTrackingActuals;
	public Task.IsParentField isParent;
	public Task.RequiredDateField requiredDate;
	/**
	 * The unnumbered baseline pair; the fourteen numbered baselines made by addBaselineStart and
	 * addBaselineFinish have no public field and are reachable only through the provider's field
	 * list.
	 */
	public Field baselineStart;
	public Field baselineFinish;
	/**
	 * Declared as Field although initialize stores a Task.ActualStartField and a
	 * Task.ActualFinishField here.
	 */
	public Field actualStart;
	public Field actualFinish;
	public Task.Manager1Field manager1;
	public Task.Manager2Field manager2;
	public Task.Manager3Field manager3;
	public Task.OutlineLevelField outlineLevel;
	public Task.LevelPriorityField levelPriority;
	public Task.LevelConflictField levelConflict;
	public Task.OnCriticalPathField onCriticalPath;

	// Reference fields
	public Task.LaborAssignmentReferenceField laborAssignmentRef;
	public Field timesheetRef;
	public Task.NonLaborAssignmentReferenceField nonLaborAssignmentRef;
	public Task.PredecessorReferenceField predecessorRef;
	public Task.SuccessorReferenceField successorRef;
	public Task.ProjectReferenceField projectRef;
	public Task.ParentReferenceField parentRef;
	public Task.ParentListReferenceField parentListRef;

	/**
	 * Built differently from the Task reference fields: it receives this provider's id and the
	 * field id 42 explicitly, with the sandbox passed last.
	 */
	public Global.GlobalReferenceField globalRef;
	public Task.TaskReferenceField taskRef;
	public Task.MyWorkTaskReferenceField myWorkTaskRef;
	public Task.WorkpackageReferenceField workpackageRef;
	public Task.StepReferenceField stepRef;
	public Task.LaborResourceReferenceField laborResourceRef;
	public Task.NonLaborResourceReferenceField nonLaborResourceRef;
	/**
	 * These two stay null unless initializeWith is called with addReportSpecificRefFields set to
	 * true, so code reading them must allow for null.
	 */
	public Task.ReportSpecificLaborAssignmentReferenceField reportLaborAssignmentRef;
	public Task.ReportSpecificNonLaborAssignmentReferenceField reportNonLaborAssignmentRef;
	public Task.ClosedField closed;

	// Expression fields
	public Field actualLaborEffort, remainingLaborEffort, remainingDuration;
	/** the total labor effort and the total cost (labor and cost items) */
	public Field effortField, costField;
	/**
	 * startNoEarlierThan and mustStartOn also become the inherited primaryDateField and
	 * secondaryDateField at the end of initialize.
	 */
	public Task.StartNoEarlierThanField startNoEarlierThan;
	public Task.MustStartOnField mustStartOn;
	public Task.DescendentTaskReferenceField descendentTaskRef;

	public IssueObject.IssuesReferenceField issuesRef;
	/**
	 * Declared with the IssuesReferenceField type, but initialize stores an
	 * IssueObject.AllIssuesReferenceField here, which the assignment shows to be a subtype of it.
	 */
	public IssueObject.IssuesReferenceField allIssuesRef;
    public SampleForumFile.DocumentsReferenceField documentsRef;
    public SampleForumFile.AllDocumentsReferenceField allDocumentsRef;
    public Task.MyAssignmentReferenceField myAssignmentRef;
    public Task.MyTaskReferenceField myTaskRef;
    public Task.PerformingOrgReferenceField performingOrgRef;
    public Task.PredecessorChainReferenceField predecessorChainRef;
    public Task.SuccessorChainReferenceField successorChainRef;
    /**
     * getSavedFields skips internalId and versionId by object identity, so these must stay the
     * very instances that were passed to addField.
     */
    public Global.InternalIDField internalId;
    public Field versionId;
    public Task.WPPermissionsEditor wpPermissionsEditor;
    public Task.PerformingResReferenceField performingResRef;
    public Task.PerformingCostItemReferenceField performingCostItemRef;

	/**
	 * Identifies this provider as the task provider; the value is also passed into several field
	 * constructors in initialize, so changing it affects those bindings too.
	 */
	@Override
	public int getFieldDataProviderId()
	{		
		// Returned as a literal; internalId and versionId in initialize pass 2 directly instead of
		// calling this method, so changing the value here does not reach them.
		return 2;
	}
 
	/**
	 * Returns the name to display in the UI.
	 * @return the display String
	 */
	@Override
	public String toString() {
		// Looked up on each call from the shared bundle under the key TaskName.
		return resourceBundle.getString("TaskName");
	}

	/**
	 * Instantiate and add the fields associated with a Task, from a Sandbox
	 * object.
	 * 
	 * @param sandbox
	 *            The sandbox for which to instantiate the fields.
	 */
	@Override
	public void initialize(Sandbox sandbox) 
	{
		
		// Every field used by the labelling block and the addField calls further down must be
		// created before those calls run, since they dereference these instance fields.
		numField = new Task.NumField(sandbox);
		idField = new Task.IdField(sandbox);
		wbsField = new Task.WBSField( sandbox);
		workPackageIdField = new Task.WorkPackageIdField( sandbox);
		nameField = new Task.NameField( sandbox);
		// labelField and nameField are one object, so it enters the list only once, through
		// nameField.
		labelField = nameField;
		// Set on a task's or assignment's user data block when the row may not be edited.
		readOnlyField = new ReadOnlyField(sandbox);
		notesField = new Task.NotesField( sandbox);
		durationField = new Task.DurationField( sandbox);
		// buffer is an alias, not a second field: anything written through it lands in
		// durationField.
		buffer = durationField;
		completedDateField = new Task.CompletedDateField( sandbox);
		actualStart = new Task.ActualStartField( sandbox);
		percentCompleteField = new Task.PercentCompleteField( sandbox);
		predecessorNums = new Task.PredecessorNumsField( sandbox);
		successorNums = new Task.SuccessorNumsField( sandbox);
		resourceNums = new Task.ResourceNumsField( sandbox);
		resourceNames = new Task.ResourceNamesField( sandbox);
		scheduledStart = new Task.ScheduledStartField( sandbox);
		scheduledFinish = new Task.ScheduledFinishField( sandbox);
		requiredDate = new Task.RequiredDateField( sandbox);
		startDelay = new Task.StartDelayField( sandbox);
		outlineLevel = new Task.OutlineLevelField( sandbox);
		// Unlike the numbered baselines built by the helpers, this pair gets index -1, field ids
		// 0x19 (25) and 0x1a (26), and resource keys that carry no number.
		baselineStart = new Task.BaselineStartField( sandbox, 0x19, resourceBundle, "BaseStartFld", -1, 
																	   new XMLFieldItem("BaseStart", false, false ));
		baselineFinish = new Task.BaselineFinishField( sandbox, 0x1a,
																		resourceBundle, "BaseFinishFld", -1, 
																		new XMLFieldItem("BaseFinish", false, false ));
		
		levelPriority = new Task.LevelPriorityField( sandbox);
		levelConflict = new Task.LevelConflictField( sandbox);
		onCriticalPath = new Task.OnCriticalPathField( sandbox);
		isParent = new Task.IsParentField( sandbox);
		laborAssignmentRef = new Task.LaborAssignmentReferenceField( sandbox);
		timesheetRef = new Task.TimesheetReferenceField( sandbox);
		nonLaborAssignmentRef = new Task.NonLaborAssignmentReferenceField( sandbox);
		predecessorRef = new Task.PredecessorReferenceField( sandbox);
		successorRef = new Task.SuccessorReferenceField( sandbox);
		projectRef = new Task.ProjectReferenceField( sandbox);
		parentRef = new Task.ParentReferenceField( sandbox);
		parentListRef = new Task.ParentListReferenceField(sandbox);
		// The provider id comes from getFieldDataProviderId, so this field follows any change to
		// that method's value, unlike internalId and versionId.
		globalRef = new Global.GlobalReferenceField(getFieldDataProviderId(),42,sandbox);
		taskRef = new Task.TaskReferenceField( sandbox);
		myWorkTaskRef = new Task.MyWorkTaskReferenceField( sandbox);
		workpackageRef = new Task.WorkpackageReferenceField( sandbox);
		stepRef = new Task.StepReferenceField( sandbox);
		laborResourceRef = new Task.LaborResourceReferenceField( sandbox);
		nonLaborResourceRef = new Task.NonLaborResourceReferenceField( sandbox);
		isTrackingActuals = new Task.IsTrackingActualsField( sandbox);
		actualFinish = new Task.ActualFinishField( sandbox);
		closed = new Task.ClosedField( sandbox);
		descendentTaskRef = new Task.DescendentTaskReferenceField( sandbox);
		// The issue and document reference fields belong to other packages and are given this
		// provider's id and their own field ids (0x83, 0x8f, 0x8d, 0x8e) explicitly.
		issuesRef = new IssueObject.IssuesReferenceField( sandbox, getFieldDataProviderId(), 0x83);
		allIssuesRef = new IssueObject.AllIssuesReferenceField( sandbox, getFieldDataProviderId(), 0x8f);
	    documentsRef = new SampleForumFile.DocumentsReferenceField(sandbox, getFieldDataProviderId(), 0x8d);
	    allDocumentsRef = new SampleForumFile.AllDocumentsReferenceField(sandbox, getFieldDataProviderId(), 0x8e);
	    myAssignmentRef = new Task.MyAssignmentReferenceField(sandbox);
	    myTaskRef = new Task.MyTaskReferenceField(sandbox);
	    performingOrgRef = new Task.PerformingOrgReferenceField(sandbox);
	    predecessorChainRef = new Task.PredecessorChainReferenceField(sandbox);
	    successorChainRef = new Task.SuccessorChainReferenceField(sandbox);
        remainingDuration = new Task.RemainingDurationField(sandbox);
		mustStartOn = new Task.MustStartOnField( sandbox);
		startNoEarlierThan = new Task.StartNoEarlierThanField(sandbox);
		manager1 = new Task.Manager1Field(sandbox);
		manager2 = new Task.Manager2Field(sandbox);
		manager3 = new Task.Manager3Field(sandbox);
	    // Both pass the provider id as the literal 2, use field ids 146 and 150, and are bound to
	    // their TaskTableDef columns.
	    internalId = new Global.InternalIDField(sandbox, 2, 146, TaskTableDef.internalIdCol);
	    versionId = new Global.VersionIDField(sandbox, 2, 150, TaskTableDef.idVersionCol);
	    wpPermissionsEditor = new Task.WPPermissionsEditor(sandbox);
	    performingResRef = new Task.PerformingResReferenceField( sandbox);
	    performingCostItemRef = new Task.PerformingCostItemReferenceField( sandbox);
	    
	    // Reference fields get label keys with the refTask prefix and plain fields get fldTask
	    // keys; the keys are set here, before the fields are registered below.
	    laborAssignmentRef.setLabel( "refTask.LaborAssignment");
	    timesheetRef.setLabel( "refTask.Timesheet");
	    nonLaborAssignmentRef.setLabel( "refTask.CostItemAssignment");
	    predecessorRef.setLabel( "refTask.Predecessor");
	    successorRef.setLabel( "refTask.Successor");
	    projectRef.setLabel( "refTask.Project");
	    parentRef.setLabel( "refTask.Parent");
	    parentListRef.setLabel( "refTask.ParentList");
	    globalRef.setLabel( "refTask.Global");
	    taskRef.setLabel( "refTask.Task");
	    myWorkTaskRef.setLabel( "refTask.Tasksheet");
	    workpackageRef.setLabel( "refTask.Workpackage");
	    stepRef.setLabel( "refTask.Step");
	    laborResourceRef.setLabel( "refTask.Resource");
	    nonLaborResourceRef.setLabel( "refTask.CostItem");
	    descendentTaskRef.setLabel( "refTask.DescendentTask");
	    allDocumentsRef.setLabel( "refTask.AllDocuments");
	    allIssuesRef.setLabel( "refTask.AllIssues");
	    documentsRef.setLabel( "refTask.DirectDocuments");
	    issuesRef.setLabel( "refTask.DirectIssues");
	    myAssignmentRef.setLabel( "refTask.MyWorkAssignment");
	    myTaskRef.setLabel( "refTask.MyWorkTask");
	    performingOrgRef.setLabel( "refTask.PerformingOrganizations");
	    performingResRef.setLabel("refTask.PerformingResources");
	    performingCostItemRef.setLabel( "refTask.PerformingCostItems");
	    predecessorChainRef.setLabel( "refTask.PredecessorChain");
	    successorChainRef.setLabel( "refTask.SuccessorChain");
	    internalId.setLabel("fldTask.InternalID");
	    wpPermissionsEditor.setLabel("fldTask.Permissions");
        // versionId is given a null label, unlike every other field that is labelled in this
        // method.
        versionId.setLabel((String) null);

		// Fields constructed inline in these calls, such as Task.CompletedDurationField, get no
		// public shortcut and can be reached only through the provider's field lookups.
		addField( numField);
		addField( idField);
		addField( wbsField);
		addField( workPackageIdField);
		addField( nameField);
		addField( readOnlyField);
		addField( notesField);
		addField( durationField);
		addField( new Task.CompletedDurationField( sandbox));
		addField( remainingDuration);
		addField( manager1);
		addField( manager2);
		addField( manager3);
        addField( predecessorNums);
		addField( successorNums);
		addField( resourceNums);
		addField( resourceNames);
		addField( scheduledStart);
		addField( scheduledFinish);
		addField( completedDateField);
		addField( percentCompleteField);
		addField( startDelay);
		addField( isTrackingActuals);
		addField( outlineLevel);
		addField( actualStart);
		addField( actualFinish);
		addField( startNoEarlierThan);
		addField( new Task.ScheduleTypeField( sandbox));
		addField( baselineStart);
		addField( baselineFinish);
		addField( new Task.AllowSplittingField( sandbox));
		addField( requiredDate);
		addField( new Task.TotalRequiredLaborField( sandbox));
		addField( mustStartOn);
		addField( onCriticalPath);
		addField( isParent);
		addField( laborAssignmentRef);
		addField( timesheetRef);
		addField( nonLaborAssignmentRef);
		addField( predecessorRef);
		addField( successorRef);
		addField( projectRef);
		addField( parentRef);
		addField( levelPriority);
		addField( levelConflict);
		addField( globalRef);
		addField( taskRef);
		addField( myWorkTaskRef);
		addField( new Task.PerformingOrgsField( sandbox));
		addField( new Task.IssuesField( sandbox));
		addField( workpackageRef);
		addField( new Task.EVMethodField( sandbox));
		addField( new Task.PhysicalPercentCompleteField( sandbox));
		addField( new Task.FreeFloatField( sandbox));
		addField( new Task.TotalFloatField( sandbox));
		addField( new Task.LateStartField( sandbox));
		addField( new Task.LateFinishField( sandbox));
		addField( new Task.WorkScheduleField( sandbox));
		addField( new Task.InterlinkSourceField( sandbox));
		// Kept in a local only so that it can be labelled before it is added; it is not stored on
		// the instance.
		Task.InterlinkSourceInfoField info = new Task.InterlinkSourceInfoField( sandbox);
		info.setLabel( "fldTask.InterlinkSource");
		addField( info);
		addField( new Task.AllowTimesheetAddField( sandbox));
		addField( stepRef);
		addField( laborResourceRef);
		addField( nonLaborResourceRef);
		// Numbered baselines 1 to 14: each start uses an even field id and its finish the next odd
		// id, with ids 88 to 107 for baselines 1 to 10 and 118 to 125 for baselines 11 to 14, so
		// ids 108 to 117 are not used by baselines.
		addBaselineStart( sandbox, 88, 1);
		addBaselineStart( sandbox, 90, 2);
		addBaselineStart( sandbox, 92, 3);
	    addBaselineStart( sandbox, 94, 4);
	    addBaselineStart( sandbox, 96, 5 );
	    addBaselineStart( sandbox, 98, 6 );
	    addBaselineStart( sandbox, 100, 7 );
	    addBaselineStart( sandbox, 102, 8 );
	    addBaselineStart( sandbox, 104, 9 );
	    addBaselineStart( sandbox, 106, 10 );
	    addBaselineStart( sandbox, 118, 11 );
	    addBaselineStart( sandbox, 120, 12 );
	    addBaselineStart( sandbox, 122, 13 );
	    addBaselineStart( sandbox, 124, 14 );
	    // Each finish id is one more than the matching start id above, and the index argument must
	    // match too, so that Base3FinishFld pairs with Base3StartFld.
	    addBaselineFinish( sandbox, 89, 1);
	    addBaselineFinish( sandbox, 91, 2 );
	    addBaselineFinish( sandbox, 93, 3 );
	    addBaselineFinish( sandbox, 95, 4 );
	    addBaselineFinish( sandbox, 97, 5);
	    addBaselineFinish( sandbox, 99, 6 );
	    addBaselineFinish( sandbox, 101, 7);
	    addBaselineFinish( sandbox, 103, 8 );
	    addBaselineFinish( sandbox, 105, 9 );
	    addBaselineFinish( sandbox, 107, 10 );
	    addBaselineFinish( sandbox, 119, 11 );
	    addBaselineFinish( sandbox, 121, 12 );
	    addBaselineFinish( sandbox, 123, 13 );
	    addBaselineFinish( sandbox, 125, 14 );
		addField( new Task.SummarizeColorField( sandbox ));
		addField( new Task.ShowChildLabelsField( sandbox ));
		addField( new Task.ShowLabelOnParentField( sandbox ) );
		addField( new Task.NetworkXField( sandbox ) );
		addField( new Task.NetworkYField( sandbox ) );
		addField( new Task.OutlineXField( sandbox ) );
		addField( new Task.OutlineYField( sandbox ) );
		addField( new Task.ShowChildSymbolsField( sandbox ) );
		addField( new Task.ShowSymbolsOnParentField( sandbox ) );
		addField( closed);
		addField( new Task.ShowNonSummarizedField( sandbox));
		addField( new Task.AllowDeleteField( sandbox));
		addField( new Task.BufferLockField( sandbox));
		addField( new Task.BufferIncursionField( sandbox));
		addField( new Task.BufferIncursionGuideField( sandbox));
		addField( new Task.LastModByField( sandbox ));
		addField( new Task.LastModDateField( sandbox ));
		addField( myTaskRef);
		addField( myAssignmentRef);
		addField( issuesRef);
		addField( allIssuesRef);
		addField( documentsRef);
		addField( allDocumentsRef);
		addField( successorChainRef);
		addField( predecessorChainRef);
		addField( descendentTaskRef);
		addField( performingOrgRef);
		addField( wpPermissionsEditor);
		addField( new Task.BufferExpectedFinishField( sandbox));
		addField( internalId );
		addField( parentListRef );
		addField( performingResRef );
		addField( performingCostItemRef );
		addField( versionId );
		addField( new Task.FinishDelayField( sandbox ));
		addField( new Task.PinDateField( sandbox ));
		addField( new Task.OnCriticalChainField( sandbox ));
		addField( new Task.SafeDurationField( sandbox ));
		addField( new Task.BufferDurationGuideField( sandbox ));
		addField( new Task.ChainRemainingField( sandbox ));
		addField( new Task.BufferCalcMethodField( sandbox ));
		addField( new Task.ENCPField( sandbox ));
		addField( new Task.AssociatedBuffersField( sandbox ) );
		addField( new Task.OriginalChainLengthField( sandbox ));

		// Extended values of the task, kept in its user data block.
		flaggedField = new DataBlockField( getFieldDataProviderId(), 187, resourceBundle, "FlaggedFld", new FieldBooleanData( sandbox));
		flaggedField.setLabel( "fldTask.Flagged");
		addField( flaggedField);
		customStartField = new DataBlockField( getFieldDataProviderId(), 188, resourceBundle, "CustomStartFld", new FieldDateData( sandbox));
		customStartField.setLabel( "fldTask.CustomStart");
		addField( customStartField);
		customFinishField = new DataBlockField( getFieldDataProviderId(), 189, resourceBundle, "CustomFinishFld", new FieldDateData( sandbox));
		customFinishField.setLabel( "fldTask.CustomFinish");
		addField( customFinishField);
		// Set last, once startNoEarlierThan and mustStartOn exist; until initialize has run, these
		// inherited slots do not refer to those fields.
		primaryDateField = startNoEarlierThan;
		secondaryDateField = mustStartOn;
	}
	
    /**
     * Builds one numbered baseline start and adds it. For addBaselineStart(sandbox, 92, 3) the
     * resource key is Base3StartFld, the index passed on is 2 and the XML item is Base3Start, so
     * indexes run 0 to 13 for baselines 1 to 14, while the unnumbered baseline uses -1.
     */
    private void addBaselineStart( Sandbox sandbox, int fieldId, int index)
    {
       Task.BaselineStartField bsf;
       bsf = new Task.BaselineStartField( sandbox, 
                                                                  fieldId,
                                                                  resourceBundle, 
                                                                  "Base" + index + "StartFld", 
                                                                  index - 1, 
                                                                  new XMLFieldItem("Base" + index + "Start", false, false )
                                                                  );
       // Every numbered start shares the label key fldTask.BaselineNStart; the fields differ only
       // by field id, resource key, index and XML item.
       bsf.setLabel("fldTask.BaselineNStart");
       addField( bsf);
    }

    /**
     * The finish counterpart of addBaselineStart: addBaselineFinish(sandbox, 93, 3) gives resource
     * key Base3FinishFld, index 2 and XML item Base3Finish.
     */
    private void addBaselineFinish( Sandbox sandbox, int fieldId, int index)
    {
       Task.BaselineFinishField bff ;
       bff = new Task.BaselineFinishField( sandbox, 
                                                                 fieldId, 
                                                                 resourceBundle, 
                                                                 "Base" + index + "FinishFld",  
                                                                 index - 1, 
                                                                 new XMLFieldItem("Base" + index + "Finish", false, false )
                                                                 );
       bff.setLabel("fldTask.BaselineNFinish");
       addField( bff);
    }

	/**
	 * Instantiate and add the fields associated with a Task, from a Sandbox
	 * object.
	 * 
	 * @param sandbox
	 *            The sandbox for which to instantiate the fields.
	 * @param addReportSpecificRefFields
	 *            True if report specific reference fields should also be
	 *            instantiated.
	 */
	@Override
	public void initializeWith(Sandbox sandbox, boolean addReportSpecificRefFields) 
	{
		// All standard fields are registered first; the report-specific ones are appended after
		// them only when requested.
		initialize(sandbox);
		
		// When the flag is false, the two report reference fields keep their previous values,
		// which on a fresh instance is null.
		if (addReportSpecificRefFields) 
		{
			reportLaborAssignmentRef = new Task.ReportSpecificLaborAssignmentReferenceField( sandbox);
			reportNonLaborAssignmentRef = new Task.ReportSpecificNonLaborAssignmentReferenceField( sandbox);
			reportLaborAssignmentRef.setLabel( "refTask.RptLaborAssignment");
			reportNonLaborAssignmentRef.setLabel( "refTask.RptCostItemAssignment");
			addField( reportLaborAssignmentRef);
			addField( reportNonLaborAssignmentRef);
		}
	}
	
    /**
     * Adds and labels a field in one step and returns the same reference, so callers can keep it
     * as an operand for later expressions. A null argument is neither added nor labelled and comes
     * back as null.
     */
    private Field addNamedField( Field f, String labelKey)
    {
       if (f != null)
       {
          // Here the field is added before its label is set, the reverse of the order used in
          // initialize.
          addField( f);
          f.setLabel( labelKey);
       }
       return f;
    }
	/**
	 * addExpressionFields
	 * Add the expression fields for the task. The expression fields defined
	 * here are only the predefined fields.
	 * 
	 * @param sandbox -
	 *            the sandbox on which the fields should be defined
	 */

	public void addExpressionFields(Sandbox sandbox) {
		// One builder bound to this provider makes every expression field below; later fields take
		// earlier Field objects as operands, so moving a definition above the fields it uses
		// breaks the composition.
		ExpressionFieldBuilder efb;
		Field f;
		efb = new ExpressionFieldBuilder( sandbox, this);

		// Definitions of actual labor effort, costs, etc.
		actualLaborEffort = addNamedField(efb.createExpressionField( resourceBundle, "ActLaborEffortFld", "ActLaborEffort", 57, 1,
							   efb.unaryExpression( 17,
								      efb.binaryExpression( 14, efb.fieldReference( 32),
								      efb.providerFieldReference( 
									      sandbox.getAssignmentFields(),
									      7) )),
									      FieldDataOperator.getSumOperator()), "fldTask.ActualLaborEffort");
		((ExpressionField)actualLaborEffort).setColumn(TaskTableDef.actualEffortCol);
		
		// Kept in a local because ActCost and TotLaborCost use it as an operand.
		Field actLaborCost = addNamedField( efb.createExpressionField( resourceBundle, "ActLaborCostFld", "ActLaborCost", 58, 1,
						 efb.unaryExpression( 17,
							    efb.binaryExpression( 14, efb.fieldReference( 32),
							    efb.providerFieldReference( 
								    sandbox.getAssignmentFields(),
								    8) )),
								    FieldDataOperator.getSumOperator() ), "fldTask.ActualLaborCost");

		// Built first and added separately so that f holds the actual cost-item cost; ActCost and
		// TotCICost both read f, so it must not be reassigned before those two are built.
		f = efb.createExpressionField( resourceBundle, "ActCostCostFld", "ActCICost", 59, 1,
						 efb.unaryExpression( 17,
								efb.binaryExpression( 14, efb.fieldReference( 54),
								efb.providerFieldReference( 
									(FieldListProvider) sandbox.getNonLaborAssignmentFields(),
									3) )),
									FieldDataOperator.getSumOperator() );
		
		addNamedField(f, "fldTask.ActualCostItemCost");
			
		// Joins the two actual cost parts with operator code 3, the code every combined total
		// below also uses; field ids rise from 57 in creation order.
		addNamedField( efb.createExpressionField( resourceBundle, "ActCostFld", "ActCost", 60, 1,
					   efb.binaryExpression( 3,
					          actLaborCost,
					          f),
					   FieldDataOperator.getSumOperator()), "fldTask.ActualCost");
		
		// The same pattern with assignment field 9; the total labor effort built further down
		// combines this field with actualLaborEffort.
		remainingLaborEffort = addNamedField( efb.createExpressionField( resourceBundle, "RemLaborEffortFld", "RemLaborEffort",
											 61, 1,
											 efb.unaryExpression( 17,
											        efb.binaryExpression( 14, efb.fieldReference( 32),
											        efb.providerFieldReference( 
												        sandbox.getAssignmentFields(),
												        9) )),
												        FieldDataOperator.getSumOperator()), "fldTask.RemainingLaborEffort");
		((ExpressionField)remainingLaborEffort).setColumn(TaskTableDef.remainingEstimateCol);
		
		// Uses assignment field 10 and is reused by RemCost and TotLaborCost.
		Field remLaborCost = addNamedField( efb.createExpressionField( resourceBundle, "RemLaborCostFld", "RemLaborCost", 62, 1,
							efb.unaryExpression( 17,
							       efb.binaryExpression( 14, efb.fieldReference( 32),
							       efb.providerFieldReference( 
								       sandbox.getAssignmentFields(),
								       10) )),
								       FieldDataOperator.getSumOperator()), "fldTask.RemainingLaborCost");
		
		// Uses non-labor assignment field 5 and is reused by RemCost and TotCICost.
		Field remCiCost = addNamedField( 
							efb.createExpressionField( resourceBundle, "RemCostCostFld", "RemCICost", 63, 1,
								   efb.unaryExpression( 17,
								          efb.binaryExpression( 14, efb.fieldReference( 54),
								          efb.providerFieldReference( 
									          (FieldListProvider) sandbox.getNonLaborAssignmentFields(),
									          5) )),
									          FieldDataOperator.getSumOperator() ), "fldTask.RemainingCostItemCost");
		
		addNamedField( efb.createExpressionField( resourceBundle, "RemCostFld", "RemCost", 64, 1,
					   efb.binaryExpression( 3,
					          remLaborCost,
					          remCiCost), 
					          FieldDataOperator.getSumOperator()), "fldTask.RemainingCost");
		
		// The chained assignment stores the total labor effort both in effortField and in the
		// local totLabEffort, which the percent-complete field at the end reads.
		Field totLabEffort = effortField = addNamedField(	 efb.createExpressionField( resourceBundle, "TotLaborEffortFld", "TotLaborEffort", 65, 1,
								           efb.binaryExpression( 3,
								        		  actualLaborEffort,
								                  remainingLaborEffort),
								                  FieldDataOperator.getSumOperator()), "fldTask.TotalLaborEffort");
		
		Field totLaborCost = addNamedField( efb.createExpressionField( resourceBundle, "TotLaborCostFld", "TotLaborCost", 66, 1,
							       efb.binaryExpression( 3,
							        		  actLaborCost,
							                 remLaborCost), 
							                 FieldDataOperator.getSumOperator()), "fldTask.TotalLaborCost");
		
		// Built from f and remCiCost; costField below then joins this field with totLaborCost.
		Field totCiCost = addNamedField( efb.createExpressionField( resourceBundle, "TotCostCostFld", "TotCICost", 67, 1,
							       efb.binaryExpression( 3,
							                 f,
							                 remCiCost), 
							                 FieldDataOperator.getSumOperator()), "fldTask.TotalCostItemCost");
		
		// Its internal name "TotCost", resource key and id (68) differ from those of the total
		// cost-item cost field created just above.
		costField = addNamedField( efb.createExpressionField( resourceBundle, "TotCostFld", "TotCost", 68, 1,
					   efb.binaryExpression( 3,
					          totLaborCost,
					          totCiCost), 
					          FieldDataOperator.getSumOperator() ), "fldTask.TotalCost");
		
		// Baseline labor effort is not kept in a variable, because no later expression uses it.
		addNamedField( efb.createExpressionField( resourceBundle, "BaseLaborEffortFld", "BaseLaborEffort", 69, 1,
				efb.unaryExpression( 17,
				        		  efb.binaryExpression( 14, efb.fieldReference( 32),
				                  efb.providerFieldReference( 
					                  sandbox.getAssignmentFields(),
					                  13) )),
					                  FieldDataOperator.getSumOperator() ), "fldTask.BaselineLaborEffort");

		Field baselineLaborCost = addNamedField( efb.createExpressionField( resourceBundle, "BaseLaborCostFld", "BaseLaborCost", 70, 1,
				            efb.unaryExpression( 17,
					        		  efb.binaryExpression( 14, efb.fieldReference( 32),
					                  efb.providerFieldReference( 
						                  sandbox.getAssignmentFields(),
						                  14) )),
						                  FieldDataOperator.getSumOperator()), "fldTask.BaselineLaborCost");

		Field baselineCICost = addNamedField( efb.createExpressionField( resourceBundle, "BaseCostCostFld", "BaseCICost", 71, 1,
						    efb.unaryExpression( 17,
						           efb.binaryExpression( 14, efb.fieldReference( 54),
                                   efb.providerFieldReference( 
                                       (FieldListProvider) sandbox.getNonLaborAssignmentFields(),
                                       9) )),
	                                   FieldDataOperator.getSumOperator() ), "fldTask.BaselineCostItemCost");
		
		addNamedField( efb.createExpressionField( resourceBundle, "BaseCostFld", "BaseCost", 72, 1,
					   efb.binaryExpression( 3,
					          baselineLaborCost,
					          baselineCICost), 
					          FieldDataOperator.getSumOperator() ), "fldTask.BaselineCost");
		
		// Fields for use in EVM processing
		Field laborACWP =  addNamedField( efb.createExpressionField( resourceBundle, "LaborACWPFld", "LaborACWP", 73, 1,
                                   efb.unaryExpression( 17,
                                           efb.binaryExpression( 14, efb.fieldReference( 32),
                                           efb.providerFieldReference( 
                                               sandbox.getAssignmentFields(),
                                               79) )),
                                               FieldDataOperator.getSumOperator()), "fldTask.LaborACWP");
          
          
        Field ciACWP =  addNamedField( efb.createExpressionField( resourceBundle, "CostACWPFld", "CIACWP", 74, 1,
                              efb.unaryExpression( 17,
                                  efb.binaryExpression( 14, efb.fieldReference( 54),
                                   efb.providerFieldReference( 
                                       (FieldListProvider) sandbox.getNonLaborAssignmentFields(),
                                       68) )),
                                       FieldDataOperator.getSumOperator()), "fldTask.CostItemACWP");

		addNamedField( efb.createExpressionField( resourceBundle, "ACWPFld", "ACWP", 75, 1,
                              efb.binaryExpression( 3,
                                      laborACWP,
                                      ciACWP),
                              FieldDataOperator.getSumOperator()
                              ), "fldTask.ACWP");

          
		Field laborBCWS = addNamedField( efb.createExpressionField( resourceBundle, "LaborBCWSFld", "LaborBCWS", 76, 1,
                                   efb.unaryExpression( 17,
                                           efb.binaryExpression( 14, efb.fieldReference( 32),
                                           efb.providerFieldReference( 
                                               sandbox.getAssignmentFields(),
                                               69) )),
                                               FieldDataOperator.getSumOperator() ), "fldTask.LaborBCWS");
          
		Field ciBCWS = addNamedField( efb.createExpressionField( resourceBundle, "CostBCWSFld", "CIBCWS", 77, 1,
                               efb.unaryExpression( 17,
                                      efb.binaryExpression( 14, efb.fieldReference( 54),
                                       efb.providerFieldReference( 
                                           (FieldListProvider) sandbox.getNonLaborAssignmentFields(),
                                           63) )),
                                           FieldDataOperator.getSumOperator() ), "fldTask.CostItemBCWS");
		
		addNamedField( efb.createExpressionField( resourceBundle, "BCWSFld", "BCWS", 78, 1,
                               efb.binaryExpression( 3,
                                      laborBCWS,
                                      ciBCWS),
                               FieldDataOperator.getSumOperator() ), "fldTask.BCWS");
          
		Field laborBCWP = addNamedField( efb.createExpressionField( resourceBundle, "LaborBCWPFld", "LaborBCWP", 79, 1,
                                   efb.unaryExpression( 17,
                                           efb.binaryExpression( 14, efb.fieldReference( 32),
                                           efb.providerFieldReference( 
                                               sandbox.getAssignmentFields(),
                                               73) )),
                                               FieldDataOperator.getSumOperator() ), "fldTask.LaborBCWP");
          
        Field ciBCWP = addNamedField( efb.createExpressionField( resourceBundle, "CostBCWPFld", "CIBCWP", 80, 1,
                              efb.unaryExpression( 17,
                                  efb.binaryExpression( 14, efb.fieldReference( 54),
                                   efb.providerFieldReference( 
                                       (FieldListProvider) sandbox.getNonLaborAssignmentFields(),
                                       65) )),
                                       FieldDataOperator.getSumOperator() ), "fldTask.CostItemBCWP");

		addNamedField( efb.createExpressionField( resourceBundle, "BCWPFld", "BCWP", 81, 1,
                              efb.binaryExpression( 3,
                                     laborBCWP,
                                     ciBCWP	),
                              FieldDataOperator.getSumOperator()), "fldTask.BCWP");

	    // Token list (operators and field references) for the baseline duration expression
	    LinkedNodeList list = new LinkedNodeList();
	    list.add(efb.operatorToken(23));
	    list.add(efb.operatorToken(26));
	    // Field ids 25 and 26 are the ids given to baselineStart (0x19) and baselineFinish (0x1a)
	    // in initialize, so this expression reads the unnumbered baseline pair.
	    list.add(efb.fieldReference(25));
	    list.add(efb.operatorToken(28));
	    list.add(efb.fieldReference(26));
	    list.add(efb.operatorToken(28));
	    list.add(efb.operatorToken(20));
	    list.add(efb.operatorToken(26));
	    list.add(efb.fieldReference(52));
	    list.add(efb.operatorToken(7));
	    list.add(new ConstantField( new FieldStringData(sandbox, "")));
	    list.add(efb.operatorToken(28));
	    list.add(efb.fieldReference(35) );
	    list.add(efb.operatorToken(14));
	    // The only token here that reaches into another provider: field 10 of the project fields.
	    list.add(efb.providerFieldReference(sandbox.getProjectFields(), 10));
	    list.add(efb.operatorToken(28));
	    list.add(efb.fieldReference(52));
	    list.add(efb.operatorToken(27) );
	    list.add(efb.operatorToken(27) );
	    // Unlike the fields built from expression trees, BaseDur comes from the flat token list
	    // and, like the percent-complete field below, uses the parent operator instead of the sum
	    // operator.
	    addNamedField( efb.createExpressionField( resourceBundle, "BaseDuraFld", "BaseDur", 84, 1,
			list,
			FieldDataOperator.getParentOperator()), "fldTask.BaselineDuration");

		// Applies operator code 6 to actualLaborEffort and totLabEffort under id 126; its resource
		// key begins with a percent sign rather than following the Fld naming of the other keys.
		addNamedField(efb.createExpressionField(resourceBundle, "%LabEffortComplete", "PctLaborEffComp", 126, 1,
				efb.binaryExpression(6, actualLaborEffort, totLabEffort), FieldDataOperator
						.getParentOperator()), "fldTask.PercentLaborEffortComplete");
	}

	/** The fields whose values are saved in a column of this provider's table (their ColDefs set): the extra columns an insert or update writes. */
	public List getSavedFields() {
		// A new list is built on every call, so callers may keep or change it; it comes back empty
		// when no field qualifies.
		List saved = new ArrayList();
		ExtIterator it = getFields();
		for (it.reset(); it.hasNext();) {
			Object f = it.next();
			// the key columns the object writes itself
			if (f == internalId || f == versionId) {
				continue;
			}
			// Only DefaultField instances can report a ColDef here, so any other Field type in the
			// list is never returned, and a DefaultField whose ColDef is null is skipped as well.
			if (f instanceof DefaultField && ((DefaultField) f).getColDef() != null) {
				saved.add(f);
			}
		}
		return saved;
	}

	/**
	 * Registers a field joined to tasks (join type 22) that a saved grid column brought in (e.g. the forum
	 * grid's columns), so the sandbox resolves it: added once, found again by its field id.
	 */
	public void register(Field field) {
		// Fields are told apart by field id alone: if a field with that id is already present, the
		// new object is ignored and the earlier one stays, so registering the same field twice
		// adds it only once.
		if (findFieldById(field.getFieldId()) == null) {
			addField(field);
		}
	}

	/** The flag of a task's or assignment's user data block telling that the row may not be edited. */
	public static class ReadOnlyField extends DefaultField {
		public static final long serialVersionUID = 1L;

		public ReadOnlyField() {
			// Serialization only
		}

		public ReadOnlyField(Sandbox sandbox) {
			// Each construction creates fresh FieldBooleanData bound to the given sandbox, so
			// instances built for different sandboxes do not share a data object.
			super(Task.FDP_ID, 186, 1, resourceBundle, "ReadOnlyFld", new FieldBooleanData(sandbox), FieldDataOperator.none());
		}
	}
}

/*
 * Builds the XML task field set by creating task fields against the Sandbox and registering
 * seventy-two of them: seventy-one through insertField and one, on critical chain, through
 * addField. Only the percent complete field is kept in a public reference. The provider id is 2,
 * and the display name is a fixed string. Each call to initialize creates and registers a new set.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;

/**
 * Sample Field List Provider for the XML Task object.
 */
public class SampleXMLTask extends DefaultFieldListProvider {

	public static final long serialVersionUID = 7885323333398841L;
	public Task.PercentCompleteField percentCompleteField;

	@Override
    public int getFieldDataProviderId() {
        return 2;
    }

	@Override
    public String toString() {
		// A literal name, not read from a bundle, so it does not vary by locale.
		return "XMLTask";
	}

	@Override
	public void initialize(Sandbox sb) {
		// Created before registration so that the public reference and the registered field are
		// the same instance; it is inserted later, between the physical percent complete and
		// actual start fields.
		percentCompleteField = new Task.PercentCompleteField(sb);

        // Identifier, outline and critical path fields come first in the insertion sequence.
        insertField(new Task.XMLUIDField(sb));
        insertField(new Task.XMLIDField(sb));
	    insertField(new Task.NumField(sb));
	    insertField(new Task.NameField(sb));
        insertField(new Task.XMLTypeField(sb));
        insertField(new Task.XMLTIDField(sb));
        insertField(new Task.WBSField(sb));
        insertField(new Task.OutlineLevelField(sb));
        insertField(new Task.LevelPriorityField(sb));
        insertField(new Task.XMLMilestoneField(sb));
        insertField(new Task.IsParentField(sb));
        insertField(new Task.OnCriticalPathField(sb));
		// This is the only field in this method that is passed to addField rather than
		// insertField.
		addField(new Task.OnCriticalChainField(sb));
        insertField(new Task.LevelConflictField(sb));
        insertField(new Task.XMLCalendarUIDField(sb));
        insertField(new Task.XMLEVMethodField(sb));
        // The start, finish, duration and float fields are followed by the date constraints, the
        // percent complete fields and the actuals.
        insertField(new Task.XMLStartField(sb));
        insertField(new Task.ScheduledFinishField(sb));
        insertField(new Task.XMLCompletedDateField(sb));
        insertField(new Task.DurationField(sb));
		insertField(new Task.XMLDurFormatField(sb));
        insertField(new Task.XMLResumeDateField(sb));
        insertField(new Task.LateStartField(sb));
        insertField(new Task.LateFinishField(sb));
        insertField(new Task.FreeFloatField(sb));
        insertField(new Task.TotalFloatField(sb));
        insertField(new Task.StartDelayField(sb));
        insertField(new Task.RequiredDateField(sb));
        insertField(new Task.MustStartOnField(sb));
        insertField(new Task.PhysicalPercentCompleteField(sb));
        insertField(percentCompleteField);
        insertField(new Task.ActualStartField(sb));
        insertField(new Task.ActualFinishField(sb));
        insertField(new Task.CompletedDurationField(sb));
        insertField(new Task.RemainingDurationField(sb));
        insertField(new Task.SafeDurationField(sb));
        insertField(new Task.WorkPackageIdField(sb));
        insertField(new Task.NotesField(sb));
        insertField(new Task.XMLManager1Field(sb));
        insertField(new Task.XMLManager2Field(sb));
        insertField(new Task.XMLManager3Field(sb));
        // Predecessors are registered through two fields, a plain one and an XML one, while
        // successors, resource numbers and resource names each use one.
        insertField(new Task.PredecessorNumsField(sb));
        insertField(new Task.XMLPredecessorNumsField(sb));
        insertField(new Task.SuccessorNumsField(sb));
        insertField(new Task.ResourceNumsField(sb));
        insertField(new Task.ResourceNamesField(sb));
        insertField(new Task.XMLIsTrackingActualsField(sb));
        insertField(new Task.StartNoEarlierThanField(sb));
        insertField(new Task.XMLScheduleTypeField(sb));
        // The buffer lock, incursion and guide fields are grouped with the finish delay, pin date
        // and chain remaining fields ahead of the baselines.
        insertField(new Task.BufferLockField(sb));
        insertField(new Task.BufferIncursionField(sb));
        insertField(new Task.BufferIncursionGuideField(sb));
        insertField(new Task.BufferDurationGuideField(sb));
		insertField(new Task.FinishDelayField(sb));
		insertField(new Task.PinDateField(sb));
        insertField(new Task.ChainRemainingField(sb));

        // The two baseline fields get null where the assignment providers pass their bundle,
        // together with a literal English string, the numbers 25 and 26, -1 and the Task item.
        insertField(new Task.BaselineStartField(sb,25,null,"Baseline Start",-1,Task.baseStartItem));
        insertField(new Task.BaselineFinishField(sb,26,null,"Baseline Finish",-1,Task.baseFinishItem));

        insertField(new Task.AllowSplittingField(sb));
        insertField(new Task.TotalRequiredLaborField(sb));
		// The network and outline coordinate pairs are registered between total required labor and
		// performing organisations.
		insertField(new Task.NetworkXField(sb));
		insertField(new Task.NetworkYField(sb));
		insertField(new Task.OutlineXField(sb));
        insertField(new Task.OutlineYField(sb));
        insertField(new Task.PerformingOrgsField(sb));
        insertField(new Task.InterlinkSourceField(sb));
        insertField(new Task.ShowNonSummarizedField(sb));
		insertField(new Task.AllowDeleteField(sb));
		insertField(new Task.AllowTimesheetAddField(sb));
		// The associated buffers, original chain length and buffer calculation method fields close
		// the sequence.
		insertField(new Task.XMLAssociatedBuffersField(sb));
		insertField(new Task.XMLOriginalChainLengthField(sb));
		insertField(new Task.XMLBufferCalculationMethodField(sb));
	}
}

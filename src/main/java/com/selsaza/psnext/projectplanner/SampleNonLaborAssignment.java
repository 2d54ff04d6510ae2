/*
 * Builds the field list for non-labor assignments and finds any assignment by internal id in the
 * projects of a sandbox. initialize must run first: it stores the sandbox, creates each field,
 * labels it and adds it in a fixed order, including fourteen numbered baselines per start, finish,
 * units and cost. The four private helpers build those numbered baselines, each group deriving a
 * resource key and an index from the baseline number. initData then reads three fields kept by
 * initialize to attach a percent formula, so it fails with a NullPointerException if called before
 * initialize.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class SampleNonLaborAssignment extends SampleFieldListProvider {

	public static final long serialVersionUID = 888975801125429013L;

	/* Resource bundle for internationalization */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.SampleNonLaborAssignment");
	
	/** The sandbox the provider was initialized for; its assignments are found through it. */
	private transient Sandbox sandbox;

	/**
	 * The assignment (labor or non-labor: this is the provider of all assignments) of that internal
	 * id in the projects the sandbox holds, or null.
	 */
	public Assignment findAssignmentById(long id) {
		// Before initialize has stored a sandbox there is nothing to search, so every id gives
		// null.
		if (sandbox == null)
			return null;
		// Linear scan over every assignment of every project in the sandbox's order; if two
		// assignments share an id, the first one met is returned.
		for (ExtIterator projects = sandbox.getProjects(); projects.hasNext();)
			for (ExtIterator it = ((Project) projects.next()).getAssignmentIterator(); it.hasNext();) {
				Assignment assignment = (Assignment) it.next();
				if (assignment.getInternalId() == id)
					return assignment;
			}
		return null;
	}

	/**
	 * Unlike the fields that stay local to initialize, these are stored on the provider and stay
	 * null until it runs; initData reads remainingUnits, availUnits and allocatedPercent.
	 */
	public NonLaborAssignment.ActualUnitsField actualUnits;
	public Assignment.ActualCostField actualCost;
	
	public NonLaborAssignment.RemainingUnitsField remainingUnits;
	public Assignment.RemainingCostField remainingCost;
	
	public NonLaborAssignment.TotalUnitsField totalUnits;
	public Assignment.TotalCostField totalCost;
	
	public NonLaborAssignment.BaselineUnitsField baselineUnits;
	public Assignment.BaselineCostField baselineCost;
	
	public Assignment.RemainingDelayField remainingDelay;
	public Assignment.ScheduledStartField scheduledStart;
	public Assignment.RemainingStartField remainingStart;
	public Assignment.ScheduledFinishField scheduledFinish;
	public Assignment.BaselineStartField baselineStart;
	public Assignment.BaselineFinishField baselineFinish;
	public NonLaborAssignment.AllocatedPercentField allocatedPercent;
	public NonLaborAssignment.AvailUnitsField availUnits;

	/**
	 * Declared as plain Field and assigned at the end of initialize; their labels are cleared
	 * there, unlike those of the other fields.
	 */
	public Field projectInternalId;
	public Field taskInternalId;
	public Field resourceInternalId;
	public Field versionId;

	/**
	 * initialize passes the literal 12 to many constructors and getFieldDataProviderId() to
	 * others, so changing this id means changing those literals too.
	 */
	@Override
	public int getFieldDataProviderId() {
		return 12;
	}

    @Override
    public String toString() {
        // Display name comes from the bundle; ResourceBundle.getString throws
        // MissingResourceException if the key is absent.
        return resourceBundle.getString("NonLaborAsgnName");
    }

    @Override
    public void initialize(Sandbox session) {
        // Stored first so findAssignmentById can search this sandbox once initialization is under
        // way.
        sandbox = session;
        // create fields
        NonLaborAssignment.NameField name = new NonLaborAssignment.NameField(session);
        NonLaborAssignment.RateField rate = new NonLaborAssignment.RateField(session);
        // The leading 12 is this provider's id; the second number differs per field and is passed
        // as given.
        Assignment.DistributionTypeField distributionType = new Assignment.DistributionTypeField(session,
            12, 18);
        Assignment.AllowNonUniformField allowNonUniform = new Assignment.AllowNonUniformField(session,
            12, 19);

        actualUnits = new NonLaborAssignment.ActualUnitsField(session);
        // Cost fields share Assignment's classes and get the provider id, a per-field number and a
        // NonLaborAssignment item, while the units fields come from NonLaborAssignment and take
        // only the session.
        actualCost = new Assignment.ActualCostField(session, 12, 3,
            NonLaborAssignment.actualCostItem);

        remainingUnits = new NonLaborAssignment.RemainingUnitsField(session);
        remainingCost = new Assignment.RemainingCostField(session, 12,
            5, NonLaborAssignment.remainingCostItem);

        totalUnits = new NonLaborAssignment.TotalUnitsField(session);
        totalCost = new Assignment.TotalCostField(session, 12, 7,
            NonLaborAssignment.costItem);

        remainingDelay = new Assignment.RemainingDelayField(session, 12,
            10, NonLaborAssignment.remainingDelayItem);
        scheduledStart = new Assignment.ScheduledStartField(session, 12,
            11, NonLaborAssignment.startItem);
        remainingStart = new Assignment.RemainingStartField(session, 12,
            12, NonLaborAssignment.remainingStartItem);
        scheduledFinish = new Assignment.ScheduledFinishField(session, 12,
            13, NonLaborAssignment.finishItem);

        // The unnumbered baselines pass -1 as their index, below the 0 to 13 that the numbered
        // baseline helpers pass.
        baselineStart = new Assignment.BaselineStartField(session, 12,
            14, resourceBundle, "BaseStartFld", -1,
            NonLaborAssignment.baseStartItem);
        baselineFinish = new Assignment.BaselineFinishField(session, 12,
            15, resourceBundle, "BaseFinishFld", -1,
            NonLaborAssignment.baseFinishItem);
        // Unlike baselineCost, this units constructor takes no provider id, only the session and
        // the per-field number.
        baselineUnits = new NonLaborAssignment.BaselineUnitsField(session, 8, resourceBundle,
            "BaseUnitsFld", -1, NonLaborAssignment.baseUnitsItem);
        baselineCost = new Assignment.BaselineCostField(session, 12,
            9, resourceBundle, "BaseCostFld", -1, NonLaborAssignment.baseCostItem);

        Assignment.BCWSField bcwsCost = new Assignment.BCWSField(session, 12, 63);
        Assignment.BCWPField bcwpCost = new Assignment.BCWPField(session, 12, 65);
        availUnits = new NonLaborAssignment.AvailUnitsField(session);
        allocatedPercent = new NonLaborAssignment.AllocatedPercentField(session);
        Assignment.PhysicalPercentCompleteField physicalPercentComplete = new Assignment.PhysicalPercentCompleteField(
            session, 12, 66);
        NonLaborAssignment.WorkPerformedUnitsField workPerformedUnits = new NonLaborAssignment.WorkPerformedUnitsField(
            session);

        Assignment.WorkScheduleField workSchedule = new Assignment.WorkScheduleField(session,
            12, 67);
        Assignment.ACWPField acwpCost = new Assignment.ACWPField(session, 12,
            68);
        Assignment.DesiredOrganizationField desiredOrganization = new Assignment.DesiredOrganizationField(session,
            12, 69, false);
        Assignment.EffectiveOrganizationField effectiveOrganization = new Assignment.EffectiveOrganizationField(session,
            12, 70);
        NonLaborAssignment.FixedCostField fixedCost = new NonLaborAssignment.FixedCostField(session,
            12, 72);

        // additional fields
        NonLaborAssignment.IdField id = new NonLaborAssignment.IdField(session);
        // Argument order differs from the other constructors here: provider id first, session
        // last.
        Global.GlobalReferenceField globId = new Global.GlobalReferenceField(getFieldDataProviderId(),
            20, session);
        Assignment.TaskReferenceField taskId = new Assignment.TaskReferenceField(session,
            getFieldDataProviderId(), 16);

        NonLaborAssignment.CostItemReferenceField nonLaborId = new NonLaborAssignment.CostItemReferenceField(
            session);
        NonLaborAssignment.ProjectReferenceField projectId = new NonLaborAssignment.ProjectReferenceField(session);
        NonLaborAssignment.OrganizationReferenceField organizationId = new NonLaborAssignment.OrganizationReferenceField(
            session);
        // The (String) null cast picks the constructor overload whose last parameter is a String;
        // without it a bare null could be ambiguous.
        Assignment.ActualStartField actualStart = new Assignment.ActualStartField(session, getFieldDataProviderId(),
            91, (String) null);
        Assignment.ActualFinishField actualFinish = new Assignment.ActualFinishField(session,
            getFieldDataProviderId(), 92, (String) null);
        Assignment.CompletedDateField completedDate = new Assignment.CompletedDateField(session,
            getFieldDataProviderId(), 93, (String) null);
        Assignment.TotalDurationField totalDuration = new Assignment.TotalDurationField(session,
            getFieldDataProviderId(), 95);

        // assign labels
        name.setLabel("fldCostItemAssignment.Name");
        // Labels are key strings in two families: fld for value fields and ref for the reference
        // fields globId, taskId, nonLaborId, projectId and organizationId.
        rate.setLabel("fldCostItemAssignment.Rate");

        distributionType.setLabel("fldCostItemAssignment.DistributionType");
        allowNonUniform.setLabel("fldCostItemAssignment.AllowNonUniform");

        actualUnits.setLabel("fldCostItemAssignment.ActualUnits");
        actualCost.setLabel("fldCostItemAssignment.ActualCost");

        remainingUnits.setLabel("fldCostItemAssignment.RemainingUnits");
        remainingCost.setLabel("fldCostItemAssignment.RemainingCost");

        totalUnits.setLabel("fldCostItemAssignment.TotalUnits");
        totalCost.setLabel("fldCostItemAssignment.TotalCost");

        baselineUnits.setLabel("fldCostItemAssignment.BaselineUnits");
        baselineCost.setLabel("fldCostItemAssignment.BaselineCost");

        remainingDelay.setLabel("fldCostItemAssignment.RemainingDelay");
        scheduledStart.setLabel("fldCostItemAssignment.ScheduledStart");
        remainingStart.setLabel("fldCostItemAssignment.RemainingStart");
        scheduledFinish.setLabel("fldCostItemAssignment.ScheduledFinish");
        baselineStart.setLabel("fldCostItemAssignment.BaselineStart");
        baselineFinish.setLabel("fldCostItemAssignment.BaselineFinish");

        bcwsCost.setLabel("fldCostItemAssignment.BCWS");
        bcwpCost.setLabel("fldCostItemAssignment.BCWP");
        availUnits.setLabel("fldCostItemAssignment.AvailableUnits");
        allocatedPercent.setLabel("fldCostItemAssignment.PercentAllocated");
        physicalPercentComplete.setLabel("fldCostItemAssignment.PhysicalPercentComplete");
        workPerformedUnits.setLabel("fldCostItemAssignment.WorkPerformedUnits");
        workSchedule.setLabel("fldCostItemAssignment.Calendar");
        acwpCost.setLabel("fldCostItemAssignment.ACWP");
        desiredOrganization.setLabel("fldCostItemAssignment.Organization");
        effectiveOrganization.setLabel("fldCostItemAssignment.EffectiveOrganization");
        fixedCost.setLabel("fldCostItemAssignment.FixedCost");

        id.setLabel("fldCostItemAssignment.ID");
        globId.setLabel("refCostItemAssignment.Global");
        taskId.setLabel("refCostItemAssignment.Task");
        nonLaborId.setLabel("refCostItemAssignment.CostItem");
        projectId.setLabel("refCostItemAssignment.Project");
        actualStart.setLabel("fldCostItemAssignment.ActualStart");
        actualFinish.setLabel("fldCostItemAssignment.ActualFinish");
        completedDate.setLabel("fldCostItemAssignment.CompletedDate");
        organizationId.setLabel("refCostItemAssignment.Organization");
        totalDuration.setLabel("fldCostItemAssignment.Duration");

        // add fields to list
        addField(name);

        addField(rate);
        addField(distributionType);
        addField(allowNonUniform);

        addField(actualUnits);
        addField(actualCost);

        addField(remainingUnits);
        addField(remainingCost);

        addField(totalUnits);
        addField(totalCost);

        addField(remainingDelay);
        addField(scheduledStart);
        addField(remainingStart);
        addField(scheduledFinish);
        addField(baselineStart);
        addField(baselineFinish);

        // bcwsCost is added here, ahead of the baseline groups, while bcwpCost is added only after
        // them.
        addField(bcwsCost);
        addField(baselineUnits);
        addField(baselineCost);
        // Numbered start baselines 1 to 10 use value type ids 23 to 32 and 11 to 14 use 75 to 78;
        // for example the call with 23 and 1 builds key BaseNStartFld1 with index 0.
        addBaselineNStart(session, 23, 1);
        addBaselineNStart(session, 24, 2);
        addBaselineNStart(session, 25, 3);
        addBaselineNStart(session, 26, 4);
        addBaselineNStart(session, 27, 5);

        addBaselineNStart(session, 28, 6);
        addBaselineNStart(session, 29, 7);
        addBaselineNStart(session, 30, 8);
        addBaselineNStart(session, 31, 9);
        addBaselineNStart(session, 32, 10);

        addBaselineNStart(session, 75, 11);
        addBaselineNStart(session, 76, 12);
        addBaselineNStart(session, 77, 13);
        addBaselineNStart(session, 78, 14);

        // Same layout for finish: 33 to 42 then 79 to 82; the call with 79 and 11 gives key
        // BaseNFinishFld11 and index 10.
        addBaselineNFinish(session, 33, 1);
        addBaselineNFinish(session, 34, 2);
        addBaselineNFinish(session, 35, 3);
        addBaselineNFinish(session, 36, 4);
        addBaselineNFinish(session, 37, 5);

        addBaselineNFinish(session, 38, 6);
        addBaselineNFinish(session, 39, 7);
        addBaselineNFinish(session, 40, 8);
        addBaselineNFinish(session, 41, 9);
        addBaselineNFinish(session, 42, 10);

        addBaselineNFinish(session, 79, 11);
        addBaselineNFinish(session, 80, 12);
        addBaselineNFinish(session, 81, 13);
        addBaselineNFinish(session, 82, 14);

        // Units baselines use 43 to 52 then 83 to 86.
        addBaselineNUnits(session, 43, 1);
        addBaselineNUnits(session, 44, 2);
        addBaselineNUnits(session, 45, 3);
        addBaselineNUnits(session, 46, 4);
        addBaselineNUnits(session, 47, 5);

        addBaselineNUnits(session, 48, 6);
        addBaselineNUnits(session, 49, 7);
        addBaselineNUnits(session, 50, 8);
        addBaselineNUnits(session, 51, 9);
        addBaselineNUnits(session, 52, 10);

        addBaselineNUnits(session, 83, 11);
        addBaselineNUnits(session, 84, 12);
        addBaselineNUnits(session, 85, 13);
        addBaselineNUnits(session, 86, 14);

        // Cost baselines use 53 to 62 then 87 to 90; the call with 90 and 14 gives key
        // BaseNCostFld14 and index 13.
        addBaselineNCost(session, 53, 1);
        addBaselineNCost(session, 54, 2);
        addBaselineNCost(session, 55, 3);
        addBaselineNCost(session, 56, 4);
        addBaselineNCost(session, 57, 5);

        addBaselineNCost(session, 58, 6);
        addBaselineNCost(session, 59, 7);
        addBaselineNCost(session, 60, 8);
        addBaselineNCost(session, 61, 9);
        addBaselineNCost(session, 62, 10);

        addBaselineNCost(session, 87, 11);
        addBaselineNCost(session, 88, 12);
        addBaselineNCost(session, 89, 13);
        addBaselineNCost(session, 90, 14);

        addField(workPerformedUnits);
        addField(bcwpCost);
        addField(physicalPercentComplete);

        addField(globId);

        addField(availUnits);
        addField(allocatedPercent);

        addField(workSchedule);
        addField(acwpCost);

        addField(desiredOrganization);
        addField(effectiveOrganization);

        addField(fixedCost);

        addField(taskId);
        addField(nonLaborId);
        addField(projectId);
        addField(id);

        addField(actualStart);
        addField(actualFinish);
        addField(completedDate);
        addField(organizationId);
        addField(totalDuration);
        // Unlike the fields above, the four id fields take NonLaborAssignment's bundle rather than
        // this class's, with keys ProjectID, CostItemID and TaskID.
        projectInternalId = new Assignment.ProjectInternalIdField(session, 12,
            NonLaborAssignment.resourceBundle, "ProjectID", 96, null);
        // Cast selects the String overload of setLabel; the label is then null, unlike the keys
        // every other field gets.
        projectInternalId.setLabel((String) null);
        addField(projectInternalId);

        resourceInternalId = new Assignment.ResourceInternalIdField(session, 12,
            NonLaborAssignment.resourceBundle, "CostItemID", 97, null);
        resourceInternalId.setLabel((String) null);
        addField(resourceInternalId);
        taskInternalId = new Assignment.TaskInternalIdField(session, 12,
            NonLaborAssignment.resourceBundle, "TaskID", 98, null);
        taskInternalId.setLabel((String) null);
        addField(taskInternalId);
        // Version id field from Global, added last with value type 99 and a null final argument.
        versionId = new Global.VersionIDField(session, 12,
            99, null);
        versionId.setLabel((String) null);
        addField(versionId);
    }

    /**
     * Each numbered start baseline shares one label key; what sets them apart is the resource key
     * with the number appended and the zero-based index number - 1, so number 1 gives index 0.
     */
    private void addBaselineNStart(Sandbox session, int valueTypeId, final int number) {
        Assignment.BaselineStartField baseStart = new Assignment.BaselineStartField(
            session,
            getFieldDataProviderId(),
            valueTypeId,
            resourceBundle,
            "BaseNStartFld" + number,
            number - 1);

        baseStart.setLabel("fldCostItemAssignment.BaselineNStart");
        addField(baseStart);
    }

    /**
     * Same scheme as addBaselineNStart for finish dates: key BaseNFinishFld plus number, index
     * number - 1.
     */
    private void addBaselineNFinish(Sandbox session, int valueTypeId, final int number) {
        Assignment.BaselineFinishField baseFinish = new Assignment.BaselineFinishField(
            session,
            getFieldDataProviderId(),
            valueTypeId,
            resourceBundle,
            "BaseNFinishFld" + number,
            number - 1);

        baseFinish.setLabel("fldCostItemAssignment.BaselineNFinish");
        addField(baseFinish);
    }

    /**
     * Uses NonLaborAssignment's units field, whose constructor takes no provider id, unlike the
     * other three baseline helpers.
     */
    private void addBaselineNUnits(Sandbox session, int valueTypeId, final int number) {
        NonLaborAssignment.BaselineUnitsField baseUnits = new NonLaborAssignment.BaselineUnitsField(
            session,
            valueTypeId,
            resourceBundle,
            "BaseNUnitsFld" + number,
            number - 1);
        baseUnits.setLabel("fldCostItemAssignment.BaselineNUnits");
        addField(baseUnits);
    }

    /**
     * Same scheme for cost, with key BaseNCostFld plus number and index number - 1.
     */
    private void addBaselineNCost(Sandbox session, int valueTypeId, final int number) {
        Assignment.BaselineCostField baseCost = new Assignment.BaselineCostField(
            session,
            getFieldDataProviderId(),
            valueTypeId,
            resourceBundle,
            "BaseNCostFld" + number,
            number - 1);

        baseCost.setLabel("fldCostItemAssignment.BaselineNCost");
        addField(baseCost);
    }

    /**
     * Requires initialize to have run, since it dereferences allocatedPercent, remainingUnits and
     * availUnits.
     */
    public void initData(Sandbox session) {
        // Allocated Percent formula
        allocatedPercent.tryParse(session, this, remainingUnits.getName() + " / " + availUnits.getName());
        // The percent format is set after the formula is parsed, so the computed ratio is shown as
        // a percentage.
        allocatedPercent.setFormat(FieldDoubleData.createPercentFormat());
    }
}

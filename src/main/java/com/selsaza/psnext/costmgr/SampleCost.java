/*
 * Declares the field set for cost items. initialize builds each field against the sandbox, labels
 * the reference and internal-id fields, and registers every field with addField in a fixed order,
 * keeping public members for most of them. setupAllocatedPercent later turns the allocated-percent
 * field into an expression over two of those members, so it needs initialize to have run first.
 * afterValidate calls clearOptionOne on both reorg fields for client sessions where reorg is not
 * allowed.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ResourceBundle;

/**
 * Sample Cost Fields.
 */
public class SampleCost extends SampleFieldListProvider {
	public static final long serialVersionUID = -6193367198583757470L;
	
	/**
	 * Loaded once when the class initializes and shared by all instances. toString reads its
	 * Cost_Item entry, so that key must exist in the bundle, or ResourceBundle.getString throws
	 * MissingResourceException.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("costmgr.SampleCost");

	/**
	 * Every member is null until initialize runs. The public references let code reach single
	 * fields directly, as setupAllocatedPercent does with the remaining-units, available-units and
	 * allocated-percent members.
	 */
	public Cost.WritableField writableField;
	public Cost.IdField idField;
	public Cost.DescriptionField descriptionField;
	public Cost.OrgField orgField;
	public Cost.ReOrgField reOrgField;
	public Cost.OrgHistoryField orgHistoryField;
	public Cost.CostCategoryField costCategoryField;
	public Cost.CostCategoryCodeField costCategoryCodeField;
	public Cost.RateCostField rateCostField;
	public Cost.UnitGroupField unitGroupField;
	public Cost.DisplayUnitField displayUnitField;
	public Cost.FixedCostField fixedCostField;
	public Cost.RoundToField roundToField;
	public Cost.AvailRateField availRateField;
	public Cost.AvailUnitsField availUnitsField;
	public Cost.RemainingUnitsField remainingUnitsField;
	public Cost.WorkScheduleField workScheduleField;
    public Cost.MappedReOrgField mappedReOrgField;
	public Cost.AllocatedPercentField allocatedPercentField;
	public Cost.UnpublishedDiffsField unpublishedDiffsField;
	public Cost.StatusField statusField;
	public Cost.ShouldLevelField shouldLevelField;
	public Cost.DefaultRateField defaultRateField;
	public Global.GlobalReferenceField globalReferenceField;
	public Cost.CostItemAssignmentReferenceField costItemAssignmentReferenceField;
	public Cost.ReportSpecificCostItemAssignmentReferenceField reportSpecificAssignmentReferenceField;
	public Organization.OrganizationReferenceField organizationReferenceField;
	public Cost.CostCategoryReferenceField costCategoryReferenceField;
	public Global.InternalIDField internalIdField;

	/**
	 * The same value goes into the global and organization reference fields below. The internal-id
	 * field is built with the literal 11 rather than this call, so the value appears twice.
	 * SampleXMLCost returns this same id.
	 */
	@Override
	public int getFieldDataProviderId() { return 11; }

	@Override
	public String toString() {
		return resourceBundle.getString("Cost_Item");
	}

	@Override
	public void initialize(Sandbox sb) {

		writableField = new Cost.WritableField(sb);
		idField= new Cost.IdField(sb);
		descriptionField= new Cost.DescriptionField(sb);
		// Cost items are mapped by their description, which names them.
		nameMap = descriptionField;
		orgField= new Cost.OrgField(sb);
		reOrgField= new Cost.ReOrgField(sb);
		orgHistoryField= new Cost.OrgHistoryField(sb);
		costCategoryField= new Cost.CostCategoryField(sb);
		costCategoryCodeField= new Cost.CostCategoryCodeField(sb);
		rateCostField= new Cost.RateCostField(sb);
		unitGroupField= new Cost.UnitGroupField(sb);
		displayUnitField= new Cost.DisplayUnitField(sb);
		fixedCostField= new Cost.FixedCostField(sb);
		roundToField= new Cost.RoundToField(sb);
		availRateField= new Cost.AvailRateField(sb);
		availUnitsField= new Cost.AvailUnitsField(sb);
		workScheduleField= new Cost.WorkScheduleField(sb);
		mappedReOrgField= new Cost.MappedReOrgField(sb);
		remainingUnitsField = new Cost.RemainingUnitsField(sb);
		allocatedPercentField = new Cost.AllocatedPercentField(sb);
		unpublishedDiffsField = new Cost.UnpublishedDiffsField(sb);
		statusField = new Cost.StatusField(sb);
		shouldLevelField = new Cost.ShouldLevelField(sb);
		defaultRateField = new Cost.DefaultRateField(sb);
		globalReferenceField = new Global.GlobalReferenceField(getFieldDataProviderId(),
				26,
				sb);
		costItemAssignmentReferenceField = new Cost.CostItemAssignmentReferenceField(sb);
		reportSpecificAssignmentReferenceField = new Cost.ReportSpecificCostItemAssignmentReferenceField(sb);

		organizationReferenceField = new Organization.OrganizationReferenceField(sb, getFieldDataProviderId(), 30);
	
		// cost category reference
		costCategoryReferenceField = new Cost.CostCategoryReferenceField(sb);

		internalIdField = new Global.InternalIDField(sb, 11, 33, CostTable.colInternalId);
		
		// Only the reference fields and the internal-id field get explicit labels here, and they
		// get them before any field is registered.
		globalReferenceField.setLabel("refCostItem.Global");
		costItemAssignmentReferenceField.setLabel("refCostItem.CostItemAssignment");
		reportSpecificAssignmentReferenceField.setLabel("refCostItem.RptCostItemAssignment");
		organizationReferenceField.setLabel("refCostItem.Organization");
		costCategoryReferenceField.setLabel("refCostItem.CostCategory");
		internalIdField.setLabel("fldCostItem.InternalID");

		// Registration order differs from construction order. The two reorg fields go in near the
		// end, after the reference fields. The five cost and unit totals in the middle are created
		// inline, so no member refers to them.
		addField(this.writableField);
		addField(this.idField);
		addField(this.descriptionField);
		addField(this.orgField);
		addField(this.orgHistoryField);
		addField(this.costCategoryField);
		addField(this.costCategoryCodeField);
		addField(this.rateCostField);
		addField(this.unitGroupField);
		addField(this.displayUnitField);
		addField(this.fixedCostField);
		addField(this.roundToField);
		addField(this.availRateField);
		addField(this.availUnitsField);
		addField(this.workScheduleField);
		addField(this.remainingUnitsField);
		addField(new Cost.RemainingCostField(sb));
		addField(new Cost.ActualUnitsField(sb));
		addField(new Cost.ActualCostField(sb));
		addField(new Cost.TotalUnitsField(sb));
		addField(new Cost.TotalCostField(sb));
		addField(this.allocatedPercentField);
		addField(this.unpublishedDiffsField);
		addField(this.statusField);
		addField(this.shouldLevelField);
		addField(this.defaultRateField);
		addField(this.globalReferenceField);
		addField(this.costItemAssignmentReferenceField);
		addField(this.reportSpecificAssignmentReferenceField);
		addField(this.organizationReferenceField);
		addField(this.costCategoryReferenceField);
		addField(this.reOrgField);
		addField(this.mappedReOrgField);
		addField(this.internalIdField);
	}

	/**
	 * Builds its expression from the remaining-units name, a slash and the available-units name,
	 * so with names R and A the text is "R / A", then gives the field a percent format. It
	 * dereferences three members that initialize sets, so calling it before initialize throws
	 * NullPointerException.
	 */
	public void setupAllocatedPercent(Sandbox sb) {
		allocatedPercentField.tryParse(sb, this,
				remainingUnitsField.getName() + " / " + availUnitsField.getName());
		allocatedPercentField.setFormat(FieldDoubleData.createPercentFormat());
	}

	/**
	 * Both reorg fields lose option one only in client mode, with a current client, and when reorg
	 * is not allowed. Because && short-circuits, Client.isReorgAllowed is never called when there
	 * is no current client.
	 */
	@Override
	public void afterValidate() {
		if ( Util.isClientMode() && Client.getCurrent() != null &&
				! Client.isReorgAllowed() ) {
			reOrgField.clearOptionOne();
			mappedReOrgField.clearOptionOne();
		}
	}
}

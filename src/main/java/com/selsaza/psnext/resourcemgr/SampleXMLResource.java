/*
 * Lists, in order, the labor resource fields used to import and export resources as XML under
 * provider id 6. initialize inserts 29 fields: identity and name fields, e-mail addresses, status
 * and RBS, rates, effort and cost totals, dates, and role and time rule settings. Three of them,
 * the remaining effort, available effort and allocated percent fields, are also kept in public
 * members.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;

/**
* This class specifies the field layout used for importing and exporting
* resource information as XML.
*/
public class SampleXMLResource extends DefaultFieldListProvider {
    public static final long serialVersionUID = -1034528245624388158L;

    /**
     * These three members are null until initialize runs; after that they refer to the same
     * objects that are inserted into the field list.
     */
    public LaborResource.RemainingEffortField remainingEffortField;
    public LaborResource.AvailEffortField availEffortField;
    public LaborResource.AllocatedPercentField allocatedPercentField;

    public SampleXMLResource() {
        super();
    }

    public int getFieldDataProviderId() {
        return 6;
    }

    public String toString() {
        return "XMLResource"; //$NON-NLS-1$
    }

    @Override
    public void initialize(Sandbox sandbox) {
        // Built before the insert calls so that each can be inserted at its own place: allocated
        // percent and available effort after the default rate, and remaining effort after the
        // actual effort.
        remainingEffortField = new LaborResource.RemainingEffortField(sandbox);
        availEffortField = new LaborResource.AvailEffortField(sandbox);
        allocatedPercentField = new LaborResource.AllocatedPercentField(sandbox);

        // Fields are inserted in this order, starting with the id field.
        insertField(new LaborResource.IdField(sandbox));
        insertField(new LaborResource.XMLFullNameField(sandbox));
        insertField(new LaborResource.XMLInitialsField(sandbox));
        insertField(new LaborResource.FirstNameField(sandbox));
        insertField(new LaborResource.MiddleNameField(sandbox));
        insertField(new LaborResource.LastNameField(sandbox));
        insertField(new LaborResource.EmailAddress1Field(sandbox));
        insertField(new LaborResource.EmailAddress2Field(sandbox));
        insertField(new LaborResource.EmailAddress3Field(sandbox));
        insertField(new LaborResource.XMLStatusField(sandbox));
        insertField(new LaborResource.RBSField(sandbox));
        insertField(new LaborResource.CostRateField(sandbox));
        insertField(new LaborResource.AvailRateField(sandbox));
        insertField(new LaborResource.DefaultRateField(sandbox));
        insertField(allocatedPercentField);
        insertField(availEffortField);
        insertField(new LaborResource.TotalEffortField(sandbox));
        insertField(new LaborResource.ActualEffortField(sandbox));
        insertField(remainingEffortField);
        insertField(new LaborResource.TotalCostField(sandbox));
        insertField(new LaborResource.ActualCostField(sandbox));
        insertField(new LaborResource.RemainingCostField(sandbox));
        insertField(new LaborResource.StartDateField(sandbox));
        insertField(new LaborResource.EndDateField(sandbox));
        insertField(new LaborResource.RoleField(sandbox));
        insertField(new LaborResource.TimeRuleField(sandbox));
        insertField(new LaborResource.TimeRuleOverrideField(sandbox));
        insertField(new LaborResource.TimeRuleOverrideStartField(sandbox));
        insertField(new LaborResource.TimeRuleOverrideStopField(sandbox));
    }    
}

/*
 * Declares a second, shorter cost-item field set and registers it with insertField on a
 * DefaultFieldListProvider instead of addField. It shares provider id 11 with SampleCost and
 * reuses several of the same field classes, adding XML-prefixed variants for id, description,
 * status, category and labels. Only three fields are kept in members; the rest are created inline.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;

/**
 * XML version of the Cost definition.
 */
public class SampleXMLCost extends DefaultFieldListProvider {
    public static final long serialVersionUID = -6193367432183757470L;
    
    /**
     * These are the three fields that SampleCost.setupAllocatedPercent combines. Here they are
     * only created and inserted, and no expression is set on the allocated-percent field.
     */
    public Cost.AvailUnitsField availUnitsField;
    public Cost.RemainingUnitsField remainingUnitsField;
    public Cost.AllocatedPercentField allocatedPercentField;

    @Override
    public int getFieldDataProviderId() { return 11; }
    @Override
    public String toString() { return "XMLCostItem"; }

    @Override
    public void initialize(Sandbox sb) {
    	availUnitsField= new Cost.AvailUnitsField(sb);
    	remainingUnitsField = new Cost.RemainingUnitsField(sb);
    	allocatedPercentField = new Cost.AllocatedPercentField(sb);

    	insertField(new Cost.XMLIdField(sb));
    	insertField(new Cost.XMLDescriptionField(sb));
    	insertField(new Cost.XMLStatusField(sb));
    	insertField(new Cost.XMLCostCategoryField(sb));
    	insertField(new Cost.XMLCostCategoryCodeField(sb));
    	insertField(new Cost.UnitGroupField(sb));
    	insertField(new Cost.DisplayUnitField(sb));
    	insertField(new Cost.RoundToField(sb));
    	insertField(new Cost.XMLMaterialLabelField(sb));
    	insertField(new Cost.XMLGroupLabelField(sb));
    	insertField(new Cost.FixedCostField(sb));    
    	insertField(new Cost.RateCostField(sb));
    	insertField(new Cost.AvailRateField(sb));
    	insertField(new Cost.DefaultRateField(sb));
    	insertField(availUnitsField);
    	insertField(new Cost.TotalUnitsField(sb));
    	insertField(new Cost.ActualUnitsField(sb));
    	insertField(remainingUnitsField);
    	insertField(new Cost.TotalCostField(sb));
    	insertField(new Cost.ActualCostField(sb));
    	insertField(new Cost.RemainingCostField(sb));
    	insertField(allocatedPercentField);
    }

}

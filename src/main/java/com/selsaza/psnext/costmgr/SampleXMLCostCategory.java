/*
 * Registers only the cost-category name and accounting-code fields through insertField, with the
 * same provider id 15 and the same constructor numbers as SampleCostCategory.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;

/**
 * XML version of the CostCategory definition.
 *
 */
public class SampleXMLCostCategory extends DefaultFieldListProvider {

	public static final long serialVersionUID = -3797851507390123456L;

	public CostCategory.NameField nameField;
	public CostCategory.AccountingCodeField accountingCodeField;

	@Override
	public int getFieldDataProviderId() { return 15; }
	/**
	 * A fixed name rather than a resource-bundle lookup.
	 */
	@Override
	public String toString() { return "XMLCostCategoryItem"; }

	@Override
	public void initialize(Sandbox sb) {
		nameField =
            new CostCategory.NameField(
                              getFieldDataProviderId(),
                              0,
                              1,
                              sb);
	    accountingCodeField =
	    	new CostCategory.AccountingCodeField(
			getFieldDataProviderId(),
			1,
			1,
			sb);

	    insertField(nameField);
		insertField(accountingCodeField);
	}
}

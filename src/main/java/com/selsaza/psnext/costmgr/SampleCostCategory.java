/*
 * Declares the cost-category field set, built the same way as the cost-item set. initialize
 * creates each field with this provider's id and a second number, labels the three reference
 * fields, and registers all of them with addField. No member keeps the organization-reference and
 * internal-id fields; only locals hold them. afterValidate applies the same client-mode reorg
 * check as the cost-item provider and clears option one on both reorg fields.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ResourceBundle;

/**
 * Sample CostCategory Fields.
 *
 */

public class SampleCostCategory extends SampleFieldListProvider {

	public static final int[] fieldIndices = {0, 1, 2, 3, 4};
	public static ResourceBundle resources =
		ExtResourceBundle.forBaseName(
			"costmgr.SampleCostCategory");
	public static final long serialVersionUID = -3797851507390960661L;

	public CostCategory.NameField nameField;
	public CostCategory.AccountingCodeField accountingCodeField;
	public CostCategory.OrgField orgField;
	public CostCategory.ReOrgField reOrgField;
	public CostCategory.MappedReOrgField mappedReOrgField;
	public Global.GlobalReferenceField globalReferenceField;
	public CostCategory.CostItemReferenceField costItemReferenceField;

	/**
	 * The internal-id field below is built with the literal 15 rather than this call.
	 * SampleXMLCostCategory returns the same id.
	 */
	@Override
	public int getFieldDataProviderId() { return 15; }

	@Override
	public String toString() {
		return resources.getString("Cost_Category");
	}

	@Override
	public void initialize(Sandbox sb) {
		// The second constructor arguments run 0 through 8 across the fields in construction
		// order, so each field gets its own number. The name and accounting-code fields get the
		// same 0 and 1 in SampleXMLCostCategory.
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
		orgField = new CostCategory.OrgField(getFieldDataProviderId(), 2, 1, sb);
		reOrgField =
			new CostCategory.ReOrgField(
				getFieldDataProviderId(),
				3,
				1,
				sb);
		mappedReOrgField =
                    new CostCategory.MappedReOrgField(
                                    getFieldDataProviderId(),
                                    4,
                                    1,
                                    sb);
		globalReferenceField = new Global.GlobalReferenceField(getFieldDataProviderId(),
				5, sb);
		costItemReferenceField = new CostCategory.CostItemReferenceField(
				6, sb);

		Field organizationReferenceField =
			new Organization.OrganizationReferenceField(sb,
				getFieldDataProviderId(),
				7);

		globalReferenceField.setLabel("refCostItemCategory.Global");
		costItemReferenceField.setLabel("refCostItemCategory.CostItem");
		organizationReferenceField.setLabel("refCostItemCategory.Organization");
		
		addField(nameField);
		addField(accountingCodeField);
		addField(orgField);
		addField(globalReferenceField);
		addField(costItemReferenceField);
		addField(organizationReferenceField);
		addField(reOrgField);
		addField(mappedReOrgField);
		Field internalIdField = new Global.InternalIDField(sb, 15, 
				8,
				CostCategoryTable.internalId);
		// This field gets a null label, while the reference fields above get label strings. The
		// cost-item provider gives its internal-id field a label string.
		internalIdField.setLabel((String) null);

		addField(internalIdField);

	}

	@Override
	public void afterValidate() {
		if ( Util.isClientMode() && Client.getCurrent() != null &&
				! Client.isReorgAllowed() ) {
			reOrgField.clearOptionOne();
			mappedReOrgField.clearOptionOne();
		}
	}
}

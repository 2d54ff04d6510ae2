/*
 * Defines an organization field list under provider id 7 whose initialize inserts ten fields with
 * insertField. It mixes XML-specific fields (UID, parent name, three managers) with name,
 * description, org code, cost rate and timesheet lock date fields built with the same arguments as
 * in SampleOrganization. toString returns a fixed, unlocalized label.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;

public class SampleXMLOrganization extends DefaultFieldListProvider {
	
	public int getFieldDataProviderId() { return 7; } 

	public String toString() {
	   return "XMLOrganization"; 
	}
	
	public void initialize(Sandbox sandbox) {
		insertField(new Organization.XMLUIDField(sandbox, getFieldDataProviderId()));
		insertField(new HierarchicalCategory.NameField(getFieldDataProviderId(), 0, 1, sandbox));
		insertField(new Organization.XMLParentNameField(sandbox, getFieldDataProviderId()));
		insertField(new HierarchicalCategory.DescriptionField(getFieldDataProviderId(), 1, 1, sandbox));
 	   insertField(new Organization.OrgCodeField(getFieldDataProviderId(), 2, 1, sandbox));
 	   insertField(new Organization.XMLMgr1Field(sandbox));
 	   insertField(new Organization.XMLMgr2Field(sandbox));
 	   insertField(new Organization.XMLMgr3Field(sandbox));
 	   insertField(new HierarchicalCategory.CostRateField(getFieldDataProviderId(), 17, 1, sandbox));
 	   insertField(new Organization.TimesheetLockDateField(getFieldDataProviderId(), 30, 1, sandbox));
   }
	public static final long serialVersionUID = -3797851507390960661L;
}

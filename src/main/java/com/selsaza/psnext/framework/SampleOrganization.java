/*
 * Defines the field list for organizations under provider id 7 and keeps its user-defined fields
 * in step with the pending reorganization list. initialize must run first: it fetches the partner
 * list from the sandbox, then builds and registers the built-in, reference, permission and id
 * fields. After that, insertField, removeField and replaceField push fields of type 8 across to
 * the partner, and containsFieldNamed treats a name as taken if either list has it. The
 * syncEnabled flag stops mirroring while merging and while a replacement is forwarded.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.collaboration.SampleForumFile;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ResourceBundle;

public class SampleOrganization extends SampleFieldListProvider {
   /**
    * Static bundle for this class; toString reads its caption from it and the permission editors
    * are handed it.
    */
   public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.SampleOrganization");
   public static final long serialVersionUID = -3797851507390960661L;

   /**
    * Each value matches the second constructor argument of one field built in initialize, e.g. 30
    * for timesheetLockDateField, 6 for toReOrgField and 17 for costRateField.
    */
   public static final int[] columnIds = new int[] { 
   	0, 
   	1, 
   	2,
   	3,
   	4,
   	5,
   	30,
   	6,
    17,
 };
   
	/**
	 * The provider id 7 is passed to every field built in initialize, some through this call and
	 * some as a literal.
	 */
	public int getFieldDataProviderId() { return 7; } 
	
	/**
	 * Partner list fetched from the sandbox in initialize; the sync methods and containsFieldNamed
	 * call into it, so they rely on initialize having run.
	 */
	public SampleReOrganization reOrganization;
   public HierarchicalCategory.NameField nameField;
   /** The field the organizations are sorted by: their name. */
   public HierarchicalCategory.NameField sortField;
   /** The field a contract view sorts by after the commitments: the organization name. */
   public HierarchicalCategory.NameField defaultItem;
   public HierarchicalCategory.DescriptionField descriptionField;
   public HierarchicalCategory.CostRateField costRateField;
   public Organization.OrgCodeField orgCodeField;
   public Organization.TimesheetLockDateField timesheetLockDateField;
   public Organization.Mgr1Field mgr1Field;
   public Organization.Mgr2Field mgr2Field;
   public Organization.Mgr3Field mgr3Field;
   public Organization.ToReOrgField toReOrgField;
   public Global.GlobalReferenceField globalReferenceField;   
   public HierarchicalCategory.AllResourceReferenceField allResourceReferenceField;
   public HierarchicalCategory.DirectResourceReferenceField directResourceReferenceField;
   public Organization.AllCostItemReferenceField allCostItemReferenceField;
   public Organization.DirectCostItemReferenceField directCostItemReferenceField;
	public HierarchicalCategory.AllChildrenReferenceField allChildrenReferenceField;
	public HierarchicalCategory.DirectChildrenReferenceField directChildrenReferenceField;
   public BasicHierarchicalCategory.ParentListReferenceField parentListReferenceField;   
	public HierarchicalCategory.ParentReferenceField parentReferenceField;
	public IssueObject.IssuesReferenceField issuesReferenceField;
	public IssueObject.AllIssuesReferenceField allIssuesReferenceField;
	public SampleForumFile.DocumentsReferenceField documentsReferenceField;
	public SampleForumFile.AllDocumentsReferenceField allDocumentsReferenceField;
	public Organization.CorporatePreferenceSetField corporatePreferenceSetField;
	public Organization.ReportSpecificLaborAssignmentReferenceField reportSpecificLaborAssignmentReferenceField;
	public Organization.ReportSpecificNonLaborAssignmentReferenceField reportSpecificNonLaborAssignmentReferenceField;
	public Field internalIdField;

	public String toString() {
	   return resourceBundle.getString("Organization");
	}
	
	public void initialize(Sandbox sandbox) {
		reOrganization = sandbox.getReOrganizationProvider();
 	  nameField = new HierarchicalCategory.NameField(getFieldDataProviderId(), 0, 1, sandbox);
 	  // sortField, the inherited nameMap and defaultItem all point at this one NameField object,
 	  // so the caption set below is shared by all of them.
 	  sortField = nameField;
 	  nameMap = nameField;
 	  defaultItem = nameField;
 	  nameField.setCaption(OrganizationTable.NAME_CAPTION);
 	  descriptionField = new HierarchicalCategory.DescriptionField(getFieldDataProviderId(), 1, 1, sandbox);
     costRateField = new HierarchicalCategory.CostRateField(getFieldDataProviderId(), 17, 1, sandbox);
 	  orgCodeField = new Organization.OrgCodeField(getFieldDataProviderId(), 2, 1, sandbox);
 	  timesheetLockDateField = new Organization.TimesheetLockDateField(getFieldDataProviderId(), 30, 1, sandbox);
 	  mgr1Field = new Organization.Mgr1Field(getFieldDataProviderId(), 3, 1, sandbox);
 	  mgr2Field = new Organization.Mgr2Field(getFieldDataProviderId(), 4, 1, sandbox);
 	  mgr3Field = new Organization.Mgr3Field(getFieldDataProviderId(), 5, 1, sandbox);
 	  toReOrgField = new Organization.ToReOrgField(getFieldDataProviderId(), 6, 1, sandbox);
    globalReferenceField = new Global.GlobalReferenceField(getFieldDataProviderId(), 7, sandbox);
 	  allResourceReferenceField = new HierarchicalCategory.AllResourceReferenceField(getFieldDataProviderId(), 9, sandbox);
    directResourceReferenceField = new HierarchicalCategory.DirectResourceReferenceField(getFieldDataProviderId(), 10, sandbox);
    allCostItemReferenceField = new Organization.AllCostItemReferenceField(getFieldDataProviderId(), 11, sandbox);
    directCostItemReferenceField = new Organization.DirectCostItemReferenceField(getFieldDataProviderId(), 12, sandbox);
    parentReferenceField = new HierarchicalCategory.ParentReferenceField(sandbox, getFieldDataProviderId(), 14);
    allChildrenReferenceField = new HierarchicalCategory.AllChildrenReferenceField(sandbox, getFieldDataProviderId(), 15);
    directChildrenReferenceField = new HierarchicalCategory.DirectChildrenReferenceField(sandbox, getFieldDataProviderId(), 16);
    parentListReferenceField = new BasicHierarchicalCategory.ParentListReferenceField(sandbox, getFieldDataProviderId(), 26);
    issuesReferenceField = new IssueObject.IssuesReferenceField(sandbox, getFieldDataProviderId(), 13);
    allIssuesReferenceField = new IssueObject.AllIssuesReferenceField(sandbox, getFieldDataProviderId(), 20);
    documentsReferenceField = new SampleForumFile.DocumentsReferenceField(sandbox, getFieldDataProviderId(), 18);
    allDocumentsReferenceField = new SampleForumFile.AllDocumentsReferenceField(sandbox, getFieldDataProviderId(), 19);
    corporatePreferenceSetField = new Organization.CorporatePreferenceSetField(sandbox, getFieldDataProviderId(), 21);
    addField(nameField);
    addField(descriptionField);
    addField(costRateField);
    addField(orgCodeField);
    addField(timesheetLockDateField);
    addField(mgr1Field);
    addField(mgr2Field);
    addField(mgr3Field);
    addField(globalReferenceField);
    addField(allResourceReferenceField);
    addField(directResourceReferenceField);
    addField(allCostItemReferenceField);
    addField(directCostItemReferenceField);
    addField(issuesReferenceField);
    addField(allIssuesReferenceField);
    addField(documentsReferenceField);
    addField(allDocumentsReferenceField);
    addField(parentReferenceField);
    addField(allChildrenReferenceField);
    addField(directChildrenReferenceField);
    addField(parentListReferenceField);
    addField(toReOrgField);
    addField(corporatePreferenceSetField);
    // The five permission editors differ in their first argument, id and key; each is given this
    // class's resourceBundle along with its key.
    addField(new AccessControlManager.PermissionsEditor(-1, sandbox, getFieldDataProviderId(), 22, resourceBundle, "OrgPermissions"));
    addField(new AccessControlManager.PermissionsEditor(0, sandbox, getFieldDataProviderId(), 23, resourceBundle, "ResPermissions"));
    addField(new AccessControlManager.PermissionsEditor(1, sandbox, getFieldDataProviderId(), 24, resourceBundle, "CostPermissions"));
    addField(new AccessControlManager.PermissionsEditor(3, sandbox, getFieldDataProviderId(), 31, resourceBundle, "DocPermissions"));
    addField(new AccessControlManager.PermissionsEditor(2, sandbox, getFieldDataProviderId(), 32, resourceBundle, "IssuePermissions"));
    // The literal 7 equals getFieldDataProviderId(); if the provider id changes, these three
    // fields keep 7 unless updated too.
    reportSpecificLaborAssignmentReferenceField = new Organization.ReportSpecificLaborAssignmentReferenceField(sandbox, 7, 27);
    addField(reportSpecificLaborAssignmentReferenceField);
    
    reportSpecificNonLaborAssignmentReferenceField = new Organization.ReportSpecificNonLaborAssignmentReferenceField(sandbox, 7, 28);
    addField(reportSpecificNonLaborAssignmentReferenceField);
    internalIdField = new Global.InternalIDField(sandbox, 7, 29, OrganizationTable.INTERNAL_ID_COLUMN);
    internalIdField.setLabel((String) null);  // no visible label
    addField(internalIdField);
   }   
   
   /**
    * On the client, with a Client instance present and reorganization disallowed, option one of
    * toReOrgField is cleared; on the server or without a client nothing changes.
    */
   public void afterValidate() {
      if (Util.isClientSide()) {
         if (Client.getInstance() != null) {
            if (!Client.allowsReorganization()) {
               toReOrgField.clearOptionOne();
            }
         }
      }  
   }   

   /**
    * Shared guard for mirroring user fields to reOrganization; mergeFrom and replaceField switch
    * it off for a while and restore it in finally blocks.
    */
   public boolean syncEnabled = true;

   /**
    * A name counts as present if this list has it or the reorganization list has a field with that
    * name other than ignoreMe, so a check here sees names from both lists.
    */
   public boolean containsFieldNamed(String name, Field ignoreMe) {
   	if (!super.containsFieldNamed(name, ignoreMe))
   		return reOrganization.getFieldByNameExcluding(name, ignoreMe) != null;
   	else return true;
   }

   public void mergeFrom(DefaultFieldListProvider source) {
   	// Turned off so the merged fields are not copied to the reorganization list; the finally block
   	// restores it even if the merge throws.
   	syncEnabled = false;
   	try {
   		super.mergeFrom(source);
   	}
   	finally {
   		syncEnabled = true;
   	}
   }

   public void removeField(Field field) {
   	super.removeField(field);
   	// Only type 8 user fields are mirrored, and only when the partner still holds a field with the
   	// same id, so removing a field the partner never had does nothing there.
   	if (field.isOfType(8) && syncEnabled) {
   		if (reOrganization.getFieldById(field.getFieldId()) != null)
   			reOrganization.removeField(field);	
   	}
   }

   public void insertField(Field field) {
   	super.insertField(field);
   	// The getFieldOf check stops the field being added to the partner when the partner already
   	// holds it.
   	if (field.isOfType(8) && syncEnabled && reOrganization.getFieldOf(field) == null) {
   		reOrganization.addField(field);
   	}
   }

   public boolean replaceField(Field oldField, Field newField) {
   	boolean replaced = super.replaceField(oldField, newField);
   	// Mirrored only if the replacement succeeded here, the old field is a type 8 user field and
   	// the partner holds it.
   	if (replaced && oldField.isOfType(8) && syncEnabled) {
   		if (reOrganization.getFieldOf(oldField) != null) {
   			try {
   				// Disabled during the forwarded call so that if the partner calls back into this
   				// method, it replaces locally without forwarding again.
   				syncEnabled = false;
   				reOrganization.replaceField(oldField, newField);
   			}
   			finally {
   				syncEnabled = true;
   			}
   		}
   	}
   	
   	return replaced;
   }
   
   /**
    * Reads the organization's value from the name field of its sandbox's organization list. A
    * FieldGetDataException yields its error text; any other throwable, such as the
    * NullPointerException from a null organization, yields an empty string.
    */
   public static String getDisplayName(Organization organization) {
      try {
         return organization.getSandbox().getOrganizationFieldList().nameField.getDataChecked(
               organization.getSandbox(), organization, null).toString();
      }
      catch (FieldGetDataException x) {
         return x.getErrorText();
      }
      catch (Throwable t) {
         return "";
      }
   }
}

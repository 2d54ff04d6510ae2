/*
 * Defines the field list for pending reorganizations under provider id 13, as the partner of the
 * organization list. initialize fetches the organization list from the sandbox and registers this
 * list's fields. nextId and createUserField delegate there, so both lists draw user field ids and
 * objects from one place. Fields of type 8 inserted, removed or replaced here are mirrored to the
 * organization list under the syncEnabled guard, and mergeFrom also pulls in the organization's
 * user fields afterwards.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class SampleReOrganization extends SampleFieldListProvider {
	public static final long serialVersionUID = 8387285404988640804L;
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.SampleReOrganization");
   
	/**
	 * Each value matches the second constructor argument of a field built in initialize, e.g. 11
	 * for timesheetLockDateField, 6 for fromOrgsField and 9 for costRateField.
	 */
	public static final int[] columnIds = new int[] { 
	   	0, 
	   	1, 
	   	2,
	   	3,
	   	4,
	   	5,
	   	11,
	   	6,
	   	9,
	 };
	   
   public SampleOrganization organization;

   public HierarchicalCategory.NameField nameField;
   public HierarchicalCategory.DescriptionField descriptionField;
   public HierarchicalCategory.CostRateField costRateField;
   public Organization.OrgCodeField orgCodeField;
   public Organization.TimesheetLockDateField timesheetLockDateField;
   public Organization.Mgr1Field mgr1Field;
   public Organization.Mgr2Field mgr2Field;
   public Organization.Mgr3Field mgr3Field;
   public ReOrganization.FromOrgsField fromOrgsField;
   public Global.GlobalReferenceField globalReferenceField;   
   public Field internalIdField;
   
	public int getFieldDataProviderId() { return 13; } 
	
	// Fields with flag 4 are never supported here
   public boolean supportsField(int fieldId) {
   	// Example: fieldId 6 (binary 110) has bit 4 set and is refused; fieldId 3 (binary 011) goes on
   	// to the inherited check.
   	if ((fieldId & 4) != 0) return false;
   	else return super.supportsField(fieldId);
   }
	
	public String toString() {
	   return resourceBundle.getString("Pending_Organization");
	}
	
	public void initialize(Sandbox sandbox) {
		organization = sandbox.getOrganizationProvider();
 	  nameField = new HierarchicalCategory.NameField(getFieldDataProviderId(), 0, 1, sandbox);
 	  nameField.setCaption(ReOrganizationTable.NAME_CAPTION);
 	  descriptionField = new HierarchicalCategory.DescriptionField(getFieldDataProviderId(), 1, 1, sandbox);
 	  descriptionField.setCaption(ReOrganizationTable.DESCRIPTION_CAPTION);
     costRateField = new HierarchicalCategory.CostRateField(getFieldDataProviderId(), 9, 1, sandbox);
      costRateField.setCaption(ReOrganizationTable.COST_RATE_CAPTION);
 	  orgCodeField = new Organization.OrgCodeField(getFieldDataProviderId(), 2, 1, sandbox);
 	  timesheetLockDateField = new Organization.TimesheetLockDateField(getFieldDataProviderId(), 11, 1, sandbox);
 	  mgr1Field = new Organization.Mgr1Field(getFieldDataProviderId(), 3, 1, sandbox);
 	  mgr2Field = new Organization.Mgr2Field(getFieldDataProviderId(), 4, 1, sandbox);
 	  mgr3Field = new Organization.Mgr3Field(getFieldDataProviderId(), 5, 1, sandbox);
 	  fromOrgsField = new ReOrganization.FromOrgsField(getFieldDataProviderId(), 6, 1, sandbox);
    globalReferenceField = new Global.GlobalReferenceField(getFieldDataProviderId(), 7, sandbox);
    // Built with the literal 7, the organization provider id rather than this list's 13, and with
    // the organization table's internal id column.
    internalIdField = new Global.InternalIDField(sandbox, 7, 10, OrganizationTable.INTERNAL_ID_COLUMN);
    internalIdField.setLabel((String) null);  // no visible label

    addField(nameField);
    addField(descriptionField);
    addField(costRateField);
    addField(orgCodeField);
    addField(timesheetLockDateField);
    addField(mgr1Field);
    addField(mgr2Field);
    addField(mgr3Field);
    addField(globalReferenceField);
    addField(fromOrgsField);
    addField(internalIdField);
   }

	public int nextId() {
		return organization.nextId();
	}
	
	public Field createUserField(FieldSandbox sandbox, String widgetName) { 
		return organization.createUserField(sandbox, widgetName); 
	}
	
	public boolean syncEnabled = true;

	/**
	 * A name counts as present if either this list or the organization list, ignoring ignoreMe,
	 * holds it.
	 */
	public boolean containsFieldNamed(String name, Field ignoreMe) {
   	if (!super.containsFieldNamed(name, ignoreMe))
   		return organization.getFieldByNameExcluding(name, ignoreMe) != null;
   	else return true;
	}

   public void mergeFrom(DefaultFieldListProvider source) {
   	syncEnabled = false;
   	try {
   		super.mergeFrom(source);
   	}
   	finally {
   		syncEnabled = true;
   	}
   	
   	// After the merge, adds each organization user field that matches nothing here by id or by
   	// name; e.g. one with a new id but a name already used here is skipped.
   	ExtIterator userFields = organization.getFieldsOfType(8);
   	userFields.reset();
   	while (userFields.hasNext()) {
   		Field userField = (Field)userFields.next();
   		if (getFieldById(userField.getFieldId()) == null && getFieldByNameExcluding(userField.getName(), null) == null)
   			addField(userField);
   	}
   	
   	// let the organization account for the ids of these fields
   	ExtIterator sharedFields = getFieldsOfType(8206);
   	sharedFields.reset();
   	while (sharedFields.hasNext()) {
   		Field sharedField = (Field)sharedFields.next();
   		organization.updateIdSequence(sharedField.getFieldId());
   	}
   }

   public void removeField(Field field) {
   	super.removeField(field);
   	// Mirrored only for type 8 user fields while syncing is on, and only when the organization
   	// still holds a field with that id.
   	if (field.isOfType(8) && syncEnabled) {
   		if (organization.getFieldById(field.getFieldId()) != null)
   			organization.removeField(field);	
   	}
   }
   
   public void insertField(Field field) {
   	super.insertField(field);
   	// Skipped when the organization already holds this field, so it never receives a second copy
   	// from here.
   	if (field.isOfType(8) && syncEnabled && organization.getFieldOf(field) == null) {
   		organization.addField(field);
   	}
   }

   public boolean replaceField(Field oldField, Field newField) {
   	boolean replaced = super.replaceField(oldField, newField);
   	if (replaced && oldField.isOfType(8) && syncEnabled) {
   		if (organization.getFieldOf(oldField) != null) {
   			try {
   				// Off during the forwarded call so a callback from the organization into this
   				// method replaces locally without forwarding back.
   				syncEnabled = false;
   				organization.replaceField(oldField, newField);
   			}
   			finally {
   				syncEnabled = true;
   			}
   		}
   	}
   	
   	return replaced;
   }
}

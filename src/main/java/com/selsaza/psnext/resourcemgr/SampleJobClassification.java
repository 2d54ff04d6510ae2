/*
 * Describes the fields of job classification objects for field data provider 8. initialize creates
 * thirteen hierarchical-category, resource and assignment reference fields, gives each a label key
 * and registers them with addField. It then adds an unlabelled internal id field. Each field's
 * index argument runs from 0 to 12 in creation order, the internal id takes 13, and addField is
 * called in that same order. The public members have no initial values, so they stay null until
 * initialize has run with a sandbox.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class SampleJobClassification extends SampleFieldListProvider {
	
	// Constants

	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("resourcemgr.SampleJobClassification");
	
	public static final long serialVersionUID = 1959163994803624415L;
	
	public static final int[] levelIndexes = new int[] {0, 1, 2};

	// Fields from HierarchicalCategory

	public HierarchicalCategory.NameField nameField;
	/** The field a new tree view shows of job classes (the name field). */
	public Field initialField;
	public HierarchicalCategory.DescriptionField descriptionField;
	public HierarchicalCategory.CostRateField costRateField;
	public com.selsaza.psnext.framework.Global.GlobalReferenceField globalField;
	public HierarchicalCategory.AllResourceReferenceField allResourceField;
	public HierarchicalCategory.DirectResourceReferenceField directResourceField;
	public com.selsaza.psnext.framework.ProjectHash.AssignReferenceField assignField; 
	public com.selsaza.psnext.framework.ProjectHash.HardAssignReferenceField hardAssignField;
	public com.selsaza.psnext.framework.ProjectHash.SoftAssignReferenceField softAssignField; 
	public HierarchicalCategory.AllChildrenReferenceField allChildrenField;
	public HierarchicalCategory.DirectChildrenReferenceField directChildrenField;

	// Fields from BasicHierarchicalCategory

	public BasicHierarchicalCategory.ParentListReferenceField parentListField;

	public HierarchicalCategory.ParentReferenceField parentField;

	// Language independent fields

	public Field internalIdField;

	
	// Public methods

	@Override
	public int getFieldDataProviderId() {
		// Every field built in initialize gets this id, but the internal id field repeats it as
		// the literal 8, so both must change together.
		return 8;
	}
	
	@Override
	public String toString() {
		// Returns the localized display name from this class's bundle rather than a description of
		// the object.
		return resourceBundle.getString("Job_Classification");
	}
	
	@Override
	public void initialize(Sandbox sb) {
		
		// Create the fields

		nameField = new HierarchicalCategory.NameField(getFieldDataProviderId(), 0, 1, sb);
		// Only the name and description fields are bound to table columns here; the internal id
		// field gets its column through its constructor instead.
		nameField.setColumn(JobClassificationTable.nameCol);
		// Points at the same object as nameField, so later setup of the name field, such as its
		// label and registration, also applies to the initial tree field.
		initialField = nameField;
		descriptionField = new HierarchicalCategory.DescriptionField(getFieldDataProviderId(), 1, 1, sb);
		descriptionField.setColumn(JobClassificationTable.descriptionCol);
		
		// Cost rate takes the same third argument, 1, as the name and description fields; the
		// reference fields below have no such argument.
		costRateField = new HierarchicalCategory.CostRateField(
				getFieldDataProviderId(), 2, 1, sb
		);
		globalField = new com.selsaza.psnext.framework.Global.GlobalReferenceField(
				getFieldDataProviderId(), 3, sb
		);
		allResourceField = new HierarchicalCategory.AllResourceReferenceField(
				getFieldDataProviderId(), 4, sb
		);
		directResourceField = new HierarchicalCategory.DirectResourceReferenceField(
				getFieldDataProviderId(), 5, sb
		);
		assignField = new com.selsaza.psnext.framework.ProjectHash.AssignReferenceField(
				getFieldDataProviderId(), 6, sb
		);
		hardAssignField = new com.selsaza.psnext.framework.ProjectHash.HardAssignReferenceField(
				getFieldDataProviderId(), 7, sb
		);
		softAssignField = new com.selsaza.psnext.framework.ProjectHash.SoftAssignReferenceField(
				getFieldDataProviderId(), 8, sb
		);
		// From here on the constructors take the sandbox first, then the provider id and index,
		// unlike the fields above.
		parentField = new HierarchicalCategory.ParentReferenceField(
				sb, getFieldDataProviderId(), 9
		);
		allChildrenField = new HierarchicalCategory.AllChildrenReferenceField(
				sb, getFieldDataProviderId(), 10
		);

		directChildrenField = new HierarchicalCategory.DirectChildrenReferenceField(
				sb, getFieldDataProviderId(), 11
		);
		parentListField = new BasicHierarchicalCategory.ParentListReferenceField(
				sb, getFieldDataProviderId(), 12
		);

		// Set the labels

		nameField.setLabel("JobClass_Name");
		descriptionField.setLabel("JobClass_Description");
		costRateField.setLabel("JobClass_Cost");
		// Reference fields use label keys with a ref prefix, while the value fields above use
		// plain JobClass keys.
		globalField.setLabel("refJobClass_Global");
		allResourceField.setLabel("refJobClass_AllResources");
		directResourceField.setLabel("refJobClass_DirectResources");
		assignField.setLabel("refJobClass_Assignment");
		hardAssignField.setLabel("refJobClass_HardAssignment");
		softAssignField.setLabel("refJobClass_SoftAssignment");
		parentField.setLabel("refJobClass_Parent");
		allChildrenField.setLabel("refJobClass_AllDescendents");
		directChildrenField.setLabel("refJobClass_DirectDescendents");
		parentListField.setLabel("refJobClass_ParentList");

		// Add the fields to the list

		addField(nameField);
		// Fields are registered in the order of their index arguments, 0 through 12.
		addField(descriptionField);
		addField(costRateField);
		addField(globalField);
		addField(allResourceField);
		addField(directResourceField);
		addField(assignField);
		addField(hardAssignField);
		addField(softAssignField);
		addField(parentField);
		addField(allChildrenField);
		addField(directChildrenField);
		addField(parentListField);
		
		// Language independent fields

		internalIdField = new com.selsaza.psnext.framework.Global.InternalIDField(sb, 8, 13, JobClassificationTable.internalIdCol); 
		
		// The cast picks the String overload of setLabel for null; the field was built above with
		// provider id 8, index 13 and the table's internal id column.
		internalIdField.setLabel((String) null);     // never visible
		addField(internalIdField);
	}

}

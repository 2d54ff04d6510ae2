/*
 * Builds the field list for skill category 9. initialize creates a name field and a description
 * field bound to SkillTable columns, ten reference fields with ids 3 to 12, and an internal id
 * field with id 13. It gives each field a label and adds them in one fixed order. The fields are
 * kept in public members so callers such as Skill.getSortField can reach them directly, and every
 * member stays null until initialize has run with a sandbox.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This class specifies the column and field layouts of the skill class.
 */
public class SampleSkill extends SampleFieldListProvider {
    /** localized resource bundle */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("resourcemgr.SampleSkill"); //$NON-NLS-1$
    public static final long serialVersionUID = -7812993111577253568L;
    /**
     * Matches the field ids 0 and 1 given to the name and description fields in initialize.
     */
    public static final int[] defaultFieldIds = {0, 1};
            
    public HierarchicalCategory.NameField nameField;
    /** The field a new tree view shows of skills (the name field). */
    public Field initialField;
    public HierarchicalCategory.DescriptionField descriptionField;
    public Global.GlobalReferenceField globalField;
    public HierarchicalCategory.AllResourceReferenceField allResourcesField;
    public HierarchicalCategory.DirectResourceReferenceField directResourcesField;
    public ProjectHash.AssignReferenceField assignmentField;
    public ProjectHash.HardAssignReferenceField hardAssignmentField;
    public ProjectHash.SoftAssignReferenceField softAssignmentField;
    public HierarchicalCategory.AllChildrenReferenceField allChildrenField;
    public HierarchicalCategory.DirectChildrenReferenceField directChildrenField;
    public BasicHierarchicalCategory.ParentListReferenceField parentListField;
    public HierarchicalCategory.ParentReferenceField parentField;

    /**
     * Creates no fields; initialize must be called before any field member is read.
     */
    public SampleSkill() {
    }

    /**
     * Get the field data provider id for this category
     * @return the id which identifies this category
     */
    public int getFieldDataProviderId() {
        // Skill and SampleXMLSkill return the same id 9, and the internal id field in initialize
        // passes 9 as a literal, so a change here has to be made in all of them.
        return 9;
    }

    /** @return the localized name of the skill category */
    public String toString() {
        // ResourceBundle.getString throws MissingResourceException if the bundle lacks the key.
        return resourceBundle.getString("Skill"); //$NON-NLS-1$
    }

    /**
     * Creates the skill fields and adds them to this provider.
     * @param sandbox the sandbox where the fields are to be used.
     */
    @Override
    public void initialize(Sandbox sandbox) {
        
        nameField = new HierarchicalCategory.NameField(getFieldDataProviderId(), 0, 1, sandbox);
        // SkillTable.nameCol is a static set only by the SkillTable constructor, so it is null
        // until a SkillTable has been built; Skill builds one when its class is initialized.
        nameField.setColumn(SkillTable.nameCol);
        // The tree view's initial field is the very same object as nameField, not a copy.
        initialField = nameField;
        descriptionField = new HierarchicalCategory.DescriptionField(getFieldDataProviderId(), 1, 1,  sandbox);
        descriptionField.setColumn(SkillTable.descriptionCol);

        
        // These six reference fields take the provider id, then their field id, then the sandbox;
        // the four parent and children fields below take the sandbox first.
        globalField = new Global.GlobalReferenceField(getFieldDataProviderId(), 3, sandbox);
        allResourcesField = new HierarchicalCategory.AllResourceReferenceField(getFieldDataProviderId(), 4, sandbox);
        directResourcesField = new HierarchicalCategory.DirectResourceReferenceField(getFieldDataProviderId(), 5, sandbox);
        assignmentField = new ProjectHash.AssignReferenceField(getFieldDataProviderId(), 6, sandbox);
        hardAssignmentField = new ProjectHash.HardAssignReferenceField(getFieldDataProviderId(), 7, sandbox);
        softAssignmentField = new ProjectHash.SoftAssignReferenceField(getFieldDataProviderId(), 8, sandbox);
        parentField = new HierarchicalCategory.ParentReferenceField(sandbox, getFieldDataProviderId(), 9);
        allChildrenField = new HierarchicalCategory.AllChildrenReferenceField(sandbox, getFieldDataProviderId(), 10);
        directChildrenField = new HierarchicalCategory.DirectChildrenReferenceField(sandbox, getFieldDataProviderId(), 11);
        parentListField = new BasicHierarchicalCategory.ParentListReferenceField(sandbox, getFieldDataProviderId(), 12);
        
        // Labels are set after every field exists and before any field is added.
        nameField.setLabel("Skills_Name"); //$NON-NLS-1$
        descriptionField.setLabel("Skills_Description"); //$NON-NLS-1$
        globalField.setLabel("refSkills_Global"); //$NON-NLS-1$
        allResourcesField.setLabel("refSkills_AllResources"); //$NON-NLS-1$
        directResourcesField.setLabel("refSkills_DirectResources"); //$NON-NLS-1$
        assignmentField.setLabel("refSkills_Assignment"); //$NON-NLS-1$
        hardAssignmentField.setLabel("refSkills_HardAssignment"); //$NON-NLS-1$
        softAssignmentField.setLabel("refSkills_SoftAssignment"); //$NON-NLS-1$
        parentField.setLabel("refSkills_Parent"); //$NON-NLS-1$
        allChildrenField.setLabel("refSkills_AllDescendents"); //$NON-NLS-1$
        directChildrenField.setLabel("refSkills_DirectDescendents"); //$NON-NLS-1$
        parentListField.setLabel("refSkills_ParentList"); //$NON-NLS-1$
        
        // Fields are added in the order they were created, with the name field first and the
        // internal id field last.
        addField(nameField);
        addField(descriptionField);
        addField(globalField);
        addField(allResourcesField);
        addField(directResourcesField);
        addField(assignmentField);
        addField(hardAssignmentField);
        addField(softAssignmentField);
        addField(parentField);
        addField(allChildrenField);
        addField(directChildrenField);
        addField(parentListField);

        // The literal 9 is this provider's id; the field is bound to SkillTable.internalIdCol,
        // like the name and description fields.
        Field field = new Global.InternalIDField(sandbox, 9, 13, SkillTable.internalIdCol);
        // Unlike every other field here, this one is left without a label.
        field.setLabel((String)null);
        addField(field);
    }    
}

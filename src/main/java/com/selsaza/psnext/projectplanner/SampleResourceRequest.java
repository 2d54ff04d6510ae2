/*
 * Builds the field list for resource-request records. initialize creates the fields that other
 * code needs by name and keeps them in public members. It then labels the internal id and global
 * reference fields and registers everything with addField. Fields that need no member are created
 * inline. The provider id is 20, and toString supplies a localized category name.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 *
 * This class initializes all default resourceRequest fields.
 *
 */
public class SampleResourceRequest extends SampleFieldListProvider {
	/**
	 * The bundle is loaded once when the class is initialized. toString reads its category name
	 * from here.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.SampleResourceRequest");

	public static final long serialVersionUID = 1L;

	/** Resource request name field */
	public ResourceRequest.NameField nameField;
	/**
	 * Organization field
	 */
	public ResourceRequest.OrganizationField organizationField;
	/**
	 * JobClass field
	 */
	public ResourceRequest.JobClassField jobClassField;
	/**
	 * Skills field
	 */
	public ResourceRequest.SkillsField skillsField;
	/**
	 * Request Labor Effort field
	 */
	public ResourceRequest.RequestEffortField requestEffortField;
	/**
	 * Commitment reference field
	 */
	public ResourceRequest.CommitmentReferenceField commitmentReferenceField;
	/**
	 * Resource request comments field
	 */
	public ResourceRequest.CommentsField commentsField;

	/**
	 * Resource Request internal ID field
	 */
	public Global.InternalIDField internalIdField;

	/**
	 * Global reference field
	 */
	public Global.GlobalReferenceField globalReferenceField;

	/**
	 * The internal id field in initialize receives the literal 20 instead of calling this method,
	 * so the two values must change together.
	 */
	@Override
	public int getFieldDataProviderId() {
		return 20;
	}

	@Override
	public String toString() {
		// getString throws MissingResourceException if the bundle lacks ResRequestCategoryName.
		return resourceBundle.getString("ResRequestCategoryName");
	}

	@Override
	public void initialize(Sandbox someSandbox) {
		// Create fields
		organizationField = new ResourceRequest.OrganizationField(someSandbox);
		jobClassField = new ResourceRequest.JobClassField(someSandbox);
		skillsField = new ResourceRequest.SkillsField(someSandbox);
		requestEffortField = new ResourceRequest.RequestEffortField(someSandbox);
		nameField = new ResourceRequest.NameField(someSandbox);
		commentsField = new ResourceRequest.CommentsField(someSandbox);
		commitmentReferenceField = new ResourceRequest.CommitmentReferenceField(someSandbox);
		// This binds to ResourceRequest.Table.internalIdColumn. The global reference takes the
		// provider id from getFieldDataProviderId instead.
		internalIdField = new Global.InternalIDField(someSandbox, 20, 18, ResourceRequest.Table.internalIdColumn);
		globalReferenceField = new Global.GlobalReferenceField(getFieldDataProviderId(), 17, someSandbox);
		// Setup labels
		internalIdField.setLabel("fldResourceRequest.InternalID");
		globalReferenceField.setLabel("refResourceRequest.Global");

		// Order fields
		addField(nameField);
		addField(organizationField);
		// The status and previous-status fields have no member and are reachable only through the
		// registered list.
		addField(new ResourceRequest.StatusField(someSandbox));
		addField(new ResourceRequest.PrevStatusField(someSandbox));
		addField(jobClassField);
		addField(skillsField);
		addField(requestEffortField);
		addField(commitmentReferenceField);
		addField(commentsField);
		addField(new ResourceRequest.StartField(someSandbox));
		addField(new ResourceRequest.FinishField(someSandbox));
		addField(new ResourceRequest.ResourceNameField(someSandbox));
		addField(new ResourceRequest.ProjReferenceField(someSandbox));
		addField(new ResourceRequest.TaskReferenceField(someSandbox));
		addField(new ResourceRequest.ResReferenceField(someSandbox));
		addField(new ResourceRequest.OrgReferenceField(someSandbox));
		addField(new ResourceRequest.JobClassReferenceField(someSandbox));
		addField(new ResourceRequest.SkillsReferenceField(someSandbox));
		addField(globalReferenceField);
		addField(internalIdField);
		addField(new ResourceRequest.CommitmentNamesField(someSandbox));
		addField(new ResourceRequest.RequestRateField(someSandbox));
	}
}

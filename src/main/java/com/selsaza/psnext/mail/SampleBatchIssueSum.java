package com.selsaza.psnext.mail;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.EmailFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserNameField;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;

import java.util.ResourceBundle;

/**
 * This class implements a PSN field data provider for use with the PSN Mail
 * Generator. Specifically, it contains a set of fields used by the
 * BatchIssueSumPerson class.
 * 
 */

public class SampleBatchIssueSum extends EmailFieldListProvider {
	/**
	 * Resource lookup table for this data provider
	 */
	public static ResourceBundle resources = ExtResourceBundle
			.getBundle("mail.SampleBatchIssueSum");

	/**
	 * Required for java.io.Serializable
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Reference to the project reference field defined for this data provider
	 */
	public Field projectRefField = null;
	/**
	 * As in SampleBatchAsgnSum, these references are null until initialize assigns them.
	 */
	public Field orgField = null;
	public Field ownerField = null;
	public Field locationField = null;
	public Field typeNameField = null;
	public Field descriptionField = null;
	public Field priorityField = null;
	public Field dueDateField = null;
	public Field deltaDaysField = null;
	public Field titleField = null;

	/**
	 * Required constructor.
	 */
	public SampleBatchIssueSum() {
		super();
	}

	/**
	 * Returns the integer id of this data provider.
	 * 
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getFieldDataProviderId()
	 */
	@Override
	public int getFieldDataProviderId() {
		// This id is passed to every field of this provider and must differ from the 26 used by
		// SampleBatchAsgnSum.
		return 27;
	}

	/**
	 * Used to identify field provider in user interface. Can be the key for
	 * ResourceBundle lookup to make it localizable.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// A missing "Batch_Issue_Summary" key in the "mail.SampleBatchIssueSum" bundle makes
		// getString throw MissingResourceException.
		return resources.getString("Batch_Issue_Summary");
	}

	/**
	 * Initializes email field list provider by adding fields defined for this
	 * object class.
	 */
	@Override
	public void initialize(Sandbox sandbox) {

		// Field ids used here are 1000 to 1009. OwnerField holds 1001 (0x3E9) and OrgField holds
		// 1002 (0x3E8 + 2).
		ownerField = new OwnerField(sandbox, getFieldDataProviderId());
		orgField = new OrgField(sandbox, getFieldDataProviderId());
		locationField = new LocationField(sandbox, getFieldDataProviderId());
		locationField = new LocationField(sandbox, getFieldDataProviderId());
		typeNameField = new TypeNameField(sandbox, getFieldDataProviderId());
		descriptionField = new DescriptionField(sandbox, getFieldDataProviderId());
		priorityField = new PriorityField(sandbox, getFieldDataProviderId());
		dueDateField = new DueDateField(sandbox, getFieldDataProviderId());
		deltaDaysField = new DeltaDaysField(sandbox, getFieldDataProviderId());
		titleField = new TitleField(sandbox, getFieldDataProviderId());
		// As in SampleBatchAsgnSum, the reference field is built but not added to the field list.
		projectRefField = new ProjectRefField(sandbox, getFieldDataProviderId());

		// The list order below places the title third, ahead of location, which differs from the
		// construction order above.
		addField(ownerField);
		addField(orgField);
		addField(titleField);
		addField(locationField);
		addField(typeNameField);
		addField(descriptionField);
		addField(priorityField);
		addField(dueDateField);
		addField(deltaDaysField);
	}

	/**
	 * This class defines a reference field that allows user to specify field
	 * list for the project (or any other object) that this object
	 * references
	 */
	protected static class ProjectRefField extends ReferenceField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 8457050054730058972L;

		/**
		 * Required constructor for Serializable
		 */
		public ProjectRefField() {
			super();
		}

		/**
		 * This is the recommended constructor to use to create a reference
		 * field
		 * 
		 * @param sandbox
		 *            - sandbox used to create the field data
		 * @param providerId
		 *            - field data provider id
		 */
		public ProjectRefField(Sandbox sandbox, int providerId) {
			// 0x3E8 is 1000, the same id the asset field uses in SampleBatchAsgnSum. These two
			// providers are separated only by their provider ids.
			super(providerId, 0x3E8, 16, SampleBatchIssueSum.resources, "ProjectRefFld",
					new FieldReferenceData(sandbox), FieldDataOperator
							.getParentOperator());
			setOptionOne(true);
		}

		/**
		 * Used to get internal label for use by the underlying engine.
		 * 
		 * Example: [Master Project]
		 */
		@Override
		public String getLabelName(boolean mlsEnabled) {
			// A fixed label is returned whatever the value of mlsEnabled.
			return "[Project]";
		}

		/**
		 * Defines if this field leads to an infinite loop or not
		 */
		@Override
		public boolean isLoop() {
			// Reporting no loop lets the engine follow this reference freely.
			return false;
		}

		/**
		 * Allows data provider implementation to supply the actual data provider
		 * referenced by data fetch engine.
		 * 
		 * @param sandbox
		 *            - sandbox used by the engine
		 * @param dataProvider
		 *            - data provider for which this field is defined
		 */
		@Override
		public Object resolveTarget(FieldSandbox sandbox,
				FieldDataProvider dataProvider) {
			// Only BatchIssueSumPerson providers resolve, through getProject. Any other
			// provider gets null.
			if (dataProvider instanceof BatchIssueSumPerson)
				return ((BatchIssueSumPerson) dataProvider).getProject();
			return null;
		}

		/**
		 * Used to get field iterator.
		 * 
		 * @param sandbox
		 *            - sandbox used by the engine
		 */
		@Override
		public ExtIterator getIterator(FieldSandbox sandbox) {
			// Returns the fields of sandbox provider 1, or null when the FieldSandbox is not a
			// Sandbox.
			if (sandbox instanceof Sandbox)
				return ((Sandbox) sandbox).getFieldListProvider2(1).getFields();
			return null;
		}
	}

	/**
	 * Organization string field.
	 */
	protected static class OrgField extends DefaultField {
		/**
		 * Required for implementing Serializable
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Required constructor for implementing Serializable
		 */
		public OrgField() {
			super();
		}

		/**
		 * This is the recommended constructor used to create this field.
		 * 
		 * @param sandbox
		 *            - sandbox used to create the field data
		 * @param providerId
		 *            - field data provider id
		 */
		public OrgField(FieldSandbox sandbox, int providerId) {
			// 0x3E8 + 2 evaluates to 1002, the same id as OrgField in SampleBatchAsgnSum.
			super(providerId, 0x3E8 + 2, 16385, SampleBatchIssueSum.resources,
					"Organization", new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchIssueSummary.Organization");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param fsbox
		 *            - underlying sandbox representing data source
		 * @param dataProvider
		 *            - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox fsbox,
				FieldDataProvider dataProvider, Slot slot) {
			FieldStringData data;
			if (dataProvider instanceof BatchIssueSumPerson) {
				// A BatchIssueSumPerson whose getOrganization() is null throws
				// NullPointerException here.
				data = new FieldStringData(fsbox,
						((BatchIssueSumPerson) dataProvider).getOrganization()
								.getName());
			} else {
				data = null;
			}
			return data;
		}

		/**
		 * Directs the engine to put this field into the context instead of
		 * the associated data provider.
		 */
		@Override
		public Object resolveSelf(FieldSandbox fsbox) {
			// Returning the field itself places it in the context in place of the provider.
			return this;
		}
	}

	/**
	 * Fetches full name of the assignee
	 */
	protected static class OwnerField extends UserNameField {
		/**
		 * Required for Serializable
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * This is the required constructor used for Serializable
		 */
		public OwnerField() {
			super();
		}

		/**
		 * This is the recommended constructor used to create this field.
		 * 
		 * @param sandbox
		 *            - sandbox used to look up users
		 * @param providerId
		 *            - field data provider id
		 */
		public OwnerField(Sandbox sandbox, int providerId) {
			// Id 0x3E9 (1001). No FieldData is passed, because the user-name base class supplies
			// the value through lookupUser.
			super(sandbox, providerId, 0x3E9, 1, SampleBatchIssueSum.resources, "Assignee", null);
			setOptionOne(true);
			setLabel("fldEmailBatchIssueSummary.Assignee");
		}

		/**
		 * Does nothing; the user is not set through this field.
		 */
		@Override
		public void setUser(FieldSandbox sandbox, FieldDataProvider dataProvider,
				BasicUser user) {
		}

		/**
		 * Lookup BasicUser for given FieldSandbox and FieldDataProvider pair.
		 * 
		 * @param sandbox
		 *            - sandbox being processed by the PSN field engine
		 * @param dataProvider
		 *            - data provider instance being processed by the engine
		 */
		@Override
		public BasicUser lookupUser(FieldSandbox sandbox,
				FieldDataProvider dataProvider) {
			BasicUser user = null;

			if (dataProvider instanceof BatchIssueSumPerson) {
				// The sandbox is cast to Sandbox without a check. An unknown internal id leaves
				// the result null.
				user = ((Sandbox) sandbox).getUserList().getUser(
						((BatchIssueSumPerson) dataProvider).getInternalId());
			}
			return user;
		}

		/**
		 * Directs the engine to put this field into the context instead of
		 * the associated data provider.
		 */
		@Override
		public Object resolveSelf(FieldSandbox sandbox) {
			return this;
		}
	}

	/**
	 * Fetches the location
	 */
	static class LocationField extends DefaultField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializeable
		 */
		public LocationField() {
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public LocationField(Sandbox sandbox, int providerId) {
			// Field id 1003.
			super(providerId, 1003, 1,
					SampleBatchIssueSum.resources, "Location",
					new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchIssueSummary.Location");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox,
				FieldDataProvider dataProvider, Slot slot) {
			FieldStringData data;
			if (dataProvider instanceof BatchIssueSumPerson) {
				BatchIssueSumPerson issueSumPerson = (BatchIssueSumPerson) dataProvider;
				// The value comes from getResultTitle.
				data = new FieldStringData(sandbox,
						((BatchIssueSumPerson) dataProvider).getResultTitle());
			} else {
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches Type Name
	 */
	static class TypeNameField extends DefaultField {

		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializable
		 */
		public TypeNameField() {
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox
		 *            - sandbox used to create the field data
		 * @param providerId
		 *            - field data provider id
		 */
		public TypeNameField(Sandbox sandbox, int providerId) {
			super(providerId, 1004, 1, SampleBatchIssueSum.resources,
					"Type_Name", new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchIssueSummary.TypeName");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox,
				FieldDataProvider dataProvider, Slot slot) {
			FieldStringData data;
			if (dataProvider instanceof BatchIssueSumPerson) {
				// The value comes from getResultStatus.
				data = new FieldStringData(sandbox,
						((BatchIssueSumPerson) dataProvider).getResultStatus());
			} else {
				data = null;
			}
			return data;
		}
	}
	

	/**
	 * Get the Description of the Issue
	 */
	static class DescriptionField extends DefaultField {

		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializable
		 */
		public DescriptionField() {
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox
		 *            - sandbox used to create the field data
		 * @param providerId
		 *            - field data provider id
		 */
		public DescriptionField(Sandbox sandbox, int providerId) {
			super(providerId, 1005, 1,
					SampleBatchIssueSum.resources, "Description", new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchIssueSummary.Description");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox
		 *            - underlying sandbox representing data source
		 * @param dataProvider
		 *            - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox,
				FieldDataProvider dataProvider, Slot slot) {
			FieldStringData data;
			if (dataProvider instanceof BatchIssueSumPerson) {
				// The value comes from getResultDescription.
				data = new FieldStringData(sandbox,
						((BatchIssueSumPerson) dataProvider).getResultDescription());
			} else {
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches the due date
	 */
	static class DueDateField extends DefaultField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializable
		 */
		public DueDateField() {
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox
		 *            - sandbox used to create the field data
		 * @param providerId
		 *            - field data provider id
		 */
		public DueDateField(Sandbox sandbox, int providerId) {
			// Field id 1007; the ids run 1003 to 1009 in a different order than the declarations.
			super(providerId, 1007, 1,
					SampleBatchIssueSum.resources, "Due_Date",
					new FieldDateData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchIssueSummary.DueDate");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox
		 *            - underlying sandbox representing data source
		 * @param dataProvider
		 *            - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox,
				FieldDataProvider dataProvider, Slot slot) {
			FieldDateData data;
			if (dataProvider instanceof BatchIssueSumPerson) {
				BatchIssueSumPerson issueSumPerson = (BatchIssueSumPerson) dataProvider;
				// getResultDate is checked, but the value passed is getResultTime, and the extra
				// true argument selects a different FieldDateData constructor. When there is no
				// date, the field yields null instead of an empty date.
				if(issueSumPerson.getResultDate() != null)
					data = new FieldDateData(sandbox,
							((BatchIssueSumPerson) dataProvider).getResultTime(), true);
				else
					data = null;
			} else {
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches the priority
	 */
	protected static class PriorityField extends DefaultField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializable
		 */
		public PriorityField() {
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public PriorityField(Sandbox sandbox, int providerId) {
			// Field id 1006, with integer data.
			super(providerId, 1006, 1,
					SampleBatchIssueSum.resources, "Priority",
					new FieldIntegerData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchIssueSummary.Priority");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox,
				FieldDataProvider dataProvider, Slot slot) {
			FieldIntegerData data;
			if (dataProvider instanceof BatchIssueSumPerson) {
				BatchIssueSumPerson issueSumPerson = (BatchIssueSumPerson) dataProvider;
				// After the instanceof check this condition is always true.
				if (issueSumPerson != null)
					data = new FieldIntegerData(sandbox, ((BatchIssueSumPerson) dataProvider).getResultId());
				else
					data = null;
			} else {
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches the number of days
	 */
	protected static class DeltaDaysField extends DefaultField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializable
		 */
		public DeltaDaysField() {
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox
		 *            - sandbox used to create the field data
		 * @param providerId
		 *            - field data provider id
		 */
		public DeltaDaysField(Sandbox sandbox, int providerId) {
			// Field id 1008; the resource key "Days" matches the one used in SampleBatchAsgnSum.
			super(providerId, 1008, 1, SampleBatchIssueSum.resources,
					"Days", new FieldIntegerData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchIssueSummary.Days");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox
		 *            - underlying sandbox representing data source
		 * @param dataProvider
		 *            - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox,
				FieldDataProvider dataProvider, Slot slot) {
			FieldIntegerData data;
			if (dataProvider instanceof BatchIssueSumPerson) {
				BatchIssueSumPerson issueSumPerson = (BatchIssueSumPerson) dataProvider;
				// Always true once instanceof has passed.
				if (issueSumPerson != null)
					data = new FieldIntegerData(sandbox, ((BatchIssueSumPerson) dataProvider).getResultPriority());
				else
					data = null;
			} else {
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches the title
	 */
	static class TitleField extends DefaultField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializable
		 */
		public TitleField() {
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox sandbox used to create the field data
		 * @param providerId field data provider id 
		 */
		public TitleField(Sandbox sandbox, int providerId) {
			// Field id 1009, the highest id in this provider.
			super(providerId, 1009, 1,
					SampleBatchIssueSum.resources, "Title", new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchIssueSummary.Title");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox
		 *            - underlying sandbox representing data source
		 * @param dataProvider
		 *            - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox,
				FieldDataProvider dataProvider, Slot slot) {
			FieldStringData data;
			if (dataProvider instanceof BatchIssueSumPerson) {
				BatchIssueSumPerson issueSumPerson = (BatchIssueSumPerson) dataProvider;
				// The value comes from getResultOwner.
				data = new FieldStringData(sandbox,
						((BatchIssueSumPerson) dataProvider).getResultOwner());
			} else {
				data = null;
			}
			return data;
		}
	}
}

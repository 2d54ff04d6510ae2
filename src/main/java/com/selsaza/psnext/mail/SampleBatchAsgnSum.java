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
 * Generator. Specifically, it contains a set of fields used by the BatchAsgnSumPerson
 * class.
 * 
 */


public class SampleBatchAsgnSum extends EmailFieldListProvider {
	/**
	 * Resource lookup table for this data provider
	 */
	public static ResourceBundle resources = ExtResourceBundle.getBundle("mail.SampleBatchAsgnSum");

	/**
	 * Required for java.io.Serializable
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Reference to the project reference field defined for this data provider
	 */
	public Field projectRefField = null;
	/**
	 * The remaining field references start as null and are assigned only in initialize, so a field
	 * read before initialize runs gives null.
	 */
	public Field orgField = null;
	public Field ownerField = null;
	public Field projNameField = null;
	public Field projMgr1Field = null;
	public Field projMgr2Field = null;
	public Field projMgr3Field = null;
	public Field projStartDateField = null;
	public Field projFinishDateField = null;
	public Field taskNameField = null;
	public Field asgnStartDateField = null;
	public Field asgnFinishDateField = null;
	public Field asgnDaysFromTodayField = null;

	/**
	 * Required constructor.
	 */
	public SampleBatchAsgnSum(){
		// The no-argument constructor creates no fields. The fields need a Sandbox, so they are
		// built later in initialize.
		super();
	}

	/**
	 * Returns the integer id of this data provider.
	 * 
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getFieldDataProviderId()
	 */
	@Override
	public int getFieldDataProviderId(){
		// This id is passed to every field built in initialize, which ties each field to this
		// provider. SampleBatchIssueSum uses 27, so changing this value would make the two
		// providers' fields indistinguishable.
		return 26;
	}

	/**
	 * Used to identify field provider in user interface. Can be the key for ResourceBundle lookup to make it
	 * localizable.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		// The display name is read from the "mail.SampleBatchAsgnSum" bundle. A missing
		// "Batch_Asgn_Summary" key makes ResourceBundle.getString throw MissingResourceException.
		return resources.getString("Batch_Asgn_Summary");
	}

	/**
	 * Initializes email field list provider by adding fields defined for this object class.
	 */
	@Override
	public void initialize(Sandbox sandbox) {
		
		// Every field is created with the same provider id, taken from getFieldDataProviderId.
		// Field ids within this provider run from 1000 (0x3E8) to 1013 and must stay distinct.
		ownerField = new OwnerField(sandbox, getFieldDataProviderId());
		orgField = new OrgField(sandbox, getFieldDataProviderId());
		projNameField = new ProjNameField(sandbox, getFieldDataProviderId());
		projMgr1Field = new ProjMgr1Field(sandbox, getFieldDataProviderId());
		projMgr2Field = new ProjMgr2Field(sandbox, getFieldDataProviderId());
		projMgr3Field = new ProjMgr3Field(sandbox, getFieldDataProviderId());
		projStartDateField = new ProjStartDateField(sandbox, getFieldDataProviderId());
		projFinishDateField = new ProjFinishDateField(sandbox, getFieldDataProviderId());
		taskNameField = new TaskNameField(sandbox, getFieldDataProviderId());
		asgnStartDateField = new AsgnStartDateField(sandbox, getFieldDataProviderId());
		asgnFinishDateField = new AsgnFinishDateField(sandbox, getFieldDataProviderId());
		asgnDaysFromTodayField = new AsgnDaysFromTodayField(sandbox, getFieldDataProviderId());
		// projectRefField is created here but not passed to addField below, so it is not part of
		// this provider's field list.
		projectRefField = new ProjectRefField(sandbox, getFieldDataProviderId());
		
		// The order of the addField calls below sets the order in which the fields are listed for
		// this provider.
		addField(ownerField);
		addField(orgField);
		addField(projNameField);
		addField(projMgr1Field);
		addField(projMgr2Field);
		addField(projMgr3Field);
		addField(projStartDateField);
		addField(projFinishDateField);
		addField(taskNameField);
		addField(asgnStartDateField);
		addField(asgnFinishDateField);
		addField(asgnDaysFromTodayField);
	}
	
	/**
	 * This class defines a reference field that allows user to specify field list for the
	 * project (or any other object) that this object references
	 */
	protected static class ProjectRefField extends ReferenceField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 8457050054730058972L;
		
		/**
		 * Required constructor for Serializable 
		 */
		public ProjectRefField(){
			super();
		}

		/**
		 * This is the recommended constructor to use to create a reference field
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public ProjectRefField(Sandbox sandbox, int providerId){
			// The 1000 here is the same value written as 0x3E8 in SampleBatchIssueSum. The field's
			// value is a FieldReferenceData rather than a string or date.
			super(providerId, 1000, 16, SampleBatchAsgnSum.resources, "ProjectRefFld",
					new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
			// setOptionOne(true) is applied to every field in this provider, including this
			// reference field.
			setOptionOne(true);
		}
		
		/**
		 * Used to get internal label for use by the underlying engine.
		 * 
		 * Example: [Master Project]
		 */
		@Override
		public String getLabelName(boolean mlsEnabled){
			// The engine uses this fixed internal label regardless of the mlsEnabled flag.
			return "[Project]";
		}

		/**
		 * Defines if this field leads to an infinite loop or not
		 */
		@Override
		public boolean isLoop(){
			// Returning false tells the engine that following this reference never leads back to
			// itself, so it is expanded without loop protection.
			return false;
		}

		/**
		 * Allows data provider implementation to supply the actual data provider referenced by 
		 * data fetch engine. 
		 * 
		 * @param sandbox - sandbox used by the engine
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider dataProvider) {
			// Only BatchAsgnSumPerson providers resolve to a target, through getProject.
			// Any other provider gets null, meaning there is no referenced object.
			if(dataProvider instanceof BatchAsgnSumPerson) return ((BatchAsgnSumPerson)dataProvider).getProject();
			return null;
		}

		/**
		 * Used to get field iterator.
		 * 
		 * @param sandbox - sandbox used by the engine
		 */
		@Override
		public ExtIterator getIterator(FieldSandbox sandbox) {
			// The referenced field list comes from field list provider 1 of the sandbox. A
			// FieldSandbox that is not a Sandbox yields null, meaning no iterator.
			if(sandbox instanceof Sandbox) return ((Sandbox)sandbox).getFieldListProvider2(1).getFields();
			return null;
		}
	}

	/**
	 * Assignment organization string field. 
	 */
	protected static class OrgField extends DefaultField {
		/**
		 * Required for implementing Serializable
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Required constructor for implementing Serializable 
		 */
		public OrgField(){
			super();
		}

		/**
		 * This is the recommended constructor used to create this field.
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public OrgField(FieldSandbox sandbox, int providerId){
			// Field id 1002 sits between the reference field (1000) and OwnerField (0x3E9, that is
			// 1001).
			super(providerId, 1002, 16385,
					SampleBatchAsgnSum.resources, "Organization", new FieldStringData(sandbox),
					FieldDataOperator.getParentOperator());
			setOptionOne(true);
			// setLabel takes a key with a "fldEmailBatchAsgnSummary." prefix, while the resource
			// key passed to super ("Organization") has no prefix.
			setLabel("fldEmailBatchAsgnSummary.Organization");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param fsbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox fsbox, FieldDataProvider dataProvider, Slot slot) {
			FieldStringData data;
			if(dataProvider instanceof BatchAsgnSumPerson){
				// getOrganization() is dereferenced without a check, so a BatchAsgnSumPerson with
				// no organization throws NullPointerException here.
				data = new FieldStringData(fsbox, ((BatchAsgnSumPerson)dataProvider).getOrganization().getName());
			}else{
				// A provider of any other type yields null, meaning there is no value for this
				// field.
				data = null;
			}
			return data;
		}
		
		/**
		 * Directs the engine to put this field into the context instead of the associated data provider.
		 */
		@Override
		public Object resolveSelf(FieldSandbox fsbox){
			// Returning the field itself, not the provider, is what places this field in the
			// context.
			return this;
		}
	}

	/**
	 * Fetches full name of the assignment owner
	 */
	protected static class OwnerField extends UserNameField {
		/**
		 * Required for Serializable
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * This is the required constructor used for Serializable
		 */
		public OwnerField(){
			super();
		}

		/**
		 * This is the recommended constructor used to create this field.
		 * 
		 * @param sandbox - sandbox used to look up users
		 * @param providerId - field data provider id 
		 */
		public OwnerField(Sandbox sandbox, int providerId){
			// 0x3E9 is field id 1001. The trailing null means no FieldData object is passed in,
			// unlike the DefaultField subclasses, which each pass one.
			super(sandbox, providerId, 0x3E9, 1, SampleBatchAsgnSum.resources, "Assignee", null);
			setOptionOne(true);
			setLabel("fldEmailBatchAsgnSummary.Assignee");
		}

		/**
		 * Does nothing; the user is not set through this field.
		 */
		@Override
		public void setUser(FieldSandbox sandbox, FieldDataProvider dataProvider, BasicUser user) {}

		/**
		 * Lookup BasicUser for given FieldSandbox and FieldDataProvider pair.
		 * 
		 * @param sandbox - sandbox being processed by the PSN field engine
		 * @param dataProvider - data provider instance being processed by the engine
		 */
		@Override
		public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider dataProvider) {
			BasicUser user = null;
			 
			if(dataProvider instanceof BatchAsgnSumPerson){
				// The cast to Sandbox is unchecked, so a FieldSandbox that is not a Sandbox throws
				// ClassCastException. The user is looked up by the provider's internal id.
				user = ((Sandbox)sandbox).getUserList().getUser(((BatchAsgnSumPerson)dataProvider).getInternalId());
			}
			// Null is returned for providers of any other type, and also when the user list has no
			// match for the id.
			return user;
		}

		/**
		 * Directs the engine to put this field into the context instead of the associated data provider.
		 */
		@Override
		public Object resolveSelf(FieldSandbox sandbox){
			// As in OrgField, the field itself is put into the context in place of the provider.
			return this;
		}
	}

	/**
	 * Fetches project name 
	 */
	static class ProjNameField extends DefaultField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializeable
		 */
		public ProjNameField(){
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public ProjNameField(Sandbox sandbox, int providerId){
			// Field id 1003. Value type 1 is shared by every field here except OrgField (16385)
			// and the reference field (16).
			super(providerId, 1003, 1, SampleBatchAsgnSum.resources, "Project_Name",
					new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchAsgnSummary.ProjectName");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
			FieldStringData data;
			if(dataProvider instanceof BatchAsgnSumPerson){
				BatchAsgnSumPerson batchAsgnSumPerson = (BatchAsgnSumPerson)dataProvider;
				// The value comes from getAssignmentName on the provider.
				data = new FieldStringData(sandbox, ((BatchAsgnSumPerson)dataProvider).getAssignmentName()); 
			}else{
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches project start date
	 */
	static class ProjStartDateField extends DefaultField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializable
		 */
		public ProjStartDateField(){
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public ProjStartDateField(Sandbox sandbox, int providerId){
			super(providerId, 1004, 1, SampleBatchAsgnSum.resources, "Project_Start",
					new FieldDateData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchAsgnSummary.ProjectStart");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
			FieldDateData data;
			if(dataProvider instanceof BatchAsgnSumPerson){
				BatchAsgnSumPerson batchAsgnSumPerson = (BatchAsgnSumPerson)dataProvider;
				// The date is wrapped as-is. Unlike DueDateField in SampleBatchIssueSum, there is
				// no null check before construction.
				data = new FieldDateData(sandbox, ((BatchAsgnSumPerson)dataProvider).getProjectStart()); 
			}else{
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches project finish date 
	 */
	static class ProjFinishDateField extends DefaultField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializable
		 */
		public ProjFinishDateField(){
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public ProjFinishDateField(Sandbox sandbox, int providerId){
			super(providerId, 1005, 1, SampleBatchAsgnSum.resources,
					"Project_Finish", new FieldDateData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchAsgnSummary.ProjectFinish");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
			FieldDateData data;
			if(dataProvider instanceof BatchAsgnSumPerson){
				BatchAsgnSumPerson batchAsgnSumPerson = (BatchAsgnSumPerson)dataProvider;
				// As with the start date, the provider's value is passed straight into
				// FieldDateData.
				data = new FieldDateData(sandbox, ((BatchAsgnSumPerson)dataProvider).getProjectFinish()); 
			}else{
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches project manager 1
	 */
	static class ProjMgr1Field extends DefaultField {
	
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;
	
		/**
		 * Required constructor for Serializable
		 */
		public ProjMgr1Field(){
			super();
		}
	
		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public ProjMgr1Field(Sandbox sandbox, int providerId){
			super(providerId, 1006, 1, SampleBatchAsgnSum.resources, "Project_Mgr1",
					new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchAsgnSummary.ProjectMgr1");
		}
	
		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
			FieldStringData data;
			if(dataProvider instanceof BatchAsgnSumPerson){
				BatchAsgnSumPerson batchAsgnSumPerson = (BatchAsgnSumPerson)dataProvider;
				// The value is the string returned by applySandboxToSlots. The sandbox is cast to
				// Sandbox without a check, so any other FieldSandbox throws ClassCastException.
				data = new FieldStringData(sandbox, ((BatchAsgnSumPerson)dataProvider).applySandboxToSlots((Sandbox)sandbox)); 
			}else{
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches project manager 2
	 */
	static class ProjMgr2Field extends DefaultField {
	
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;
	
		/**
		 * Required constructor for Serializable
		 */
		public ProjMgr2Field(){
			super();
		}
	
		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public ProjMgr2Field(Sandbox sandbox, int providerId){
			super(providerId, 1007, 1, SampleBatchAsgnSum.resources, "Project_Mgr2",
					new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchAsgnSummary.ProjectMgr2");
		}
	
		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
			FieldStringData data;
			if(dataProvider instanceof BatchAsgnSumPerson){
				BatchAsgnSumPerson batchAsgnSumPerson = (BatchAsgnSumPerson)dataProvider;
				// The value comes from getSponsorName, with the same unchecked cast to Sandbox.
				data = new FieldStringData(sandbox, ((BatchAsgnSumPerson)dataProvider).getSponsorName((Sandbox)sandbox)); 
			}else{
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches project manager 3
	 */
	static class ProjMgr3Field extends DefaultField {
	
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;
	
		/**
		 * Required constructor for Serializable
		 */
		public ProjMgr3Field(){
			super();
		}
	
		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public ProjMgr3Field(Sandbox sandbox, int providerId){
			super(providerId, 1008, 1, SampleBatchAsgnSum.resources, "Project_Mgr3",
					new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchAsgnSummary.ProjectMgr3");
		}
	
		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
			FieldStringData data;
			if(dataProvider instanceof BatchAsgnSumPerson){
				BatchAsgnSumPerson batchAsgnSumPerson = (BatchAsgnSumPerson)dataProvider;
				// The value comes from getOwnerName, with the same unchecked cast to Sandbox.
				data = new FieldStringData(sandbox, ((BatchAsgnSumPerson)dataProvider).getOwnerName((Sandbox)sandbox)); 
			}else{
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches Task Name 
	 */
	static class TaskNameField extends DefaultField {
	
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;
	
		/**
		 * Required constructor for Serializable
		 */
		public TaskNameField(){
			super();
		}
	
		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public TaskNameField(Sandbox sandbox, int providerId){
			super(providerId, 1009, 1, SampleBatchAsgnSum.resources, "Task_Name",
					new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchAsgnSummary.TaskName");
		}
	
		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
			FieldStringData data;
			if(dataProvider instanceof BatchAsgnSumPerson){
				BatchAsgnSumPerson batchAsgnSumPerson = (BatchAsgnSumPerson)dataProvider;
				// The value comes from getTaskName.
				data = new FieldStringData(sandbox, ((BatchAsgnSumPerson)dataProvider).getTaskName()); 
			}else{
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches Asgn. Start 
	 */
	static class AsgnStartDateField extends DefaultField {
	
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;
	
		/**
		 * Required constructor for Serializable
		 */
		public AsgnStartDateField(){
			super();
		}
	
		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public AsgnStartDateField(Sandbox sandbox, int providerId){
			super(providerId, 1010, 1, SampleBatchAsgnSum.resources, "Asgn_Start",
					new FieldDateData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchAsgnSummary.AssignmentStart");
		}
	
		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
			FieldDateData data;
			if(dataProvider instanceof BatchAsgnSumPerson){
				BatchAsgnSumPerson batchAsgnSumPerson = (BatchAsgnSumPerson)dataProvider;
				// The value comes from getAssignmentStart.
				data = new FieldDateData(sandbox, ((BatchAsgnSumPerson)dataProvider).getAssignmentStart());
			}else{
				data = null;
			}
			return data;
		}
	}

	/**
	 * Fetches Asgn. Finish 
	 */
	static class AsgnFinishDateField extends DefaultField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializable
		 */
		public AsgnFinishDateField(){
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public AsgnFinishDateField(Sandbox sandbox, int providerId){
			super(providerId, 1011, 1, SampleBatchAsgnSum.resources, "Asgn_Finish",
					new FieldDateData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchAsgnSummary.AssignmentFinish");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
			FieldDateData data;
			if(dataProvider instanceof BatchAsgnSumPerson){
				BatchAsgnSumPerson batchAsgnSumPerson = (BatchAsgnSumPerson)dataProvider;
				// The value comes from getAssignmentFinish.
				data = new FieldDateData(sandbox, ((BatchAsgnSumPerson)dataProvider).getAssignmentFinish());
			}else{
				data = null;
			}
			return data;
		}
	}

	/**
	 * Number of days from today for the assignment.
	 */
	protected static class AsgnDaysFromTodayField extends DefaultField {
		/**
		 * Required for Serializable
		 */
		public static final long serialVersionUID = 1L;

		/**
		 * Required constructor for Serializable
		 */
		public AsgnDaysFromTodayField(){
			super();
		}

		/**
		 * This is the recommended constructor
		 * 
		 * @param sandbox - sandbox used to create the field data
		 * @param providerId - field data provider id 
		 */
		public AsgnDaysFromTodayField(Sandbox sandbox, int providerId){
			// Field id 1013 follows 1011; 1012 is not used by any field in this provider.
			super(providerId, 1013, 1, SampleBatchAsgnSum.resources, "Days",
					new FieldIntegerData(sandbox), FieldDataOperator.getParentOperator());
			setOptionOne(true);
			setLabel("fldEmailBatchAsgnSummary.Days");
		}

		/**
		 * Fetches data for this field from the underlying data source
		 * 
		 * @param sandbox - underlying sandbox representing data source
		 * @param dataProvider - data provider for which this field is defined
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
			FieldIntegerData data;
			if(dataProvider instanceof BatchAsgnSumPerson){
				BatchAsgnSumPerson batchAsgnSumPerson = (BatchAsgnSumPerson)dataProvider;
				// After a successful instanceof check the cast value cannot be null, so this
				// branch always builds the data.
				if(batchAsgnSumPerson != null)
					data = new FieldIntegerData(sandbox, ((BatchAsgnSumPerson)dataProvider).getWorkDays());
				else
					data = null;
			}else{
				data = null;
			}
			return data;
		}
	}
}

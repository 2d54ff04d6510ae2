/*
 * Stores one user's saved settings for the approval timesheet summary view: period options, the
 * grid's column model and a list of field filters. It also serves as the grid's column-model
 * provider and as the row filter. Setters write into the shared options object and call
 * setChanged. After loading, isValid must be called with a sandbox before the item is used,
 * because it rebinds fields, prunes columns and resolves filters. readExternal and writeExternal
 * keep a versioned stream layout, so items stored in older formats can still be read.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.mywork.TimesheetUserOptions;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class ApprovalSummaryPrefItem extends DefaultWithGridPreferenceItem implements DefaultFieldGridColumnModelProvider, ViewPrefFilterListProvider, Criteria, ViewPreferences.IndexProvider, ItemReferencer {

   private static final long serialVersionUID = 1L;
   /**
    * Shared bundle; getName2 reads its "Timesheet_Summary" string to get the item's display name.
    */
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("approval.ApprovalSummaryPrefItem");
   // ids of the default columns
   private transient int[] columnIds = new int[]{
           1005,
           1000,
           1006,
           1009,
           2003,
           1008,
           2001,
           1003,
           1004,
   };
   /**
    * Holds every period and timesheet setting; each setter below changes a field here and then
    * calls setChanged.
    */
   private ApprovalUserOptions.ApprovalGeneralUserOptions options;
   public DefaultFieldGridColumnModel columnModel;
   public transient boolean pendingRefresh = false;
   /**
    * Field filters that accepts applies to ApprovalPerson rows; they are written to the stream
    * from format version 2 on.
    */
   private FilterList filterList = new FilterList();

   public ApprovalSummaryPrefItem() {
   }

   public ApprovalSummaryPrefItem(Sandbox sandbox, String name, ApprovalUserOptions approvalUserOptions) {
      super(name);
      // A null argument gives default general options; otherwise the general options are built
      // from the given ApprovalUserOptions.
      if (approvalUserOptions == null) {
         this.options = new ApprovalUserOptions.ApprovalGeneralUserOptions();
      } else {
         this.options = new ApprovalUserOptions.ApprovalGeneralUserOptions(approvalUserOptions);
      }
      // The default column model is built from columnIds, the default column field ids, against
      // the provider field list fetched with index 23, which must be a SummaryTimesheetFLP for the
      // cast to succeed.
      columnModel = new DefaultFieldGridColumnModel((SummaryTimesheetFLP) sandbox.getProviderFieldList(23), columnIds);
   }

   /** An item converted from older stored options: it gets the given internal id, in the current sandbox. */
   public ApprovalSummaryPrefItem(long internalId, String name, ApprovalUserOptions approvalUserOptions) {
      this(Util.getSandbox(), name, approvalUserOptions);
      setInternalId(internalId);
   }

   public ApprovalSummaryPrefItem(Sandbox sandbox, String name) {
      this(sandbox, name, null);
   }

   /**
    * Builds the item entirely through copyFrom, without creating the sandbox-based default column
    * model first.
    */
   public ApprovalSummaryPrefItem(ApprovalSummaryPrefItem item) {
      copyFrom(item);
   }

   public void copyFrom(ApprovalSummaryPrefItem item) {
      super.copyFrom(item);
      // Options, column model and filter list are built anew or cloned from the source, and the
      // changed flag is raised only when the source had changed.
      this.options = new ApprovalUserOptions.ApprovalGeneralUserOptions(item.options);
      this.columnModel = (DefaultFieldGridColumnModel) item.columnModel.clone();
      if (item.hasChanged()) setChanged();
      this.filterList = (FilterList) item.filterList.clone();
   }

   /**
    * The item type is the same value as the index, 26.
    */
   @Override
   public int getItemType() {
      return getIndex();
   }

   @Override
   public int getIndex() {
      return 26;
   }

   @Override
   public long getTabId() {
      return 16L;
   }

   public TimesheetUserOptions getTimesheetOptions() {
      return options.mTimesheetOptions;
   }

   public void setReviewPeriodNdx(int ndx) {
      options.reviewPeriodNdx = ndx;
      setChanged();
   }

   public int getReviewPeriodNdx() {
      return options.reviewPeriodNdx;
   }

   public void setInitialDisplayNdx(int initialDisplayPeriodNdx) {
      options.initialDisplayNdx = initialDisplayPeriodNdx;
      setChanged();
   }

   public int getInitialDisplayNdx() {
      return options.initialDisplayNdx;
   }

   public void setPerPeriod(boolean val) {
      options.perPeriod = val;
      setChanged();
   }

   public boolean isPerPeriod() {
      return options.perPeriod;
   }

   public TimeScale getOverrideDateRangeTimeScale() {
      return options.overrideDateRangeTimeScale;
   }

   public void setOverrideDateRangeTimeScale(TimeScale overrideDateRangeTimeScale) {
      options.overrideDateRangeTimeScale = overrideDateRangeTimeScale;
      setChanged();
   }

   public int getOverrideTimeEntryUnits() {
      return options.overrideTimeEntryUnits;
   }

   public void setOverrideTimeEntryUnits(int overrideTimeEntryUnits) {
      options.overrideTimeEntryUnits = overrideTimeEntryUnits;
      setChanged();
   }

   public boolean isHoursColumnShown() {
      // Looks up field id 1009 in the current sandbox's SummaryTimesheetFLP and reports whether
      // the column model contains that field.
      return (getColumnModel().containsField(((SummaryTimesheetFLP) Util.getSandbox().getProviderFieldList(23)).getFieldById(1009)));
   }

   @Override
   public Object clone() {
      return new ApprovalSummaryPrefItem(this);
   }

   @Override
   public boolean isValid(Sandbox sandbox) {
      super.isValid(sandbox);
      // When a time scale override is stored, it is replaced by its resolved form for this
      // sandbox.
      if (options.overrideDateRangeTimeScale != null) {
         options.overrideDateRangeTimeScale = options.overrideDateRangeTimeScale.resolve(sandbox);
      }
      // older formats lack the fields of the default columns
      if (formatVersion < 1) {
         // Stores older than format version 1 have the default column ids 1000 to 1009 rebound to
         // fields the sandbox's SummaryTimesheetFLP supplies, and are then marked version 3 so
         // this runs once per loaded item.
         columnModel.setFieldById(1000,
                                  ((SummaryTimesheetFLP) sandbox.getProviderFieldList(23)).getLoginIdField((FieldSandbox) sandbox)
         );
         columnModel.setFieldById(1001,
                                  ((SummaryTimesheetFLP) sandbox.getProviderFieldList(23)).getFieldById(1001)
         );
         columnModel.setFieldById(1002,
                                  ((SummaryTimesheetFLP) sandbox.getProviderFieldList(23)).getRulesField((FieldSandbox) sandbox)
         );
         columnModel.setFieldById(1003,
                                  ((SummaryTimesheetFLP) sandbox.getProviderFieldList(23)).getReviewField((FieldSandbox) sandbox)
         );
         columnModel.setFieldById(1004,
                                  ((SummaryTimesheetFLP) sandbox.getProviderFieldList(23)).getReworkField(sandbox)
         );
         columnModel.setFieldById(1005,
                                  ((SummaryTimesheetFLP) sandbox.getProviderFieldList(23)).getNameField(sandbox)
         );
         columnModel.setFieldById(1006, ((SummaryTimesheetFLP) sandbox.getProviderFieldList(23)).getOrgField(sandbox));
         columnModel.setFieldById(1007, ((SummaryTimesheetFLP) sandbox.getProviderFieldList(23)).getFieldById(1007));
         columnModel.setFieldById(1008, ((SummaryTimesheetFLP) sandbox.getProviderFieldList(23)).getNonProjField(sandbox));
         columnModel.setFieldById(1009, ((SummaryTimesheetFLP) sandbox.getProviderFieldList(23)).getNotesField(sandbox));
         formatVersion = 3;
      }
      // When pruneBySandbox rejects the column model, the item is invalid and the filter list is
      // left unresolved.
      if (columnModel != null && !columnModel.pruneBySandbox(sandbox)) {
         return false;
      }
      filterList.resolveAll(sandbox);
      return true;
   }

   @Override
   public boolean referencesItem(Object item) {
      // References are checked in the base item, the options and the column model; the filter list
      // is searched only when the item is a Field.
      boolean res = super.referencesItem(item) ||
              options.referencesItem(item) || columnModel.referencesItem(item);
      if (!res && item instanceof Field) {
         res = filterList.containsFieldReference((Field) item);
      }
      return res;
   }

   @Override
   public UserOptionsDialogPlugin getDialogPlugin() {
      return new ApprovalOptionDialogPlugin(this);
   }

   public DefaultFieldGridColumnModel getColumnModel() {
      return columnModel;
   }

   /**
    * Set from the stream by readExternal; new items start at 3, and isValid raises a value below 1
    * to 3.
    */
   public int formatVersion = 3;

   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      // The version int comes first and decides which later objects are present, so this read
      // order must match writeExternal's write order. Example: a version 2 stream carries both
      // fonts and a filter list, version 1 carries only the fonts, and version 3 carries only the
      // filter list; below version 2 the filter list keeps its initial empty value.
      formatVersion = input.readInt();
      super.readExternal(input);
      options = (ApprovalUserOptions.ApprovalGeneralUserOptions) input.readObject();
      columnModel = (DefaultFieldGridColumnModel) input.readObject();
      if (formatVersion <= 2) {
         setBoldFont((Font) input.readObject());
         setPlainFont((Font) input.readObject());
      }
      if (formatVersion >= 2)
         filterList = (FilterList) input.readObject();
   }

   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      // Always writes version 3, which has no font objects, so reading it back skips the font
      // branch and reads the filter list.
      output.writeInt(3); // format version
      super.writeExternal(output);
      output.writeObject(options);
      output.writeObject(columnModel);
      output.writeObject(filterList);
   }

   @Override
   public FieldGridColumnModel getFieldGridColumnModel() {
      return columnModel;
   }

   @Override
   public ActiveFilterDialog.Options getOptions() {
      // The active filter options come from the client's user preferences, not from this item.
      return Client.getUserPreferences().getActiveFilterOptions();
   }

   @Override
   public FilterList getFilterList() {
      return filterList;
   }

   @Override
   public String getName2() {
      return bundle.getString("Timesheet_Summary");
   }

   @Override
   public SampleFieldListProvider createFieldListProvider(Sandbox sandbox) {
      // Uses the current sandbox from Util rather than the sandbox argument.
      return (SummaryTimesheetFLP) Util.getSandbox().getProviderFieldList(23);
   }

   @Override
   public boolean accepts2(Field field) {
      return filterList.containsFieldReference(field);
   }

   @Override
   public boolean accepts(Object obj) {
      // Objects that are not ApprovalPerson always pass; a person passes only when evaluateAll
      // accepts them over a slot spanning their start and end dates in milliseconds.
      if (!(obj instanceof ApprovalPerson))
         return true;

      ApprovalPerson person = (ApprovalPerson) obj;
      return filterList.evaluateAll(Util.getSandbox(),
                                    person,
                                    new Slot(
                                            person.getStartDate2().getMillis(),
                                            person.getEndDate2().getMillis()
                                    ));
   }
}

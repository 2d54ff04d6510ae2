/*
 * Defines a timesheet summary field provider with id 23 whose added fields read values from
 * ApprovalPerson items: the owner, the current and previous status names, and the start and end
 * dates. initialize lets the superclass set up first, then builds the five fields with the
 * sandbox, relabels the inherited organization and note fields, and registers the new fields with
 * addField. Each field passes 23 as its provider id and has its own id from 2000 to 2004. Each
 * yields an empty value, or no user, when the item is not an ApprovalPerson.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserNameField;
import com.selsaza.psnext.mywork.TimesheetSlot;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class SampleSummaryPerson extends SummaryTimesheetFLP
{

    public static ResourceBundle bundle = 
    ExtResourceBundle.loadBundle("approval.SampleSummaryPerson");
  
    /**
     * Owner column showing the user whose id matches the ApprovalPerson's internal id.
     */
    public static class OwnerField extends UserNameField
    {
      private static final long serialVersionUID = 1L;

      /**
       * Does none of the setup in the Sandbox constructor, which is the only one that sets ids,
       * bundle and label.
       */
      public OwnerField()
      {
      }
      
      public OwnerField(Sandbox sandbox)
      {
        super(sandbox, 23, 2000, 1, SampleSummaryPerson.bundle,
              "Owner", null);
        setOptionOne(true);
        setLabel("fldEmailTimesheetSummary.Owner");
      }
      
      /**
       * Left empty so that edits through this field never change the user, which keeps the owner
       * read-only.
       */
      @Override
      public void setUser(FieldSandbox sandbox, FieldDataProvider item, BasicUser user)
      {
        /* Overwritten to make it readonly */
      }
      
      /**
       * Casts the field sandbox to Sandbox to reach the user manager, so it must be called with a
       * Sandbox. Items other than ApprovalPerson yield null.
       */
      @Override
      public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider item)
      {
        BasicUser user = null;
        if(item instanceof ApprovalPerson)
        {
          ApprovalPerson companySummary = (ApprovalPerson)item;
          user = ((Sandbox)sandbox).getUserManager().getUserById(companySummary.getInternalId());
        }
        return user;
      }

      @Override
      public Object resolveSelf(FieldSandbox sandbox)
      {
        return this; 
      }
    }

    /**
     * These fields stay null until initialize runs.
     */
    public OwnerField ownerField = null;
    
    public Field statusField = null;

    public Field prevStatusField = null;

    public Field startDateField = null;

    public Field endDateField = null;

    private static final long serialVersionUID = 1L;
    
    public SampleSummaryPerson()
    {
    }
    
    @Override
    public String toString()
    {
      return bundle.getString("Timesheet_Summary");
    }
    
    /**
     * Must match the provider id 23 that every field below passes to its superclass.
     */
    @Override
    public int getFieldDataProviderId()
    {
      return 23;
    }

    /**
     * Common base of the two status fields: both show TimesheetSlot status names and offer the
     * same seven-value choice list.
     */
    abstract static class BaseStatusField extends DefaultField implements ValueMapProvider
    {
      public BaseStatusField()
      {
      }
      
      public BaseStatusField(Sandbox sandbox, int id, ResourceBundle bundle, String name)
      {
        super(23, id, 1, bundle, name,
              new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
        setOptionOne(true);
      }
      /* (non-Javadoc)
       * @see com.selsaza.psnext.fieldengine.ValueMapProvider#getValueMap()
       */
      @Override
      public Map getValueMap()
      {
        // Built on first use and then cached. It maps keys 0 to 6 to their status names, and
        // because it is a LinkedHashMap, iteration follows that key order.
        if (this.statusMap == null)
        {
          this.statusMap = new LinkedHashMap(7);
          for (int i = 0; i < 7; ++i)
          {
            this.statusMap.put(new Integer(i), TimesheetSlot.getStatusName(i));
          }
        }
        return this.statusMap;
      }
      
      /* (non-Javadoc)
       * @see com.selsaza.psnext.fieldengine.ValueListProvider#getValueList()
       */
      @Override
      public List getValueList()
      {
        if (this.statusList == null)
        {
          // Copies the map's values once, so the list holds the seven names in status order 0 to 6
          // and is not rebuilt if the map changes later.
          this.statusList = new ArrayList(getValueMap().values());
        }
        return this.statusList;
      }
      
      @Override
      public Object resolveSelf(FieldSandbox sandbox)
      {
        return this;
      }
      
      public static final long serialVersionUID = -7737655803061892971L;

      public Map statusMap;

      public List statusList;
    }
    
    static class StatusField extends BaseStatusField
    {
      public StatusField() 
      {
      }
      
      public StatusField( Sandbox sandbox)
      {
        super( sandbox, 2001, SampleSummaryPerson.bundle,
               "Status" );
        setLabel("fldEmailTimesheetSummary.Status");
      }
      
      @Override
      public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) 
      {
        if (item instanceof ApprovalPerson)
        {
          ApprovalPerson companySummary = (ApprovalPerson)item;
          
          int status = 0;
          
          // Without a slot, the approval level is used, or the period maximum when the level is
          // -1. With a slot, the value is the highest one between the slot's start and end. For
          // example, a level of -1 and a period maximum of 3 show getStatusName(3).
          if (slot == null)
          {
            if (companySummary.getApprovalLevel() != -1) 
              status = companySummary.getApprovalLevel();
            else
              status = companySummary.getPeriodMaxValue();
          }
          else
          {
            status = companySummary.getMaxSlotValue(slot.getStart(), slot.getEnd());
          }
          // A status of 0 or below shows as an empty string, although the value map includes key
          // 0.
          return new FieldStringData(sandbox, (status <= 0) ? "" : TimesheetSlot.getStatusName(status));
        }
        return new FieldStringData();
      }

      public static final long serialVersionUID = 1L;
    } 

    static class PrevStatusField extends BaseStatusField
    {

      public PrevStatusField() 
      {
      }
      
      public PrevStatusField( Sandbox sandbox)
      {
        super( sandbox, 2002, SampleSummaryPerson.bundle, 
            "Previous_Status" );
        setLabel("fldEmailTimesheetSummary.PreviousStatus");
      }

      @Override
      public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) 
      {
        if (item instanceof ApprovalPerson)
        {
          ApprovalPerson companySummary = (ApprovalPerson)item;					  
          int rowIndex = companySummary.getRowIndex();
          // Only row indices 1 to 6 are shown as a status name; 0, negative values and values of 7
          // or more show blank.
          return new FieldStringData(sandbox, 
                                     (rowIndex > 0 && rowIndex < 7) ? TimesheetSlot.getStatusName(rowIndex) : "");
        }
        return new FieldStringData();
      }

      public static final long serialVersionUID = 1L;
    }

    static class StartDateField extends DefaultField
    {      
      public StartDateField()
      {
      }
      
      public StartDateField( Sandbox sandbox)
      {
        super(23,
              2003,
              1,
              SampleSummaryPerson.bundle,
              "Start_Date",
              new FieldStringData(sandbox),
              FieldDataOperator.getParentOperator());
        setOptionOne(true);
        setLabel("fldEmailTimesheetSummary.StartDate");
      }
      
      @Override
      public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) 
      {
        if (item instanceof ApprovalPerson)
        {
          ApprovalPerson companySummary = (ApprovalPerson)item;
          // Expects the ApprovalPerson to have a start date; a null date would throw on getMillis.
          PlainDate date = companySummary.getStartDate2();
          return new FieldDateData(sandbox, date.getMillis());
        }
        return new FieldDateData();
      }

      public static final long serialVersionUID = 1L;
    }
    
    static class EndDateField extends DefaultField
    {
      public EndDateField()
      {       
      }
      
      public EndDateField( Sandbox sandbox)
      {
        super(23,
              2004,
              1,
              SampleSummaryPerson.bundle,
              "End_Date",
              new FieldStringData(sandbox),
              FieldDataOperator.getParentOperator());
        setOptionOne(true);
        setLabel("fldEmailTimesheetSummary.EndDate");
      }
      
      @Override
      public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) 
      {
        if (item instanceof ApprovalPerson)
        {
          ApprovalPerson companySummary = (ApprovalPerson)item;
          // Expects an end date; a null date would throw on getMillis.
          PlainDate date = companySummary.getEndDate2();
          return new FieldDateData(sandbox, date.getMillis());
        }
        return new FieldDateData();
      }

      public static final long serialVersionUID = 1L;
    }
   
    @Override
    public void initialize(Sandbox safeSandbox)
    {
      // Runs before the relabeling below, which uses the inherited orgField and notesField.
      super.initialize(safeSandbox);
      
      this.ownerField = new OwnerField(safeSandbox);
      this.statusField = new StatusField(safeSandbox);
      this.prevStatusField = new PrevStatusField( safeSandbox );
      this.startDateField = new StartDateField(safeSandbox);
      this.endDateField = new EndDateField(safeSandbox);
      
      this.orgField.setLabel("fldEmailTimesheetSummary.Organization");
      this.notesField.setLabel("fldEmailTimesheetSummary.Note");
      
      addField(this.ownerField);      
      addField(this.statusField);
      addField(this.prevStatusField);
      addField(this.startDateField);
      addField(this.endDateField);
    }   
   
}

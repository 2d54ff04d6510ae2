package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserNameField;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotArrayList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.text.DateFormat;
import java.util.Date;

/**
 * Persistent calendar input for one person: schedule, status, previous status and reason. Status
 * values 0 to 3 index statusNames.
 */
public class CalendarInputs extends PersistentObject implements FieldDataProvider
{
  public static final long serialVersionUID = -2461689286631895127L;

  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("mywork.CalendarInputs"); //$NON-NLS-1$
  private static Log log = Log.getLoggerFor(CalendarInputs.class);

  // Keep in sync with refreshStatusNames()
  public static String statusNames[] =
  {
    resourceBundle.getString("Working"), //$NON-NLS-1$
    resourceBundle.getString("Rework"), //$NON-NLS-1$
    resourceBundle.getString("Submitted"), //$NON-NLS-1$
    resourceBundle.getString("Approved"), //$NON-NLS-1$
  };

  /** The internal ID for the class */
  private long internalId;

  /** The calendar schedule */
  private MergeWorkSchedule schedule;

  /** Status */
  private int status = 0; // Working;

  /** Previous Status */
  private int previousStatus = 0; // Working;

  /** Reason */
  private String reason;

  /** Owner exposed ID */
  private String ownerId;

  /**
   * Gets the user id (internalId) of the class instance.
   * 
   * @return the user id (internalId) of the class instance
   */
  @Override
  public long getInternalId()
  {
    return internalId;
  }

  @Override
  public int getFieldDataProviderId()
  {
    // Every nested field below passes 24 as its first constructor argument; keep them equal.
    return 24;
  }

  @Override
  public FieldListProvider getFieldListProvider(FieldSandbox sandbox)
  {
    return null;
  }

  /**
   * Rebuilds the names from the bundle. The order must stay Working, Rework, Submitted, Approved
   * because status values index this array. A StatusField that has already built its valueMap
   * keeps the old names.
   */
  public static void refreshStatusNames()
  {
    statusNames = new String[]
    {
      resourceBundle.getString("Working"), //$NON-NLS-1$
      resourceBundle.getString("Rework"), //$NON-NLS-1$
      resourceBundle.getString("Submitted"), //$NON-NLS-1$
      resourceBundle.getString("Approved"), //$NON-NLS-1$
    };
  }


  @Override
  public UserDataBlock getUserDataBlock()
  {
    return null;
  }

  @Override
  public boolean isUndoable()
  {
    return false;
  }

  @Override
  public ExtIterator getSummaryIterator()
  {
    return null;
  }
  /**
   * Gets the owner id.
   * 
   * @return the owner id
   */
  public long getUserId()
  {
    // The owner id is the internal id; no separate owner field exists.
    return internalId;
  }

  /**
   * Sets the user id (i.e. the <code>internalId</code>).
   * 
   * @param internalId
   */
  public void setInternalId(long internalId)
  {
    this.internalId = internalId;
  }
  
  public MergeWorkSchedule getSchedule()
  {
    return schedule;
  }

  public void setSchedule(MergeWorkSchedule schedule)
  {
    this.schedule = schedule;
  }
  
  /**
   * Gets the status.
   * 
   * @return the status
   */
  public int getStatus()
  {
    return status;
  }

  /**
   * Sets the status.
   */
  public void setStatus(int status)
  {
    this.status = status;
  }

  public String getReason()
  {
    return reason;
  }

  public void setReason(String reason)
  {
    this.reason = reason;
  }
  /**
   * Gets the previous status.
   * 
   * @return the previous status
   */
  public int getPreviousStatus()
  {
    return previousStatus;
  }

  /**
   * Sets the previous status.
   * 
   */
  public void setPreviousStatus(int previousStatus)
  {
    this.previousStatus = previousStatus;
  }

  /**
   * Gets the Organization of the class's internal user.
   * 
   * @return the Organization of the class's internal user
   */
  public Organization getOrganization(Sandbox sandbox)
  {
    long userId = getUserId();
    // Returns null when no user matches the id.
    BasicUser user = sandbox.getUserList().findUser(userId);
    if (user != null)
      return user.getOrganization();
    return null;
  }
  
  /**
   * Sets the owner's exposed ID.
   */
  public void setOwnerId(String ownerId)
  {
    this.ownerId = ownerId;
  }

  /**
   * Gets the owner's exposed ID.
   * 
   * @return the owner's exposed ID
   */
  public String getOwnerId()
  {
    return ownerId;
  }
  
  /**
   * Gets the exposed user id of the class's owner.
   * 
   * @return the exposed user id of the class's owner
   */
  public String getOwnerExposedId(Sandbox sandbox)
  {
    // When the stored owner id is empty, the exposed ID comes from the user list instead.
    String exposedId = getOwnerId();
    if (exposedId == null || exposedId.isEmpty())
    {
      BasicUser user = sandbox.getUserList().findUser(getUserId());
      exposedId = user != null ? user.getExposedID() : null;
    }
    return exposedId;
  }

  public void processStatus(ProcessColControl pcc) throws DBInterfaceException
  {
    // Writes the current status as a decimal string and gets back the stored value when reading.
    String statusString = processColumn(pcc, CalendarInputTable.statusColumn, Integer.toString(status), false);

    if (statusString != null && statusString.length() > 0)
    {
      char statusIndex = statusString.charAt(0);

      if (statusIndex >= 0 && statusIndex <= 3)
      {
        status = statusIndex;
      }
      else
      {
        try
        {
          status = Integer.parseInt(statusString);
        }
        catch (NumberFormatException ex)
        {
          // no message on catching the exception, since we've already checked for valid ranges just below 
        }
      }

      // Any value outside 0 to 3 resets to Working and is logged, so after this call status always
      // indexes statusNames.
      if (status < 0 || status > 3)
      {
        status = 0; // Working
        log.error("The 'status' value is incorrect it will default back to Working."); //$NON-NLS-1$
      }
    }
  }

  /**
   * Process all of the columns of this class
   * 
   * @param pcc
   *            A ProcessColControl instance
   */
  @Override
  public void processColumns(ProcessColControl pcc) throws DBInterfaceException
  {
    // Order is key, schedule, status, then reason.
    internalId = processColumn(pcc, CalendarInputTable.personIdColumn, internalId, true);
    schedule = (MergeWorkSchedule) processColumn(pcc, CalendarInputTable.calendarObjColumn, schedule, false);
    processStatus(pcc);
    reason = processColumn(pcc, CalendarInputTable.reasonColumn, reason, false);
  }

  /**
   * User field showing the owner of a CalendarInputs entry, resolved through the sandbox user
   * list.
   */
  public static class OwnerField extends UserNameField
  {
    private static final long serialVersionUID = 1L;
    public OwnerField()
    {
    }
    public OwnerField(Sandbox sandbox)
    {
      super(sandbox, 24, 0, 
          1, resourceBundle, "Owner", null); //$NON-NLS-1$
      setOptionOne(true);
      setLabel("fldEmailCalendar.Owner"); //$NON-NLS-1$
    }
    /**
     * Ignoring the setter keeps the field read-only.
     */
    @Override
    public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser value)
    {
      // This is a readonly field.
    }
    
    @Override
    public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp)
    {  
      if (fdp instanceof CalendarInputs)
      {
        Sandbox sbox = (Sandbox)sandbox;
        CalendarInputs ci = (CalendarInputs) fdp;
        long userId = ci.getUserId();
        return sbox.getUserList().findUser(userId);
      }
        
      return null;
    }
    
    @Override
    public Object resolveSelf(FieldSandbox sandbox)
    {    
      return this;
    }    
  }

  /**
   *  Field that shows the owner's exposed ID
   */
  protected static class OwnerIDField extends DefaultField
  {
    private static final long serialVersionUID = 1L;
    public OwnerIDField()
    {
    }
    
    public OwnerIDField(Sandbox sandbox)
    {
      super(24, 5, 1, resourceBundle, "OwnerID", //$NON-NLS-1$
          new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
      setOptionOne(true);
      setLabel("fldEmailCalendar.OwnerID"); //$NON-NLS-1$
    }
    
    /**
     *  Calculate the exposed ID
     */
    @Override
    public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot slot)
    {
      if (fdp instanceof CalendarInputs)
      {
        CalendarInputs ci = (CalendarInputs) fdp;
        // A stored owner id takes precedence; an empty one triggers a user-list lookup.
        String exposedId = ci.getOwnerId();
        if (exposedId == null || exposedId.isEmpty())
        {
          BasicUser user = ((Sandbox)fs).getUserList().findUser(ci.getUserId());
          exposedId = user != null ? user.getExposedID() : null;
        }
        return new FieldStringData(fs, exposedId); 
      }
      return null;
    }

    @Override
    public Object resolveSelf(FieldSandbox sandbox)
    {    
      return this;
    }
  }
  
  /**
   *  Instance of a replacement for a field data that calculates the organization
   */
  protected static class OrgField extends DefaultField
  {
    private static final long serialVersionUID = 1L;
    public OrgField()
    {
    }
    
    public OrgField(FieldSandbox sandbox)
    {
      super(24, 1, 16385, resourceBundle, "Organization", //$NON-NLS-1$
          new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
      setOptionOne(true);
      setLabel("fldEmailCalendar.Organization"); //$NON-NLS-1$
    }
    
    /**
     *  Calculate the organization name
     */
    @Override
    public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot slot)
    {
      if (fdp instanceof CalendarInputs)
      {
        CalendarInputs ci = (CalendarInputs) fdp;
        Organization org = ci.getOrganization((Sandbox)fs);
        return new FieldStringData(fs, org != null ? org.getName() : null); 
      }
      return null;
    }

    @Override
    public Object resolveSelf(FieldSandbox sandbox)
    {    
      return this;
    }
  }
  
  /**
   *  Instance of a replacement for a field data that indicates the status of the calendar inputs
   */
  static class StatusField extends DefaultField implements ValueMapProvider
  {
    public static final long serialVersionUID = 1L;

    public Map valueMap;
    public List valueList;

    public StatusField()
    {
    }
    
    public StatusField(Sandbox sandbox, int group, String name)
    {
      super(24, group, 1, resourceBundle, name,
          new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
      setOptionOne(true);
    }

    public StatusField(Sandbox sandbox)
    {
      this(sandbox, 2, "Status"); //$NON-NLS-1$
      setLabel("fldEmailCalendar.Status"); //$NON-NLS-1$
    }

    /**
     *  Calculate the status
     */
    @Override
    public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot slot)
    {
      // Uses status directly as an index into statusNames.
      int status = ((CalendarInputs) fdp).getStatus();
      return new FieldStringData(fs, statusNames[status]);
    }

    @Override
    public Object resolveSelf(FieldSandbox fs)
    {
      return this;
    }

    @Override
    public Map getValueMap()
    {
      if (valueMap == null)
      {
        // Built once on first use, keyed by Integer index in status order.
        valueMap = new LinkedHashMap(statusNames.length);

        for (int i = 0; i < statusNames.length; i++)
        {
          valueMap.put(new Integer(i), statusNames[i]);
        }
      }
      return valueMap;
    }

    @Override
    public List getValueList()
    {
      if (valueList == null)
      {
        // Derived from the map values, so it follows the same status order.
        valueList = new ArrayList(getValueMap().values());
      }
      return valueList;
    }
  }

  /**
   *  Instance of a replacement for a field data that indicates the previous status of the calendar inputs
   */
  static class PrevStatusField extends StatusField
  {
    public static final long serialVersionUID = 1L;

    public PrevStatusField()
    {
    }
    public PrevStatusField(Sandbox sandbox)
    {
      super(sandbox, 3, "Previous_Status"); //$NON-NLS-1$
      setLabel("fldEmailCalendar.PreviousStatus"); //$NON-NLS-1$
    }

    /**
     *  Calculate the previous status
     */
    @Override
    public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot slot)
    {
      // Uses previousStatus directly as an index. processStatus range-checks only status, not
      // previousStatus.
      int previousStatus = ((CalendarInputs) fdp).getPreviousStatus();
      return new FieldStringData(fs, statusNames[previousStatus]);
    }

    @Override
    public Object resolveSelf(FieldSandbox FieldSandbox)
    {    
      return this;
    }
  }

  /**
   *  Field showing the period the calendar's own settings cover: from the first to the last of
   *  the exception days of its override schedule (empty when it has none).
   */
  static class PeriodField extends DefaultField
  {
    public static final long serialVersionUID = 1L;

    public PeriodField()
    {
    }
    public PeriodField(Sandbox sandbox)
    {
      super(24, 6, 1, resourceBundle, "Period", //$NON-NLS-1$
            new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
      setOptionOne(true);
      setLabel("fldEmailCalendar.Period"); //$NON-NLS-1$
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
    {
      MergeWorkSchedule schedule = ((CalendarInputs) fdp).getSchedule();
      String period = "";
      if (schedule != null && schedule.getOverrideSchedule() != null)
      {
        SlotArrayList days = schedule.getOverrideSchedule().getExceptions();
        if (days != null && days.count() > 0)
        {
          DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
          // the end of the last day is exclusive: show the day itself
          period = format.format(new Date(days.getStart())) + " - "
            + format.format(new Date(days.getEnd() - 1));
        }
      }
      return new FieldStringData(sandbox, period);
    }

    @Override
    public Object resolveSelf(FieldSandbox FieldSandbox)
    {
      return this;
    }
  }

  /**
   *  Instance of a replacement for a field data that indicates the reason
   */
  static class ReasonField extends DefaultField
  {
    public static final long serialVersionUID = 1L;

    public ReasonField()
    {
    }
    public ReasonField(Sandbox sandbox)
    {
      super(24, 4, 1, resourceBundle, "Reason", 
            new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
      setOptionOne(true);
      setLabel("fldEmailCalendar.Reason"); //$NON-NLS-1$
    }
    
    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
    {
      // Reason may be null when none was stored.
      return new FieldStringData(sandbox, ((CalendarInputs) fdp).getReason());
    }

    @Override
    public Object resolveSelf(FieldSandbox FieldSandbox)
    {    
      return this;
    }
  }

}

package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldCacher;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.fieldengine.FieldIntegerData;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lightweight Task persistent object.
 */
public class BasicTask extends PersistentObject
    implements Comparable, FieldDataProvider, FieldCacher
{
  public static final long serialVersionUID = -7536837858427899905L;

  // Properties common to all tasks
  public String name;
  public String outlineCode;
  public String status;
  public long internalId;
  public long parentId;
  public long projectId;
  public int outlineLevel;
  public String ownerPath;
  public boolean summary = false;
  public boolean flagged = false;
  // The task's number (task table's Number column) and whether it is on the critical path.
  public int number;
  public boolean critical = false;

  // The task's managers (people standing behind the task table's manager id columns), null when unset.
  private BasicUser manager1;
  private BasicUser manager2;
  private BasicUser manager3;

  // Tasks ordered by outline index, created on first use.
  private Set outlineSet = null;

  // Link set, created on first use.
  private Set linkSet = null;

  // Tasks ordered by outline index, created on first use.
  private Set summarySet = null;

  // Holds the UDF data values
  public UserDataBlock userDataBlock;

  /*
   * Empty Constructor
   */
  public BasicTask()
  {
    super();
  }

  /**
   * Copy constructor.
   */
  public BasicTask(BasicTask other)
  {
    if (other == null)
    {
      return;
    }
    name = other.name;
    outlineCode = other.outlineCode;
    status = other.status;
    internalId = other.internalId;
    parentId = other.parentId;
    projectId = other.projectId;
    outlineLevel = other.outlineLevel;
    ownerPath = other.ownerPath;
    summary = other.summary;
    flagged = other.flagged;
    number = other.number;
    critical = other.critical;
    manager1 = other.manager1;
    manager2 = other.manager2;
    manager3 = other.manager3;
  }

  /**
   * Convert from view field input to BasicTask.
   */
  public BasicTask(MyWorkTask taskFromField)
  {
    if (taskFromField == null)
    {
      return;
    }

    name = taskFromField.getDisplayName();
    outlineCode = taskFromField.getAssignmentData().toString();
    status = taskFromField.getNoteData().toString();
    internalId = taskFromField.getUniqueId();
    parentId = taskFromField.getEarlyFinish();
    projectId = taskFromField.getEarlyStart();
    outlineLevel = taskFromField.getSequence();
    ownerPath = taskFromField.getLabel();
    // This cast throws ClassCastException unless the MyWorkTask is also a BasicTask.
    flagged = ((BasicTask)taskFromField).flagged;
  }

  /**
   * Convert from a Task to BasicTask.
   */
  public BasicTask(Task taskFromField)
  {
    if (taskFromField == null)
    {
      return;
    }

    name = taskFromField.getNotes();
    outlineCode = taskFromField.getName15();
    status = taskFromField.getWbsCode();
    internalId = taskFromField.getInternalId();
    Task parentTask = taskFromField.getTaskCount();
    // A task with no parent gets parentId 0.
    parentId = parentTask != null ? parentTask.getInternalId() : 0;
    projectId = taskFromField.getProject().getInternalId();
    outlineLevel = taskFromField.getOutlineNumber();

    flagged = taskFromField.isHiddenFromGantt();
    number = taskFromField.getNumber();
    critical = taskFromField.isCritical();
    manager1 = taskFromField.getManager1();
    manager2 = taskFromField.getManager2();
    manager3 = taskFromField.getManager3();
  }

  @Override
  public String toString()
  {
    return name;
  }

  @Override
  public void processColumns(ProcessColControl pcc) throws DBInterfaceException
  {
    // Columns are read or written in this fixed order; the user data block comes last as raw data.
    internalId = processColumn(pcc, TaskTableDef.internalIdCol, internalId, true);
    parentId = processColumn(pcc, TaskTableDef.workPackageIdCol, parentId, true);
    projectId = processColumn(pcc, TaskTableDef.projectIdCol, projectId, true);
    name = processColumn(pcc, TaskTableDef.nameCol, name, false);
    outlineCode = processColumn(pcc, TaskTableDef.idCol, outlineCode, false);
    status = processColumn(pcc, TaskTableDef.wbsCol, status, false);
    outlineLevel = processColumn(pcc, TaskTableDef.outlineIndexCol, outlineLevel, false);
    ownerPath = processColumn(pcc, TaskTableDef.outlineCodeCol, ownerPath, false);
    summary = processColumn(pcc, TaskTableDef.isParentCol, summary, false);
    flagged = processColumn(pcc, TaskTableDef.closedCol, flagged, false);
    number = processColumn(pcc, TaskTableDef.numberCol, number, false);
    critical = processColumn(pcc, TaskTableDef.criticalCol, critical, false);
    manager1 = BasicUser.DummyUser.create(processColumn(pcc, TaskTableDef.manager1IdCol,
        manager1 != null ? manager1.getPersonID() : -1L, false));
    manager2 = BasicUser.DummyUser.create(processColumn(pcc, TaskTableDef.manager2IdCol,
        manager2 != null ? manager2.getPersonID() : -1L, false));
    manager3 = BasicUser.DummyUser.create(processColumn(pcc, TaskTableDef.manager3IdCol,
        manager3 != null ? manager3.getPersonID() : -1L, false));

    userDataBlock = (UserDataBlock) processRawData(pcc, userDataBlock);
  }

  /**
   * Tasks with the same internal ID are equal; otherwise compares by name and then outline level.
   */
  @Override
  public int compareTo(Object objParam)
  {
    BasicTask task;

    if (objParam instanceof BasicTask)
    {
      task = (BasicTask) objParam;
    }
    else
    {
      // Anything that is not a BasicTask sorts first, and the comparison is not symmetric.
      return -1;
    }

    if (internalId == task.internalId)
    {
      return 0;
    }
    int comparison = Util.compareStrings(name, task.name);

    //If we have matching names, compare outline levels
    if (comparison == 0)
    {
      // Equal names with equal outline levels still return 1, so distinct tasks never compare as 0
      // unless their ids match.
      if (outlineLevel < task.outlineLevel)
      {
        return -1;
      }
      else
      {
        return 1;
      }
    }
    return comparison;
  }

  /**
   * Returns the link set, creating it on first use.
   */
  public Set getLinkSet()
  {
    if (linkSet == null)
    {
      linkSet = new TreeSet();
    }
    return linkSet;
  }

  /**
   * Returns a set ordered by outline index, creating it on first use.
   */
  public Set getOutlineSet()
  {
    if (outlineSet == null)
    {
      outlineSet = new TreeSet(new OutlineIndexComparator());
    }
    return outlineSet;
  }

  /*
   * Parses the name of the task owner.
   */
  public String getOwnerName()
  {
    return BasicTask.parseOwnerName(ownerPath);
  }

  /*
   * Parse the name out of a dotted path: the segment before the last one.
   */
  public static String parseOwnerName(String pathName)
  {
    if ((pathName != null) && (pathName.length() > 0))
    {
      int slashPosition = pathName.lastIndexOf('.');
      // A path with no dot, or one that starts with a dot, has no owner segment. Example: "a.b.c"
      // gives "b" and "b.c" gives "b".
      if (slashPosition <= 0)
      {
        return null;
      }

      String prefix = pathName.substring(0, slashPosition);
      int startPosition = prefix.lastIndexOf('.');
      String foundName = prefix.substring(startPosition + 1, prefix.length());
      return foundName;
    }
    return null;
  }

  /**
   * Returns a set ordered by outline index, creating it on first use.
   */
  public Set getSummarySet()
  {
    if (summarySet == null)
    {
      summarySet = new TreeSet(new OutlineIndexComparator());
    }
    return summarySet;
  }

  @Override
  public int getFieldDataProviderId()
  {
    return 2;
  }

  @Override
  public FieldListProvider getFieldListProvider(FieldSandbox fsb)
  {
    return null;
  }

  @Override
  public ExtIterator getSummaryIterator()
  {
    return null;
  }

  @Override
  public long getInternalId()
  {
    return internalId;
  }

  /** The task's actual start, from its user data (null when none is stored). */
  public Date getActualStart()
  {
    Sandbox sandbox = Util.getSandbox();
    return storedDate(sandbox, sandbox.getInternalFields().startDateField);
  }

  /** The task's actual finish, from its user data (null when none is stored). */
  public Date getActualFinish()
  {
    Sandbox sandbox = Util.getSandbox();
    return storedDate(sandbox, sandbox.getInternalFields().finishDateField);
  }

  /** The value of an internal field kept in the task's user data (null when none is stored). */
  private FieldData storedData(Field field)
  {
    if (userDataBlock == null)
      return null;
    return userDataBlock.getFieldData(Util.getSandbox(), field, null);
  }

  /** The task's start date as field data (null when none is stored). */
  public FieldDateData getStartData()
  {
    FieldData data = storedData(Util.getSandbox().getInternalFields().startDateField);
    return data instanceof FieldDateData ? (FieldDateData) data : null;
  }

  /** The task's finish date as field data (null when none is stored). */
  public FieldDateData getFinishData()
  {
    FieldData data = storedData(Util.getSandbox().getInternalFields().finishDateField);
    return data instanceof FieldDateData ? (FieldDateData) data : null;
  }

  /** The task's duration as field data. */
  public FieldData getDurationData()
  {
    return storedData(Util.getSandbox().getInternalFields().durationField);
  }

  /** The task's due (required) date as field data. */
  public FieldData getRequiredDateData()
  {
    return storedData(Util.getSandbox().getInternalFields().dueDateField);
  }

  /** The task's ID (the code read from the task table's ID column) as field data. */
  public FieldData getIdData()
  {
    return new FieldStringData(Util.getSandbox(), outlineCode);
  }

  /** The task's number as field data. */
  public FieldData getNumberData()
  {
    return new FieldIntegerData(Util.getSandbox(), number);
  }

  /** The task's WBS code (read from the task table's WBS column) as field data. */
  public FieldData getWbsData()
  {
    return new FieldStringData(Util.getSandbox(), status);
  }

  /** True when the task is on the critical path. */
  public boolean isCritical()
  {
    return critical;
  }

  /** The task's percent complete (0 when none is stored). */
  public double getPercentComplete()
  {
    FieldData data = storedData(Util.getSandbox().getInternalFields().percentCompleteField);
    return data instanceof FieldDoubleData ? ((FieldDoubleData) data).getDoubleValue() : 0.0;
  }

  /** The date the task was completed: its actual finish once it is 100% complete, else null. */
  public Date getCompletedDate()
  {
    return getPercentComplete() >= 100.0 ? getActualFinish() : null;
  }

  /** The effort spent on the task. */
  public double getActualEffort()
  {
    FieldData data = storedData(Util.getSandbox().getInternalFields().effortField);
    return data instanceof FieldEffortData ? ((FieldEffortData) data).getDoubleValue() : 0.0;
  }

  /** The effort left: the task's work less the effort spent, never below 0. */
  public double getRemainingEffort()
  {
    FieldData data = storedData(Util.getSandbox().getInternalFields().workField);
    double work = data instanceof FieldDoubleData ? ((FieldDoubleData) data).getDoubleValue() : 0.0;
    return Math.max(0.0, work - getActualEffort());
  }

  /** The task's title: its name. */
  public String getTitle()
  {
    return name;
  }

  /** The task's description: the text of its note. */
  public String getDescription()
  {
    FieldData data = storedData(Util.getSandbox().getInternalFields().noteField);
    return data instanceof FieldStringData
        ? ((FieldStringData) data).getString() : null;
  }

  private Date storedDate(Sandbox sandbox, Field field)
  {
    if (userDataBlock == null)
      return null;
    FieldData fieldData = userDataBlock.getFieldData(sandbox, field, null);
    // Times below 100 ms mean "no date", as in MyWorkTask's date getters.
    if (fieldData instanceof FieldDateData && ((FieldDateData) fieldData).getLongValue() >= 100L)
      return new Date(((FieldDateData) fieldData).getLongValue());
    return null;
  }

  @Override
  public UserDataBlock getUserDataBlock()
  {
    if (userDataBlock == null)
    {
      userDataBlock = new UserDataBlock();
    }

    return userDataBlock;
  }

  @Override
  public boolean isUndoable()
  {
    return false;
  }

  @Override
  public FieldData getCachedValue(FieldSandbox fsb, Field field, Slot slot)
  {
    FieldData returnData = null;
    // Falls back to the field's default when there is no data block or it holds no value.
    if (userDataBlock != null)
    {
      returnData = userDataBlock.getFieldData(fsb, field, slot);
    }
    if (returnData == null)
    {
      returnData = field.getDefaultValue(fsb, (FieldDataOperator) null);
    }

    return returnData;
  }

  @Override
  public void putCachedValue(FieldSandbox fsb, Field field, FieldData fieldData, Slot slot)
  {
    // Writes are dropped when there is no data block yet; getUserDataBlock creates one. A failed
    // put is ignored.
    if (userDataBlock != null)
    {
      try
      {
        userDataBlock.putFieldData(fsb, field, this, fieldData, slot);
      }
      catch (FieldPutDataException ex)
      {
      }
    }
  }

  public boolean isFlagged()
  {
    return flagged;
  }

  /** The task's first manager (null when none). */
  public BasicUser getManager1()
  {
    return manager1;
  }

  /** The task's second manager (null when none). */
  public BasicUser getManager2()
  {
    return manager2;
  }

  /** The task's third manager (null when none). */
  public BasicUser getManager3()
  {
    return manager3;
  }
}

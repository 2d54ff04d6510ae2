/*
 * A timesheet record for the approval view that can carry a SummaryPlannedInfo next to the
 * inherited timesheet fields. When present, the planned info serves user data blocks, holds the
 * forum thread and follows the object onto a newly attached sandbox; only getUserDataBlock2
 * creates one when it is missing. writeExternal and readExternal stream the inherited fields and
 * the planned info in one fixed order, so the two must change together.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.mywork.SampleTimesheet;
import com.selsaza.psnext.mywork.TimesheetBinaryContents;
import com.selsaza.psnext.mywork.TimesheetObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class ApprovalTimesheetObject
    extends TimesheetObject
    implements SampleTimesheet.TimesheetMiniblobProvider, Externalizable
{
  private static final long serialVersionUID = 1L;
  /**
   * Null until setPlannedInfo or getUserDataBlock2 supplies one; the thread and sandbox methods do
   * nothing with it while it is null.
   */
  private SummaryPlannedInfo plannedInfo = null;

  public ApprovalTimesheetObject(Sandbox inSandbox)
  {
    super(inSandbox);
  }

  /**
   * Externalizable needs a public no-argument constructor; readExternal then fills every streamed
   * field.
   */
  public ApprovalTimesheetObject() {}

  /**
   * Copy constructor.
   * @param inSandbox      Sandbox
   * @param inTimesheetObj TimesheetObject
   */
  public ApprovalTimesheetObject(Sandbox inSandbox, TimesheetObject inTimesheetObj)
  {
    // Only inherited fields are copied; plannedInfo stays null because a plain TimesheetObject
    // carries none.
    this(inSandbox);
    projectId     = inTimesheetObj.projectId;
    defaultTaskId = inTimesheetObj.defaultTaskId;
    taskId        = inTimesheetObj.taskId;
    resourceId    = inTimesheetObj.resourceId;
    hours         = inTimesheetObj.getHours();
    periodEnd     = inTimesheetObj.periodEnd;
    submittedDate = inTimesheetObj.submittedDate;
    periodStart   = inTimesheetObj.periodStart;
    contents      = inTimesheetObj.getContents();
  }

  @Override
  public UserDataBlock getUserDataBlock2(int inSlotId)
  {
    // Created on first request, so a block can be returned even when setPlannedInfo was never
    // called.
    if (plannedInfo == null) {
      plannedInfo = new SummaryPlannedInfo(true);
    }
    return plannedInfo.getUserDataBlock2(inSlotId);
  }

  public SummaryPlannedInfo normalizeSlots()
  {
    // May be null; unlike getUserDataBlock2, nothing is created here.
    return plannedInfo;
  }

  public void setPlannedInfo(SummaryPlannedInfo inInfo)
  {
    // The four id fields are overwritten from the uids of inInfo before it is kept, so inInfo must
    // not be null.
    projectId     = inInfo.getTaskUid();
    defaultTaskId = inInfo.getResourceUid();
    taskId        = inInfo.getProjectUid();
    resourceId    = inInfo.getAssignmentUid();
    plannedInfo   = inInfo;
  }

  /**
   * Attaches the given thread to the planned info, if there is one.
   *
   * @param inThreadProxy the thread to attach.
   */
  public void attachThread(ForumThread inThreadProxy)
  {
    if (plannedInfo != null) {
      plannedInfo.setForumThread(inThreadProxy);
    }
  }

  @Override
  public ForumThread getThread(Sandbox inSandbox, boolean inForceCreation)
  {
    // Null whenever no planned info is held; neither argument is consulted.
    ForumThread result = null;
    if (plannedInfo != null) {
        result = plannedInfo.getForumThread();
    }
    return result;
  }

  @Override
  public void updateThread(Sandbox inSandbox, ForumThread inThread)
  {
    if (plannedInfo != null) {
      plannedInfo.setForumThread(inThread);
    }
  }

  @Override
  public boolean attachSandbox(Sandbox inSandbox)
  {
    // Succeeds when this object accepts the sandbox; the planned info, when present, is then
    // attached to it as well.
    if(super.attachSandbox(inSandbox)) {
      if (plannedInfo != null) {
        plannedInfo.attachSandbox(inSandbox);
      }
      return true;
    }
    return false;
  }

  /* (non-Javadoc)
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public void writeExternal(ObjectOutput inOut) throws IOException
  {
    // The leading int is always written as 0; readExternal reads it and discards it.
    inOut.writeInt(0);
    inOut.writeLong(projectId);
    inOut.writeLong(defaultTaskId);
    inOut.writeLong(taskId);
    inOut.writeLong(resourceId);
    inOut.writeDouble(hours);
    inOut.writeObject(periodStart);
    inOut.writeObject(periodEnd);
    inOut.writeObject(submittedDate);
    inOut.writeObject(contents);
    // May be null; a non-null value must itself be serializable for writeObject to succeed.
    inOut.writeObject(plannedInfo);
  }

  /* (non-Javadoc)
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  @Override
  public void readExternal(ObjectInput inIn) throws IOException, ClassNotFoundException
  {
    // Reads in exactly the order writeExternal writes; the casts throw ClassCastException if the
    // stream holds other types.
    inIn.readInt();
    projectId     = inIn.readLong();
    defaultTaskId = inIn.readLong();
    taskId        = inIn.readLong();
    resourceId    = inIn.readLong();
    hours         = inIn.readDouble();
    periodStart   = (Date) inIn.readObject();
    periodEnd     = (Date) inIn.readObject();
    submittedDate = (Date) inIn.readObject();
    contents      = (TimesheetBinaryContents) inIn.readObject();
    plannedInfo   = (SummaryPlannedInfo) inIn.readObject();
  }
}

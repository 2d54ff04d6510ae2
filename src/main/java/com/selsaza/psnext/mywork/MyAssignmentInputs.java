/*
 * Maps one MyWork assignment row onto the MyTaskInputs column model, adding a work package id and
 * a resource id. processColumns moves each field through its AssignmentInputTable column.
 * Task-based getters reach the data through findTask, which may force project loads, and then
 * findAssignment, which picks the task's assignment for resourceId. Resource, organization and job
 * classification come from the sandbox labor resource list keyed by resourceId. Forum threads are
 * stored by taskId and resourceId.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.collaboration.BasicForumThread;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.JobClassificationProvider;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.ResourceProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ResourceBundle;

/**
 * This is a column oriented abstraction of a MyWork assignment.
 */
public class MyAssignmentInputs extends MyTaskInputs
    implements ResourceProvider, OrganizationProvider, JobClassificationProvider
{
  /** resources to load */
  public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.MyAssignmentInputs");

  /**
   * Reference field whose target is an assignment looked up by the id that each subclass extracts
   * from the field data provider.
   */
  public abstract static class MyAssignmentReferenceField extends ReferenceField
  {
    public static final long serialVersionUID = 6805925807617500387L;

    public MyAssignmentReferenceField()
    {
    }

    public MyAssignmentReferenceField(FieldSandbox sandbox,
      int fieldDataProviderId, int arrayId, ResourceBundle name,
      String fieldName)
    {
      super(fieldDataProviderId, arrayId, 16,
        name, fieldName, null, new FieldReferenceData(sandbox),
        FieldDataOperator.getParentOperator());
    }

    @Override
    public String getLabelName(boolean toolbar)
    {
      return resourceBundle.getString("_MyAssignment_");
    }

    @Override
    public boolean isLoop()
    {
      return true;
    }

    public abstract long getAssignmentId(FieldDataProvider fdp);

    @Override
    public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider fdp)
    {
    	// Only a Sandbox can resolve the target; any other FieldSandbox yields null, and
    	// getIterator below follows the same rule.
    	if(sandbox instanceof Sandbox)
    		return ((Sandbox)sandbox).getAssignmentProvider().findAssignmentById(getAssignmentId(fdp));
    	else
    		return null;
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox)
    {
    	if(sandbox instanceof Sandbox)
    		return ((Sandbox) sandbox).getAssignmentFields().getFields();
    	else
    		return null;
    }
  }


  public static final long serialVersionUID = -7093032828276784771L;


  /**
   * Both ids are filled by processColumns or by the forum-thread constructor.
   */
  public long workPackageId;
  /**
   * resourceId is the key for resource lookup, assignment matching, forum threads, equality and
   * hashing.
   */
  public long resourceId;

  public MyAssignmentInputs() {}


  /**
   * The thread's forum id becomes workPackageId and its last reply id becomes resourceId, the same
   * slot getThread fills when it creates a thread.
   */
  public MyAssignmentInputs(BasicForumThread basicForumThread)
  {
    super(basicForumThread);
    workPackageId = basicForumThread.getForumId();
    resourceId = basicForumThread.getLastReplyId();
  }



  /**
   * Each processColumn call receives the current value and its result is stored back. The
   * identifier columns pass true as the last argument; dates, efforts, flags and user data pass
   * false.
   */
  @Override
  public void processColumns(ProcessColControl processor)
      throws DBInterfaceException
  {
    // identifier
    rowId = processColumn(processor, AssignmentInputTable.personIdColumn, rowId, true);

    // parent identifier
    projectId = processColumn(processor, AssignmentInputTable.projectIdColumn, projectId, true);
    // task id
    taskId = processColumn(processor, AssignmentInputTable.taskIdColumn, taskId, true);
    // start date or null
    setStartDate( processColumn(processor, AssignmentInputTable.actualStartColumn, getStartDate(), false));
    // finish date or null
    setFinishDate( processColumn(processor, AssignmentInputTable.completedDateColumn, getFinishDate(), false));
    // values
    workValue = processColumn(processor, AssignmentInputTable.actualEffortColumn, workValue, false);
    workRemaining = processColumn(processor, AssignmentInputTable.remainingEffortColumn, workRemaining, false);
    // As in MyTaskInputs: earlyStart holds the estimated finish and earlyFinish the estimated start.
    earlyStart = processColumn(processor, AssignmentInputTable.estimatedFinishColumn, earlyStart, false);
    earlyFinish = processColumn(processor, AssignmentInputTable.estimatedStartColumn, earlyFinish, false);
    // Unlike the other date columns, the last update date goes through the DST-aware variant.
    scheduledDate = processColumnWithDST(processor, AssignmentInputTable.lastUpdateDateColumn, scheduledDate, false);
    // flags
    flags = processColumn(processor, AssignmentInputTable.statusColumn, flags, false);
    // user data block
    userData = (UserDataBlock) processColumn(processor, AssignmentInputTable.userDefinedDataColumn, userData, false);
    
    workPackageId = processColumn(processor, AssignmentInputTable.workPackageIdColumn, workPackageId, true);
    resourceId = processColumn(processor, AssignmentInputTable.resourceIdColumn, resourceId, true);
    // Guarantees a non-null user data block after processing, which validateUserData relies on.
    if( userData == null)
    	userData = new UserDataBlock();
  }

  
  
  @Override
  public boolean validateUserData(Sandbox sandbox)
  {
    // Assumes userData is non-null, as processColumns ensures, and returns whatever refresh
    // reports.
    return userData.refresh(sandbox,this);
  }

  @Override
  public int getFieldDataProviderId()
  {
    return 18;
  }

  @Override
  public FieldListProvider getFieldListProvider(FieldSandbox sandbox)
  {
    // Casts without the instanceof check used in the reference field, so callers must pass a
    // Sandbox.
    return ((Sandbox) sandbox).getAssignmentFields();
  }

  /**
   * Finds the task associated with this myWork assignment.
   * If it is not in the sandbox, the resource's projects are loaded first.
   * @param sandbox the current sandbox
   * @return the task, or null if it couldn't be found even after reloading.
   */
  @Override
  public Task findTask(Sandbox sandbox)
  {
	    Task task = null;
	    // A null sandbox skips every lookup and returns null.
	    if (sandbox != null)
	    {
	      // The cheap in-memory lookup comes first; loading is attempted only when it misses.
	      task = sandbox.lookupTaskByIds(projectId, taskId, 0);
	      if (task == null)
	      {
	        // if we can't find it, attempt a reload of the resource
	        try
	        {
	          // Without a labor resource for resourceId nothing is loaded, but the second lookup
	          // still runs.
	          LaborResource r = getLaborResource(sandbox);
	          // we actually want to force the project loaded
	          if (r != null)
	          {
	              Project p = null;
	              
	              // getCurrentProject is called only when currentProject is set, so p stays null
	              // otherwise.
	              if (sandbox.currentProject != null)
	                p = sandbox.getCurrentProject(128L);
	              
	              // When the current project is this row's project, has version 0 and is
	              // unmodified, its data is filled from the resource's hash. Any other case
	              // reloads the resource's projects through ProjectHash.loadProvider.
	              if (p != null && p.getInternalId() == projectId && p.getVersion() == 0 && !p.isModified())
	              {
	                r.getHash(sandbox).getProjectData(p, r);  // resource must be for the hash provided
	              }
	              else
	              {
	                    ProjectHash.loadProvider(sandbox, r, true, false);
	              }
	          	
	          }
	          // The retry uses findTaskByIds rather than lookupTaskByIds. An interrupted load is
	          // swallowed by the empty catch, leaving task null.
	          task = sandbox.findTaskByIds(projectId, taskId, 0);
	        }
	        catch(LoadInterruptedException e)
	        {
	        }
	        if (task == null)
	        {
	          // Final fallback when neither lookup found the task, including after an interrupted
	          // load.
	          task = ProjectHash.findOrLoadTask(sandbox, projectId,
	            taskId, 0);
	        }
	      }
	    }
	    return task;
	  
  }

  /**
   * Delegates to the matching assignment.
   */
  @Override
  public long getTaskDuration(Sandbox sandbox)
  {
    // Every getTask override calls findAssignment, and so findTask, which can trigger project
    // loading on each call.
    Assignment assignment = findAssignment(sandbox);
    return assignment == null ? 0 : assignment.getTotalDuration();
  }

  /**
   * Delegates to the matching assignment.
   */
  @Override
  public long getTaskOrdinal(Sandbox sandbox)
  {
    Assignment assignment = findAssignment(sandbox);
    // The ordinal is the assignment's scheduled start; without an assignment, -1 is returned.
    return assignment == null ? -1 : assignment.getScheduledStart();
  }

  /**
   * Delegates to the matching assignment.
   */
  @Override
  public long getTaskIndex(Sandbox sandbox)
  {
    Assignment assignment = findAssignment(sandbox);
    // The index is the scheduled finish, priority the actual start, and level the actual finish;
    // each defaults to -1.
    return assignment == null ? -1 : assignment.getScheduledFinish();
  }

  /**
   * Delegates to the matching assignment.
   */
  @Override
  public long getTaskPriority(Sandbox sandbox)
  {
    Assignment assignment = findAssignment(sandbox);
    return assignment == null ? -1 : assignment.getActualStart();
  }


  /**
   * Delegates to the matching assignment.
   */
  @Override
  public long getTaskLevel(Sandbox sandbox)
  {
    Assignment assignment = findAssignment(sandbox);
    return assignment == null ? -1 : assignment.getActualFinish();
    
  }

  /**
   * Delegates to the matching assignment.
   */
  @Override
  public double getTaskCost(Sandbox sandbox)
  {
    Assignment assignment = findAssignment(sandbox);
    // Cost returns total work, effort returns remaining total work, and remaining work returns
    // remaining cost; these three default to 0.
    return assignment == null ? 0 : assignment.getTotalWork();
  }
  /**
   * Delegates to the matching assignment.
   */
  @Override
  public double getTaskEffort(Sandbox sandbox)
  {
	Assignment assignment = findAssignment(sandbox);
    return assignment == null ? 0 : assignment.getRemainingTotalWork();
  }

  /**
   * Delegates to the matching assignment.
   */
  @Override
  public double getTaskRemainingWork(Sandbox sandbox)
  {
    Assignment assignment = findAssignment(sandbox);
    return assignment == null ? 0 : assignment.getRemainingCost();
  }
  
  /**
   * @param sandbox
   * @return the labor resource, or null
   */
  public LaborResource getLaborResource(final Sandbox sandbox)
  {
	  LaborResource l=null;
	  // A null sandbox or an unknown resourceId leaves the result null.
	  if( sandbox != null)
		  l = sandbox.getLaborResourceList().findResource(resourceId);
	  
	 return l;
  }

  /**
   * Get the current resource. This can be null
   * if the resource is not found.
   */
  @Override
  public Resource getResource(Sandbox sandbox)
  {
    return getLaborResource(sandbox);
  }
  /**
   *
   * @return the resource ID
   */
  @Override
  public long getResourceId()
  {
    return resourceId;
  }

  /**
   * @see com.selsaza.psnext.fieldengine.JobClassificationProvider#getJobClassification()
   */
  @Override
  public JobClassification getJobClassification()
  {
  	// Having no sandbox parameter, this getter and getOrganization fall back to Util.getSandbox().
  	Resource r = getResource(Util.getSandbox());
	  if( r != null)
		  return r.getJobClassification();

  	return null;
  }


@Override
public Organization getOrganization()
{
	Resource r = getResource(Util.getSandbox());
	if(r != null)
		return r.getOrganization();
	return null;
}

public Assignment findAssignment(Sandbox sandbox)
{
    Task task = findTask(sandbox);
    if (task != null)
    {
      ExtIterator i = task.assignmentIterator();
      // The iterator is reset before scanning so the walk starts from the first assignment.
      i.reset();
      while (i.hasNext())
      {
        Assignment assignment = (Assignment) i.next();
        Resource r = assignment.getResource();
        // Assignments with no resource are skipped, and the first whose internal ID matches
        // resourceId wins.
        if (r != null && r.getInternalID() == resourceId)
        {
          return assignment;
        }
      }
    }
  
  return null;
}

@Override
public ForumThread getThread(Sandbox sandbox, boolean create)
{
  // With create set, a missing thread is built with projectId as parent, taskId, and resourceId as
  // last reply id. It is not stored here; updateThread puts it under the same taskId and
  // resourceId key.
  ForumThread result =  sandbox.getForumThreads().find(sandbox, taskId, resourceId);
  if( result == null && create == true)
  {
    result = new ForumThread();
    result.setParentId(projectId);
    result.setTaskId(taskId);
    result.setLastReplyId(resourceId);
  }
  
  return result;
}

@Override
public void updateThread(Sandbox sandbox, ForumThread thread)
{
  sandbox.getForumThreads().put( taskId, resourceId, thread);
}

@Override
public boolean equals(Object obj) {
  if( this == obj) return true;
  if ( obj instanceof MyAssignmentInputs) {
    MyAssignmentInputs other = (MyAssignmentInputs)obj;
    
    // Identity is rowId, projectId, taskId and resourceId; hashCode uses only a subset, so equal
    // objects still share a hash.
    return rowId == other.rowId
             && projectId == other.projectId
             && taskId == other.taskId
             && resourceId == other.resourceId;
  }
  else {
    return false;

  }
}

@Override
public int hashCode() {
  long result = taskId;
  
  // Example: taskId 5 and resourceId 2 give 5 ^ 131072 = 131077. The high 32 bits are zero, so the
  // final fold leaves 131077.
  result = result ^ (resourceId  << 16);
  return  (int) (result ^ (result >>> 32));
}


/**
 *
 * @see com.selsaza.psnext.mywork.MyTaskInputs#getFDPHolder(com.selsaza.psnext.framework.Sandbox)
 */
@Override
public FieldDataProviderProvider getFDPHolder(Sandbox sandbox)
{
  // A new holder wrapping this row is created on every call.
  return new FDPHolder.MyWorkAssignmentHolder(sandbox, this);
}


}

/*
 * Assignment record for an approval summary that loads four ids and an extended-field block from
 * assignment columns and serializes itself in a fixed order. writeExternal and readExternal must
 * stay in step: a version int, then the task, resource, project and assignment ids, the user data
 * block, and finally the forum thread. getUserDataBlock creates an empty block when none has been
 * loaded yet.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Planned (assignment) information of an approval summary.
 */
public class SummaryPlannedInfo extends BasicAssignment implements Externalizable
{	
    /**
     * Default empty constructor for deserialization only.
     */  	
	public SummaryPlannedInfo()
	{
       super();
	}
	
    /**
     * Internal constructor to allocate an UserDataBlock
     */  	
	public SummaryPlannedInfo( boolean allocateUserDatablock )
	{
       super();
       // Unlike the no-argument constructor, this one starts with an empty UserDataBlock.
       userData = new UserDataBlock();
	}

    @Override
    public void processColumns(ProcessColControl colProcessor) throws DBInterfaceException
	{
    	setTaskUid(this.processColumn(colProcessor, AssignmentTableDef.projectId, getTaskUid(), true));
        setProjectUid(this.processColumn(colProcessor, AssignmentTableDef.taskId, getProjectUid(), true));
        setAssignmentUid(this.processColumn(colProcessor, AssignmentTableDef.resourceId, getAssignmentUid(), true));
        setResourceUid(this.processColumn(colProcessor, AssignmentTableDef.workPackageId, getResourceUid(), false));
        // userData becomes whatever processColumn returns for the extended-fields column.
        userData = (UserDataBlock) this.processColumn(colProcessor, AssignmentTableDef.extendedFields,
        		userData, false);
	}
    
    // Allocate an empty field block if necessary.
    @Override
    public UserDataBlock getUserDataBlock()
    {
    	// Creates the block on demand so callers never receive null, even for a record built with
    	// the no-argument constructor.
    	if (userData==null) userData = new UserDataBlock();
        return userData;
   }  
    
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        final int srlVersion = 0;
        // Version 0 is written first; readExternal reads it without checking it.
        out.writeInt(srlVersion);
        
        { 	// Write out our BasicAssignment data.
            out.writeLong(taskUid);
            out.writeLong(resourceUid);
            out.writeLong(projectUid);
            out.writeLong(assignmentUid);
            // userData is written as it stands and may be null if no block was ever created.
            out.writeObject(userData);
            out.writeObject(getForumThread());        	
        }
    }						
    
    // read back data written out.
    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        // Skips the version int so that the reads below line up with the order writeExternal used.
        in.readInt(); // serialization version
        
        { 	// Read out our BasicAssignment data.
            taskUid = in.readLong();
            resourceUid = in.readLong();
            projectUid = in.readLong();
            assignmentUid = in.readLong();
            userData = (UserDataBlock) in.readObject();
            setForumThread((ForumThread)in.readObject());        	
        }
    }
    
    public static final long serialVersionUID = 1L;
    
  /**
   * Each instance builds its own remaining-effort field, constructed with a null sandbox.
   */
  public Field remainingEffortField = new LaborAssignment.RemainingEffortField( null );

}

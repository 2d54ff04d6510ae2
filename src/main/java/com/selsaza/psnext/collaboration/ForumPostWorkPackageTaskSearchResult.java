/*
 * Forum post search hit tied to a task inside a work package. processColumns layers project, work
 * package and task names and the task and work package ids over the base columns. The stream
 * appends projectName and workPackageName to the base layout, and the base layout already carries
 * taskName, taskId and workPackageId.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Content of a forum post ...
 **/
public class ForumPostWorkPackageTaskSearchResult extends ForumPostSearchResult implements Externalizable
{
    
    /***********************************************************************************
     * 
     *                               DBInterface code
     *
     ***********************************************************************************/
	
    @Override
	public void processColumns(ProcessColControl control) throws DBInterfaceException
    {
		super.processColumns(control);

		// Names are read after the base columns, in project, work package, task order.
		projectName = processColumn(control, ProjectTableDef.nameCol, projectName, false);
		workPackageName = processColumn(control, WorkPackageTableDef.nameColumn, workPackageName, false);
    	
    	taskName = processColumn(control, TaskTableDef.nameCol, taskName, false);
        
        // Task id and its work package id both come from TaskTableDef and replace the 0 defaults
        // set in the base class.
        taskId = processColumn(control, TaskTableDef.internalIdCol, taskId, true);
        workPackageId = processColumn(control, TaskTableDef.workPackageIdCol, workPackageId, true);
        
    }
	
	
    @Override
    public void writeExternal(ObjectOutput out) throws IOException 
    {
        // Layout is version 0, the ForumPostSearchResult data, projectName, then workPackageName,
        // and readExternal consumes them in exactly that sequence.
        out.writeInt(0);
                
        super.writeExternal(out);

        out.writeObject(projectName);
        out.writeObject(workPackageName);
        
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
      in.readInt(); //version
      super.readExternal(in);
      projectName = (String)in.readObject(); 
      workPackageName = (String)in.readObject(); 
    }

    
}

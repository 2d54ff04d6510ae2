/*
 * Forum post search hit tied to a project task. processColumns adds the project name, task name,
 * task id and the task's work package id to the base columns. The stream adds only projectName.
 * taskName, taskId and workPackageId are still carried, because the base writeExternal writes
 * them.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Content of a forum post ...
 **/
public class ForumPostProjectTaskSearchResult extends ForumPostSearchResult implements Externalizable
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
		
		// Project and task names are read after the base columns; taskName replaces the
		// empty-string default set in the base class.
		projectName = processColumn(control, ProjectTableDef.nameCol, projectName, false);
    	taskName = processColumn(control, TaskTableDef.nameCol, taskName, false);
        
        // Task id and work package id both come from TaskTableDef and overwrite the 0 defaults
        // from the base class.
        taskId = processColumn(control, TaskTableDef.internalIdCol, taskId, true);
        workPackageId = processColumn(control, TaskTableDef.workPackageIdCol, workPackageId, true);
        
    }
	
	
    @Override
    public void writeExternal(ObjectOutput out) throws IOException 
    {
        // Version int, base data including the task fields, then projectName; readExternal mirrors
        // this order.
        out.writeInt(0);
                
        super.writeExternal(out);
        out.writeObject(projectName);
        
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
      in.readInt(); //version
      super.readExternal(in);
      projectName = (String)in.readObject(); 
    }

    
}

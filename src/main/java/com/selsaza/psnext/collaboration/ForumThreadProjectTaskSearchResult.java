/*
 * Forum thread search result for project tasks that adds the project name, task name, task id and
 * thread id from the project and task tables. Externalized data is a zero int flag, the superclass
 * data, the project name, then the task name, and readExternal must consume them in that order.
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
 *  @see com.selsaza.psnext.collaboration.ForumThreadSearchResult
 */

public class ForumThreadProjectTaskSearchResult extends ForumThreadSearchResult
implements Externalizable
{

	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException
	{
		super.processColumns(pcc);
		projectName = processColumn(pcc,ProjectTableDef.nameCol,
				projectName,false);
		taskName = processColumn(pcc,TaskTableDef.nameCol,
				taskName,false);
		// taskId comes from the task internal id column and threadId from the task work package id
		// column, both bound with the flag set to true.
		taskId = processColumn(pcc,TaskTableDef.internalIdCol,
                                       taskId,true);
		threadId = processColumn(pcc,TaskTableDef.workPackageIdCol,
                                         threadId,true);
	}

	
	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		int flags = 0 ;
		output.writeInt(flags);
		
		super.writeExternal(output);
		
		output.writeObject(projectName);
		// taskName is written after projectName, and readExternal assigns them in the same order.
		output.writeObject(taskName);
	}
	
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// flags
		input.readInt();
		
		super.readExternal(input);
		
		projectName = (String) input.readObject();
		taskName = (String) input.readObject();
	}
}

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
 * Search result for files attached to project tasks. It carries project name, task name, task id
 * and work package id.
 */
public class ForumFileProjectTaskSearchResult extends ForumFileSearchResult implements Externalizable
{
    private final static int serialVersion = 0;


    /**
     * Default construct necessary for the Externalizable interface. Should not be called.
     */
    public ForumFileProjectTaskSearchResult()
    {
    }
    

    @Override
    public void processColumns(ProcessColControl p) throws DBInterfaceException
    {
        super.processColumns(p);
        projectName = processColumn(p, ProjectTableDef.nameCol, projectName, false);
        taskName = processColumn(p, TaskTableDef.nameCol, taskName, false);
        taskId = processColumn(p, TaskTableDef.internalIdCol, taskId, true);
        workPackageId = processColumn(p, TaskTableDef.workPackageIdCol, workPackageId, true);
    }
    
    /**
     * The project name and work package id are serialized here; task name and task id are already
     * in the base stream.
     */
    @Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(serialVersion);
		super.writeExternal(out);
		out.writeObject(projectName);
		out.writeLong(workPackageId);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// the version is read but currently not used
		in.readInt();
		super.readExternal(in);
		projectName = (String) in.readObject();
		workPackageId = in.readLong();
	}
}

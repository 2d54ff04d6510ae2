/*
 * Holds a file search hit scoped to a project. processColumns adds the project name column to the
 * base row mapping. The Externalizable methods write a version int, then the base class's data,
 * then the name, and read them back in the same order, which both methods must keep in step.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumFileProjectSearchResult extends ForumFileSearchResult implements Externalizable
{
    private final static int serialVersion = 0;
    
    /**
     * Default construct necessary for the Externalizable interface. Should not be called.
     */
    public ForumFileProjectSearchResult()
    {
    }
    

    @Override
    public void processColumns(ProcessColControl p) throws DBInterfaceException
    {
        super.processColumns(p);
        projectName = processColumn(p, ProjectTableDef.nameCol, projectName, false);
    }
    
    @Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(serialVersion);
		super.writeExternal(out);
		out.writeObject(projectName);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// the version is read but currently not used
		in.readInt();
		super.readExternal(in);
		projectName = (String) in.readObject();
	}
}

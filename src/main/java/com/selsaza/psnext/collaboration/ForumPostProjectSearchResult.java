/*
 * Forum post search hit tied to a project. It adds the project name column to the base columns and
 * appends that name after the base stream layout.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Content of a forum post ...
 **/
public class ForumPostProjectSearchResult extends ForumPostSearchResult implements Externalizable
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
		// Only the name is added; projectId itself comes from the thread's column in the base
		// class.
		projectName = processColumn(control, ProjectTableDef.nameCol, projectName, false);
        
    }
	
	
    @Override
    public void writeExternal(ObjectOutput out) throws IOException 
    {
        // Layout is version int, then the ForumPostSearchResult data, then projectName, and
        // readExternal must read them back in that order.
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

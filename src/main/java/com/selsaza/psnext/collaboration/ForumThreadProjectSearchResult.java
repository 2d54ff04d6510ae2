/*
 * Forum thread search result that adds the project name from the project table's name column.
 * writeExternal writes a zero int flag, then the superclass data, then the name. readExternal
 * reads them back in that same order and skips the flag, so changing one side without the other
 * breaks deserialization.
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
 * @see com.selsaza.psnext.collaboration.ForumThreadSearchResult
 */
public class ForumThreadProjectSearchResult extends ForumThreadSearchResult
    implements Externalizable
{

    @Override
    public void processColumns(ProcessColControl pcc)
        throws DBInterfaceException
    {
        super.processColumns(pcc);
        projectName = processColumn(pcc, ProjectTableDef.nameCol, projectName,
                false);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        int flags = 0;
        output.writeInt(flags);

        super.writeExternal(output);

        output.writeObject(projectName);
    }

    @Override
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // flags
        input.readInt();

        // The superclass data comes after the flag and before projectName, matching writeExternal.
        super.readExternal(input);

        projectName = (String) input.readObject();
    }
}

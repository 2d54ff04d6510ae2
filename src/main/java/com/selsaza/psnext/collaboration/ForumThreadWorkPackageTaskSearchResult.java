/*
 * Search-result row for a forum thread tied to a task within a work package: processColumns maps
 * the base ForumThreadSearchResult columns, then the project, work package and task names plus two
 * task id columns. writeExternal and readExternal frame the base class's stream data with a
 * leading int before it and three name strings after it, and their read and write orders must
 * match.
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

public class ForumThreadWorkPackageTaskSearchResult extends ForumThreadSearchResult implements Externalizable
    {
    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException 
        {
        // The base class maps its own columns before the three names and two ids below.
        super.processColumns(pc);
        
        projectName = processColumn(pc, ProjectTableDef.nameCol, projectName, false);
        workPackageName  = processColumn(pc, WorkPackageTableDef.nameColumn, workPackageName, false);
        taskName  = processColumn(pc, TaskTableDef.nameCol, taskName, false);
        // The task's internal id goes to taskId, and the task's work package id column fills
        // threadId; both use true as the last argument, while the names use false.
        taskId = processColumn(pc, TaskTableDef.internalIdCol, taskId, true);
        threadId = processColumn(pc, TaskTableDef.workPackageIdCol, threadId, true);
        }
    
    /**
     * Stream layout: an int 0, the base class's fields, then projectName, workPackageName and
     * taskName in that order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException 
        {
        out.writeInt(0);

        super.writeExternal(out);
        out.writeObject(projectName);
        out.writeObject(workPackageName);
        out.writeObject(taskName);
        }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
        {
        // Consumes the leading int without checking its value, then reads fields in the order
        // writeExternal wrote them.
        in.readInt();
        
        super.readExternal(in);
        
        projectName = (String)in.readObject();
        workPackageName = (String)in.readObject();
        taskName=(String)in.readObject();
        }
    }

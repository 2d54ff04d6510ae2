/*
 * Search-result row for a forum thread tied to a work package: processColumns first lets the
 * ForumThreadSearchResult base map its columns, then adds the project name, the work package name
 * and two id columns. writeExternal and readExternal wrap the base class's own stream data with a
 * leading int and the two names, and must stay in the same order so a written object reads back.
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

public class ForumThreadWorkPackageSearchResult extends ForumThreadSearchResult implements Externalizable
    {
    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException 
        {
        // The base class maps its columns first; the columns below are read after them.
        super.processColumns(pc);
        
        // Names are processed with false as the last argument, and the two ids below with true.
        projectName = processColumn(pc, ProjectTableDef.nameCol, projectName, false);
        workPackageName = processColumn(pc, WorkPackageTableDef.nameColumn, workPackageName, false);
        
        // The task's internal id fills taskId, and the task row's work package id fills threadId.
        taskId = processColumn(pc, TaskTableDef.internalIdCol, taskId, true);
        threadId = processColumn(pc, TaskTableDef.workPackageIdCol, threadId, true);
        }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException 
        {
        // An int 0 is written ahead of every other field; readExternal reads and discards it, so
        // both methods must write and read it first.
        out.writeInt(0);
        
        super.writeExternal(out);
        out.writeObject(projectName);
        out.writeObject(workPackageName);
        }
    
    /**
     * Reads fields in exactly the order writeExternal wrote them: the leading int, then the base
     * class's data, then projectName and workPackageName.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
        {
        in.readInt();
        
        super.readExternal(in);
        
        projectName = (String)in.readObject();
        workPackageName = (String)in.readObject();
        }
    }

/*
 * Maps two columns of the task table, the internal id and the work package id, onto a small
 * persistent object. processColumns hands each column and its field's current value to
 * processColumn and stores the value returned.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.TaskTableDef;

 public class TinyWPIDTaskID extends PersistentObject
{

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------

    public void processColumns(ProcessColControl pcc) throws DBInterfaceException
    {
        internalId = processColumn(pcc, TaskTableDef.internalIdCol, internalId, true);
        workPackageId = processColumn(pcc, TaskTableDef.workPackageIdCol, workPackageId, true);
    }

    //----------------------------------------------------------------------------------------------
    // Data
    //----------------------------------------------------------------------------------------------
    public long workPackageId = 0;
    public long internalId = 0;

} // End class TinyWPIDTaskID

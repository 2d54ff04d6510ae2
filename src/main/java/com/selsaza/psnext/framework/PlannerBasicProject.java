package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;

import java.util.Date;

public class PlannerBasicProject extends BasicProject
{

    /**
     * Variant of PlannerBasicProject that also processes the project ACL column.
     */
    public static class WithACL extends PlannerBasicProject
    {
        
        @Override
        public void processColumns(ProcessColControl p_pcc)
            throws DBInterfaceException
        {

            // The ACL column is processed before the parent's columns, so it comes first in the
            // column order used for both binding and fetching.
            mProjectACL = (AccessControlList) processColumn(p_pcc, ProjectTableDef.projectAclCol, mProjectACL, false);
            super.processColumns(p_pcc);
        }        

    }
    
    // process columns - this method should process ALL database columns
    // that this is built from (including superclasses) and will do
    // double duty as both a bind method and a fetch method.

    @Override
    public void processColumns(ProcessColControl p_pcc)
        throws DBInterfaceException
    {       
        super.processColumns(p_pcc);
        // A null date is stored as -1; any other date is kept as epoch milliseconds.
        Date tempDate = processColumnWithDST(p_pcc, ProjectTableDef.lastModDateCol, getDate(lastModDate), false);
        if (tempDate == null)
        {
            lastModDate = -1;
        }
        else
        {
            lastModDate = tempDate.getTime();
        }
        manager1ID           = processColumn(p_pcc, ProjectTableDef.manager1IdCol,           manager1ID,         false);
        manager2ID           = processColumn(p_pcc, ProjectTableDef.manager2IdCol,           manager2ID,         false);
        manager3ID           = processColumn(p_pcc, ProjectTableDef.manager3IdCol,           manager3ID,         false);
    }

}

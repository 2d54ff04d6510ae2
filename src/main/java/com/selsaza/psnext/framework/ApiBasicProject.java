/*
 * Reads or writes the active flag, the internal lock and the project object through the column
 * control, and once a project object is present runs its after-load step and marks it unmodified.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;

public class ApiBasicProject extends BasicProject.WithACL {

    private static final long serialVersionUID = 1L;

    @Override
    public void processColumns(ProcessColControl cntrl) throws DBInterfaceException {
        active = processColumn(cntrl, ProjectTableDef.activeCol, active, true);
        internalLock =
            processColumn(cntrl, ProjectTableDef.internalLockCol, internalLock, true);
        project =
            (Project) processColumn(cntrl, ProjectTableDef.projectObjCol, project, false);
        // Skipped when the project column yields null.
        if (project != null) {
            project.afterLoad();
            project.setModified(false);
        }
    }
}

/*
 * Fills a BasicWorkPackage from work-package table columns; each processColumn call gets a field's
 * current value, and its result is stored back.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;

public class ReportBasicWorkPackage extends BasicWorkPackage {
   @Override
   public void processColumns(ProcessColControl control) throws DBInterfaceException {
      taskCode = processColumn(control, WorkPackageTableDef.idColumn, taskCode, false);
      taskName = processColumn(control, WorkPackageTableDef.nameColumn, taskName, false);
      version = processColumn(control, WorkPackageTableDef.versionColumn, version, true);
      projectId = processColumn(control, WorkPackageTableDef.projectIdColumn, projectId, true);
      // Project name and active flag come from the project table's columns.
      projectName = processColumn(control, ProjectTableDef.nameCol, projectName, true);
      ownerId = processColumn(control, WorkPackageTableDef.manager1IdColumn, ownerId, true);
      secondaryOwnerId = processColumn(control, WorkPackageTableDef.manager2IdColumn, secondaryOwnerId, true);
      tertiaryOwnerId = processColumn(control, WorkPackageTableDef.manager3IdColumn, tertiaryOwnerId, true);
      workPackageId = processColumn(control, WorkPackageTableDef.internalIdColumn, workPackageId, true);
      projectActive = processColumn(control, ProjectTableDef.activeCol, projectActive, true);
      // Both ACLs are cleared on every pass and are not read from columns.
      projectAcl = null;
      readAcl = null;
   }
}

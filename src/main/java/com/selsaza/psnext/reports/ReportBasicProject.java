/*
 * Fills a BasicProject from project table columns: each processColumn call gets a field's current
 * value, and its result replaces that value, covering ids, version, name, the three manager ids,
 * lock, work-package flag, dates, activity, folder and resolver.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;

public class ReportBasicProject extends BasicProject {
   @Override
   public void processColumns(ProcessColControl control) throws DBInterfaceException {
      mInternalID = processColumn(control, ProjectTableDef.internalIdCol, mInternalID, true);
      mID = processColumn(control, ProjectTableDef.idCol, mID, false);
      mVersion = processColumn(control, ProjectTableDef.versionCol, mVersion, true);
      setName(processColumn(control, ProjectTableDef.nameCol, getName(), false));
      manager1ID = processColumn(control, ProjectTableDef.manager1IdCol, manager1ID, true);
      manager2ID = processColumn(control, ProjectTableDef.manager2IdCol, manager2ID, true);
      manager3ID = processColumn(control, ProjectTableDef.manager3IdCol, manager3ID, true);
      internalLock = processColumn(control, ProjectTableDef.internalLockCol, internalLock, true);
      mHasWorkPackages = processColumn(control, ProjectTableDef.hasWorkPackageCol, mHasWorkPackages, true);
      start = processColumn(control, ProjectTableDef.startCol, start, true);
      finish = processColumn(control, ProjectTableDef.finishCol, finish, true);
      active = processColumn(control, ProjectTableDef.activeCol, active, true);
      portFolderID = processColumn(control, ProjectTableDef.portFolderIdCol, portFolderID, false);
      resolver = (Project.WithPerformingOrgs) processColumn(control, ProjectTableDef.resolverObjCol, resolver, false);
      // With a Project attached, its own ids, version, name and owner, manager and sponsor ids
      // replace the column values, and the lock read from the columns is pushed into it; a missing
      // owner, manager or sponsor keeps that column's value.
      if (project != null) {
         mInternalID = project.getInternalId();
         mID = project.getId();
         mVersion = project.getVersion();
         setName(project.getName());
         project.setInternalLock(internalLock);
         if (project.getOwner() != null) manager1ID = project.getOwner().getInternalId();
         if (project.getManager() != null) manager2ID = project.getManager().getInternalId();
         if (project.getSponsor() != null) manager3ID = project.getSponsor().getInternalId();
      } else {
         // Without a project, a new Project is attached and reset is called.
         project = new Project();
         reset();
      }
   }
}

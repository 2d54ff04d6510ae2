/*
 * Fills the table-definition collection that DBSchema.getTableDefs() returns with one definition
 * per application table, by calling the inherited addTableDef once for each, grouped by area.
 * registerTables is static and does its work at most once per empty collection. Most entries are
 * newly built definition objects, while the assignment and intersection tables pass definition
 * objects their classes already hold in static fields.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.FileSearchTable;
import com.selsaza.psnext.collaboration.ForumAttachmentTable;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumFileVersionTable;
import com.selsaza.psnext.collaboration.ForumPostTable;
import com.selsaza.psnext.collaboration.ForumSearchTable;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.costmgr.CostCategoryTable;
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.DBSchema;
import com.selsaza.psnext.fieldengine.FieldDataSet;
import com.selsaza.psnext.mywork.AssignmentInputTable;
import com.selsaza.psnext.mywork.CalendarInputTable;
import com.selsaza.psnext.mywork.NotesReadTable;
import com.selsaza.psnext.mywork.TaskInputTable;
import com.selsaza.psnext.mywork.TimesheetStatusTableDef;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolderTable;
import com.selsaza.psnext.portfoliocontrol.RankingData;
import com.selsaza.psnext.projectplanner.CostInTask;
import com.selsaza.psnext.projectplanner.JobClassInTask;
import com.selsaza.psnext.projectplanner.ProjHistTableDef;
import com.selsaza.psnext.projectplanner.ProjInPortfolio;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectAccessAnnex;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.PublishHistory;
import com.selsaza.psnext.projectplanner.ResInTask;
import com.selsaza.psnext.projectplanner.RescueProject;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.SkillInTask;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.reports.CannedReportTable;
import com.selsaza.psnext.reports.ReportTable;
import com.selsaza.psnext.resourcemgr.BaseLaborResourceTable;
import com.selsaza.psnext.resourcemgr.JobClassificationTable;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.resourcemgr.ResInRequest;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.resourcemgr.SkillTable;
import com.selsaza.psnext.servlet.ServletJobDefTableDef;
import com.selsaza.psnext.servlet.ServletJobResultsTableDef;
import com.selsaza.psnext.setup.ChangedSolutionItem;
import com.selsaza.psnext.util.CustomImageTableDef;
import com.selsaza.psnext.util.Log;

/**
 * Registers the application's table definitions with the schema.
 */
public class ExtDBSchema extends DBSchema
{
    /**
     * Used only for the start and finish debug lines of registerTables.
     */
    private static Log log5 = Log.getLoggerFor(ExtDBSchema.class);

	/**
	 * Registers all table definitions, unless some are already registered.
	 */
	public static void registerTables() {
		// The check makes registration all or nothing. If even one definition is already present,
		// for instance from an earlier call or another caller of addTableDef, none of those below
		// is added. A repeat call after a full run returns at once.
		if (DBSchema.getTableDefs().isEmpty()) {
			log5.debug("Start registerTables");
			// Enterprise objects
			addTableDef(new NextAvailIDTable());
			// Unqualified table classes such as these have no import, so they resolve to classes
			// in this same package. Definitions are handed to addTableDef in the order written
			// here.
			addTableDef(new TrainingDomainTable());
			addTableDef(new OrganizationTable());
			// OrganizationAccess and OrganizationAccessAnnex, like several other classes here,
			// supply their definition as a nested TableDef class.
			addTableDef(new OrganizationAccess.TableDef());
			addTableDef(new OrganizationAccessAnnex.TableDef());
			addTableDef(new JobClassificationTable());
			addTableDef(new SkillTable());
			addTableDef(new ReOrganizationTable());
			addTableDef(new BaseLaborResourceTable());
			addTableDef(new PersonalResDataTable());
			addTableDef(new GenerationNumberTable());
			addTableDef(new UserTable());
			addTableDef(new PersonTable());
			addTableDef(new UserRoleTable());
			addTableDef(new ForumThreadTable());
			addTableDef(new ForumPostTable());
			addTableDef(new ForumAttachmentTable());
			addTableDef(new ForumFileTable());
			addTableDef(new ForumFileVersionTable());
			addTableDef(new ProjectTableDef());
			addTableDef(new WorkPackageTableDef());
			addTableDef(new TaskTableDef());
			addTableDef(new ProjInPortfolio.TableDef());
			addTableDef(new ProjectAccess.TableDef());
	        addTableDef(new ProjectAccessAnnex.TableDef());
			addTableDef(new AclAccessMapping.TableDef());
			addTableDef(new OrgMapping.TableDef());
			addTableDef(new ReOrgMapping.TableDef());
			addTableDef(new JobClassMapping.TableDef());
			addTableDef(new SkillMapping.TableDef());
			addTableDef(new ForumSearchTable());

			// Timesheet
			addTableDef(new AssignmentTableDef());
			addTableDef(new TimesheetTableDef());
			addTableDef(new TimesheetStatusTableDef());
			addTableDef(new DbVersionTable());

			// Costing
			addTableDef(new CostTable());
			addTableDef(new UnitGroupTable());
			addTableDef(new CostCategoryTable());

			// Personal work tables
			addTableDef(new TaskInputTable());
			addTableDef(new AssignmentInputTable());
			addTableDef(new CalendarInputTable());

			// Resource requests
			addTableDef(new ResourceRequest.Table());
			addTableDef(new ResourceCommitment.Table());
			addTableDef(new ResInRequest.Table());
			
			// Assignments and intersection classes
			addTableDef(ResInTask.tableDef);
			// These five lines pass existing static objects (tableDef, or OrgInTask.TABLE) instead
			// of new instances, so the schema holds the very objects those classes expose.
			addTableDef(CostInTask.tableDef);
			addTableDef(JobClassInTask.tableDef);
			addTableDef(SkillInTask.tableDef);
			addTableDef(OrgInTask.TABLE);
			
			// OBS table
			addTableDef(new OrgOrgTable());
			
			// Annotations
			addTableDef(new NotesReadTable());
			addTableDef(new ReportTable());
			addTableDef(new CannedReportTable());
			addTableDef(new ServletJobDefTableDef());
			addTableDef(new ServletJobResultsTableDef());
			addTableDef(new ResourceProfileTableDef());
			addTableDef(new SetUpTableDef());
			
            // Custom fields
			addTableDef(new FieldDataSet.TableDef());
			
			// Forum File search table
			addTableDef(new FileSearchTable());
			
			addTableDef(new PublishHistory.TableDef());
			//add history table
			addTableDef(new ProjHistTableDef());
			
			// Portfolio control tables
			addTableDef(new PortfolioFolderTable());
			addTableDef(new RankingData.TableDef());
			addTableDef(new RescueProject.Table());
			
			// Sessions persistent on Database
			addTableDef(new SessionTableDef());	
			
			// Custom images
	        addTableDef(new CustomImageTableDef());
	        
	        // History of changed solutions
        	addTableDef(new ChangedSolutionItem.TableDef());

			// Logged only when registration actually ran, not when the emptiness check skipped it.
			log5.debug("Finish registerTables");
		}
	}
}

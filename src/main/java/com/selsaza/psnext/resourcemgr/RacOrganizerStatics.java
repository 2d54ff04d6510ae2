/*
 * Builds the SQL text that selects the resource requests visible to the logged-in user. When a
 * generation number of zero or more is given, it returns only a filter for newer generations.
 * Otherwise it can add an organization-access condition, then always prefixes the project table
 * and joins to active projects of version 1. If building the column names fails, the error is
 * reported and null is returned.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.OrganizationAccess;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;

public class RacOrganizerStatics
{
	//
	// buildLoggedInUserCriteria()
	//
	// Builds the criteria selecting the resource requests visible to the
	// logged-in user: by generation number if one is given, otherwise by
	// the user's organization access, restricted to requests of projects.
	//

	public static String buildLoggedInUserCriteria(DBMetaData c, long generationNum, boolean useCritWithMeAlone)
	{
		try
		{
			String crit = null;
			
			String orgAccessFromClause = OrganizationAccess.TableDef.getQualifiedTableName(c, OrganizationAccess.TableDef.tableName());

			String orgOrgFromClause = OrgOrgTable.getQualifiedTableName(c, OrgOrgTable.tableName());
			
			// For example, generationNum 5 gives " WHERE <generation column> > 5", and since 5 is
			// not negative the project join below is skipped.
			if (generationNum > -1)
			{
				crit = " WHERE " + ResourceRequest.Table.generationNumColumn.getFullName(c) + " > " + Long.toString(generationNum);
			} 
			else if(useCritWithMeAlone)
			{
				// The subquery finds the lowest organization level among the rows where an
				// accessor is a parent of the current user's entry and read access to the
				// request's organization is not 'N'.
				String conditMinOrg = "SELECT Min( " + OrgOrgTable.orgLevelColumn.getFullName(c) + ") " + " FROM " +
					orgAccessFromClause + ", " + orgOrgFromClause + " WHERE " + OrganizationAccess.TableDef.accessorId.getFullName(c)
					+ " = " + OrgOrgTable.parentOrgIdColumn.getFullName(c) + " AND " + OrganizationAccess.TableDef.allowResReqRead.getFullName(c) 
					+ " != '" + Character.toString('N') + "' AND " + OrganizationAccess.TableDef.orgId.getFullName(c) 
					+ " = " + ResourceRequest.Table.orgIdColumn.getFullName(c) 
					+ " AND " + OrgOrgTable.orgIdColumn.getFullName(c) 
					+ " = " + Client.getCurrentUser().getPersonID();
				
				// The same subquery is compared with itself further restricted to an access flag
				// of '1', so a request passes only when the nearest granting level is one with
				// '1'.
				crit = " WHERE " + "( (" + conditMinOrg + " ) = ( " + conditMinOrg + " AND " + OrganizationAccess.TableDef.allowResReqRead.getFullName(c) 
				+ " = '" + Character.toString('1' ) + "') )";
			}

			// Because the result starts with " , " and the project table name, it has to follow a
			// table name in the caller's FROM list.
			if (generationNum < 0 )
			{
				String from = null;
				if(crit != null)
				{
					from = " , " + TableDef.getQualifiedTableName(c, ProjectTableDef.tableName()) +
					       crit + " AND ";
				}
				else
				{
					// Without an earlier crit the fragment starts with "WHERE" directly after the
					// table name.
					from = " , " + TableDef.getQualifiedTableName(c, ProjectTableDef.tableName()) +
					       " WHERE ";
				}

				from += "(" + ResourceRequest.Table.stateColumn.getFullName(c) + " != " + 0 + ")";
				
				// With no access condition the result reads " , <project table> WHERE (<state> !=
				// 0) AND (<project id> = <project internal id> AND <version> = 1 AND <active> =
				// '1')".
				crit = from + " AND (" + ResourceRequest.Table.projectIdColumn.getFullName(c) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(c)
					+ " AND " + ProjectTableDef.versionCol.getFullName(c) + " = 1" 
					+ " AND " + ProjectTableDef.activeCol.getFullName(c) + " = '" + '1' + "')";
			}
			return crit;
		} catch (ExtException x)
		{
			// Reports the error, and the method then returns null.
			ErrorProcessing.reportWithContext(x, "Error in RacOrganizer.getLoggedInUserCriteria():");
		}
		return null;
	}
	
}

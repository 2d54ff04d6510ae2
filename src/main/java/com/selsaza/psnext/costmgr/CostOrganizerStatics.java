package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.OrganizationAccess;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;

import java.util.ArrayList;
import java.util.Iterator;

public class CostOrganizerStatics {
	/**
	 * Returns a where clause used to determine which items the logged in user
	 * can see. If generationNum is not negative, only items with a higher
	 * generation number are selected. Otherwise, if orgOrHistory is true, the
	 * items are selected on the minimum org level the user has access to, and
	 * if orgIds is not empty, items belonging to one of those organizations
	 * are selected as well.
	 */
	public static String getLoggedInUserCriteria(DBMetaData dbmd, long generationNum, ArrayList orgIds, boolean orgOrHistory) {
		try {
			String orgXName = OrganizationAccess.TableDef.getQualifiedTableName(dbmd, OrganizationAccess.TableDef.tableName());
			String orgOrgName = OrgOrgTable.getQualifiedTableName(dbmd, OrgOrgTable.tableName());

			String criteria = null;
			if (generationNum > -1)
				// get new items only
				criteria = " WHERE " + CostTable.colGenerationNum.getFullName(dbmd) + " > " + Long.toString(generationNum);
			else {
				if (orgOrHistory) {
					// Select the minimum org level the user has access to
					String minOrgLevelSQL = "SELECT Min( " + OrgOrgTable.orgLevelColumn.getFullName(dbmd) + ") "
							+ " FROM " + orgXName + ", " + orgOrgName + " WHERE "
							+ OrganizationAccess.TableDef.accessorId.getFullName(dbmd) + " = "
							+ OrgOrgTable.parentOrgIdColumn.getFullName(dbmd) + " AND "
							+ OrganizationAccess.TableDef.allowCostRead.getFullName(dbmd) + " != '" + Character.toString('N') + "' AND "
							+ OrganizationAccess.TableDef.orgId.getFullName(dbmd) + " = " + CostTable.colOrgId.getFullName(dbmd) + " AND "
							+ OrgOrgTable.orgIdColumn.getFullName(dbmd) + " = " + Client.getCurrentUser().getPersonID();
					criteria = " WHERE (( (" + minOrgLevelSQL + " ) = ( " + minOrgLevelSQL + " AND "
							+ OrganizationAccess.TableDef.allowCostRead.getFullName(dbmd) + " = '" + '1' + "') )";
				}

				if (orgIds != null && orgIds.size() > 0) {
					String beginPhrase = null;
					if (orgOrHistory)
						beginPhrase = criteria + " OR ";
					else
						beginPhrase = " WHERE ( ";

					beginPhrase += "EXISTS( SELECT * FROM " + orgOrgName + " WHERE ( " + CostTable.colOrgId.getFullName(dbmd) + " = "
							+ OrgOrgTable.orgIdColumn.getFullName(dbmd) + " OR " + CostTable.colInternalId.getFullName(dbmd) + " = "
							+ OrgOrgTable.orgIdColumn.getFullName(dbmd);
					beginPhrase += " ) ";

					beginPhrase += " AND ";
					if (orgIds.size() == 1)
						criteria = beginPhrase + OrgOrgTable.parentOrgIdColumn.getFullName(dbmd) + " IN (" + (String) orgIds.get(0) + ") ) )";
					else {
						Iterator itr = orgIds.iterator();
						beginPhrase += "(";
						while (itr.hasNext()) {
							beginPhrase += OrgOrgTable.parentOrgIdColumn.getFullName(dbmd) + " IN ("
									+ ((String) itr.next()) + (itr.hasNext() ? ") OR " : ")");
						}
						criteria = beginPhrase + ") ) )";
					}
				} else
					if (orgOrHistory) {
						criteria += " ) ";
					}
			}

			return criteria;
		} catch (ExtException ex) {
			ErrorProcessing.reportWithContext(ex, "Error in CostOrganizer.getLoggedInUserCriteria():");
			return null;
		}
	}

}

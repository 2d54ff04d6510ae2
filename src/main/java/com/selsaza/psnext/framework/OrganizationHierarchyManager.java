package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.CollaborationHierarchyRequestProcessor;
import com.selsaza.psnext.collaboration.CollaborationHierarchyResults;
import com.selsaza.psnext.collaboration.CollaborationRequestDetails;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class manages the full hierarchy of Organizations, loaded either for collaboration
 * or for the other organization types.
 * 
 */
public class OrganizationHierarchyManager {

    private static Log log = Log.getLoggerFor(OrganizationHierarchyManager.class);
    private LinkedNodeList orgs = new LinkedNodeList();
    private LinkedNodeList collabOrgs = new LinkedNodeList();
    private LinkedNodeList otherOrgs = new LinkedNodeList();
    private HashMap collabOrgMap = new HashMap();
    private HashMap otherOrgMap = new HashMap();
    private HashMap orgMap = new HashMap();

	
	public LinkedNodeList getHierarchy(boolean collabOrgs) {
		// Populate the category list with information from the database
		loadHierarchy(collabOrgs);

		if (collabOrgs)
			return this.collabOrgs;
		else
			return this.otherOrgs;
	}

	/**
	 * @param collabOrgs -
	 *            if true, load the hierarchy for collaboration; if false, load
	 *            the hierarchy for the other organization types
	 */
	public void loadHierarchy(boolean collabOrgs) {

		if (collabOrgs) {
			this.collabOrgs.clear();
			this.collabOrgMap.clear();
		} else {
			this.otherOrgs.clear();
			this.otherOrgMap.clear();
		}

		Date startLoading = new Date();
		log.debug("Starting collaboration org hierarchy loading:"
				+ startLoading.toString());
        int count = 0;
        ArrayList orgIDs = new ArrayList();
        for (Iterator iter = Util.getSandbox().getRootOrganization().descendantIterator(); iter.hasNext();) {
            Organization org =  (Organization)iter.next();
            if (collabOrgs) {
                this.collabOrgs.addLast2(org);
                orgIDs.add(Long.toString(org.getInternalId()));
                this.collabOrgMap.put(Long.toString(org.getInternalId()), org);
            } else {
                this.otherOrgs.addLast2(org);
                orgIDs.add(Long.toString(org.getInternalId()));
                this.otherOrgMap.put(Long.toString(org.getInternalId()), org);
            }
            count++;
       }
		Organization org = null;
		
		// The server tells which of the organizations hold documents (collaboration) or issues.
		CollaborationRequestDetails details = new CollaborationRequestDetails(collabOrgs);
		details.setGroups(orgIDs);
		try {
			if (collabOrgs)
				StaticContainer.getCurrentContainer().collabResults = CollaborationHierarchyRequestProcessor.requestHierarchyData(details);
			else
				StaticContainer.getCurrentContainer().pendingCollabResults = CollaborationHierarchyRequestProcessor.requestHierarchyData(details);
		} catch (ExtException e) {
			ErrorProcessing.report(e);
			return;
		}

		CollaborationHierarchyResults cRes;
		if (collabOrgs)
			cRes = StaticContainer.getCurrentContainer().collabResults;
		else
			cRes = StaticContainer.getCurrentContainer().pendingCollabResults;
				
		// Now set flags based on the data from the query.
		for (int idCount = 0; idCount < cRes.documentOrgIds.length; idCount++) {
			org = (Organization) this.collabOrgMap
					.get(Long.toString(cRes.documentOrgIds[idCount]));
			org.profileLoaded = true;
			org.checked = true;
		}
		for (int idCount = 0; idCount < cRes.threadOrgIds.length; idCount++) {
			org = (Organization) this.otherOrgMap
					.get(Long.toString(cRes.threadOrgIds[idCount]));
			org.profileLoaded = true;			
			org.changed = true;			
		}
		for (int idCount = 0; idCount < cRes.auxiliaryIds.length; idCount++) {
			org = (Organization) this.otherOrgMap
					.get(Long.toString(cRes.auxiliaryIds[idCount]));
			org.profileLoaded = true;		
			org.initialized = true;		
		}
		Date finishLoading = new Date();
		log.debug("Finished collaboration org hierarchy loading:"
				+ finishLoading.toString());
		log.debug("Total items loaded: " + Integer.toString(count));
	}

	// ----------------------------------------------------------------------------
	/**
	 * Returns a query condition that compares the MIN ( OrgLevel ) value of a user's secured Orgs.
	 * 
	 * @param prepend-String to prepend to the generated condition
	 * @return the raw query string that computes the secured orgID value(s)
	 */
	public static String buildMinOrgQuery(String prepend, ColDef fQualifier,
			ColDef joinerColumn, Person onUser, DBMetaData dbmd) throws com.selsaza.psnext.util.ExtException {
		return buildMinOrgQuery(prepend, fQualifier, joinerColumn, onUser
				.getPersonId(), dbmd);
	}

	// ----------------------------------------------------------------------------
	/**
	 * Returns a query condition that compares the MIN ( OrgLevel ) value of a user's secured Orgs.
	 * 
	 * @param prepend-String to prepend to the generated condition
	 * @return the raw query string that computes the secured orgID value(s)
	 */
	public static String buildMinOrgQuery(String prepend, ColDef fQualifier,
			ColDef colForOrgId, long userId, DBMetaData dbmd)
			throws com.selsaza.psnext.util.ExtException {
		String fAlias = "";
		if (fQualifier != null)
			fAlias = fQualifier.getFullName(dbmd);

		String minOrg = "SELECT MIN( "
				+ OrgOrgTable.orgLevelColumn.getFullName(dbmd) + " ) FROM "
				+ OrganizationAccess.TableDef.getQualifiedTableName(dbmd,
						OrganizationAccess.TableDef.getTableName16()) + ", "
				+ OrgOrgTable.getQualifiedTableName(dbmd, OrgOrgTable
						.getTableName15())
				+ " WHERE "
				+ OrganizationAccess.TableDef.orgId.getFullName(dbmd)
				+ " = "
				+ colForOrgId.getFullName(dbmd)
				+ " AND "
				+ OrganizationAccess.TableDef.accessorId.getFullName(dbmd)
				+ " = "
				+ OrgOrgTable.parentOrgIdColumn.getFullName(dbmd)
				+ " AND "
				+ ((fQualifier != null) ? fQualifier.getFullName(dbmd) + " != '"
						+ Character
								.toString('N')
						+ "' AND " : "")
				+ OrgOrgTable.orgIdColumn.getFullName(dbmd) + " = "
				+ Long.toString(userId);

		// The OrganizationAccess record having the minimum organization level in
		// the list of secured organizations associated with this person.
		String whConfRes = prepend
				+ "( ( " + minOrg + " ) = (" + minOrg
				+ ((fQualifier != null) ? " AND " + fAlias + " = '" + '1' + "'" : "")
				+ " ))";

		return whConfRes;
	}
}

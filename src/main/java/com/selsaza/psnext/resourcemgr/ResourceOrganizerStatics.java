package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.OrganizationAccess;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Static helpers that build the SQL criteria used to load resources.
 */
public class ResourceOrganizerStatics
{
    /**
     * Builds a WHERE clause that joins Person with PersonalResData and filters by generation, by
     * access and by org. Returns null when building fails. A generationLo of -1 or less skips the
     * generation filter, and Long.MAX_VALUE as generationHi means no upper bound.
     */
    public static String loggedInUserCriteria( DBMetaData dbMetaData, long generationLo, long generationHi, ArrayList orgIdValList,
                                             boolean isUserOrg )
    {
        try
        {
            //Prepares the criteria to further filter resources

            //For user org search by organization access table, for other orgid search by orgorg2 table
            String accessorTableName = OrganizationAccess.TableDef.tableName();

            //Qualify table
            String qualAccessTblName = OrganizationAccess.TableDef.getQualifiedTableName( dbMetaData, accessorTableName);

            //For other orgid search by orgorg2 table
            String orgorg2TableName = OrgOrgTable.tableName();

            //Qualify table
            String qualOrgorg2TblName = OrgOrgTable.getQualifiedTableName( dbMetaData, orgorg2TableName);

            String pqo =
                // We always want to match the Resource.Id's with the ones in PersonalResData.
                " WHERE (" + PersonalResDataTable.personIdCol.getFullName( dbMetaData) + " = " +
                PersonTable.internalId.getFullName( dbMetaData) + ")";

            // Tracks whether the next clause needs a leading AND; it is false right after an
            // opened "OR (" group.
            boolean needANDNext = true;

            //generation num criteria
            if( generationLo > - 1)
            {
                // Opens two parens that stay open until the end of the method, so each branch
                // below must keep the parens balanced.
                pqo += " AND ((" + "(" +
                    PersonTable.generationNum.getFullName( dbMetaData) + " > " +
                    Long.toString( generationLo) + ")"  +
                    " OR (" + PersonalResDataTable.generationNumCol.getFullName( dbMetaData) +
                    " > " + Long.toString( generationLo) + ")) OR (";

                needANDNext = false;
            }

            // Restrict the resources to those the logged in user is allowed to access.
            if( isUserOrg )
            {
                // Smallest org level that grants the logged-in user read access to the resource's
                // org.
                String subquery =
                        "SELECT Min( " + OrgOrgTable.orgLevelColumn.getFullName( dbMetaData) + ")" +
                        "  FROM " + qualAccessTblName + ", " + qualOrgorg2TblName +
                        " WHERE " + OrganizationAccess.TableDef.accessorId.getFullName( dbMetaData ) +    // Matching up the tables
                        " = " + OrgOrgTable.parentOrgIdColumn.getFullName( dbMetaData) +
                        " AND " + OrganizationAccess.TableDef.allowLaborResRead.getFullName( dbMetaData) +   // Must give labor res read access
                        " != '" + Character.toString( 'N' ) + "'" +
                        " AND " + OrganizationAccess.TableDef.orgId.getFullName( dbMetaData) +        // the resource DBOID...
                        " = " + PersonTable.orgId.getFullName( dbMetaData) +                              // ...must match the user's DBOID
                        " AND " +   OrgOrgTable.orgIdColumn.getFullName( dbMetaData) +
                        " = " + Client.getLoggedInUser().getPersonID();

                // Add the sub query.
                if( needANDNext )
                    pqo += " AND ";

                // Access holds when that minimum level is also reached with the access flag set to
                // '1'. One paren stays open and is closed by one of the two isUserOrg branches
                // below.
                pqo += "( ( ( " + subquery  +
                    " ) = ( " + subquery
                    + " AND "  + OrganizationAccess.TableDef.allowLaborResRead.getFullName( dbMetaData) +   " = '"
                    + Character.toString( '1' ) + "') )";

                needANDNext = true;
            }
            // Add the resource orgs that the listed users can access.
            if( orgIdValList != null && orgIdValList.size() > 0 )
            {
                // The org-list match is ORed with the user access test inside the still-open
                // paren.
                if( isUserOrg ) // need to wrap next WHERE IN UMF with an or with the inner user
                {
                    pqo += " OR ";
                    needANDNext = false;
                }

                if( needANDNext )
                    pqo += " AND ";

                String whereclause = pqo +
                    " EXISTS( " +
                        "SELECT * FROM " + qualOrgorg2TblName +
                        " WHERE ( " +
                               PersonTable.orgId.getFullName( dbMetaData)
                               + " = " + OrgOrgTable.orgIdColumn.getFullName( dbMetaData) +
                        " OR " + PersonTable.internalId.getFullName( dbMetaData) + " = " + OrgOrgTable.orgIdColumn.getFullName( dbMetaData) +
                        " ) " +
                        " AND " ;

                // Each list entry is pasted in as SQL text, e.g. two entries give "(p IN (a) OR p
                // IN (b))".
                if( orgIdValList.size() == 1 )
                    whereclause += OrgOrgTable.parentOrgIdColumn.getFullName( dbMetaData) +
                            " IN (" + (String) orgIdValList.get( 0) + ")";
                else
                {
                    whereclause += "(";
                    for( Iterator it = orgIdValList.iterator(); it.hasNext();)
                    {
                        whereclause += OrgOrgTable.parentOrgIdColumn.getFullName( dbMetaData) +
                                " IN (" + (String) it.next() + (it.hasNext() ? ") OR " : ")");
                    }
                    whereclause += ")";
                }

                // Closes the EXISTS.
                pqo = whereclause + ")";

                if( isUserOrg ) // close the wrapped paren
                    pqo += ")";

                // without an upper generation bound only non-inactive resources are returned
                if( generationHi == Long.MAX_VALUE )
                {
                    // Added after the groups close, so it limits the whole result and not only the
                    // org-list match.
                    pqo += " AND (" + PersonTable.nonInactiveRes.getFullName( dbMetaData) + " = '1')";
                }
            } // end user criteria
            else
            {
                if( isUserOrg )
                {
                    // Lets the logged-in user's own published resource through even without org
                    // access.
                    pqo += " OR (" + PersonTable.internalId.getFullName( dbMetaData) + " = "
                        + Client.getLoggedInUser().getInternalId() + " AND "
                        + PersonTable.publishedRes.getFullName( dbMetaData) + " = '1')";

                    pqo += ")";
                } // end if isUserOrg

                final String generationLoStr = Long.toString( generationLo);
                final String generationHiStr = Long.toString( generationHi);

                if( needANDNext )
                    pqo += " AND ";

                // Matches resources changed since generationLo whose Person row or PersonalResData
                // row is active.
                pqo += "(" + buildDateRangeCriteria( generationLo, generationHi, dbMetaData)
                        + " OR " +  "(("
                        + PersonalResDataTable.generationNumCol.getFullName( dbMetaData) + " > " + generationLoStr + ") AND ("
                        + PersonalResDataTable.nonInactiveResCol.getFullName( dbMetaData) + " = '1'))";

                // criteria for inactive resources
                if ( generationHi != Long.MAX_VALUE )
                    pqo += " OR (("
                        + PersonalResDataTable.generationNumCol.getFullName( dbMetaData) + " > " + generationHiStr + ") AND ("
                        + PersonalResDataTable.nonInactiveResCol.getFullName( dbMetaData) + " <> '1'))";

                pqo = pqo + ")";
            }

            // Matches the two parens opened by the generation criteria.
            if( generationLo > - 1)
            {
                // close the generation num criteria
                pqo += "))";
            }
            return pqo;
        }
        catch( ExtException e)
        {
            Verify.reportException( e, "Error in ResourceOrganizer.getLoggedInUserCriteria():");
            return null;
        }
    } // end loggedInUserCriteria

    //Builds the short date range criteria string below.
    private static String buildDateRangeCriteria( long fromDate, long toDate, DBMetaData dbMetaData)
    {
        String strAdh = "(";

        // Save the two dates as a strings since we'll
        // be using them twice.
        final String fromDateStr = Long.toString( fromDate);
        final String toDateStr = Long.toString( toDate);

        // Use lowly strings to build up the string.
        strAdh += "((" + PersonTable.generationNum.getFullName( dbMetaData)
                + " > " + fromDateStr + ") AND ("
                + PersonTable.nonInactiveRes.getFullName( dbMetaData) + " = '1'))";

        if ( toDate != Long.MAX_VALUE )
            strAdh += " OR ((" + PersonTable.generationNum.getFullName( dbMetaData)
                    + " > " + toDateStr + ") AND ("
                    + PersonTable.nonInactiveRes.getFullName( dbMetaData) + " <> '1'))";

        strAdh = strAdh + ")";

        return strAdh;
    } // end buildDateRangeCriteria
}

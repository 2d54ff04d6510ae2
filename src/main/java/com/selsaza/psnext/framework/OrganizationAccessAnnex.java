/*
 * Stores per-organization, per-accessor permission flags tied to a field and field provider, and
 * keeps the denormalized OrganizationAccess table in step with them. Instances carry five flags
 * that default to 'N', and processColumns maps them onto the column definitions in TableDef. The
 * static updateGenericUserAcls compares the accessors now stored for a field against a wanted list
 * and rewrites the annex rows to match. It then deletes, restores and reinserts the matching
 * OrganizationAccess rows, and copies allow flags across through updateAllowFlags. When ACL rows
 * changed, it stamps the affected organizations with a generation number before committing.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableIndex;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;

// Organization ACL entries kept per field and field provider, alongside the OrganizationAccess table
public class OrganizationAccessAnnex extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Column layout of the OrgAccessAnnex table: four ID columns of length 19 and six
	 * one-character flag columns. The ColDef fields are static and reassigned on every constructor
	 * call, so the most recently built TableDef decides what every user of TableDef.orgId and the
	 * other fields sees.
	 */
	public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef {
		private static final long serialVersionUID = 1L;
		public static ColDef orgId;
		public static ColDef accessorId;
		public static ColDef allowLaborResRead;
		public static ColDef allowCollaboration;
		public static ColDef allowDocRead;
		public static ColDef allowIssueRead;
		public static ColDef allowCostRead;
		public static ColDef allowResRequest;
		public static ColDef fieldId;
		public static ColDef fieldProviderId;

		public TableDef(String tablename) {
			super(tablename);
			orgId  = addColumnWithLength("OrgID",  3, 19, 0);
			fieldId = addColumnWithLength("FieldID", 3, 19, 0);
            fieldProviderId = addColumnWithLength("FieldProviderID", 3, 19, 0);
			accessorId = addColumnWithLength("AccessorID", 3, 19, 0);
			allowLaborResRead  = addColumnWithLength("AllowLaborResRead",  1, 1, 0);
			allowCollaboration = addColumnWithLength("AllowCollaboration", 1, 1, 0);
			allowDocRead = addColumnWithLength("AllowDocRead",   1, 1, 0);		
			allowIssueRead = addColumnWithLength("AllowIssueRead", 1, 1, 0);	
			allowCostRead  = addColumnWithLength("AllowCostRead",  1, 1, 0);
			allowResRequest = addColumnWithLength("AllowResRequest", 1, 1, 0);		
		}
		
		public TableDef() {
			// Delegates with the fixed name returned by tableName().
			this(tableName());
		}				
	    public static String tableName() {
	        return "OrgAccessAnnex" ;
	    }
		@Override
		public void makeTableIndexes() {
			// The accessor-then-org index serves the joins in updateAllowFlags and the NOT EXISTS
			// check, and the field-then-provider index serves the filters in
			// updateGenericUserAcls.
			TableIndex ndx = addIndex("OAUOrgNdx", false);
			ndx.addCol(orgId);
			
			ndx = addIndex("OAUAccNdx", false);
			ndx.addCol(accessorId);
			ndx.addCol(orgId);
			
			ndx = addIndex("OAUFieldNdx", false);
			ndx.addCol(fieldId);
			ndx.addCol(fieldProviderId);
		}
	}  
	
	private static Log log = Log.getLog(OrganizationAccessAnnex.class);
	private long orgId;
	private long accessorId;
	private char allowLaborResRead;
	private char allowCostRead;
	private char allowResRequest;
	private char allowDocRead;
	private char allowIssueRead;

	private long fieldId;
	private long fieldProviderId;

	/**
	 * Both constructors start all five flags at 'N'; the IDs stay 0 here until processColumns or a
	 * caller fills them.
	 */
	public OrganizationAccessAnnex () {
		allowLaborResRead = 'N';
		allowCostRead = 'N'; 
		allowResRequest = 'N'; 
		allowDocRead = 'N'; 
		allowIssueRead = 'N'; 
	}
	public OrganizationAccessAnnex(long OrgID, long AccessorID, long FieldID, long FieldProviderID) {
		this.orgId = OrgID;
		this.accessorId = AccessorID;
		this.fieldId = FieldID;
		this.fieldProviderId = FieldProviderID;
		allowLaborResRead = 'N';
		allowCostRead = 'N'; 
		allowResRequest = 'N'; 
		allowDocRead = 'N'; 
		allowIssueRead = 'N'; 
	}
	
	public long getFieldId() { return fieldId; }
	public long getFieldProviderId() { return fieldProviderId; }
	public long getAccessorId() { return accessorId; }
	/**
	 * Maps a permission code to one flag: 0 labor/resource read, 1 cost read, 3 resource request,
	 * 4 document read, 5 issue read. Any other code, 2 included, reaches Verify.check(false, ...)
	 * and none of the flags change.
	 */
	public void setPermission(int permission, char value) {
		if (permission == 0) allowLaborResRead = value; else
			if (permission == 1) allowCostRead = value;  else
				if (permission == 3) allowResRequest = value; else
					if (permission == 4) allowDocRead = value; else
						if (permission == 5) allowIssueRead = value; else
							Verify.check(false,"UNKNOWN PERMISSION TYPE");
	}
	
	@Override
	public void processColumns(ProcessColControl ctl) throws DBInterfaceException {
		orgId     = processColumn(ctl, TableDef.orgId, orgId, false);
		accessorId = processColumn(ctl, TableDef.accessorId, accessorId, false);
		allowLaborResRead = processColumn(ctl, TableDef.allowLaborResRead, allowLaborResRead, false);
		allowDocRead = processColumn(ctl, TableDef.allowDocRead, allowDocRead, false);
		allowIssueRead = processColumn(ctl, TableDef.allowIssueRead, allowIssueRead, false);
		allowCostRead = processColumn(ctl, TableDef.allowCostRead, allowCostRead, false);
		allowResRequest = processColumn(ctl, TableDef.allowResRequest, allowResRequest, false);
		fieldId = processColumn(ctl, TableDef.fieldId, fieldId, false);
        fieldProviderId = processColumn(ctl, TableDef.fieldProviderId, fieldProviderId, false);
	}
	
	    // Updates the annex entries and the de-normalized organization ACLs
		public static long updateGenericUserAcls(Database db, long providerID, long fieldID, long[] etxACLArray, 
				long generationNumber, DBReqHeader req, SessionData ss) throws DBInterfaceException {
			// Only provider 0 goes through the reconciliation. Provider 7 returns the generation
			// number unchanged, and any other nonzero provider throws. Past this check providerID
			// is always 0, so every FieldProviderID filter below matches 0.
			if (providerID != 0) {
				if (providerID == 7) {
					return generationNumber;
				} else {
					throw new DBInterfaceException(null,"Organization ACLs cannot accept external updates for categories other than GLOBAL");
				}
			}
			// Every failure in the block, checked or not, is rethrown as a DBInterfaceException by
			// the catch below, and the commit at the end is reached only when every statement
			// succeeded.
			try {
				// ok first see what we have
				DBMetaData md = db.getMetaData();
				String orgACLTblName = TableDef.getQualifiedTableName(md, OrganizationAccess.TableDef.tableName());
				String orgAnnexACLTblName = TableDef.getQualifiedTableName(md, OrganizationAccessAnnex.TableDef.tableName());


				// Lists the distinct accessors that hold annex rows for this field. An accessor of
				// -1 marks rows that are kept for the field while no real accessor is assigned.
				StringBuffer stmt = new StringBuffer("SELECT DISTINCT ");
				stmt.append(OrganizationAccessAnnex.TableDef.accessorId.getFullName(md));
				stmt.append(" FROM ");
				stmt.append(orgAnnexACLTblName);
				stmt.append(" WHERE ");
				stmt.append(OrganizationAccessAnnex.TableDef.fieldId.getFullName(md));
				stmt.append(" = ");
				stmt.append(fieldID);
				stmt.append(" AND ");
				stmt.append(OrganizationAccessAnnex.TableDef.fieldProviderId.getFullName(md));
				stmt.append(" = ");
				stmt.append(providerID);
				
				// When the query yields null, the whole reconciliation is skipped and the method
				// only commits and returns the incoming generation number.
				ScalarArrayList currAccessorIDs = PersistentObject.executeQuery(db,stmt.toString());
				
				if (currAccessorIDs != null) {
					// we already have an entry - ok, what do we need to do/
					ScalarArrayList newAccessorIDs;
					// Builds the wanted accessor set and drops -1 entries; a null array means no
					// accessors are wanted. Example: {5, -1, 9} gives [5, 9].
					if (etxACLArray != null) {
						
						newAccessorIDs = new ScalarArrayList(etxACLArray.length);
						for (int i=0;i< etxACLArray.length;i++) {
							if (etxACLArray[i] != -1)
								newAccessorIDs.addLong(etxACLArray[i]);
						}
					} else {
						newAccessorIDs = new ScalarArrayList();
					}
						
					
					// The field already sits on the -1 placeholder alone and no accessors are
					// wanted, so nothing has to change.
					if (newAccessorIDs.size() == 0 && currAccessorIDs.size() == 1 && currAccessorIDs.firstLong()==-1) {
						return generationNumber;
					}
						
					// -2 means no accessor is shared by both lists yet. The loop runs backward so
					// removing index i never shifts entries it still has to visit. The first
					// shared accessor it meets becomes the template whose annex rows are copied
					// for each added accessor. Example: current [3, 5] and wanted [5, 9] give a
					// template of 5, current [3] and wanted [9].
					long newAccessorsToUse = -2;
					for (int i=currAccessorIDs.size()-1;i>=0;i--) {
						int idx =  newAccessorIDs.indexOf(currAccessorIDs.get(i));
						if (idx != -1) {
							// found it - we can use this for the new ACL containing the rows in the Annex
							if (newAccessorsToUse == -2) {
								newAccessorsToUse = currAccessorIDs.getLong(i);
							}
							currAccessorIDs.remove(i);
							newAccessorIDs.remove(idx);
						}
					}
					// what has to be cleaned up at the end? - this is the set of all entries that need to be removed from the orgACL.
					// if we assign a new one, also the old one if it was overwritten
					if (newAccessorIDs.size() + currAccessorIDs.size() == 0) {
						// we have no work to do and can just return.
						return generationNumber;
					}
					
					// set of all accessor IDs to clean up in the de-normalized ACL
					ScalarArrayList allAffectedAccessorIDs = new ScalarArrayList(); 
					// These are the accessors whose denormalized rows are rebuilt. Dropped
					// accessors are added only when the first of them is not the -1 placeholder,
					// so -1 never reaches the OrganizationAccess statements through that list.
					allAffectedAccessorIDs.addAll(newAccessorIDs); 
					if (currAccessorIDs.size() > 0 && currAccessorIDs.firstLong() != -1)
						allAffectedAccessorIDs.addAll(currAccessorIDs);
					

					
					// With no shared accessor there is no template yet, so the rows of one old
					// accessor are relabeled to one wanted accessor, or to -1 when none is wanted.
					// The field's per-organization rows and flags survive this way and serve as
					// the template for the inserts below. Example: current [3] and wanted [9] turn
					// the rows of accessor 3 into rows of accessor 9.
					if (newAccessorsToUse == -2) {
						// all our accessors are new, so just pick one - or -1, to sneak it in
						// pick one of the old accessor IDs
						long oldAccessID = currAccessorIDs.pickLong();
						if(!newAccessorIDs.isEmpty()) {
							newAccessorsToUse = newAccessorIDs.pickLong();
						} else {
							newAccessorsToUse = -1;
						}
						stmt = new StringBuffer("UPDATE ");
						stmt.append(orgAnnexACLTblName);
						stmt.append(" SET ");
						stmt.append(OrganizationAccessAnnex.TableDef.accessorId.getName(md));
						stmt.append(" = ");
						stmt.append(newAccessorsToUse);
						stmt.append(" WHERE ");
						stmt.append(OrganizationAccessAnnex.TableDef.fieldId.getFullName(md));
						stmt.append(" = ");
						stmt.append(fieldID);
						stmt.append(" AND ");
						stmt.append(OrganizationAccessAnnex.TableDef.fieldProviderId.getFullName(md));
						stmt.append(" = ");
						stmt.append(providerID);
						stmt.append(" AND ");
						stmt.append(OrganizationAccessAnnex.TableDef.accessorId.getName(md));
						stmt.append(" = ");
						stmt.append(oldAccessID);
						
						PersistentObject.executeStatement(db, stmt.toString());								
						
					}
					
					// Removes the annex rows, for this field only, of every accessor that is no
					// longer wanted.
					if (!currAccessorIDs.isEmpty()) {
						// clean up any left over accessor IDs
						stmt = new StringBuffer("DELETE FROM ");
						stmt.append(orgAnnexACLTblName);
						stmt.append(" WHERE ");
						stmt.append(OrganizationAccessAnnex.TableDef.fieldId.getFullName(md));
						stmt.append(" = ");
						stmt.append(fieldID);
						stmt.append(" AND ");
						stmt.append(OrganizationAccessAnnex.TableDef.fieldProviderId.getFullName(md));
						stmt.append(" = ");
						stmt.append(providerID);
						stmt.append(" AND ");
						stmt.append(OrganizationAccessAnnex.TableDef.accessorId.getName(md));
						stmt.append(" IN (");
						for (int i=0;i < currAccessorIDs.size();i++) {
							if (i!=0)
									stmt.append(",");
							stmt.append(currAccessorIDs.getLong(i));
						}
						stmt.append(")");
						PersistentObject.executeStatement(db, stmt.toString());								
						
					}

					// now, we have a starting point. add all the annex entries in the new ACAL.
					for (int i=0;i < newAccessorIDs.size();i++) {
						stmt = new StringBuffer("INSERT INTO ");
						stmt.append(orgAnnexACLTblName);
						stmt.append(" ( ");
						
						stmt.append(OrganizationAccessAnnex.TableDef.fieldId.getName(md));
						stmt.append(", ");
						stmt.append(OrganizationAccessAnnex.TableDef.fieldProviderId.getName(md));
						stmt.append(", ");						
						stmt.append(OrganizationAccessAnnex.TableDef.orgId.getName(md));
						stmt.append(", ");
						stmt.append(OrganizationAccessAnnex.TableDef.accessorId.getName(md));
						stmt.append(", ");
						stmt.append(TableDef.allowLaborResRead.getName(md));
						stmt.append(", ");
						stmt.append(TableDef.allowCostRead.getName(md));
						stmt.append(", ");
						stmt.append(TableDef.allowDocRead.getName(md));
						stmt.append(", ");
						stmt.append(TableDef.allowIssueRead.getName(md));
						stmt.append(", ");
						stmt.append(TableDef.allowResRequest.getName(md));
						stmt.append(") SELECT ");
						stmt.append(OrganizationAccessAnnex.TableDef.fieldId.getName(md));
						stmt.append(", ");
						stmt.append(OrganizationAccessAnnex.TableDef.fieldProviderId.getName(md));
						stmt.append(", ");						
						stmt.append(OrganizationAccessAnnex.TableDef.orgId.getName(md));
						stmt.append(", ");
						stmt.append(newAccessorIDs.getLong(i));
						stmt.append(", ");
						stmt.append(TableDef.allowLaborResRead.getName(md));
						stmt.append(", ");
						stmt.append(TableDef.allowCostRead.getName(md));
						stmt.append(", ");
						stmt.append(TableDef.allowDocRead.getName(md));
						stmt.append(", ");
						stmt.append(TableDef.allowIssueRead.getName(md));
						stmt.append(", ");
						stmt.append(TableDef.allowResRequest.getName(md));
						stmt.append(" FROM ");
						stmt.append(orgAnnexACLTblName);
						stmt.append(" WHERE (");
						
						stmt.append(OrganizationAccessAnnex.TableDef.accessorId.getFullName(md));
						stmt.append(" = ");
						stmt.append(newAccessorsToUse);
						stmt.append(" AND ");
						stmt.append(OrganizationAccessAnnex.TableDef.fieldId.getFullName(md));
						stmt.append(" = ");
						stmt.append(fieldID);
						stmt.append(" AND ");
						stmt.append(OrganizationAccessAnnex.TableDef.fieldProviderId.getFullName(md));
						stmt.append(" = ");
						stmt.append(providerID);
						stmt.append(")");
						PersistentObject.executeStatement(db, stmt.toString());								

						
					}
						
					// have done all the annex row stuff - now on to the de-normalized version - ok, first remove rows from Org ACL in this entry
					stmt = new StringBuffer("DELETE FROM ");
					// Removes every 'T' entry of the affected accessors, across all organizations
					// and fields; the statements below rebuild them from the annex.
					stmt.append(orgACLTblName);
					stmt.append(" WHERE ("); 

					stmt.append(OrganizationAccess.TableDef.accessorId.getFullName(md));
					stmt.append(" IN (");
					for (int i=0;i< allAffectedAccessorIDs.size();i++) {
						if (i!=0)
							stmt.append(",");
						stmt.append(allAffectedAccessorIDs.getLong(i));
					}
					stmt.append(")");
					stmt.append(") AND ");
					stmt.append(OrganizationAccess.TableDef.entryType.getName(md)).append(
							" = '").append('T').append("'");
					int nRows = PersistentObject.executeStatement(db, stmt.toString());
					
					
					// Resets the four flags of the affected accessors' 'P' entries from their Bak
					// columns, so flags earlier raised from annex rows are dropped before they are
					// recomputed. The resource-request flag has no Bak column here and is left as
					// it is.
					stmt = new StringBuffer("UPDATE ");
					stmt.append(orgACLTblName);
					stmt.append(" SET ");
					stmt.append(OrganizationAccess.TableDef.allowDocRead.getName(md));
					stmt.append(" = ");
					stmt.append(OrganizationAccess.TableDef.allowDocReadBak.getName(md));
					stmt.append(", ");
					stmt.append(OrganizationAccess.TableDef.allowIssueRead.getName(md));
					stmt.append(" = ");
					stmt.append(OrganizationAccess.TableDef.allowIssueReadBak.getName(md));
					stmt.append(", ");
					stmt.append(OrganizationAccess.TableDef.allowCostRead.getName(md));
					stmt.append(" = ");
					stmt.append(OrganizationAccess.TableDef.allowCostBak.getName(md));
					stmt.append(", ");
					stmt.append(OrganizationAccess.TableDef.allowLaborResRead.getName(md));
					stmt.append(" = ");
					stmt.append(OrganizationAccess.TableDef.allowLaborResBak.getName(md));
					stmt.append(" WHERE (");
					stmt.append(OrganizationAccess.TableDef.accessorId.getName(md));
					stmt.append(" IN (");
					for (int i=0;i< allAffectedAccessorIDs.size();i++) {
						if (i!=0)
							stmt.append(",");
						stmt.append(allAffectedAccessorIDs.getLong(i));
					}
					stmt.append(")"); 
					
					stmt.append(" AND ").append(OrganizationAccess.TableDef.entryType.getName(md)).append(
						" = '").append('P').append("')");
					
					nRows += PersistentObject.executeStatement(db, stmt.toString());					
																
					// Adds one 'T' entry, with all four listed flags 'N', for each distinct org
					// and accessor pair in the annex among the affected accessors, unless
					// OrganizationAccess already holds a row for that pair, such as a 'P' entry.
					// The pair column joins both IDs with a dash, so org 12 and accessor 40 give
					// "12-40". The number of rows inserted is not added to nRows.
					stmt = new StringBuffer("INSERT INTO ");
					stmt.append(orgACLTblName);
					stmt.append(" ( ");
					stmt.append(OrganizationAccess.TableDef.allowDocRead.getName(md));
					stmt.append(", ");
					stmt.append(OrganizationAccess.TableDef.allowIssueRead.getName(md));
					stmt.append(", ");
					stmt.append(OrganizationAccess.TableDef.allowCostRead.getName(md));
					stmt.append(", ");
					stmt.append(OrganizationAccess.TableDef.allowLaborResRead.getName(md));
					stmt.append(", ");
					stmt.append(OrganizationAccess.TableDef.entryType.getName(md));
					stmt.append(", ");
					stmt.append(OrganizationAccess.TableDef.orgId.getName(md));
					stmt.append(", ");
					stmt.append(OrganizationAccess.TableDef.accessorId.getName(md));
					stmt.append(", ");
					stmt.append(OrganizationAccess.TableDef.orgAccessPair.getName(md));
					stmt.append(") SELECT DISTINCT ");
					stmt.append("'").append('N').append("',");
					stmt.append("'").append('N').append("',");
					stmt.append("'").append('N').append("',");
					stmt.append("'").append('N').append("',");
					stmt.append("'").append('T').append("', ");
					stmt.append(OrganizationAccessAnnex.TableDef.orgId.getFullName(md));
					stmt.append(", ");					
					stmt.append(OrganizationAccessAnnex.TableDef.accessorId.getFullName(md));
					stmt.append(", ");	
					stmt.append("CAST(");
					stmt.append(OrganizationAccessAnnex.TableDef.orgId.getFullName(md));
					stmt.append(" AS CHAR)+'-'+CAST(");
					stmt.append(OrganizationAccessAnnex.TableDef.accessorId.getFullName(md));
					stmt.append(" AS CHAR) ");
					
					stmt.append(" FROM ");
					stmt.append(orgAnnexACLTblName);					
					stmt.append(" WHERE (");
					stmt.append(OrganizationAccessAnnex.TableDef.accessorId.getFullName(md));
					stmt.append(" IN (");
					for (int i=0;i< allAffectedAccessorIDs.size();i++) {
						if (i!=0)
							stmt.append(",");
						stmt.append(allAffectedAccessorIDs.getLong(i));
					}
					stmt.append(")");
					stmt.append(" AND NOT EXISTS ( SELECT * FROM ");
					stmt.append(orgACLTblName);
					stmt.append(" WHERE ");
					stmt.append(OrganizationAccessAnnex.TableDef.accessorId.getFullName(md));
					stmt.append(" = ");
					stmt.append(OrganizationAccess.TableDef.accessorId.getFullName(md));
					stmt.append(" AND ");
					stmt.append(OrganizationAccessAnnex.TableDef.orgId.getFullName(md));
					stmt.append(" = ");
					stmt.append(OrganizationAccess.TableDef.orgId.getFullName(md));
					stmt.append(")");
					stmt.append(")");
					
					PersistentObject.executeStatement(db, stmt.toString());
					// now, copy the allow flags from the annex entries into the de-normalized ACL


					nRows += updateAllowFlags(db, '1',	OrganizationAccess.TableDef.allowDocRead,		TableDef.allowDocRead);
					nRows += updateAllowFlags(db, '1',	OrganizationAccess.TableDef.allowIssueRead,		TableDef.allowIssueRead);
					nRows += updateAllowFlags(db, '0',	OrganizationAccess.TableDef.allowIssueRead,		TableDef.allowIssueRead);
					nRows += updateAllowFlags(db, '1',	OrganizationAccess.TableDef.allowLaborResRead,	TableDef.allowLaborResRead);
					nRows += updateAllowFlags(db, '0',	OrganizationAccess.TableDef.allowLaborResRead,	TableDef.allowLaborResRead);
					nRows += updateAllowFlags(db, '1',	OrganizationAccess.TableDef.allowCostRead,		TableDef.allowCostRead);
					nRows += updateAllowFlags(db, '0',	OrganizationAccess.TableDef.allowCostRead,		TableDef.allowCostRead);
					nRows += updateAllowFlags(db, '1',	OrganizationAccess.TableDef.allowResReqRead,	TableDef.allowResRequest);
					nRows += updateAllowFlags(db, '0',	OrganizationAccess.TableDef.allowResReqRead,	TableDef.allowResRequest);
					
					// nRows counts the deleted, restored and flag-updated rows. A generation
					// number of -1 means none was given, so one is allocated now. Every
					// organization that has annex rows for this field then gets that number.
					if (nRows > 0) {						
						if (generationNumber == -1) {
							generationNumber = GenerationNumberProcessor.allocateGenerationNumber(req, ss, 2000L);
						}
						// bump the generation number of the affected organizations
						stmt = new StringBuffer("UPDATE ");
						stmt.append(TableDef.getQualifiedTableName(md, OrganizationTable.tableName()));
						stmt.append(" SET ");
						stmt.append(OrganizationTable.generationNum.getName(md));
						stmt.append(" = ");
						stmt.append(generationNumber);
						stmt.append(" WHERE ");
						stmt.append(OrganizationTable.internalId.getFullName(md));
						stmt.append(" IN (SELECT ");
						stmt.append(OrganizationAccessAnnex.TableDef.orgId.getFullName(md));
						stmt.append(" FROM ");
						stmt.append(orgAnnexACLTblName);
						stmt.append(" WHERE ");
						stmt.append(OrganizationAccessAnnex.TableDef.fieldId.getFullName(md));
						stmt.append(" = ");
						stmt.append(fieldID);
						stmt.append(" AND ");
						stmt.append(OrganizationAccessAnnex.TableDef.fieldProviderId.getFullName(md));
						stmt.append(" = ");
						stmt.append(providerID);
						
						stmt.append(" )");
						PersistentObject.executeStatement(db, stmt.toString());
					}
				}
				// Both the null-query path and the full reconciliation end here, so every
				// statement above is committed together.
				db.getConnection().commit();

				return generationNumber;
			} catch (Throwable e) {
				// The incoming generation number is not returned on failure; the caller sees only
				// the wrapped exception.
				throw DBInterfaceException.wrap(e,null,"Error Occurred while updating Generic User ACLs.");
			}
			
		}
			/**
			 * Updates the OrganizationAccess table through a join with every annex row, of any
			 * field, on accessor and org. It sets destCol to value only where destCol is still 'N'
			 * and the annex srcCol equals value, and it returns the number of rows changed.
			 * Example: an annex row (org 12, accessor 40, AllowCostRead '1') turns an ACL
			 * AllowCostRead of 'N' into '1'. The later '0' pass leaves that row alone because it
			 * is no longer 'N'.
			 */
			private static int updateAllowFlags(Database db, char value, ColDef destCol, ColDef srcCol) throws DBInterfaceException, ExtException {
				DBMetaData md = db.getMetaData();
				String orgACLTblName = TableDef.getQualifiedTableName(md, OrganizationAccess.TableDef.tableName());
				String orgAnnexACLTblName =  TableDef.getQualifiedTableName(md, OrganizationAccessAnnex.TableDef.tableName());
				StringBuffer stmt;
				stmt = new StringBuffer("UPDATE ");
				stmt.append(orgACLTblName);
				stmt.append(" SET ");
				stmt.append(destCol.getName(md));
				stmt.append(" = '");
				stmt.append(value);
				stmt.append("' FROM ");
				stmt.append(orgAnnexACLTblName);
				stmt.append(" WHERE ");
				stmt.append(OrganizationAccessAnnex.TableDef.accessorId.getFullName(md));
				stmt.append(" = ");
				stmt.append(OrganizationAccess.TableDef.accessorId.getFullName(md));
				stmt.append(" AND ");
				stmt.append(OrganizationAccessAnnex.TableDef.orgId.getFullName(md));
				stmt.append(" = ");
				stmt.append(OrganizationAccess.TableDef.orgId.getFullName(md));
				stmt.append(" AND ");
				stmt.append(destCol.getFullName(md));
				stmt.append(" = '");
				stmt.append('N');
				stmt.append("' AND ");
				stmt.append(srcCol.getFullName(md));
				stmt.append(" = '").append(value).append("' ");

				int nRows = PersistentObject.executeStatement(db, stmt.toString());
				return nRows;
			}
	/**
	 * Counts every OrganizationAccess row through getCount with no filter. If there are any, it
	 * copies AllowCollaboration into AllowDocRead and AllowIssueRead on every annex row, since the
	 * UPDATE has no WHERE clause. The debug message reports the OrganizationAccess count rather
	 * than the number of annex rows updated. Any failure is wrapped in an ExtException that names
	 * convertFor50.
	 */
	public static void convertAllowCollaborationColumns(ObjectOutputStream out, Database db, SessionData ss) throws ExtException  {
		ResultSet rs = null;
		try {
			DBMetaData md = db.getMetaData();
			OrganizationAccess orgACLObject = new OrganizationAccess();
			ColDef allowCollaborationColumn = TableDef.allowCollaboration;

			// Verify that Organization ACLs were created.
			int count = PersistentObject.getCount(db, orgACLObject,null);
			StringBuffer stmt;
			// Convert the allow collaboration entries into the document and issue columns
			if (count > 0) {
				new StringBuffer();
				stmt = new StringBuffer("UPDATE ");
				stmt.append(TableDef.getQualifiedTableName(md, TableDef.tableName()));
				stmt.append(" SET ");
				stmt.append(TableDef.allowDocRead.getName(md));
				stmt.append(" = ");
				stmt.append(allowCollaborationColumn.getName(md));
				stmt.append(", ");
				stmt.append(TableDef.allowIssueRead.getName(md));
				stmt.append(" = ");
				stmt.append(allowCollaborationColumn.getName(md));
				PersistentObject.executeStatement(db, stmt.toString());
				log.debug("Converted " + count + " Old AllowCollaboration Columns. ");
			}
		} catch (Throwable e) {
			throw ExtException.wrap(e,"Failed during " + "OrganizationAccessAnnex.convertFor50");
		} finally {
			PersistentObject.close(rs);
		}
	}

}

/*
 * Runs an organization restructuring in two phases over one database: initialization copies the
 * current organization tree into a separate reorganization tree, and the reorganize step writes
 * the edited reorganization tree back as the organization tree. The client-side request methods
 * get a generation number, stream the request header and that number to a servlet, and read the
 * reply; the server-side methods read the same two values in the same order. Each server phase
 * turns login off, does its work in one transaction that is committed on success or rolled back on
 * failure, then turns login back on before closing the connection. Reorganize also rewrites the
 * org and ACL mapping tables, forum ownership and project access, relinks people, cost items and
 * cost categories, and returns a text that lists every item it could not place. A separate request
 * maps one hierarchical category onto its parent, redirecting its mappings, forum posts, project
 * access and task references.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.UsedInTask;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

public class ReOrganizationProcessor 
{
	/**
	 * Supplies the localized texts used for the unresolved-item report, the mapping-mismatch log
	 * message and the names of the new top reorganization node.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("framework.ReOrganizationProcessor");
	
	/**
	 * Asks the server to apply the reorganization and reports the items that could not be resolved.
	 */
	public static void requestReorganize(SessionData sData, DBReqHeader headerIn) throws Exception 
	{
		try
		{
			// The generation number is requested and released at once; here it is only sent to the
			// server, which reads it as newGroupId and stamps it on every record it rewrites.
			long newGenNum = GenerationNumberProcessor.requestNewGenerationNumber(sData, headerIn, 0);
			GenerationNumberProcessor.releaseGenerationNumberProcessorNow(sData, headerIn, newGenNum);

			// The servlet name picks the server handler; the header must be written before the
			// long because the server reads them in that order.
			ServletConnection servletConnection =  new ServletConnection(sData, "reorganize");
			ObjectOutputStream os= servletConnection.getRequestStream();
			os.writeObject(headerIn);
			os.writeLong(newGenNum);

			// Need to close the request stream to flush it
			servletConnection.closeRequest();

			// Process response
			servletConnection.getResponseReader();
			ObjectInputStream ois = servletConnection.getResponseStream();
			// An empty string means every person, cost item and cost category was placed;
			// otherwise it holds one formatted message per unresolved item, joined together.
			String unresolved = (String)ois.readObject();
			servletConnection.closeResponse();
			if(unresolved.length() > 0)
				ErrorProcessing.reportMessage(messages.getString("The_following_items_could") + unresolved + messages.getString("_n_nPlease_correct_these_items"));

		}
		catch (Throwable e)
		{
			// Throwable is caught so that errors as well as exceptions reach the caller wrapped
			// with this context.
			throw ExtException.wrap(e, "Failed while reorganizing");
		}
    }


	/**
	 * Asks the server to initialize the reorganization tree.
	 */
	public static void requestInitReorganize(SessionData sData, DBReqHeader headerIn) throws Exception 
	{
		try
		{
			long newGenNum = GenerationNumberProcessor.requestNewGenerationNumber(sData, headerIn, 0);
			GenerationNumberProcessor.releaseGenerationNumberProcessorNow(sData, headerIn, newGenNum);

			// Same request protocol as requestReorganize, but no reply object is read; only the
			// response is opened and closed.
			ServletConnection servletConnection =  new ServletConnection(sData, "initReorganization");
			ObjectOutputStream os= servletConnection.getRequestStream();
			os.writeObject(headerIn);
			os.writeLong(newGenNum);

			// Need to close the request stream to flush it
			servletConnection.closeRequest();
			
			// Process response
			servletConnection.getResponseReader();
			servletConnection.closeResponse();
		}
		catch (Throwable e)
		{
			throw ExtException.wrap(e, "Failed while initializing reorganization");
		}
    }

	private static Log log = Log.getLoggerFor(ReOrganizationProcessor.class); 

	/**
	 * Server side of the initialization: resets people, cost items and cost categories
	 * and copies the organization tree into the reorganization tree.
	 */
    public static void initializeReorganization(ObjectInputStream dataInput, ObjectOutputStream dataOutput, SessionData sData) throws Exception 
	{
    	log.debug("Starting to initialize reorganization.");
		boolean success = true;
		// Defaults to true so the finally block has a value to restore even if reading the
		// connection's setting fails.
		boolean origAutoCommit = true;

		Database db = null;
		ResultSet rs=null;
		LoginEnabled loginEnabled = null;
		try		
		{
			DBReqHeader headerIn = (DBReqHeader)dataInput.readObject();
			db = new Database(headerIn.getConnParam(), headerIn.getMetaData(), headerIn.getTimeout());
			origAutoCommit = db.getConnection().getAutoCommit();
			// Autocommit is on while login is disabled, so the login flag is written at once,
			// outside the transaction that starts below.
			db.getConnection().setAutoCommit(true);
			loginEnabled = LoginEnabled.loadLoginEnabled(db);
			if (loginEnabled != null)
			{
				loginEnabled.setLoginEnabled(false);
				loginEnabled.setDBstate(3);
				loginEnabled.update(db, sData, null, false);
			}
			// From here on every change belongs to one transaction that the finally block commits
			// or rolls back as a whole.
			db.getConnection().setAutoCommit(false);
			
			// The generation number from the client; it becomes the group id of every person, cost
			// item, category and organization touched below.
			long newGroupId = dataInput.readLong();
			
		///////////////////////
		// People

			log.debug("initialize reorganization: processing People");

			// People are loaded into a list and the result set is closed before any update, so
			// reading and writing never overlap on the same cursor.
			LinkedNodeList personList = new LinkedNodeList();
			Person person;

				person = new Person();
				rs = person.select(db, null, null);
				while(rs.next())
				{
					person = new Person();
					person.loadFromResultSet(rs, db.getMetaData(), null);
					// -100 clears the person's reorganization link; reorganize later treats a
					// value of 0 or more as an assignment made in the reorganization tree.
					person.setReOrganizationId(-100L);
					personList.addLast(person);
				}
				PersistentObject.close(rs);
	
				ExtIterator peopleI = personList.extIterator();
				peopleI.reset();
				while(peopleI.hasNext())
				{
					person = (Person)peopleI.next();
					person.setGroupId(newGroupId);
					person.update(db, sData, null, null, false);
				}

									
		///////////////////////
		// Cost Items

			log.debug("initialize reorganization: processing Cost Items");
			
			LinkedNodeList costList = new LinkedNodeList();
			Cost cost;

				// Cost items are stored as serialized objects, so they are read with a blob select
				// and rebuilt whole rather than column by column.
				rs = PersistentObject.blobSelect(db, null, CostTable.tableDef);
				while(rs.next())
				{
					cost = (Cost)PersistentObject.loadFromBlobResultSet(rs, CostTable.tableDef, db.getMetaData());
					cost.setReOrganizationId(-100L);
					costList.addLast(cost);
				}
				PersistentObject.close(rs);
				
				ExtIterator costIter = costList.extIterator();
				costIter.reset();
				while(costIter.hasNext())
				{
					cost = (Cost)costIter.next();
					cost.setGroupId(newGroupId);
					cost.update(db, sData, null,false);
				}
				
							
		///////////////////////
		// Cost Categories

			log.debug("initialize reorganization: processing Cost Categories");
			
			LinkedNodeList costCatList = new LinkedNodeList();
			CostCategory ccat;

				ccat = new CostCategory();
				rs = ccat.select(db, null, null);
				while(rs.next())
				{
					ccat = new CostCategory();
					ccat.loadFromResultSet(rs, db.getMetaData(), null);
					// Cost categories keep their reorganization link in the mapped reorg id, which
					// is reset to the same -100 marker.
					ccat.setMappedReOrgId(-100L);
					costCatList.addLast(ccat);
				}
				PersistentObject.close(rs);

				ExtIterator costCatI = costCatList.extIterator();
				costCatI.reset();
				while(costCatI.hasNext())
				{
					ccat = (CostCategory)costCatI.next();
					ccat.update(db, sData, null, false);
				}
		
										
		///////////////////////
		// Move Org Tree To ReOrg Tree
				
			log.debug("initialize reorganization: moving org tree to reorg tree");
			
			LinkedNodeList orgList = new LinkedNodeList();
			Organization org;
			ReOrganization reOrg;
			
				// Every organization except the row with id -99999 is copied; that row never gets
				// a reorganization copy.
				rs = PersistentObject.blobSelect(db, "WHERE "+OrganizationTable.internalId.getFullName(headerIn.getMetaData())+" <> "+-99999L, OrganizationTable.orgObj);
				HashMap ids2ids = new HashMap();		
				LinkedNodeList reOrgList = new LinkedNodeList();		
				while(rs.next())
				{
					long newId;
					org = (Organization)PersistentObject.loadFromBlobResultSet(rs, OrganizationTable.orgObj, db.getMetaData());
					org.setReOrgId(-100L);
					org.setInternalLock(0);
					orgList.addLast(org);
					 reOrg = new ReOrganization();
					// Each copy gets a fresh id; ids2ids records old org id to new copy id so
					// parent links can be translated once every id is known.
					newId = NewIDProcessor.getNewIdWithDb(headerIn, sData, 1, "generic");
					ids2ids.put(new Long(org.getInternalId()), new Long(newId));
					reOrg.copyFieldsFrom(org);
					reOrg.setInternalId(newId);
					// The org now points at its copy, and its copy lists the org; reorganize
					// checks this two-way link and drops any org id whose link does not match.
					org.setReOrgId(newId);
					reOrg.addOrgId(org.getInternalIdKey());
					// The parent is still an organization id at this point; the second pass
					// translates it to the parent's copy id.
					reOrg.setParentId(org.getParentId());
					reOrgList.addLast(reOrg);				
				}
				PersistentObject.close(rs);

				reOrg = new ReOrganization();
				// The whole reorganization table is emptied only after all organizations were
				// read, so a failed read leaves it untouched.
				reOrg.deleteRecordsFromMyTable(db, sData, null);

				ExtIterator i = orgList.extIterator();
				i.reset();
				while(i.hasNext())
				{
					org = (Organization)i.next();
					org.setGroupId(newGroupId);
					// Each organization is saved with its new link to its copy and the new group
					// id.
					org.update(db, sData, null, false);
				}
					
				Sandbox.markModified(db, sData, "Org");

				i = reOrgList.extIterator();
				i.reset();
				while(i.hasNext())
				{
					reOrg = (ReOrganization)i.next();
					reOrg.setGroupId(newGroupId);
					// Only the top node, with parent -1, gets its revision set; any other node's
					// parent is translated, e.g. org 12 under org 7, where 7's copy got id 501,
					// becomes a copy under 501, and a parent absent from ids2ids (such as the
					// excluded -99999 row) becomes -10.
					if(reOrg.getParentId() != -1L)
					{
						Long lValue = (Long)ids2ids.get(new Long(reOrg.getParentId()));
						long value = -10L;
						if(lValue != null)
							value = lValue.longValue();
						reOrg.setParentId(value);
					}
					else
					{
						reOrg.setRevision(newGroupId);
					}
					reOrg.insert(db, sData, null);
				}

				Sandbox.markModified(db, sData, "ReOrg");
			

			log.debug("initialize reorganization: success");
		}
		catch (Throwable e)
		{
			success = false;
			// success is cleared before rethrowing so the finally block rolls back instead of
			// committing.
			throw ExtException.wrap(e, "Failed while reorganizing (ReOrganizationProcessor.doReOrganizeReq()).");
		}
		finally
		{
			PersistentObject.close(rs);
			if(db != null)
			{
				try
				{
					// Commit or rollback happens first, then autocommit is switched on so that
					// re-enabling login is written whatever the outcome.
					if(success)
						db.getConnection().commit();
					else
						db.getConnection().rollback();
					db.getConnection().setAutoCommit(true);
					if (loginEnabled != null)
					{
						loginEnabled.setLoginEnabled(true);
						loginEnabled.setDBstate(3);
						loginEnabled.update(db, sData, null, false);
					}
					db.getConnection().setAutoCommit(origAutoCommit);
				}
				finally
				{
					// The inner finally closes the connection even when commit, rollback or the
					// login update throws.
					db.getConnection().close();
				}
			}
		}

		// The reply is only reached when no exception was thrown; a failure to send it is reported
		// but not rethrown, because the database work is already committed.
		try
		{
			dataOutput.writeObject("basicSuccess");			
			dataOutput.flush();
		}
		catch (Throwable e)
		{
			ErrorProcessing.reportWithContext(e, "Error when sending response to client in ReOrganizationProcessor.doInitReorganizationReq():");
		}
	}

	
	/**
	 * Updates the personal resource data row of the given person.
	 */
	private static void updatePersonalResData(Database database, long persId, 
												long newReOrgId) throws ExtException
	{
		// Builds UPDATE table SET generation column = newReOrgId WHERE person id = persId from
		// concatenated long values; the caller passes the new group id, so that is what the column
		// receives.
		String tName = TableDef.getFullTableName(database.getMetaData(), PersonalResDataTable.tableName());
		StringBuffer query = new StringBuffer("UPDATE ");
		query.append(tName);
		query.append(" SET ");
		query.append(PersonalResDataTable.generationNumCol
									.getName(database.getMetaData()));
		query.append(" = ");
		query.append(newReOrgId);
		query.append(" WHERE ");
		query.append(PersonalResDataTable.personId
                                    .getFullName(database.getMetaData()));
		query.append(" = ");
		query.append(persId);

		// A person with no personal resource row simply leaves no row changed.
		PersistentObject.executeStatement(database, query.toString());
	}


	/**
	 * Server side of the reorganization: moves the reorganization tree back into the
	 * organization tree and reassigns people, cost items, cost categories, forums and project access.
	 */
    public static void reorganize(ObjectInputStream dataInput, ObjectOutputStream dataOutput, SessionData sData) throws Exception 
	{
    	log.info("Starting to reorganize.");
    	// Collects one formatted message per person, cost item or category that cannot be placed;
    	// a non-empty text later causes a full rollback.
    	String unresolvedItems = "";
		boolean success = true;
		boolean origAutoCommit = true;

		Database db = null;
		ResultSet rs=null;
		LoginEnabled loginEnabled = null;
		try		
		{
			DBReqHeader headerIn = (DBReqHeader)dataInput.readObject();
			db = new Database(headerIn.getConnParam(), headerIn.getMetaData(), headerIn.getTimeout());
			origAutoCommit = db.getConnection().getAutoCommit();			
			// As in initialization, the login flag is written with autocommit on before the single
			// transaction begins.
			db.getConnection().setAutoCommit(true);
			loginEnabled = LoginEnabled.loadLoginEnabled(db);
			if (loginEnabled != null)
			{
				loginEnabled.setLoginEnabled(false);
				loginEnabled.setDBstate(3);
				loginEnabled.update(db, sData, null, false);
			}
			db.getConnection().setAutoCommit(false);
			
			long newGroupId = dataInput.readLong();

			// Selects only organizations linked to a reorganization node (reOrgId of 0 or more),
			// again excluding the -99999 row.
			String where = "WHERE ("+OrganizationTable.reOrgId.getFullName(
												db.getMetaData()) +
                  				    " >= 0) AND (" +
                  				    OrganizationTable.internalId.getFullName(headerIn.getMetaData())+	
                   				    " <> "+-99999L+")";

			///////////////////////
			// Get Organization Tree info

			Hashtable orgHash = new Hashtable();	
			Organization org;
			// orgHash maps org id to organization and holds only the linked organizations selected
			// above.
			rs = PersistentObject.blobSelect(db, where, OrganizationTable.orgObj);
			while(rs.next())
			{
				org = (Organization)PersistentObject.loadFromBlobResultSet(rs, OrganizationTable.orgObj, db.getMetaData());
				orgHash.put(new Long(org.getInternalId()), org);
			}
			PersistentObject.close(rs);

			///////////////////////
			// Get ReOrganization Tree info

			LinkedNodeList movedOrgList = new LinkedNodeList();
			
			where = "WHERE "+ReOrganizationTable.internalIdColumn.getFullName(headerIn.getMetaData())+
                             " <> "+-99999L;
			rs = PersistentObject.blobSelect(db, where, ReOrganizationTable.orgObjColumn);
			LinkedNodeList reOrgList = new LinkedNodeList();
			HashMap reOrgMap = new HashMap();
			LinkedNodeList changedReOrgList = new LinkedNodeList();
			while(rs.next())
			{
				ReOrganization reOrg = (ReOrganization)PersistentObject.loadFromBlobResultSet(rs, ReOrganizationTable.orgObjColumn, db.getMetaData());
				reOrgList.addLast(reOrg);
				if (reOrg.getOrgIds().isEmpty())
					// Org ID mapping is not yet populated
					continue;
				// Be carefull to make sure that there is only one ReOrg per Org
				Iterator it = reOrg.getOrgIds().iterator();
				boolean reOrgChanged = false;
				while (it.hasNext())
				{
					Long org_id = (Long)it.next();
					Organization tempOrg = (Organization) orgHash.get(org_id);
					// An org id stays in a node only if that org is linked and points back to this
					// very node; any other id is logged and dropped, and the node is marked for
					// saving.
					if (tempOrg == null || tempOrg.getReOrgId() != reOrg.getInternalId())
					{
						String message = MessageFormat.format(messages.getString("A_mismatch_in_the_mapping") + messages.getString("_0_has_been_removed_from"),
							tempOrg != null ? tempOrg.getFullPath() : String.valueOf(org_id), reOrg.getFullPath()); 
						log.error(message);
						// Iterator.remove edits the node's own org id list, so the passes below
						// see the cleaned list.
						it.remove();	// remove this 'Org' from the 'ReOrg'
						reOrgChanged = true;
					}
				}
				if (reOrgChanged)
					changedReOrgList.addLast(reOrg);
			}
			ReOrganization curReOrg;
			// A node holding exactly one org is kept as that org and is put in reOrgMap under both
			// the org id and its own id, so either side finds it; a node with several orgs sends
			// all of them to movedOrgList and later becomes a new organization; an empty node does
			// neither.
			for (Object element : reOrgList)
			{
				curReOrg = (ReOrganization)element;
				if(curReOrg.getOrgIds().size() == 1)
				{
					reOrgMap.put(curReOrg.getOrgIds().getFirst(), curReOrg);
					reOrgMap.put(new Long(curReOrg.getInternalId()), curReOrg);
				}
				
				if(curReOrg.getOrgIds().size() > 1)
				{
					Iterator i = curReOrg.getOrgIds().iterator();
					while (i.hasNext())
					{
						Long orgId = (Long)i.next();		
						movedOrgList.add(orgHash.get(orgId));
					}
				}
			}
			PersistentObject.close(rs);

			// Nodes whose org id lists were cleaned are saved inside the same transaction.
			for (Object element : changedReOrgList)
			{
				((ReOrganization)element).update(db, sData, null, false);
			}

			Hashtable categoryIdHash = new Hashtable();
			// categoryIdHash is filled from the existing mappings and is used below by
			// resolveCategoryId to follow an organization id to the organization it now maps to.
			HCProcessor.loadMappingHash(db, categoryIdHash, 0);


///////////////////////
// ORGANIZATION MAPPING
			
			String mapFilter = null;
			LinkedNodeList orgMapList = new LinkedNodeList();
			OrgMapping orgMapping = new OrgMapping();

			log.debug("reorganize: processing mappings");

				// All org mappings are loaded into memory because the table is emptied and
				// rewritten below.
				rs = orgMapping.select(db, mapFilter, null);
				while(rs.next())
				{
					orgMapping = new OrgMapping();
					orgMapping.loadFromResultSet(rs, db.getMetaData(), null);
					orgMapList.addLast(orgMapping);
				}
				PersistentObject.close(rs);

					
			LinkedNodeList aclMapList = new LinkedNodeList();
				AclAccessMapping ací = new AclAccessMapping();

				// ACL access mappings are loaded the same way into aclMapList.
				rs = ací.select(db, mapFilter, null);
				while(rs.next())
				{
					ací = new AclAccessMapping();
					ací.loadFromResultSet(rs, db.getMetaData(), null);
					aclMapList.addLast(ací);
				}
				PersistentObject.close(rs);

			
							
				String cond = null;
				// Both mapping tables are emptied; the in-memory lists are adjusted and inserted
				// back afterwards.
				orgMapping.deleteRecordsFromMyTable(db, sData, cond);
				ací.deleteRecordsFromMyTable(db, sData, cond);
			
				ExtIterator mapI = orgMapList.extIterator();
				mapI.reset();
				while(mapI.hasNext())
				{
					orgMapping = (OrgMapping)mapI.next();
					// A mapping whose target is a kept org stays as it is; otherwise its target
					// becomes the target org's node, e.g. 30 to 12 with org 12 linked to node 501
					// becomes 30 to 501, and a mapping onto an unlinked org or onto itself is
					// dropped.
					if(reOrgMap.get(new Long(orgMapping.getTargetId())) != null)
						continue;
					org = (Organization)orgHash.get(new Long(orgMapping.getTargetId()));
					if(org != null && orgMapping.getSourceId() != orgMapping.getTargetId())
						orgMapping.setTargetId(org.getReOrgId());
					else
						orgMapList.remove(orgMapping);
				}
		
					mapI = aclMapList.extIterator();
					mapI.reset();
					while(mapI.hasNext())
					{
						ací = (AclAccessMapping)mapI.next();
						// ACL mappings follow exactly the same rule as the org mappings above.
						if(reOrgMap.get(new Long(ací.getTargetId())) != null)
							continue;
						org = (Organization)orgHash.get(new Long(ací.getTargetId()));
						if(org != null && ací.getSourceId() != ací.getTargetId())
							ací.setTargetId(org.getReOrgId());
						else
							aclMapList.remove(ací);
					}

			
				// Every linked org that is not kept one to one gets a new mapping from its id to
				// its node id, in both the org and ACL lists.
				Iterator i = orgHash.values().iterator();
				while (i.hasNext())
				{
					org = (Organization)i.next();
					if(reOrgMap.get(new Long(org.getInternalId())) != null)
						continue;
					orgMapping = new OrgMapping();
					orgMapping.setSourceId(org.getInternalId());
					orgMapping.setTargetId(org.getReOrgId());
					orgMapList.addLast(orgMapping);
					
					ací = new AclAccessMapping();
					ací.setSourceId(org.getInternalId());
					ací.setTargetId(org.getReOrgId());
					aclMapList.addLast(ací);
				}
			


				// The adjusted and new mappings are written back, replacing the rows deleted
				// above.
				mapI = orgMapList.extIterator();
				mapI.reset();
				while(mapI.hasNext())
				{
					orgMapping = (OrgMapping)mapI.next();
					orgMapping.insert(db, sData, null);
				}

					mapI = aclMapList.extIterator();
					mapI.reset();
					while(mapI.hasNext())
					{
						ací = (AclAccessMapping)mapI.next();
						ací.insert(db, sData, null);
					}

			
///////////////////////
// FORUMS [Forum File, Forum Thread]
				
			Collections.sort(orgMapList, new Comparator()
				{
					// Sorting by target id puts all mappings with the same target next to each
					// other, which the grouping loop below relies on.
					public int compare(Object o1, Object o2)
					{
						long id1 = ((OrgMapping)o1).getTargetId();
						long id2 = ((OrgMapping)o2).getTargetId();
						
						if (id1 - id2 < 0)
                        {
							return -1;
                        }
						else if (id1 - id2 > 0)
                        {
							return 1;
                        }
						else
                        {
							return 0;
                        }
					}
			
					public boolean equals(Object o)
					{
						return false;
					}
				});
			
				Collections.sort(aclMapList, new Comparator()
				{
					// Same ordering for the ACL mappings, needed by the project access grouping
					// loop.
					public int compare(Object o1, Object o2)
					{
						long id1 = ((AclAccessMapping)o1).getTargetId();
						long id2 = ((AclAccessMapping)o2).getTargetId();
						
						if (id1 - id2 < 0)
                        {
							return -1;
                        }
						else if (id1 - id2 > 0)
                        {
							return 1;
                        }
						else
                        {
							return 0;
                        }
					}
			
					public boolean equals(Object o)
					{
						return false;
					}
				});

				// Walks the sorted mappings and passes each run of sources sharing a target in one
				// call, e.g. targets (12 to 501), (30 to 501), (14 to 502) give updateForumOwners
				// with 12 and 30 to 501, then 14 to 502.
				long currentOrg = -1;
				mapI = orgMapList.extIterator();
				mapI.reset();
				LinkedNodeList idsToUpdate = new LinkedNodeList();
				
					if (mapI.hasNext())
					{
						orgMapping = (OrgMapping)mapI.next();
						idsToUpdate.addLast(new Long(orgMapping.getSourceId()));
						currentOrg = orgMapping.getTargetId();
					}

					while(mapI.hasNext())
					{
						orgMapping = (OrgMapping)mapI.next();
						if(orgMapping.getTargetId() != currentOrg)
						{
							updateForumOwners(db, idsToUpdate, 
							                  currentOrg);

							currentOrg = orgMapping.getTargetId();
							idsToUpdate = new LinkedNodeList();
						}
						idsToUpdate.addLast(new Long(orgMapping.getSourceId()));
					}
					
					// Flushes the last group; with an empty list currentOrg keeps -1 and no call
					// is made.
					if(currentOrg >= 0)
					{
						updateForumOwners(db, idsToUpdate, currentOrg);
					}


///////////////////////
// PROJECT_ACCESS
			
				long currentOrg1 = -1;
				// Same grouping over the ACL mappings, each run handed to rewriteProjectAccess.
				mapI = aclMapList.extIterator();
				mapI.reset();
				LinkedNodeList idsToUpdate1 = new LinkedNodeList();
				
					if (mapI.hasNext())
					{
						ací = (AclAccessMapping)mapI.next();
						idsToUpdate1.addLast(new Long(ací.getSourceId()));
						currentOrg1 = ací.getTargetId();
					}

					while(mapI.hasNext())
					{
						ací = (AclAccessMapping)mapI.next();
						if(ací.getTargetId() != currentOrg1)
						{
							rewriteProjectAccess(db, idsToUpdate1, currentOrg1,
									sData);	

							currentOrg1 = ací.getTargetId();
							idsToUpdate1 = new LinkedNodeList();
						}
						idsToUpdate1.addLast(new Long(ací.getSourceId()));
					}
					
					if(currentOrg1 >= 0)
					{
						rewriteProjectAccess(db, idsToUpdate1, currentOrg1,
								sData);	
					}

			
///////////////////////////////////////
//	Organizations without a reorganization node are moved under the internal root
			
			where = "WHERE "+OrganizationTable.reOrgId.getFullName(db.getMetaData())+" < 0";

			// Organizations not linked to any node (reOrgId below 0) are queued for reinsertion
			// under -99999, and their names are kept so unresolved messages can show where an item
			// currently sits.
			Hashtable ids2Names = new Hashtable();	  	  
			rs = PersistentObject.blobSelect(db, where, OrganizationTable.orgObj);
			while(rs.next())
			{
				org = (Organization)PersistentObject.loadFromBlobResultSet(rs, OrganizationTable.orgObj, db.getMetaData());
				movedOrgList.add(org);
				ids2Names.put(new Long(org.getInternalId()), org.getName());
			}
			PersistentObject.close(rs);

////////////////////
// PEOPLE

			log.debug("reorganize: processing People");
			
			long reOrgOrOrgId;
		
			LinkedNodeList personList = new LinkedNodeList();
			Person person;

				person = new Person();
				rs = person.select(db, null, null);
				while(rs.next())
				{
					boolean resolved = false;
					person = new Person();
					person.loadFromResultSet(rs, db.getMetaData(), null);
					// if there is non-ROOT-reorg is to which user is attached
					// then it means , that it was re-orged
					if (person.getReOrganizationId() >= 0)
					{
						// get the new org id for this reorg 
						ReOrganization reOrgTo = (ReOrganization) reOrgMap.get(new Long(person.getReOrganizationId()));
						// For a person placed in the reorganization tree, a kept node gives back
						// its single org id, e.g. node 501 holding org 12 gives 12; any other
						// node's own id is stored as the organization id.
						if (reOrgTo != null)
							person.setOrganizationId(((Long) reOrgTo.getOrgIds().getFirst()).longValue());
						else
							person.setOrganizationId(person.getReOrganizationId());
					 	resolved = true;
					}
					else
					{
						// A person not placed in the tree follows the mappings from the current
						// org; if that org is linked, the person moves to its node id unless the
						// org is kept one to one, where the id stays; if the org is not linked,
						// the person is unresolved.
						reOrgOrOrgId = Organization.resolveCategoryId(person.getOrganizationId(), categoryIdHash);
						org = (Organization)orgHash.get(new Long(reOrgOrOrgId));
						if (org != null)
						{
							if (reOrgMap.get(new Long(org.getInternalId())) == null)
								person.setOrganizationId(org.getReOrgId());
							resolved = true;
						}
					}
					// Unresolved people are only recorded, so one run reports every problem before
					// the rollback.
					if(!resolved)
					{
						unresolvedItems += MessageFormat.format(messages.getString("Person_0_Currently_in"),
						 person.getPersonName().getDisplayName() + " " + person.getExternalId(), 
						 ids2Names.get(new Long(person.getOrganizationId()))); 			
					}
					// The link is reset to -100 so the next initialization and reorganization
					// start from the marker again.
					person.setReOrganizationId(-100L);
					personList.addLast(person);
				}
				PersistentObject.close(rs);
	
				ExtIterator peopleI = personList.extIterator();
				peopleI.reset();
				while(peopleI.hasNext())
				{
					person = (Person)peopleI.next();
					person.setGroupId(newGroupId);
					person.update(db, sData, null, null, false);
					// The personal resource row of each person is stamped with the new group id
					// right after the person is saved.
					updatePersonalResData(db, person.getInternalId(), newGroupId);
				}

									
///////////////////////
// COST ITEMS

			log.debug("reorganize: processing Cost Items");

			LinkedNodeList costList = new LinkedNodeList();
			Cost cost;

				// Only cost items whose reorganization id differs from -100 are read, so items
				// still carrying the marker keep their organization and group id unchanged.
				rs = PersistentObject.blobSelect(db, "WHERE "+
                  	CostTable.reOrgId.getFullName(
                  		db.getMetaData())+" != "+
                  		-100L, CostTable.tableDef);
				while(rs.next())
				{
					boolean resolved = false;
					cost = (Cost)PersistentObject.loadFromBlobResultSet(rs, CostTable.tableDef, db.getMetaData());
					// Cost items are placed by the same rules as people above.
					if (cost.getReOrganizationId() >= 0)
					{
						ReOrganization reOrgTo = (ReOrganization) reOrgMap.get(new Long(cost.getReOrganizationId()));
						if (reOrgTo != null)
							cost.setOrganizationId(((Long) reOrgTo.getOrgIds().getFirst()).longValue());
						else
							cost.setOrganizationId(cost.getReOrganizationId());
						resolved = true;	
					}
					else
					{
						reOrgOrOrgId = Organization.resolveCategoryId(cost.getOrganizationId(), categoryIdHash);
						org = (Organization)orgHash.get(new Long(reOrgOrOrgId));
						if (org != null)
						{
							if (reOrgMap.get(new Long(org.getInternalId())) == null)
								cost.setOrganizationId(org.getReOrgId());
							resolved = true;
						}
					}
					
					if(!resolved)
					{
						unresolvedItems += MessageFormat.format(messages.getString("Cost_Item_0_Currently"), cost.getCostName(),
							   		 		ids2Names.get(new Long(cost.getOrganizationId()))); 	 		     
					}
					cost.setReOrganizationId(-100L);
					costList.addLast(cost);
				}
				PersistentObject.close(rs);
				
				ExtIterator costI = costList.extIterator();
				costI.reset();
				while(costI.hasNext())
				{
					cost = (Cost)costI.next();
					cost.setGroupId(newGroupId);
					cost.update(db, sData, null, false);
				}
				
													
///////////////////////
// COST CATEGORIES
			
			log.debug("reorganize: processing Cost Categories");
			
			LinkedNodeList costCatList = new LinkedNodeList();
			CostCategory ccat;

				ccat = new CostCategory();
				rs = ccat.select(db, null, null);
				while(rs.next())
				{
					boolean resolved = false;
					ccat = new CostCategory();
					ccat.loadFromResultSet(rs, db.getMetaData(), null);
					// Cost categories use the mapped reorg id with the same placement rules as
					// people and cost items.
					if (ccat.getMappedReOrgId() >= 0)
					{
						ReOrganization reOrgTo = (ReOrganization) reOrgMap.get(new Long(ccat.getMappedReOrgId()));
						if (reOrgTo != null)
							ccat.setOrganizationId(((Long) reOrgTo.getOrgIds().getFirst()).longValue());
						else
							ccat.setOrganizationId(ccat.getMappedReOrgId());
						resolved = true;
					}
					else
					{
						reOrgOrOrgId = Organization.resolveCategoryId(ccat.getOrganizationId(), categoryIdHash);
						org = (Organization)orgHash.get(new Long(reOrgOrOrgId));
						if (org != null)
						{
							if (reOrgMap.get(new Long(org.getInternalId())) == null)
								ccat.setOrganizationId(org.getReOrgId());
							resolved = true;
						}
					}
					
					if(!resolved)
					{
						unresolvedItems += MessageFormat.format(
				messages.getString("Cost_Category_0_Currently"), ccat.getName(), 
                          ids2Names.get(new Long(ccat.getOrganizationId()))); 
                          	     
					}
					// Reset to -100 in memory; the categories are only saved after the unresolved
					// check below passes.
					ccat.setMappedReOrgId(-100L);
					costCatList.addLast(ccat);
				}
				PersistentObject.close(rs);

				try
				{
					// With unresolved items, the transaction is rolled back and the client gets
					// "basicSuccess" followed by the list; return still runs the finally block,
					// which with success false rolls back again and turns login back on, so the
					// category save and tree move are skipped.
					if(unresolvedItems.length() > 0)
					{
						success = false;
						db.getConnection().rollback();
						dataOutput.writeObject("basicSuccess");
						dataOutput.writeObject(unresolvedItems);
						dataOutput.flush();
						log.debug("unresolved items in reorganization");
						return;
					}
				}
				catch (Throwable e)
				{
					// A failure while rolling back or sending the reply clears success so the
					// finally block also rolls back.
					success = false;
					if(unresolvedItems.length() > 0)
						throw ExtException.wrap(e, "Failed in rollback of reorganization");
					throw ExtException.wrap(e, "Failed in reorganization");
				}
				
				// Categories are saved only once every item has been placed.
				ExtIterator costCatI = costCatList.extIterator();
				costCatI.reset();
				while(costCatI.hasNext())
				{
					ccat = (CostCategory)costCatI.next();
					ccat.update(db, sData, null, false);
				}
		
				
				Sandbox.markModified(db, sData, "CostSetup");
				// One timestamp is shared by every organization inserted below, so they all carry
				// the same last-updated value.
				long lastUpdated = System.currentTimeMillis();
				
										
///////////////////////
// MOVE ReOrg TREE TO Org Tree
				
			log.debug("reorganize: moving reorg tree to org tree");
			// The reorganization tree is read again, now with the cleaned org id lists that were
			// saved above.
			rs = PersistentObject.blobSelect(db, "WHERE "+ReOrganizationTable.internalIdColumn.getFullName(headerIn.getMetaData())+" <> "+-99999L, ReOrganizationTable.orgObjColumn);
			LinkedNodeList copiedReOrgList = new LinkedNodeList();
			ReOrganization reOrg;
			Long orgId;
			HashMap newOrgs2OldReOrgs = new HashMap();
			while(rs.next())
			{
				reOrg = (ReOrganization)PersistentObject.loadFromBlobResultSet(rs, ReOrganizationTable.orgObjColumn, db.getMetaData());
				orgId = null;
				// A node holding one org updates that org from orgHash, which the earlier check
				// guarantees to contain it, and keeps its original id; newOrgs2OldReOrgs maps node
				// id to org id so child parents can be translated.
				if(reOrg.getOrgIds().size() == 1)
				{
					orgId = (Long)reOrg.getOrgIds().getFirst();
					org = (Organization)orgHash.get(orgId);
					org.applyReOrganization(reOrg, lastUpdated);
					newOrgs2OldReOrgs.put(new Long(reOrg.getInternalId()), orgId);
					org.setInternalId(orgId.longValue());
				}
				else
				{
					// A node with zero or several orgs becomes a new organization built from the
					// node's fields.
					org = new Organization();
					org.copyFieldsFrom(reOrg);
				}
				// The parent is still a node id here; the insert loop translates it when the
				// parent node was kept.
				org.setParentId(reOrg.getParentId());
				copiedReOrgList.addLast(org);				
			}
			PersistentObject.close(rs);
		
			cond = null;
			
			OrganizationAccess organizationAccess = new OrganizationAccess();
			// Organization access and organization tables are emptied completely and rebuilt from
			// copiedReOrgList and movedOrgList.
			organizationAccess.deleteRecordsFromMyTable(db, sData, cond);
			org = new Organization();
			org.deleteRecordsFromMyTable(db, sData, cond);
	
			ExtIterator orgI = copiedReOrgList.extIterator();
			orgI.reset();
			while(orgI.hasNext())
			{
				org = (Organization)orgI.next();
				// A parent that is a kept node is turned into its org id, e.g. parent 501 holding
				// org 12 becomes 12; any other parent id stays as it is.
				orgId = (Long)newOrgs2OldReOrgs.get(new Long(org.getParentId()));
				if(orgId != null)
					org.setParentId(orgId.longValue());
				org.setGroupId(newGroupId);
				org.setLastUpdated(lastUpdated);
				// The access table is updated for each organization before that organization row
				// is inserted.
				OrganizationAccessProcessor.updateAccessTable(sData, db, org);
				log.info("Org ID: " + org.getInternalId());
				org.insert(db, sData, null);
			}
			
			// Unlinked organizations and those merged into a node with several orgs are reinserted
			// under -99999 with their reorganization link reset.
			orgI = movedOrgList.extIterator();
			orgI.reset();
			while(orgI.hasNext())
			{
				org = (Organization)orgI.next();
				org.setParentId(-99999L);
				org.setGroupId(newGroupId);
				org.setReOrgId(-100L);
				org.setLastUpdated(lastUpdated);
				log.info("Org ID: " + org.getInternalId());
				org.insert(db, sData, null);
			}


			Sandbox.markModified(db, sData, "Org");
					
			reOrg = new ReOrganization();
			// The reorganization table is emptied and replaced by one top node with parent -1, a
			// fresh id and the new group id as revision.
			reOrg.deleteRecordsFromMyTable(db, sData, cond);
	
			long topReOrgId = 0L;
			long newId = NewIDProcessor.getNewIdWithDb(headerIn, sData, 1, "generic");
			reOrg = new ReOrganization(null, newId, 
			                           messages.getString("Entire_Organization"), 
                                       messages.getString("Entire_Organization1"), 
                                       -1L, "A", 2L);
			reOrg.setGroupId(newGroupId);
			reOrg.setRevision(newGroupId);
			reOrg.insert(db, sData, null);

			Sandbox.markModified(db, sData, "ReOrg");

	
///////////////////////
// Update OrgOrg Table
				
			log.debug("reorganize: updating OrgOrg table");
			// The OrgOrg table is rebuilt only after all organization rows are inserted.
			OrgOrgTable.rebuildOrgOrg(-1L, -1L, db, headerIn.getMetaData());
			log.debug("reorganize: success");
		}
		catch (Throwable e)
		{
			success = false;
			throw ExtException.wrap(e, "Failed while reorganizing (ReOrganizationProcessor.doReOrganizeReq()).");
		}
		finally
		{
			PersistentObject.close(rs);
			if(db != null)
			{
				try
				{
					if(success)
						db.getConnection().commit();
					else
						db.getConnection().rollback();
					db.getConnection().setAutoCommit(true);
					if (loginEnabled != null)
					{
						loginEnabled.setLoginEnabled(true);
						loginEnabled.setDBstate(3);
						loginEnabled.update(db, sData, null, false);
					}
					db.getConnection().setAutoCommit(origAutoCommit);				
				}
				finally
				{
					db.getConnection().close();
				}
			}
		}

		// Same reply format as the unresolved branch: "basicSuccess" and then the list, which is
		// empty on this path.
		try
		{
			dataOutput.writeObject("basicSuccess");			
			dataOutput.writeObject(unresolvedItems);
			dataOutput.flush();
		}
		catch (Throwable e)
		{
			ErrorProcessing.reportWithContext(e, "Error when sending response to client in ReOrganizationProcessor.doReOrganizationReq():");
		}
	}

	/**
	 * Moves forum file posters and forum thread authors whose id is in ids over to newOwnerId; ids
	 * must hold at least one id, since updateColumnForIds reads the first one unchecked.
	 */
	private static void updateForumOwners(Database db, LinkedNodeList ids, long newOwnerId)
		throws Throwable			
	{	
		updateColumnForIds(db, new ForumFile(), ForumFileTable.posterId,
		                   ids, newOwnerId);
	
		updateColumnForIds(db, new ForumThread(), ForumThreadTable.personId,
		                   ids, newOwnerId);
	}

	/**
	 * Deletes every project access row whose accessor is sourceId, then every ACL mapping whose
	 * old or new id is sourceId.
	 */
	private static void deleteProjectAccessMappings(
			Database db, long sourceId, SessionData sData)
		throws DBInterfaceException
	{
		String cond = "WHERE "+
			ProjectAccess.TableDef.accessorIdCol.getFullName(db.getMetaData())+
			" = "+sourceId;
		ProjectAccess access = new ProjectAccess();
		access.deleteRecordsFromMyTable(db, sData, cond);
		
		cond = "WHERE "+AclAccessMapping.TableDef.oldIdColumn
				.getFullName(db.getMetaData())+
			" = "+sourceId+
			" OR "+AclAccessMapping.TableDef.newIdColumn
					.getFullName(db.getMetaData())+
			" = "+sourceId;
		AclAccessMapping mapping = new AclAccessMapping();
		mapping.deleteRecordsFromMyTable(db, sData, cond);
	}

	
	/**
	 * Selects all project access rows of the accessors in ids, joined as one OR condition, and
	 * moves each to newId unless newId already has access to the same project, work package and
	 * version, in which case the row is left in place.
	 */
	private static void rewriteProjectAccess(Database database, 
                                             LinkedNodeList ids, 
                                             long newId, 
                                             SessionData sData) throws Throwable
	{
		ExtIterator iterator = ids.extIterator();
		iterator.reset();

		String cond = "WHERE (";
		if(iterator.hasNext())
		{
			Long nextId = (Long)iterator.next();
			cond = cond + 
                ProjectAccess
                    .TableDef.accessorIdCol.getFullName(database.getMetaData())+" = "+
                    	nextId.longValue();
		}
			
		while(iterator.hasNext())
		{
			Long nextId = (Long)iterator.next();
			cond = cond + " OR "+
                ProjectAccess.TableDef
                    .accessorIdCol.getFullName(database.getMetaData())+" = "+
                    	nextId.longValue();
		}
		cond = cond + ")";

		ProjectAccess access = new ProjectAccess();
		ResultSet rs = access.select(database, cond, null);
		while(rs.next())
		{
			access = new ProjectAccess();
			access.loadFromResultSet(rs, database.getMetaData(), null);
			
			ResultSet newRS = access.select(database, "WHERE "+
                                                    ProjectAccess.TableDef
                                                    	.accessorIdCol
                                                    		.getFullName(database.getMetaData())+" = "+newId+
                                       			" AND "+
                                                    ProjectAccess.TableDef.
                                                    	projectIdCol
                                                    		.getFullName(database.getMetaData())+" = "+access.getProjectId()+
                                       			" AND "+
                                                    ProjectAccess.TableDef.
                                                    	projectOrWpIdCol
                                                    		.getFullName(database.getMetaData())+" = "+access.getProjectOrWpId()+
                                       			" AND "+
                                                    ProjectAccess.TableDef.
                                                    	projectVersionCol
                                                    		.getFullName(database.getMetaData())+" = "+access.getProjectVersion(), null);

			if (!newRS.next())
			{
				// The delete condition joins the whole OR list with the project keys, so it
				// removes that project's row for every accessor in the group; a later row of
				// another accessor with the same keys then finds newId's copy and is skipped, so
				// no duplicate is inserted.
				access.deleteRecordsFromMyTable(database, sData, cond+
					" AND "+ProjectAccess.TableDef.projectIdCol.
						getFullName(database.getMetaData())+
					" = "+access.getProjectId()+
					" AND "+ProjectAccess.TableDef.projectOrWpIdCol.
						getFullName(database.getMetaData())+
					" = "+access.getProjectOrWpId()+
					" AND "+ProjectAccess.TableDef.projectVersionCol.
						getFullName(database.getMetaData())+
					" = "+access.getProjectVersion());

				access.setAccessorId(newId);
				access.insert(database, sData, null, null);
			}

			PersistentObject.close(newRS);
		}
		PersistentObject.close(rs);
	}
	
	/**
	 * Builds UPDATE table SET column = newId WHERE column = id1 OR column = id2 and so on; the
	 * table name comes from the first column of the sample's column list, and ids must be
	 * non-empty.
	 */
	private static void updateColumnForIds(Database db, PersistentObject sample, 
											ColDef column, LinkedNodeList ids, 
											long newId) throws Throwable
	{
			PreparedStatement preparedStatement = null;
			String query = "";

			try
			{
				ColDef col1 = (ColDef)sample.makeFullColDefList(null).iterator().next();				
				query = "UPDATE " + db
										.getTableNameFor(db.getMetaData(), col1)+
									" SET " + column.getName(db.getMetaData()) +
									" = " + newId;

				ExtIterator iterator = ids.extIterator();
				iterator.reset();
	
				query = query + " WHERE (" + 
				                column.getFullName(db.getMetaData()) + 
                                " = " + (Long)iterator.next();

				while(iterator.hasNext())
				{
					query = query + " OR "+column.getFullName(db.getMetaData())+" = "+(Long)iterator.next();
				}
		
				query = query + ")";
		
				preparedStatement = db.getConnection().prepareStatement(query);
				// The query timeout comes from db.getFlags(); a driver that rejects it does not
				// stop the update.
				try {preparedStatement.setQueryTimeout(db.getFlags());} catch (SQLException se) {}
				db.addWarning(preparedStatement.getWarnings());
				preparedStatement.executeUpdate();
				db.addWarning(preparedStatement.getWarnings());
				log.debug("Performed: " + query);
			}
			finally
			{
				if (preparedStatement != null)
				{
					preparedStatement.close();
				}
			}
	}
	
	/**
	 * Picks the mapping type matching the category's class, testing in this order so the first
	 * match wins; any other type fails the assertion and yields null.
	 */
	private static HierarchicalCategoryMapping mappingFor(HierarchicalCategory hc)
	{
		if (hc instanceof ReOrganization)
			return new ReOrgMapping();
		if (hc instanceof Organization)
			return new OrgMapping();
		if (hc instanceof JobClassification)
			return new JobClassMapping();
		if (hc instanceof Skill)
			return new SkillMapping();
		
		Verify.assertTrue(false, "HierarchicalCategoryMapping " +
				"should not be null");
		return null;
	}
	
	/**
	 * Retargets every mapping pointing at hc to hc's parent, replaces hc's own mappings with one
	 * from hc to its parent, then moves forum ownership, removes project access, and reassigns
	 * task references from hc to the parent; e.g. hc 40 under 12 turns mapping 33 to 40 into 33 to
	 * 12 and adds 40 to 12.
	 */
	public static void mapCategoryToParent(Database database, SessionData sData, HierarchicalCategory hc)
		throws Throwable
	{
		ResultSet rs = null;
		try
		{
			HierarchicalCategoryMapping mapping = 
				mappingFor(hc);
			
			log.debug("map HC to parent: processing mappings");

				rs = mapping.select(database, "WHERE "+
										mapping.getTargetColumn()
											.getFullName(database.getMetaData())+
										" = "+hc.getInternalId(), null);
				while(rs.next())
				{
					// A new object is made for each row because loadFromResultSet fills the object
					// it is called on.
					mapping = mappingFor(hc);
					mapping.loadFromResultSet(rs, database.getMetaData(), null);
					mapping.setTargetId(hc.getParentId());
					mapping.update(database, sData, null, false);
				}
			
				// Older mappings with hc as source are removed before the single new one is
				// inserted.
				mapping.deleteRecordsFromMyTable(database, sData, 
						"WHERE "+
						mapping.getSourceColumn()
								.getFullName(database.getMetaData())+
						" = "+hc.getInternalId());
				
				mapping = mappingFor(hc);
				mapping.setSourceId(hc.getInternalId());
				mapping.setTargetId(hc.getParentId());
				mapping.insert(database, sData, null);

			LinkedNodeList idsToUpdate = new LinkedNodeList();
				
				// mapping is now the inserted row, so its source is hc's id and its target is hc's
				// parent.
				idsToUpdate.add(new Long(mapping.getSourceId()));
				updateForumOwners(
					database, idsToUpdate, 
					mapping.getTargetId());
			deleteProjectAccessMappings(database, 
										mapping.getSourceId(), 
										sData);
			// Only categories that provide a project hash have task references, which are moved
			// from hc's id to the parent's.
			if (hc instanceof ProjectHash.HashProvider)
			{
				ProjectHash.HashProvider hP = 
					(ProjectHash.HashProvider)hc;
				UsedInTask.reassignObjectId(
					database, sData,
					hP.getTableDef2(), 
					hP.getFilter(), 
					mapping.getSourceId(), 
					mapping.getTargetId());
			}
		}
		finally
		{
			PersistentObject.close(rs);
		}
	}
	
	/**
	 * Reads the header and then the category object in that order, and writes "basicSuccess" only
	 * when the mapping completed; any failure is wrapped and thrown, and the database is closed in
	 * every case.
	 */
	public static void handleMapToParentRequest(ObjectInputStream objInputStream, 
                                                ObjectOutputStream objOutputStream,
                                                SessionData sData) throws ExtException
	{
		Database database = null;
		try
		{
			DBReqHeader headerIn = 
				(DBReqHeader)objInputStream.readObject();
			database = 
                new Database(headerIn.getConnParam(), headerIn.getMetaData(), 
                				headerIn.getTimeout());
			
			mapCategoryToParent(database, sData, 
				(HierarchicalCategory)objInputStream.readObject());

			objOutputStream.writeObject("basicSuccess");
		}
		catch (Throwable e)
		{
			throw ExtException.wrap(e, "Failed while mapping HierarchicalCategory to Parent");
		}
		finally
		{
			if(database != null)
			{
				database.close2();
			}
		}
	}
}

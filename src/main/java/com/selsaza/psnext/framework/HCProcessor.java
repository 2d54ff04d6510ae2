/*
 * Handles loading, saving, locking, unlocking and converting hierarchical categories:
 * organizations, pending reorganizations, job classifications, skills and portfolio folders. The
 * request* methods run on the client. Each opens a ServletConnection, writes a DBReqHeader and its
 * arguments, then reads back objects in a fixed order. The handle* methods run on the server. They
 * read such a request from an ObjectInputStream, build a Database from the header, often work on a
 * server copy of the session sandbox, and answer with a "basicSuccess" string followed by their
 * results. The loaders refill the sandbox's mapping hashtables, then read, sort and merge category
 * rows into a sandbox root. The save and lock-all handlers take a generation number as the user
 * version and release it in finally.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolderTable;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.JobClassificationTable;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.resourcemgr.SkillTable;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.SqlListBuilder;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * <code>HCProcessor</code> provides methods to process user requests for
 * HierarchicalCategories coming from the Servlet.
 */
public class HCProcessor {

    /**
     * Resource bundle for user-facing text; the conversion methods take their progress message
     * patterns from it and fill in the running counter and the total.
     */
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("framework.HCProcessor");

    /**
     * Logger for this class's error and info messages; it is obtained with PersistentObject.class,
     * so its output is filed under that class.
     */
    private static Log log = Log.getLoggerFor(PersistentObject.class);

    /**
     * Load the complete hierarchy tree for Organizations
     *
     * @param database The database being accessed.
     * @param sandbox  The current user's sandbox that the Organizations are
     * loaded into.
     * @throws ExtException for any Database or other Error
     */
    public static void loadOrganizations(Database database, Sandbox sandbox)
            throws ExtException {
        Organization root = null;
        // The root Organization is created only on the first call for a sandbox; later calls keep
        // the existing root and hand it to buildOrganizationTree again.
        if (sandbox.getRootOrganization() == null) {
            root = new Organization();
            root.setSandbox(sandbox);
            sandbox.setRootOrganization(root);
        }
        // The reorganization root is passed as the sandbox currently holds it; this method does
        // not create one.
        buildOrganizationTree(database, sandbox.getRootOrganization(), sandbox.getReorganizationRoot());
    }

    /**
     * Reads every Organization blob row, binds each to the root's sandbox, sorts the list and
     * merges it into the tree under orgRoot, passing reorgRoot along. The sandbox's org and ACL
     * mapping tables are cleared and refilled first, so they reflect the database before any node
     * is merged. The read, sort and merge steps are timed through Util's timer, each logTimer call
     * returning the context for the next step. The result set is closed whether or not the load
     * fails.
     */
    public static void buildOrganizationTree(Database database, Organization orgRoot, Organization reorgRoot) throws ExtException {
        ResultSet rs = null;

        Object context = Util.startTimer();

        // get the Organization mappings
        loadOrgMappings(database, orgRoot.getSandbox());

        // get the Organization access mappings
		loadAclMappings(database, orgRoot.getSandbox());

		LinkedNodeList organizations = new LinkedNodeList();
        try {
            // A null where clause selects every row, and each Organization is deserialized from
            // the organization object column rather than built from separate columns.
            rs = PersistentObject.blobSelect(database, null, OrganizationTable.orgObjCol);
            while (rs.next()) {
                Organization current = (Organization) PersistentObject.loadFromBlobResultSet(rs, OrganizationTable.orgObjCol, database.getMetaData());
                // Deserialized objects come without a sandbox, so each is bound to the root's
                // sandbox before it joins the list.
                current.setSandbox(orgRoot.getSandbox());
                organizations.add(current);
            }

            context = Util.logTimer("READ DONE", context);
            // Sorting with Util.hierarchyComparator makes the merge see the rows in comparator
            // order rather than in whatever order the select returned them.
            Collections.sort(organizations, Util.hierarchyComparator);
            context = Util.logTimer("SORT DONE", context);

            // The sorted list is merged into the tree rooted at orgRoot; the true flag and
            // reorgRoot are passed through unchanged.
            HierarchicalCategory.mergeIntoList(organizations, orgRoot, true, reorgRoot);
            Util.logTimer("buildTreeFromList", context);
        } catch (Throwable t) {
            // Any Throwable, checked or not, including SQL errors, is wrapped in an ExtException,
            // so callers only deal with one exception type.
            throw ExtException.wrap(t, "Failed during HCProcessor.doLoadOrganizations");
        } finally {
            PersistentObject.close(rs);
        }
    }

    //
    // loadOrganizationBranch (client side)
    //
    public static Organization requestOrganizationBranch(DBReqHeader dbReqHeader, SessionData sessionData, long orgID, Sandbox sbx) throws ExtException {
        // Asks the server for one organization and every ancestor above it, merges them into the
        // client sandbox's tree and returns the requested organization. The request holds the
        // DBReqHeader object followed by the organization ID as a long. The response holds a
        // LinkedNodeList that runs from the topmost ancestor down to the target.
        try {
            ServletConnection conn = new ServletConnection(sessionData, "loadOrganizationBranch");

            conn.getRequestStream().writeObject(dbReqHeader);
            conn.getRequestStream().writeLong(orgID);

            // The request stream is closed before the response is opened, so both writes above are
            // sent before anything is read back.
            conn.closeRequest();
            conn.getResponseReader();

            // we get back a list of orgs to merge
            LinkedNodeList orgs = (LinkedNodeList) conn.getResponseStream().readObject();

            // Merges into the sandbox's organization root and reorganization root; the -1 and
            // false arguments are passed to mergeIntoList as they stand.
            BasicHierarchicalCategory.mergeIntoList(orgs, sbx.getRootOrganization(), true, sbx.getReorganizationRoot(), -1, false);

            // we detach what we created from the sandbox
            for (Organization org : (LinkedNodeList<Organization>) orgs) {
                // Each merged node is given the client sandbox and then detaches itself from it;
                // null entries are skipped, since the server adds the target even when its lookup
                // finds nothing.
                if (org != null) {
                    org.setSandbox(sbx);
                    org.detachSelfFromSandbox(sbx);
                }
            }

            // The server adds the target first and prepends each ancestor, so the last element is
            // the requested organization, or null if none was found.
            return (Organization) orgs.getLast();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in loadOrganizationBranch");
        }
    }

    //
    // loadOrganizationBranch
    // (on the server side - Organization and the Organizations on the path leading
    // to it. The ObjectInputStream may well contain other requests.)
    //
    public static void handleLoadOrganizationBranch(ObjectInputStream req, ObjectOutputStream resp, SessionData sessionData) throws Exception {
        Database database = null;

        // Reads the header and an organization ID, finds that organization in a server copy of the
        // session sandbox and answers with the path from the top ancestor down to it. Example: for
        // target 30 under 20 under 10, the list grows from [30] to [20, 30] to [10, 20, 30].
        try {
            DBReqHeader dbReqHeader = (DBReqHeader) req.readObject();
            database = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader.getTimeout());
            DomainConfig dcd = PSServlet.getConfigData(dbReqHeader.getConnParam().getDomainPath());

            // The lookup runs against the server's sandbox copy for this session as it stands;
            // unlike the job classification and skill handlers, no tree is reloaded here first.
            Sandbox sandbox = dcd.getServerSandboxCopy(database, sessionData);

            LinkedNodeList orgs = new LinkedNodeList();
            // The false argument is passed to findOrganization as is; if nothing matches, the null
            // target is still added and the walk below does nothing.
            Organization targetOrg = sandbox.findOrganization(req.readLong(), false);
            orgs.add(targetOrg);

            // Walks the parent links up to the root, prepending each ancestor so that the list
            // reads top-down and ends with the target.
            while (targetOrg != null && targetOrg.getParent() != null) {
                targetOrg = (Organization) targetOrg.getParent();
                orgs.addFirst2(targetOrg);
            }

            // send it all back
            resp.writeObject("basicSuccess");
            // The list follows the status string, and the flush pushes both to the client before
            // the database is closed.
            resp.writeObject(orgs);
            resp.flush();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during HCProcessor.doLoadOrganizationBranch");
        } finally {
            // close2 runs in finally, so the connection is released whether or not the lookup
            // succeeded.
            if (database != null) {
                database.close2();
            }
        }
    }

    /**
     * Refills the sandbox's organization mapping table with mapping type 0.
     */
    public static void loadOrgMappings(Database database, Sandbox sandbox) throws ExtException {
        Hashtable orgMapTable = sandbox.getOrgMappings();
        loadMappingHash(database, orgMapTable, 0);
    }

	/**
	 * Refills the sandbox's ACL access mapping table with mapping type 4.
	 */
	public static void loadAclMappings(Database database, Sandbox sandbox) throws ExtException {
		Hashtable aclAccessMapTable = sandbox.getAclAccessMappings();
		loadMappingHash(database, aclAccessMapTable, 4);
	}

    /**
     * Refills the sandbox's job classification mapping table with mapping type 2.
     */
    public static void loadJobClassMappings(Database database, Sandbox sandbox)
            throws ExtException {
        Hashtable jobClassMapTbl = sandbox.getJobClassMappings();
        loadMappingHash(database, jobClassMapTbl, 2);
    }

    /**
     * Refills the sandbox's skill mapping table with mapping type 3.
     */
    public static void loadSkillMappings(Database database, Sandbox sandbox)
            throws ExtException {
        Hashtable skillMapTbl = sandbox.getSkillMappings();
        loadMappingHash(database, skillMapTbl, 3);
    }

    // 4 == acl access, 0 == org, 1 == reorg, 2 == job class, 3 == skill
    private static HierarchicalCategoryMapping createMapping(int type) {
        // Returns a new, empty mapping object of the requested kind; loadMappingHash uses one as
        // the query prototype and one per loaded row. An unknown type fails the Verify assertion
        // and, if that call returns, yields null.
        if (type == 4) {
			return new AclAccessMapping();
		} else if (type == 0) {
            return new OrgMapping();
        } else if (type == 1) {
            return new ReOrgMapping();
        } else if (type == 2) {
            return new JobClassMapping();
        } else if (type == 3) {
            return new SkillMapping();
        } else {
            Verify.assertTrue(false, "Invalid mapping type");
            return null;
        }
    }

    /**
     * Clears mapTbl and adds one entry per mapping row, keyed by the source ID and holding the
     * target ID, both as decimal strings. Example: a row with source 12 and target 40 stores "12"
     * -> "40"; a later row with source 12 replaces that value. On failure the table is left
     * cleared or partly filled, and an ExtException is thrown.
     */
    public static void loadMappingHash(Database database, Hashtable mapTbl, int type) throws ExtException {
        // Clearing first means rows deleted from the database no longer linger in the sandbox's
        // table after a reload.
        mapTbl.clear();

        // Stays null, so the select below reads every row of that mapping type's table.
        String whereClause = null;
        ResultSet rs = null;

        try {
            // The prototype only supplies the select; a new object is created for each row below,
            // so every row loads into its own object.
            HierarchicalCategoryMapping exampleMapping = HCProcessor.createMapping(type);
            rs = exampleMapping.select(database, whereClause, null);

            while (rs.next()) {
                HierarchicalCategoryMapping mapping = HCProcessor.createMapping(type);
                mapping.loadFromResultSet(rs, database.getMetaData(), null);
                mapTbl.put(Long.toString(mapping.getSourceId()), Long.toString(mapping.getTargetId()));
            }
        } catch (Throwable t) {
            throw ExtException.wrap(t, "HCProcessor.loadOrgMappingHash()");
        } finally {
            PersistentObject.close(rs);
        }
    }
    //JOB CLASSIFICATIONS

    public static void loadJobClassificationTree(Database database, Sandbox sandbox) throws ExtException {
        JobClassification root = null;

        // As with organizations, the root job classification is created and stored in the sandbox
        // only when the sandbox has none yet.
        if (sandbox.getRootJobClassification() == null) {
            root = new JobClassification();
            root.setSandbox(sandbox);
            sandbox.setRootJobClassification(root);
        }

        loadJobClassifications(database, sandbox.getRootJobClassification());
    }

    /**
     * Refills the sandbox's job classification mappings first. It then reads every job
     * classification row column by column, binds each to the root's sandbox, sorts the list with
     * Util.hierarchyComparator and merges it under jcRoot. Unlike the organization load, it passes
     * no reorganization root and logs no timings.
     */
    public static void loadJobClassifications(Database database, JobClassification jcRoot) throws ExtException {
        //get the jobClassification mappings
        loadJobClassMappings(database, jcRoot.getSandbox());

        LinkedNodeList jobClassifications = new LinkedNodeList();
        ResultSet rs = null;

	    try {
            JobClassification exampleJobCls = new JobClassification();
            rs = exampleJobCls.select(database, null, null);
            while (rs.next()) {
                JobClassification current = new JobClassification();
                current.loadFromResultSet(rs, database.getMetaData(), null);
                current.setSandbox(jcRoot.getSandbox());
                jobClassifications.addLast2(current);
            }

            Collections.sort(jobClassifications, Util.hierarchyComparator);
            // Uses the two-argument mergeIntoList, with no flag and no reorganization root.
            HierarchicalCategory.mergeIntoList(jobClassifications, jcRoot);
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during HCProcessor.doLoadJobClassifications");
        } finally {
            PersistentObject.close(rs);
        }
    }

    //
    // loadJobClassificationBranch (client side)
    //
    public static JobClassification requestJobClassificationBranch(DBReqHeader dbReqHeader, SessionData sessionData, long jcID, Sandbox sbx) throws ExtException {
        // Same exchange as requestOrganizationBranch, for job classifications. It writes the
        // header and the ID, reads a top-down list that ends with the target, merges it under the
        // sandbox's job classification root with a null reorganization root, and returns the last
        // element.
        try {
            ServletConnection conn = new ServletConnection(sessionData, "loadJobClassificationBranch");

            conn.getRequestStream().writeObject(dbReqHeader);
            conn.getRequestStream().writeLong(jcID);

            conn.closeRequest();
            conn.getResponseReader();

            // we get back a list of jobclass to merge
            LinkedNodeList jobclasses = (LinkedNodeList) conn.getResponseStream().readObject();

            BasicHierarchicalCategory.mergeIntoList(jobclasses, sbx.getRootJobClassification(), true, null, -1, false);

            // we detach what we created from the sandbox
            for (JobClassification o : (LinkedNodeList<JobClassification>) jobclasses) {
                // Null entries are skipped, as the server adds the target even when its lookup
                // finds nothing.
                if (o != null) {
                    o.setSandbox(sbx);
                    o.detachSelfFromSandbox(sbx);
                }
            }

            return (JobClassification) jobclasses.getLast();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in loadJobClassificationBranch");
        }
    }

    //
    // loadJobClassificationBranch
    // (on the server side - jobclass and the jobclass on the path leading to it.
    // The ObjectInputStream may well contain other requests.)
    //
    public static void handleLoadJobClassificationBranch(ObjectInputStream req, ObjectOutputStream resp, SessionData sessionData) throws Exception {
        Database database = null;

        // Answers with the path from the top job classification down to the requested one, taken
        // from a server sandbox copy whose job classification tree is reloaded from the database
        // before the lookup.
        try {
            DBReqHeader dbReqHeader = (DBReqHeader) req.readObject();
            database = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader.getTimeout());
            DomainConfig dcd = PSServlet.getConfigData(dbReqHeader.getConnParam().getDomainPath());

            Sandbox sandbox = dcd.getServerSandboxCopy(database, sessionData);

            // The reload also refreshes the sandbox's job class mappings, because
            // loadJobClassifications starts by refilling them.
            loadJobClassificationTree(database, sandbox);
            LinkedNodeList jobclasses = new LinkedNodeList();
            JobClassification targetJC = sandbox.findJobClassification(req.readLong());
            jobclasses.add(targetJC);

            // Same upward walk as for organizations: each parent is prepended, so the root comes
            // first and the target last.
            while (targetJC != null && targetJC.getParent() != null) {
                targetJC = (JobClassification) targetJC.getParent();
                jobclasses.addFirst2(targetJC);
            }

            // send it all back
            resp.writeObject("basicSuccess");
            resp.writeObject(jobclasses);
            resp.flush();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during HCProcessor.doLoadJobClassificationBranch");
        } finally {
            if (database != null) {
                database.close2();
            }
        }
    }

    //SKILLS
    public static void loadSkillTree(Database database, Sandbox sandbox)
            throws ExtException {
        Skill root = null;

        // Creates the root skill once per sandbox; later calls reuse it and merge into it again.
        if (sandbox.getRootSkill() == null) {
            root = new Skill();
            root.setSandbox(sandbox);
            sandbox.setRootSkill(root);
        }

        loadSkills(database, sandbox.getRootSkill());
    }

    /**
     * Mirrors loadJobClassifications for skills. The skill mappings are refilled first, then every
     * skill row is loaded, bound to the root's sandbox, sorted and merged under skillRoot.
     */
    public static void loadSkills(Database database, Skill skillRoot)
            throws ExtException {
        //get the skill mappings
        loadSkillMappings(database, skillRoot.getSandbox());

        LinkedNodeList skills = new LinkedNodeList();
        ResultSet rs = null;

        try {
            Skill exampleSkill = new Skill();
            rs = exampleSkill.select(database, null, null);
            while (rs.next()) {
                Skill current = new Skill();
                current.loadFromResultSet(rs, database.getMetaData(), null);
                current.setSandbox(skillRoot.getSandbox());
                skills.addLast2(current);
            }

            Collections.sort(skills, Util.hierarchyComparator);
            HierarchicalCategory.mergeIntoList(skills, skillRoot);
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during HCProcessor.doLoadSkills");
        } finally {
            PersistentObject.close(rs);
        }
    }

    //
    // loadSkillBranch (client side)
    //
    public static Skill requestSkillBranch(DBReqHeader dbReqHeader, SessionData sessionData, long skillID, Sandbox sbx) throws ExtException {
        // Skill version of the branch request. It writes the header and the skill ID, merges the
        // returned top-down list under the sandbox's root skill and returns the list's last
        // element.
        try {
            ServletConnection conn = new ServletConnection(sessionData, "loadSkillBranch");

            conn.getRequestStream().writeObject(dbReqHeader);
            conn.getRequestStream().writeLong(skillID);

            conn.closeRequest();
            conn.getResponseReader();

            // we get back a list of skills to merge
            LinkedNodeList skills = (LinkedNodeList) conn.getResponseStream().readObject();

            BasicHierarchicalCategory.mergeIntoList(skills, sbx.getRootSkill(), true, null, -1, false);

            // we detach what we created from the sandbox
            for (Skill o : (LinkedNodeList<Skill>) skills) {
                // Every returned skill is given the client sandbox and then detaches itself from
                // it, as in the other branch requests.
                o.setSandbox(sbx);
                o.detachSelfFromSandbox(sbx);
            }

            return (Skill) skills.getLast();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in loadSkillBranch");
        }
    }

    //
    // loadSkillBranch
    // (on the server side - Skill and the Skills on the path leading to it.
    // The ObjectInputStream may well contain other requests.)
    //
    public static void handleLoadSkillBranch(ObjectInputStream req, ObjectOutputStream resp, SessionData sessionData) throws Exception {
        Database database = null;

        // Reloads the skill tree, and with it the skill mappings, into the server sandbox copy. It
        // then answers with the path from the top skill down to the requested one.
        try {
            DBReqHeader dbReqHeader = (DBReqHeader) req.readObject();
            database = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader.getTimeout());
            DomainConfig dcd = PSServlet.getConfigData(dbReqHeader.getConnParam().getDomainPath());

            Sandbox sandbox = dcd.getServerSandboxCopy(database, sessionData);

            loadSkillTree(database, sandbox);
            LinkedNodeList skills = new LinkedNodeList();
            Skill targetSkill = sandbox.findSkill(req.readLong());
            skills.add(targetSkill);

            while (targetSkill != null && targetSkill.getParent() != null) {
                targetSkill = (Skill) targetSkill.getParent();
                skills.addFirst2(targetSkill);
            }

            // send it all back
            resp.writeObject("basicSuccess");
            resp.writeObject(skills);
            resp.flush();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during HCProcessor.doLoadSkillBranch");
        } finally {
            if (database != null) {
                database.close2();
            }
        }
    }

    //
    // saveHierarchicalCategories (client side)
    //
	public static void requestSaveHierarchicalCategories(DBReqHeader dbReqHeader, SessionData sessionData, LinkedNodeList hierarchicalCategories, LinkedNodeList reorganizations) throws ExtException {
        // Sends changed categories and reorganization records to the server to be saved, then
        // updates the local objects from the reply. Nothing is sent when both lists are null or
        // empty. The request holds the header, the category list and the reorganization list. The
        // reply holds the user version as a long, then a map from internal ID to the server's copy
        // of each category whose slots changed.
        if ((hierarchicalCategories == null || hierarchicalCategories.isEmpty()) &&
		    (reorganizations == null || reorganizations.isEmpty())) {
			return;
        }

        try {
            ServletConnection conn = new ServletConnection(sessionData, "saveHierarchicalCategories");

            conn.getRequestStream().writeObject(dbReqHeader);
            conn.getRequestStream().writeObject(hierarchicalCategories);
			conn.getRequestStream().writeObject(reorganizations);

			conn.closeRequest();
            conn.getResponseReader();

            // The version the server gave this save; every saved category and reorganization
            // record below is stamped with it.
            long userVersion = conn.getResponseStream().readLong();

            // readObject() returns Hashmap<Long, BasicHierarchicalCategory>
			HashMap slotproject = (HashMap) conn.getResponseStream().readObject();

			conn.closeResponse();

            // A null category list is replaced by an empty one, so only the reorganization part
            // runs.
            ExtIterator iter = (hierarchicalCategories != null ? hierarchicalCategories : new LinkedNodeList()).extIterator();
            for (iter.reset(); iter.hasNext();) {
                BasicHierarchicalCategory current = (BasicHierarchicalCategory) iter.next();
				current.setUserVersion(userVersion);
				// Only categories whose slots changed on the server come back in the map; for the
				// rest, other is null and the local slots are kept. Example: if the map holds IDs
				// 5 and 8, category 5 takes the server's slots while category 9 keeps its own.
				BasicHierarchicalCategory other = (BasicHierarchicalCategory) slotproject.get(new Long(current.getInternalId()));
                if (other != null) {
                    current.setSlots(other.getSlots());
                }

                if (current instanceof HierarchicalCategory && other instanceof HierarchicalCategory) {
                    ((HierarchicalCategory) current).setNameSlots(((HierarchicalCategory) other).getNameSlots());
                    ((HierarchicalCategory) current).setDescriptionSlots(((HierarchicalCategory) other).getDescriptionSlots());
                }

                // everything is now in the KNOWN state (state == 1)
				current.setDBstate(1);
                // Together with state 1, clearing the modified flag marks the object as matching
                // what was just stored.
                current.setModified(false);
            }

			// reparent saved organizations under the sandbox's reorganization root
			if (reorganizations != null) {
				// The kind of save is judged by the first element: the category list's first
				// element if it has any, otherwise the reorganization list's. Only a plain
				// Organization, not a ReOrganization, leads to the reparenting below.
				Object first = (hierarchicalCategories == null || hierarchicalCategories.isEmpty())
					? reorganizations.getFirst() : hierarchicalCategories.getFirst();
				if (first instanceof Organization &&
					! (first instanceof ReOrganization)) {
					iter = reorganizations.extIterator();
					while (iter.hasNext()) {
						Organization current = (Organization) iter.next();
						current.setUserVersion(userVersion);
						// Children are dropped before reparenting, so each record hangs under the
						// reorganization root with no children of its own.
						if (current.hasChildren()) {
							current.getChildList().clear();
						}
						// The parent comes from Util.getClientSandbox(), not from the record's own
						// sandbox; the link is set on both sides, on the child and on the root.
						BasicHierarchicalCategory parent = (BasicHierarchicalCategory) Util.getClientSandbox().getReorganizationRoot();
						current.setParentCategory(parent);
						Util.getClientSandbox().getReorganizationRoot().addChild(current);
					}
				}
				// The reorganization list is emptied whether or not reparenting happened, so a
				// successful save consumes the caller's list.
				reorganizations.clear();
			}
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in saveHierarchicalCategories");
        }
    }

    //
    // handleSaveHierarchicalCategoriesReq (server side)
    //
    public static void handleSaveHierarchicalCategories(ObjectInputStream req, ObjectOutputStream resp, SessionData sessionData) throws Exception {
        // Saves the received reorganization records and then the categories in one transaction,
        // and replies with the user version and the categories whose slots changed. The generation
        // number comes from allocateGenerationNumber called with 1000 and is released in finally
        // whatever happens.
        long userVersion = -1;
        Database database = null;
        boolean gotException = false;
        // One timestamp serves the whole request, so every slot added or updated in this save uses
        // the same time.
        long now = System.currentTimeMillis();
        // Collects the categories whose slots changed, keyed by internal ID; the reply sends this
        // map so the client can copy the server's slots.
        HashMap<Long, BasicHierarchicalCategory> copies = new HashMap<>();
        DomainConfig dcd = null;

		boolean orgSave = false;

		try {
            DBReqHeader dbReqHeader = (DBReqHeader) req.readObject();
            userVersion = GenerationNumberProcessor.allocateGenerationNumber(dbReqHeader, sessionData, 1000);

            database = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader.getTimeout());
            // save it all or do nothing
            database.getConnection().setAutoCommit(false);

            // The two lists are read in the order the client wrote them, categories first and then
            // reorganization records; either may be null.
            LinkedNodeList hcr = (LinkedNodeList) req.readObject();
			LinkedNodeList reorgs = (LinkedNodeList) req.readObject();

			// do the reorg records first
			if (reorgs != null) {
				ExtIterator iter = reorgs.extIterator();
				iter.reset();
				// A single dummy category with ID -99999 is shared as the slot value added at time
				// now to every reorganization record.
				BasicHierarchicalCategory.DummyBHC slotDummy = new BasicHierarchicalCategory.DummyBHC();
                slotDummy.setInternalId(-99999);
                while (iter.hasNext()) {
                    BasicHierarchicalCategory current = (BasicHierarchicalCategory) iter.next();
					// save mappings for hierarchical categories
					if (current instanceof HierarchicalCategory) {
						ReOrganizationProcessor.mapCategoryToParent(database, sessionData,
							(HierarchicalCategory) current);
					}
					// save the organization specific access control
					if (current instanceof Organization) {
						// Organizations also get their access table entries rebuilt and are
						// stamped with this save's user version.
						OrganizationAccessProcessor.updateAccessTable(sessionData, database, (Organization) current);
						((Organization) current).setUserVersion(userVersion);
					}
					current.addSlot(now, slotDummy);

					// Every reorganization record is stored with parent ID -99999 and its lock
					// cleared. The category pass below also clears the lock of any record with
					// that parent ID, and handleLockAllHistoricalOrgs deletes organization rows
					// whose parent ID is -99999.
					current.setParentId(-99999);
                    current.setInternalLock(0);
                    // Blob-backed and column-backed records use different update overloads; both
                    // receive true as the last argument.
                    if (current.usesBlobRecords()) {
                        current.update(database, sessionData, null, true);
                    } else {
                        current.update(database, sessionData, null, null, true);
                    }
				}
			}

			// determine if we are saving organizations
			if (reorgs != null && !reorgs.isEmpty()) {
				// orgSave decides whether the org/org table is rebuilt after the writes. It looks
				// at the first reorganization record if there is one, otherwise at the first
				// category; only a plain Organization, not a ReOrganization, sets it.
				BasicHierarchicalCategory current = (BasicHierarchicalCategory) reorgs.getFirst();
				if (current instanceof Organization && ! (current instanceof ReOrganization)) {
					orgSave = true;
				}
			} else {
				BasicHierarchicalCategory current = (BasicHierarchicalCategory) hcr.getFirst();
				if (current instanceof Organization && ! (current instanceof ReOrganization)) {
					orgSave = true;
				}
			}

			// then save the other records
			if (hcr != null) {
                ExtIterator iter = hcr.extIterator();
                int state;
				for (iter.reset(); iter.hasNext();) {
                    BasicHierarchicalCategory current = (BasicHierarchicalCategory) iter.next();
                    // Records held under parent -99999 have their lock cleared before they are
                    // written.
                    if (current.getParentId() == -99999) {
                        current.setInternalLock(0);
                    }
                    state = current.getDBstate();
                    // State 2 records are inserted as new rows. States 3 and 5 are updated, or
                    // inserted when that option is on and the row is new. Other states are not
                    // written, though organizations still get their access table rebuilt below.
                    if (state == 2) {
                        current.setUserVersion(userVersion);
                        // add the slots for now, remember the category if any slot changed
                        boolean tochange = false;
                        // ensureSlot, updateName and updateDescription each return true when they
                        // changed a slot for time now; any true puts the category into the reply
                        // map.
                        if (current.ensureSlot(now)) {
                            tochange = true;
                        }
                        if (current instanceof HierarchicalCategory) {
                            if (((HierarchicalCategory) current).updateName(now)) {
                                tochange = true;
                            }
                            if (((HierarchicalCategory) current).updateDescription(now)) {
                                tochange = true;
                            }
                        }
                        if (tochange) {
                            copies.put(new Long(current.getInternalId()), current);
                        }

                        current.insert(database, sessionData, null);

                    } else if (state == 3 || state == 5) {
                        // 5 (create/update) writes a copy of another database's row, as the offline
                        // synchronization does: its version is not checked against this database's
                        current.setUserVersion(userVersion);
                        // add the slots for now, remember the category if any slot changed
                        boolean tochange = false;
                        if (current.ensureSlot(now)) {
                            tochange = true;
                        }
                        if (current instanceof HierarchicalCategory) {
                            if (((HierarchicalCategory) current).updateName(now)) {
                                tochange = true;
                            }
                            if (((HierarchicalCategory) current).updateDescription(now)) {
                                tochange = true;
                            }
                        }
                        if (tochange) {
                            copies.put(new Long(current.getInternalId()), current);
                        }

                        boolean pushed = false;
                        // When Util.isInsertIfNewEnabled() is on, insertIfNew is tried first; a
                        // nonzero result counts as written, and the update is skipped.
                        if (Util.isInsertIfNewEnabled()) {
                            pushed = (current.insertIfNew(database, sessionData, current.usesBlobRecords()) != 0);
                        }

                        if (!pushed) {
                            if (current.usesBlobRecords()) {
                                // The last argument is true only for state 3, so state 5 records
                                // go through the same update with it set to false.
                                current.update(database, sessionData, null, state == 3);
                            } else {
                                current.update(database, sessionData, null, null, state == 3);
                            }
                        }
                    }

					// rebuild the org to access mapping table as needed
					if (current instanceof Organization) {
						OrganizationAccessProcessor.updateAccessTable(sessionData, database, (Organization) current);
					}
                }
            }

			// rebuild the org/org association table if we've saved organizations
			if (orgSave) {
				// The org/org table is rebuilt once for the whole save, after every record is
				// written, with -1 for both of its first two arguments.
				OrgOrgTable.rebuildOrgOrg(-1, -1, database,
					database.getMetaData());
			}

			// The domain config is fetched only after every write succeeded; on failure it stays
			// null, which also prevents the sandbox refresh after the reply.
			dcd = PSServlet.getConfigData(dbReqHeader.getConnParam().getDomainPath());

        } catch (Throwable t) {
            gotException = true;
            throw ExtException.wrap(t, "Error saving Organizations, Job Classifications, or Skills");
        } finally {
            // The generation number is released first in finally, even when allocation failed and
            // userVersion is still -1.
            GenerationNumberProcessor.releaseInUseGenerationNumber(userVersion);
            if (database != null) {
                // On failure the whole transaction is rolled back and the connection closed. On
                // success it is committed and kept open for the sandbox refresh after the reply.
                if (gotException) {
                    database.getConnection().rollback();
                    database.getConnection().close();
                    database = null;
                } else {
                    database.getConnection().commit();
                }
            }
        }

        // The reply is sent only after the commit: the status string, the user version, then the
        // map of changed copies. A failure while sending or refreshing is reported, not rethrown,
        // because the data is already committed.
        try {
            // send it all back
            resp.writeObject("basicSuccess");
            resp.writeLong(userVersion);
            resp.writeObject(copies);
            resp.flush();
            if (database != null) {
                if (dcd != null && !gotException) {
                    // refresh the persistent sandbox
                    dcd.updatePersistentSandbox(database);
                }
                database.getConnection().close();
                database = null;
            }
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Error when sending response to client in HCProcessor.doSaveHierarchicalCategoriesReq():");
        } finally {
            // A last close attempt in case the block above failed before closing; SQL errors from
            // it are ignored.
            try {
                if (database != null) {
                    database.getConnection().close();
                }
            } catch (SQLException e) {
                // assume ok
            }
        }
    }

    //
    // unlockHierarchicalCategories (client side)
    //
    public static void requestUnlockHierarchicalCategories(DBReqHeader dbReqHeader, SessionData sessionData, ArrayList hierarchyIDArray, int hierarchicalType) throws ExtException {
        // Asks the server to unlock the given IDs of one hierarchy type; an empty list returns at
        // once without a server call. The reply lists the categories that could not be unlocked,
        // and only the first is checked. If it still carries a nonzero internal lock, a
        // LockException is thrown, and the catch below wraps it in an ExtException.
        if(hierarchyIDArray.isEmpty()) {
            return;
        }
        try {
            ServletConnection conn = new ServletConnection(sessionData, "unlockHierarchicalCategories");

            conn.getRequestStream().writeObject(dbReqHeader);
            conn.getRequestStream().writeObject(hierarchyIDArray);
            conn.getRequestStream().writeInt(hierarchicalType);

            conn.closeRequest();
            conn.getResponseReader();

            ArrayList lockedObjects = (ArrayList) conn.getResponseStream().readObject();
            conn.closeResponse();
            if (lockedObjects != null && !lockedObjects.isEmpty()) {
                BasicHierarchicalCategory entity = (BasicHierarchicalCategory) lockedObjects.get(0);
                if (entity.getInternalLock() != 0) {
                    throw new LockException(entity);
                }
            }
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in unlockHierarchicalCategories");
        }
    }

    //
    // lockAllHistoricalOrgObjects (client side)
    //
	public static long requestLockAllHistoricalOrgs(DBReqHeader dbReqHeader, SessionData sessionData) throws LockException, ExtException {
        // Sends only the header and reads back a long and a list. A nonempty list raises a
        // LockException for its first entry, which is rethrown as it is, while any other failure
        // is wrapped; otherwise the long is returned.
        try {
			ServletConnection conn = new ServletConnection(sessionData, "clearOrgHistoryFromObjects");

            conn.getRequestStream().writeObject(dbReqHeader);

			conn.closeRequest();
			conn.getResponseReader();

			long userVersion = conn.getResponseStream().readLong();

			ArrayList lockedObjects = (ArrayList) conn.getResponseStream().readObject();

			conn.closeResponse();

			if (lockedObjects != null && !lockedObjects.isEmpty()) {
                PersistentObject entity = (PersistentObject) lockedObjects.get(0);
				throw new LockException(entity);
			}
			return userVersion;
		} catch (LockException le) {
			throw le;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in lockAllHistoricalOrgObjects");
        }
    }

    //
    // lockHierarchicalCategories (client side)
    //
	public static long requestLockHierarchicalCategories(DBReqHeader dbReqHeader, SessionData sessionData, ArrayList hierarchyIDArray, int hierarchicalType, long timeout) throws LockException, ExtException {
        // An empty ID list returns 0 without contacting the server. The request holds the header,
        // the ID list, the type and the timeout. The long read first is returned when the reply's
        // list is empty; otherwise a LockException for the list's first entry is thrown unwrapped.
        if (hierarchyIDArray.isEmpty()) {
            return 0;
        }
        try {
            ServletConnection conn = new ServletConnection(sessionData, "lockHierarchicalCategories");

			conn.getRequestStream().writeObject(dbReqHeader);
            conn.getRequestStream().writeObject(hierarchyIDArray);
            conn.getRequestStream().writeInt(hierarchicalType);
			conn.getRequestStream().writeLong(timeout);

			conn.closeRequest();
            conn.getResponseReader();

			long userVersion = conn.getResponseStream().readLong();

			ArrayList lockedObjects = (ArrayList) conn.getResponseStream().readObject();
            conn.closeResponse();
            if (lockedObjects != null && !lockedObjects.isEmpty()) {
                BasicHierarchicalCategory entity = (BasicHierarchicalCategory) lockedObjects.get(0);
                throw new LockException(entity);
            }
			return userVersion;
        } catch (LockException le) {
			throw le;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failure in lockHierarchicalCategories");
        }
    }

    //
    // lockAllHistoricalOrgObjects (server side)
    //
	public static void handleLockAllHistoricalOrgs(ObjectInputStream req, ObjectOutputStream resp, SessionData sessionData) throws Exception {
        // Tries to lock every Person row and every Cost row. Only if all locks succeed does it
        // rewrite them against the current organization tree, restart their organization history
        // and delete the organizations held under parent -99999. If any lock fails, the rows it
        // did lock are unlocked and nothing else changes. The reply is a status string, 0 (done)
        // or 1 (not locked), and the entities whose lock failed.
        ResultSet rs = null;
        Database database = null;
        long userVersion = 0;

        boolean lockedAll = true;
        try {
            DBReqHeader dbReqHeader = (DBReqHeader) req.readObject();
            database = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader.getTimeout());

			// Holds at most one Person and one Cost, since each locking loop stops at its first
			// failure.
			ArrayList lockedobjects = new ArrayList(); // empty list of locked objects

			// clear historical orgs from Person objects but only if all objects can be locked
			// first lock all Person objects
			// select all Person objects
			PersistentObject entity;
			Person persondef = new Person();
			Cost costdef = new Cost();

			LinkedNodeList list = new LinkedNodeList();

			// All Person rows are loaded into memory and the result set is closed before any lock
			// call is made.
			rs = persondef.select(database, null, null);
			while (rs.next()) {
				Person current = new Person();
				current.loadFromResultSet(rs, database.getMetaData(), null);
				list.addLast2(current);
			}
			PersistentObject.close(rs);

			for (Iterator iter = list.iterator(); iter.hasNext();) {
				entity = (Person) iter.next();
				// A lock result of 0 is treated as failure; on success the in-memory copy is given
				// the current person's ID as its lock, and the session ID, so it matches the lock
				// just taken.
				if (entity.lock(database, sessionData) == 0) {
					lockedAll = false;
					lockedobjects.add(entity);
					break;
				} else {
					entity.setInternalLock(sessionData.getInternalPersonID());
					entity.setSessionID(sessionData.getSessionID());
				}
			}

			// select all Cost objects
			LinkedNodeList costlist = new LinkedNodeList();
			// Cost rows are read from their blob column, leaving out the row with internal ID
			// -100. This loop runs even after a Person lock failed, so some Costs may be locked
			// here and then released in the else branch below.
			rs = PersistentObject.blobSelect(database, "WHERE " +
				CostTable.colInternalId.getFullName(database.getMetaData()) + " != " +
				-100L, CostTable.colCostObj);
			while (rs.next()) {
				costlist.addLast2((Cost) PersistentObject.loadFromBlobResultSet(rs, CostTable.colCostObj, database.getMetaData()));
			}
			PersistentObject.close(rs);

			for (Iterator iter = costlist.iterator(); iter.hasNext();) {
				entity = (Cost) iter.next();
				if (entity.lock(database, sessionData) == 0) {
					lockedAll = false;
					lockedobjects.add(entity);
					break;
				} else {
					entity.setInternalLock(sessionData.getInternalPersonID());
					entity.setSessionID(sessionData.getSessionID());
				}
			}

			// based on usability allocate a new version and continue or unlock and return
            if (lockedAll) {
                // With every lock held, a server sandbox copy is loaded with the full organization
                // tree so that Persons and Costs can be rewritten against it.
                DomainConfig dcd = PSServlet.getConfigData(dbReqHeader.getConnParam().getDomainPath());
                Sandbox sandbox = dcd.getServerSandboxCopy(database, sessionData);
                loadOrganizations(database, sandbox);

				// create the temporal key and generation number for the version
				int sourcerecords = list.size() + costlist.size();
				// One temporal key is used for every Person and Cost rewrite. The generation
				// number request below scales with the rows: 40 Persons and 10 Costs ask with 1000
				// * 50 = 50000.
				long now = Util.getTemporalKey();
				// set the version of the object we lock
				userVersion = GenerationNumberProcessor.allocateGenerationNumber(dbReqHeader,
					sessionData, 1000 * sourcerecords);

				// synchronize the Person objects against the sandbox data and clear the historical orgs
				for (Iterator iter = list.iterator(); iter.hasNext();) {
					Person person = (Person) iter.next();
					// Each Person is set up again from the sandbox at time now and its current
					// slot reset; it is then unlocked and given the new version as group ID before
					// the update.
					person.initFromSandbox(sandbox, now);
					person.resetCurrentSlot();
					person.setInternalLock(0);
                    person.setGroupId(userVersion);
					person.update(database, sessionData, null);
				}

				// synchronize the Cost objects against the sandbox
				for (Iterator iter = costlist.iterator(); iter.hasNext();) {
					Cost cost = (Cost) iter.next();
					// Costs are bound to the sandbox before resolveReferences(now), then their
					// organization history is restarted; they are unlocked and versioned the same
					// way as Persons.
					cost.setSandbox(sandbox);
					cost.resolveReferences(now);
					cost.restartOrgHistory();
					cost.setInternalLock(0);
					cost.setGroupId(userVersion);
					cost.update(database, sessionData, null);
				}

				// delete the placeholder organization node
				Organization org = new Organization();
				// Removes every organization row whose parent ID is -99999, the parent value the
				// save handler gives reorganization records.
				org.deleteRecordsFromMyTable(database, sessionData,
					"WHERE " + OrganizationTable.parentOrgId.getFullName(database.getMetaData()) +
					" = " + -99999L);
            } else {
                // unlock any Persons that were locked
                for (Iterator iter = list.iterator(); iter.hasNext();) {
                    entity = (Person) iter.next();
                    // Only entities whose in-memory lock belongs to the current user are unlocked
                    // and written back.
                    if (entity.isLockedByCurrentUser(sessionData)) {
					entity.setInternalLock(0);
                    entity.update(database, sessionData, null);
				}
				}

				// release any Cost objects locked
				for (Iterator iter = costlist.iterator(); iter.hasNext();) {
					entity = (Cost) iter.next();
					if (entity.isLockedByCurrentUser(sessionData)) {
						entity.setInternalLock(0);
                        entity.update(database, sessionData, null);
                    }
                }
            }

			// return 1 to indicate lock not obtained - no changes made
			long result = lockedAll ? 0L : 1L;

			// The reply carries result 0 when every lock succeeded and 1 otherwise; the database
			// is closed before the reply is written.
			if (database != null) {
                database.close2();
            }

			resp.writeObject("basicSuccess");
			resp.writeLong(result);
			resp.writeObject(lockedobjects);
            resp.flush();
            
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during HCProcessor.doLockAllHistoricalOrgObjects");
        } finally {
			// return the version number as unused
			GenerationNumberProcessor.releaseInUseGenerationNumber(userVersion);

            PersistentObject.close(rs);
            try {
                if (database != null) {
					database.getConnection().close();
                }
            } catch(SQLException e) {
                // assume ok here
            }
        }
    }

    /**
     * Perform hierarchical category locking. Request format: DBREQHEADER, ARRAYLIST (Long), INT (TYPEID: 0==Org,
     * 1==RE, 2==JC, 3==Skill, 5==PortfolioFolder), LONG (time). Response format: RESPONSECODE (ok, exception), FLAGS
     * (0==ok, 1==was-another-lock-failure, 4096 == changed after time), ARRAYLIST (HierarchicalCategories)
     */
    public static void handleLockOrganizations(ObjectInputStream req, ObjectOutputStream resp,
            SessionData sessionData) throws Exception {

        ResultSet rs = null;
        Database database = null;
        boolean allSucceeded = true;

        try {
            DBReqHeader dbReqHeader = (DBReqHeader) req.readObject();
            database = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader.getTimeout());

            ArrayList idList = (ArrayList) req.readObject();
            int hierType = req.readInt();
            long time = req.readLong();

            // result list of items that could not be locked
            ArrayList lockedItems = new ArrayList();
            BasicHierarchicalCategory protoType;

            // The type code picks a prototype object whose lock, select and table definition are
            // reused for every ID; an unknown code logs an error and leaves the prototype null.
            switch (hierType) {
                case 0:
                    protoType = new Organization();
                    break;
                case 1:
                    protoType = new ReOrganization();
                    break;
                case 2:
                    protoType = new JobClassification();
                    break;
                case 3:
                    protoType = new Skill();
                    break;
                case 5:
                    protoType = new PortfolioFolder();
                    break;
                default:
                    log.error("Invalid HC type sent to doLockHierarchicalCategoriesReq");
                    protoType = null;
                    break;
            }

            // foreach id, lock it; on the first failure read the item with its current lock and stop
            for (Iterator iter = idList.iterator(); iter.hasNext();) {
                long currentId = (Long) iter.next();
                protoType.setInternalId(currentId);
                // A nonzero lock result counts as success and moves on to the next ID. On the
                // first failure the item is read with its current lock and the loop stops, so
                // later IDs are never tried and IDs locked earlier stay locked. Example: with IDs
                // [7, 9, 12] and 9 held elsewhere, 7 gets locked, 9 is reported and 12 is skipped.
                if (protoType.lock(database, sessionData) != 0) {
                    continue;
                }
                allSucceeded = false;

                // Rows are matched on the table's secondary column, taken from its
                // HCColumnProvider table definition.
                String where = "WHERE " + ((HCColumnProvider) protoType.getTableDef()).getSecondaryColumn().getFullName(database.getMetaData()) + " = " + currentId;

                if (protoType instanceof ReOrganization) {
                    // Blob-backed types are read with the extra true argument, and the long in
                    // result column 4 is copied into the loaded object's internal lock, so the
                    // reply carries the lock value stored for that row.
                    rs = PersistentObject.blobSelect(database, where, ReOrganizationTable.orgObjColumn, true);
                    if (rs.next()) {
                        ReOrganization org = (ReOrganization) PersistentObject.loadFromBlobResultSet(rs, ReOrganizationTable.orgObjColumn, database.getMetaData());
                        org.setInternalLock(PersistentObject.getLongFromResultSet(rs, 4));
                        lockedItems.add(org);
                    }
                    PersistentObject.close(rs);
                } else if (protoType instanceof Organization) {
                    rs = PersistentObject.blobSelect(database, where, OrganizationTable.orgObjCol, true);
                    if (rs.next()) {
                        Organization org = (Organization) PersistentObject.loadFromBlobResultSet(rs,
                                OrganizationTable.orgObjCol, database.getMetaData());

                            org.setInternalLock(PersistentObject.getLongFromResultSet(rs, 4));
                        lockedItems.add(org);
                    }
                    PersistentObject.close(rs);
                } else if (protoType instanceof PortfolioFolder) {
                    rs = PersistentObject.blobSelect(database, where, PortfolioFolderTable.folderObjCol, true);
                    if (rs.next()) {
                        PortfolioFolder port = (PortfolioFolder) PersistentObject.loadFromBlobResultSet(rs, 
                                PortfolioFolderTable.folderObjCol, database.getMetaData());
                        port.setInternalLock(PersistentObject.getLongFromResultSet(rs, 4));
                        lockedItems.add(port);
                    }
                    PersistentObject.close(rs);
                } else {
                    // Column-backed types, here job classifications and skills, are read through
                    // the prototype's own select into a new instance for the ID.
                    rs = protoType.select(database, where, null);
                    if (rs.next()) {
                        BasicHierarchicalCategory current = protoType.createInstance(null, currentId);
                        current.loadFromResultSet(rs, database.getMetaData(), null);
                        lockedItems.add(current);
                    }
                    PersistentObject.close(rs);
                }
                break;
            }

            // check for items changed after the given time, then for a failed lock
            long flags = 0;
            // Flags are 4096 if any requested row's primary column is later than time, else 1 if a
            // lock failed, else 0. The change check comes first, so it wins. Example: with time
            // 500, one row at 620 gives 4096 even if a lock also failed; no row above 500 and a
            // failed lock give 1.
            for (Iterator citer = idList.iterator(); citer.hasNext();) {
                String currentInClause = SqlListBuilder.joinSql(citer);
                if (PersistentObject.getCount(database, protoType, "WHERE (" +
                        ((HCColumnProvider) protoType.getTableDef()).getSecondaryColumn().getFullName(database.getMetaData()) +
                        " IN (" + currentInClause + ")) AND (" +
                        ((HCColumnProvider) protoType.getTableDef()).getPrimaryColumn().getFullName(database.getMetaData()) +
                        " > " + time + ")") > 0) {
                    flags = 4096L;
                    break;
                }

                if (!allSucceeded) {
                    flags = 1L;
                    break;
                }
            }

            // The database is closed before the reply; the finally block closes the connection
            // again and ignores SQL errors from that.
            if (database != null) {
                database.close2();
            }

            resp.writeObject("basicSuccess");
            resp.writeLong(flags);
            resp.writeObject(lockedItems);
            resp.flush();

        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during HCProcessor.doLockOrganizations");
        } finally {
            PersistentObject.close(rs);
            try {
                if (database != null) {
                    database.getConnection().close();
                }
            } catch (SQLException e) {
                // assume ok
            }
        }
    }

    // Request format: DBREQHEADER, ARRAYLIST (Long),
    // INT (TYPEID: 0==Org, 1==RE, 2==JC, 3==Skill, 5==PortfolioFolder)
    //
    // Response format:
    // RESPONSECODE (ok, exception),
    // ARRAYLIST (HierarchicalCategories that could not be unlocked)
    public static void handleUnlockOrganizations(ObjectInputStream req, ObjectOutputStream resp,
            SessionData sessionData) throws Exception {

        ResultSet rs = null;
        Database database = null;
        // final result
        ArrayList orgs = new ArrayList();

        try {
            DBReqHeader dbReqHeader = (DBReqHeader) req.readObject();
            database = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader.getTimeout());

            ArrayList idList = (ArrayList) req.readObject();
            int hierType = req.readInt();

            BasicHierarchicalCategory protoType;

            // Uses the same type codes and prototype choice as handleLockOrganizations.
            switch (hierType) {
                case 0:
                    protoType = new Organization();
                    break;
                case 1:
                    protoType = new ReOrganization();
                    break;
                case 2:
                    protoType = new JobClassification();
                    break;
                case 3:
                    protoType = new Skill();
                    break;
                case 5:
                    protoType = new PortfolioFolder();
                    break;
                default:
                    log.error("Invalid HC type sent to doUnlockHierarchicalCategoriesReq");
                        protoType = null;
                    break;
            }

            // unlock everything
            BasicHierarchicalCategory currentOrg;
            for (Iterator iter = idList.iterator(); iter.hasNext();) {
                long currentId = (Long) iter.next();
                protoType.setInternalId(currentId);
                // Every ID is tried. An unlock result of 0 counts as not unlocked, and that item
                // is read back, without its lock column, and added to the reply. Example: for IDs
                // [3, 4] where only 4 fails, the reply holds just the item for 4.
                if (protoType.unlock(database, sessionData) == 0) {
                    String where = "WHERE " + ((HCColumnProvider) protoType.getTableDef()).getSecondaryColumn().getFullName(database.getMetaData()) + " = " + currentId;
                    if (protoType instanceof ReOrganization) {
                        rs = PersistentObject.blobSelect(database, where, ReOrganizationTable.orgObjColumn);
                        if (rs.next()) {
                            orgs.add((ReOrganization) PersistentObject.loadFromBlobResultSet(rs, ReOrganizationTable.orgObjColumn, database.getMetaData()));
                        }
                        PersistentObject.close(rs);
                    } else if (protoType instanceof Organization) {
                        rs = PersistentObject.blobSelect(database, where, OrganizationTable.orgObjCol);
                        if (rs.next()) {
                            orgs.add((Organization) PersistentObject.loadFromBlobResultSet(rs, OrganizationTable.orgObjCol, database.getMetaData()));
                        }
                        PersistentObject.close(rs);
                    } else if (protoType instanceof PortfolioFolder) {
                        rs = PersistentObject.blobSelect(database, where, PortfolioFolderTable.folderObjCol);
                        if (rs.next()) {
                            orgs.add((PortfolioFolder) PersistentObject.loadFromBlobResultSet(rs, PortfolioFolderTable.folderObjCol,database.getMetaData()));
                        }
                        PersistentObject.close(rs);
                    }  else {
                        rs = protoType.select(database, where, null);
                        if (rs.next()) {
                            currentOrg = protoType.createInstance(null, currentId);
                            currentOrg.loadFromResultSet(rs, database.getMetaData(), null);
                            orgs.add(currentOrg);
                        }
                        PersistentObject.close(rs);
                    }
                }
            }

            if (database != null) {
                database.close2();
            }

            resp.writeObject("basicSuccess");
            resp.writeObject(orgs);
            resp.flush();
            
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during HCProcessor.doUnlockOrganizations");
        } finally {
            PersistentObject.close(rs);
            try {
                if (database != null) {
                    database.getConnection().close();
                }
            } catch (SQLException e) {
                // assume ok
            }
		}
	}

    /**
     * Converts old-format organization and reorganization rows into the current objects and writes
     * progress to the client as it goes. For each table it first writes the row count as a string,
     * then one formatted message per row with the running counter and that count, for example 3
     * and 120 for the third of 120 rows. Each converted object is written back with update(...,
     * false).
     */
    public static void convertTo20(ObjectOutputStream resp, Database database,
        SessionData sessionData) throws ExtException {

        ResultSet rs = null;
        try {
            Organization.Pre2_0_Organization o_obj = new Organization.Pre2_0_Organization();
            int max = PersistentObject.getCount(database, o_obj, null);

            resp.writeObject(String.valueOf(max));
            resp.flush();
            rs = o_obj.select(database, null, null);

            int counter = 0;
            while (rs.next()) {
                // write partial status back to client to show progress and
                // checkalive
                counter++;
                resp.writeObject(
                    MessageFormat.format(
                        messages.getString("Updating_organization_0_"), new Integer(counter), new Integer(max)));
                resp.flush();

                // load the object
                o_obj = new Organization.Pre2_0_Organization();
                o_obj.loadFromResultSet(rs, database.getMetaData(), null);
                Organization n_obj = new Organization();

				// copyFromLegacy moves the old fields across, but the parent ID is set separately
				// from getLegacyParentId().
				n_obj.copyFromLegacy(o_obj);
				n_obj.setParentId(o_obj.getLegacyParentId());
                n_obj.update(database, sessionData, null, false);
            }
            // The first result set is closed before the second select reuses rs.
            PersistentObject.close(rs);

            ReOrganization.Pre2_0_ReOrganization ro_obj =
                new ReOrganization.Pre2_0_ReOrganization();
            max = PersistentObject.getCount(database, ro_obj, null);

            resp.writeObject(String.valueOf(max));
            resp.flush();

            rs = ro_obj.select(database, null, null);

            counter = 0;
            while (rs.next()) {
                // write partial status back to client to show progress and
                // checkalive
                counter++;
                resp.writeObject(
                    MessageFormat.format(
                        messages.getString("Updating_reorganization_0_"), new Integer(counter), new Integer(max)));
                resp.flush();

                // load the object
                ro_obj = new ReOrganization.Pre2_0_ReOrganization();
                ro_obj.loadFromResultSet(rs, database.getMetaData(), null);
                ReOrganization n_obj = new ReOrganization();

                // copy from the old format
                n_obj.copyFieldsFrom(ro_obj);
                // parent is copied from the pre 2.0 record
                n_obj.setParentId(ro_obj.getParentId());
				n_obj.update(database, sessionData, null, false);
			}
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during HCProcessor.convertFor20");
        } finally {
            PersistentObject.close(rs);
        }
    }

	/**
	 * Rewrites every organization blob with its permission ACL reset and its primary, secondary
	 * and tertiary slots set up at 0. It sends the same count-then-progress messages as
	 * convertTo20, and the total comes from counting rows through a new Organization used only as
	 * a carrier.
	 */
	public static void convertTo30(ObjectOutputStream resp, Database database,
		SessionData sessionData) throws ExtException {

		ResultSet rs = null;
		try {
			// create a carrier Organization to get at the database functionality
			Organization carrier = new Organization();
			int max = PersistentObject.getCount(database, carrier, null);

			resp.writeObject(String.valueOf(max));
            resp.flush();

			rs = PersistentObject.blobSelect(database, null, OrganizationTable.orgObjCol);
			int counter = 0;
			while (rs.next()) {
				// write partial status back to client to show progress and
                // checkalive
				counter++;
				resp.writeObject(
                    MessageFormat.format(
                        messages.getString("Updating_organization_0_"), new Integer(counter), new Integer(max)));
                resp.flush();

				// get the object from the blob
				Organization organization =
                    (Organization) PersistentObject.loadFromBlobResultSet(rs, OrganizationTable.orgObjCol, database.getMetaData());

				// reset the access control list and the slots
				organization.getPermissionAcl().reset();
				organization.initPrimarySlot(0);
				organization.ensureSecondarySlot(0);
				organization.ensureTertiarySlot(0);

				organization.update(database, sessionData, null, false);
			}
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Failed during HCProcessor.convertFor30");
        } finally {
            PersistentObject.close(rs);
        }
    }

	/**
	 * Works through five tables in a fixed order: organizations, pending reorganizations, job
	 * classifications, skills and portfolio folders. In each, it finds rows whose internal ID is
	 * -10, gives each a new ID from NewIDProcessor, inserts it as a new row and deletes the rows
	 * still under -10, logging the new ID. Only one result set is open at a time.
	 */
	public static void fixBadIds(Database database, SessionData sessionData) throws ExtException {

        String where;
        ResultSet rs = null;

        try {
            where =
                "WHERE " +
                    OrganizationTable.internalId.getFullName(database.getMetaData()) +
                    " = " +
                    -10;

            rs = PersistentObject.blobSelect(
                database,
                where,
                OrganizationTable.orgObjCol);

            while (rs.next()) {
                Organization next =
                    (Organization) PersistentObject.loadFromBlobResultSet(
                        rs,
                        OrganizationTable.orgObjCol,
                        database.getMetaData());

                long newID = NewIDProcessor.getNewIdFromDb(database, sessionData, 1, "generic");
                next.setInternalId(newID);
                // The insert under the new ID happens before the delete, so the data still has a
                // row if the delete fails.
                next.insert(database, sessionData, null);

                // The delete uses the same WHERE as the select, so it removes every row that still
                // has ID -10, not only the one just copied.
                next.deleteRecordsFromMyTable(database, sessionData, where);
                log.info("Fixed one bad Organization ID. New ID: " + newID);
            }
            PersistentObject.close(rs);
            // rs is set to null after each close, so the finally block only has the result set
            // currently open to close.
            rs = null;

            where =
                "WHERE " +
                    ReOrganizationTable.internalIdColumn.getFullName(database.getMetaData()) +
                    " = " +
                    -10;

            rs = PersistentObject.blobSelect(
                database,
                where,
                ReOrganizationTable.orgObjColumn);

            while (rs.next()) {
                ReOrganization next =
                    (ReOrganization) PersistentObject.loadFromBlobResultSet(
                        rs,
                        ReOrganizationTable.orgObjColumn,
                        database.getMetaData());

                long newID = NewIDProcessor.getNewIdFromDb(database, sessionData, 1, "generic");
                next.setInternalId(newID);
                next.insert(database, sessionData, null);

                next.deleteRecordsFromMyTable(database, sessionData, where);
                log.info("Fixed one bad Pending Organization ID. New ID: " + newID);
            }
            PersistentObject.close(rs);
            rs = null;

            where =
                "WHERE " +
                    JobClassificationTable.internalIdCol.getFullName(database.getMetaData()) +
                    " = " +
                    -10;

            // Job classifications and skills are column-backed, so they are selected through a
            // prototype and loaded field by field instead of from a blob.
            JobClassification jobClassDef = new JobClassification();
            rs = jobClassDef.select(
                database,
                where,
                null);

            while (rs.next()) {
                JobClassification next = new JobClassification();
                next.loadFromResultSet(rs, database.getMetaData(), null);

                long newID = NewIDProcessor.getNewIdFromDb(database, sessionData, 1, "generic");
                next.setInternalId(newID);
                next.insert(database, sessionData, null);

                next.deleteRecordsFromMyTable(database, sessionData, where);
                log.info("Fixed one bad Job Classification ID. New ID: " + newID);
            }
            PersistentObject.close(rs);
            rs = null;

            where =
                "WHERE " +
                    SkillTable.internalIdCol.getFullName(database.getMetaData()) +
                    " = " +
                    -10;

            Skill skillDef = new Skill();
            rs = skillDef.select(
                database,
                where,
                null);

            while (rs.next()) {
                Skill next = new Skill();
                next.loadFromResultSet(rs, database.getMetaData(), null);

                long newID = NewIDProcessor.getNewIdFromDb(database, sessionData, 1, "generic");
                next.setInternalId(newID);
                next.insert(database, sessionData, null);

                next.deleteRecordsFromMyTable(database, sessionData, where);
                log.info("Fixed one bad Skill ID. New ID: " + newID);
            }
            PersistentObject.close(rs);
            rs = null;

            where =
                    "WHERE " +
                    PortfolioFolderTable.internalIdCol.getFullName(database.getMetaData()) +
                    " = " +
                    -10;

			rs = PersistentObject.blobSelect(
					database,
					where,
                    PortfolioFolderTable.folderObjCol);

            while (rs.next()) {
				PortfolioFolder next =
                    (PortfolioFolder) PersistentObject.loadFromBlobResultSet(
                        rs,
                        PortfolioFolderTable.folderObjCol,
                        database.getMetaData());

				long newID = NewIDProcessor.getNewIdFromDb(database, sessionData, 1, "generic");
				next.setInternalId(newID);
				next.insert(database, sessionData, null);

				next.deleteRecordsFromMyTable(database, sessionData, where);
				log.info("Fixed one bad Portfolio Folder ID. New ID: " + newID);
            }
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during HCProcessor.checkForBadIDs");
        } finally {
            PersistentObject.close(rs);
		}
	}}

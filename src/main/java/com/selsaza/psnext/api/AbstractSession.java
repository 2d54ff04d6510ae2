package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.ApiBasicProject;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.OrganizationTable;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.importexport.ExportXML;
import com.selsaza.psnext.importexport.ImportXML;
import com.selsaza.psnext.mail.MailClientProcessor;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.resourcemgr.BaseLaborResourceTable;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.framework.Sandbox;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

/**
 * Base for API sessions. Almost every public method calls checkLoginStatus() first and rethrows
 * any Throwable as a PSException through PSException.wrap, so callers see only PSException and its
 * subclasses.
 */
public abstract class AbstractSession
    extends Object
{

    // Specify the behavior of the Distribute Actuals function
    /** Normal behavior.
    */
  public final static int DISTR_ACT_NORMAL = 0;

    /** Distribute only within bounds.
    */
  public final static int DISTR_ACT_WITHIN_BOUNDS = 1;

    /** Use the full range of the task.
    */
  public final static int DISTR_ACT_FULL_RANGE = 2;

  /**
   * The lazy static initializers are unsynchronized. Concurrent first calls may each create an
   * instance, and the last one assigned is kept.
   */
  private static ResourceBundle res = null;
  public static final long serialVersionUID = 1L;
  private static Log log = null;

  public static ResourceBundle getRes() {
    if (res == null) {
      res = ExtResourceBundle.getBundle("api.Session");
    }
    return res;
  }

  public static Log getLog() {
    if (log == null) {
      log = Log.forClass(AbstractSession.class);
    }
    return log;
  }

    /**
     * Get a list of projects for which user has view rights.
     * @param projectID if -1, get all projects
     * @param accessLevel the access level (0, 1 or 2)
     * @return list of projects for which user has view rights.
     * @throws AccessException If user does not have rights to view project.
     * @throws InvalidDataException If accessLevel param is not valid.
     * @throws PSException
     */
    public List getProjectList(int projectID, int accessLevel)
        throws AccessException, InvalidDataException, PSException
    {
        return getProjectList(projectID, accessLevel, true, BasicProject.WithACL.class.getName());
    }

    /**
     * Get a list of projects for which user has view rights.
     * @param projectID if -1, get all projects
     * @param accessLevel the access level (0, 1 or 2)
     * @return list of projects for which user has view rights.
     * @throws AccessException If user does not have rights to view project.
     * @throws InvalidDataException If accessLevel param is not valid.
     * @throws PSException
     */

    public List getSkeletonProjectList(int projectID, int accessLevel)
        throws AccessException, InvalidDataException, PSException
    {
        return getProjectList(projectID, accessLevel, true, ApiBasicProject.class.getName());
    }

    /**
     * Get a list of inactive projects for which user has view rights.
     * @param projectID if -1, get all projects
     * @param accessLevel the access level (0 or 2)
     * Note: access level 1 is not supported
     * @return list of projects for which user has view rights.
     * @throws AccessException If user does not have rights to view project.
     * @throws InvalidDataException If accessLevel param is not valid.
     * @throws PSException
     */

    public List getInactiveProjectList(int projectID, int accessLevel)
        throws AccessException, InvalidDataException, PSException
    {
        // access level 1 is not supported for inactive projects
        if(accessLevel == 1) {
          // Rejected before any loading. Levels 0 and 2 go on to the shared loader with the active
          // flag set to false.
          throw new PSException(getRes().getString("The_accessLevel_parameter"));
        }
        return (getProjectList(projectID, accessLevel, false, BasicProject.WithACL.class.getName()));
    }

    // *** IMPLEMENTATION METHODS

    public void checkLoginStatus () throws AccessException {
      if (!sessionLoggedIn)
        throw new AccessException(null,
            getRes().getString("You_must_log_in_first_"),
            null);
    }
    /**
     * @param o Object to use in the exception report in case the client request is invalid.
     * @throws AccessException If user is not logged in.
     */
    public static void checkLoginStatus(PSObject o) throws AccessException {
      // Session.login/logout and UISession mark the container's login in its debugEnabled flag.
      if(StaticContainer.getCurrent() == null || !StaticContainer.getCurrent().debugEnabled) {
        throw new AccessException(o, getRes().getString("You_must_log_in_first_"),
            null);
      }
    }

    /**
     * Shared loader behind the public project-list methods. accessLevel 0 reads published data, 1
     * reads working data, and 2 reads published data with the final loader flag set to false, for
     * the user with internal id 2 only. Any other level throws InvalidDataException. The active
     * flag becomes the SQL fragment = '1' or = '0'.
     */
    private List getProjectList(int projectID, int accessLevel, boolean active, String className)
        throws AccessException, InvalidDataException, PSException
    {
        checkLoginStatus();

        try {
            String activeCondition = " = '1'";
            if (!active) {
              activeCondition = " = '0'";
            }

            List projectSet;
            ArrayList projectList;
            Iterator i;

            if (accessLevel == 0) {
              // access level PUBLISHED
              projectSet = Client.getProjectLoader().loadProjects(ProjectAccess.TableDef.PUBLISHED,
                  projectID == -1 ? null : ("= " + projectID),
                  activeCondition, 
                  className,
                  false,
                  true);
            }
            else if (accessLevel == 1) {
              // access level WORKING
              projectSet = Client.getProjectLoader().loadProjects(ProjectAccess.TableDef.WORKING, 
                  projectID == -1 ? null : ("= " + projectID),
                  activeCondition, className,
                  false,
                  true);
            }
            else if (accessLevel == 2) {
              // only admin may use
              if(Client.getCurrentUser().getInternalId() != 2) {
                throw new PSException(getRes().getString("accessLevelUsageError"));
              }

              // Get all published versions of the projects
              projectSet = Client.getProjectLoader().loadProjects(ProjectAccess.TableDef.PUBLISHED,
                  projectID == -1 ? null : ("= " + projectID),
                  activeCondition,
                  className,
                  false,
                  false);
            }
            else {
              throw new InvalidDataException(null, getRes().getString("The_accessLevel_parameter"));
            }

            // Convert list of BasicProjects to ArrayList of api.Project
            if (projectSet != null) {
              projectList = new ArrayList(projectSet.size());
              for (i = projectSet.iterator(); i.hasNext(); ) {
                // Every loaded element is cast to BasicProject.WithACL, whatever className was
                // requested. getSkeletonProjectList passes ApiBasicProject, so this cast holds
                // only if that loader returns WithACL instances.
                BasicProject.WithACL bp = (BasicProject.WithACL)i.next();
                Project p = new Project(bp);
                projectList.add(p);
              }
            }
            else {
              projectList = new ArrayList();
            }
            return projectList;
        }
        catch (Throwable t) {
            throw PSException.wrap(null, t);
        }
    }

    /**
     * Get a list of projects loaded in a portfolio for which user has view rights.
     * @param portfolioName the name of the portfolio
     * @param accessLevel filter value, or -1 for no filter
     * @return list of projects of the portfolio which the user has view rights.
     * @throws PSException
     */
    public List getProjectListByPortfolio(String portfolioName, int accessLevel) throws PSException
    {
        try {
            // The accessLevel argument is placed in the loader's filter slot. A value of -1 means
            // no filter, and any other value becomes "= n". Only active portfolios are loaded (=
            // '1').
            Set portfoliosSet = Client.getProjectLoader().loadPortfolios(ProjectAccess.TableDef.PUBLISHED, true,
                (accessLevel == -1 ? null : ("= " + accessLevel)), " = '1'",
                new BasicProject.WithACL().getClass().getName(),
                "com.selsaza.psnext.framework.BasicWorkPackage",
                null,
                false,
                false);
            
            // The list is sized by the number of portfolios, not the number of projects. This only
            // affects the initial capacity.
            ArrayList projectList = new ArrayList(portfoliosSet.size());
            for (Iterator portfoliosSetIterator = portfoliosSet.iterator(); portfoliosSetIterator.hasNext();) 
            {
                BasicPortfolio bp = (BasicPortfolio)portfoliosSetIterator.next();
                
                // Portfolio names are matched case-insensitively. Every portfolio that matches
                // contributes its children, so duplicate names add their projects together. No
                // match gives an empty list.
                if(bp.name.equalsIgnoreCase(portfolioName))
                {
                    for (Iterator projectListIterator = bp.children.iterator(); projectListIterator.hasNext(); ) 
                    {
                        BasicProject.WithACL bpr = (BasicProject.WithACL)projectListIterator.next();
                        Project p = new Project(bpr);
                        projectList.add(p);
                    }
                }
            }
            return projectList;
        }
        catch (Throwable t) {
            throw PSException.wrap(null, t);
        }
    }
     
    /**
     * Get all users in the system.
     * @return List of User objects 
     * @throws PSException
     */
     public List getUserList()
         throws PSException
     {
        checkLoginStatus();
        // Listing users requires right 9, and the check is made before the working view is
        // refreshed.
        if (!Client.getRights().hasRight(9)) {
          throw new AccessException(null,
              getRes().getString("The_logged_in_user_does_not"),
              null);
        }
        List retList; // output
        try {
            Client.ensureWorkingView(); // ensure working view
            ArrayList l = new ArrayList();

            Iterator iter = Util.getInstance().getUsers().elements();

            // add each user to the list
            while (iter.hasNext()) {
                com.selsaza.psnext.framework.User u = (com.selsaza.psnext.framework.User)(com.selsaza.psnext.framework.User)iter.next();
                User uu = new User(u); 
                l.add(uu);
            }
            retList = l;
        }
        catch (Throwable t) {
            throw PSException.wrap(null, t);
        }
        return retList;
     }

     
    /**
      * Are inactive resources being loaded?
      *
      * @return true if inactive resources are loaded
      *
      * @see #loadInactiveResourcesFromNowOn()
      */
     public boolean loadingInactiveResources() {
         return !Util.getInstance().isLoadingActiveResourcesOnly();
     }

    /**
      * The next call to getWorkingResourceList() and getPublishedResourceList() will load inactive resources.
      *
      * @see #loadingInactiveResources()
      */
     public void loadInactiveResourcesFromNowOn() {
         Util.getInstance().enableInactiveResourceLoading();
     }

     /**
     * Get a list of working Resource objects.
     * @return List of Resource objects
     * @throws PSException
     */
    public List getWorkingResourceList()
        throws PSException
    {
      checkLoginStatus();

        List retList; // output
        try {
            Client.ensureWorkingView(); // ensure working view
            ArrayList l = new ArrayList();

            Iterator iter = Util.getInstance().getWorkingLaborResources().elements();

            // add each labor resource belonging to the logged in organization to the list
            while (iter.hasNext()) {
                LaborResource lr = (LaborResource)(LaborResource)iter.next();
                // Only resources whose organization reports resources as visible are returned.
                // This filter is what limits the list to the logged-in organization.
                if(lr.getOrganization().canReadResources()) {
                  Resource r = new Resource(lr); 
                  l.add(r);
                }
            }
            retList = l;
        }
        catch (Throwable t) {
            throw PSException.wrap(null, t);
        }
        return retList;
    }

    /**
     * Helper that augments the published resource list with the current
     * user if he has the required right and is a resource,
     * and also with resources of the same organizations if he has the required right
     * @param p_resourceList the list of resources to augment
     * @throws PSException
     */
    private void augmentPublishedResourceList(List p_resourceList)
        throws PSException
    {
        // keep a map of ids of all resources
        HashMap allIdsMap = new HashMap();

        if (Client.getRights().hasRight(5) || 
            Client.getRights().hasRight(4)) {
          Iterator it = p_resourceList.iterator();
          while (it.hasNext()) {
            Resource r = (Resource)(Resource)it.next();
            // The map is keyed by person internal id. The Integer value is only a presence marker.
            allIdsMap.put(new Long(r.getLaborResource().getPersonInternalId()), new Integer(1));
          }
        }

        // add myself
        DBMetaData smd = Client.getDBInterface().getMetaData();

        // With right 5, the current user's own resource is added if the user's person is a
        // resource and is not already in the list.
        if (Client.getRights().hasRight(5) &&
            Client.getCurrentUser().getPerson().isResource()) {
          // is my id already there?
          Object tmpObj = allIdsMap.get(new Long(Client.getCurrentUser().getPersonID()));
          boolean idPresent = (tmpObj != null);

          if (!idPresent) {
            try {
                    // just query resources that reference me

                    StringBuilder selectStr = new StringBuilder();

                    // The query joins the labor resource, personal data and person tables on
                    // person id. It is restricted to the current person and to labor resources
                    // with status 0.
                    selectStr.append(" WHERE ");
                    selectStr.append(BaseLaborResourceTable.PERSON_ID.getFullName(smd));
                    selectStr.append(" = ");
                    selectStr.append(PersonTable.ID.getFullName(smd));
                    selectStr.append(" AND ");
                    selectStr.append(PersonalResDataTable.PERSON_ID.getFullName(smd));
                    selectStr.append(" = ");
                    selectStr.append(PersonTable.ID.getFullName(smd));
                    selectStr.append(" AND ");
                    selectStr.append(PersonTable.ID.getFullName(smd));
                    selectStr.append(" = ");
                    selectStr.append(Client.getCurrentUser().getPersonID());
                    selectStr.append(" AND ");
                    selectStr.append(BaseLaborResourceTable.STATUS.getFullName(smd));
                    selectStr.append(" = ");
                    selectStr.append(0);

                    ServletConnection conn =
                      PersistentObject.beginRemoteSelect(Client.getServerInfo(),
                                                         Client.getDBInterface(),
                                                         LaborResource.class.getName(),
                                                         selectStr.toString(),
                                                         null);

                    // One time marker is taken per query, so every record from that query is
                    // initialized against the same marker.
                    long timeMarker = Util.getTimeMarker();

                    LaborResource rr = (LaborResource)PersistentObject.getNextRemoteRecord(conn);
                    if (rr != null) {
                      // A fetched record is prepared with a DB state, the Util instance and the
                      // time marker before use. Only the first returned record is consumed.
                      rr.setDBstate(1);
                      rr.setUtil(Util.getInstance());
                      rr.initialize(true, timeMarker);
                    }
                    // The select is always ended, and any server errors are collected, before the
                    // fetched record is used.
                    ArrayList errList =
                      PersistentObject.endRemoteSelect(conn);
                    if (!errList.isEmpty()) {
                      throw PSException.wrap(null,
                                             new ExtException(ServletError.errListToString(errList, true,
                                                                                          true)));
                    }

                    // If the query returned no row, rr is null and nothing is added.
                    if (rr != null) {
                      Resource r = new Resource(rr);
                      p_resourceList.add(r);
                      allIdsMap.put(new Long(rr.getPersonInternalId()), new Integer(1));
                    }
                  }
            catch (Throwable ee) {
                    throw PSException.wrap(null, ExtException.wrap(ee, 
                                                                  "Session.augmentPublishedResourceList()"));
                  }
          }
        }

        // With right 4, resources from each organization clause of the current person are added.
        // Each clause runs as its own query.
        if (Client.getRights().hasRight(4)) {
          // get the organizations I belong to.
          ArrayList organizationList =
            com.selsaza.psnext.framework.Organization.buildPersonFilterClauses(Client.getCurrentUser().getPersonID(), Util.getInstance(),
                                                         smd, true);
          for (Iterator organizationIt = organizationList.iterator(); organizationIt.hasNext(); ) {
            String orgClause = (String)organizationIt.next();

            try {
              // query for resources from these organizations
              StringBuilder selectStr = new StringBuilder();

              // The fragment starts with a comma because it extends the FROM list of the
              // labor-resource select with the organization and user tables before the WHERE
              // clause.
              selectStr.append(",");
              selectStr.append(TableDef.getQualifiedTableName(smd,
                                                              OrganizationTable.tableName()));
              selectStr.append(", ");
              selectStr.append(TableDef.getQualifiedTableName(smd, UserTable.getTableName24()));
              selectStr.append(" WHERE ");

              // join clause

              selectStr.append(OrganizationTable.ID.getFullName(smd));
              selectStr.append(" = ");
              selectStr.append(PersonTable.ORGANIZATION_ID.getFullName(smd));
              selectStr.append(" AND ");
              selectStr.append(UserTable.PERSON_ID.getFullName(smd));
              selectStr.append(" = ");
              selectStr.append(PersonTable.ID.getFullName(smd));
              selectStr.append(" AND ");
              selectStr.append(PersonTable.ID.getFullName(smd));
              selectStr.append(" = ");
              selectStr.append(BaseLaborResourceTable.PERSON_ID.getFullName(smd));
              selectStr.append(" AND ");
              selectStr.append(PersonalResDataTable.PERSON_ID.getFullName(smd));
              selectStr.append(" = ");
              selectStr.append(PersonTable.ID.getFullName(smd));

              // allow only operational resources
              selectStr.append(" AND ");
              selectStr.append(PersonTable.OPERATIONAL.getFullName(smd));
              selectStr.append(" = '1'");

              selectStr.append(" AND ( ");
              // The organization clause is wrapped in parentheses so that any OR inside it cannot
              // escape the surrounding AND conditions.
              selectStr.append(orgClause).append(") AND ");
              selectStr.append(BaseLaborResourceTable.PERSON_ID.getFullName(Client.getDBInterface().getMetaData()));
              selectStr.append(" > ");
              // The bound is a person id > -100.
              selectStr.append(-100L);

              ServletConnection conn =
                PersistentObject.beginRemoteSelect(Client.getServerInfo(),
                                                   Client.getDBInterface(),
                                                   LaborResource.class.getName(),
                                                   selectStr.toString(),
                                                   null);

              long timeMarker = Util.getTimeMarker();

              for (;;) {
                LaborResource rr = (LaborResource)PersistentObject.getNextRemoteRecord(conn);
                if (rr == null) {
                  break;
                }
                rr.setDBstate(1);
                rr.setUtil(Util.getInstance());
                // Records in this loop get only the time marker, not the full initialize() used
                // for the current user's own record.
                rr.setTimeMarker(timeMarker);

                // OK to add
                // is this id already there?
                Object tmpObj = allIdsMap.get(new Long(rr.getPersonInternalId()));
                boolean idPresent = (tmpObj != null);

                if (!idPresent) {
                  Resource r = new Resource(rr);
                  p_resourceList.add(r);
                  allIdsMap.put(new Long(rr.getPersonInternalId()), new Integer(1));
                }
              }
              ArrayList errList =
                PersistentObject.endRemoteSelect(conn);
              if (!errList.isEmpty()) {
                throw PSException.wrap(null,
                                       new ExtException(ServletError.errListToString(errList, true,
                                                                                    true)));
              }
            } catch (ExtException ee) {
              throw PSException.wrap(null, ee);
            }
          }
        }
    }

     /**
     * Get a list of published Resource objects.
     * @return List of Resource objects
     * @throws PSException
     */
    public List getPublishedResourceList() throws PSException
    {
        List retList; // output
        try {
            checkLoginStatus();

            Client.ensureWorkingView(); // ensure working view
            ArrayList l = new ArrayList();

            Iterator iter = Util.getInstance().getPublishedLaborResources().elements();

            // add each labor resource belonging to the logged in organization
            // to the list
            while (iter.hasNext()) {
                LaborResource lr = (LaborResource)(LaborResource)iter.next();
                if(lr.getOrganization().canReadResources()) {
                  Resource r = new Resource(lr);
                  l.add(r);
                }
            }
            retList = l;

            // The augmenting happens after the visibility filter, so resources added from rights 4
            // and 5 are not subject to isResourceVisible.
            augmentPublishedResourceList(retList);
        }
        catch (Throwable t) {
            throw PSException.wrap(null, t);
        }        
        return retList;
    }

    /**
     * Get a list of working CostItem objects.
     * @return List of CostItem objects
     * @throws PSException
     */
    public List getWorkingCostItemList() throws PSException {
      checkLoginStatus();

        List retList; // output
        try {
            Client.ensureWorkingView(); // ensure working view
            ArrayList l = new ArrayList();

            Iterator iter = Util.getInstance().getWorkingCosts().elements();

            // add each cost resource belonging to the logged in organization to the list
            while (iter.hasNext()) {
                Cost c = (Cost)(Cost)iter.next();
                if(c.getOrganization().isCostVisible()) {
                  CostItem ci = new CostItem(c);
                  l.add(ci);
                }
            }
            retList = l;
        }
        catch (Throwable t) {
            throw PSException.wrap(null, t);
        }
        return retList;
    }
    /**
     * Get timezone of the server.
     * @return timezone object
     */

    public TimeZone getServerTimeZone() throws PSException{
      checkLoginStatus();

      try{
      // A new TimeZone is looked up by the default zone's id, so callers do not get the
      // container's own instance.
      TimeZone zone = TimeZone.getTimeZone(StaticContainer.getCurrent().getDefaultTimeZone().getID());
      return zone;
      }catch(Throwable t){
        throw PSException.wrap(null, t);
      }
    }

    /**
     * Get a list of published CostItem objects.
     * @return List of CostItem objects
     * @throws PSException
     */

    public List getPublishedCostItemList() throws PSException {
        List retList; // output
        try {
            checkLoginStatus();

            Client.ensureWorkingView(); // ensure working view
            ArrayList l = new ArrayList();

            Iterator iter = Util.getInstance().getPublishedCosts().elements();

            // add each cost resource belonging to the logged in organization to the list
            while (iter.hasNext()) {
                Cost c = (Cost)(Cost)iter.next();
                if(c.getOrganization().isCostVisible()) {
                  CostItem ci = new CostItem(c);
                  l.add(ci);
                }
            }
            retList = l;
        }
        catch (Throwable t) {
            throw PSException.wrap(null, t);
        }
        return retList;
    }

    /**
     * Get a timesheet for a resource.
     * @param r resource with timesheeting privileges
     * @param s start date of column 0 of timesheet
     * @return populated timesheet
     * @throws AccessException If user does not have access to resource timesheet.
     * @throws InvalidDataException If resource does not have labor (is not a labor resource)
     * @throws PSException
     */
    public Timesheet getTimesheet(Resource r, Date s) throws AccessException, InvalidDataException, PSException {

      return getTimesheet(r, s, null);
    }

    /**
     * Get a timesheet for a resource - load specific weeks
     * @param r resource with timesheeting privileges
     * @param s start date of column 0 of timesheet
     * @param e end of date of timesheet
     * @return populated timesheet
     * @throws AccessException If user does not have access to resource timesheet.
     * @throws InvalidDataException If resource does not have labor (is not a labor resource)
     * @throws PSException
     */

    public Timesheet getTimesheet(Resource r, Date s, Date e) throws AccessException, InvalidDataException, PSException {

      try {
        return getTimesheet(r,s,e,false);
      }
      catch(Throwable t) {
        throw PSException.wrap(null, t);
      }
    }

    /**
     * Get a timesheet for a resource.
     * @param r resource with timesheeting privileges
     * @param s start date of column 0 of timesheet
     * @param e end of date of timesheet, or null
     * @param loadEntire passed on when loading the timesheet contents
     * @return populated timesheet
     * @throws AccessException If user does not have access to resource timesheet.
     * @throws InvalidDataException If resource does not have labor (is not a labor resource)
     * @throws PSException
     */

    public Timesheet getTimesheet(Resource r, Date s, Date e, boolean loadEntire) throws AccessException, InvalidDataException, PSException {
      try{
      checkLoginStatus();

      Timesheet ts;
      long resourceId = r.getInternalId();
      // A non-positive internal id is treated as a resource without labor and rejected before a
      // timesheet is built.
      if(resourceId <= 0) {
        throw new InvalidDataException(r,getRes().getString("Resource_is_missing_labor"));
      }
      // With no end date, the timesheet uses the single-date constructor. Otherwise it uses the
      // start and end pair.
      if(e == null) {
        ts = new Timesheet(s, r);
      }
      else {
        ts = new Timesheet(s, e, r);
      }
      ts.loadContentsForResource(resourceId, loadEntire);
      return ts;
     }catch(Throwable t) {
       throw PSException.wrap(null, t);
     }

   }

    /**
     * Get a list of available calendars.
     * @return List of Cal objects
     * @throws PSException
     */
   public List getCalendarList() throws PSException {
      checkLoginStatus();

      List retList; // output
      try {
          Client.ensureWorkingView(); // ensure working view
          ArrayList l = new ArrayList();

          ExtIterator ei = Util.getInstance().getWorkSchedules().extIterator();

          // add each calendar belonging to the working view to the list
          ei.reset();
          while (ei.hasNext()) {
              WorkSchedule sched = (WorkSchedule)(WorkSchedule)ei.next();
              Cal c = new Cal(sched);
              l.add(c);
          }
          retList = l;
      }
      catch (Throwable t) {
          throw PSException.wrap(null, t);
      }
      return retList;
    }

    /** Refreshes the working view. */
    public void refresh() throws PSException {
      checkLoginStatus();
      try{
      Client.ensureWorkingView();
      }catch(Throwable t){
        throw PSException.wrap(null, t);
      }
    }

    /** Import data from an XML file into the working view
     * @param filename name of XML file, including path
     * @param attachLimit size limit to impose on automatically inserted attachments
     * @param attachRepName prefix for repository or null
     * @param attachRoleName prefix for role or null
     * @param attachUrl use URL (true) or file (false) for attachments
     * @param deallocStr string indicating how to handle unmatched resource allocations
     * @param sb StringBuffer into which any error messages are inserted
     * @throws PSException
     */

    public void importXML(String filename, long attachLimit, 
                          String attachRepName, String attachRoleName, boolean attachUrl,
                          String deallocStr, StringBuffer sb) throws PSException {
      checkLoginStatus();

      try {
        // session or servlet ImportXML
        boolean isServerSession = this instanceof Session;
        boolean displayErrors = true;
        if (isServerSession) {
          Session s = (Session)this;
          displayErrors = s.getDisplayErrors();
        }

        ImportXML ix = new ImportXML(Util.getInstance());

        ix.importFile(filename, attachLimit, attachRepName, attachRoleName,
            attachUrl, deallocStr, displayErrors, false);

        // The import log is appended to sb only when the import succeeds. On failure the exception
        // carries the message and sb is left unchanged.
        String result = ix.getLogText();
        sb.append(result);
      } catch(Throwable t) {
        throw PSException.wrap(null, t,getRes().getString("Session_xml_import_failed") );
      }
    }

    /**
     * Export the working view data of a Session to an XML file
     * @param filename name of XML file, including path
     * @param attachLimit max size of attachment data to include with each file
     * @throws PSException
     */

    public void exportXML(String filename, long attachLimit) throws PSException {

      exportXML(filename, null, attachLimit);
    }

    /**
     * Export the working view data of a Session to an XML file
     * @param filename name of XML file, including path
     * @param principalName export data will only be visible to this principal
     * @param attachLimit max size of attachment data to include with each file
     * @throws PSException
     */

    public void exportXML(String filename, String principalName, long attachLimit) throws PSException {
      try {
      checkLoginStatus();
      boolean isServerSession = this instanceof Session;
      boolean displayErrors = true;
      if (isServerSession) {
        Session s = (Session)this;
        displayErrors = s.getDisplayErrors();
      }

      ExportXML ex = new ExportXML(Util.getInstance());

      ex.exportToFile(filename, principalName, attachLimit, displayErrors);

      }catch(Throwable t) {
        throw PSException.wrap(null, t,getRes().getString("Session_xml_export_failed"));
      }
    }

    /**
     * Import configuration items into the working view.
     * @param filename name of CFG file
     * @param i items mask
     * @throws PSException
     */
    public void importCFG(String filename, long i) throws PSException {
      try{
      // The long mask is converted to a BitSet and delegated. Failures may be wrapped twice with
      // the same message.
      importCFG(filename, ConfigItems.toBitSet(i));
    } catch(Throwable t) {
      throw PSException.wrap(null, t,getRes().getString("Session_cfg_import_failed"));
    }
  }

    /**
     * Import configuration items into the working view.
     * @param filename name of CFG file
     * @param configItems bit set representation of integer desired.
     * @throws PSException
     */
    public void importCFG(final String filename, final BitSet configItems) throws PSException {
      try {
      checkLoginStatus();
      final ConfigItems cfgItems = new ConfigItems(filename, configItems);
      // The load error is shown when isLoaded() reports true, and config items are loaded only
      // when it is false. Callers depend on this branch order.
      if (cfgItems.isLoaded()) {
        cfgItems.showLoadError();
      } else {
        cfgItems.importConfig();
      }
      } catch(Throwable t) {
        throw PSException.wrap(null, t,getRes().getString("Session_cfg_import_failed"));
      }
    }

    /**
     * Import configuration items into the working view.
     * @param filename stream of CFG data
     * @param i items mask
     * @throws PSException
     */
    public void importCFG(InputStream filename, long i) throws PSException {
      try{
      importCFG(filename, ConfigItems.toBitSet(i));
      } catch(Throwable t) {
        throw PSException.wrap(null, t,getRes().getString("Session_cfg_import_failed"));
      }
    }

    /**
     * Import configuration items into the working view.
     * @param filename stream of CFG data
     * @param configItems bit set representation of integer desired.
     * @throws PSException
     */
    public void importCFG(final InputStream filename, final BitSet configItems) throws PSException {
      try {
      checkLoginStatus();

      // The stream is buffered unless it is already a BufferedInputStream.
      // ConfigItems.openConfigData then wraps that stream before parsing.
      InputStream decipher = filename instanceof BufferedInputStream ? filename : new BufferedInputStream(filename);
      decipher = ConfigItems.openConfigData(decipher);

      final ConfigItems cfgItems = new ConfigItems(decipher, configItems);
      if (cfgItems.isLoaded()) {
        cfgItems.showLoadError();
      } else {
        cfgItems.importConfig();
      }
      } catch(Throwable t) {
        throw PSException.wrap(null, t,getRes().getString("Session_cfg_import_failed"));
      }
    }

    /**
     * Is the Session logged in?
     * @return boolean indicating whether Session is logged in true if logged in
     */
    public boolean isLoggedIn() { return sessionLoggedIn; }

    /**
     * Export configuration items from the working view.
     * @param filename name of CFG file
     * @param i items mask
     * @throws PSException
     */
    public void exportCFG(String filename, long i) throws PSException {
      try {
      exportCFG(filename, ConfigItems.toBitSet(i));
      } catch(Throwable t) {
        throw PSException.wrap(null, t,getRes().getString("Session_cfg_export_failed"));
      }
    }
    
    /**
     * Public and mutable. Only the instance checkLoginStatus() reads it, while the static overload
     * checks the current StaticContainer instead.
     */
    public boolean sessionLoggedIn = false;

    /**
     * Export configuration items from the working view.
     * @param filename name of CFG file
     * @param configItems bit set representation of integer desired.
     * @throws PSException
     */
    public void exportCFG(String filename, BitSet configItems) throws PSException {
      try {
      checkLoginStatus();
      ConfigItems cfgItems = new ConfigItems(configItems);
      cfgItems.saveIfAllowed(filename);
      } catch(Throwable t) {
        throw PSException.wrap(null, t,getRes().getString("Session_cfg_export_failed"));
      }
    }

    /**
     * Get a list of System Tables and Fields Data from the server.
     * @param category one of the categories specified in SystemData
     * @return SystemData object for the category
     * @throws PSException
     */
    public SystemData getSystemData(int category)
        throws PSException
    {
        checkLoginStatus();
       try {
           SystemData systemData = null;
           Rights r = Client.getRights();
           
           // Categories 1 to 3 also require the matching sub-right from SystemData.systemSubRight,
           // indexed by the category number. Categories 4 to 10 need only login. Any other value
           // throws InvalidDataException.
           switch (category) {
               case 1:
                 if(!r.hasSubRight(SystemData.systemSubRight[category])) {
                   throw new AccessException(null,
                       getRes().getString("You_do_not_have_access_to1")+category,
                       null);
                 }
                 systemData = new FieldDefinitions(Util.getInstance());
                 break;
               case 2:
                 if(!r.hasSubRight(SystemData.systemSubRight[category])) {
                   throw new AccessException(null,
                       getRes().getString("You_do_not_have_access_to1")+category,
                       null);
                 }
                 systemData = new SystemCalendarList(Util.getInstance());
                 break;
               case 3:
                 if(!r.hasSubRight(SystemData.systemSubRight[category])) {
                   throw new AccessException(null,
                       getRes().getString("You_do_not_have_access_to1")+category,
                       null);
                 }
                 systemData = new SystemTableLookupList(Util.getInstance());
                 break;
               case 4:
                 systemData = new Organization(Util.getInstance().getOrganizations(), true);
                 break;
               case 5:
                 systemData = new JobClassification(Util.getInstance().getJobClassifications(), true);
                 break;
               case 6:
                 systemData = new Skill(Util.getInstance().getSkills(), true);
                 break;
               case 7:
                 systemData = new LogPreferenceList(Util.getInstance());
                 break;
               case 8:
                 systemData = new PendingOrganization(Util.getInstance().getPendingOrganizations(), true);
                 break;
               case 9:
                 systemData = new InterLinkMapList(Util.getInstance());
                 break;
               case 10:
                   systemData = new PortfolioFolder(Util.getInstance().getPortfolioFolders(), true);
                 break;
               default:
                 throw new InvalidDataException(null,
                     getRes().getString("The_requested_category_does"));
           }
           
           return systemData;
       }
       catch(Throwable t) {
         throw PSException.wrap(null, t);
       }
    }

    /**
     * Set the Distribute Actuals Within Bounds global mode
     * @param isOn If true, bucket locators for actuals distribution
     * should stay well within the actuals date range
     * @throws PSException
     */

    public void setDistributeActualsWithinBounds(boolean isOn) throws PSException {
      // Turning the option off sets NORMAL even if the mode was FULL_RANGE. Reading it back
      // returns true only in WITHIN_BOUNDS mode.
      int mode = isOn ? DISTR_ACT_WITHIN_BOUNDS : DISTR_ACT_NORMAL;
      setDistributeActualsMode(mode);
    }

    /**
     * Get the Distribute Actuals Within Bounds global setting.
     * @return the isOn. If true, bucket locators for actuals distribution
     * should stay well within the actuals date range
     * @throws PSException
     */

    public boolean getDistributeActualsWithinBounds() throws PSException {
      return(getDistributeActualsMode() == DISTR_ACT_WITHIN_BOUNDS);
    }

    /**
     * Sets the "Distribute Actuals" Mode
     * @param p_mode 0: normal, 1: only within bounds, 2: use full range of task
     * @throws PSException
     */
    public void setDistributeActualsMode(int p_mode) throws PSException {
      checkLoginStatus();

      // The valid range is 0 to 2 inclusive, and it is checked before the preferences are touched.
      if ((p_mode < DISTR_ACT_NORMAL)||(p_mode > DISTR_ACT_FULL_RANGE))
         throw new InvalidDataException(null, getRes().getString("BadDistrActMsg")); 

      try{
         Client.getPreferences().getActualsDistribution().distributionMode = p_mode;
      } catch (Throwable t) {
         throw PSException.wrap(null, t);
      }
      return;
    }

    /**
     * Gets the "Distribute Actuals" Mode
     * @return returns the "Distribute Actuals" Mode
     * @throws PSException
     */
    public int getDistributeActualsMode() throws PSException {
      checkLoginStatus();

      try{
         return(Client.getPreferences().getActualsDistribution().distributionMode);
      } catch (Throwable t) {
          throw PSException.wrap(null, t);
      }
    }

  /** Clears memory caches */
  public void clearCaches() throws PSException {
    checkLoginStatus();
    try {
      // clear all caches at once
      final Sandbox util = Util.getInstance();
      util.clearCaches();
    }
    catch (Throwable t) {
      throw PSException.wrap(null, t);
    }
  }

    /**
     * Get a list of working ResourceRequest objects.
     * @return List of ResourceRequest objects
     * @throws PSException
     */
    public List getResourceRequestList()
        throws PSException
    {
        checkLoginStatus();

        List retList; // output
        try {
            Client.ensureWorkingView(); // ensure working view
            ArrayList l = new ArrayList();

            ExtIterator iter = Util.getInstance().getResourceRequests().iterator();

            // add each resource request belonging to the logged in organization to the list
            iter.reset();
            while (iter.hasNext()) {
                final com.selsaza.psnext.projectplanner.ResourceRequest rr = (com.selsaza.psnext.projectplanner.ResourceRequest)(com.selsaza.psnext.projectplanner.ResourceRequest)iter.next();
                if (rr.getOrganization().isRequestVisible()) {
                  final ResourceRequest r = new ResourceRequest(rr);
                  l.add(r);
                }
            }
            retList = l;
        }
        catch (Throwable t) {
            throw PSException.wrap(null, t);
        }
        return retList;
    }

    public boolean isEmailEnabled() {
      // is email enabled in Setup - email section
      return Util.getInstance().getMailSettings().isEmailEnabled();
    }

    /**
    * Sends mail message from the specified from address, to the specified to 
    * address, with the specified cc address, subject and body, and with the 
    * specified attachment.
    * @param from - the e-mail address to send from
    * @param to - the e-mail address to send to
    * @param cc - the e-mail address to cc to
    * @param subject - the e-mail subject
    * @param body - the e-mail body
    * @param filePathName - the path name of the file to attach
    * @param attachName - the e-mail attachment name
    * @throws PSException
    */
    public void email(String from, String to, String cc, String subject, String body, String filePathName, String attachName) throws PSException
    {
      checkLoginStatus();

      if (!isEmailEnabled())
        throw new PSException(getRes().getString("EmailNotEnabled"));

      // The from and to addresses must be non-empty and valid. The cc address is not checked, and
      // an empty subject is rejected before sending.
      if (from == null || from.length() == 0 || !Util.isValidEmail(from))
        throw new PSException(getRes().getString("InvalidEmailFrom"));

      if (to == null || to.length() == 0 || !Util.isValidEmail(to))
        throw new PSException(getRes().getString("InvalidToAddress"));

      if (subject == null || subject.length() == 0)
        throw new PSException(getRes().getString("BlankEmailSubject"));


      String ret = null;

      try
      {
        ret = MailClientProcessor.sendMail(from, to, cc, subject, body, filePathName, attachName);

        // sendMail reports failure as a non-empty string, which is turned into an exception and
        // then wrapped with the EmailFailure message.
        if (ret != null && ret.length() > 0)
          throw new PSException(ret);
      }
      catch (Throwable e)
      {
        throw PSException.wrap(null, e, getRes().getString("EmailFailure"));
      }      

      return; 
    }

  /**
   * Gets a data view's fields
   *
   * @param viewName the name of the data view to be loaded
   * @param fieldAccessor a field accessor
   * @return all the requested fields of the data view
   * @throws PSException
  */
  public List getDataViewRowList(String viewName, FieldAccessor fieldAccessor) throws PSException
  {
    checkLoginStatus();

    if (fieldAccessor == null)
     throw new PSException("Invalid fieldAccessor object.");

    try
   {
      Client.ensureWorkingView(); // ensure working view

      ViewFieldListProvider viewFieldListProvider = Util.getInstance().getDataView(viewName);

      if (viewFieldListProvider == null)
        throw new PSException("Invalid Data View Definition name.");

      // The accessor's provider id must equal the view type, or the rows would be read with the
      // wrong provider.
      if (viewFieldListProvider.getViewType() != fieldAccessor.getFieldDataProvider().getFieldDataProviderId())
        throw new PSException("The fieldAccessor is not the correct type for this Data View.");

      FieldIteratorProvider fip = new FieldIteratorProvider(Util.getInstance());

      fip.addDataProvider(fieldAccessor.getCategory(), (Object) fieldAccessor.getFieldDataProvider());

      ExtIterator iter = fip.iteratorFor(viewFieldListProvider.getFieldDataProviderId(),
          (FieldIteratorProvider.FieldIteratorFilterProvider) null);

      iter.reset();

      ArrayList list = new ArrayList();

      while (iter.hasNext())
      {
        ViewFieldDataProvider fieldDataProvider = (ViewFieldDataProvider)iter.next();

        // Rows are added only when the accessor's provider is an APIDelayedSaveProvider. For any
        // other provider the result is empty. Each row shares that provider's delayed-save object.
        if (fieldAccessor.getFieldDataProvider() instanceof APIDelayedSaveProvider)
        {
          fieldDataProvider.setDelayedSave(((APIDelayedSaveProvider)fieldAccessor.getFieldDataProvider()).getDelayedSave());

          list.add(new DataViewRow(fieldDataProvider, ((APIDelayedSaveProvider)fieldAccessor.getFieldDataProvider()).getDelayedSave()));
        }
      }

      return(list);
    }
    catch (Throwable e)
    {
      throw PSException.wrap(null, e);
    }
  }

// Pause, resume implementation variables
  private StaticContainer mStaticContainer = null;

  /**
   * Pauses a session. Pausing a session causes its underlying static container
   * to be detached from the current thread.
   * <p>
   * Nested pause calls are not allowed.
   *
   * @throws PSException
   */
  public void pause()
      throws PSException {
    // Detaching returns the container that was bound to this thread. A null result means nothing
    // was attached, which is treated as a session that is already paused.
    StaticContainer oldContainer = StaticContainer.storeContainerFromCurrentThread();
    if (oldContainer == null) {
      throw new PSException("Session is already paused.");
    }
    // Keeping the detached container is what lets resume() re-attach it later. Until then, this
    // thread has no current container, and the static checkLoginStatus(PSObject) fails on it.
    mStaticContainer = oldContainer;
  }

  /**
   * Resumes a session. The sessions static container is re-attached to the
   * current thread. Nesting calls are not allowed.
   *
   * @throws PSException
   */
  public void resume()
      throws PSException {
    // A null field means pause() never succeeded, or resume() has already consumed the stored
    // container.
    if (mStaticContainer == null) {
      throw new PSException("Session must first be paused.");
    }
    // Re-install the static container we got during pause.
    if (!StaticContainer.attachContainerToCurrentThread(mStaticContainer)) {
      // A false result from the attach is reported as a double resume. The stored container is
      // kept in that case, so a later resume can still try again.
      throw new PSException("Session has already been resumed.");
    }
    // Clearing the field makes pause and resume strictly alternate. A second resume then fails
    // with "must first be paused" instead of re-attaching.
    mStaticContainer = null;
  }

}

package com.selsaza.psnext.servlet;

import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.domainconfig.ConfigureServerProcessor;
import com.selsaza.psnext.domainconfig.DomainConfigObject;
import com.selsaza.psnext.domainconfig.DomainConfigStatics;
import com.selsaza.psnext.domainconfig.DomainObject;
import com.selsaza.psnext.domainconfig.DomainObjectList;
import com.selsaza.psnext.domainconfig.InstanceList;
import com.selsaza.psnext.domainconfig.InstanceObjList;
import com.selsaza.psnext.domainconfig.InstanceObject;
import com.selsaza.psnext.framework.DbVersionTable;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.ExtDBSchema;
import com.selsaza.psnext.framework.JreParameters;
import com.selsaza.psnext.framework.NameClassMap;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.customize.CustomServletEventInfo;
import com.selsaza.psnext.poolmanutil.JDBCPool;
import com.selsaza.psnext.poolmanutil.JDBCPoolMetaData;
import com.selsaza.psnext.poolmanutil.SQLManager;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WildcardMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * The servlet of the PSNext server. At startup it reads the domain configurations from the PSServer.properties file and sets up their
 * connection pools. It schedules the servlet jobs and hands POST requests to the ServletReqProcessor.
 */
public class PSServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;

   /**
    * Logger of this class, created on first use.
    */
   private static Log log = null;

   /**
    * Created on first use, so static methods can log before init has run.
    */
   private static Log getLog() {
      if (log == null) {
         log = Log.getLoggerFor(PSServlet.class);
      }

      return (log);
   }

   /**
    * store all of the DomainConfig objects for each Domain
    */
   private final static HashMap             domainConfigurations = new HashMap();

   /**
    * The servlet instance, used to read the context init parameters.
    */
   private static HttpServlet               theServlet           = null;

   /**
    * Caches JNDI values by name, so each name is looked up at most once after a successful lookup.
    */
   private static final HashMap             jndiMap              = new HashMap();

   /**
    * Path of the PSServer.properties file, cached after the first lookup.
    */
   private static String                    configPath           = null;

   /**
    * An application wide timer used by the servlet to run jobs.
    */
   private Timer                            globalTimer          = new Timer();

   /**
    * We must get jobs out of the queue "quickly" so they can be eventually run. However, the trick is to also spread them out a little, so as not
    * overload the server.
    */
   private Date                             minScheduleDate;

   /**
    * Jobs that are currently running.
    */
   private Set                              runningJobs          = new HashSet();

   /**
    * List of jobs waiting to get scheduled.
    */
   private List                             pendingJobs          = new LinkedList();

   /**
    * stores this server's instance information
    */
   private static InstanceObject            instanceObj          = new InstanceObject();

   /*
    * jnlp file related servlet operation variables
    */
   private static boolean                   clearJNLPServerCache = false;

   /**
    * Returns the HashMap containing the DomainConfig objects for all domains of this server.
    * 
    * @return HashMap
    */
   public static HashMap getDomainConfigurations() {
      return domainConfigurations;
   }

   /**
    * Called by the web container to initialize this servlet: sets up logging and the static containers, reads the debug flag and builds the
    * domain configurations.
    * 
    * @param servletConfig - The ServletConfig object to perform generic initializations
    * 
    * @throws ServletException
    */
   @Override
   public void init(ServletConfig servletConfig) throws ServletException {
      // The run context is set before anything else in init.
      Util.setRunContext(0);
      String msg = "\nException caught in PSServlet.init():\n";
      try {
         // theServlet must be set before getConfigPath and getInstanceName are called, because
         // both read the servlet context through it.
         theServlet = this;
         super.init(servletConfig);

         // Logging is set up from the servlet context before the version and config path are
         // logged.
         getLog().configureFromServlet(getServletContext());

         StaticContainer.createServerContainer();

         getLog().logVersion();

         String pathToConfigData = getConfigPath();
         getLog().debug("PSServlet init configPath: " + pathToConfigData);

         this.setDebugModeFromPropertyFile(pathToConfigData);

         // Tables and name mappings are registered before any domain is built.
         ExtDBSchema.registerTables();
         NameClassMap.register();

         // Overdue jobs are never started earlier than one minute after init. Each overdue job
         // then moves this date 20 seconds further on, so the first overdue job runs at start + 80
         // s, the next at start + 100 s, and so on.
         minScheduleDate = new Date(System.currentTimeMillis() + 60000l);
         buildDomainConfigData(pathToConfigData, false);
      }
      catch (ExtException ex) {
         getLog().error(msg + ex.buildReport());
         // Any failure in init is logged and rethrown as a ServletException.
         throw new ServletException(msg, ex);
      }
      catch (Throwable ex) {
         getLog().error(msg + ExtException.getStackTraceString(ex));
         throw new ServletException(msg, ex);
      }
   }

   /**
    * Schedules the job on the global timer. Jobs whose execution time has already passed are spread out 20 seconds apart, starting from
    * minScheduleDate, which is updated too.
    * 
    * @param job - The job to be scheduled.
    */
   public void schedule(ServletJob job) {

      Date schedule = job.getExecute();
      if (schedule.getTime() < System.currentTimeMillis()) {
         // spread out overdue jobs
         minScheduleDate.setTime(minScheduleDate.getTime() + 20 * 1000);
         schedule = minScheduleDate;
      }
      getLog().debug(job.toString() + " Job scheduled for " + schedule.toString());
      globalTimer.schedule(job, schedule);
   }

   /**
    * Schedule a Repeating task that never expires.
    * 
    * @param job
    * @param firstRun
    * @param frequency
    */
   public void scheduleRepeater(TimerTask job, long firstRun, long frequency) {
      // firstRun is a delay in milliseconds, and frequency is the period in milliseconds between
      // runs.
      globalTimer.schedule(job, firstRun, frequency);
   }

   /**
    * Appends a job to the list of jobs waiting to get scheduled.
    * 
    * @param newJob
    */
   public void addPendingJob(Object newJob) {
      pendingJobs.add(newJob);
   }

   /**
    * Returns true if a job from the passed-in DomainConfig object is already on the running list.
    * 
    * @param dc
    * @return
    */
   public boolean isMyJobRunningHere(DomainConfig dc) {
      Iterator iter = runningJobs.iterator();
      while (iter.hasNext()) {
         ServletJob r = (ServletJob) iter.next();
         // Domains are compared by identity. A rebuilt DomainConfig for the same domain does not
         // match.
         if (r.dc == dc) {
            return true;
         }
      }
      return false;
   }

   /**
    * Moves pending jobs to running while fewer than one job is running.
    */
   public void checkNextJobForRun() {
      getLog().debug("Checking jobs with " + Integer.toString(pendingJobs.size()) + " pending and " + Integer.toString(runningJobs.size()) + " running.");
      synchronized (runningJobs) {
         // At most one job runs at a time. The loop stops as soon as one job has entered
         // runningJobs, and it also stops when the pending list runs empty.
         while (!pendingJobs.isEmpty() && runningJobs.size() < 1) {
            // Entries that are not ServletJob objects are removed here and dropped without
            // running.
            Object next = pendingJobs.remove(0);
            // only ServletJobs are run from the pending list
            if (next instanceof ServletJob) {
               ServletJob r = (ServletJob) next;
               // A job that is disabled, or whose realRun returns false, has already been taken
               // off the pending list and is not put back. The loop then moves on to the next
               // pending entry.
               if (r.enabled && r.realRun()) {
                  getLog().debug("Job is officially running.");
                  runningJobs.add(next);
               }
            }
         }
      }
      getLog().debug("Still " + Integer.toString(pendingJobs.size()) + " pending, but  " + Integer.toString(runningJobs.size()) + " running.");
   }

   public void removePendingJob(Object oldJob) {
      Iterator iter = pendingJobs.iterator();
      while (iter.hasNext()) {
         // Every pending entry is cast to ServletJob, so this only works while the pending list
         // holds ServletJob objects alone.
         ServletJob r = (ServletJob) iter.next();
         if (r == oldJob) {
            getLog().debug("Removed pending job: " + oldJob.toString());
            iter.remove();
            break;
         }
      }
   }

   /**
    * Jobs call this method when they have finished running.
    * 
    * @param oldJob
    */
   public void removeRunningJob(Object oldJob) {
      synchronized (runningJobs) {
         runningJobs.remove(oldJob);
      }
      getLog().debug("Job is officially complete: " + oldJob.toString());
      // Finishing a job frees the single running slot, so the next pending job is started straight
      // away.
      checkNextJobForRun();
   }

   /**
    * GET requests are ignored; only a warning is logged.
    * 
    * @param httpServletRequest -
    * @param httpServletResponse -
    * 
    * @throws ServletException
    */
   public void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException {
      getLog().warn("The GET request is being ignored.  (This is a normal event for PSNext, at least for now.)");
   }

   /**
    * Calls doRequest.
    * 
    * @param httpServletRequest -
    * @param httpServletResponse -
    */
   public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException {
      doRequest(httpServletRequest, httpServletResponse);
   }

   /**
    * Logs the request headers when debugging and hands the request to a ServletReqProcessor.
    * 
    * @param httpServletRequest -
    * @param httpServletResponse -
    * 
    * @throws ServletException
    */
   public void doRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException {
      try {
         // The client address is pushed onto the log4j NDC so every log line for this request
         // carries it. The finally block clears it again.
         NDC.push(httpServletRequest.getRemoteAddr());

         if (getLog().isDebugEnabled()) {
            String msg = "Request method: " + httpServletRequest.getMethod() + ".";

            Enumeration names = httpServletRequest.getHeaderNames();
            if (names != null) {
               while (names.hasMoreElements()) {
                  String n = (String) names.nextElement();
                  msg += "\n  Header: " + n + " = " + httpServletRequest.getHeader(n);
               }
            }
            else {
               msg += "  No headers.";
            }
            getLog().debug(msg);
         }

         (new ServletReqProcessor(this)).processReq(httpServletRequest, httpServletResponse, getConfigPath());
      }
      catch (Exception ex) {
         String errMsg = "Exception in PSServlet.doRequest()";
         getLog().error(errMsg);
         throw new ServletException(errMsg, ex);
      }
      finally {
         // NDC.remove clears the diagnostic context of this thread, because container threads are
         // reused.
         NDC.remove();
      }
   }

   /**
    * Destroys all connection pools, shuts down the logging and cancels the job timer.
    */
   public void destroy() {
      getLog().info("Destroying pools...");

      // Pools are destroyed before the timer is cancelled.
      SQLManager.getInstance().destroyPools();

      getLog().info("Done destroying pools");

      getLog().shutdownServlet();
      // Cancelling the timer drops every scheduled job, including the repeating ones.
      globalTimer.cancel();
   }

   /**
    * Loads the PSServer.properties file and creates a DomainConfig object for each domain of this instance, including the connection pool and
    * the training domains of active domains.
    * 
    * @param pathToConfigData - path of the property file
    * @param rebuildBackup - true when building the backup database; a failure is then thrown instead of logged
    * 
    * @throws ExtException
    */
   public void buildDomainConfigData(String pathToConfigData, boolean rebuildBackup) throws ExtException {
      String msgPrefix = "";
      try {
         // get the instance that this server is also using
         String lInstanceName = getInstanceName();
         getLog().debug("buildDomainConfigData for Instance: " + lInstanceName);

         DomainConfigObject myDomains = new DomainConfigObject();
         String myMessage = DomainConfigStatics.readDomainConfig(pathToConfigData, null, myDomains);
         if (myMessage != null && myMessage.length() > 0) {
            // an exception occurred while reading the configuration
            throw new ExtException(myMessage);
         }

         DomainObjectList domainConfigs = myDomains.getDomainObjects();
         myDomains.getLicenseObjects();
         myDomains.getInstanceObjects();

         CustomServletEventInfo.loadServletListeners(domainConfigs);

         // loop through all the domain Config entries
         Iterator it = domainConfigs.iterator();
         while (it.hasNext()) {
            DomainObject domoj = (DomainObject) it.next();

            // check if the instance entry is in the domain config entry
            boolean hasInstance = true;
            // When an instance name is given, only domains that list this instance are loaded.
            // With a null name, every domain is loaded.
            if (lInstanceName != null) {
               hasInstance = domoj.hasInstance(lInstanceName);
            }
            if (hasInstance) {
               // always get it, incase we cant build a Domain
               String jdbcURL = domoj.getJDBCURL();
               try {
                  // if this Domain is Active, make a connection to it and
                  // load the DomainConfig.
                  // if this Domain is Blocked, put a skeleton object in the list
                  if (domoj.isActive()) {
                     DomainConfig dc = buildDomainConfigObject(pathToConfigData, domoj, false);
                     // jobs are restarted for each domain except when the backup database is being
                     // built.
                     addDomainConfig(domoj.getDomain(), dc, !rebuildBackup);
                     // This runs after the DomainConfig is registered.
                     dc.captureColumnLengthOverrides();

                     // a new domainConfigObj has now been created. Related training domain
                     // objects will need to be created.
                     buildTrainingDomainConfigObjects(pathToConfigData, domoj, jdbcURL);
                  }
                  else {
                     // inactive domain: store a DomainConfig without connection data
                     DomainConfig dc = new DomainConfig(domoj, pathToConfigData, null, null);
                     if (domoj.isActive()) {
                        dc.setStatus(2);
                     }
                     addDomainConfig(domoj.getDomain(), dc, !rebuildBackup);
                  }
               }
               catch (Throwable ex) {
                  if (rebuildBackup) {
                     ExtException xfax = ExtException.wrap(ex, "There was a problem creating the connection pool for the backup database.");
                     getLog().error(xfax.buildReport());
                     throw xfax;
                  }
                  else {
                     ExtException xfax = ExtException.wrap(ex, "There was a problem creating the connection pool for domain \"" + domoj.getDomain() + "\".  " + "Check the " + pathToConfigData
                           + " property file " + "to ensure all parameters for the domain are correct.");
                     getLog().error(xfax.buildReport());
                  }
               }
            }
         }
      }
      catch (Throwable x) {
         throw ExtException.wrap(x, "Failed while reading data from " + pathToConfigData + " (PSServlet.buildDomainConfigData()).");
      }
   }

   /**
    * Determine if the given domain is configured to run on the local instance
    * 
    * @param domain
    * @param propertyFile
    * @return
    * @throws ExtException
    */
   public static boolean checkDomainConfigObject(String domain, String propertyFile) throws ExtException {

      String path = "";
      // get the configuration data
      String myMessage = "";
      try {
         path = getConfigPath();

         // get the instance that this server is also using
         String lInstanceName = getInstanceName();

         DomainConfigObject myDomains = new DomainConfigObject();
         myMessage = DomainConfigStatics.readDomainConfig(path, propertyFile, myDomains);

         if (myMessage != null && myMessage.length() > 0) {
            // an exception occurred while reading the configuration
            throw new ExtException(myMessage);
         }

         DomainObjectList domainConfigs = myDomains.getDomainObjects();
         myDomains.getLicenseObjects();

         myDomains.getInstanceObjects();

         CustomServletEventInfo.loadServletListeners(domainConfigs);

         // look for the domain passed in
         DomainObject domainConfig = domainConfigs.findByDomain(domain);

         // check if the instance entry in the domain config matches ours
         boolean hasInstance = true;

         if (domainConfig != null && lInstanceName != null) {
            hasInstance = domainConfig.hasInstance(lInstanceName);
         }

         if (domainConfig != null && hasInstance) {
            // the domain must also be loaded on this server
            DomainConfig configObj = getConfigData(domain);

            if (configObj == null) {
               return false;
            }
            else {
               return true;
            }
         }
         else {
            // there wasn't a domain or the instance doesn't match
            return false;
         }

      }
      catch (Throwable x) {
         throw ExtException.wrap(x, "Failed while readingdata from " + path + " (PSServlet.checkDomainConfigObject()).");
      }
   }

   /**
    * Update the PSServlet's domain configurations when a domain is modified
    * 
    * @param domain
    * @param propertyFile
    * @param updateLic - only update the license allocation of the existing DomainConfig
    * @throws ExtException
    */
   public static void refreshDomainConfigObject(String domain, String propertyFile, boolean updateLic) throws ExtException {

      String path = "";
      // get the configuration data
      String myMessage = "";
      try {
         path = getConfigPath();

         // get the instance that this server is also using
         String lInstanceName = getInstanceName();

         DomainConfigObject myDomains = new DomainConfigObject();
         myMessage = DomainConfigStatics.readDomainConfig(path, propertyFile, myDomains);

         if (myMessage != null && myMessage.length() > 0) {
            // an exception occurred while reading the configuration
            throw new ExtException(myMessage);
         }

         DomainObjectList domainConfigs = myDomains.getDomainObjects();
         myDomains.getLicenseObjects();

         myDomains.getInstanceObjects();

         CustomServletEventInfo.loadServletListeners(domainConfigs);

         // look for the domain passed in
         DomainObject domainConfig = domainConfigs.findByDomain(domain);

         // check if the instance entry in the domain config matches ours
         boolean hasInstance = true;

         if (domainConfig != null && lInstanceName != null) {
            hasInstance = domainConfig.hasInstance(lInstanceName);
         }

         if (domainConfig != null && hasInstance) {
            if (updateLic) {
               // get the domain config object so we can get all of the values
               DomainConfig configObj = getConfigData(domain);

               if (configObj == null) {
                  throw new ExtException("The DomainConfig object for domain " + domain + " does not exist.  The license allocation can " + "not be updated.");
               }
               // The flag is read before the license allocation changes. Jobs are restarted only
               // when access to view definitions changed and the jobs are enabled.
               boolean wasLicensedToUseViewDefns = configObj.enableViewDefinitions();
               configObj.setLicenseAllocation(domainConfig.getLicenseAllocation());

               if ((!configObj.sjdisabled()) && (wasLicensedToUseViewDefns != configObj.enableViewDefinitions())) {
                  configObj.restartAllJobs(false);
               }
            }
            else {
               // already exists so just update the properties by removing
               // and readding.
               removeDomainConfig(domain);
               String jdbcURL = domainConfig.getJDBCURL();
               DomainConfig dc = buildDomainConfigObject(path, domainConfig, false);
               addDomainConfig(domainConfig.getDomain(), dc, true);
               dc.captureColumnLengthOverrides();

               // a new domainConfigObj has now been created. Related training domain objects will need to be created.
               buildTrainingDomainConfigObjects(path, domainConfig, jdbcURL);

               // remove the domains that are no longer in the property file
               reconcileDomains(path, propertyFile);
            }
         }
         else {
            // the domain is gone or does not belong to this instance
            removeDomainConfig(domain);
         }

      }
      catch (Throwable x) {
         throw ExtException.wrap(x, "Failed while refreshing data from " + path + " (PSServlet.refreshDomainConfigObject()).");
      }

   }

   /**
    * This method compares the Collection of DomainConfig objects with the Collection of DomainObjects. DomainConfig objects whose domain is no
    * longer in the property file are removed, and the instance object is reset.
    * 
    * @param pathToConfigData
    * @param propertyFile
    * @throws ExtException
    */

   private static void reconcileDomains(String pathToConfigData, String propertyFile) throws ExtException {
      DomainConfigObject myDomains = new DomainConfigObject();
      String myMessage = DomainConfigStatics.readDomainConfig(pathToConfigData, propertyFile, myDomains);
      if (myMessage != null && myMessage.length() > 0) {
         // an exception occurred while reading the configuration
         throw new ExtException(myMessage);
      }

      // get the domain data objects
      DomainObjectList domainConfigs = myDomains.getDomainObjects();
      myDomains.getLicenseObjects();

      // get the instance data object
      InstanceObjList instanceObjList = myDomains.getInstanceObjects();

      // build a new arraylist of the domains to remove
      ArrayList domainsToRemove = new ArrayList();

      // loop through the domainConfig objects
      Iterator iter = domainConfigurations.keySet().iterator();
      while (iter.hasNext()) {
         // see if the the current domain is in the DomainObjects
         String domain = (String) iter.next();
         DomainObject configObjectDomain = domainConfigs.findByDomain(domain);
         // The keys in domainConfigurations are lower case. findByDomain is called with these
         // lower-case names.
         if (configObjectDomain == null) {
            // the domain in the current DomainConfig object doesn't match the properties file
            domainsToRemove.add(domain);
         }
      }

      // remove the selected domain config objects
      iter = domainsToRemove.iterator();
      while (iter.hasNext()) {
         String repositoryToRemove = (String) iter.next();

         // also removes the connection pool of the domain
         removeDomainConfig(repositoryToRemove);
      }

      // reset the instance object
      instanceObj = instanceObjList.findByName(getInstanceName());
   }

   static private DomainConfig buildDomainConfigObject(String pathToConfigData, DomainObject domoj, boolean isTrainingDomain) throws ExtException {

      DomainConfig dc = null;

      // With an application server data source, this code builds no pool. A single connection is
      // opened only to copy the catalog, URL and driver name into the domain object, and it is
      // closed again.
      if (domoj.usingDataSource()) {
         // dont use connection pooling if an application server datasource is used
         Connection conn = null;
         DBConnParam dbconnParam = null;

         DBMetaData dbMetaData = null;

         try {
            conn = ConfigureServerProcessor.getDataSourceConnection(domoj.getDataSource(), domoj.getDBUser(), domoj.getDBPassword());

            if (conn != null) {
               // set the domain object to have the catalog name and url as
               // returned by the connection.
               domoj.putCatalog(conn.getCatalog());
               domoj.putJDBCURL(conn.getMetaData().getURL());
               domoj.putJDBCDriver(conn.getMetaData().getDriverName());
            }

            dbconnParam = new DBConnParam(domoj);

            // An empty schema is replaced by the db user, when one is set.
            if (domoj.getSchema() == null || domoj.getSchema().length() == 0) {
               // without a schema, the db user is used as schema
               if (domoj.getDBUser() != null && domoj.getDBUser().length() > 0) {
                  domoj.putSchema(domoj.getDBUser());
               }
            }

         }
         catch (Throwable x) {
            throw ExtException.wrap(x, "Failed while constructing Database to set additional parameters.");
         }
         finally {
            try {
               if (conn != null) {
                  conn.close();
               }
            }
            catch (SQLException e) {
            }
         }

         dbMetaData = new DBMetaData(domoj, dbconnParam);
         try {
            // A failure here is only logged. The DomainConfig is still created.
            dbconnParam.loadNextAvailIDCreationTime(dbconnParam, dbMetaData);
         }
         catch (Throwable th) {
            ExtException exception = ExtException.wrap(th, "There was a problem setting the creating time in the database connection parameters for domain \"" + domoj.getDomain() + "\".");
            getLog().error(exception.buildReport());
         }

         // now create the DomainConfig object
         dc = new DomainConfig(domoj, pathToConfigData, dbconnParam, dbMetaData);

         // boolean flag to know if it is a training domain or not
         dc.isTrainingDomain(isTrainingDomain);
      }
      else {
         // use connection pooling now
         domoj.replaceCatalogTagInThisJDBCURL();

         // connection parameters from what is specified in the PSServer.properties file
         DBConnParam dbconnParam = new DBConnParam(domoj);

         DBMetaData dbMetaData = null;

         boolean connectionEstablished = createOrUpdateDomainConnectionPool(domoj, isTrainingDomain);
         if (connectionEstablished) {
            dbMetaData = new DBMetaData(domoj, dbconnParam);
            try {
               dbconnParam.loadNextAvailIDCreationTime(dbconnParam, dbMetaData);
            }
            catch (Throwable th) {
               ExtException exception = ExtException.wrap(th, "There was a problem setting the creating time in the database connection parameters for domain \"" + domoj.getDomain() + "\".");
               getLog().error(exception.buildReport());
            }
         }
         else {
            // no connection was established, so build the meta data from the configured catalog and schema
            dbMetaData = new DBMetaData(domoj.getCatalog(), domoj.getSchema());
         }

         // now create the DomainConfig object
         dc = new DomainConfig(domoj, pathToConfigData, dbconnParam, dbMetaData);
         // boolean flag to know if it is a training domain or not
         dc.isTrainingDomain(isTrainingDomain);

         // query on the version table, handed to the meta data of the domain's pool
         String vmajorCol = DbVersionTable.majorColumn.getFullName(dbMetaData);
         String qs = "select " + vmajorCol + " from " + DbVersionTable.getQualifiedTableName(dbMetaData, DbVersionTable.getVersionTableName());
         // createOrUpdateDomainConnectionPool has registered the pool under this domain name by
         // now, so this lookup is expected to find it.
         JDBCPool cpool = getDomainPool(domoj.getDomain());
         cpool.getMetaData().setTestQuery(qs);
      }

      return dc;
   }

   /**
    * Creates the DomainConfig objects of the training domains of the given domain. The domain object is changed for each training domain and
    * its db user, schema and catalog are restored at the end.
    * 
    * @param pathToConfigData
    * @param domoj
    * @param jdbcURL
    */

   static private void buildTrainingDomainConfigObjects(String pathToConfigData, DomainObject domoj, String jdbcURL) {

      // required in order to reset the schema name and catalog name back to values needed for the new training domain objects
      String savedDBUser = domoj.getDBUser() == null ? "" : domoj.getDBUser();
      String savedSchema = domoj.getSchema() == null ? "" : domoj.getSchema();
      String savedCatalog = domoj.getCatalog() == null ? "" : domoj.getCatalog();

      // create the training domain config objects as well
      try {
         if (domoj.getNumberOfTrainingDomains() > 0) {
            DomainConfig trainingDomainConfig = null;

            // db user and schema values are only used or needed for oracle training domains
            boolean isOracleSchema = domoj.getDBVendorName().toLowerCase().startsWith("oracle");

            // go through and create another DomainConfig object that will only be used for training domain user information
            for (int counter = 1; counter < (domoj.getNumberOfTrainingDomains() + 1); counter++) {
               // The shared DomainObject is changed in place for each training domain. Only the db
               // user, schema and catalog are restored in the finally block.
               domoj.putDomain(domoj.getTrainingDomainPath(counter));

               // reset the jdbc url value back to that passed in
               domoj.putJDBCURL(jdbcURL);

               // if the name of a catalog is passed in, add a number such that the catalog is different for this db setup
               if (savedCatalog.length() > 0) {
                  // Example: catalog "PSN" gives "PSN1", "PSN2", and so on. The number is always
                  // appended to the saved value, never to the previous training value.
                  domoj.putCatalog(savedCatalog + counter);
               }

               // for oracle, db user and schema get the training domain number too
               if (isOracleSchema) {
                  // Example for Oracle: db user "PSNEXT" gives "PSNEXT1" for training domain 1.
                  domoj.putDBUser(savedDBUser + counter);
                  domoj.putSchema(savedSchema + counter);
               }

               trainingDomainConfig = buildDomainConfigObject(pathToConfigData, domoj, true);

               // Passing false means no jobs are restarted for training domains.
               addDomainConfig(domoj.getDomain(), trainingDomainConfig, false);
            }
         }
      }
      catch (Throwable th) {
         // A failure stops the remaining training domains. Those already added stay registered,
         // and the error is only logged.
         ExtException exception = ExtException.wrap(th, "There was a problem creating the connection pool for training domain \"" + domoj.getDomain() + "\".  " + "Check the " + pathToConfigData
               + " property file " + "to ensure all parameters for the domain are correct.");
         getLog().error(exception.buildReport());
      }
      finally {
         // reset the original values back into the domain configuration
         domoj.putDBUser(savedDBUser);
         domoj.putSchema(savedSchema);
         domoj.putCatalog(savedCatalog);
      }
   }

   /**
    * Create a connection pool using the specifications from the DomainObject object. If an initialized pool already exists, its meta data is
    * updated and the pool is restarted.
    * 
    * @param domainConfig - The DomainObject being processed.
    * @param trainingDomain - true for a training domain pool
    * 
    * @return Boolean - True if the pool is initialized.
    * 
    * @throws ExtException
    */

   static private boolean createOrUpdateDomainConnectionPool(DomainObject domainConfig, boolean trainingDomain) throws ExtException {
      boolean poolExists = false;
      JDBCPool domPool = null;
      JDBCPoolMetaData kpMeta = null;
      try {

         domPool = getDomainPool(domainConfig.getDomain());

         getLog().debug("Updating existing pool meta data for domain: " + domainConfig.getDomain());

         // a missing pool or a dropped one ends in the NullPointerException below
         if (!domPool.isInitialized()) {
            // the pool wasn't initialized properly so okay to recreate it.
            SQLManager.getInstance().removePool(domainConfig.getDomain());
            domPool = null;
         }
         // When no pool is registered under the domain, or the uninitialized one was just removed,
         // domPool is null here. The NullPointerException is caught below, and a fresh
         // JDBCPoolMetaData is built for a new pool.
         kpMeta = domPool.getMetaData();

         // poolExists is set only when an initialized pool was found. It decides below whether the
         // pool is restarted rather than created.
         poolExists = true;
         // This caps the existing pool at zero connections and turns off the threshold before
         // stopping it. The real limits are set again from the property file below, and the pool
         // is restarted afterwards.
         kpMeta.setMaxConnections(0);
         kpMeta.setSizeIsThreshold(false);
         domPool.clearStatistics();
         domPool.stop();
      }
      catch (NullPointerException e) {
         kpMeta = new JDBCPoolMetaData();
      }

      // set the common information
      try {
         kpMeta.setPoolName(domainConfig.getDomain());
         kpMeta.setDriver(domainConfig.getJDBCDriver());
         kpMeta.setUrl(domainConfig.getJDBCURL());
         kpMeta.setUser((String) domainConfig.get("DBUser"));
         kpMeta.setPassword((String) domainConfig.get("DBPassword"));

         // Every pool value must be present in the property file and parse as a number. A missing
         // or malformed value ends in the ExtException thrown below, and no pool is created.
         kpMeta.setInitialConnections(Integer.parseInt((String) domainConfig.get("PoolInitialConnections")));
         kpMeta.setMinConnections(Integer.parseInt((String) domainConfig.get("PoolMinConnections")));
         kpMeta.setConnectionLife(Integer.parseInt((String) domainConfig.get("PoolConnectionLife")));
         kpMeta.setConnectionTimeout(Integer.parseInt((String) domainConfig.get("PoolConnectionTimeout")));
         kpMeta.setSkimmerFrequency(Integer.parseInt((String) domainConfig.get("PoolSkimmerFrequency")));
         kpMeta.setShrinkBy(Integer.parseInt((String) domainConfig.get("PoolShrinkBy")));
         kpMeta.setVerboseLogging(Boolean.valueOf((String) domainConfig.get("PoolVerboseLogging")).booleanValue());

         kpMeta.setMaxConnections(Integer.parseInt((String) domainConfig.get("PoolMaxConnections")));
         kpMeta.setSizeIsThreshold(Boolean.valueOf((String) domainConfig.get("PoolSizeIsThreshold")).booleanValue());

         if (domainConfig.getDataSource() != null && domainConfig.getDataSource().length() > 0) {
            kpMeta.setDataSource(domainConfig.getDataSource());
         }

         // Training domain pools always get these fixed small limits, whatever the property file
         // says: at most 5 connections, and none opened at start.
         if (trainingDomain) {
            kpMeta.setMaxConnections(5);
            kpMeta.setMinConnections(0);
            kpMeta.setInitialConnections(0);
            kpMeta.setSizeIsThreshold(false);
         }
      }
      catch (Throwable x) {
         throw ExtException.wrap(x, "Problem getting one or more parameters from the property file.  (PSServlet.createDomainConnectionPool()).");
      }

      // A pool is only registered with SQLManager, under the domain name, when it is created here.
      // An existing pool keeps its registration.
      if (domPool == null) {
         // must be creating the connection pool for the first time
         getLog().debug("Creating a new pool for domain: " + domainConfig.getDomain());
         domPool = new JDBCPool(kpMeta);

         // store this pool under the domain name
         SQLManager.getInstance().addPool(domainConfig.getDomain(), domPool);
      }

      // start the pool when it has no initial connections or when it already existed
      if (kpMeta.getInitialConnections() == 0 || poolExists) {
         domPool.start();
      }

      int majorVersion = 0;
      int minorVersion = 0;

      Driver drivr = null;
      try {
         // The driver class is loaded only to log its version. A failure is logged, and the
         // versions stay 0.0.
         drivr = (Driver) Class.forName(kpMeta.getDriver()).newInstance();

         if (drivr != null) {
            majorVersion = drivr.getMajorVersion();
            minorVersion = drivr.getMinorVersion();
         }
      }
      catch (Throwable t) {
         ExtException exception = ExtException.wrap(t, "Problem getting the driver version.  " + "(PSServlet.createDomainConnectionPool()).");
         getLog().error(exception.buildReport());
      }

      // log the connection settings of the domain
      if (trainingDomain) {
         getLog().info("JDBCDriver = " + kpMeta.getDriver());
         getLog().info("Driver Version = " + majorVersion + "." + minorVersion);
         getLog().info("JDBCURL = " + kpMeta.getUrl());
         getLog().info("DBUser = " + kpMeta.getUser());
         getLog().info("DBCatalog = " + domainConfig.get("DBCatalog"));
         getLog().info("DBSchema = " + domainConfig.get("DBSchema"));
      }
      else {
         getLog().logMessage("JDBCDriver = " + kpMeta.getDriver());
         getLog().logMessage("Driver Version = " + majorVersion + "." + minorVersion);
         getLog().logMessage("JDBCURL = " + kpMeta.getUrl());
         getLog().logMessage("DBUser = " + kpMeta.getUser());
         getLog().logMessage("DBCatalog = " + domainConfig.get("DBCatalog"));
         getLog().logMessage("DBSchema = " + domainConfig.get("DBSchema"));
      }

      getLog().debug("PoolInitialConnections = " + kpMeta.getInitialConnections());
      getLog().debug("PoolMinConnections = " + kpMeta.getMinConnections());
      getLog().debug("PoolSizeIsThreshold = " + kpMeta.isSizeIsThreshold());
      getLog().debug("PoolMaxConnections = " + kpMeta.getMaxConnections());
      getLog().debug("PoolConnectionLife = " + kpMeta.getConnectionLife());
      getLog().debug("PoolConnectionTimeout = " + kpMeta.getConnectionTimeout());
      getLog().debug("PoolSkimmerFrequency = " + kpMeta.getSkimmerFrequency());
      getLog().debug("PoolShrinkBy = " + kpMeta.getShrinkBy());
      getLog().debug("PoolVerboseLogging = " + kpMeta.isVerboseLogging());

      // The result reflects whether the pool is initialized, not whether it was newly created.
      // buildDomainConfigObject uses it to decide whether meta data is read from the database.
      return domPool.isInitialized();
   }

   /**
    * static addDomainConfig adds one DC object into the list
    * 
    * @return void
    */
   static public void addDomainConfig(String domainName, DomainConfig domConfig, boolean doProperties) {
      // need to force to lowercase
      domainConfigurations.put(domainName.toLowerCase(), domConfig);

      getLog().debug("Added domain " + domainName + " to the server domain configurations.");

      // Jobs are restarted only when doProperties is true. Training domains and backup rebuilds
      // pass false.
      if (doProperties) {
         domConfig.restartAllJobs(true);
      }
   }

   /**
    * static removeDomainConfig removes one DC object from the list
    * 
    * @return void
    */
   static public void removeDomainConfig(String domainName) {
      DomainConfig existingDomConfig = (DomainConfig) domainConfigurations.get(domainName.toLowerCase());

      if (existingDomConfig == null) {
         // this might occur if a new domain is being added.
         getLog().debug("DomainConfig object is null must be adding a new Domain");
         return;
      }
      else if (existingDomConfig.isTrainingDomain()) {
         getLog().debug("Training DomainConfig objects should always be deleted with their master domain.");
         return;
      }

      // this function must stop the jobs and job queue
      existingDomConfig.prepForDelete();

      // stop the existing connection pool
      try {
         String domain = existingDomConfig.getDomainPath();
         JDBCPool domPool = getDomainPool(domain);

         // flush the pool
         if (domPool != null) {
            domPool.flush();

            // remove the pool from the manager
            SQLManager.getInstance().removePool(existingDomConfig.getDomainPath());
         }
      }
      catch (Throwable th) {
         // don't care if a connection pool couldn't be removed
      }

      // delete the domain config object from the list of domain configs
      domainConfigurations.remove(domainName.toLowerCase());

      getLog().debug("Removed domain " + domainName + " from the server domain configurations.");

      // if the domain is an active/enabled domain
      // attempt to remove all the training domains as well if they exist. If not that not a problem.

      if (existingDomConfig.isActive()) {
         // loop through them one by one and delete them if they exist

         for (int count = 0; count < existingDomConfig.getNumberOfTrainingDomains(); count++) {
            // build the domain name of the training domain

            DomainConfig trConfigObj = (DomainConfig) domainConfigurations.remove(DomainObject.getTrainingDomainPath(existingDomConfig.getDomainPath(), count + 1).toLowerCase());
            if (trConfigObj != null) {
               getLog().debug("Removed training domain " + trConfigObj.getDomainPath() + " from the server domain configurations.");
            }
            else {
               getLog().debug("Remove TD: Training domain " + DomainObject.getTrainingDomainPath(existingDomConfig.getDomainPath(), count + 1) + " was not in the current server domain configurations.");
            }
         }
      }
   }

   /**
    * Return the DomainConfig object containing the configuration data for the given domain path (case insensitive).
    * 
    * @param pathForDomainConfigurationObject - The domain configuration object to find.
    * 
    * @return DomainConfig - Find and return the requested domain configuration object.
    */
   public static DomainConfig getConfigData(String pathForDomainConfigurationObject) {
      // Both null and "" are meant to be rejected.
      Verify.isTrue(pathForDomainConfigurationObject != null && pathForDomainConfigurationObject.length() > 0, "Must pass a valid domainPath to method.");
      return (DomainConfig) domainConfigurations.get(pathForDomainConfigurationObject.toLowerCase());
   }

   /**
    * Returns a copy of the server sandbox of the domain of the given database.
    * 
    * @param db
    * @param data
    * @return
    * @throws Throwable
    */
   public static Sandbox getServerSandboxCopy(Database db, SessionData data) throws Throwable {
      String pathForDomainConfigurationObject = db.getConnParam().getDomainPath();
      Verify.isTrue(pathForDomainConfigurationObject != null && pathForDomainConfigurationObject != "", "Must pass a valid domainPath to method.");
      // The domain of the database must be registered here. Otherwise get returns null and the
      // call ends in a NullPointerException.
      return ((DomainConfig) domainConfigurations.get(pathForDomainConfigurationObject.toLowerCase())).getServerSandboxCopy(db, data);
   }

   /**
    * Finds the DomainConfig for a URL: first by the key host[.port][.context], then by the alias host, port and context of the non training
    * domains, and last by the default key host.0.context.
    * 
    * @param clientRequestURL
    * @return the DomainConfig, or null if none matches
    */
   public static DomainConfig getConfigData(URL clientRequestURL) {
      String serverHostName = clientRequestURL.getHost().toLowerCase();
      String serverPort = "";
      // URL.getFile includes any query string, so that text becomes part of the context used in
      // the key and in the alias match.
      String serverContext = clientRequestURL.getFile().toLowerCase();

      String generatedKeyName = serverHostName;

      int portString = clientRequestURL.getPort();

      if ((portString != 80) && (portString != 443)) {
         // add the port to the key
         serverPort = Integer.toString(portString);
         generatedKeyName += ("." + serverPort);
      }

      // any leading slash must be removed
      if ((serverContext.length() > 0) && (serverContext.charAt(0) == '/')) {
         serverContext = serverContext.substring(1);
      }

      if (serverContext.length() > 0) {
         // looks okay so add it to the key name
         generatedKeyName += ("." + serverContext);
      }

      getLog().debug("Domain path specified in startup request: " + generatedKeyName);

      // Keys in domainConfigurations are lower case (see addDomainConfig). That is why the host
      // and context are lower-cased above.
      DomainConfig dc = (DomainConfig) domainConfigurations.get(generatedKeyName);
      if (dc == null) {
         // it is null thus it is not an absolute match. Look through all of the servlet domain configuration
         // objects to find one with matching alias values
         Collection list = domainConfigurations.values();
         Iterator iter = list.iterator();

         while (iter.hasNext()) {
            DomainConfig tempDC = (DomainConfig) iter.next();
            // The first DomainConfig whose alias host, port and context all match wins. HashMap
            // iteration order is unspecified, so with overlapping aliases the chosen domain can
            // vary. Training domains are never matched by alias.
            if (WildcardMatcher.matchWildcardIgnoreCase(serverHostName, tempDC.getAliasHost()) && WildcardMatcher.matchWildcardIgnoreCase(serverPort, tempDC.getAliasPort())
                  && WildcardMatcher.matchWildcardIgnoreCase(serverContext, tempDC.getAliasContext()) && !tempDC.isTrainingDomain()) {
               // found it, now allow this function to exit
               dc = tempDC;
               break;
            }
         }

         // if it is still null then must be trying to use the default domain
         if (dc == null) {
            // This is the last fallback. The key uses port 0 for the default domain, for example
            // "myhost.0.psnext".
            generatedKeyName = serverHostName + ".0" + "." + serverContext;
            dc = (DomainConfig) domainConfigurations.get(generatedKeyName);
         }
      }

      return dc;
   }

   /**
    * Returns true if the client request URL exactly matches (after case insensitive normalization) the URL for one of the configured domauins in the
    * PSServlet. It does not actually verify that the requested resource exists -- that is something that should happen later in the processing
    * pipeline.
    * 
    * @param req
    * @return
    */
   public static boolean requestUrlExactlyMatchesDomainPath(HttpServletRequest req) {

      URL clientRequestURL = null;
      try {
         clientRequestURL = new URL(req.getRequestURL().toString());
      }
      catch (Throwable x) {
         // A URL that cannot be parsed is logged and reported as no match.
         log.error("Error occurred when parsing client request URL: " + req.getRequestURL().toString(), x);
      }

      if (clientRequestURL == null)
         return false;

      String requestPath = clientRequestURL.getPath();

      if ((requestPath.length() > 0) && (requestPath.charAt(0) == '/')) {
         requestPath = requestPath.substring(1);
      }

      // Only the first path segment is kept. Example: "/psnext/sub/page" gives "psnext", which
      // becomes the file part of the root domain URL.
      if (requestPath.indexOf('/') > -1) {
         requestPath = requestPath.substring(0, requestPath.indexOf('/'));
      }

      URL rootDomainUrl = null;
      try {
         rootDomainUrl = new URL(clientRequestURL.getProtocol(), clientRequestURL.getHost(), clientRequestURL.getPort(), requestPath);
      }
      catch (Throwable x) {
         log.error("Error occurred when constructing base URL for client request URL: " + req.getRequestURL().toString(), x);
      }

      // If the root URL cannot be built, there is no match either.
      if (rootDomainUrl == null)
         return false;

      String rootDomainUrlStr = Util.toDomainPath(rootDomainUrl);
      // This is a single exact key lookup. No alias or default-domain fallback is tried here,
      // unlike getConfigData(URL).
      DomainConfig dc = (DomainConfig) domainConfigurations.get(rootDomainUrlStr);
      if (dc == null) {
         return false;
      }
      else {
         return true;
      }
   }

   /**
    * Maps the URL of the client request to its DomainConfig object.
    * 
    * @param req
    * @return the DomainConfig, or null if none is found or an error occurs
    */
   private static DomainConfig getDomainConfigForRequest(HttpServletRequest req) {

      DomainConfig dc = null;

      try {
         String urlToLookup = Util.getRequestBaseUrl(req);
         // The URL comes from the base URL of the request, so only the host, port and context
         // decide the domain.
         dc = getConfigData(new URL(urlToLookup));
      }
      catch (Throwable x) {
         // Errors are logged, and the callers then see null.
         getLog().error("Error occurred while mapping client request URL to DomainConfig object.", x);
      }

      return dc;
   }

   /**
    * Return the JRE parameter object based on the clients request.
    * 
    * @return JreParameters - the parameters of the domain, or null if no domain is found.
    */
   public static JreParameters getJreParameters(HttpServletRequest req) {

      JreParameters jp = null;

      DomainConfig dc = getDomainConfigForRequest(req);

      if (dc != null) {
         getLog().debug("Getting JRE parameters for URL " + req.getRequestURL().toString() + " mapped to domain " + dc.getDomainPath() + ".");
         jp = dc.getJreParameters();
      }
      else {
         getLog().error("No domain configuration object found when looking for JRE parameters for " + req.getRequestURL().toString() + ".");
      }

      return jp;
   }

   /**
    * Returns whether or not the code should show an option to save the user name and password, based on the domain of the request.
    * 
    * @return boolean - true if no domain is found.
    */
   public static boolean showSavePwd(HttpServletRequest req) {

      // When no domain is found, the option is shown.
      boolean showSavePassword = true;

      DomainConfig dc = getDomainConfigForRequest(req);

      if (dc != null) {
         getLog().debug("Getting ShowSavePwd for URL " + req.getRequestURL().toString() + " mapped to domain " + dc.getDomainPath() + ".");
         showSavePassword = dc.showSavePwd();
      }
      else {
         getLog().error("No domain configuration object found when looking for ShowSavePwd for " + req.getRequestURL().toString() + ".");
      }

      return showSavePassword;
   }

   public static int getForcedHttpsLoginPort(HttpServletRequest req) {

      // When no domain is found, 0 is returned.
      int forcedHttpsLoginPort = 0;

      DomainConfig dc = getDomainConfigForRequest(req);

      if (dc != null) {
         getLog().debug("Getting ForcedHttpsLoginPort for URL " + req.getRequestURL().toString() + " mapped to domain " + dc.getDomainPath() + ".");
         forcedHttpsLoginPort = dc.getForcedHttpsLoginPort();
      }
      else {
         getLog().error("No domain configuration object found when looking for ForcedHttpsLoginPort for " + req.getRequestURL().toString() + ".");
      }

      return forcedHttpsLoginPort;
   }

   /**
    * Return the URL to be used in the jnlp file for the alias settings of the domain of the request.
    * 
    * @return String - jnlp file URL override for Alias values, or null if no domain is found
    */
   public static String getWebStartOverrideURLForAlias(HttpServletRequest req) {

      String mappedPath = null;

      DomainConfig dc = getDomainConfigForRequest(req);

      if (dc != null) {
         log.debug("Getting WebStartOverrideURLForAlias for URL " + req.getRequestURL().toString() + " mapped to domain " + dc.getDomainPath() + ".");
         mappedPath = dc.getWebStartOverrideURLForAlias();
      }
      else {
         log.error("No domain configuration object found when looking for WebStartOverrideURLForAlias for " + req.getRequestURL().toString() + ".");
      }

      return mappedPath;
   }

   /**
    * Returns the available languages of the domain of the request, or an empty string if no domain is found.
    * 
    * @param req
    * @return
    */
   public static String getAvailableLanguages(HttpServletRequest req) {

      // When no domain is found this stays "". Callers check for an empty string, not for null.
      String availableLanguages = "";

      DomainConfig dc = getDomainConfigForRequest(req);

      if (dc != null) {
         getLog().debug("Getting AvailableLanguages for URL " + req.getRequestURL().toString() + " mapped to domain " + dc.getDomainPath() + ".");
         availableLanguages = dc.getAvailableLanguages();
      }
      else {
         getLog().error("No domain configuration object found when looking for AvailableLanguages for " + req.getRequestURL().toString() + ".");
      }

      return availableLanguages;
   }

   /**
    * Returns the additional jnlp jar files needed for a particular jnlp domain configuration
    * 
    * @param req
    * @return
    */
   public static String getAvailableJnlpJars(HttpServletRequest req) {

      String availableLang = getAvailableLanguages(req);
      // The English jar is always listed first. "en" in the language list is skipped so that it is
      // not added twice.
      String jnlpAdditionalJars = "<jar href=\"PSClient_en.jar\"/>";

      DomainConfig dc = getDomainConfigForRequest(req);

      if (availableLang.length() > 0) {
         getLog().debug("Getting AvailableJnlpJars for languages " + availableLang);
         InstanceList availableLanguages = new InstanceList();
         availableLanguages.parseValidList(availableLang);

         for (int i = 0; i < availableLanguages.size(); i++) {
            String lang = (String) availableLanguages.get(i);

            if (!lang.equalsIgnoreCase("en")) {
               jnlpAdditionalJars += ("<jar href=\"PSClient_" + lang + ".jar\"/>");
            }
         }
      }
      else {
         getLog().error("No available languages found when getting AvailableJnlpJars");
      }

      if (dc == null) {
         return jnlpAdditionalJars;
      }

      Database db = null;

      try {
         // dc is non-null here. A request that maps to no domain has already returned the
         // language jars above.
         db = new Database(dc.getDBReqHeader().getConnParam(), dc.getDBReqHeader().getMetaData(), dc.getDBReqHeader().getTimeout());

         Sandbox.PersistentCustomCommandList cclist = new Sandbox.PersistentCustomCommandList();
         cclist.load(db);

         final String webRoot = Util.getRequestBaseUrl(req);
         ExtIterator extIter = cclist.getCommands().extIterator();

         while (extIter.hasNext()) {
            final CustomCommandEventInfo customCommandInfo = (CustomCommandEventInfo) extIter.next();
            final String jarStr = customCommandInfo.buildExtensionHref(webRoot);

            // A jar element already in the string is not added again. Commands without an
            // extension return null and add nothing.
            if (jarStr != null && !jnlpAdditionalJars.contains(jarStr)) {
               jnlpAdditionalJars += jarStr;
            }
         }

         // Setting db to null after close2 stops the finally block from closing the connection a
         // second time.
         db.close2();
         db = null;
      }
      catch (DBInterfaceException e) {
         getLog().error("There was a problem connecting to the database. Specific details: " + e.getMessage());
      }
      catch (ExtException e) {
         getLog().error("There was a problem loading UICommands from the database. Specific details: " + e.getMessage());
      }
      finally {
         try {
            // at the minimum make sure the database's connection is released back to the pool
            if (db != null) {
               db.getConnection().close();
            }
         }
         catch (SQLException e) {
            // ignored
         }
      }

      return jnlpAdditionalJars;
   }

   public static String getAvailableJspJars(HttpServletRequest req) {

      String availableLang = getAvailableLanguages(req);
      // This builds a comma-separated list, for example "PSClient_en.jar,PSClient_fr.jar",
      // followed by any extension paths resolved against the request base URL.
      String jspAdditionalJars = "PSClient_en.jar";

      DomainConfig dc = getDomainConfigForRequest(req);

      if (availableLang.length() > 0) {
         getLog().debug("Getting AvailableJspJars for languages " + availableLang);
         InstanceList availableLanguages = new InstanceList();
         availableLanguages.parseValidList(availableLang);

         for (int i = 0; i < availableLanguages.size(); i++) {
            String lang = (String) availableLanguages.get(i);

            if (!lang.equalsIgnoreCase("en")) {
               jspAdditionalJars += ("," + "PSClient_" + lang + ".jar");
            }
         }
      }
      else {
         getLog().error("No available languages found when getting AvailableJspJars");
      }

      if (dc == null) {
         return jspAdditionalJars;
      }

      Database db = null;

      try {
         db = new Database(dc.getDBReqHeader().getConnParam(), dc.getDBReqHeader().getMetaData(), dc.getDBReqHeader().getTimeout());

         Sandbox.PersistentCustomCommandList cclist = new Sandbox.PersistentCustomCommandList();
         cclist.load(db);

         final String webRoot = Util.getRequestBaseUrl(req);
         ExtIterator extIter = cclist.getCommands().extIterator();

         while (extIter.hasNext()) {
            final CustomCommandEventInfo customCommandInfo = (CustomCommandEventInfo) extIter.next();

            if (customCommandInfo.getJarUrl() != null && customCommandInfo.getJarUrl().length() > 0) {
               jspAdditionalJars += ("," + Util.resolveUrl(customCommandInfo.getJarUrl(), new URL(webRoot)));
            }
         }

         db.close2();
         db = null;
      }
      catch (MalformedURLException e) {
         getLog().error("There was a problem getting the codebase from this getAvailableJspJars request. Specific details: " + e.getMessage());
      }
      catch (DBInterfaceException e) {
         getLog().error("There was a problem connecting to the database. Specific details: " + e.getMessage());
      }
      catch (ExtException e) {
         getLog().error("There was a problem loading UICommands from the database. Specific details: " + e.getMessage());
      }
      finally {
         try {
            // at the minimum make sure the database's connection is released back to the pool
            if (db != null) {
               // Any open transaction is rolled back before the connection goes back to the pool.
               db.getConnection().rollback();
               db.getConnection().close();
            }
         }
         catch (SQLException e) {
            // ignored
         }
      }

      return jspAdditionalJars;
   }

   /**
    * Describes a custom command jar: its name, base path, permissions, disabled state and the
    * timestamp of the command list it came from.
    */
   public static class UicJarInfo {
      public String jarName;
      public String jarPath;
      public boolean restrictedPerms;
      public boolean disabled;
      public long timestamp;

      public UicJarInfo(String jarName, String jarPath, boolean restrictedPerms, boolean isDisabled, long timestamp) {
         this.jarName = jarName;
         this.jarPath = jarPath;
         this.restrictedPerms = restrictedPerms;
         this.disabled = isDisabled;
         this.timestamp = timestamp;
      }

      public String getJarName() {
         return jarName;
      }

      public void setJarName(String jarName) {
         this.jarName = jarName;
      }

      public String getJarPath() {
         return jarPath;
      }

      public void setJarPath(String jarPath) {
         this.jarPath = jarPath;
      }

      public boolean hasRestrictedPerms() {
         return restrictedPerms;
      }

      public void setRestrictedPerms(boolean restrictedPerms) {
         this.restrictedPerms = restrictedPerms;
      }

      public boolean disabled() {
         return disabled;
      }

      public String getJNLPPath() {
         if (restrictedPerms) {
            return "UICommand.jnlp";
         }
         else {
            return "UICommandSecure.jnlp";
         }
      }

      public long getTimestamp() {
         return timestamp;
      }
   }

   public static long getUicTimestamp(HttpServletRequest req) {
      DomainConfig dc = getDomainConfigForRequest(req);
      if (dc == null) {
         return 0l;
      }

      Database db = null;
      long result = 0l;

      try {
         db = new Database(dc.getDBReqHeader().getConnParam(), dc.getDBReqHeader().getMetaData(), dc.getDBReqHeader().getTimeout());

         Sandbox.PersistentCustomCommandList cclist = new Sandbox.PersistentCustomCommandList();
         cclist.load(db);

         // The result is the stored list's version (it changes with each save); it stays 0 when
         // the database cannot be read.
         result = cclist.getInternalVersion();

         db.close2();
         db = null;
      }
      catch (DBInterfaceException e) {
         getLog().error("There was a problem connecting to the database. Specific details: " + e.getMessage());
      }
      catch (ExtException e) {
         getLog().error("There was a problem loading UICommands from the database. Specific details: " + e.getMessage());
      }
      finally {
         try {
            if (db != null) {
               db.getConnection().close();
            }
         }
         catch (SQLException e) {
            // ignored
         }
      }
      return result;
   }

   public static UicJarInfo getuicJarInfo(HttpServletRequest req) {
      // determine which UIC we're being asked for
      final String servletRequestPath = req.getRequestURI();
      // The request URI must contain ".jnlp" after its last slash. Example: "/psnext/MyCmd.jnlp"
      // gives "MyCmd". Without ".jnlp", substring throws.
      final String uicName = servletRequestPath.substring(servletRequestPath.lastIndexOf('/') + 1, servletRequestPath.indexOf(".jnlp"));

      // check the database for that UIC
      DomainConfig dc = getDomainConfigForRequest(req);
      if (dc == null) {
         return null;
      }

      UicJarInfo result = null;

      Database db = null;

      try {
         db = new Database(dc.getDBReqHeader().getConnParam(), dc.getDBReqHeader().getMetaData(), dc.getDBReqHeader().getTimeout());

         Sandbox.PersistentCustomCommandList cclist = new Sandbox.PersistentCustomCommandList();
         cclist.load(db);

         // look through each UIC, looking for the one with the target jar name
         ExtIterator extIter = cclist.getCommands().extIterator();
         while (extIter.hasNext()) {
            final CustomCommandEventInfo customCommandInfo = (CustomCommandEventInfo) extIter.next();
            if (customCommandInfo.getJarName(false).compareToIgnoreCase(uicName) == 0) {
               // The first matching command supplies the name, path, disabled flag and timestamp.
               // Later commands with the same jar name can only turn on restrictedPerms.
               if (result == null) { // found it
                  result = new UicJarInfo(customCommandInfo.getJarName(true), customCommandInfo.getBaseUrl(Util.getRequestBaseUrl(req)), customCommandInfo.isRestricted(),
                        customCommandInfo.isDisabled(), cclist.getInternalVersion());
               }
               else if (customCommandInfo.isRestricted()) { // a further UIC with the same name restricts the permissions
                  result.setRestrictedPerms(true);
               }
            }
         }

         db.close2();
         db = null;
      }
      catch (DBInterfaceException e) {
         getLog().error("There was a problem connecting to the database. Specific details: " + e.getMessage());
      }
      catch (ExtException e) {
         getLog().error("There was a problem loading UICommands from the database. Specific details: " + e.getMessage());
      }
      finally {
         try {
            if (db != null) {
               db.getConnection().close();
            }
         }
         catch (SQLException e) {
            // ignored
         }
      }

      // The result is null when no command matches or the database cannot be read.
      return result;
   }

   /**
    * Returns the ForceCountryByLanguage for a particular instances
    * 
    * @param req
    * @return
    */
   public static boolean getForceCountryByLanguage(HttpServletRequest req) {

      // When no domain is found, false is returned.
      boolean forceCountryByLanguage = false;

      DomainConfig dc = getDomainConfigForRequest(req);

      if (dc != null) {
         getLog().debug("Getting ForceCountryByLanguage for URL " + req.getRequestURL().toString() + " mapped to domain " + dc.getDomainPath() + ".");
         forceCountryByLanguage = dc.getForceCountryByLanguage();
      }
      else {
         getLog().error("No domain configuration object found when looking for ForceCountryByLanguage for " + req.getRequestURL().toString() + ".");
      }

      return forceCountryByLanguage;
   }

   /**
    * Return the JDBCPool object from the list of active JDBCPools.
    * 
    * @param domainName - The domain name.
    * 
    * @return JDBCPool - The JDBCPool of the named domain.
    */

   public static JDBCPool getDomainPool(String domainName) {
      JDBCPool domPool = null;
      // Returns null when no pool is registered under this name.
      // createOrUpdateDomainConnectionPool relies on that.
      domPool = (JDBCPool) SQLManager.getInstance().getPool(domainName);
      return domPool;
   }

   /**
    * Looks up the instance name from the context init parameter PSNextInstanceName, defined in the web.xml file. Returns an empty string if it
    * is not set.
    */

   public static String getInstanceName() {
      if (Util.inTestHarness()) {
         return "PSNextInstanceValue";
      }

      // This needs theServlet to be set, which happens at the start of init. A missing parameter
      // gives "", never null.
      String instanceName = theServlet.getServletContext().getInitParameter("PSNextInstanceName");
      if (instanceName == null) {
         return "";
      }
      else {
         return (instanceName);
      }
   }

   /**
    * Gives external classes the server's instance object.
    * 
    * @return InstanceObject
    */

   public static InstanceObject getInstanceObj() {
      // Inside the test harness no instance object is returned.
      if (Util.inTestHarness()) {
         return null;
      }
      return instanceObj;
   }

   public static String getConfigPath() {
      // This is the first time called.
      if (configPath == null) {
         String myPath = "";
         // try to get the PSServer.properties file location from the JNDI Name Space.
         try {
            // The test harness takes the directory from its ConfigPath property and appends the
            // file name.
            if (Util.inTestHarness()) {
               final Properties testingProps = Util.getTestHarnessProperties();
               myPath = testingProps.getProperty("ConfigPath");
               myPath += File.separatorChar + "PSServer.properties";
            }
            else {
               // cache what is in the JNDI if possible
               myPath = (String) jndiMap.get("PSNext/config");

               // The JNDI value is looked up only when jndiMap holds no value for "PSNext/config".
               if (myPath == null || myPath.length() < 1) {
                  myPath = (String) ConfigureServerProcessor.lookupJndiString("PSNext/config");

                  if (myPath != null && myPath.length() > 1) {
                     jndiMap.put("PSNext/config", myPath);
                  }
               }
            }
         }
         catch (Throwable th) {
            // prevent start-up from aborting if this fails
         }

         // if for some reason or another the JNDI isn't setup to retreive this name space
         // then attempt to use the context parameter
         if (myPath == null || myPath.length() < 1) {
            // This needs theServlet, which init sets before it first calls getConfigPath.
            myPath = theServlet.getServletContext().getInitParameter("config");
         }

         if (myPath == null) {
            configPath = "";
         }
         else {
            configPath = myPath;
         }
      }

      // remember to return the last known configuration startup path
      return configPath;
   }

   public static String getBackupPath() throws IOException {
      final String SUFFIX = "." + "PSNextDatabaseBackup";

      // Create a new, not yet existing temporary directory for each call
      String tmpBkpDir = System.getProperty("java.io.tmpdir");
      // Each call creates a new directory. Example: when ".domainBackup" exists, ".domainBackup0"
      // is tried, then ".domainBackup1", until one does not exist.
      if (!tmpBkpDir.endsWith(File.separator))
         tmpBkpDir += File.separator;
      tmpBkpDir += ".domainBackup";
      File tmpFile = new File(tmpBkpDir);
      int counter = 0;
      String uniqueTmpBkpDir = tmpBkpDir + File.separatorChar;

      while (tmpFile.exists()) {
         uniqueTmpBkpDir = tmpBkpDir + counter++ + File.separatorChar;
         tmpFile = new File(uniqueTmpBkpDir);
      }
      tmpFile.mkdir();

      // Create a temporary PSServer.properties file
      Properties p = new Properties();
      p.put("FileInstance", getInstanceName());
      final String jdbcDriver = "org.apache.derby.jdbc.EmbeddedDriver";
      p.put("MaxConcurrentJobs." + getInstanceName(), "0"); // Backup means disabled instance

      // All keys of the backup domain share the ".PSNextDatabaseBackup" suffix. The file is read
      // like a normal PSServer.properties.
      p.put("Domain" + SUFFIX, "PSNextDatabaseBackup");
      p.put("ServletURL" + SUFFIX, "forBackup");
      p.put("Database" + SUFFIX, "Other");
      p.put("JDBCDriver" + SUFFIX, jdbcDriver);

      // embedded database in the new directory
      final String jdbcURL = "jdbc:derby:" + uniqueTmpBkpDir + "standalonedb;create=true";

      p.put("JDBCURL" + SUFFIX, jdbcURL);
      p.put("DBSchema" + SUFFIX, "PSNEXT");
      p.put("DBUser" + SUFFIX, "PSNEXT");
      p.put("EnablePersistentSandbox" + SUFFIX, "false");
      String encryptedPassword = Enigma.encryptString("<backup-db-password>");
      p.put("DBPassword" + SUFFIX, encryptedPassword);
      // These values are parsed with Integer.parseInt in createOrUpdateDomainConnectionPool, so
      // they must stay plain integers.
      p.put("PoolInitialConnections" + SUFFIX, "3");
      p.put("PoolMinConnections" + SUFFIX, "3");
      p.put("PoolSizeIsThreshold" + SUFFIX, "true");
      p.put("PoolMaxConnections" + SUFFIX, "100");
      p.put("PoolConnectionLife" + SUFFIX, "1200");
      p.put("PoolConnectionTimeout" + SUFFIX, "3000");
      p.put("PoolSkimmerFrequency" + SUFFIX, "660");
      p.put("PoolShrinkBy" + SUFFIX, "5");
      p.put("PoolVerboseLogging" + SUFFIX, "false");
      p.put("Instance" + SUFFIX, getInstanceName());
      p.put("EnableAlerts" + SUFFIX, "false");
      p.put("QueryTimeout" + SUFFIX, "120");
      p.put("UseNCharDataTypes" + SUFFIX, "false");
      p.put("CreateForeignKeys" + SUFFIX, "true");
      p.put("UseHTTPS" + SUFFIX, "false");

      File file = new File(uniqueTmpBkpDir, "PSServer.properties");
      FileOutputStream out = new FileOutputStream(file);

      p.store(out, null);
      out.close();
      // The returned path ends with a separator, so file names can be appended directly.
      return uniqueTmpBkpDir;
   }

   public static HttpServlet getTheServlet() {
      return theServlet;
   }

   public void setDebugModeFromPropertyFile(String pathToConfigData) {
      try {

         InputStream structStreamValue = null;

         // open the configuration file
         structStreamValue = new FileInputStream(new File(pathToConfigData));

         if (structStreamValue == null) {
            String exceptionMessage = "Could not get configuration data, from:" + pathToConfigData;
            getLog().error(exceptionMessage);
         }

         getLog().info("Reading domain config data from: " + pathToConfigData);

         Properties myDomains = new Properties();
         myDomains.load(structStreamValue);
         structStreamValue.close();
         // The "debug" property defaults to false. Only the text "true", in any case, turns debug
         // on.
         final String property = myDomains.getProperty("debug", "false");
         // The test harness keeps its own debug flag, separate from the server flag.
         if (!Util.inTestHarness()) {
            Util.setDebug(Boolean.valueOf(property).booleanValue());
         }
         else {
            Util.setTestHarnessDebug(Boolean.valueOf(property).booleanValue());
         }
      }
      catch (FileNotFoundException fnfe) {
         // A missing or unreadable file is only logged. init continues, and the debug setting is
         // left unchanged.
         String msg = "Configuration file not found: " + pathToConfigData;
         getLog().error(msg);
      }
      catch (IOException ioe) {
         String msg = "There was a problem reading the configuration file " + pathToConfigData + ". Specific details: " + ioe.getMessage();
         getLog().error(msg);
      }
   }

   /**
    * The cache flag is static, so setting it affects every request on this server.
    */
   public static void setClearJNLPServerCache(boolean clear) {
      clearJNLPServerCache = clear;
   }

   public static boolean doClearJNLPServerCache() {
      return clearJNLPServerCache;
   }

}

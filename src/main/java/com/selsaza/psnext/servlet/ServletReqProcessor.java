/*
 * Serves one client request per call: it opens or receives object streams, reads a request name
 * and a SessionData object, checks the client version, and then either creates a named Requestee
 * class or reflectively invokes the public no-argument method of this class whose name equals the
 * request. Each such method hands the shared streams and session to a processor, which reads the
 * rest of the payload and writes the reply. processReq stores the request, streams, session and
 * job in fields that the handler methods read, so one instance serves one request at a time. While
 * doRequest runs, the instance is registered in a static map keyed by thread, so code deeper in
 * the call can reach it and its domain configuration through the static accessors. Every exchange
 * ends with an int of elapsed milliseconds written after the handler's reply, and a failure is
 * sent to the client as "basicFailure" followed by a ServletError whenever the output stream
 * exists.
 */
package com.selsaza.psnext.servlet;

import com.selsaza.psnext.approval.ApprovalSaveProcessor;
import com.selsaza.psnext.approval.ApprovalSummaryProcessor;
import com.selsaza.psnext.collaboration.CollaborationHierarchyRequestProcessor;
import com.selsaza.psnext.collaboration.FilePlaintextExtractionReqProcessor;
import com.selsaza.psnext.collaboration.SolrRequestProcessor;
import com.selsaza.psnext.costmgr.CostProcessor;
import com.selsaza.psnext.dbinterface.DBError;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.GenerateView;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ResetDatabaseProcessor;
import com.selsaza.psnext.dbinterface.TableColumnProcessor;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.dbinterface.TableIndexProcessor;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.domainconfig.ConfigureServerProcessor;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.HCProcessor;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.OrganizationAccessProcessor;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.ReOrganizationProcessor;
import com.selsaza.psnext.framework.SandboxSnapshotProcessor;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SessionRecord;
import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.UpdateExposedFieldsJob;
import com.selsaza.psnext.mail.BatchEmailJob;
import com.selsaza.psnext.mail.MailServerProcessor;
import com.selsaza.psnext.mywork.OverviewRequestProcessor;
import com.selsaza.psnext.mywork.TimesheetStatusProcessor;
import com.selsaza.psnext.projectplanner.GenerateProjectDataJob;
import com.selsaza.psnext.projectplanner.ProjInPortfolioProcessor;
import com.selsaza.psnext.projectplanner.ProjectAccessAnnex;
import com.selsaza.psnext.projectplanner.ProjectProcessor;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.setup.ViewDefinitionsPanel;
import com.selsaza.psnext.sysadmin.DomainLicenseProcessor;
import com.selsaza.psnext.sysadmin.UserLicenseProcessor;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * Interprets requests from the client and hands each one, by its name, to
 * the method or processor that handles it.
 */

public class ServletReqProcessor 
{
	/**
	 * Localized messages; serverTime takes its error text from this bundle.
	 */
	public static ResourceBundle res = ExtResourceBundle.forBaseName(
			"servlet.ServletReqProcessor");
	private static Log log = Log.getLoggerFor(ServletReqProcessor.class);

	/**
	 * Set by the HTTP overload of processReq and cleared to null by the stream overload;
	 * constructDomainPath, getClientIP and the handlers that pass Util.getRequestURL(request) read
	 * it.
	 */
	private HttpServletRequest request;
	/**
	 * The reply stream shared by doRequest and every handler; after the handler returns, doRequest
	 * writes the trailing elapsed-time int to it, then flushes and closes it.
	 */
	private ObjectOutputStream objOutStream = null;
	/**
	 * When a handler runs, this stream is already past the request name and SessionData, so each
	 * handler reads only its own payload.
	 */
	private ExtObjectInputStream objInStream = null;
	/**
	 * Set only through the three-argument processReq; when non-null, constructDomainPath takes the
	 * domain path from the job's DomainConfig instead of the HTTP request, and the job handlers
	 * pass it on.
	 */
	private ServletJob servletJob = null;
    /**
     * Read from the input by doRequest before dispatch; the stream overload resets it to null
     * before the new one is read.
     */
    private SessionData sessionData = null;
	private HttpServlet servlet = null;
	/**
	 * Passed unchanged to the configuration and database-reset handlers; it stays empty unless the
	 * HTTP overload supplies it.
	 */
	private String propertiesPath = "";


	/**
	 * Maps each thread that is inside doRequest to the processor serving it; the synchronized
	 * wrapper lets requests on different threads add and remove entries at the same time.
	 */
	public static final Map servletRequests = Collections.synchronizedMap(new HashMap());
	
	public ServletReqProcessor(HttpServlet servlet)
	{
        this.servlet = servlet;
    }
	
    /**
     * Accepts an untyped servlet and casts it, so anything that is not an HttpServlet fails here
     * with ClassCastException.
     */
    public ServletReqProcessor(Object servlet) {
        this.servlet = (HttpServlet)servlet;
    } 
    
    /**
     * Builds the key that PSServlet.getConfigData uses to find the DomainConfig. A job's own
     * domain path wins over the request; with neither available the result is an empty string.
     */
    private String constructDomainPath() {
	    if (servletJob != null)
	    	return servletJob.dc.getDomainPath();
	    if (request != null) {
	        String domainPath;
		    String serverName = request.getServerName();
		    String contextPath = request.getContextPath();
		    int serverPort = request.getServerPort();
		    log.debug("Server name: " + serverName);
		    // Port 80 is left out of the key and any other port is appended, so host "srv" on 8080
		    // becomes "srv.8080" while "srv" on 80 stays "srv".
		    if (serverPort != 80) {
		    	log.debug("Server port: " + Integer.toString(serverPort));
		    	serverName += "." + Integer.toString(serverPort);
		    }
		    log.debug("Context path: " + contextPath);
		    log.debug("Servlet path: " + request.getServletPath());
		    // A leading '/' is dropped before joining: "srv.8080" with "/app" gives
		    // "srv.8080.app", and an empty context path leaves just "srv.8080".
		    if (contextPath.length() > 0 && contextPath.charAt(0) == '/')
		    	contextPath = contextPath.substring(1);
		    if (contextPath.length() > 0)
		    	domainPath = serverName + "." + contextPath;
		    else
		    	domainPath = serverName;
		    log.debug("Domain path: " + domainPath);
		    return domainPath;
		}
	    return "";
	}
    
    /**
     * Returns the remote address for HTTP requests and an empty string for stream-only requests,
     * where request is null.
     */
    private String getClientIP() {
        if (request !=null)
            return request.getRemoteAddr();
        return "";
	}

   
    /**
     * Opens the (optionally compressed) object streams of the request and
     * then hands the request off to the proper method.
     * 
     * @param request
     *            HttpServletRequest (contains input stream)
     * @param response
     *            HttpServletResponse (contains output stream)
     * @throws ServletException
     *             if the streams cannot be opened or the request fails.
     */
    public void processReq(HttpServletRequest request,
                           HttpServletResponse response,
        String propertiesPath) throws ServletException
	{
		// Marking the thread as a server thread in embedded mode is paired with
		// releaseThreadContainer in the finally below, which runs whether or not the request
		// succeeds.
		if (Util.isEmbeddedServer())
			StaticContainer.markCurrentThreadAsServer();

		this.request = request;
		this.propertiesPath = propertiesPath;
		try {
			// The whole query string acts as a compression switch, case ignored:
			// "responseCompressionOff" turns off GZIP on the reply only, "allCompressionOff" turns
			// it off in both directions, and any other query, or none, compresses both.
			String query = request.getQueryString();
			boolean zipOn = false;
			if (!"responseCompressionOff".equalsIgnoreCase(query) &&
			    !"allCompressionOff".equalsIgnoreCase(query))
				zipOn = true;

  			ServletInputStream servletInStream = request.getInputStream();
			// The output stream is built before the input stream. ObjectOutputStream writes its
			// header as soon as it is constructed, and GZIPInputStream reads the gzip header when
			// constructed, so a request body that is not gzip data fails here unless
			// allCompressionOff is given.
			ServletOutputStream servletOutStream = response.getOutputStream();
			if (zipOn)
		        objOutStream = new ObjectOutputStream(new GZIPOutputStream(servletOutStream));
			else
			    objOutStream = new ObjectOutputStream(servletOutStream);
			if ("allCompressionOff".equalsIgnoreCase(query))
				objInStream = new ExtObjectInputStream(servletInStream);
			else
				objInStream = new ExtObjectInputStream(new GZIPInputStream(servletInStream));
		} catch (IOException ioe) {
			//If the exception could not be reported back to the client
			//throw an exception.
			ExtException ext = new ExtException(ioe,  "IOException occurred " +
				"in ServletReqProcessor.processReq()"); 
			// No reply is written when the streams cannot be opened; the failure is logged and
			// rethrown as ServletException for the container.
			ServletError servletError = new ServletError(ext);
			String errorMsg = "The following exception was caught in " +
				"ServletReqProcessor.processReq(), but\ncould not be " +
				"reported back to the client because the client connection " +
				"is null:\n" + servletError.formatMessage(); 

			log.error(errorMsg);

			throw new ServletException(errorMsg);
		}

		// doRequest is reached only after both streams opened; it reports its own failures on
		// objOutStream when it can.
		try {
			doRequest();
		} finally {
			StaticContainer.releaseThreadContainer(Util.isEmbeddedServer());
		}
	}

    /**
     * Processes a request of a servlet job over the given object streams.
     * 
     * @param objInStream
     *            ExtObjectInputStream (contains input stream)
     * @param objOutStream
     *            ObjectOutputStream (contains output stream)
     * @param servletJob
     *            the job the request belongs to
     * @throws ServletException
     *             if the request fails.
     */
    public void processReq(ExtObjectInputStream objInStream,
                           ObjectOutputStream objOutStream,
                           ServletJob servletJob) throws ServletException
	{
    	// Storing the job before delegating makes constructDomainPath and the job handlers use it.
    	this.servletJob = servletJob;
		this.processReq(objInStream, objOutStream);
	}

    /**
     * Processes a request over already opened object streams.
     * 
     * @param objInStream
     *            ExtObjectInputStream (contains input stream)
     * @param objOutStream
     *            ObjectOutputStream (contains output stream)
     * @throws ServletException
     *             if the request fails.
     */
    public void processReq(ExtObjectInputStream objInStream,
                           ObjectOutputStream objOutStream) throws ServletException
	{
		if (Util.isEmbeddedServer())
			StaticContainer.markCurrentThreadAsServer();

		// The caller supplies these streams, yet doRequest closes both when it finishes.
		this.objInStream = objInStream;
		this.objOutStream = objOutStream;
		// With request and sessionData cleared, handlers see no HTTP request here: getClientIP
		// yields "" and constructDomainPath falls back to servletJob.
		this.request = null;
		this.sessionData = null;

		try {
			doRequest();
		} finally {
			StaticContainer.releaseThreadContainer(Util.isEmbeddedServer());
		}
	}

	/**
	 * Called from processReq. Reads the request name and the session data
	 * and performs the requested action.
	 */
    private final void doRequest() throws ServletException
	{
		// requestError keeps the first failure so that a second failure while reporting it can be
		// logged with both; errorMessage is set only when a failure could not be sent to the
		// client, and only then is a ServletException thrown at the end.
		Throwable requestError = null;
		String errorMessage = null;
		boolean streamOpen = false;
		String requestName = "";

		long startTime = System.currentTimeMillis();
		// The NDC depth before this request is restored on both exit paths, which undoes the
		// login-session push and any entries a handler left behind.
		int ndcDepth = NDC.getDepth();

		try {
			// Registration must come before dispatch so static accessors such as getDomainConfig
			// work inside handlers; releaseThis in the outer finally removes it.
			captureThis();
			Throwable initialExcept = null;
			try {
				// Set before the first read so that a failure during reading still closes the
				// input once, in whichever catch or finally sees the flag first.
				streamOpen = true;
				// Read request name
				requestName = (String)objInStream.readObject();
                sessionData = (SessionData)objInStream.readObject();
                // Tags every log line of this request with loginID-sessionID.
                NDC.push(sessionData.getLoginID() + "-" + sessionData.getSessionID());
                log.info("Start processing for request: "+requestName);
				// The two startup requests skip the version check. For any other request, client
				// ID 1 must send a client version not ordered before PSNextVersions.updateVersion,
				// and client ID 2 a config version not ordered before testVersion; other client
				// IDs are not checked. A failed check throws VersionException, which is reported
				// like any other failure.
				if (!requestName.equals("getStartupData") && 
				    !requestName.equals("getDomainStartupData")) {
					if (sessionData.getClientID() == 1 &&
                            sessionData.getClientVersion().compareTo(PSNextVersions.updateVersion) < 0) {
						throw new PSNextVersions.VersionException();
					} else if (sessionData.getClientID() == 2 &&
                            sessionData.getConfigVersion().compareTo(PSNextVersions.testVersion) < 0) {
						throw new PSNextVersions.VersionException();
					}
				}
				// A name such as "reqeeclass:pkg.Handler" loads class pkg.Handler, checks that it
				// implements Requestee, creates a fresh instance through its no-argument
				// constructor and lets it handle the streams; load, cast and instantiation errors
				// go to the generic catch.
				if (requestName.startsWith("reqeeclass:")) {
					Class requesteeClass = Class.forName(
							requestName.substring("reqeeclass:".length()));
					// only classes that handle requests may be instantiated
					if (!Requestee.class.isAssignableFrom(requesteeClass))
						throw new ClassCastException(requesteeClass.getName());
					Requestee requestee = (Requestee)requesteeClass.newInstance();
					requestee.handleRequest(
						objInStream, objOutStream, sessionData);
				} else {
					// Otherwise the name must exactly match a public no-argument method of this
					// class. An unknown name raises NoSuchMethodException, which lands in the
					// generic catch, while an exception thrown by the handler arrives wrapped in
					// InvocationTargetException.
					this.getClass().getMethod(requestName, null).invoke(this, null);
				}
			} catch (InvocationTargetException ite) {
				requestError = ite;
				//close the object input stream in case an I/O
				//error occurred while reading the stream
				if (streamOpen) {
					try {
						objInStream.close();
					} catch (IOException e) {
						// ignored
					}
					streamOpen = false;
				}
				// An ExtException thrown by the handler is reused as is and anything else is
				// wrapped; a DBInterfaceException is sent as a DBError, so the client receives the
				// database-specific error type.
				ExtException ext;
				
				// Preserve already wrapped exception
				if (ite.getTargetException() instanceof ExtException)
					ext = (ExtException)ite.getTargetException();
				else
					ext = new ExtException(ite.getTargetException(),  
						"InvocationTargetException occurred " +
						"in ServletReqProcessor.processReq().");
				requestError = ext;
				ServletError servletError;
				if (ext instanceof DBInterfaceException)
					servletError = new DBError((DBInterfaceException)ext);
				else 
					servletError = new ServletError(ext);
				// On failure the client receives the string "basicFailure" and then the serialized
				// error, after whatever the handler had already written.
				if (objOutStream != null) {
					objOutStream.writeObject("basicFailure");
					objOutStream.writeObject(servletError);
					log.error("\nFollowing exception caught in " +
						"ServletReqProcessor.processReq():\n" +
						servletError.formatMessage());
				} else {
					errorMessage = "The following exception was caught in " +
					"ServletReqProcessor.processReq(), but\ncould not be " +
					"reported back to the client because the client connection " +
					"is null:\n" + servletError.formatMessage();
					log.error(errorMessage);
				}
			} catch (Throwable t) {
				// Catches failures outside the handler body, such as reading the name or session,
				// the version check, loading a Requestee and looking up the method. These are sent
				// as a plain ServletError, never as a DBError.
				requestError = t;
				//close the object input stream in case an I/O
				//error occurred while reading the stream
				if (streamOpen) {
					try {
						objInStream.close();
					} catch (IOException e) {
						// ignored
					}
					streamOpen = false;
				}
				ExtException ext = new ExtException(t,  "Exception " +
					"occurred in ServletReqProcessor.processReq()"); 
				requestError = ext;
				ServletError servletError = new ServletError(ext);
				if (objOutStream != null) {
					objOutStream.writeObject("basicFailure");
					objOutStream.writeObject(servletError);
					log.error("\nFollowing exception caught in " +
						"ServletReqProcessor.processReq():\n" +
						servletError.formatMessage());
				} else {
					errorMessage = "The following exception was caught in " +
							"ServletReqProcessor.processReq(), but\ncould not be " +
							"reported back to the client because the client connection " +
							"is null:\n" + servletError.formatMessage();
					log.error(errorMessage);
				}
			} finally {
				// Closes the input on the success path; a catch block that already closed it has
				// cleared the flag.
				if (streamOpen) {
					try {
						objInStream.close();
					} catch (IOException e) {
						// ignored
					}
					streamOpen = false;
				}
				// Every reply, successful or not, ends with the elapsed milliseconds as an int, so
				// the client reads this after the handler's data or after the failure pair.
				if (objOutStream != null) {
    				long performanceTime = System.currentTimeMillis() - startTime;
    			    objOutStream.writeInt((int) performanceTime);
					objOutStream.flush();
					objOutStream.close();
				}
			}
		} catch (Throwable te) {
			String errorMsg;
			if (requestError != null)
				errorMsg = "Multiple exceptions occurred in " +
					"ServletReqProcessor.processReq() while\nattempting to " +
					"process request " + requestName + ".  Root exception:\n" +
					ExtException.getStackTraceString(requestError) + "\n\n" +
					"Secondary exception (occurred when attempting to report " +
					"error to client):\n" + ExtException.getStackTraceString(te);
			else
				errorMsg = "Exception occurred when attempting to communicate " +
					"with client (No inner exception). Request Name:" +
					requestName + ". Exception:\n" + ExtException.getStackTraceString(te);
			log.error(errorMsg);
			if (errorMessage != null)
				errorMessage += "\n\n" + errorMsg;
			else
				errorMessage = errorMsg;
		} finally {
			// The thread entry is removed before any ServletException is thrown, so a failed
			// request does not leave a mapping behind.
			releaseThis();
			if (errorMessage != null) {
				// Restored here as well because the throw skips the restore after the try.
				NDC.setMaxDepth(ndcDepth);
				throw new ServletException(errorMessage);
			}
		}
		
        // Reached after success and also after a failure that was reported to the client.
        log.info("Finished processing for request: "+requestName);
        NDC.setMaxDepth(ndcDepth);
	}

	/**
	 * Returns true if the skeyChecker can be skipped
	 */
	private boolean skipPerformSKC(String reqName, SessionData sessionData) {
		if (reqName.compareTo("batchEmailJob") == 0)
			return true;
		if (Util.isEmbeddedServer())
			return true;
		try {
			if (sessionData.getDBReqHeaderForSK().getConnParam().getDomainPath().compareTo("localhost.0.psnext") != 0)
				return false;
			return true;
		}  catch (Throwable t) {
			// any exception translate to a log error and perform checks on the server.
			log.error("Failure in skipPSKC: " + t.toString());
			return false;
		}
	}
    
	/**
	 * Puts this processor in servletRequests under the current thread; releaseThis removes the
	 * entry again.
	 */
	public void captureThis() {
		servletRequests.put(Thread.currentThread(), this);
	}

    
	public void releaseThis() {
		servletRequests.remove(Thread.currentThread());
	}
	
	/**
	 * Returns a processor only for a thread that is currently inside doRequest; on any other
	 * thread it returns null.
	 */
	public static ServletReqProcessor getServletRequest(){
		return (ServletReqProcessor)servletRequests.get(Thread.currentThread());
	}
    
 	/**
 	 * Looks up the configuration for this instance's domain path on every call; no result is
 	 * cached.
 	 */
 	public DomainConfig getMyDomainConfig() {
 		return PSServlet.getConfigData(constructDomainPath());
 	}
 	
 	/**
 	 * The calling thread must be inside doRequest; otherwise getServletRequest yields null and
 	 * this call throws NullPointerException.
 	 */
 	public static DomainConfig getDomainConfig() {
 		return getServletRequest().getMyDomainConfig();
 	}
	
 	/**
 	 * Returns null when no DomainConfig is found for the current domain path.
 	 */
 	public static DBReqHeader getDBReqHeader(){
 		DomainConfig dc = getDomainConfig();
 		if(dc != null){
 		 return dc.getDBReqHeader();
 		}
 		return null;
 	}
  
    public String[] domainRequests = {
        "getDomainStartupData",
        "authenticateLogin",
        "updateConfigParameters",
        "testDBConnection",
        "createUpdateTableSchema",
        "dropTables",
        "backupDatabase",
        "restoreDatabase",
        "checkJNDIDataSource",
        "getJNDIString",
        "hasRunningJobs",
        "readServerFile",
        "writeServerFile", 
        "preventDBUpdates"  
    };
    
    private boolean performSKC(String reqName){
    	for(int i = 0; i< domainRequests.length; i++){
    	 if(reqName.compareTo(domainRequests[i]) == 0){
    		return false;
    	 }
    	}
    	return true;
    }
    
    public static class SKeyException extends Exception {
    	
    }
    
	/**
	 * The handler methods from here on are the request names that clients send; renaming one
	 * changes the protocol, and each must stay public and parameterless to be found by doRequest.
	 * These four hand the generic persistence operations to PersistentObject.
	 */
	public void remoteSelect() throws DBInterfaceException
	{
		PersistentObject.remoteSelectProcessor(objInStream, objOutStream, sessionData);
	}
    
	public void remoteBlobSelect() throws DBInterfaceException
	{
		PersistentObject.remoteBlobSelectProcessor(objInStream, objOutStream, sessionData);
	}
	
	public void remoteSave() throws DBInterfaceException
	{
		PersistentObject.remoteSaveProcessor(objInStream, objOutStream, sessionData);
	}
	
	public void getCount() throws DBInterfaceException
	{
		PersistentObject.doGetCountReq(objInStream, objOutStream, sessionData);
	}
    
	/**
	 * Sends the server's current time to the client.
	 */
	public void serverTime() throws ExtException
	{
		// The reply is "basicSuccess" and then the server time as a long in epoch milliseconds;
		// doRequest then appends the elapsed int.
		try {
			objOutStream.writeObject("basicSuccess");
			objOutStream.writeLong(System.currentTimeMillis());
			objOutStream.flush();
		} catch (Throwable t) {
			throw ExtException.wrap(t,
				res.getString("Error_occurred_while_getting"));
		}
	}

	public void getStartupData() throws Throwable
	{
		// Passes the request URL and client IP, both taken from request, which only the HTTP
		// overload of processReq sets.
		new StartupDataProcessor().doGetStartupData(objInStream, objOutStream, sessionData, 
									Util.getRequestURL(request), getClientIP());
	}
	
	public void getNewID() throws Throwable
	{
		NewIDProcessor.handleNewIdRequest(objInStream, objOutStream, sessionData);
	}
    
	/**
	 * Each project request hands the streams and session to the matching ProjectProcessor call.
	 */
	public void saveProject() throws Throwable
	{
		ProjectProcessor.doSaveProjectReq(objInStream, objOutStream, sessionData);
	}
    
	public void updateProjInPortfolio() throws Throwable
	{
		ProjInPortfolioProcessor.doUpdate(objInStream, objOutStream, sessionData);
	}
    
    public void publishProjects() throws Throwable
    {
        ProjectProcessor.doPublishProjectsReq(objInStream, objOutStream, sessionData);
    }
    
    public void deactivateProjects() throws Throwable
    {
        ProjectProcessor.doDeactivateProjectsReq(objInStream, objOutStream, sessionData);
    }
    
    public void purgeProjects() throws Throwable
    {
        ProjectProcessor.doPurgeProjectsReq(objInStream, objOutStream, sessionData);
    }
    
    public void loadPurgeProjects() throws Throwable
    {
        ProjectProcessor.doLoadPurgeProjectsReq(objInStream, objOutStream, sessionData);
    }
    
    public void addProjectAccess() throws Throwable
    {
        ProjectProcessor.doAddProjectAccessReq(objInStream, objOutStream, sessionData);
    }
    
    
    public void activateProjects() throws Throwable
    {
        ProjectProcessor.doActivateProjectsReq(objInStream, objOutStream, sessionData);
    }
    
    public void getDomainStartupData() throws Throwable
	{
		// Like getStartupData, this request skips the version check; it also passes the request
		// URL and propertiesPath.
		new ConfigureServerProcessor().doGetDomainStartupDataReq(objInStream, objOutStream, sessionData, 
			Util.getRequestURL(request), propertiesPath);
	}
	
	public void authenticateLogin() throws Throwable
	{
		// The login handlers receive the servlet context of the servlet given to the constructor,
		// along with the request URL.
		ConfigureServerProcessor.doAuthenticateUserReq(objInStream, objOutStream,
			sessionData, Util.getRequestURL(request), servlet.getServletContext());
	}
	
	public void secondaryAppServerLogin() throws Throwable
	{
		ConfigureServerProcessor.doSecondaryAuthenticateUserReq(objInStream, objOutStream,
				sessionData, Util.getRequestURL(request), servlet.getServletContext());
	}
	
	
	public void readServerFile() throws Throwable {
		// The two server-file handlers receive only the streams, without sessionData.
		ConfigureServerProcessor.doReadServerFileReq(objInStream, objOutStream);
	}
	
	public void writeServerFile() throws Throwable {
		ConfigureServerProcessor.doWriteServerFileReq(objInStream, objOutStream);
	}
	
    public void testDBConnection() throws Throwable
	{
        // Only the streams and the servlet context are passed; no session is forwarded.
        ConfigureServerProcessor.doTestDBConnectionReq(objInStream, objOutStream, servlet.getServletContext());
	}
	
	public void createUpdateTableSchema() throws Throwable
	{
		ConfigureServerProcessor.doCreateUpdateTableSchemaReq(objInStream, objOutStream,
			sessionData, Util.getRequestURL(request), propertiesPath);
	}
	
    public void backupDatabase() throws Throwable
	{
        // Passes the input typed as ObjectInputStream together with the request URL and
        // propertiesPath; no session is forwarded.
        ConfigureServerProcessor.doBackupDatabaseReq((ObjectInputStream)objInStream,
				objOutStream,
        		Util.getRequestURL(request), propertiesPath);
	}
    
    public void restoreDatabase() throws Throwable
	{
        ConfigureServerProcessor.doRestoreDatabaseReq(objInStream, objOutStream,
                                   Util.getRequestURL(request), propertiesPath);
	}
    
    public void updateConfigParameters() throws Throwable
    {
        // updateConfigParameters, resetUserPswd and the two JNDI handlers below get only the
        // streams.
        ConfigureServerProcessor.doUpdateConfigParametersReq(objInStream, objOutStream);
    }
	
    public void resetUserPswd() throws Throwable
    {
        ConfigureServerProcessor.doResetUserPswdReq(objInStream, objOutStream);
    }
    
	public void checkJNDIDataSource() throws Throwable {
		ConfigureServerProcessor.doJndiDataSourceCheckReq(objInStream, objOutStream);
	}
	
	public void getJNDIString() throws Throwable {
		ConfigureServerProcessor.doGetJndiStringReq(objInStream, objOutStream);
	}
	
    public void updateUserLicAllocation() throws Throwable
    {
        // Each license handler passes the streams and session to UserLicenseProcessor or
        // DomainLicenseProcessor; getDomainProperties uses a new DomainLicenseProcessor instance.
        UserLicenseProcessor.handleLicenseUpdateRequest
		(objInStream, objOutStream, sessionData);
    }
	
    public void getNumUsersWithRole() throws Throwable
    {
        UserLicenseProcessor.handleNumUsersWithRoleRequest
		(objInStream, objOutStream, sessionData);
    }
	
    public void getTokenDeltaForRoleChange() throws Throwable
    {
        UserLicenseProcessor.handleTokenDeltaRequest
		(objInStream, objOutStream, sessionData);
    }

    public void getDomainLicAllocation() throws Throwable {
    	DomainLicenseProcessor.processDomainLicAllocationRequest(objInStream, objOutStream, sessionData);
    }

    public void getDomainProperties() throws Throwable {
    	new DomainLicenseProcessor().processDomainPropertiesRequest(objInStream, objOutStream, sessionData);
    }

    public void updateOrgAccess() throws Throwable {
    	OrganizationAccessProcessor.processUpdateRequest(objInStream, objOutStream, sessionData);
    }


    public void getCurrentGenerationNumber() throws Throwable
    {
        // Each generation-number request goes to GenerationNumberProcessor with the streams and
        // session.
        GenerationNumberProcessor.doGetCurrGenerationNumberReq(objInStream, objOutStream, sessionData);
    }

    public void getNewGenerationNumber() throws Throwable
    {
        GenerationNumberProcessor.doGetNewGenerationNumberReq(objInStream, objOutStream, sessionData);
    }

    public void releaseGenerationNumberProcessor() throws Throwable
    {
        GenerationNumberProcessor.doReleaseGenerationNumberProcessorReq(objInStream, objOutStream, sessionData);
    }

    public void reorganize() throws Throwable
    {
        // reorganize and initReorganization go to two separate ReOrganizationProcessor entry
        // points.
        ReOrganizationProcessor.reorganize(objInStream, objOutStream, sessionData);
    }
	
    public void initReorganization() throws Throwable {
        ReOrganizationProcessor.initializeReorganization(objInStream,
				objOutStream, sessionData);
    }



    public void getApprovalSummaryData() throws Throwable
    {
        // The approval summary request and the calendar and timesheet saves use
        // ApprovalSummaryProcessor and ApprovalSaveProcessor.
        ApprovalSummaryProcessor.handleApprovalSummaryRequest(objInStream, objOutStream, sessionData);
    }

    public void saveCalendarData() throws Throwable
    {
        ApprovalSaveProcessor.doSaveCalendarDataReq(objInStream, objOutStream, sessionData);
    }

    public void saveSummaryTimesheetData() throws Throwable
    {
        ApprovalSaveProcessor.doSaveSummaryTimesheetDataReq(objInStream, objOutStream, sessionData);
    }

    public void updateOrgOrg() throws Throwable {
    	// OrgOrgTable receives only the streams, without the session.
    	OrgOrgTable.handleUpdateRequest(objInStream, objOutStream);
    }
    
    public void updateUserField() throws Throwable {
    	ProjectAccessAnnex.handleUpdateRequest(objInStream, objOutStream, sessionData);
    }

    public void clientBatchEmailInitiator() throws Throwable {
        MailServerProcessor.doClientBatchEmailInitiatorReq(objInStream,
                                                     objOutStream, sessionData);
    }

    public void batchEmailInitiator() throws Throwable {
        // Passes the domain path from constructDomainPath, which comes from servletJob when one is
        // set and from the HTTP request otherwise.
        MailServerProcessor.doBatchEmailInitiatorReq(objInStream,
        		objOutStream, sessionData, constructDomainPath());
    }

    public void getServerEmailProps() throws Throwable {
        MailServerProcessor.doLoadEmailProperties(objInStream,
                                       objOutStream, sessionData);
    }
    
    public void saveTimesheetStatus() throws Throwable {
        TimesheetStatusProcessor.handleUpdateRequest
		(objInStream, objOutStream, sessionData);
    }

    public void sendEmailAction() throws Throwable {
        // sendEmailAction is served by doSendTestEmailReq and also receives the request URL.
        MailServerProcessor.doSendTestEmailReq(objInStream,
                                          objOutStream, sessionData,
                                          Util.getRequestURL(request));
    }
    
    public void sendEmail() throws Throwable {
        MailServerProcessor.doSendEmailReq(objInStream,
                                       objOutStream, sessionData);
    }

    public void readTestEmailAction() throws Throwable {
        MailServerProcessor.doReadTestInboxReq(objInStream,
                                          objOutStream, sessionData);
    }

	public void loadOrganizationBranch() throws Throwable {
		// Each hierarchical category request goes to HCProcessor; clearOrgHistoryFromObjects is
		// served by handleLockAllHistoricalOrgs.
		HCProcessor.handleLoadOrganizationBranch(objInStream, objOutStream, sessionData);
}

	public void loadJobClassificationBranch() throws Throwable {
		HCProcessor.handleLoadJobClassificationBranch(objInStream, objOutStream, sessionData);
	}

	public void loadSkillBranch() throws Throwable {
		HCProcessor.handleLoadSkillBranch(objInStream, objOutStream, sessionData);
	}

	public void lockHierarchicalCategories() throws Throwable {
		HCProcessor.handleLockOrganizations(objInStream, objOutStream, sessionData);
	}

	public void clearOrgHistoryFromObjects() throws Throwable {
		HCProcessor.handleLockAllHistoricalOrgs(objInStream, objOutStream, sessionData);
    }
	
	public void unlockHierarchicalCategories() throws Throwable {
		HCProcessor.handleUnlockOrganizations(objInStream, objOutStream, sessionData);
	}

	public void saveHierarchicalCategories() throws Throwable {
		HCProcessor.handleSaveHierarchicalCategories(objInStream, objOutStream, sessionData);
	}

	public void lockLaborResource() throws Throwable {
		// Each labor resource and resource request handler goes to ResourceProcessor with the same
		// three arguments.
		ResourceProcessor.doLockLaborResource
		    (objInStream, objOutStream, sessionData);
	}
    
	public void lockLaborResources() throws Throwable {
		ResourceProcessor.doLockLaborResources
		    (objInStream, objOutStream, sessionData);
	}
    
	public void unlockLaborResource() throws Throwable {
		ResourceProcessor.doUnlockLaborResource
		    (objInStream, objOutStream, sessionData);
	}
    
	public void unlockResourceRequest() throws Throwable {
		ResourceProcessor.doUnlockResourceRequest
		    (objInStream, objOutStream, sessionData);
	}
	public void saveLaborResource() throws Throwable {
		ResourceProcessor.doSaveLaborResource
		    (objInStream, objOutStream, sessionData);
	}
	
	public void saveLaborResources() throws Throwable {
		ResourceProcessor.doSaveLaborResources
		    (objInStream, objOutStream, sessionData);
	}
	public void saveResourceRequest() throws Throwable {
		ResourceProcessor.doSaveResourceRequest
		    (objInStream, objOutStream, sessionData);
	}
	
	public void lockResourceRequests() throws Throwable {
		ResourceProcessor.doLockResourceRequests
		    (objInStream, objOutStream, sessionData);
	}
	
	public void purgeLaborResources() throws Throwable {
		ResourceProcessor.doPurgeLaborResources
			(objInStream, objOutStream, sessionData);
	}
	
	public void purgeCosts() throws Throwable {
		// Both cost requests go to CostProcessor with the streams and session.
		CostProcessor.doPurgeCostsReq
			(objInStream, objOutStream, sessionData);
	}
	
	public void lockCosts() throws Throwable {
		CostProcessor.doLockCostsReq
			(objInStream, objOutStream, sessionData);
	}
    /**
     * Unlocks a user
     * @throws Throwable
     */
    public void unlockUser() throws Throwable {
    	UserProcessor.doUnlockUserReq(objInStream, objOutStream, sessionData);
    }
    
    public void lockUser() throws Throwable {
        // The user lock and lock-clearing requests go to UserProcessor with the streams and
        // session.
        UserProcessor.doLockUserReq(objInStream, objOutStream, sessionData);
    }
    
    public void lockUsers() throws Throwable {
        UserProcessor.doLockUsersReq(objInStream, objOutStream, sessionData);
    }
    
    public void getLockedItems() throws Throwable {
        UserProcessor.doGetLockedItemsReq(objInStream, objOutStream, sessionData);
    }
    
    public void clearLocks() throws Throwable {
        UserProcessor.doClearLocksReq(objInStream, objOutStream, sessionData);
    }
    
    public void clearSelectedLocks() throws Throwable {
        UserProcessor.doClearSelectedLocksReq(objInStream, objOutStream, sessionData);
    }
    
    public void clearLocksAndSendAlert() throws Throwable {
        UserProcessor.doClearLocksAndSendAlertReq(objInStream, objOutStream, sessionData);
    }
    
    public void primarySessionReconfigure() throws Throwable {
        // This handler and checkClientSocketStatus also receive the client IP, which is empty for
        // stream-only requests.
        UserProcessor.doPrimarySessionReconfigureReq(objInStream,objOutStream, sessionData, getClientIP());
    }
    
	public void checkClientSocketStatus() throws Throwable {
		UserProcessor.doCheckClientSocketStatusReq(objInStream,objOutStream, sessionData, getClientIP());
	}
    
    public void hasLocks() throws Throwable {
        UserProcessor.doHasLocksReq(objInStream, objOutStream, sessionData);
    }
    
	public void saveUser() throws Throwable {
		UserProcessor.doSaveUserReq
		    (objInStream, objOutStream, sessionData);
	}
    /**
     * Saves users.
     * @throws Throwable
     */
    public void saveUsers() throws Throwable {
        UserProcessor.doSaveUsersReq(objInStream, objOutStream, sessionData);
    }
    
    /**
     * Purge the users from the database
     * @throws Throwable
     */
    public void purgeUsers() throws Throwable {
    	UserProcessor.doPurgeUsersReq
			(objInStream, objOutStream, sessionData);
    }
    
    public void alertUsers() throws Throwable {
    	UserProcessor.doAlertUsersReq
			(objInStream, objOutStream, sessionData);
    }
    
    public void emailUsers() throws Throwable {
    	// emailUsers is served by doSendUserEmailsReq, while autoResetUserPasswords below is
    	// served by doEmailUsersReq.
    	UserProcessor.doSendUserEmailsReq
    		(objInStream, objOutStream, sessionData);
    }
    
    public void autoResetUserPasswords() throws Throwable {
    	UserProcessor.doEmailUsersReq
    	(objInStream, objOutStream, sessionData);
    }
    
    public void updateUserOnExit() throws Throwable {
    	// updateUserOnExit is served by UserProcessor.doUpdateUserReq.
    	UserProcessor.doUpdateUserReq
			(objInStream, objOutStream, sessionData);
    }
    
    public void mapHierarchicalCategoryToParent() throws Throwable {
        ReOrganizationProcessor.handleMapToParentRequest(objInStream,
        		objOutStream, sessionData);
    }
    
    public void resetDatabase() throws Throwable {
        // Passes the request URL and propertiesPath, like the configuration handlers.
        ResetDatabaseProcessor.doResetDatabaseReq(objInStream,
            objOutStream, sessionData, Util.getRequestURL(request), propertiesPath);
    }
    
    public void loadOverviewContents() throws Throwable {
    	OverviewRequestProcessor.handleOverviewRequest(objInStream, objOutStream, sessionData);
    }
    
    public void storeFilePlaintext() throws Throwable {
    	FilePlaintextExtractionReqProcessor.handlePlaintextExtractionRequest(objInStream, objOutStream, sessionData);
    }
    
    public void getAssignOnlyList() throws Throwable {
    	ProjectProcessor.doGetAssignOnlyList(objInStream, objOutStream, sessionData);
    }
    
	public void rescanServletJobs() throws Throwable {
		DomainConfig.doRescanServletJobs(objInStream, objOutStream, sessionData);
	}
    
	public void generateCannedReport() throws Throwable {
		// The job handlers pass servletJob, which is set only when the request arrives through the
		// three-argument processReq.
		CannedReportObject.handleGenerateRequest(objInStream, objOutStream, sessionData, servletJob);
	}
    
	public void generateDatasets() throws Throwable {
		GenerateProjectDataJob.processGenerateRequest(objInStream, objOutStream, sessionData, servletJob);
	}
    
	public void updateExposedFields() throws Throwable{
		UpdateExposedFieldsJob.processUpdateExposedFieldsReq(objInStream, objOutStream, sessionData, servletJob);
	}
	
	public void getReportDatasets() throws Throwable {
		MasterReport.serveDatasets(objInStream, objOutStream, sessionData, servletJob);
	}
	
	public void generateView() throws Throwable {
		GenerateView.generateViews(objInStream, objOutStream, sessionData, servletJob);
	}
	
    public void batchEmailJob() throws Throwable{
    	BatchEmailJob.processRequest(objInStream, objOutStream, sessionData, servletJob);
    }
    
    public void createTableIndexes() throws Throwable {
        TableIndexProcessor.doCreateIndexReq(objInStream, objOutStream, sessionData);
    }
    
    public void dropTableIndexes() throws Throwable {
        TableIndexProcessor.doDropIndexReq(objInStream, objOutStream, sessionData);
    }
    
    public void alterTableColumns() throws Throwable {
        TableColumnProcessor.doCreateTableColumnReq(objInStream, objOutStream, sessionData);
    }

    public void dropTableColumns() throws Throwable {
        TableColumnProcessor.doDropTableColumnReq(objInStream, objOutStream, sessionData);
    }
    
    public void getServerDomains() throws Throwable {
        ViewDefinitionsPanel.handleDomainsRequest(objInStream,objOutStream,sessionData,servletJob);
    }
    
    public void createTables() throws Throwable {
        ViewDefinition.handleCreateTablesRequest(objInStream,objOutStream,sessionData);
    }
    
    public void getSandboxSnapshot() throws Throwable{
    	SandboxSnapshotProcessor.handleSnapshotRequest(objInStream, objOutStream, sessionData);
    }
    
    public void validateExposedFields() throws Throwable{
    	// The request validateExposedFields is served by TableDef.createTableColumn.
    	TableDef.createTableColumn(objInStream, objOutStream, sessionData);
    }
    
    public void dropTables() throws Throwable{
		// dropTables, preventDBUpdates and hasRunningJobs go to ConfigureServerProcessor with the
		// streams and session.
		ConfigureServerProcessor.doDropTablesReq(objInStream, objOutStream, sessionData);
    }

	public void preventDBUpdates() throws Throwable {
		ConfigureServerProcessor.doPreventDBUpdatesReq(objInStream, objOutStream, sessionData);
	}
    public void hasRunningJobs() throws Throwable {
		ConfigureServerProcessor.doHasRunningJobsReq(objInStream, objOutStream, sessionData);
    }
    
    public void getSchedJobsState() throws Throwable {
		// Passes the request URL and no session.
		ConfigureServerProcessor.doHasSchedJobsEnabledReq(objInStream, objOutStream, Util.getRequestURL(request));
    }
    public void sendTestEmailAction() throws Throwable {
        // sendTestEmailAction is served by doSendEmailItemReq, which differs from the method
        // behind sendEmailAction above.
        MailServerProcessor.doSendEmailItemReq(objInStream,
                                          objOutStream, sessionData);
    }
    
    public void sendHTMLEmail() throws Throwable {
        MailServerProcessor.doSendHTMLEmailReq(objInStream,
                                          objOutStream, sessionData);
    }
    
    public void recreateServletEmailJobs() throws Throwable {
        // Also passes the request URL, which comes from the HTTP request.
        MailServerProcessor.doRecreateServletEmailJobsReq(objInStream, objOutStream, sessionData, Util.getRequestURL(request));
    }
    
    public void sendTriggeredEmails() throws Throwable {
    	MailServerProcessor.doSendCustomEmailsReq(objInStream, objOutStream, sessionData);
    }

	public void getCollaborationHierarchyData() throws Throwable {
		CollaborationHierarchyRequestProcessor.handleHierarchyRequest(objInStream, objOutStream, sessionData);
	}
	
	public void updateSTime() throws Throwable {
		// The session-time update goes to SessionRecord.processSessionUpdate.
		SessionRecord.processSessionUpdate(objInStream, objOutStream, sessionData);
	}
	
	public void getResourceProfiles() throws Throwable {
		ProjectHash.ResourceProfileObject.doGetResourceProfile(objInStream, objOutStream, sessionData);
	}
	
	public void querySolrDocuments() throws Throwable {
		// Each Solr document request goes to the matching SolrRequestProcessor call.
		SolrRequestProcessor.doQuerySolrDocumentsReq(objInStream, objOutStream, sessionData);
	}
    
	public void clearSolrDocuments() throws Throwable {
		SolrRequestProcessor.doClearSolrDocumentsReq(objInStream, objOutStream, sessionData);
	}

	public void countSolrDocuments() throws Throwable {
		SolrRequestProcessor.doCountSolrDocumentsReq(objInStream, objOutStream, sessionData);
	}
	
	public void rebuildSolrDocuments() throws Throwable {
		SolrRequestProcessor.doRebuildSolrDocumentsReq(objInStream, objOutStream, sessionData);
	}
    public void delayedSaveReq() throws Throwable {
		// Delayed saves go to DynamicPersistentObject with the streams and session.
		DynamicPersistentObject.doDelayedSave(objInStream, objOutStream, sessionData);
    }
}

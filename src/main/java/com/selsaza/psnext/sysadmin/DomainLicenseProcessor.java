/*
 * Holds both the client and server halves of two servlet requests about a domain's configuration.
 * On the client, getDomainLicAllocation and loadDomainProperties open a ServletConnection named
 * after the command, write the DBReqHeader, close the request and then read the reply. On the
 * server, the two process methods read that header, look up the DomainConfig for the header's
 * domain path, and write "basicSuccess" followed by the payload. The payload order is shared by
 * both sides: either one LicenseObject, or two booleans for user passwords and then password
 * authentication. loadDomainProperties keeps the two flags in instance fields that the getters
 * read.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

public class DomainLicenseProcessor
{
    /**
     * Supplies the localized text used in the server-side read and write error messages.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("sysadmin.DomainLicenseProcessor");
    /**
     * This class will provide some of the getConfigData() functionality
     * for DomainConfig for regular clients via the servlet connection.
     *
     */
    private boolean userPasswordsEnabled = false;
    /**
     * Both flags stay false until loadDomainProperties succeeds.
     */
    private boolean passwordAuthenticationEnabled = false;


	public DomainLicenseProcessor() {
	    // do nothing
    }
    
    public boolean isUserPasswordsEnabled() {
        return userPasswordsEnabled;
    }
    
    public boolean isPasswordAuthenticationEnabled() {
        // True only when both flags are set; for example, passwords false with authentication true
        // gives false.
        return isUserPasswordsEnabled()  && passwordAuthenticationEnabled;
    }

    /**
     * Static and stateless. Any failure, including a reply that is not a LicenseObject, comes back
     * as an ExtException tagged with the command name.
     */
    public static LicenseObject getDomainLicAllocation(
            SessionData sessionData,
            DBReqHeader reqHeader) throws ExtException {
        ServletConnection servletConnection = null;

        try {
            servletConnection =
                    new ServletConnection(
                            sessionData,
                            "getDomainLicAllocation");
            servletConnection.getRequestStream().writeObject(reqHeader);

            //now we read the info back from the servlet.
            servletConnection.closeRequest();
            // Called before the payload is read from the response stream.
            servletConnection.getResponseReader();


            LicenseObject licObject =
                    (LicenseObject) servletConnection.getResponseStream()
                            .readObject();

            servletConnection.closeResponse();

            return licObject;

        } catch (Throwable t) {
            throw ExtException.wrap(t, "getDomainLicAllocation");
        }
    }
    
    public void loadDomainProperties(
            SessionData sessionData,
            DBReqHeader reqHeader) throws ExtException {

        try {
            ServletConnection servletConnection =
                    new ServletConnection(sessionData, "getDomainProperties");
            servletConnection.getRequestStream().writeObject(reqHeader);

            //now we read the info back from the servlet.
            servletConnection.closeRequest();
            servletConnection.getResponseReader();
            // These two reads must follow the order of the two writeBoolean calls in
            // processDomainPropertiesRequest.
            userPasswordsEnabled = servletConnection.getResponseStream().readBoolean();
            passwordAuthenticationEnabled = servletConnection.getResponseStream().readBoolean();
            servletConnection.closeResponse();
        } catch (Throwable t) {
            // If the second read fails, the first flag has already been overwritten while the
            // second keeps its old value.
            throw ExtException.wrap(t, "getDomainProperties");
        }
    }

	/**
	 * Process a request for data - server side.
	 */
    public static void processDomainLicAllocationRequest(
            ObjectInputStream is,
            ObjectOutputStream os,
            SessionData sessionData) throws ExtException {
        DBReqHeader reqHeader = null;
        LicenseObject licenseObject = null;

        try {

            reqHeader = (DBReqHeader) is.readObject();
            // The request stream is closed once the header is read, before any reply is written.
            is.close();

            DomainConfig domainConfig = PSServlet.getConfigData(
                            reqHeader.getConnParam().getDomainPath());
            licenseObject = domainConfig.getLicenseAllocation();
        } catch (Throwable t) {
            // A failure here is thrown before anything is written to the output stream.
            throw ExtException.wrap(
                    t,
                    "Failed while reading "
                            + (String) resourceBundle.getString(
                            "in_DomainLicenseProcessor_doGetDomainLicAllocationReq_"));
        }

        try {
            // now write the object back out.

            os.writeObject("basicSuccess");

            // Written after the status string, matching the client's single readObject.
            os.writeObject(licenseObject);
            os.flush();
        } catch (Throwable t) {
            ExtException e = ExtException.wrap(
                    t,
                    "Failed while writing "
                            + (String) resourceBundle.getString(
                            "in_DomainLicenseProcessor_doGetDomainLicAllocationReq_1"));
            // Write failures are only logged, so the caller sees a normal return.
            log.error(e.buildReport());
        }
    }
    
    /**
     * An instance method, unlike its static license counterpart, but it reads and writes none of
     * the object's fields.
     */
    public void processDomainPropertiesRequest(
            ObjectInputStream is,
            ObjectOutputStream os,
            SessionData sessionData) throws ExtException {
        DBReqHeader reqHeader = null;
        DomainConfig domainConfig = null;

        try {
            reqHeader = (DBReqHeader) is.readObject();
            is.close();
            domainConfig = PSServlet.getConfigData(reqHeader.getConnParam().getDomainPath());
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed while reading "
                    + (String) resourceBundle.getString(
                            "in_DomainLicenseProcessor_doGetDomainPropertiesReq_"));
        }

        try {
            os.writeObject("basicSuccess");
            // The first boolean is the user-password flag and the second is password
            // authentication, which is the order loadDomainProperties reads them in.
            os.writeBoolean(domainConfig.enableUserPasswords());
            os.writeBoolean(domainConfig.enableUserPasswordAuthentication());
            os.flush();
        } catch (Throwable t) {
            ExtException e = ExtException.wrap(t, "Failed while writing "
                    + (String) resourceBundle.getString(
                            "in_DomainLicenseProcessor_doGetDomainPropertiesReq_"));
            log.error(e.buildReport());
        }
    }
    
    /**
     * A plain holder for the same two flags, both false by default.
     */
    public static class DomainProps {
        public boolean userPasswordsEnabled = false;
        public boolean passwordAuthenticationEnabled = false;
    }
    
    
    
	/**
	 * <code>log</code> - Debug message logger for this class.
	 */
	private static Log log =
		Log.getLoggerFor(DomainLicenseProcessor.class);
}

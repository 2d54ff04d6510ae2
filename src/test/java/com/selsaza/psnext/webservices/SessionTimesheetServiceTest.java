/*
 * Tests the SOAP session and timesheet services through JAX-WS proxies against a server started
 * once for the class, with its licence tokens set before any call is made. Two static ports, built
 * in setup from the services' WSDL, are shared by both tests. The login helper sends the fixed
 * log-in ID with a chosen password, and readTimesheet asks for one day-distributed period and
 * returns only the exception, since both tests check only failures of the read. The tests cover
 * refused and accepted log-ins, a session that reaches the resource lookup, log-out ending the
 * session, and which checks run before a session is looked up.
 */
package com.selsaza.psnext.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.api.SessionLoginTest;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.webservices.common.DistributionIntervalType;
import com.selsaza.webservices.common.ExceptionNameType;
import com.selsaza.webservices.common.RightsFilterType;
import com.selsaza.webservices.common.SelsazaExceptionType;
import com.selsaza.webservices.session.LoginResponseType;
import com.selsaza.webservices.session.LoginType;
import com.selsaza.webservices.session.LogoutType;
import com.selsaza.webservices.session.SessionPortType;
import com.selsaza.webservices.timesheet.ReadTimesheetType;
import com.selsaza.webservices.timesheet.TimesheetPortType;
import com.selsaza.webservices.timesheet.TimesheetType;
import com.selsaza.webservices.timesheet.UpdateTimesheetType;

import java.net.URL;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SOAP session and timesheet services as a SOAP client calls them (JAX-WS ports made from the
 * services' own WSDL), on a server started in-process with its tables, behind the licence check:
 * the domain holds the token allocation a licence installed in it gives.
 */
public class SessionTimesheetServiceTest {

    static SessionPortType sessionPort;
    static TimesheetPortType timesheetPort;

    @BeforeClass
    public static void startLicensedDomain() throws Exception {
        String url = SessionLoginTest.startServerWithTables("soapjobs");
        URL u = new URL(url);
        // The domain key is the URL's host, a dot, its port and ".psnext", so a server at
        // localhost:8080 is configured under "localhost.8080.psnext"; the tokens must be in place
        // before the tests log in.
        PSServlet.getConfigData(u.getHost() + "." + u.getPort() + ".psnext").getLicenseAllocation().setTokens(100);
        // The QName must match the service name and namespace in the WSDL; getPort then builds a
        // proxy that turns each interface call into a SOAP request to that service.
        sessionPort = Service.create(new URL(url + "/WebServices/SessionService?wsdl"),
                new QName("http://session.webservices.psnext.selsaza.com/", "SessionServiceImplService"))
                .getPort(SessionPortType.class);
        timesheetPort = Service.create(new URL(url + "/WebServices/TimesheetService?wsdl"),
                new QName("http://timesheet.webservices.psnext.selsaza.com/", "TimesheetServiceImplService"))
                .getPort(TimesheetPortType.class);
    }

    /**
     * Returns the whole response, so callers can check the session key, the user name or the
     * exception.
     */
    static LoginResponseType login(String password) {
        LoginType login = new LoginType();
        login.setLoginID("psnextadmin");
        login.setPassword(password);
        login.setRightsFilter(RightsFilterType.NONE);
        return sessionPort.loginOp(login);
    }

    static SelsazaExceptionType readTimesheet(String sessionKey, String resourceID) throws Exception {
        ReadTimesheetType read = new ReadTimesheetType();
        read.setSessionKey(sessionKey);
        read.setResourceID(resourceID);
        // The start date is the current time, so the period asked for is the one around today.
        read.setStartDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        read.setGetExactlyOnePeriod(true);
        read.setDistributionInterval(DistributionIntervalType.DAY);
        return timesheetPort.readTimesheetOp(read).getException();
    }

    @Test
    public void logInGivesASessionTheTimesheetServiceServes() throws Exception {
        // a refused log-in leaves the request thread free for the next one
        LoginResponseType refused = login("wrong");
        assertNull(refused.getSessionKey());
        assertNotNull(refused.getException());

        LoginResponseType response = login("secret");
        // When a log-in fails, the exception's message becomes the assertion text, so the failure
        // shows why.
        assertNull(response.getException() == null ? null : response.getException().getMessage(), response.getException());
        assertNotNull(response.getSessionKey());
        assertEquals("psnextadmin", response.getUserName());

        // the session is found; the program then looks the resource up
        SelsazaExceptionType read = readTimesheet(response.getSessionKey(), "no such resource");
        // An INVALID_DATA answer that names the resource ID shows the session key was accepted and
        // the request got as far as looking up the resource.
        assertEquals(ExceptionNameType.INVALID_DATA, read.getName());
        assertTrue(read.getMessage(), read.getMessage().contains("no such resource"));

        LogoutType logout = new LogoutType();
        logout.setSessionKey(response.getSessionKey());
        assertNull(sessionPort.logoutOp(logout).getException());
        // Reusing the key after a log-out gives SESSION_NOT_FOUND, so the log-out removed the
        // session on the server.
        assertEquals(ExceptionNameType.SESSION_NOT_FOUND, readTimesheet(response.getSessionKey(), "no such resource").getName());
    }

    @Test
    public void requestsAreCheckedBeforeTheyReachASession() throws Exception {
        // An empty password is refused as INVALID_DATA.
        assertEquals(ExceptionNameType.INVALID_DATA, login("").getException().getName());
        // An empty key is refused as INVALID_DATA, while a non-empty unknown key gets
        // SESSION_NOT_FOUND, so the key's format is checked before the session is looked up.
        assertEquals(ExceptionNameType.INVALID_DATA, readTimesheet("", "res").getName());
        assertEquals(ExceptionNameType.SESSION_NOT_FOUND, readTimesheet("unknown", "res").getName());

        UpdateTimesheetType update = new UpdateTimesheetType();
        update.setSessionKey("unknown");
        // The key is unknown but the answer is INVALID_DATA, not SESSION_NOT_FOUND, so the missing
        // timesheet is found before any session lookup.
        assertEquals(ExceptionNameType.INVALID_DATA, timesheetPort.updateTimesheetOp(update).getException().getName());
        // a timesheet without a period end is refused as one without a period start
        update.setTimesheet(new TimesheetType());
        update.getTimesheet().setPeriodStart(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        SelsazaExceptionType noEnd = timesheetPort.updateTimesheetOp(update).getException();
        assertEquals(ExceptionNameType.INVALID_DATA, noEnd.getName());
        // The exact message is compared, so any change to this text breaks the test.
        assertEquals("The period end in this request can not be null.", noEnd.getMessage());
    }
}

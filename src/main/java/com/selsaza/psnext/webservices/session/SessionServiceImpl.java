/*
 * Web service endpoint for logging in and out. loginOp validates the request, takes the base URL
 * from the HTTP request, creates and logs in a WebServiceSession, registers it with the shared
 * SessionMaintainer and answers with the response built by SessionTypes. logoutOp fetches the
 * registered session by its key, unregisters it and logs it out. Failures go into the response's
 * exception field instead of being thrown. One SessionMaintainer is shared by all instances, so a
 * session added by one call can be found by any later call.
 */
package com.selsaza.psnext.webservices.session;

import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.webservices.CommonTypes;
import com.selsaza.webservices.common.ExceptionNameType;
import com.selsaza.webservices.common.SelsazaExceptionType;
import com.selsaza.webservices.session.LoginResponseType;
import com.selsaza.webservices.session.LoginType;
import com.selsaza.webservices.session.LogoutResponseType;
import com.selsaza.webservices.session.LogoutType;
import com.selsaza.webservices.session.SessionPortType;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

@WebService(endpointInterface = "com.selsaza.webservices.session.SessionPortType")
public class SessionServiceImpl implements SessionPortType {

    /**
     * Created when the class loads; its constructor starts the background thread that logs out
     * sessions whose kill time has passed.
     */
    public static final SessionMaintainer sessionMaintainer = new SessionMaintainer();
    @Resource
    public WebServiceContext wsContext;

    public LoginResponseType loginOp(LoginType loginRequest) {
        SelsazaExceptionType exceptionVal;
        WebServiceSession session;

        // Validate request
        exceptionVal = validateRequest(loginRequest);
        if (exceptionVal != null) {
            LoginResponseType response = new LoginResponseType();
            response.setException(exceptionVal);
            return response;
        }

        // Validate HTTP protocol is used. Get URL
        // We need the url which was used to access the login WS
        MessageContext info = wsContext.getMessageContext();
        // Only an HTTP servlet request provides the request URL needed for the base URL; other
        // transports get an INTERNAL_FAILURE response.
        ServletRequest req = (ServletRequest) info.get(MessageContext.SERVLET_REQUEST);
        if (!(req instanceof HttpServletRequest)) {
            LoginResponseType response = new LoginResponseType();
            response.setException(CommonTypes.newExceptionType(ExceptionNameType.INTERNAL_FAILURE,
                    "The protocol used for this request must be HTTP."));
            return response;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) req;
        StringBuffer requestUrlBuf = httpRequest.getRequestURL();
        String webServiceName = "WebServices";
        // The base URL is the request URL up to the first "WebServices", e.g. a URL ending in
        // /app/WebServices/Session keeps everything through /app/.
        int pos = requestUrlBuf.indexOf(webServiceName);
        String baseUrl = requestUrlBuf.substring(0, pos);

        // Execute login request.
        try {
            session = new WebServiceSession(baseUrl, loginRequest.getClientLanguageCode(), loginRequest.getRightsFilter());
            // login also sets the session key that addPSNextSession uses as the map key.
            session.login(loginRequest.getLoginID(), loginRequest.getPassword().toCharArray());

            // Add Session to Map
            sessionMaintainer.addPSNextSession(loginRequest.getLoginID(), session.getSKey(), session);
            return SessionTypes.newLoginResponseType(session);
        } catch (PSException e) {
            LoginResponseType response = new LoginResponseType();
            response.setException(CommonTypes.newExceptionType(e));
            return response;
        }
    }

    public LogoutResponseType logoutOp(LogoutType logoutRequest) {
        LogoutResponseType response = new LogoutResponseType();
        WebServiceSession session = null;

        // Get the persistent session.
        try {
            // false skips checking out a new database connection because the session is only being
            // ended; the session is still resumed.
            session = sessionMaintainer.getPSNextSession(logoutRequest.getSessionKey(), false);
        } catch (PSException e) {
            response.setException(CommonTypes.newExceptionType(e));
            return response;
        }

        // Logout
        try {
            // Removal comes before logout, so the timer thread no longer finds the session; if
            // logout fails, the session stays removed and the error is returned.
            sessionMaintainer.removePSNextSession(logoutRequest.getSessionKey());
            session.logout();
        } catch (PSException e) {
            response.setException(CommonTypes.newExceptionType(e));
        }
        return response;
    }

    /**
     * Validate the request
     *
     * @param loginRequest the login request to check
     * @return the exception describing the first missing value, or null if the request is valid
     */
    public SelsazaExceptionType validateRequest(LoginType loginRequest) {
        // Checks run in order and the first missing value decides the message; null comes back
        // only when login ID, password and rights filter are all set.
        SelsazaExceptionType exception = null;

        // Validate user ID
        if (loginRequest.getLoginID() == null || loginRequest.getLoginID().length() == 0) {
            exception = CommonTypes.newExceptionType(ExceptionNameType.INVALID_DATA,
                    "The user ID for this request must be set to a valid user ID.");
            return exception;
        }

        // Validate password
        if (loginRequest.getPassword() == null || loginRequest.getPassword().length() == 0) {
            exception = CommonTypes.newExceptionType(ExceptionNameType.INVALID_DATA,
                    "The password for the user which is specified in this request must be set.");
            return exception;
        }

        // validate rights filter
        if (loginRequest.getRightsFilter() == null) {
            exception = CommonTypes.newExceptionType(ExceptionNameType.INVALID_DATA,
                    "A rights filter for this request must be set.");
            return exception;
        }

        return exception;
    }
}

package com.selsaza.webservices.session;

import javax.jws.WebService;

/**
 * The session service: log in to get a session key, log out to end it.
 */
@WebService(name = "SessionPortType", targetNamespace = "http://www.selsaza.com/webservices/session")
public interface SessionPortType {

    LoginResponseType loginOp(LoginType loginRequest);

    LogoutResponseType logoutOp(LogoutType logoutRequest);
}

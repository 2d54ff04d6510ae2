/*
 * Builds the login response from a logged-in ClientKeeper, copying the session ID, session key,
 * exposed user ID and user name, plus the server's time zone and version details.
 */
package com.selsaza.psnext.webservices.session;

import com.selsaza.psnext.client.PersistentClientSession;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.webservices.ClientKeeper;
import com.selsaza.psnext.webservices.CommonTypes;
import com.selsaza.webservices.session.LoginResponseType;

import java.util.Date;

public class SessionTypes {

    public static LoginResponseType newLoginResponseType(ClientKeeper sessionKeeper) {
        // Utility objects.
        PersistentClientSession pSession = sessionKeeper.getClient().getPersistentSession();
        SessionData sessionData = pSession.getSessionData();

        LoginResponseType response = new LoginResponseType();
        response.setSessionID(sessionData.getSessionID());
        response.setSessionKey(sessionData.getSkey());
        response.setUserID(pSession.getBasicUser().getExposedID());
        response.setUserName(sessionData.getUserName());
        response.setServerTimeZoneID(StaticContainer.getCurrentContainer().getPlainTimeZone().getID());
        // Offset in milliseconds of the default time zone at the current instant, so it includes
        // any daylight saving in effect at login.
        response.setServerTimeZoneOffset(StaticContainer.getCurrentContainer().getDefaultTimeZone().getOffset(new Date().getTime()));
        // The minimum client version comes from the build version, and the server version comes
        // from the release version.
        response.setMinRequiredClientVersion(CommonTypes.newPSNextVersion(pSession.getBuildVersion()));
        response.setServerVersion(CommonTypes.newPSNextVersion(pSession.getReleaseVersion()));
        return response;
    }
}

package com.selsaza.psnext.webservices.session;

import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.webservices.session.LogoutType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Maintains WebServiceSession instances.
 *
 */
public class SessionMaintainer {

    /**
     * Keeps logged-in sessions keyed by skey, and a background task logs out sessions whose kill
     * time has passed.
     */
    private static Log log = Log.getLoggerFor(SessionMaintainer.class);

    public static class SessionNotFound extends PSException {
        public final static String errorString = "Either the requested session has expired or it was never logged in.";

        public SessionNotFound() {
            super(errorString);
        }

    }

    /**
     * Runs forever on the single executor thread. Exceptions are caught inside the loop so one
     * failure does not stop expiry checking.
     */
    class MyTimerTask implements Runnable {
        private long sleepTime;

        public MyTimerTask() {
            sleepTime = INIT_SLEEP_TIME;
        }

        public void run() {
            while (true) {
                try {
                    Thread.sleep(sleepTime);

                    if (log.isDebugEnabled())
                        log.debug("sleeping");

                    // With no sessions the sleep goes back to the full 15 minutes.
                    if (sessions.isEmpty()) {
                        sleepTime = INIT_SLEEP_TIME;

                        if (log.isDebugEnabled())
                            log.debug("no sessions");

                        continue;
                    }

                    long currentTime = System.currentTimeMillis();

                    // go through each session in the hash table
                    java.util.Enumeration enumer = sessions.elements();
                    while (enumer.hasMoreElements()) {
                        WebServiceSession sessionTimerTask = (WebServiceSession) enumer.nextElement();

                        // Kill time is only refreshed when a session is returned, so sessions that
                        // are checked out keep their older kill time.
                        if (sessionTimerTask.getKillTime() < currentTime) {
                            // kill this session
                            SessionServiceImpl.sessionMaintainer.removePSNextSession(sessionTimerTask.getSKey());

                            // need to resume before you can logout
                            try {
                                // Logout needs a resumed session, so it is resumed first. Logout
                                // is still attempted even if resume fails.
                                sessionTimerTask.resume();

                                if (log.isDebugEnabled())
                                    log.debug("Session has timed out.  user id = " + Client.getCurrentUserId());
                            } catch (PSException e) {
                                log.error("Exception occurred while resuming a session which has timed out.", e);
                            }

                            try {
                                sessionTimerTask.logout();
                            } catch (PSException e) {
                                log.error("Exception occurred while logging out a session which has timed out.", e);
                            }

                        } else {
                            // check to see if we need to adjust the sleep time
                            long remainingTime = sessionTimerTask.getKillTime() - currentTime;
                            // Shortens the next sleep to the nearest pending expiry. sleepTime is
                            // only reset to the full 15 minutes when the map is empty.
                            if (remainingTime < sleepTime) {
                                sleepTime = remainingTime;
                                if (log.isDebugEnabled()) {
                                    // log without resuming the session, which another thread may hold
                                    log.debug("New sleep time.  login id = " + sessionTimerTask.getClient().getPersistentSession().getLoginName() + " sleepTime = " + sleepTime);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Exception occurred in while loop.", e);
                }
            }
        }
    }

    /**
     * 15 * 60 * 1000 = 900000 ms. This is both the idle timeout and the longest sleep.
     */
    public static final int INIT_SLEEP_TIME = 15 * 60 * 1000;    // 15 minutes

    /**
     * The first map holds the sessions keyed by their skey, the second maps
     * a login id to the skey of its session.
     */
    private ConcurrentHashMap<String, WebServiceSession> sessions;
    private ConcurrentHashMap<String, String> loginIdToSKey;    // mapping of login id to skey - used for the duplicate session logout check
    private ScheduledExecutorService executer;

    public SessionMaintainer() {
        sessions = new ConcurrentHashMap<String, WebServiceSession>();
        loginIdToSKey = new ConcurrentHashMap<String, String>();
        // A single thread runs the expiry task for the lifetime of this maintainer.
        executer = Executors.newSingleThreadScheduledExecutor();

        // Start the timer task.
        executer.execute(new MyTimerTask());
    }

    public WebServiceSession getPSNextSession(String skey) throws PSException, SessionNotFound {
        return getPSNextSession(skey, true);
    }

    /**
     * Resumes the session before it is returned, so the caller must later call
     * returnPSNextSession. When useConnection is true a fresh Database is built from the current
     * request header and set on the sandbox.
     */
    public WebServiceSession getPSNextSession(String skey, boolean useConnection) throws PSException, SessionNotFound {
        if (log.isDebugEnabled()) {
            log.debug("getPSNextSession skey = " + skey + "\nKeys in map:\n");
            java.util.Enumeration enumer = sessions.keys();
            while (enumer.hasMoreElements()) {
                log.debug("key = " + (String) enumer.nextElement());
            }
        }

        WebServiceSession session = sessions.get(skey);
        if (session == null) {
            throw new SessionNotFound();
        }

        // take the session out of the pool
        session.resume();

        if (useConnection) {
            // check out a new database connection
            DBReqHeader dbReqHeader = Client.getRequestHeader();

            try {
                // make a new database
                Database newDatabase = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader.getTimeout());

                // replace the database in the client with the new database
                session.getClient().getPersistentSession().getSandbox().setDatabase(newDatabase);

            } catch (ExtException e) {
                // The session was already resumed, so it is paused again before the error is reported.
                session.pause();
                throw PSException.wrap(null, e, "The session was found but it could not connect to the database.");
            }
        }

        // return the session
        return session;
    }

    /**
     * The session is paused before it is stored, so every entry in the map is in the paused state.
     * A duplicate skey is only logged, and the new session overwrites the old one.
     */
    public void addPSNextSession(String loginid, String skey, WebServiceSession session) throws PSException {
        // add the new session
        if (sessions.containsKey(skey)) {
            log.error("Duplicate skey value.");
        }

        try {
            session.pause();
        } catch (PSException e) {
            if (log.isDebugEnabled()) {
                log.debug("pause errored: session = " + session + " skey = " + session.getSKey() + " loginID = " + loginid + " thread id = " + Thread.currentThread());
            }

            throw e;
        }

        // Duplicate session check
        if (loginIdToSKey.containsKey(loginid)) {
            // old session still there - kill it
            String oldSKey = loginIdToSKey.get(loginid);

            LogoutType logoutRequest = new LogoutType();
            logoutRequest.setSessionKey(oldSKey);

            SessionServiceImpl iaws = new SessionServiceImpl();
            iaws.logoutOp(logoutRequest);

            if (log.isDebugEnabled())
                log.debug("logged out and removed old session skey = " + oldSKey + " loginId = " + loginid);
        }

        // The session is stored in the proper state (paused).
        sessions.put(skey, session);
        if (log.isDebugEnabled())
            log.debug("addPSNextSession: skey = " + session.getSKey() + " loginID = " + loginid + " thread id = " + Thread.currentThread());

        loginIdToSKey.put(loginid, skey);
    }

    /**
     * Closes the request's database, pushes the kill time 15 minutes forward and pauses the
     * session so the timer can expire it.
     */
    public void returnPSNextSession(String skey, WebServiceSession session) throws PSException {
        try {
            // get rid of the old connection
            if (session.getClient().getPersistentSession().getSandbox().getDatabase() != null) {
                session.getClient().getPersistentSession().getSandbox().getDatabase().close2();
                session.getClient().getPersistentSession().getSandbox().setDatabase(null);
            }

        } catch (ExtException e) {
            throw PSException.wrap(null, e, "The session was found but the associated database could not be closed.");
        } finally {
            // set the new kill time (used by the timer task)
            session.setKillTime((System.currentTimeMillis() + (INIT_SLEEP_TIME)));
            session.pause();
        }
    }

    /**
     * An empty skey is ignored. An unknown skey makes sessions.remove return null, and the next
     * line then throws NullPointerException.
     */
    public void removePSNextSession(String skey) {
        // check skey
        if (skey == null || skey.length() == 0) {
            log.error("Unable to remove the session because skey is null or has zero length");
            return;
        }

        // remove the session from the hash table
        WebServiceSession token = sessions.remove(skey);
        // The login name is read from the session to find and clear the entry in the login id map.
        String loginID = token.getClient().getPersistentSession().getLoginName();
        loginIdToSKey.remove(loginID);
    }

}

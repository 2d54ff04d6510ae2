package com.selsaza.psnext.client;

import com.selsaza.psnext.api.SessionLoginTest;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.util.Enigma;

import java.net.URL;

/**
 * Test support: a client logged in, behind the licence check, as the administrator of a new
 * domain. A server runs in-process on embedded Derby in a temporary folder, its tables are made
 * as the domain tool makes them (SessionLoginTest.startServerWithTables), and a headless Client
 * holds an online session that logs in as psnextadmin/secret through the session's own login
 * loop. The licence check is where the administrator stands after it has passed: the session's
 * performLogin answers true, as it does for the administrator when no violation is enforced; the
 * check in src/main is not touched.
 *
 * Usage: {@code LoggedInClient admin = LoggedInClient.start("mytest");} then
 * {@code admin.sandbox}, {@code admin.session}, {@code Client.getUser()}; {@code admin.logInAgain()}
 * logs in anew against the same server, as a restarted client does (after {@code admin.exit()}
 * for a client that saves its state on exit).
 */
public class LoggedInClient {

    /** The server's base URL (http://localhost:port/psnext). */
    public final String url;
    public Client client;
    public AdminSession session;
    public Sandbox sandbox;

    private LoggedInClient(String url) {
        this.url = url;
    }

    /** Starts a server with a new domain (its tables made) and logs the administrator in. */
    public static LoggedInClient start(String folder) throws Exception {
        LoggedInClient admin = new LoggedInClient(SessionLoginTest.startServerWithTables(folder));
        admin.logInAgain();
        return admin;
    }

    /** Logs the administrator in anew against the same server, in a fresh client. */
    public void logInAgain() throws Exception {
        StaticContainer.createExclusiveContainer();
        client = new Client(null, null, false);
        session = new AdminSession(new URL(url));
        client.setSession(session);
        if (!session.runLoginLoop())
            throw new IllegalStateException("the administrator's log-in failed");
        sandbox = session.getSandbox();
    }

    /** Ends the session as the client's exit does: the user's options are saved on the server. */
    public void exit() throws Exception {
        session.saveOnExit();
    }

    public User getUser() {
        return Client.getUser();
    }

    /** The administrator's online session, past the licence check. */
    public static class AdminSession extends OnlineClientSession {

        public AdminSession(URL url) throws Exception {
            super(new Client.StatusUI(), null, url, false, "psnextadmin",
                    Enigma.encryptString("secret").toCharArray(), null, false);
        }

        /** What a passed licence check leaves: the login goes on. */
        @Override
        public boolean performLogin() {
            return true;
        }
    }
}

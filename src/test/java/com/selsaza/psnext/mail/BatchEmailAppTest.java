package com.selsaza.psnext.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.api.SessionLoginTest;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.BasicBatchEmailUser;
import com.selsaza.psnext.framework.BasicEmailUser;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The batch e-mail utility's job against a server started in-process on embedded Derby with the
 * domain's tables (as in SessionLoginTest): the utility asks the server to run the batch
 * (MailClientProcessor.initiateBatchEmail, as BatchEmailFrame does in silent mode); the server
 * loads the domain's users into its sandbox and sends through the mail server of the domain's
 * e-mail settings, here a local SMTP stand-in.
 */
public class BatchEmailAppTest {

    static String url;
    static DBReqHeader header;

    @BeforeClass
    public static void startServer() throws Exception {
        url = SessionLoginTest.startServerWithTables("batchmail");
        header = PSServlet.getConfigData("localhost." + new URL(url).getPort() + ".psnext").getDBReqHeader();
    }

    static Database openDatabase() throws Exception {
        return new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
    }

    /** The sandbox a server request works on (as MailServerProcessor.doBatchEmailInitiator gets it). */
    static Sandbox serverSandbox(Database db) throws Throwable {
        return DomainConfig.getServerSandboxCopy(db, header, new SessionData(0L, 1));
    }

    @Test
    public void batchRunSendsThroughTheMailServerOfTheSettings() throws Throwable {
        String server = url.substring("http://".length());
        // a new domain's e-mail settings name no mail server: the server does not run the batch
        assertEquals(ExtResourceBundle.forBaseName("mail.MailServerProcessor").getString("Batch_not_run"),
                MailClientProcessor.initiateBatchEmail(server));
        // where no server listens, the utility's own error text
        int free;
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        String failed = MailClientProcessor.initiateBatchEmail("localhost:" + free + "/psnext");
        assertTrue(failed, failed.startsWith(MailClientProcessor.resourceBundle.getString("Email_Initiation_was_NOT_")));

        SmtpStandIn smtp = new SmtpStandIn();
        Database db = openDatabase();
        try {
            // the domain's e-mail settings, as the setup's e-mail panel stores them
            EmailSetupObject settings = EmailSetupObject.serverLoad(db);
            settings.setServer("localhost");
            settings.setPort(Integer.toString(smtp.getPort()));
            settings.setAdmin("psnext@localhost");
            assertEquals(1, settings.update(db, new SessionData(0L, 1), (String) null));

            // the batch now runs: no batch e-mail of the settings asks for a message
            assertEquals("", MailClientProcessor.initiateBatchEmail(server));
            assertTrue(smtp.messages.isEmpty());

            // a batch e-mail goes out through the same setup the run makes (processCustomBatchEmail)
            Mail mail = new Mail();
            assertEquals("", mail.sendWithSetup(EmailSetupObject.serverLoad(db)));
            assertEquals("", mail.sendEmail("psnext@localhost", new String[] { "someone@localhost" }, new String[0],
                    "Assignments due", "Write code is due", null, null, null));
            assertEquals(1, smtp.messages.size());
            String message = smtp.messages.get(0);
            assertTrue(message, message.contains("Subject: Assignments due"));
            assertTrue(message, message.contains("Write code is due"));
            assertTrue(smtp.recipients.contains("<someone@localhost>"));
        } finally {
            db.close2();
            smtp.close();
        }
    }

    @Test
    public void batchUsersAreTheDomainsUsers() throws Throwable {
        Database db = openDatabase();
        try {
            // the batch run's users: with their e-mail options and work schedules
            Sandbox sandbox = serverSandbox(db);
            assertTrue(sandbox.loadBatchEmailUsers(db, null));
            Collection users = sandbox.getUsers().getAll();
            assertEquals(1, users.size());
            BasicUser admin = sandbox.getUsers().getUserById(2L);
            assertTrue(String.valueOf(admin), admin instanceof BasicBatchEmailUser);
            assertSame(sandbox, admin.getSandbox());
            assertNotNull(((BasicBatchEmailUser) admin).getEmailOptions());
            // no address is filled in: no batch e-mail reaches him
            assertFalse(((BasicBatchEmailUser) admin).isEmailEnabled());

            // the triggered e-mails' users
            sandbox = serverSandbox(db);
            assertTrue(sandbox.loadBasicEmailUsers(db, null));
            assertTrue(sandbox.getUsers().getUserById(2L) instanceof BasicEmailUser);

            // the scheduled batch e-mail job's users (BatchEmailJob): the batch run's users
            sandbox = serverSandbox(db);
            assertTrue(sandbox.loadBasicUsers(sandbox.getCurrentUser(), null));
            assertEquals(users.size(), sandbox.getUsers().getAll().size());
            assertTrue(sandbox.getUsers().getUserById(2L) instanceof BasicBatchEmailUser);

            // the users of a single e-mail: all of them, or those the condition selects
            sandbox = serverSandbox(db);
            assertTrue(sandbox.loadBasicUsers(db, PersonTable.internalId.getFullName(db.getMetaData()) + " <> 2"));
            assertTrue(sandbox.getUsers().getAll().isEmpty());

            // a failed load answers false (the callers report LoadBasicUsers_failed)
            assertFalse(serverSandbox(db).loadBasicUsers(db, "no such column = 1"));
            assertFalse(serverSandbox(db).loadBatchEmailUsers(db, "no such column = 1"));
        } finally {
            db.close2();
        }
    }

    /**
     * The users a server mail is sent to (MailServerProcessor's triggered e-mails and a report's
     * e-mail load them) give their addresses: the administrator has none.
     */
    @Test
    public void mailUsersGiveTheirAddresses() throws Throwable {
        Database db = openDatabase();
        try {
            Sandbox sandbox = serverSandbox(db);
            assertTrue(sandbox.loadBasicUsers(db, null));
            assertEquals("[]", sandbox.getUsers().getUserById(2L).getEmailRecipients(false).toString());
        } finally {
            db.close2();
        }
    }

    /** A local SMTP server that keeps the recipients and the data of each message it is sent. */
    static class SmtpStandIn extends Thread {
        final ServerSocket server = new ServerSocket(0);
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        final List<String> recipients = Collections.synchronizedList(new ArrayList<String>());

        SmtpStandIn() throws Exception {
            setDaemon(true);
            start();
        }

        int getPort() {
            return server.getLocalPort();
        }

        void close() throws Exception {
            server.close();
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                    out.write("220 localhost\r\n");
                    out.flush();
                    StringBuilder data = null;
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        String command = line.toUpperCase();
                        if (data != null) {
                            if (line.equals(".")) {
                                messages.add(data.toString());
                                data = null;
                                out.write("250 OK\r\n");
                            } else {
                                data.append(line).append('\n');
                            }
                        } else if (command.startsWith("DATA")) {
                            data = new StringBuilder();
                            out.write("354 End data with <CR><LF>.<CR><LF>\r\n");
                        } else if (command.startsWith("RCPT TO:")) {
                            recipients.add(line.substring(8).trim());
                            out.write("250 OK\r\n");
                        } else if (command.startsWith("QUIT")) {
                            out.write("221 Bye\r\n");
                            out.flush();
                            break;
                        } else {
                            out.write("250 OK\r\n");
                        }
                        out.flush();
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }
    }
}

package com.selsaza.psnext.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.Header;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.webservices.AssignedDomain;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The batch e-mail run (BatchEmailApp in silent mode: MailClientProcessor.initiateBatchEmail) on a
 * domain with work (AssignedDomain: a published project whose tasks are assigned): the
 * administrator's address typed in the Users grid, and a batch e-mail of active projects to him in
 * the e-mail settings: the run builds the project's e-mail from its fields and sends it through the
 * settings' mail server, a local SMTP stand-in.
 */
public class BatchEmailJobsTest {

    static AssignedDomain domain;

    @BeforeClass
    public static void startDomainWithWork() throws Throwable {
        domain = AssignedDomain.start("batchjobs");
    }

    @Test
    public void projectReminderReachesItsRecipient() throws Throwable {
        Sandbox sandbox = domain.logIn();
        User admin = (User) sandbox.getUserList().getUserById(2L);
        // the grid begins the edit of a saved user and its address cell is typed in
        admin.setDBstate(3);
        new User.EmailAddress1Field(sandbox).putData(sandbox, admin, new FieldStringData(sandbox, "admin@example.com"),
                (Slot) null, (FieldContext) null);
        assertTrue(UserProcessor.saveUserInteractive(admin, false));
        Util.setClientMode(false);

        BatchEmailAppTest.SmtpStandIn smtp = new BatchEmailAppTest.SmtpStandIn();
        DBReqHeader header = PSServlet.getConfigData(domain.domain).getDBReqHeader();
        Database db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
        try {
            // the e-mail settings: the mail server, and a batch e-mail of the active projects
            Sandbox server = DomainConfig.getServerSandboxCopy(db, header, new SessionData(0L, 1));
            EmailSetupObject settings = EmailSetupObject.serverLoad(db);
            settings.setServer("localhost");
            settings.setPort(Integer.toString(smtp.getPort()));
            settings.setAdmin("psnext@localhost");
            // the users' addresses are used whatever each user chose
            settings.setOverrideUserOptions(true);
            // its recipient picked as the access dialog adds a user
            AccessControlList recipients = new AccessControlList();
            recipients.addItem(new AccessItem(3, admin.getPersonID(), admin.getPersonName().getDisplayName()));
            String name = Header.getTagForId(1) + ((DefaultField) server.getProjectFields().nameField).getTagName(false, true);
            ExtForumPostDocument body = new ExtForumPostDocument();
            body.insertString(0, "Project " + name + " is active.", null);
            EmailItem item = new EmailItem(-1L, 1, null, recipients, new AccessControlList(), "Reminder: " + name, false, body);
            item.parseSubject(server);
            item.parseBodyKeysDefault(server);
            settings.addBatchItem(new CustomEmail(1, "Active projects", null, null, item, true, false, true));
            assertEquals(1, settings.update(db, new SessionData(0L, 1), (String) null));

            String result = MailClientProcessor.initiateBatchEmail(domain.admin.url.substring("http://".length()));
            assertEquals("", result);
            assertEquals("[<admin@example.com>]", smtp.recipients.toString());
            String message = smtp.messages.get(0);
            assertTrue(message, message.contains("Subject: Reminder: Omega"));
            assertTrue(message, message.contains("Project Omega is active."));
        } finally {
            db.close2();
            smtp.close();
        }
    }

    /**
     * The e-mail settings' test mail (EmailPanel's save asks for a recipient): it goes to the
     * typed recipient, from the settings' administrator address, with its subject and text.
     */
    @Test
    public void testMailReachesTheTypedRecipient() throws Throwable {
        domain.logIn();
        BatchEmailAppTest.SmtpStandIn smtp = new BatchEmailAppTest.SmtpStandIn();
        try {
            EmailSetupObject settings = new EmailSetupObject();
            settings.setServer("localhost");
            settings.setPort(Integer.toString(smtp.getPort()));
            settings.setAdmin("psnext@example.com");
            assertEquals("", MailClientProcessor.sendEmailSetup(settings, "psnext@example.com", "ada@example.com",
                    "Test e-mail", "Sent with the e-mail settings."));
            assertEquals("[<ada@example.com>]", smtp.recipients.toString());
            String message = smtp.messages.get(0);
            assertTrue(message, message.contains("Subject: Test e-mail"));
            assertTrue(message, message.contains("From: psnext@example.com"));
            assertTrue(message, message.contains("Sent with the e-mail settings."));
        } finally {
            Util.setClientMode(false);
            smtp.close();
        }
    }

    /**
     * The test mail with no mail server at the settings' port: the text the e-mail page shows
     * begins with its sentence on a line of its own.
     */
    @Test
    public void testMailWithNoServerSaysSoOnALineOfItsOwn() throws Throwable {
        domain.logIn();
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        try {
            EmailSetupObject settings = new EmailSetupObject();
            settings.setServer("localhost");
            settings.setPort(Integer.toString(port));
            settings.setAdmin("psnext@example.com");
            String result = MailClientProcessor.sendEmailSetup(settings, "psnext@example.com", "ada@example.com",
                    "Test e-mail", "Sent with the e-mail settings.");
            assertTrue(result, result.startsWith("Send mail failed\nMessaging exception\n"));
        } finally {
            Util.setClientMode(false);
        }
    }
}

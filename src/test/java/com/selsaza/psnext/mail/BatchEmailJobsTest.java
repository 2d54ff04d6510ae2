package com.selsaza.psnext.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.collaboration.ForumNewIssueDialog;
import com.selsaza.psnext.collaboration.ForumTreeNode;
import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicEmailUser;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.Header;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.servlet.ServletJobResults;
import com.selsaza.psnext.servlet.ServletReqProcessor;
import com.selsaza.psnext.setup.EmailDetailsItem;
import com.selsaza.psnext.setup.EmailItemDialog;
import com.selsaza.psnext.setup.EmailPanel;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.SetupComponent;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.webservices.AssignedDomain;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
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
    /** Whether there is no display; asked before the log-in, which makes the client headless. */
    static boolean headless;

    @BeforeClass
    public static void startDomainWithWork() throws Throwable {
        headless = GraphicsEnvironment.isHeadless();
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
     * A batch e-mail of the resources (type 6), run by a scheduled Batch Email job (Run Now: the
     * server runs the job's request) and by the batch e-mail utility: each published labor resource
     * of the domain (Dana Reed and the administrator's own) gets the message, sent to its recipient.
     */
    @Test
    public void resourceBatchReachesItsRecipientForEachResource() throws Throwable {
        AccessControlList recipients = adminWithAddress(domain.logIn());
        Util.setClientMode(false);

        BatchEmailAppTest.SmtpStandIn smtp = new BatchEmailAppTest.SmtpStandIn();
        final DomainConfig dc = PSServlet.getConfigData(domain.domain);
        Database db = new Database(dc.getDBReqHeader().getConnParam(), dc.getDBReqHeader().getMetaData(),
                dc.getDBReqHeader().getTimeout());
        try {
            EmailSetupObject settings = mailSettings(db, smtp);
            CustomEmail note = new CustomEmail(6, "Resource note", null, null,
                    message(6, recipients, "Resource note", "Note for every resource."), true, false, true);
            settings.addBatchItem(note);
            assertEquals(1, settings.update(db, new SessionData(0L, 1), (String) null));

            // the scheduled job of the batch e-mail, run as the server runs it
            BatchEmailJob.Params params = new BatchEmailJob.Params();
            params.emails = new Vector();
            params.emails.add(note);
            ServletJobDefinition job = new ServletJobDefinition(new BatchEmailJob(), "Batch Email");
            job.parameters = params;
            BlobOutputStream results = new BlobOutputStream(512);
            new ServletReqProcessor((Object) null) {
                public DomainConfig getMyDomainConfig() {
                    return dc;
                }
            }.processReq(job.getParamStream(dc.getDBReqHeader()), results, null);
            ServletJobResults status = new ServletJobResults();
            job.interpretResults(results, status);
            assertEquals(status.plainTextResults, 1, status.status);
            assertEquals(2, notes(smtp).size());

            // the batch e-mail utility
            assertEquals("", MailClientProcessor.initiateBatchEmail(domain.admin.url.substring("http://".length())));
            List<String> sent = notes(smtp);
            assertEquals(4, sent.size());
            for (String message : sent)
                assertTrue(message, message.contains("Note for every resource."));
            assertTrue(smtp.recipients.toString(), smtp.recipients.contains("<admin@example.com>"));
        } finally {
            // the other tests' batch runs go without it
            EmailSetupObject settings = EmailSetupObject.serverLoad(db);
            settings.getBatchList().remove(settings.findBatchEmail("Resource note"));
            settings.update(db, new SessionData(0L, 1), (String) null);
            db.close2();
            smtp.close();
        }
    }

    static List<String> notes(BatchEmailAppTest.SmtpStandIn smtp) {
        List<String> notes = new ArrayList<String>();
        for (String message : smtp.messages)
            if (message.contains("Subject: Resource note"))
                notes.add(message);
        return notes;
    }

    /**
     * A custom message of the issues on "Trigger on Issue Added" to the administrator: a standard
     * issue made in the Collaboration tab (New, the new issue dialog's OK) sends the issue's
     * workflow mail through the client's e-mail listener and the server: the message reaches him,
     * its subject naming the issue's organization (the server reads the organization tree).
     */
    @Test
    public void issueAddedTriggerReachesItsRecipient() throws Throwable {
        Assume.assumeFalse(headless);
        Sandbox sandbox = domain.logIn();
        AccessControlList recipients = adminWithAddress(sandbox);
        BatchEmailAppTest.SmtpStandIn smtp = new BatchEmailAppTest.SmtpStandIn();
        DBReqHeader header = PSServlet.getConfigData(domain.domain).getDBReqHeader();
        Database db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
        try {
            EmailSetupObject settings = mailSettings(db, smtp);
            BitSet triggers = new BitSet();
            triggers.set(12);
            Sandbox server = DomainConfig.getServerSandboxCopy(db, header, new SessionData(0L, 1));
            String parent = Header.getTagForId(17) + ((DefaultField) server.getIssueFields().threadParent).getTagName(false, true);
            EmailItem notice = message(17, recipients, "Issue notice: " + parent, "An issue was added.");
            notice.parseSubject(server);
            settings.addCustomItem(new CustomEmail(17, "Issue notice", null, triggers, notice, true, false, false));
            assertEquals(1, settings.update(db, new SessionData(0L, 1), (String) null));

            sandbox = domain.logIn();
            CollaborationDataCache cache = sandbox.getCollaborationDataCache();
            cache.refreshTrees();
            IssueType standard = null;
            for (Iterator i = sandbox.getIssueTypes(); i.hasNext();) {
                IssueType type = (IssueType) i.next();
                if ("Standard".equals(type.getName()))
                    standard = type;
            }
            List<String> notices = answerDialogs("");
            assertNotNull(cache.createIssueInNode((ForumTreeNode) cache.documentTree.getRoot(), standard));
            notices.add(null);
            assertEquals("[null]", notices.toString());
            assertEquals("[<admin@example.com>]", smtp.recipients.toString());
            assertTrue(smtp.messages.get(0), smtp.messages.get(0).contains("An issue was added."));
            assertTrue(smtp.messages.get(0), smtp.messages.get(0).contains("Subject: Issue notice: Entire Organization"));
        } finally {
            EmailSetupObject settings = EmailSetupObject.serverLoad(db);
            settings.getCustomList().remove(EmailSetupObject.findCustomEmail(settings.getCustomList(), "Issue notice", -1));
            settings.update(db, new SessionData(0L, 1), (String) null);
            db.close2();
            smtp.close();
            Util.setClientMode(false);
        }
    }

    /**
     * A custom message made in this log-in (Custom Messages > New, its Email Details dialog: a
     * subject and a text typed, OK) on "Trigger on Issue Added": the client sends it as it holds
     * it, with the dialog's own document as its body, and the mail of a new issue carries the text.
     */
    @Test
    public void aCustomMessageMadeInTheSessionMailsItsText() throws Throwable {
        Assume.assumeFalse(headless);
        Sandbox sandbox = domain.logIn();
        AccessControlList recipients = adminWithAddress(sandbox);
        BatchEmailAppTest.SmtpStandIn smtp = new BatchEmailAppTest.SmtpStandIn();
        DBReqHeader header = PSServlet.getConfigData(domain.domain).getDBReqHeader();
        Database db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
        try {
            assertEquals(1, mailSettings(db, smtp).update(db, new SessionData(0L, 1), (String) null));
            final Sandbox client = domain.logIn();
            final EmailItem empty = new EmailItem(-1L, 17, null, recipients, new AccessControlList(), "", false, null);
            final EmailItemDialog[] details = new EmailItemDialog[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    details[0] = new EmailItemDialog(17, empty, false);
                    try {
                        ((JTextField) named(details[0], "tfSubject")).setText("Harbour news");
                        JTextPane text = (JTextPane) named(details[0], "tfContents");
                        text.getDocument().insertString(0, "Kestrel tide gauge needs a new float", null);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    details[0].onOk(null);
                }
            });
            assertEquals(1, details[0].getFieldData());
            BitSet triggers = new BitSet();
            triggers.set(12);
            client.getEmailSetup().addCustomItem(new CustomEmail(17, "Harbour news", null, triggers, details[0].getItem(), true, false, false));

            CollaborationDataCache cache = client.getCollaborationDataCache();
            cache.refreshTrees();
            IssueType standard = null;
            for (Iterator i = client.getIssueTypes(); i.hasNext();) {
                IssueType type = (IssueType) i.next();
                if ("Standard".equals(type.getName()))
                    standard = type;
            }
            List<String> notices = answerDialogs("");
            assertNotNull(cache.createIssueInNode((ForumTreeNode) cache.documentTree.getRoot(), standard));
            notices.add(null);
            assertEquals("[null]", notices.toString());
            assertEquals("[<admin@example.com>]", smtp.recipients.toString());
            assertTrue(smtp.messages.get(0), smtp.messages.get(0).contains("Subject: Harbour news"));
            assertTrue(smtp.messages.get(0), smtp.messages.get(0).contains("Kestrel tide gauge needs a new float"));
        } finally {
            db.close2();
            smtp.close();
            Util.setClientMode(false);
        }
    }

    /** The component of that name in the container, searched depth first. */
    static Component named(Container container, String name) {
        for (Component component : container.getComponents()) {
            if (name.equals(component.getName()))
                return component;
            if (component instanceof Container && named((Container) component, name) != null)
                return named((Container) component, name);
        }
        return null;
    }

    /**
     * Batch Messages > Send: the selected message goes to the recipient typed in its dialog, and
     * once it is sent no failure notice is shown.
     */
    @Test
    public void aSentMessageShowsNoFailure() throws Throwable {
        Assume.assumeFalse(headless);
        Sandbox sandbox = domain.logIn();
        AccessControlList recipients = adminWithAddress(sandbox);
        BatchEmailAppTest.SmtpStandIn smtp = new BatchEmailAppTest.SmtpStandIn();
        DBReqHeader header = PSServlet.getConfigData(domain.domain).getDBReqHeader();
        Database db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
        try {
            assertEquals(1, mailSettings(db, smtp).update(db, new SessionData(0L, 1), (String) null));
            sandbox = domain.logIn();
            final CustomEmail memo = new CustomEmail(6, "Resource memo", null, null,
                    message(6, recipients, "Resource memo", "Memo about the resources."), true, false, true);
            // the System tab's Email panel, as its first showing builds it (with the settings)
            final EmailPanel panel = new EmailPanel(sandbox, new SetupComponent(), "ovrEMail");
            panel.buildMenus();
            List<String> notices = answerDialogs("ada@example.com");
            // its Send button, on the event thread
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    panel.sendTestEmail(memo);
                }
            });
            notices.add(null);
            assertEquals("[null]", notices.toString());
            assertEquals("[<ada@example.com>]", smtp.recipients.toString());
        } finally {
            db.close2();
            smtp.close();
            Util.setClientMode(false);
        }
    }

    /** The administrator's address typed in the Users grid; he is the recipient the list names. */
    static AccessControlList adminWithAddress(Sandbox sandbox) throws Throwable {
        User admin = (User) sandbox.getUserList().getUserById(2L);
        admin.setDBstate(3);
        new User.EmailAddress1Field(sandbox).putData(sandbox, admin, new FieldStringData(sandbox, "admin@example.com"),
                (Slot) null, (FieldContext) null);
        assertTrue(UserProcessor.saveUserInteractive(admin, false));
        AccessControlList recipients = new AccessControlList();
        recipients.addItem(new AccessItem(3, admin.getPersonID(), admin.getPersonName().getDisplayName()));
        return recipients;
    }

    /** The domain's e-mail settings with the stand-in as mail server; the users' addresses are used. */
    static EmailSetupObject mailSettings(Database db, BatchEmailAppTest.SmtpStandIn smtp) throws Throwable {
        EmailSetupObject settings = EmailSetupObject.serverLoad(db);
        settings.setServer("localhost");
        settings.setPort(Integer.toString(smtp.getPort()));
        settings.setAdmin("psnext@example.com");
        settings.setOverrideUserOptions(true);
        return settings;
    }

    static EmailItem message(int type, AccessControlList to, String subject, String text) throws Throwable {
        ExtForumPostDocument body = new ExtForumPostDocument();
        body.insertString(0, text, null);
        return new EmailItem(-1L, type, null, to, new AccessControlList(), subject, false, body);
    }

    /**
     * Answers the dialogs shown until null is added to the list it returns: the recipient dialog
     * gets the address, the new issue dialog a title and its OK; any other dialog's title is
     * listed and the dialog closed.
     */
    static List<String> answerDialogs(final String recipient) {
        final List<String> notices = Collections.synchronizedList(new ArrayList<String>());
        new Thread() {
            public void run() {
                while (!notices.contains(null)) {
                    for (Window w : Window.getWindows()) {
                        if (!(w instanceof Dialog) || !w.isShowing())
                            continue;
                        final Dialog dialog = (Dialog) w;
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    if (dialog instanceof SingleInputDialog) {
                                        ((SingleInputDialog) dialog).inputField.setText(recipient);
                                        ((SingleInputDialog) dialog).okButton.doClick();
                                    } else if (dialog instanceof ForumNewIssueDialog) {
                                        ((ForumNewIssueDialog) dialog).issue.setTitle("Pier bolt loose");
                                        ((ForumNewIssueDialog) dialog).onOk(null);
                                    } else if (dialog.isShowing()) {
                                        notices.add(dialog.getTitle());
                                        dialog.dispose();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            notices.add(e.toString());
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
        return notices;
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
     * Older e-mail settings converted to batch e-mails (EmailSetupObject.convertMsgsTo30, as a
     * settings import does): a text holding a single '%' sign is converted, and its built-in batch
     * e-mail is switched on.
     */
    @Test
    public void anOldBatchTextWithASinglePercentSignIsConverted() throws Throwable {
        Sandbox sandbox = domain.logIn();
        try {
            EmailSetupObject settings = new EmailSetupObject();
            Vector old = new Vector();
            old.add(new EmailDetailsItem("", "", (char) 0, "", "", "Work due: 50% of the hours are logged", false));
            settings.setBatchMessages(old);
            EmailSetupObject.convertMsgsTo30(sandbox, settings);
            assertEquals(1, settings.getBatchList().size());
            assertTrue(((CustomEmail) settings.getBatchList().get(0)).isActive());
        } finally {
            Util.setClientMode(false);
        }
    }

    /** The users of a server mail loaded through the client's server session are given the sandbox. */
    @Test
    public void mailUsersLoadedThroughTheServerHaveTheSandbox() throws Throwable {
        Sandbox sandbox = domain.logIn();
        try {
            LinkedNodeList users = new LinkedNodeList();
            BasicEmailUser.loadBasicEmailUsers(null, sandbox, users, null);
            assertSame(sandbox, ((BasicEmailUser) users.get(0)).getSandbox());
        } finally {
            Util.setClientMode(false);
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

    /**
     * Two link tags side by side in an e-mail text: the parse keys both, in their order.
     */
    @Test
    public void adjacentTagsAreBothKeys() {
        List keys = new ArrayList();
        Header.parseString(null, "&MyWorkURLLink&PlannerURLLink", keys, true, Header.getUrlLinkItems(null, 1), true);
        assertEquals(2, keys.size());
        assertEquals(52, ((Header.Key) keys.get(0)).code);
        assertEquals(51, ((Header.Key) keys.get(1)).code);
    }

    /**
     * A mail to several recipients (UserProcessor's notices) with no mail server at the port: the
     * text begins with its sentence on a line of its own, as for one recipient.
     */
    @Test
    public void mailToSeveralWithNoServerSaysSoOnALineOfItsOwn() throws Throwable {
        Mail mail = new Mail();
        assertEquals("", mail.initSession("localhost", Integer.toString(freePort()), "psnext@example.com", null, null, 0));
        String result = mail.sendMail(new String[] {"ada@example.com"}, "Notice", "Your account was changed.");
        assertTrue(result, result.startsWith("Send mail failed\nMessaging exception\n"));
    }

    /**
     * A custom message with no mail server at the port: the text names the refused connection
     * under the failure, not the failure twice.
     */
    @Test
    public void customMessageWithNoServerNamesTheRefusedConnection() throws Throwable {
        Mail mail = new Mail();
        assertEquals("", mail.initSession("localhost", Integer.toString(freePort()), "psnext@example.com", null, null, 0));
        String result = mail.sendEmail("psnext@example.com", new String[] {"ada@example.com"}, null, "Reminder",
                "Please update your timesheet.", null, new ArrayList(), new ArrayList());
        assertTrue(result, result.contains("Connection refused"));
    }

    private static int freePort() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        return port;
    }
}

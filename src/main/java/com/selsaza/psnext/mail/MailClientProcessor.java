/*
 * Client-side entry points to the server's mail actions. Each method opens a ServletConnection
 * named for one server action, writes its arguments as serialized objects in a fixed order,
 * flushes, sends the request and reads back one object, a String message in all but
 * getServerEmailProperties. The order of writes is the wire contract, so the server must read the
 * same values in the same positions. Most methods take the session and request header from Client,
 * while initiateBatchEmail builds its own session for an explicit server. Methods differ in which
 * failures they turn into returned text and which they rethrow wrapped in ExtException.
 */
package com.selsaza.psnext.mail;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Every member is static, so the class is used without instances and keeps no state between calls
 * beyond the two fields below.
 */
public class MailClientProcessor {
    // ---------------------- BEGIN CLASS VARIABLES --------------------
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mail.MailClientProcessor");
    /**
     * Used only for the debug line in initiateBatchEmail that shows the resolved servlet URL.
     */
    private static Log log = Log.getLog(MailClientProcessor.class);

    // ---------------------- END CLASS VARIABLES ----------------------

    /**
     * Create a connection to the specific server and start to run the mail module.
     *
     * @param server allows starting the module from another server.
     * @return errorMsg is the error message.
     */
    public static String initiateBatchEmail(String server) throws ExtException {
        // Stays null unless the server reply or a handled failure sets it.
        String errorMsg = null;
        try {
            // Builds a fresh session instead of using Client's, so the request goes to the URL
            // derived from the server argument rather than to the client's current server.
            SessionData session = new SessionData(0L, 1);
            String protocolDefault = "";
            if (!(server.startsWith("http://") || server.startsWith("https://")))
                protocolDefault = "http://";
            String servletURL = protocolDefault + server;
            if (!server.endsWith("/PSServlet"))
                servletURL += "/PSServlet";
            log.debug("In MailClientProcessor.batchEmailInitiator(), URL: " + servletURL);
            // The URL goes on the session before the connection is built from that session.
            session.setServletURL(servletURL);
            ServletConnection connection = new ServletConnection(session, "batchEmailInitiator");
            // The resolved URL is also the whole request payload, so the server receives the
            // address it was reached at.
            connection.getOutputStream().writeObject(servletURL);
            connection.flush();
            // flush pushes the buffered object out before sendRequest, and the reply is read only
            // after the request has been sent.
            connection.sendRequest();
            // The reply is cast to String. A reply of another type throws ClassCastException,
            // which the Throwable handler below wraps and rethrows.
            errorMsg = (String) connection.getInputStream().readObject();
            connection.close();
        } catch (HttpIOException e) {
            // These three network failures become a returned message and do not throw, so callers
            // must inspect the returned string to detect them.
            errorMsg = resourceBundle.getString("Email_Initiation_was_NOT_") +
                    resourceBundle.getString("Http_IO_error_from_given_domain");
        } catch (UnknownHostException e) {
            errorMsg = resourceBundle.getString("Email_Initiation_was_NOT_1") +
                    resourceBundle.getString("Host_name_apprears_to_be_unknown_n_n");
        } catch (FileNotFoundException e) {
            errorMsg = resourceBundle.getString("Email_Initiation_was_NOT_2") +
                    resourceBundle.getString("File_was_not_found_n_n");
        } catch (Throwable e) {
            // Any other failure is rethrown, including ClassNotFoundException from readObject and
            // the cast error above.
            throw ExtException.wrap(e, "Failed while initiating " +
                    resourceBundle.getString("batchEmailInitiator_Exception"));
        }

        return errorMsg;
    }

    /**
     * Create a connection to the server and start the one-time client email module.
     *
     * @param session a valid session.
     * @param reqHdr  a valid request header.
     * @return String the error message.
     */
    public static String initiateClientBatchEmail(SessionData session, DBReqHeader reqHdr) throws ExtException {
        String errorMsg = null;
        try {
            // Uses the caller's session as is. The request header is the only payload.
            ServletConnection connection = new ServletConnection(session, "clientBatchEmailInitiator");
            connection.getOutputStream().writeObject(reqHdr);
            connection.flush();
            connection.sendRequest();
            errorMsg = (String) connection.getInputStream().readObject();
            connection.close();
        } catch (HttpIOException e) {
            errorMsg = resourceBundle.getString("Email_Initiation_was_NOT_3") +
                    resourceBundle.getString("Http_IO_error_from_given_domain1");
        } catch (UnknownHostException e) {
            errorMsg = resourceBundle.getString("Email_Initiation_was_NOT_4") +
                    resourceBundle.getString("Host_name_apprears_to_be_unknown_n_n1");
        } catch (FileNotFoundException e) {
            errorMsg = resourceBundle.getString("Email_Initiation_was_NOT_5") +
                    resourceBundle.getString("File_was_not_found_n_n1");
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Failed while initiating " +
                    resourceBundle.getString("clientBatchEmailInitiator_Exception"));
        }

        return errorMsg;
    }

    /**
     * Get mail server related properties from the server.
     *
     * @param session a valid session.
     * @param reqHdr  a valid request header.
     * @param user    the user id.
     * @return EmailProperties a value object.
     */
    public static EmailProperties getServerEmailProperties(SessionData session, DBReqHeader reqHdr, String user) throws ExtException {
        // Stays null if the connection or read fails before the reply arrives.
        EmailProperties emailProps = null;
        try {
            ServletConnection connection = new ServletConnection(session, "getServerEmailProps");
            connection.getOutputStream().writeObject(user);
            connection.flush();
            connection.sendRequest();
            emailProps = (EmailProperties) connection.getInputStream().readObject();
            connection.close();
        } catch (Throwable e) {
            // The method never throws: every failure is reported inside an EmailProperties. If the
            // failure comes after the reply was read, for example from close, the received object
            // is kept and only its ccAddress is overwritten. Otherwise an empty instance is
            // created.
            if (emailProps == null)
                emailProps = new EmailProperties();
            // The ccAddress field carries the error text, the exception message after a fixed
            // prefix line, so callers must check it before treating the value as an address.
            emailProps.ccAddress = "MailClientProcessor.getServerEmailProps Exception.\n" +
                    e.getMessage();
        }

        return emailProps;
    }

    /**
     * Updates and stores the new email server settings with the current ones from input screen.
     *
     * @param emailsetupobject
     * @param SMTP_EmailUserNameTextBox
     * @param SMTP_EmailPasswordTextBox
     * @param RCV_EmailUserNameTextBox
     * @param RCV_EmailPasswordTextBox
     * @return
     * @throws ExtException
     */
    public static String sendEmailSetup(EmailSetupObject emailsetupobject,
                                        String SMTP_EmailUserNameTextBox,
                                        String SMTP_EmailPasswordTextBox,
                                        String RCV_EmailUserNameTextBox,
                                        String RCV_EmailPasswordTextBox) throws ExtException {
        // Starts empty and is replaced by the server's reply or by a localized failure message.
        String errorMessage = "";
        // The session and header come from the client's current login, not from parameters.
        SessionData session = Client.getSessionData();
        DBReqHeader reqHdr = Client.getReqHeader();
        try {
            ServletConnection connection = new ServletConnection(session, "sendEmailAction");
            // Six writes in a fixed order: the header, the setup object, the SMTP user name and
            // password, then the receive user name and password. The server reads them
            // positionally.
            connection.getOutputStream().writeObject(reqHdr);
            connection.getOutputStream().writeObject(emailsetupobject);
            connection.getOutputStream().writeObject(SMTP_EmailUserNameTextBox);
            connection.getOutputStream().writeObject(SMTP_EmailPasswordTextBox);
            connection.getOutputStream().writeObject(RCV_EmailUserNameTextBox);
            connection.getOutputStream().writeObject(RCV_EmailPasswordTextBox);
            connection.flush();
            connection.sendRequest();
            errorMessage = (String) connection.getInputStream().readObject();
            connection.close();
        } catch (HttpIOException e) {
            errorMessage = resourceBundle.getString("Email_Initiation_was_NOT_6") +
                    resourceBundle.getString("Http_IO_error_from_given_domain2");
        } catch (UnknownHostException e) {
            errorMessage = resourceBundle.getString("Email_Initiation_was_NOT_7") +
                    resourceBundle.getString("Host_name_apprears_to_be_unknown_n_n2");
        } catch (FileNotFoundException e) {
            errorMessage = resourceBundle.getString("Email_Initiation_was_NOT_8") +
                    resourceBundle.getString("File_was_not_found_n_n2");
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Failed while initiating " +
                    resourceBundle.getString("sendEmailAction_exception"));
        }

        return errorMessage;
    }

    /**
     * Formats and sends the message to the mail client.
     *
     * @param from          The email from address.
     * @param to            The email to address.
     * @param cc            The email cc address.
     * @param bcc           The email bcc address.
     * @param subject       The email subject line.
     * @param body          The email body.
     * @param filenamesList File names to attach, separated by ',' or ';'.
     * @return String The error message from return.
     * @throws ExtException
     */
    public static String sendEmailWithFiles(String from, String to, String cc, String bcc, String subject,
                                            String body, String filenamesList) throws ExtException {
        // Empty until replaced by the server reply or a handled failure.
        String errorMessage = "";
        SessionData session = Client.getSessionData();
        DBReqHeader reqHdr = Client.getReqHeader();
        try {
            // Always written to the stream, even when empty, so the server always finds a list in
            // the last slot.
            List fileAttachments = new ArrayList();

            // A null or empty list of names skips the tokenizing, and no attachments are sent.
            if (filenamesList != null && filenamesList.length() > 0) {
                // Commas and semicolons both split names, and empty tokens are dropped. For
                // example, "a.txt;b.pdf,,c.doc" yields three attachments. Spaces are not trimmed,
                // so "a.txt, b.txt" yields a second name that begins with a space.
                StringTokenizer st = new StringTokenizer(filenamesList, ",;");
                while (st.hasMoreTokens()) {
                    String filename = st.nextToken();
                    // Attachments are built before the connection opens. If this constructor
                    // throws FileNotFoundException, the handler below returns the "file not found"
                    // message and no request is sent.
                    FileAttachment attachment = new FileAttachment(new File(filename));
                    fileAttachments.add(attachment);
                }

            }
            // Writes the eight-object "sendEmail" layout: the header, from, to, cc, bcc, subject,
            // body and the attachment list. sendMail writes the same layout.
            ServletConnection connection = new ServletConnection(session, "sendEmail");
            connection.getOutputStream().writeObject(reqHdr);
            connection.getOutputStream().writeObject(from);
            connection.getOutputStream().writeObject(to);
            connection.getOutputStream().writeObject(cc);
            connection.getOutputStream().writeObject(bcc);
            connection.getOutputStream().writeObject(subject);
            connection.getOutputStream().writeObject(body);
            connection.getOutputStream().writeObject(fileAttachments);
            connection.flush();
            connection.sendRequest();
            errorMessage = (String) connection.getInputStream().readObject();
            connection.close();
        } catch (HttpIOException e) {
            // These are the same bundle keys sendEmailSetup uses, so both report network failures
            // with identical text.
            errorMessage = resourceBundle.getString("Email_Initiation_was_NOT_6") +
                    resourceBundle.getString("Http_IO_error_from_given_domain2");
        } catch (UnknownHostException e) {
            errorMessage = resourceBundle.getString("Email_Initiation_was_NOT_7") +
                    resourceBundle.getString("Host_name_apprears_to_be_unknown_n_n2");
        } catch (FileNotFoundException e) {
            errorMessage = resourceBundle.getString("Email_Initiation_was_NOT_8") +
                    resourceBundle.getString("File_was_not_found_n_n2");
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Failed while initiating " +
                    resourceBundle.getString("sendEmailAction_exception"));
        }

        return errorMessage;
    }

    /**
     * Sends the message with one file attached under the given name (the API's Session.email).
     *
     * @param filePathName the path of the file to attach (none if null or empty)
     * @param attachName   the name the attachment carries in the message (the file's name if empty)
     * @return the error message, empty on success
     */
    public static String sendMail(String from, String to, String cc, String subject, String body,
                                  String filePathName, String attachName) throws ExtException {
        String errorMessage = "";
        SessionData session = Client.getSessionData();
        DBReqHeader reqHdr = Client.getReqHeader();
        try {
            List fileAttachments = new ArrayList();
            // A null or empty path sends an empty list, and the message goes out without an
            // attachment.
            if (filePathName != null && filePathName.length() > 0) {
                FileAttachment attachment = new FileAttachment(new File(filePathName));
                // The display name is replaced only when attachName is non-empty. Otherwise
                // whatever FileAttachment set from the File is kept.
                if (attachName != null && attachName.length() > 0) {
                    attachment.displayName = attachName;
                }
                fileAttachments.add(attachment);
            }
            ServletConnection connection = new ServletConnection(session, "sendEmail");
            connection.getOutputStream().writeObject(reqHdr);
            connection.getOutputStream().writeObject(from);
            connection.getOutputStream().writeObject(to);
            connection.getOutputStream().writeObject(cc);
            // The bcc slot gets an empty string, so the payload keeps the eight-object order the
            // "sendEmail" action reads.
            connection.getOutputStream().writeObject("");
            connection.getOutputStream().writeObject(subject);
            connection.getOutputStream().writeObject(body);
            connection.getOutputStream().writeObject(fileAttachments);
            connection.flush();
            connection.sendRequest();
            errorMessage = (String) connection.getInputStream().readObject();
            connection.close();
        } catch (HttpIOException e) {
            errorMessage = resourceBundle.getString("Email_Initiation_was_NOT_6") +
                    resourceBundle.getString("Http_IO_error_from_given_domain2");
        } catch (UnknownHostException e) {
            errorMessage = resourceBundle.getString("Email_Initiation_was_NOT_7") +
                    resourceBundle.getString("Host_name_apprears_to_be_unknown_n_n2");
        } catch (FileNotFoundException e) {
            errorMessage = resourceBundle.getString("Email_Initiation_was_NOT_8") +
                    resourceBundle.getString("File_was_not_found_n_n2");
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Failed while initiating " +
                    resourceBundle.getString("sendEmailAction_exception"));
        }
        return errorMessage;
    }

    /**
     * Reads in test email messages.
     *
     * @param emailsetupobject
     * @return String connectErrMsg
     * @throws ExtException
     */
    public static String readTestEmailMessages(EmailSetupObject emailsetupobject) throws ExtException {
        // Unlike its neighbours, this method turns no failure into returned text. Every exception
        // is wrapped and thrown.
        String connectErrMsg = "";
        SessionData session = Client.getSessionData();
        DBReqHeader reqHdr = Client.getReqHeader();
        try {
            ServletConnection connection = new ServletConnection(session, "readTestEmailAction");
            connection.getOutputStream().writeObject(reqHdr);
            // The setup object being tested is the only payload after the header.
            connection.getOutputStream().writeObject(emailsetupobject);
            connection.flush();
            connection.sendRequest();
            connectErrMsg = (String) connection.getInputStream().readObject();
            connection.close();
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Failed while reading test email messages");
        }

        return connectErrMsg;
    }

    /**
     * Sends a test email.
     *
     * @param emailsetupobject
     * @param to
     * @param emailtemplate
     * @return String connectErrMsg
     * @throws ExtException
     */
    public static String sendTestEmail(String emailsetupobject, String to, EmailItem emailtemplate) throws ExtException {
        String connectErrMsg = "";
        SessionData session = Client.getSessionData();
        DBReqHeader reqHdr = Client.getReqHeader();
        try {
            ServletConnection connection = new ServletConnection(session, "sendTestEmailAction");
            connection.getOutputStream().writeObject(reqHdr);
            // The String argument goes in the slot after the header, followed by the recipient and
            // then the template item.
            connection.getOutputStream().writeObject(emailsetupobject);
            connection.getOutputStream().writeObject(to);
            connection.getOutputStream().writeObject(emailtemplate);
            connection.flush();
            connection.sendRequest();
            connectErrMsg = (String) connection.getInputStream().readObject();
            connection.close();
        } catch (HttpIOException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_6") +
                    resourceBundle.getString("Http_IO_error_from_given_domain2");
        } catch (UnknownHostException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_7") +
                    resourceBundle.getString("Host_name_apprears_to_be_unknown_n_n2");
        } catch (FileNotFoundException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_8") +
                    resourceBundle.getString("File_was_not_found_n_n2");
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Failed while initiating " +
                    resourceBundle.getString("sendEmailAction_exception"));
        }

        return connectErrMsg;
    }

    /**
     * Sends an email.
     *
     * @param email to send
     * @param obj   some object to send
     * @return
     * @throws ExtException
     */
    public static String sendHtmlEmail(String email, EmailNamedItem EmailNamedItem, FieldDataProvider obj) throws ExtException {
        // Delegates with generateAlert set to true.
        return sendHtmlEmailWithFlag(email, EmailNamedItem, obj, true);
    }

    public static String sendHtmlEmailWithoutFlag(String email, EmailNamedItem EmailNamedItem, FieldDataProvider obj) throws ExtException {
        // Delegates with generateAlert set to false, and otherwise behaves exactly like
        // sendHtmlEmail.
        return sendHtmlEmailWithFlag(email, EmailNamedItem, obj, false);
    }

    /**
     * Returns an empty string without contacting the server when email is disabled in the current
     * sandbox's global options. Otherwise it sends the recipient, the named item, the data object
     * and the alert flag.
     */
    public static String sendHtmlEmailWithFlag(String email, EmailNamedItem EmailNamedItem, FieldDataProvider obj,
                                               boolean generateAlert) throws ExtException {
        String connectErrMsg = "";
        // The check uses the current sandbox from Util, while sendTriggeredEmails checks the
        // sandbox passed to it.
        if (!Util.getCurrentSandbox().getGlobalOptions().isEmailEnabled()) {
            return connectErrMsg;
        }

        SessionData session = Client.getSessionData();
        DBReqHeader reqHdr = Client.getReqHeader();
        try {
            ServletConnection connection = new ServletConnection(session, "sendHTMLEmail");
            connection.getOutputStream().writeObject(reqHdr);
            connection.getOutputStream().writeObject(email);
            connection.getOutputStream().writeObject(EmailNamedItem);
            // A Task goes over as a two-element list, [task, task.getProject()], so the server
            // also gets the owning project. Any other provider is written on its own, so the
            // server sees either a List or the object in this slot.
            if (obj instanceof Task) {
                // if (obj is a task) send task and project
                List l = new ArrayList();
                l.add(obj);
                l.add(((Task) obj).getProject());
                connection.getOutputStream().writeObject(l);
            } else {
                connection.getOutputStream().writeObject(obj);
            }
            // The flag is written as a primitive boolean after the objects, so the server must
            // read it with readBoolean at that position.
            connection.getOutputStream().writeBoolean(generateAlert);
            connection.flush();
            connection.sendRequest();
            connectErrMsg = (String) connection.getInputStream().readObject();
            connection.close();
        } catch (HttpIOException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_6") +
                    resourceBundle.getString("Http_IO_error_from_given_domain2");
        } catch (UnknownHostException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_7") +
                    resourceBundle.getString("Host_name_apprears_to_be_unknown_n_n2");
        } catch (FileNotFoundException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_8") +
                    resourceBundle.getString("File_was_not_found_n_n2");
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Failed while initiating " +
                    resourceBundle.getString("sendEmailAction_exception"));
        }

        return connectErrMsg;
    }

    /**
     * For triggered emails: The user who is actually logged in gets the email.
     *
     * @param emailNames Names of the triggers as specified in setup (Setup, Administration, Triggers tab).
     * @return
     */
    public static String sendTriggeredEmails(int timingTrigger, Sandbox sandbox, Collection emailNames, LinkedNodeList alternateEntities) throws ExtException {
        // Stays empty when email is disabled or the server replies with an empty string.
        String connectErrMsg = "";
        // Returns before any network work when the given sandbox has email disabled.
        if (!sandbox.getGlobalOptions().isEmailEnabled()) {
            return connectErrMsg;
        }

        SessionData session = Client.getSessionData();
        DBReqHeader reqHdr = Client.getReqHeader();
        // Picks the logged-in user's address, passing the sandbox's override setting to
        // pickAvailableEmail. This runs outside the try, so anything it throws propagates
        // unwrapped rather than through ExtException.wrap.
        String personKey = Client.getCurrentUser().getPerson().getEmailOptions().pickAvailableEmail(sandbox.getGlobalOptions().overrideUserOptions());
        try {
            // The sandbox's activation period bounds go over as two primitive longs after the
            // object fields.
            long currActivationStart = sandbox.getActivationPeriod().getStart();
            long currActivationEnd = sandbox.getActivationPeriod().getEnd();

            ServletConnection connection = new ServletConnection(session, "sendTriggeredEmails");
            connection.getOutputStream().writeObject(reqHdr);
            // The trigger timing is written as a primitive int right after the header, ahead of
            // the object fields.
            connection.getOutputStream().writeInt(timingTrigger);
            connection.getOutputStream().writeObject(personKey);
            connection.getOutputStream().writeObject(emailNames);
            connection.getOutputStream().writeObject(alternateEntities);
            connection.getOutputStream().writeLong(currActivationStart);
            connection.getOutputStream().writeLong(currActivationEnd);
            // Null unless alternateEntities is non-empty and its first element is a
            // PortfolioFolder. For example, a list beginning with a folder sends that folder's
            // oids, while an empty list or one beginning with something else sends null.
            long[] folderOids = null;
            if ((alternateEntities != null) && !alternateEntities.isEmpty()) {
                Object o = alternateEntities.get(0);
                if (o instanceof PortfolioFolder)
                    folderOids = ((PortfolioFolder) o).getFolderOids();
            }
            // The oid array is always written as the last field, even when null, to keep the
            // payload layout fixed.
            connection.getOutputStream().writeObject(folderOids);
            connection.flush();
            connection.sendRequest();
            connectErrMsg = (String) connection.getInputStream().readObject();
            connection.close();
        } catch (HttpIOException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_6") +
                    resourceBundle.getString("Http_IO_error_from_given_domain2");
        } catch (UnknownHostException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_7") +
                    resourceBundle.getString("Host_name_apprears_to_be_unknown_n_n2");
        } catch (FileNotFoundException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_8") +
                    resourceBundle.getString("File_was_not_found_n_n2");
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Failed while initiating " +
                    resourceBundle.getString("sendEmailAction_exception"));
        }

        return connectErrMsg;
    }

    public static String recreateServletEmailJobs() throws ExtException {
        // Empty unless the server reply or a handled failure replaces it.
        String connectErrMsg = "";
        SessionData session = Client.getSessionData();
        DBReqHeader reqHdr = Client.getReqHeader();
        try {
            // Only the domain path from the header's connection parameters is sent. The header
            // itself is not written for this action.
            ServletConnection connection = new ServletConnection(session, "recreateServletEmailJobs");
            String userId = reqHdr.getConnParam().getDomainPath(); // the server looks the domain up by this id
            connection.getOutputStream().writeObject(userId);
            connection.flush();
            connection.sendRequest();
            connectErrMsg = (String) connection.getInputStream().readObject();
            connection.close();
        } catch (HttpIOException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_6") +
                    resourceBundle.getString("Http_IO_error_from_given_domain2");
        } catch (UnknownHostException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_7") +
                    resourceBundle.getString("Host_name_apprears_to_be_unknown_n_n2");
        } catch (FileNotFoundException e) {
            connectErrMsg = resourceBundle.getString("Email_Initiation_was_NOT_8") +
                    resourceBundle.getString("File_was_not_found_n_n2");
        } catch (Throwable e) {
            // Wraps with the bundle text alone, without the "Failed while initiating" prefix the
            // other methods add.
            throw ExtException.wrap(e, resourceBundle.getString("recreateServletEmailJobs_exception"));
        }
        return connectErrMsg;
    }
}

/*
 * Handles mail requests that arrive as serialized object streams, plus the batch-reminder and
 * per-email sending paths behind them. Each do...Req handler reads its arguments in a fixed order,
 * closes the input stream, does the work, and then writes a status token and a reply to the output
 * stream. The batch initiators open a Database, take a server Sandbox copy and load batch-email
 * users. They then hand off to processCustomBatchEmail, which configures one Mail object and runs
 * up to four passes whose status strings are concatenated. The per-email path runs through
 * sendHtmlEmailWithMail and sendEmailForProvider: pick a from address, prepare the data provider,
 * resolve and substitute fields, render plain and HTML bodies, and call Mail.sendEmail.
 */
package com.selsaza.psnext.mail;

import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.BasicBatchEmailUser;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.EmailProvider;
import com.selsaza.psnext.framework.HCProcessor;
import com.selsaza.psnext.framework.Header;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.AsgnSummaryPerson;
import com.selsaza.psnext.projectplanner.GenerateProjectDataJob;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class MailServerProcessor {

	/**
	 * Every user-facing message is looked up here by key; a key missing from the bundle makes
	 * getString throw MissingResourceException, which the callers' catch blocks then wrap or log.
	 */
	public static ResourceBundle messages
	= ExtResourceBundle.load("mail.MailServerProcessor");

	private static Log log = Log.getLog(MailServerProcessor.class);

	/**
	 * @param objIS  inputStream read from server request
	 * @param objOS  outputStream
	 * @param sessionData data about the user and session
	 * @throws ExtException
	 */

	public static void doClientBatchEmailInitiatorReq(
			ObjectInputStream objIS,
			ObjectOutputStream objOS,
			SessionData sessionData) throws ExtException {

		DBReqHeader dbReqHeader;
		String reply = null;
		try {
			// The request carries a single DBReqHeader, and the stream is closed before the batch
			// runs.
			dbReqHeader = (DBReqHeader) objIS.readObject();
			objIS.close();
			reply = doClientBatchEmailInitiator(dbReqHeader, sessionData);
		} catch (Throwable t) {
			// A failed read, a failed cast or a thrown batch error is wrapped and rethrown, so in
			// that case neither the status token nor a reply is written.
			ExtException e = ExtException.wrap(
					t,
					"Failed while reading " +
					messages.getString("in_MailServerProcessor_doBatchEmailInitiatorReq_"));
			throw e;
		}

		// The reply protocol is a status token followed by the collected error text; an empty
		// string means no pass reported anything.
		try {
			objOS.writeObject("basicSuccess");
			objOS.writeObject(reply);
			objOS.flush();
		} catch (Throwable t) {
			ExtException e = ExtException.wrap(
					t,
					"Failed while writing " +
					messages.getString("in_MailServerProcessor_doBatchEmailInitiatorReq_1"));

			// Write failures are only logged, because the batch has already run and there is
			// nothing left to undo.
			log.error(e.getFullMessage());
		}

	}

	/**
	 * @param objIS  inputStream read from server request
	 * @param objOS  outputStream
	 * @param sessionData data about the user and session
	 */
	public static void doBatchEmailInitiatorReq(
			ObjectInputStream objIS,
			ObjectOutputStream objOS,
			SessionData sessionData,
			String url) {

		Object emp = null;
		String reply = null;

		try {
			// The first object is read only to consume it; the domain comes from the url argument
			// instead.
			emp = objIS.readObject();
			objIS.close();
			reply = doBatchEmailInitiator(url, sessionData);
		} catch (Throwable t) {
			// Unlike the client variant, failures become the reply text, and the caller still
			// receives "basicSuccess" followed by that message.
			reply = messages.getString("Failed_while_performing_a") +
			"\nMailServerProcessor.doBatchEmailInitiatorReq()." +
			"\n" + t.getMessage();
		}

		try {
			objOS.writeObject("basicSuccess");
			objOS.writeObject(reply);
			objOS.flush();
		} catch (Throwable t) {

			log.error(t.getMessage());
		}

	}

	/**
	 * @param objIS  inputStream read from server request
	 * @param objOS  outputStream
	 * @param sessionData data about the user and session
	 */
	public static void doLoadEmailProperties(
			ObjectInputStream objIS,
			ObjectOutputStream objOS,
			SessionData sessionData) {

		Object emp = null;
		EmailProperties status = null;

		try {
			emp = objIS.readObject();
			objIS.close();
			// The single argument must be a String key; a cast or lookup failure leaves status
			// null, and null is written as the reply instead of an error.
			status = Mail.lookupEmailProperties((String) emp);
		} catch (Throwable t) {
			status = null;
		}

		try {
			objOS.writeObject("basicSuccess");
			objOS.writeObject(status);
			objOS.flush();
		} catch (Throwable t) {
			log.error(t.getMessage());
		}

	}


	/**
	 * @param objIS  inputStream read from server request
	 * @param objOS  outputStream
	 * @param sessionData data about the user and session
	 */
	public static void doSendTestEmailReq(
			ObjectInputStream objIS,
			ObjectOutputStream objOS,
			SessionData sessionData,
			String url) throws ExtException {

		Object emp = null;
		String reply = "";

		try {
			// Read objects from input stream in the order that they were written
			emp = objIS.readObject();
			// The argument order is an ignored object, then the setup, the recipient, the subject,
			// the message and the link template, and the client must write them in exactly this
			// order.
			EmailSetupObject emailObj = (EmailSetupObject)objIS.readObject();
			String toEmail = (String)objIS.readObject();
			String subject = (String)objIS.readObject();
			String msg = (String)objIS.readObject();
			String link = (String)objIS.readObject();
			objIS.close();

			Mail mail = new Mail();

			// sendWithSetup returns an empty string on success; any other text becomes the reply
			// and no test mail is sent.
			reply = mail.sendWithSetup(emailObj, toEmail);

			if(reply.length() == 0) {
				String theLink = emailObj.getEmailURL();

				// With no configured email URL, the link falls back to the request URL plus
				// "/Index.htm", so a url of "X" gives "X/Index.htm".
				if(theLink == null || theLink.length() == 0) {
					theLink = url + "/" + "Index.htm";
				}

				// The one pair maps the <EmailLink> token in the link template to the chosen link.
				String[][] pairs = { {"<EmailLink>", theLink} };

				theLink = Util.replaceTokens(pairs, link, false);
				// The reply from sendTestEmail replaces the empty setup reply.
				reply = mail.sendTestEmail(subject, msg, theLink);
			}
		} catch (Throwable t) {
			throw ExtException.wrap(t,
					messages.getString("Failed_sending_test_email") +
					messages.getString("in_MailServerProcessor_doSendEmailActionReq"));
		}

		try {
			objOS.writeObject("basicSuccess");
			objOS.writeObject(reply);
			objOS.flush();
		} catch (Throwable t) {
			log.error(t.getMessage());
		}

	}


	/**
	 * @param objIS  inputStream read from server request
	 * @param objOS  outputStream
	 * @param sessionData data about the user and session
	 */
	public static void doSendEmailReq(
			ObjectInputStream objIS,
			ObjectOutputStream objOS,
			SessionData sessionData) throws ExtException {

		Object emp = null;
		String reply = "";
		Database db = null;
		try {
			// Read objects from input stream in the order that they were written
			DBReqHeader dbKey = (DBReqHeader) objIS.readObject();
			String from = (String) objIS.readObject();
			String to = (String) objIS.readObject();
			String cc = (String) objIS.readObject();
			String bcc = (String) objIS.readObject();
			String subject = (String) objIS.readObject();
			String bm = (String) objIS.readObject();
			List files = (List) objIS.readObject();
			objIS.close();

			// This connection is opened only for this request and closed by close2 in the finally
			// block, whether or not sending succeeds.
			db = new Database(dbKey.getConnParam(), dbKey.getMetaData(), dbKey.getTimeout());
			// The server sandbox copy supplies the email setup that configures the Mail object
			// below.
			Sandbox sb = DomainConfig.getServerSandboxCopy(db, dbKey, sessionData);

			EmailSetupObject eso = sb.getEmailSetup();
			Mail mail = new Mail();

			// The supplied from address is passed to sendWithSetup together with the sandbox's
			// setup.
			reply = mail.sendWithSetup(eso, from);

			if(reply.length() == 0) {
				// Recipients are split on commas and semicolons, so "a@x;b@y" gives two entries
				// and an empty string gives a zero-length array.
				StringTokenizer st = new StringTokenizer(to, ",;");
				List addr = new ArrayList();

				while(st.hasMoreTokens()) {
					addr.add(st.nextToken());
				}

				// The recipients are copied out before addr is cleared for reuse, so clearing it
				// does not change t.
				String[] t = (String[]) addr.toArray(new String[0]);

				// ccArray stays empty when cc is null or empty, or when it contains only
				// delimiters.
				String[] ccArray = new String[0];

				if (cc != null && cc.length() > 0) {
					st = new StringTokenizer(cc, ",;");
					addr.clear();

					while(st.hasMoreTokens()) {
						addr.add(st.nextToken());
					}

					if (addr.size() > 0) {
						ccArray = (String[]) addr.toArray(new String[0]);
					}
				}

				String fb = "";

				// An empty body is replaced by the subject wrapped in HTML tags.
				if (bm == null || bm.length() == 0) {
					fb = "<HTML>" + subject + "</HTML>";
				} else {
					fb = bm.trim();

					// Only the exact lowercase or uppercase tag counts as already present, so "Hi"
					// becomes "<HTML>Hi</HTML>" and "<html>Hi" becomes "<html>Hi</HTML>".
					if (!fb.startsWith("<html>") &&
							!fb.startsWith("<HTML>"))
					{
						fb = "<HTML>" + fb;
					}

					if (!fb.endsWith("</html>") &&
							!fb.endsWith("</HTML>"))
					{
						fb += "</HTML>";
					}
				}

				// This overload takes bcc as the unsplit string and null in the second body slot,
				// with the wrapped HTML as the body.
				reply = mail.sendEmail(
						from,
						t,
						ccArray,
						bcc,
						subject,
						fb,
						null,
						files);
			}
		} catch (Throwable t) {
			throw ExtException.wrap(t,
					"Failed sending email from MailServerProcessor.doSendEmailReq");
		} finally {
			if (db != null) {
				db.close2();
			}
		}

		try {
			objOS.writeObject("basicSuccess");
			objOS.writeObject(reply);
			objOS.flush();
		} catch (Throwable t) {
			log.error(t.getMessage());
		}

	}

	/**
	 * @param objIS  inputStream read from server request
	 * @param objOS  outputStream
	 * @param sessionData data about the user and session
	 */
	public static void doSendEmailItemReq(
			ObjectInputStream objIS,
			ObjectOutputStream objOS,
			SessionData sessionData) throws ExtException {

		Object emp = null;
		String reply = "";
		Database db = null;

		try {
			// Read objects from input stream in the order that they were written
			DBReqHeader dbKey = (DBReqHeader) objIS.readObject();
			String from = (String) objIS.readObject();
			String to = (String) objIS.readObject();
			// The EmailItem carries the subject, the body, the format flag and the attachments.
			EmailItem e = (EmailItem) objIS.readObject();
			objIS.close();
			Sandbox sb = null;

			db = new Database(dbKey.getConnParam(), dbKey.getMetaData(), dbKey.getTimeout());
			// The setup is loaded straight from the database here, not taken from the sandbox as
			// in doSendEmailReq.
			EmailSetupObject eso = EmailSetupObject.serverLoad(db);
			// The sandbox is still needed, because the HTML branch renders the body against it.
			sb = DomainConfig.getServerSandboxCopy(db, dbKey, sessionData);
			Mail mail = new Mail();

			reply = mail.sendWithSetup(eso, from);

			if(reply.length() == 0) {
				// The item is always sent to exactly one recipient with no cc.
				String[] tos = { to };
				String[] cc = new String[0];
				String to1 = "";
				String to2 = "";
				String subject = e.getSubject();
				List files = new ArrayList();
				List images = new ArrayList();
				// In plain format the raw text goes in the second body slot and its converted form
				// in the first; a conversion failure is logged and leaves the first slot empty,
				// and sending still goes ahead.
				if (e.isPlainFormat()) { // plain text
					to2 = e.getBodyText();
					try {
						to1 = FormatConverter.toPlainText(to2);
					} catch (Exception x) {
						log.error("Failed getting plain text message!");
					}
					files = e.getFileAttachments();
					images = e.getAttachments();
				} else { // html
					to1 = e.getBodyText();
					// The empty files list is handed to toHtml and then passed on to sendEmail as
					// the attachments argument.
					to2 = e.getBody().toHtml(sb, files,
							e.getImageMode());
					images = e.getAttachments();
				}

				reply = mail.sendEmail(
						from,
						tos,
						cc,
						subject,
						to1,
						to2,
						files,
						images);
			}
		} catch (Throwable t) {
			throw ExtException.wrap(t,
					messages.getString("Failed_sending_test_email") +
					messages.getString("in_MailServerProcessor_doSendEmailActionReq"));
		} finally {
			if (db != null) {
				db.close2();
			}
		}

		try {
			objOS.writeObject("basicSuccess");
			objOS.writeObject(reply);
			objOS.flush();
		} catch (Throwable t) {
			log.error(t.getMessage());
		}

	}


	/**
	 * @param objIS  inputStream read from server request
	 * @param objOS  outputStream
	 * @param sessionData data about the user and session
	 */
	public static void doSendHTMLEmailReq(
			ObjectInputStream objIS,
			ObjectOutputStream objOS,
			SessionData sessionData) throws ExtException {

		Object emp = null;
		String reply = "";
		Database db = null;
		try {
			// Read objects from input stream in the order that they were written
			DBReqHeader dbKey = (DBReqHeader) objIS.readObject();
			String fromEmail = (String) objIS.readObject();
			EmailNamedItem emailItem = (EmailNamedItem)objIS.readObject();
			// The payload is either a List holding the provider at index 0 and the project at
			// index 1, or a bare provider.
			Object o2 = objIS.readObject();
			Project proj = null;
			FieldDataProvider provider = null;
			if (o2 instanceof List) {
				// List of [0] FieldDataProvider and [1] optional Project
				List two = (ArrayList) o2;
				provider = (FieldDataProvider) two.get(0);
				proj = (Project) two.get(1);
			} else {
				// With a bare provider, a project is set only when the provider itself is a
				// Project.
				provider = (FieldDataProvider) o2;
				if (provider instanceof Project) {
					proj = (Project) provider;
				}
			}

			// The trailing boolean is read with readBoolean after the objects, and it must be
			// consumed to match the order in which the client wrote it.
			boolean isMsgToPerson = objIS.readBoolean();
			objIS.close();

			Sandbox sb = null;

			db = new Database(dbKey.getConnParam(), dbKey.getMetaData(), dbKey.getTimeout());

			sb = DomainConfig.getServerSandboxCopy(db, dbKey, sessionData);

			if (proj != null) {
				// A received project is reset for server use and bound to this request's sandbox
				// before any fields are resolved from it.
				proj.resetForServer();
				proj.setSandbox(sb);
			}

			// Settings are loaded only when the sandbox copy does not already have them.
			if (sb.getSettings() == null) {
				sb.loadSettings(db);
			}

			// Basic users are loaded through the sandbox's own database handle, and that handle is
			// released at once; a failed load aborts the send with an exception.
			boolean ok = sb.loadBasicUsers(sb.getDatabase(), (String) null);
			sb.releaseDatabase();

			if (!ok) {
				String s =
					messages.getString("LoadBasicUsers_failed");
				throw new ExtException(s);
			}

			// sendHTMLEmail creates and configures its own Mail object, so no Mail is set up in
			// this handler.
			reply = sendHTMLEmail(sb, fromEmail, emailItem, provider);
		} catch (Throwable t) {
			log.debug("Server-side email failed.\n" + t.getLocalizedMessage());
			throw ExtException.wrap(t,
			"Failed sending email from doSendHTMLEmailReq.");
		} finally {
			if (db != null) {
				db.close2();
			}
		}

		try {
			objOS.writeObject("basicSuccess");
			objOS.writeObject(reply);
			objOS.flush();
		} catch (Throwable t) {
			log.error(t.getMessage());
		}

	}


	/**
	 * @param objIS  inputStream read from server request
	 * @param objOS  outputStream
	 * @param sessionData data about the user and session
	 */
	public static void doSendCustomEmailsReq(
			ObjectInputStream objIS,
			ObjectOutputStream objOS,
			SessionData sessionData) throws ExtException {

		String reply = null;

		Database db = null;

		try {
			// Read objects from input stream in the order that they were written
			DBReqHeader dbKey = (DBReqHeader) objIS.readObject();
			// Primitives read with readInt and readLong are interleaved with objects, so the read
			// order must mirror the client's writes exactly.
			int setTypeToSend = objIS.readInt();
			String fromEmail = (String)objIS.readObject();
			Collection coll = (Collection)objIS.readObject();

			LinkedNodeList fdpList = (LinkedNodeList)objIS.readObject();

			long reqID = objIS.readLong();
			long reqFromID = objIS.readLong();
			long[] exceptionObjIDs = (long[])objIS.readObject();

			objIS.close();

			db = new Database(dbKey.getConnParam(), dbKey.getMetaData(), dbKey.getTimeout());

			Sandbox sb = DomainConfig.getServerSandboxCopy(db, dbKey, sessionData);

			if (sb.getSettings() == null) {
				sb.loadSettings(db);
			}

			boolean ok = sb.loadBasicUsers(sb.getDatabase(), (String) null);
			sb.releaseDatabase();

			// Unlike doSendHTMLEmailReq, a failed user load becomes the reply text; nothing is
			// sent, and the status is still "basicSuccess".
			if(!ok) {
				reply =
					messages.getString("LoadBasicUsers_failed");
			}

			// Excluded object IDs are handed to the exception manager before any definition is
			// triggered.
			sb.getExceptionMgr().setExcludedIds(exceptionObjIDs);

			// Every definition is tried against every provider, so two definitions and three
			// providers make six sendTriggered calls.
			if (ok && coll != null && !coll.isEmpty()) {
				Iterator ids = coll.iterator();
				String info = null;
				while(ids.hasNext()) {
					CustomEmail sDef = (CustomEmail)ids.next();

					Iterator items = fdpList.iterator();
					while(items.hasNext()) {
						FieldDataProvider item = (FieldDataProvider) items.next();
						info = sDef.sendTriggered(sb, setTypeToSend, item, fromEmail);
						// Non-null results are joined with no separator, and reply stays null when
						// no call returns anything.
						if (info != null) {
							if (reply != null) {
								reply += info;
							} else {
								reply = info;
							}
						}

					}

				}

			}

		} catch (Throwable t) {
			throw ExtException.wrap(t,
					"Failed sending custom email from doSendCustomEmailsReq.");
		} finally {
			if (db != null) {
				db.close2();
			}
		}

		try {
			objOS.writeObject("basicSuccess");
			objOS.writeObject(reply);
			objOS.flush();
		} catch (Throwable t) {
			log.error(t.getMessage());
		}

	}


	/**
	 * @param objIS  inputStream read from server request
	 * @param objOS  outputStream
	 * @param sessionData data about the user and session
	 */
	public static void doReadTestInboxReq(
			ObjectInputStream objIS,
			ObjectOutputStream objOS,
			SessionData sessionData) throws ExtException {

		Object emp = null;
		String reply = "";
		try {
			// Read objects from input stream in the order that they were written
			emp = objIS.readObject();
			EmailSetupObject emailObj = (EmailSetupObject)objIS.readObject();
			// Admin addresses ending in "gmail.com" are read over IMAP with the auth id and
			// password; all others go through POP3 with only the server and the admin address.
			if (emailObj.getAdmin().endsWith("gmail.com")) {
				reply = Mail.readImapInbox(emailObj.getServer(),
						emailObj.getAdmin(), emailObj.getAuthId(),
						emailObj.getAuthPswd());
			} else {
				reply = Mail.readPop3Inbox(emailObj.getServer(), emailObj.getAdmin());
			}

		} catch (Throwable t) {
			throw ExtException.wrap(t,
					"Failed reading email from test Inbox");
		}

		try {
			objOS.writeObject("basicSuccess");
			objOS.writeObject(reply);
			objOS.flush();
		} catch (Throwable t) {
			log.error(t.getMessage());
		}

	}


	/**
	 * @param objIS  inputStream read from server request
	 * @param objOS  outputStream
	 * @param sessionData data about the user and session
	 */
	public static void doRecreateServletEmailJobsReq(
			ObjectInputStream objIS,
			ObjectOutputStream objOS,
			SessionData sessionData, String url) {

		String errMsg = null;
		Exception result = null;
		String status = "basicSuccess";
		try {
			// The only request argument is the domain ID; url appears only in the not-found
			// message.
			String domainID = (String) objIS.readObject();
			objIS.close();

			DomainConfig config = PSServlet.getConfigData(domainID);
			if (config != null) {
				try {
					// Job creation failures are caught separately, so they set the failure status
					// without reaching the outer handler.
					config.createEmailJobs();
				} catch (Throwable t) {
					status = "basicFailure";
					errMsg =
						"Failed while recreating Servlet Email jobs in MailServerProcessor.doRecreateServletEmailJobsReq().\n" +
						t.getMessage();
				}

			} else {
				status = "basicFailure";
				errMsg =
					"Failed while recreating Servlet Email jobs in MailServerProcessor.doRecreateServletEmailJobsReq()." +
					"  Domain for URL "
					+ url + " was not found.";
			}
		} catch (Throwable t) {
			status = "basicFailure";
			errMsg =
				"Failed while recreating Servlet Email jobs in MailServerProcessor.doRecreateServletEmailJobsReq().\n" +
				t.getMessage();
		}

		// On failure the token "basicFailure" is followed by a ServletError wrapping errMsg; on
		// success errMsg is still null, so null is written as the reply.
		try {
			objOS.writeObject(status);
			// status only ever holds one of the two literals assigned above, and the reference
			// comparison matches the literal "basicFailure".
			if (status == "basicFailure") {
				result = new ExtException(errMsg);
				ServletError err = new ServletError((ExtException)result);
				objOS.writeObject(err);
			} else {
				objOS.writeObject(errMsg);
			}
			objOS.flush();
		} catch (Throwable t) {

			log.error(t.getMessage());
		}

	}



	/**
	 * @param dbReqHeader  header describing the database to connect to
	 * @param sessionData data about the user and session
	 * @return Any errors as a String
	 */
	public static String doClientBatchEmailInitiator(
			DBReqHeader dbReqHeader,
			SessionData sessionData
	) throws ExtException {

		log.debug("In MailServerProcessor.doClientBatchEmailInitiator()");

		String retString = "";

		Database db = null;

		try {
			// This connection belongs to this call only and is closed in finally on every exit,
			// including the early return below.
			db = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader.getTimeout());

			Sandbox sb = DomainConfig.getServerSandboxCopy(db, dbReqHeader, sessionData);
			// Batch-email users are loaded rather than basic users, because the summary passes
			// cast every user to BasicBatchEmailUser.
			boolean ok = sb.loadBatchEmailUsers(sb.getDatabase(), (String) null);
			// A failed load is returned as text rather than thrown, so the caller sees it as the
			// reply.
			if(!ok) {
				String s = messages.getString("LoadBasicUsers_failed");
				return s;
			}

			// This is shared code between doClient... and doBatch...
			retString = processCustomBatchEmail(sb);
		} catch (Throwable t) {
			// Any failure, including one from a batch pass, is rethrown wrapped.
			throw ExtException.wrap(t, "Failed during doClientBatchEmailInitiator");
		} finally {
			if (db != null) {
				db.close2();
			}
		}

		return retString;
	}


	/**
	 * @param url  The desired ProjectLibrarian URL
	 * @param sessionData data about the user and session
	 * @return Any errors as a String
	 */
	public static String doBatchEmailInitiator(
			String url, SessionData sessionData
	) throws ExtException {

		log.debug("In MailServerProcessor.doBatchEmailInitiator()");

		String retString = "";

		Database db = null;

		try {
			// The domain configuration is looked up by URL; an unknown URL returns the message
			// with the URL appended, and no database is opened.
			DomainConfig config = PSServlet.getConfigData(url);

			if (config == null) {
				return messages.getString("PSServlet_getConfigData_failed") + url;
			}

			// The connection parameters come from the domain's stored DBReqHeader, not from the
			// request.
			db = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());

			Sandbox sb = DomainConfig.getServerSandboxCopy(db, config.getDBReqHeader(), sessionData);
			boolean ok = sb.loadBatchEmailUsers(sb.getDatabase(), (String) null);
			if(!ok) {
				String s = 	messages.getString("LoadBasicUsers_failed");
				return s;
			}
			retString = processCustomBatchEmail(sb);
		} catch (Throwable t) {
			throw ExtException.wrap(t, "Database connection failed during doBatchEmailInitiator");
		} finally {
			if (db != null) {
				db.close2();
			}
		}

		return retString;
	}


	/**
	 * @param sb  already authenticated Sandbox
	 * @return Any errors as a String
	 */
	public static String processCustomBatchEmail(Sandbox sb) throws ExtException {

		log.debug("In MailServerProcessor.processCustomBatchEmail()");

		String retString = "";

		EmailSetupObject eSetup = sb.getEmailSetup();
		// With email disabled, the message is returned and no pass runs.
		if(!eSetup.isEmailEnabled()) {
			String s = messages.getString("Batch_not_run");
			log.debug(s);
			return s;
		}

		// Set the from address
		Mail mailObj = new Mail();
		// The one-argument sendWithSetup configures the shared Mail object once; every pass reuses
		// it and none reconfigures it.
		String status = mailObj.sendWithSetup(eSetup);
		if(status.length() > 0) {
			return status;
		}

		// This empty list is replaced by the first lookup below.
		List sendSets = new ArrayList();

		// get Project sets and send reminders
		sendSets = eSetup.getEnabledBatchTypeList(1);
		if(sendSets != null && sendSets.size() > 0) {
			status = processProjectBatchEmail(sb, mailObj, sendSets);
			// Statuses are appended with no separator, so "errA" from one pass and "errB" from a
			// later one give "errAerrB"; a thrown pass aborts the passes that follow.
			retString += status;
		}

		// get Resource sets and send reminders
		sendSets = eSetup.getEnabledBatchTypeList(6);
		if(sendSets != null && sendSets.size() > 0) {
			status = processResourceBatchEmail(sb, mailObj, sendSets);
			retString += status;
		}

		// get AsgnSummary sets and send reminders to people
		sendSets = eSetup.getEnabledBatchTypeList(26);
		if(sendSets != null && sendSets.size() > 0) {
			status = processAsgnSumBatchEmail(sb, mailObj, sendSets);
			retString += status;
		}

		// get IssueSummary sets and send reminders to people
		sendSets = eSetup.getEnabledBatchTypeList(27);
		if(sendSets != null && sendSets.size() > 0) {
			status = processIssueSumBatchEmail(sb, mailObj, sendSets);
			retString += status;
		}


		return retString;

	}

	public static String processResourceBatchEmail(
			Sandbox sb, Mail mailObj, List sendSets) throws ExtException {

		log.debug("In MailServerProcessor.processResourceBatchEmail()");

		LaborResource resource = null;
		String status = null;
		String retString = "";

		sb.getDatabase();

		EmailSetupObject eSetup = sb.getEmailSetup();
		// The admin address is the from address for every mail in this pass.
		String eLink =  eSetup.getAdmin();

		try {
			// now get resource sets and send reminders: the server sandbox reads its resources first
			sb.loadResources();
			// The iterator is cursor-style: first positions it, current reads, and next advances
			// at the end of the body, so skipping the next call would repeat the same resource
			// forever.
			ExtIterator i = sb.getResources().iterate();
			i.first();
			while (i.hasNext()) {

				resource = (LaborResource) i.current();

				for(int j = 0; j < sendSets.size(); j++ ) {
					CustomEmail sDef = (CustomEmail) sendSets.get(j);
					EmailItem setName = sDef.getEmailItem();
					// Each matching definition sends one email for the resource; non-null statuses
					// are appended.
					if(sDef.matchesFilters(sb, resource)) {
						status = sendHtmlEmailWithMail(sb, eLink, setName, resource, mailObj);
						if(status != null)
							retString += status;
					}
				}

				i.next();
			}

		} catch (Throwable t) {
			// The failure is logged with its message and then rethrown wrapped, which ends the
			// remaining passes.
			log.error(messages.getString("Failed_during_ResourceBatchEmail") + t.getMessage());
			throw ExtException.wrap(t, messages.getString("Failed_during_ResourceBatchEmail"));
		}

		return retString;

	}

	public static String processProjectBatchEmail(
			Sandbox sb, Mail mailObj, List sendSets) throws ExtException {

		log.debug("In MailServerProcessor.processProjectBatchEmail()");

		String status = null;
		String retString = "";

		Database db = sb.getDatabase();

		EmailSetupObject eSetup = sb.getEmailSetup();
		String eLink =  eSetup.getAdmin();

		Project project = null;
		Project.ServerProjLoader spl = null;
		ValidateRequirements valReqs = new ValidateRequirements();

		try {
			// The selection is version column = 0, active column = '1' and internal id != -99,
			// with each column qualified through the database metadata.
			String wClause =
				"WHERE " +  ProjectTableDef.versionCol.getFullName(db.getMetaData());
			wClause += " = 0";

			wClause += " AND " + ProjectTableDef.activeCol.getFullName(db.getMetaData());
			wClause += " = '1'";
			wClause += " AND " + ProjectTableDef.internalIdCol.getFullName(db.getMetaData());
			wClause += " != " + -99L;

			boolean collectInfo = true;
			LinkedNodeList noCheckoutProjectsList =
				new LinkedNodeList();

			// Lightweight project rows are collected first and the result set is closed before any
			// full project is loaded on the same Database.
			ResultSet rs =
				new GenerateProjectDataJob.SimpleProject(sb).select(db, wClause, null);
			while (rs.next()) {
				GenerateProjectDataJob.SimpleProject simplePObj =
					new GenerateProjectDataJob.SimpleProject(sb);
				simplePObj.loadFromResultSet(rs, db.getMetaData(), null);
				noCheckoutProjectsList.add(simplePObj);
			}
			PersistentObject.close(rs);

			for (Iterator iter = noCheckoutProjectsList.iterator();
			iter.hasNext();) {
				GenerateProjectDataJob.SimpleProject sp =
					(GenerateProjectDataJob.SimpleProject)iter.next();

				List prjs = null;
				project = null;

				// Each full project is then reloaded by its internal id and version.
				String where = Project.buildWhereClause(db.getMetaData(), sp.internalId, sp.version, collectInfo);

				spl = new Project.ServerProjLoader(db, where);
				prjs = Project.load(spl, true, collectInfo);

				// Should be exactly one project returned from selection.
				Verify.check(prjs != null && prjs.size() == 1,
						"Should be exactly one project returned from selection. " +
						((prjs == null) ?
								"Returned is null" :
							"Returned = " + Integer.toString(prjs.size())) +
							". PID = " + Long.toString(sp.internalId) +
							" Ver = " + Integer.toString(sp.version));

				if (prjs != null && prjs.size() != 0) {
					project = (Project)prjs.get(0);
				}

				if(project != null) {

					// Update all project fields before setting string values for reminders
					project.collectRequirements(sb, valReqs);
					// Requirements from every project accumulate in the one ValidateRequirements
					// instance declared above, and each call processes them against the database
					// before the project is recalculated.
					sb.processRequirements(db, valReqs, true);
					project.setSandbox(sb);
					project.recalculate();
					project.updateRollups();

					// now try each send set to see if we are ready for a reminder
					for(int k = 0; k < sendSets.size(); k++ ) {
						CustomEmail sDef = (CustomEmail) sendSets.get(k);
						EmailItem setName = sDef.getEmailItem();
						// Filters are tested after recalculation and rollups, so they see the
						// updated field values.
						if(sDef.matchesFilters(sb, project)) {
							status = sendHtmlEmailWithMail(sb, eLink, setName, project, mailObj);
							if(status != null)
								retString += status;
						}
					}

				}
			}

		} catch (Throwable t) {
			log.error(messages.getString("Failed_during_ProjectBatchEmail") + t.getMessage());
			throw ExtException.wrap(t, messages.getString("Failed_during_ProjectBatchEmail"));
		}

		return retString;

	}



	public static String processAsgnSumBatchEmail(
			Sandbox sb, Mail mailObj, List sendSets) throws ExtException {

		log.debug("In MailServerProcessor.processAsgnSumBatchEmail()");

		String status = null;
		String retString = "";

		sb.getDatabase();

		EmailSetupObject eSetup = sb.getEmailSetup();
		String eLink =  eSetup.getAdmin();

		try {

			new Header();

			// now get people sets and send reminders
			BatchAsgnSumPerson person = new BatchAsgnSumPerson(sb);
			EmailProvider procObj = new EmailProvider(sb, eSetup, person);

			for (Iterator iter = sb.getUsers().iterate();iter.hasNext();) {

				BasicBatchEmailUser basicUser = (BasicBatchEmailUser)iter.next();
				// Users with email disabled are skipped before their assignments are loaded.
				if (!basicUser.isEmailEnabled()) {
					continue;
				}

				person.setEmailUser(basicUser);
				person.loadAssignments(sb, basicUser);

				for(int j = 0; j < sendSets.size(); j++ ) {
					CustomEmail sDef = (CustomEmail) sendSets.get(j);
					// Only items of type 26 for which the person reports something to send produce
					// an email.
					if(sDef.getEmailItem().getType() == 26 && person.shouldSendFor(sDef.getEmailItem())) {
						status = sendEmailForProvider(procObj, mailObj, sDef.getEmailItem(), eLink);
						if(status != null) {
							if (retString != null)
								retString += status;
							else
								retString = status;
						}
					}
				}

			}

		} catch (Throwable t) {
			log.error(messages.getString("Failed_during_AsgnSumBatchEmail") + t.getMessage());
			throw ExtException.wrap(t, messages.getString("Failed_during_AsgnSumBatchEmail"));
		}

		return retString;

	}


	public static String processIssueSumBatchEmail(
			Sandbox sb, Mail mailObj, List sendSets) throws ExtException {

		log.debug("In MailServerProcessor.processIssueSumBatchEmail()");

		String status = null;
		String retString = "";

		sb.getDatabase();

		EmailSetupObject eSetup = sb.getEmailSetup();
		String eLink =  eSetup.getAdmin();

		try {

			new Header();

			// now get people sets and send reminders
			BatchIssueSumPerson person = new BatchIssueSumPerson(sb);
			EmailProvider procObj =
				new EmailProvider(sb, eSetup, person);

			for (Iterator iter = sb.getUsers().iterate(); iter.hasNext();) {

				// Unlike the assignment pass, there is no email-enabled check here; the issues of
				// every user are loaded.
				BasicBatchEmailUser basicUser = (BasicBatchEmailUser)iter.next();
				person.setUser(basicUser);
				person.loadIssues(sb, basicUser);

				for(int j = 0; j < sendSets.size(); j++ ) {
					CustomEmail sDef = (CustomEmail) sendSets.get(j);
					// Only items of type 27 that the person matches are sent.
					if(sDef.getEmailItem().getType() == 27 && person.matchesItem(sDef.getEmailItem())) {
						status = sendEmailForProvider(procObj, mailObj, sDef.getEmailItem(), eLink);
						if(status != null)
							retString += status;
					}
				}

			}

		} catch (Throwable t) {
			log.error(messages.getString("Failed_during_IssueSumBatchEmail") + t.getMessage());
			throw ExtException.wrap(t, messages.getString("Failed_during_IssueSumBatchEmail"));
		}

		return retString;

	}



	/**
	 * Holds a case-insensitive %TOKEN% substitution; it does not depend on the enclosing class.
	 */
	public static class TokenReplacer {

		/**
		 * Replaces each %TOKEN% in SOURCE whose upper-cased name is found in
		 * TOKENS with its value; unknown tokens are left as they are.
		 */
		static public String replaceTokens(
				String SOURCE,
				String[][] TOKENS
		) {
			int t1 = -1;
			int t2 = -1;
			int start = 0;
			String tokenID = "";
			String replaceStr = "";
			String newMsg = "";

			// Example: "Hi %name%, 50%" with {{"NAME","Bo"}} gives "Hi Bo" and start 9; the last %
			// has no partner, so ", 50%" is copied, and the result is "Hi Bo, 50%".
			t1 = SOURCE.indexOf("%");
			while(t1 > -1) {
				boolean replaceTokenFound = false;
				t2 = SOURCE.indexOf("%", t1 + 1);
				if(t2 > -1) {
					// Token names are trimmed and upper-cased before comparison, so the keys in
					// TOKENS must be upper case to match.
					tokenID = SOURCE.substring(t1+1, t2).trim().toUpperCase();
					replaceStr = "";
					for(int i=0; i < TOKENS.length; i++) {
						if(TOKENS[i][0].equals(tokenID)) {
							replaceTokenFound = true;
							replaceStr = TOKENS[i][1];
							break;
						}
					}
				}

				if(replaceTokenFound) {
					newMsg = newMsg + SOURCE.substring(start, t1) + replaceStr;
					start = t2 + 1;
				} else {
					// On a miss only the opening % is copied, and the scan resumes just after it,
					// so "%x%NAME%" with NAME=Bo gives "%xBo".
					newMsg = newMsg + SOURCE.substring(start, t1 + 1);
					start = t1 + 1;
				}

				t1 = SOURCE.indexOf("%", start);

			}

			newMsg = newMsg + SOURCE.substring(start);

			return newMsg;
		}

	}

	public static String sendEmailForProvider(
			EmailProvider provider,
			Mail mailObj,
			EmailItem e,
			String eLink) throws ExtException {

		String retString = null;

		try {

			// The parse list is built before field resolution and is also used below to decide
			// whether object IDs need computing.
			LinkedNodeList toolHeaders = Header.getParseList(
					provider.getSandbox(), provider.getDataProvider());

			e.resolveAllFields(
					provider.getSandbox(), provider.getDataProvider(),
					true, true);

			provider.setPlainText(e.isPlainFormat());

			// Names with read access become the To recipients and names with write access the Cc
			// recipients.
			String[] to = e.getReadAclNames(provider.getSandbox());
			String[] cc = e.getWriteAclNames(provider.getSandbox());

			// Nothing is sent without a from address or without at least one recipient; for
			// example, an empty eLink returns the message even when recipients exist.
			if (!(eLink.length() > 0 && (to.length > 0 || cc.length > 0))) {

				String addrs = "";
				for (int i = 0; i < to.length; ++i) {
					if (i != 0) {
						addrs += ";";
					}
					addrs += to[i];
				}

				retString =
					MailServerProcessor.messages.getString("No_from_or_to_addresses");

				log.error(retString);

				return retString;
			}

			String subject = e.getSubject();

			// The subject is the string in which the item's subject keys are substituted from the
			// provider.
			String header = Header.substituteStrings(
					provider.getSandbox(),
					subject,
					e.getSubjectKeys(),
					provider);

			// Get the objectIDs to export for expanding children rows where
			// applicable
			if (e.getObjectIds() == null || e.getObjectIds().size() == 0 ||
					toolHeaders == null)
			{
				TreeSet oids = new TreeSet();
				Header.parseDocument(
						provider.getSandbox(),
						e.getBody(),
						oids,
						true, // Expand
						toolHeaders);
				e.setObjectIds(oids);
			}

			ExtForumPostDocument epd =
				Header.substituteDocument(
						provider.getSandbox(),
						e.getBody(),
						e.getObjectIds(),
						provider);

			if (e.isPlainFormat()) { // plain text

				String to1 = "";
				// The plain-format branch puts the converted text first and the substituted
				// document text second, and a conversion failure leaves the first body empty.
				String to2 = epd.toString();
				try {
					to1 = FormatConverter.toPlainText(to2);
				} catch (Exception x) {
					log.error("Failed getting plain text message!");
				}

				List files = new ArrayList();
				// The initial empty list is replaced by the item's file attachments.
				files = e.getFileAttachments();
				List images = e.getAttachments();

				// Perform Header/Meta Data Substitution
				if (e.isHeaderSubstitution()) {
					for(int i = 0; i < images.size(); ++i) {
						Attachment a = (Attachment) images.get(i);
						if(a instanceof UserDefinedAttachment) {
							UserDefinedAttachment uda = (UserDefinedAttachment) a;
							String val = uda.getContent();
							uda.setValue(Header.substituteStrings(
									provider.getSandbox(),
									val,
									uda.headerKeys,
									provider));
						}
					}
				}

				retString =
					mailObj.sendEmail(
							eLink,	// from
							to,     // to address
							cc,     // cc address
							header,
							to1,	// plain body text
							to2,	// html body text
							files,  // attachments
							images  // images
					);

			} else { // html

				String to1 = epd.toString();

				// Strip issue icon markers from issue summaries
				if(provider.getDataProvider() instanceof BatchIssueSumPerson) {
					// The regex dot matches any character, so "a.ICON12b" becomes "ab"; this
					// applies only to the plain body of the HTML branch.
					to1 = to1.replaceAll(".ICON[0-9][0-9]", "");
				}

				List fileIDs = new ArrayList();
				// The fileIDs list passed to toHtml is the same list later handed to sendEmail as
				// attachments.
				String to2 = epd.toHtml(provider.getSandbox(), fileIDs, e.getImageMode());

				List images = e.getAttachments();

				// Perform Header/Meta Data Substitution
				if (e.isHeaderSubstitution()) {
					for(int i = 0; i < images.size(); ++i) {
						Attachment a = (Attachment) images.get(i);
						if(a instanceof UserDefinedAttachment) {
							UserDefinedAttachment uda = (UserDefinedAttachment) a;
							String val = uda.getContent();
							uda.setValue(Header.substituteStrings(
									provider.getSandbox(),
									val,
									uda.headerKeys,
									provider));
						}
					}
				}

				retString =
					mailObj.sendEmail(
							eLink,	// from
							to,     // to address
							cc,     // cc address
							header,
							to1,	// plain body text
							to2,	// html body text
							fileIDs, // attachments
							images   // images
					);

			}

		} catch(Throwable t) {
			throw ExtException.wrap(t, MailServerProcessor.messages.getString("Failed_while_preparing_to_sendHTML"));
		}

		return retString;

	}


	/**
	 *  Sends an HTML-formatted email as described by the email item,
	 *  using a newly initialized Mail object.
	 */
	public static String sendHTMLEmail(Sandbox sb,
			String fromEmailAddr,
			EmailItem emailItem,
			FieldDataProvider provider) {
		// Passing a null Mail makes the callee create one and configure it with the from address.
		return sendHtmlEmailWithMail(sb, fromEmailAddr,
				emailItem, provider, null);
	}

	/**
	 *  Sends an HTML-formatted email as described by the email item.
	 *  If no Mail object is given, one is created and initialized with
	 *  the from address. Returns an empty string or an error message.
	 */

	public static String sendHtmlEmailWithMail(
			Sandbox sb,
			String fromAddr,
			EmailItem item,
			FieldDataProvider provider,
			Mail mailObj) {

		String status = "";
		Iterator resIT = null;

		try {

			EmailSetupObject eSetup = sb.getEmailSetup();

			// Without a from address use the current user's address, then the admin's
			String currUserEmail = fromAddr;
			// The from address falls back first to the current session user's pickAvailableEmail
			// result and then to the admin address.
			if(currUserEmail == null || (currUserEmail != null && currUserEmail.length() < 1)) {
				SessionData sd = sb.getSessionData();
				BasicUser currentUser = null;
				if (sd !=  null) {
					currentUser = sb.getUsers().findById(sd.getInternalPersonID());
				}

				if(currentUser != null && currentUser.getPerson() != null)
					currUserEmail = currentUser.getPerson().getEmailOptions().pickAvailableEmail(eSetup.overrideUserOptions());
				if(currUserEmail == null || currUserEmail.length() <= 0)
					currUserEmail = eSetup.getAdmin();
			}

			// Init server objects and connect to Mail Engine
			if (mailObj == null) {
				mailObj = new Mail();
				status = mailObj.sendWithSetup(eSetup, currUserEmail);
			}

			if(status.length() == 0) {

				// Before sending, each provider type is prepared differently; issues and forum
				// files only need the organizations loaded.
				if (!(provider instanceof IssueObject) &&
						!(provider instanceof ForumFile)) {

					if (provider instanceof PortfolioFolder) {
						// Portfolios are loaded through the sandbox's database handle, which is
						// released before resource links are updated.
						sb.loadPortfolios(sb.getDatabase());
						sb.releaseDatabase();
						// may need to update resource links for assigned people
						((PortfolioFolder) provider).updateResourceLinks(sb);
					} else if (provider instanceof ApprovalPerson) {
						((ApprovalPerson) provider).loadTimesheet(sb, Util.getCurrentDate());
					} else if (provider instanceof LaborResource) {
						((LaborResource) provider).updateResourceLinks(sb);
						((LaborResource) provider).updateFolderLinks();
					} else if (provider instanceof AsgnSummaryPerson) {
						// may need to update resource links for assigned people (project)
						AsgnSummaryPerson asp = (AsgnSummaryPerson) provider;
						// resIT is set only for an AsgnSummaryPerson with a project whose slots
						// accepted the sandbox.
						if (asp.getProject() != null) {
							if (asp.applySandboxToSlots(sb)) {
								resIT = asp.iterateResources();
							}
						}
					}
				} else {
					// an issue or document resolves its organization in the sandbox's organization tree (EmailProvider)
					HCProcessor.loadOrganizations(sb.getDatabase(), sb);
				}

				AsgnSummaryPerson procPerson = null;
				new Header();
				Header.getParseList(sb, provider);

				EmailProvider procObj = new EmailProvider(sb, eSetup, provider);

				// Without resIT the loop runs once; with three resources it runs three times, once
				// per resource; with an empty iterator it does not run at all.
				boolean processedEnd = false;
				if(resIT != null && !resIT.hasNext())
					processedEnd = true;
				while(!processedEnd) {

					if(resIT != null && resIT.hasNext() && provider instanceof AsgnSummaryPerson) {
						LaborResource res = (LaborResource)resIT.next();
						procPerson = (AsgnSummaryPerson) provider;
						procPerson.setResource(res);
					}

					// Assignment summaries are sent only when the person has matching items
					if (item.getType() != 25 ||
							(item.getType() == 25 &&
									((AsgnSummaryPerson) provider).hasEmailAssignments(item)))
					{
						// status is overwritten on each send, so only the last resource's result
						// is returned.
						status = sendEmailForProvider(procObj, mailObj, item, currUserEmail);
					}

					if(resIT == null || !resIT.hasNext())
						processedEnd = true;
				}

			}

		}
		catch (Throwable x) {
			// Every failure becomes the returned status text and is logged with its trace; this
			// method never throws to its caller.
			status = "Failed sending HTML email from sendHTMLEmail.\nCheck Server log for more details.\n\n" + x.getMessage();
			log.error(status + "\n" + ExtException.getTrace(x));
			x.printStackTrace();
		}

		return status;

	}


}

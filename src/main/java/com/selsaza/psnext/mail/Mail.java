package com.selsaza.psnext.mail;

import com.selsaza.psnext.setup.EmailPanel;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.MimetypesFileTypeMap;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class Mail {

	private static Log logger = Log.getLoggerFor(Mail.class);
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("mail.Mail");
	private String defaultAdmin = bundle.getString("PSNext_Default_Administrator");
	private String host = "";
	private String from = "";
	private String port = "";
	private Session session;
	private String allow8bitMime = "";
	private String charset = "";
	private MimetypesFileTypeMap mimeTypes = null;
	private boolean authEnabled = false;

	public void initMimeTypes() {

		// The type map is built once per Mail instance and reused by later sends.
		if (mimeTypes == null) {
			mimeTypes = new MimetypesFileTypeMap();
			mimeTypes.addMimeTypes("application/java-archive jar war ear");
			mimeTypes.addMimeTypes("application/msword doc rtf");
			mimeTypes.addMimeTypes("application/pdf pdf");
			mimeTypes.addMimeTypes("application/vnd.ms-excel xls");
			mimeTypes.addMimeTypes("application/vnd.ms-powerpoint ppt");
			mimeTypes.addMimeTypes("application/x-zip-compressed zip");
			mimeTypes.addMimeTypes("application/vnd.oasis.opendocument.text odt");
			mimeTypes.addMimeTypes("application/vnd.oasis.opendocument.spreadsheet ods");
			mimeTypes.addMimeTypes("application/vnd.oasis.opendocument.presentation odp");
			mimeTypes.addMimeTypes("application/xml xml");
			mimeTypes.addMimeTypes("image/gif gif");
			mimeTypes.addMimeTypes("image/bmp bmp");
			mimeTypes.addMimeTypes("image/jpeg jpg jpeg");
			mimeTypes.addMimeTypes("image/png png");
			mimeTypes.addMimeTypes("text/html htm html");
			mimeTypes.addMimeTypes("text/plain txt");
			mimeTypes.addMimeTypes("text/calendar ics");
		}
	}

	/**
	 *
	 * @param name
	 *            Session name used
	 * @return Session if Session is found
	 */
	public static Session lookupSession(String name) {
		Session session = null;
		try {
			logger.info("lookup: " + name);
			Context ic = new InitialContext();
			try {
				session = (Session) ic.lookup(name);
			} catch (Throwable t1) {
				logger.info("***Binding error Lookup: " + name + ".  Throwable exception.");
			}

			try {
				// The second attempt adds a leading slash, and only when the name has no slash in
				// it. Its failures are logged and swallowed so that the java:comp/env attempt can
				// still run.
				if (session == null && name.indexOf("/") < 0) {
					session = (Session) ic.lookup("/" + name);
				}
			} catch (Throwable t2) {
				logger.info("***Binding error Lookup: /" + name + ".  Throwable exception.");
			}
			if (session == null) {
				logger.info("***Session null try java:comp/env Lookup: " + name + ".  Throwable exception.");
				ic = new InitialContext();
				// Exceptions from this last attempt are not caught locally. They reach the outer
				// handlers, which log them, so the method returns null.
				Context ic2 = (Context) ic.lookup("java:comp/env");
				logger.info("***Got java:comp/env context.");
				session = (Session) ic2.lookup(name);
			}
		} catch (NameNotFoundException e) {
			logger.info("***Lookup: " + name + ".  Not found exception");
		} catch (NamingException e) {
			logger.info("***Lookup: " + name + ".  Naming exception.");
		} catch (Throwable e2) {
			logger.info("***Lookup: " + name + ".  Throwable exception.");
		}
		return session;
	}

	/**
	 *
	 * @param name
	 *            Session name used
	 * @return the mail properties of the session, with a status if the lookup failed: the
	 *         host is in subject, the port in fromAddress, the from address in toAddress, the
	 *         allow8bitmime flag in replyTo, the status key in bccAddress and the exception text
	 *         in ccAddress (as the setup's EmailPanel reads them)
	 */
	public static EmailProperties lookupEmailProperties(String name) {
		Session session = null;
		EmailProperties props = null;
		try {
			props = new EmailProperties();
			logger.info("lookup: " + name);
			Context ic = new InitialContext();
			try {
				session = (Session) ic.lookup(name);
			} catch (Throwable t1) {
				logger.info("***Binding error Lookup: " + name + ".  Throwable exception.");
			}

			try {
				if (session == null && name.indexOf("/") < 0) {
					session = (Session) ic.lookup("/" + name);
				}
			} catch (Throwable t2) {
				logger.info("***Binding error Lookup: /" + name + ".  Throwable exception.");
			}
			if (session == null) {
				logger.info("***Session null try java:comp/env Lookup: " + name + ".  Throwable exception.");
				ic = new InitialContext();
				Context ic2 = (Context) ic.lookup("java:comp/env");
				logger.info("***Got java:comp/env context.");
				session = (Session) ic2.lookup(name);
			}
			logger.info("Got session");
			// mail.host is preferred here and mail.smtp.host is the fallback. sendWithSetup checks
			// them in the opposite order.
			props.subject = session.getProperty("mail.host");
			if ((props.subject == null)  || (props.subject.length() < 1)) {
				props.subject = session.getProperty("mail.smtp.host");
			}
			logger.info("***Get Host: " + props.subject);
			props.fromAddress = session.getProperty("mail.smtp.port");
			logger.info("***Get Port: " + props.fromAddress);
			props.toAddress = session.getProperty("mail.from");
			logger.info("***Get From: " + props.toAddress);
			props.replyTo = session.getProperty("mail.smtp.allow8bitmime");
			logger.info("***Get allow8bit: " + props.replyTo);

			// The status is set only when host, port and from are all empty. If any one of them is
			// present, the lookup counts as usable.
			if (((props.subject == null) || (props.subject.length() < 1)) &&
					((props.fromAddress == null) || (props.fromAddress.length() < 1)) &&
					((props.toAddress == null) || (props.toAddress.length() < 1))) {
				// Successful lookup but no values returned  Suggest
				//  server values are assigned.
				props.bccAddress = "Session_Found_But_No_Values_Returned";
			}
		} catch (NameNotFoundException e) {
			logger.info("***Lookup: " + name + ".  Not found exception");
			props.bccAddress = "NameNotFoundException";
		} catch (NamingException e) {
			logger.info("***Lookup: " + name + ".  Naming exception.");
			props.bccAddress = "NamingException";
		} catch (Throwable e2) {
			logger.info("***Lookup: " + name + ".  Throwable exception.");
			props.bccAddress = "ExceptionOccurred";
			if (e2.getMessage() != null) {
				// The exception text is appended to whatever message the properties object already
				// holds.
				props.ccAddress += e2.getMessage();
			}
		}
		return props;
	}

	public String sendWithSetup(EmailSetupObject esu) {
		return sendWithSetup(esu, null);
	}

	public String sendWithSetup(EmailSetupObject esu, String overrideFrom) {
		boolean propsChanged = false;
		String errMsg = "";

		// uses javax.mail and javax.activation
		initMimeTypes();

		// A system-default charset leaves this field unchanged, so this object keeps any charset
		// set by an earlier call.
		if ((esu.getCharset() != null) && (!EmailPanel.isSystemDefault(esu.getCharset()))) {
			charset = esu.getCharset();
		}

		// With server values, each setting comes from the JNDI session first and from the setup
		// object only when the session value is empty. An override from address wins over both.
		// This branch always returns an empty string.
		if(esu.useServerValues()){
			
			session = lookupSession(esu.getJNDILookupName());
			if (session != null) {
				host = session.getProperty("mail.smtp.host");
				if ((host == null) || (host.length() < 1)) {
					host = session.getProperty("mail.host");
				}
				port = session.getProperty("mail.smtp.port");
				from = session.getProperty("mail.from");
				allow8bitMime = session.getProperty("mail.smtp.allow8bitmime");
				Properties sessionProps = new Properties();
				if ((host == null) || (host.length() < 1)) {
					host = esu.getServer();
					sessionProps.put("mail.smtp.host", host);
					propsChanged = true;
				}
				if ((overrideFrom != null) && (overrideFrom.length() > 0)) {
					from = overrideFrom;
					sessionProps.put("mail.from", from);
					propsChanged = true;
				} else if ((from == null) || (from.length() < 1)) {
					from = esu.getAdmin();
					sessionProps.put("mail.from", from);
					propsChanged = true;
				}
				if (((port == null) || (port.length() < 1)) && (esu.getPort().length() > 0)) {
					port = esu.getPort();
					sessionProps.put("mail.smtp.port", port);
					propsChanged = true;
				}
				if ((allow8bitMime == null) || (allow8bitMime.length() < 1)) {
					sessionProps.put("mail.smtp.allow8bitmime", "true");
					propsChanged = true;
				}
				if (propsChanged) {
					Properties merged = new Properties(session.getProperties());
					merged.putAll(sessionProps);
					session = Session.getInstance(merged, null);
				}
			}
		} else {
			// Without server values, the override from address is used if it is non-empty, else
			// the administrator address. initSession rejects a blank result.
			String fromVal = overrideFrom;
			if ((fromVal == null) || (fromVal.length() < 1)) {
				fromVal = esu.getAdmin();
			}
			errMsg = initSession(esu.getServer(), esu.getPort(), fromVal, esu.getAuthId(), esu.getAuthPswd(), esu.getEncryption());
		}
		return errMsg;
	}

	/**
	 * Returns an empty string on success, or localized error text. The host, port and from fields
	 * are updated only once both checks pass.
	 */
	public String initSession(String server, String sendPort, String fromAddress, String authName, String authPwd, int encryption) {
		String errorText = "";
		if (server.length() == 0) {
			errorText += bundle.getString("Mail_was_not_sent_due_to_an");
			errorText += bundle.getString("Valid_Host_name_is_required");
			errorText += bundle.getString("Check_setup");
			return errorText;
		}
		if ((fromAddress == null) || (fromAddress.length() == 0)) {
			return bundle.getString("Blank_from_address_in_init");
		}
		try {
			// These are the JVM-wide system properties, so every value written below is visible to
			// any other mail session built from them in this process. That is why the STARTTLS and
			// socket-factory keys are always set or removed, rather than left as an earlier call
			// configured them.
			Properties props = System.getProperties();

			this.host = server;
			this.port = sendPort;
			this.from = fromAddress;

			// 2: STARTTLS
			if (encryption == 2) {
				props.put("mail.smtp.starttls.enable", "true");
			} else {
				props.put("mail.smtp.starttls.enable", "false");
			}
			// 1: SSL socket
			if (encryption == 1) {
				// For implicit SSL the socket factory port is the send port itself, so an empty
				// sendPort is put here as an empty value.
				props.put("mail.smtp.socketFactory.port", sendPort);
				props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
				props.put("mail.smtp.socketFactory.fallback", "false");
			} else {
				props.remove("mail.smtp.socketFactory.port");
				props.remove("mail.smtp.socketFactory.class");
				props.remove("mail.smtp.socketFactory.fallback");
			}

			props.put("mail.smtp.host", server);
			props.put("mail.from", fromAddress);

			// An empty port leaves mail.smtp.port as it was, so the transport uses its default or
			// a value set earlier in the system properties.
			if (sendPort.length() > 0) {
				props.put("mail.smtp.port", sendPort);
			}

			props.put("mail.smtp.allow8bitmime", "true");
			// Both timeouts are in milliseconds: 30000 means 30 seconds for the connect and for
			// each socket read.
			props.put("mail.smtp.timeout", 30000);
			props.put("mail.smtp.connectiontimeout", 30000);
			props.put("mail.smtp.quitwait", "false");

			if (authName != null && authName.length() > 0) {
				props.put("mail.smtp.auth", "true");
				authEnabled = true;
				Authenticator authenticator = new ExtAuthenticator(authName, authPwd);
				// Session.getInstance builds a new session each time, so the authenticator given
				// here is the one this session uses.
				session = Session.getInstance(props, authenticator);
			} else {
				props.put("mail.smtp.auth", "false");
				authEnabled = false;
				// Session.getDefaultInstance hands back the process-wide default session, which is
				// built from the properties at its first creation. Later calls reuse that session.
				session = Session.getDefaultInstance(props, null);
			}
		} catch (Exception e) {
			errorText = bundle.getString("Failure_initializing_mail_n");
			errorText += bundle.getString("Host_") + server + "\n";
			errorText += bundle.getString("Sender_") + fromAddress + "\n";
			if (e.getCause() != null) {
				errorText += e.getCause().getMessage();
			}
			else {
			  errorText += e.getMessage();
			}
		}
		return errorText;
	}

	public String sendMail(String emailTo, String subject, String body) throws Exception {
		return sendMail(emailTo, subject, body, false);
	}

	/**
	 * Returns an empty string on success. On failure it returns the error text instead of
	 * throwing, unless rethrowConnectException is true and a ConnectException appears in the
	 * chain.
	 */
	public String sendMail(String emailTo, String subject, String body, boolean rethrowConnectException) throws Exception {
		String errorText = "";
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));

			message.addRecipient(Message.RecipientType.TO, new InternetAddress(emailTo));

			// An empty charset leaves encoding of the subject and body to the mail library's
			// default.
			if (charset.length() > 0) {
				message.setSubject(subject, charset);
				message.setText(body, charset);
			} else {
				message.setSubject(subject);
				message.setText(body);
			}
			message.setSentDate(new Date());
			Transport.send(message);
		} catch (MessagingException mex) {
			String err = mex.getLocalizedMessage();
			if (err == null) {
				err = mex.getClass().getName();
			}
			logger.warn("MessagingException" + err);

			// hack to dig out chained reason for failure
			Exception chainedException = mex;
			MessagingException mex2 = null;
			errorText = bundle.getString("Send_mail_failed_n");
			errorText += bundle.getString("MessagingException") + "\n" + err + "\n";
			// Walks the chain of nested exceptions. A SendFailedException adds its invalid, unsent
			// and sent addresses to the text, and the loop ends when a link is not a
			// MessagingException.
			do {
				if (chainedException instanceof SendFailedException) {
					SendFailedException sfe = (SendFailedException) chainedException;
					Address[] invalid = sfe.getInvalidAddresses();
					if (invalid != null) {
						for (int tt=0;tt<invalid.length;tt++) {
							errorText += bundle.getString("Invalid_address_") + invalid[tt] + "\n";
						}
					}
					Address[] unsent = sfe.getValidUnsentAddresses();
					if (unsent != null) {
						for (int tt=0; tt < unsent.length; tt++) {
							errorText += bundle.getString("Valid_unsent_address_") + unsent[tt] + "\n";
						}
					}
					Address[] sent = sfe.getValidSentAddresses();
					if (sent != null) {
						for (int tt=0;tt<sent.length;tt++) {
							errorText += bundle.getString("Valid_sent_address_") + sent[tt] + "\n";
						}
					}
					mex2 = (MessagingException) chainedException;
				}
				if ((chainedException != null) && (chainedException instanceof MessagingException)) {
					mex2 = (MessagingException) chainedException;
					chainedException = mex2.getNextException();
					// An unknown host ends the walk and adds no text of its own.
					if (chainedException instanceof UnknownHostException) {
						chainedException = null;
					}
					else if (chainedException instanceof ConnectException) {
						// callers may ask to be told about connection failures
						errorText += chainedException.getLocalizedMessage() + "\n";
						if (rethrowConnectException) {
							// The original top-level exception is rethrown, not the
							// ConnectException, so callers see the full MessagingException chain.
							throw (mex);
						}
					}
					else if (chainedException != null) {
						errorText += chainedException.getMessage();
					}
				}
				else {
					chainedException = null;
				}
			} while (chainedException != null);
		}
		return errorText;
	}

	public String sendMail(String[] emailTo, String subject, String body) throws Exception {
		return sendMail(emailTo, null, subject, body);
	}

	/**
	 * All TO and CC strings are parsed before sending, so one malformed address makes the whole
	 * send fail with no message sent. A null or empty CC array adds no CC header.
	 */
	public String sendMail(String[] emailTo, String[] ccTo, String subject, String body) throws Exception {
		String errorText = "";
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));

			InternetAddress[] addresses = new InternetAddress[emailTo.length];
			for (int t = 0; t < emailTo.length; t++) {
				addresses[t] = new InternetAddress(emailTo[t]);
			}
			message.setRecipients(Message.RecipientType.TO, addresses);
			if (ccTo != null && ccTo.length > 0) {
				InternetAddress[] ccAddrs = new InternetAddress[ccTo.length];
				for (int t = 0; t < ccTo.length; t++) {
					ccAddrs[t] = new InternetAddress(ccTo[t]);
				}
				message.setRecipients(Message.RecipientType.CC, ccAddrs);
			}
			if (charset.length() > 0) {
				message.setSubject(subject, charset);
				message.setText(body, charset);
			} else {
				message.setSubject(subject);
				message.setText(body);
			}
			message.setSentDate(new Date());
			Transport.send(message);
		} catch (MessagingException mex) {
			String err = mex.getLocalizedMessage();
			if (err == null) {
				err = mex.getClass().getName();
			}

			Exception chainedException = mex;
			MessagingException mex2 = null;
			logger.warn("MessagingException" + err);
			errorText = bundle.getString("Send_mail_failed_n");
			errorText += bundle.getString("MessagingException") + "\n" + err + "\n";
			do {
				if (chainedException instanceof SendFailedException) {
					SendFailedException sfe = (SendFailedException) chainedException;
					Address[] invalid = sfe.getInvalidAddresses();
					if (invalid != null) {
						for (int tt=0;tt<invalid.length;tt++) {
							errorText += bundle.getString("Invalid_address_1") + invalid[tt] + "\n";
						}
					}
					Address[] unsent = sfe.getValidUnsentAddresses();
					if (unsent != null) {
						for (int tt=0; tt < unsent.length; tt++) {
							errorText += bundle.getString("Valid_unsent_address_1") + unsent[tt] + "\n";
						}
					}
					Address[] sent = sfe.getValidSentAddresses();
					if (sent != null) {
						for (int tt=0;tt<sent.length;tt++) {
							errorText += bundle.getString("Valid_sent_address_1") + sent[tt] + "\n";
						}
					}
				}
				if ((chainedException != null) && (chainedException instanceof MessagingException)) {
					mex2 = (MessagingException) chainedException;
					chainedException = mex2.getNextException();
					// An unknown host is reported with the host configured on this object, not the
					// address taken from the exception.
					if (chainedException instanceof UnknownHostException) {
						errorText += bundle.getString("Unknown_host") + host + "\n";
						chainedException = null;
					}
				}
				else {
					chainedException = null;
				}
			} while (chainedException != null);
		}
		return errorText;
	}

	/**
	 * Sends the test message of the e-mail setup to the recipient typed in the setup's test
	 * dialog. Returns an empty string on success, else the error text.
	 */
	public String sendTestEmail(String to, String subject, String message) throws Exception {
		return sendMail(to, subject, message);
	}

	/**
	 * Sends a message with its plain and HTML texts: the HTML text when there is one (with the
	 * images inline), else the plain text. Returns an empty string on success, else the error
	 * text.
	 */
	public String sendEmail(String fromAddress, String[] tos, String[] ccs, String subject, String plainText,
			String htmlText, List attachments, List inlineAttachments) throws Exception {
		String errorText;
		if (htmlText != null && htmlText.length() > 0) {
			errorText = sendExtMessage(fromAddress, tos, ccs, subject, htmlText, "text/html", attachments, inlineAttachments);
		} else {
			errorText = sendExtMessage(fromAddress, tos, ccs, subject, plainText, "text/plain", attachments, inlineAttachments);
		}
		return errorText == null ? "" : errorText;
	}

	public String sendMessage(String fromAddress, String[] tos, String[] ccs, String subject, String message,
			String emailType, List attachments, List inlineAttachments) throws Exception {
		String emailErrorText = sendExtMessage(fromAddress, tos, ccs, subject, message, emailType, attachments,inlineAttachments);
		return emailErrorText;
	}

	/**
	 * Returns null on success and the error text on failure. A MessagingException does not
	 * propagate; other exceptions do.
	 */
	public String sendExtMessage(String fromAddress, String[] tos, String[] ccs, String subject, String message,
			String emailType, List attachments, List inlineAttachments) throws Exception {
		String emailErrorText = null;
		try {
			ExtMimeMessage ms = new ExtMimeMessage(this.session, this.charset);
			ms.setFrom(fromAddress);
			// The Sender header is added only when the session was set up with authentication. The
			// From address is set either way.
			if (authEnabled) {
				ms.setSender(fromAddress);
			}
			ms.setToRecipients(tos);
			ms.setCcRecipients(ccs);
			ms.setAttachments(attachments);
			ms.setInlineAttachments(inlineAttachments);
			ms.setContent(subject, message, emailType);
			ms.setSentDate(new Date());
			Transport.send(ms);
		} catch (MessagingException mex) {
			String err = null;
			String errorText = "";
			MessagingException me = mex;
			err = me.getLocalizedMessage();
			if (err == null) {
				err = me.toString();
			}
			errorText = bundle.getString("MessagingException") + "\n" + err + "\n";
			// see if another exception is chained
			Exception next = null;
			// Appends a line for each MessagingException linked by getNextException. It stops at
			// the first link that is not a MessagingException.
			do {
				next = me.getNextException();
				if (next != null) {
					err = next.getLocalizedMessage();
					if (err == null) {
						err = next.toString();
					}
					errorText += err + "\n";
					if (next instanceof MessagingException) {
						me = (MessagingException) next;
					} else {
						next = null;
					}
				}
			} while (next != null);
			logger.warn(errorText);
			emailErrorText = errorText;
		}
		return emailErrorText;
	}

	/**
	 * Supplies the same fixed user name and password every time the session asks for credentials.
	 */
	public class ExtAuthenticator extends Authenticator {
		public String username = "";
		public String password = "";

		public ExtAuthenticator(String user, String pwd) {
			this.username = user;
			this.password = pwd;
		}

		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(username, password);
		}
	}

	/**
	 * Reads every INBOX message and marks each one DELETED once it has been read. The returned
	 * text lists the messages sorted by subject; if connecting or opening the folder fails, the
	 * text is the error message instead.
	 */
	public static String readPop3Inbox(String host, String eId) {
		String host2 = host;
		String provider = "pop3";
		int port = 110;
		String user = eId;
		String pwd = "<password>";

		Folder folder = null;
		Store store = null;
		String fw = "";
		List molist = new ArrayList();

		String todayDate = new SimpleDateFormat("M/d/yy").format(new Date());
		try {
			Properties props = System.getProperties();
			Session session = Session.getInstance(props, null);
			store = session.getStore(provider);
			logger.debug("Connecting");
			store.connect(host2, port, user, pwd);
			logger.info("Connected to host: " + host2 + ", account: " + user);
			logger.debug("Getting Inbox");
			folder = store.getFolder("INBOX");
			try {
				// Some servers refuse read-write access, and then the folder is opened read-only.
				folder.open(Folder.READ_WRITE);
			} catch (Exception re) {
				logger.debug("Opening Read Only");
				// sometimes readwrite not allowed.
				folder.open(Folder.READ_ONLY);
			}
			Message msg[] = folder.getMessages();
			logger.debug("Inbox Message total = " + msg.length);
			fw += "Sorted Inbox Messages for " + user + "\n\n";

			logger.debug(fw);

			int firstCount = 0;
			int ctr = 1;
			String tdDate = null;
			String from = "";
			String subj = "";
			String rec = "";
			String body = "";
			String atchs = "";
			int size;

			for (Message message : msg) {
				tdDate = (message.getSentDate() != null) ? new SimpleDateFormat("M/d/yy").format(message.getSentDate()) : "";
				// Only the first From address is kept. The list is indexed without a length check.
				from = "" + (message.getFrom()[0]);
				subj = message.getSubject();
				size = message.getSize();

				body = "";
				Address[] toRecepients = message.getAllRecipients();
				try {
					for (int j = 0; j < toRecepients.length; j++) {
						String addr;
						if (j != 0) {
							addr = ";";
						} else {
							addr = "";
						}
						addr += ((InternetAddress) toRecepients[j]).getAddress();
						rec += addr;
					}
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					message.writeTo(bos);
					// The body starts out as the raw message source. It is replaced only when a
					// text/plain part is found, or when the whole message is text/plain or
					// text/html.
					body = bos.toString();

					Object content1 = message.getContent();
					if (content1 instanceof Multipart) {
						Multipart mp = (Multipart) message.getContent();
						String partContentType = mp.getContentType();
						String starterlover = "multipart/related";
						String alt = "multipart/alternative";
						// For multipart/related, a nested multipart/alternative gives the
						// text/plain body. Every other part is recorded as an attachment line.
						if ((partContentType.startsWith(starterlover))) {
							String disp;
							for (int i = 0; i < mp.getCount(); i++) {
								Part part = mp.getBodyPart(i);
								if (part.getContent() instanceof Multipart) {
									Multipart mp2 = (Multipart) part.getContent();
									String part2ContentType = mp2.getContentType();
									if ((part2ContentType.startsWith(alt))) {

										for (int j = 0; j < mp2.getCount(); j++) {
											Part part2 = mp2.getBodyPart(j);
											if (part2.isMimeType("text/plain")) {
												if (part2.getContent() instanceof String) {
													body = (String) part2.getContent();
												}
											} else if (part2.isMimeType("text/html")) {
												// html alternatives are not collected
											}
										}
									}

								} else {

									String contentType = part.getContentType();
									disp = part.getDisposition();
									String fileName = part.getFileName();

									atchs += "filename=" + fileName + " type=" + contentType + " disposition=" + disp + "\n";

								}
							}

						} else

						if ((partContentType.startsWith(alt))) {
							for (int j = 0; j < mp.getCount(); j++) {
								Part part2 = mp.getBodyPart(j);
								if (part2.isMimeType("text/plain")) {
									if (part2.getContent() instanceof String) {
										body = (String) part2.getContent();
									}
								} else if (part2.isMimeType("text/html")) {
									// html alternatives are not collected
								}
							}
						}

					} else if (message.isMimeType("text/plain")) {
						body = (String) content1;
						body.trim();

					} else if (message.isMimeType("text/html")) {
						body = (String) content1;
						body.trim();
					}
				} catch (MessagingException mex) {
					logger.warn("Reading message failed: " + mex.getMessage());
					firstCount++;
					continue;
				} catch (IOException ioex) {
					logger.warn("Reading message failed: " + ioex.getMessage());
					firstCount++;
					continue;
				} catch (Throwable e) {
					e.printStackTrace();
				}

				String inbox = "";
				inbox += "Subject: " + subj + "\n";
				inbox += "Content: \n" + body + "\n";
				logger.debug(inbox);
				molist.add(inbox);
				ctr++;
				msg[firstCount].setFlag(Flags.Flag.DELETED, true);
				firstCount++;
			}
		} catch (MessagingException ex) {
			fw = ex.getMessage();
		} finally {
			try {
				if (folder != null) {
					// close(true) expunges the messages flagged DELETED when the folder was opened
					// read-write.
					folder.close(true);
					if (folder.isOpen()) {
						folder.expunge();
					}
				}
				if (store != null) {
					store.close();
				}
			} catch (MessagingException ex) {
				// ignore
			}
		}
		// Each entry begins with "Subject: ", so this case-insensitive sort orders messages by
		// subject. For example, "Subject: beta" sorts before "Subject: Gamma".
		Collections.sort(molist, String.CASE_INSENSITIVE_ORDER);

		for (int i = 0; i < molist.size(); i++) {

			// Numbering follows the sorted order, not the order on the server, starting at Message
			// 1.
			fw += "======= Message " + (i+1) + " =======\n";
			fw += molist.get(i);

		}
		return fw;
	}

	public static String readImapInbox(String host, String eId, String gmailUser, String gmailPwd) {
		String storeType = "imaps";
		String host2 = "imap.gmail.com";
		int port = 110;
		String user = eId;
		String pwd = "<password>";

		Folder folder = null;
		Store store = null;
		String fw = "";
		List molist = new ArrayList();

		String todayDate = new SimpleDateFormat("M/d/yy").format(new Date());
		try {
			Properties props = System.getProperties();
			Session session = Session.getInstance(props, null);
			store = session.getStore(storeType);
			logger.debug("Connecting");
			// The supplied account is used only when its name ends in gmail.com and a non-empty
			// password is given. Otherwise eId is used, with the fixed password.
			if (gmailUser == null || gmailUser.length() == 0 || (!gmailUser.endsWith("gmail.com")) ||
					gmailPwd == null || gmailPwd.length() == 0) {
				store.connect(host2, user, pwd);
			} else {
				user = gmailUser;
				pwd = gmailPwd;
				store.connect(host2, user, pwd);
			}
			logger.info("Connected to host: " + host2 + ", account: " + user);
			logger.debug("Getting Inbox");
			folder = store.getFolder("INBOX");
			try {
				folder.open(Folder.READ_WRITE);
			} catch (Exception re) {
				logger.debug("Opening Read Only");
				// sometimes readwrite not allowed.
				folder.open(Folder.READ_ONLY);
			}
			Message msg[] = folder.getMessages();
			logger.debug("Inbox Message total = " + msg.length);
			fw += "Sorted Inbox Messages for " + user + "\n\n";

			logger.debug(fw);

			int firstCount = 0;
			int ctr = 1;
			String tdDate = null;
			String from = "";
			String subj = "";
			String rec = "";
			String body = "";
			String atchs = "";
			int size;

			for (Message message : msg) {
				tdDate = (message.getSentDate() != null) ? new SimpleDateFormat("M/d/yy").format(message.getSentDate()) : "";
				from = "" + (message.getFrom()[0]);
				subj = message.getSubject();
				size = message.getSize();

				body = "";
				Address[] toRecepients = message.getAllRecipients();
				try {
					for (int j = 0; j < toRecepients.length; j++) {
						String addr;
						if (j != 0) {
							addr = ";";
						} else {
							addr = "";
						}
						addr += ((InternetAddress) toRecepients[j]).getAddress();
						rec += addr;
					}
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					message.writeTo(bos);
					body = bos.toString();

					Object content1 = message.getContent();
					if (content1 instanceof Multipart) {
						Multipart mp = (Multipart) message.getContent();
						String partContentType = mp.getContentType();
						String starterlover = "multipart/related";
						String alt = "multipart/alternative";
						// The content-type checks are lowercased here, so "Multipart/Related" also
						// matches.
						if ((partContentType.toLowerCase().startsWith(starterlover))) {
							String disp;
							for (int i = 0; i < mp.getCount(); i++) {
								Part part = mp.getBodyPart(i);
								if (part.getContent() instanceof Multipart) {
									Multipart mp2 = (Multipart) part.getContent();
									String part2ContentType = mp2.getContentType();
									if ((part2ContentType.toLowerCase().startsWith(alt))) {

										for (int j = 0; j < mp2.getCount(); j++) {
											Part part2 = mp2.getBodyPart(j);
											if (part2.isMimeType("text/plain")) {
												if (part2.getContent() instanceof String) {
													body = (String) part2.getContent();
												}
											} else if (part2.isMimeType("text/html")) {
												// html alternatives are not collected
											}
										}
									}

								} else {

									String contentType = part.getContentType();
									disp = part.getDisposition();
									String fileName = part.getFileName();

									atchs += "filename=" + fileName + " type=" + contentType + " disposition=" + disp + "\n";

								}
							}

						} else

						if ((partContentType.toLowerCase().startsWith(alt))) {
							for (int j = 0; j < mp.getCount(); j++) {
								Part part2 = mp.getBodyPart(j);
								if (part2.isMimeType("text/plain")) {
									if (part2.getContent() instanceof String) {
										body = (String) part2.getContent();
									}
								} else if (part2.isMimeType("text/html")) {
									// html alternatives are not collected
								}
							}
						}

					} else if (message.isMimeType("text/plain")) {
						body = (String) content1;
						body.trim();

					} else if (message.isMimeType("text/html")) {
						body = (String) content1;
						body.trim();
					}
				} catch (MessagingException mex) {
					logger.warn("Reading message failed: " + mex.getMessage());
					firstCount++;
					continue;
				} catch (IOException ioex) {
					logger.warn("Reading message failed: " + ioex.getMessage());
					firstCount++;
					continue;
				} catch (Throwable e) {
					e.printStackTrace();
				}

				String inbox = "";
				inbox += "Subject: " + subj + "\n";
				inbox += "Content: \n" + body + "\n";
				logger.debug(inbox);
				molist.add(inbox);
				ctr++;
				msg[firstCount].setFlag(Flags.Flag.DELETED, true);
				firstCount++;
			}
		} catch (MessagingException ex) {
			fw = ex.getMessage();
		} finally {
			try {
				if (folder != null && folder.isOpen()) {
					// close(true) expunges deleted messages and is used only when the folder is
					// still open. A folder that is not open is not closed.
					folder.close(folder.isOpen());
				}
				if (store != null) {
					store.close();
				}
			} catch (MessagingException ex) {
				// ignore
			}
		}
		Collections.sort(molist, String.CASE_INSENSITIVE_ORDER);

		for (int i = 0; i < molist.size(); i++) {

			fw += "======= Message " + (i+1) + " =======\n";
			fw += molist.get(i);

		}
		return fw;
	}
}

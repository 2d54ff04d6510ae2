package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.client.OnlineClientSession;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.UserOptionsObject;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.webservices.session.WebServiceSession;
import com.selsaza.webservices.common.RightsFilterType;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Properties;

/**
 * The Session class allows a user to connect to the application through
 * the server.
 * <p>
 * Each application must have at least one session with the server.  A
 * session is established with one of the <code>login</code> methods.
 * <p>
 * Only a single Session can be active in a thread at a time. To use a second
 * Session, the active Session must first be paused and resumed afterwards,
 * as shown in the code below. In this example, an active Session called
 * <code>firstSession</code> is paused and a new Session,
 * <code>secondSession</code>, is created. When <code>secondSession</code> is
 * logged out, <code>firstSession</code> is resumed and becomes active again.
 *
 * <pre><code>
 *
 * // active, logged in Session called firstSession
 *
 * firstSession.pause();
 * Session secondSession = new Session(url);
 * secondSession.login(username, passwd);
 * .
 * .
 * .
 * secondSession.logout();
 * firstSession.resume();
 *
 * </code></pre>
 */
public class Session extends AbstractSession {
	public static final long serialVersionUID = 1L;
	public static final int DISTR_ACT_NORMAL = 0;
	public static final int DISTR_ACT_WITHIN_BOUNDS = 1;
	public static final int DISTR_ACT_FULL_RANGE = 2;

	private boolean showInfoDialogs=false;
	private boolean showInputDialogs=false;

	private String theUrlStr;
	private String langOverride;

	/**
	 * Creates a new Session with the given language for the built in resources.
	 * A terminating slash is appended to the URL if it is missing.
	 *
	 * @param url the URL of the server
	 * @param locale the locale, for example "de"
	 *
	 * @throws PSException if the Session cannot be created
	 */
	public Session(String url, String locale) throws PSException {
		super();
		langOverride=locale;
		init(url);
	}


	/**
	 * Creates a new Session for the given server URL.  A terminating slash is
	 * appended to the URL if it is missing.
	 *
	 * @param url the URL of the server
	 *
	 * @throws PSException if the Session cannot be created
	 */
	public Session(String url) throws PSException {
		super();
		init(url);
	}

	private void init(String url) throws PSException {
		Util.setApplicationMode(5);

		try {
			theUrlStr = url;

			/* Check if the input string is null */
			if (theUrlStr == null) {
				throw new PSException(null,"The URL String parameter to the Session constructor can not be null.  Please enter a valid URL String.");
			}

			// Web service sessions skip loading and logging the client properties file; every
			// other session logs them once when it is constructed.
			if (!(this instanceof WebServiceSession)) {
				StringBuffer errorMessages = new StringBuffer();
				Properties props = ClientSession.loadClientProperties(errorMessages);
				getLog().configureClient(props, errorMessages.toString());
			}

			/* Check if the URL String contains a terminating slash; if it does not, add one */
			if (theUrlStr.endsWith("/") == false) {
				theUrlStr += '/';
			}
		} catch (Throwable ex) {
			// Any failure here, including the null URL check above, is rethrown as a PSException,
			// so callers see only that type.
			throw PSException.wrap(null, ex);
		}
	}

	/**
	 * Logs the user into the application.
	 *
	 * @param name the name of the user required for the login
	 * @param passwd the password of the user required for the login
	 * @param cleanup true if a cleanup should be run after a successful login
	 * @throws PSException if the Session cannot be logged into
	 */
	public void login(String name, char[] passwd, boolean cleanup) throws PSException {
		login(name, passwd, "", false, cleanup, null);
	}

	/**
	 * Logs the user into the application.  Invoking this method is the same as
	 * invoking login(name, passwd, true).
	 *
	 * @param name the name of the user required for the login
	 * @param passwd the password of the user required for the login
	 * @throws PSException if the Session cannot be logged into
	 */
	public void login(String name, char[] passwd) throws PSException {
		login(name, passwd, "", false, true, null);
	}

	/**
	 * Logs the user into the application.  The locale determines the
	 * language, e.g., "de" for German.
	 *
	 * @param name the name of the user required for the login
	 * @param passwd the password of the user required for the login
	 * @param locale language of the built in resources
	 * @param cleanup true if a cleanup should be run after a successful login
	 * @throws PSException if the Session cannot be logged into
	 */
	public void login(String name, char[] passwd, String locale, boolean cleanup) throws PSException {
		login(name, passwd, locale, false, cleanup, null);
	}

	/**
	 * Logs the user into the application.  The locale determines the
	 * language, e.g., "de" for German.
	 *
	 * @param name the name of the user required for the login
	 * @param passwd the password of the user required for the login
	 * @param locale language of the built in resources
	 * @throws PSException if the Session cannot be logged into
	 */
	public void login(String name, char[] passwd, String locale) throws PSException {
		login(name, passwd, locale, false, true, null);
	}

	/**
	 * Logs the user into the application with an already encrypted password.
	 * The locale is set to "".
	 *
	 * @param name the name of the user required for the login
	 * @param passwd the encrypted password of the user required for the login
	 * @param cleanup true if a cleanup should be run after a successful login
	 * @throws PSException if the Session cannot be logged into
	 */
	public void encryptedLogin(String name, char[] passwd, boolean cleanup) throws PSException {
		login(name, passwd, "", true, cleanup, null);
	}

	/**
	 * Logs the user into the application with an already encrypted password.
	 * Invoking this method is the same as invoking encryptedLogin(name, passwd, true).
	 *
	 * @param name the name of the user required for the login
	 * @param passwd the encrypted password of the user required for the login
	 * @throws PSException if the Session cannot be logged into
	 */
	public void encryptedLogin(String name, char[] passwd) throws PSException {
		login(name, passwd, "", true, true, null);
	}

	/**
	 * Logs the user into the application, optionally on behalf of a web service session.
	 *
	 * @param name the name of the user required for the login
	 * @param passwd the password of the user required for the login
	 * @param locale language of the built in resources
	 * @param encrypted true if password is encrypted
	 * @param cleanup true if a cleanup should be run after a successful login
	 * @param session WebServiceSession on which this method is being invoked, or null
	 * @throws PSException if the Session cannot be logged into
	 */
	public void login(String name, char[] passwd, String locale, boolean encrypted, boolean cleanup, WebServiceSession session)
	throws PSException {
		boolean newContainerCreated = false;
		try {
			// A Session logs in at most once; logout must run before this instance can log in
			// again.
			if (sessionLoggedIn) {
				throw new PSException(null, getRes().getString("Already_logged_in_"));
			}
			// A new API container is made only when there is none yet, or when the current one is
			// neither a read-only view nor shutting down; otherwise login goes on with the
			// existing container.
			if ((StaticContainer.getCurrentContainer() == null) ||
					(!(StaticContainer.getCurrentContainer().readOnlyView)&&
							!StaticContainer.getCurrentContainer().shuttingDown)){
				newContainerCreated = StaticContainer.createApiThreadContainer();
				ExtUndoManager.setUndoEnabled(false);
				// createApiThreadContainer returns false when this thread already holds an active
				// container, which means another Session is active and has not been paused.
				if (!newContainerCreated) {
					throw new PSException("Only a single Session can be created and active in a thread. You will need to pause the first Session before you can continue.");
				}
				getLog().applyConfigName();

				// Apply the dialog settings that were stored before login
				Util.setShowInfoDialogs(showInfoDialogs);
				Util.setShowInputDialogs(showInputDialogs);
				if ((showInfoDialogs) || (showInputDialogs)) {
					StaticContainer.createGuiContainer();
				}
			}

			// Protect search in API session
			Util.setSearchProtected(true);

			// prevent clean up of deselected fields
			Util.setKeepDeselectedFields(true);

			// Set locale if required
			if(langOverride!=null) {
				ExtResourceBundle.setLocale(langOverride);
			}

			// An encrypted password is passed through unchanged. A plain one is encrypted, and the
			// caller's array is then overwritten with spaces, so the caller must not reuse passwd
			// after this call.
			char[] password = passwd;

			if (!encrypted) {
				password = Enigma.encryptString(new String(passwd)).toCharArray();
				Arrays.fill(passwd, ' ');
			}

			// The third argument is true only when login runs on behalf of a web service session.
			Client client = new Client(theUrlStr, locale, (session!=null));

			OnlineClientSession onlineSession = (OnlineClientSession) client.getPersistentSession();

			Rights fuVendorConfigurationRights = null;
			if(session!=null) {

				session.setClient(client);
				StaticContainer.getCurrentContainer().forcedMode = true;

				// internal rights configuration
				if ((session.getRightsFilter() != null) && (!session.getRightsFilter().value().equalsIgnoreCase(RightsFilterType.NONE.value()))) {

					BitSet projectView = new BitSet();
					projectView.set(5);
					projectView.set(8);
					BitSet resourceView = new BitSet();
					resourceView.set(52);
					resourceView.set(20);
					fuVendorConfigurationRights = new Rights(projectView, resourceView);
				}
			}

			try{
				// When authentication is refused, the client is marked disconnected before the
				// failure is thrown. sessionLoggedIn stays false, so login may be tried again.
				if (onlineSession.login(name, password, fuVendorConfigurationRights) == false)  {
					Client.setConnected(false);
					throw new ExternalFailure(null, getRes().getString("Failure_occurred_while_attempting"), null);
				} else {
					// Check if the cleanup was requested
					if (cleanup){
						Util.getContext().cleanUp();
					}
				}
			}
			catch(ExtException ex){
				throw PSException.wrap(null,ex,getRes().getString("There_was_a_problem_initializing"));
			}

			// Re-acquire the Container since it may be different than before
			StaticContainer local_container = StaticContainer.getCurrentContainer();
			sessionLoggedIn = true;

			local_container.debugEnabled = true;

			// Read the license and trial license for this instance.
			StaticContainer.getCurrentContainer().license = Client.getLicense();
			StaticContainer.getCurrentContainer().trialLicense = Client.getTrialLicense();
			// and the domain's properties, which decide whether its projects may be opened and saved
			Client.refreshDomainLicense();

		} catch (Throwable ex) {
			// A refused log-in releases the container it made, so the thread is as before and the
			// Session may log in again.
			if (newContainerCreated && !sessionLoggedIn) {
				StaticContainer.releaseCurrentContainer();
			}
			throw PSException.wrap(null, ex);
		}
	}

	/**
	 * Logs the user out from the application.  Changed user options are saved
	 * before logging out.
	 *
	 * @throws AccessException if the user is not logged in
	 * @throws PSException if the cause of the exception cannot be clearly identified
	 */
	public void logout() throws AccessException, PSException {
		if (!sessionLoggedIn) {
			throw new AccessException( null, getRes().getString("Logout_failed_because_you"), null);
		}

		try {
			// The flag is cleared first, so a failure in the steps below still leaves this Session
			// counted as logged out.
			StaticContainer scontainer = StaticContainer.getCurrentContainer();
			sessionLoggedIn = false;
			scontainer.debugEnabled = false;

			// Check for changes to the user options and save if needed
			if (Util.getContext().getUserOptions().hasChanged()) {
				UserOptionsObject uoo = new UserOptionsObject();
				uoo.saveOptions(Util.getSessionManager().getCurrentSession());
			}

			// Do any clean up required, including Client stuff, after all the
			// necessary end-of-session information has been saved.
			Client.exit();

		} catch (Throwable ex) {
			throw PSException.wrap(null, ex);
		} finally {
			// Releasing the container frees the thread, so a paused Session can be resumed or a
			// new one can log in.
			StaticContainer.releaseCurrentContainer();
		}

	}

	/**
	 * Informs the API to display messages.  If <i>true</i> both information
	 * and input dialogs are enabled.
	 *
	 * @param enable true if messages are to be displayed
	 */
	public void setDisplayDialogs(boolean enable) {
		// Only the createGuiContainer call depends on enable; both dialog flags are set whatever
		// its value. Without a container the GUI container is left to login.
		this.showInfoDialogs = enable;
		this.showInputDialogs = enable;
		if(enable && StaticContainer.getCurrentContainer()!=null)
			StaticContainer.createGuiContainer();
			Util.setShowInfoDialogs(enable);
			Util.setShowInputDialogs(enable);
	}

	/**
	 * Indicates whether information or input dialogs will be displayed during
	 * execution of the API.
	 * @see #setDisplayDialogs(boolean)
	 */
	public boolean getDisplayDialogs() {
		return(Util.isShowInfoDialogs() || Util.isShowInputDialogs());
	}

	/**
	 * Informs the API to display error messages.
	 *
	 * @param enable true if error messages are to be displayed
	 */
	public void setDisplayErrors(boolean enable) {
		// A GUI container is created only when errors are to be shown; turning errors off leaves
		// any existing container in place.
		if(enable)
			StaticContainer.createGuiContainer();
		Util.setShowErrors(enable);
	}

	/**
	 * Indicates whether error messages are displayed.
	 * @see #setDisplayErrors(boolean)
	 */
	public boolean getDisplayErrors() {
		return Util.isShowErrors();
	}

	/**
	 * Enables a dialog box to appear when information needs to be displayed.
	 *
	 * @param displayInfoDialogs true if information dialogs are to be displayed
	 */
	public void setDisplayInfoDialogs(boolean displayInfoDialogs) {

		this.showInfoDialogs = displayInfoDialogs;
		// Without a container the value is only stored and applied at login.
		if(StaticContainer.getCurrentContainer()!=null){
			if(displayInfoDialogs) {
				StaticContainer.createGuiContainer();
			}
			Util.setShowInfoDialogs(displayInfoDialogs);
		}
	}

	/**
	 * Indicates whether the API will display information in a dialog.
	 * @see #setDisplayInfoDialogs(boolean)
	 */
	public boolean getDisplayInfoDialogs() {
		return(Util.isShowInfoDialogs());
	}

	/**
	 * Enables a dialog box to appear when input needs to be requested.
	 *
	 * @param displayInputDialogs If <i>true</i>, a dialog box will appear to request input
	 */
	public void setDisplayInputDialogs(boolean displayInputDialogs) {
		this.showInputDialogs = displayInputDialogs;
		// Without a container the value is only stored and applied at login.
		if(StaticContainer.getCurrentContainer()!=null){
			if(displayInputDialogs){
				StaticContainer.createGuiContainer();
			}
			Util.setShowInputDialogs(displayInputDialogs);
		}
	}

	/**
	 * Indicates whether the API will display a dialog box requesting input.
	 */
	public boolean getDisplayInputDialogs() {
		return(Util.isShowInputDialogs());
	}



}

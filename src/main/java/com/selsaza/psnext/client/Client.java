package com.selsaza.psnext.client;

import com.selsaza.psnext.api.clientevent.InvokeAPIEvent;
import com.selsaza.psnext.approval.ApprovalComponent;
import com.selsaza.psnext.collaboration.CollaborationComponent;
import com.selsaza.psnext.collaboration.DocumentsComponent;
import com.selsaza.psnext.costmgr.CostMgr;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.domainconfig.DomainConfigApp;
import com.selsaza.psnext.domainconfig.DomainConfigPanel;
import com.selsaza.psnext.domainconfig.InstanceList;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.LayoutItemMap;
import com.selsaza.psnext.framework.MaintUtils;
import com.selsaza.psnext.framework.MasterToolbarItemMapProvider;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.OrganizationHierarchyManager;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.PersonNameCache;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.PublishedResInfo;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxMessenger;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.customize.APIClientEvent;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.layout.CargoLayoutItem;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.LayoutPreferenceList;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.images.ImageManager;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.MyWorkComponent;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.ReportDisplayPanel;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.setup.AssignmentOptionsPlugin;
import com.selsaza.psnext.setup.CollaborationSetupPlugin;
import com.selsaza.psnext.setup.CorporatePrefsPanel;
import com.selsaza.psnext.setup.CostPlugin;
import com.selsaza.psnext.setup.CurrencySetup;
import com.selsaza.psnext.setup.DefaultPermissionsPanel;
import com.selsaza.psnext.setup.DefineFieldsPanel;
import com.selsaza.psnext.setup.DefinePortfoliosPanel;
import com.selsaza.psnext.setup.FiscalPeriodPanel;
import com.selsaza.psnext.setup.JobClassificationDefinitionPlugin;
import com.selsaza.psnext.setup.LogPreferencePlugin;
import com.selsaza.psnext.setup.MatrixLookupListPanel;
import com.selsaza.psnext.setup.OrganizationDefinitionPlugin;
import com.selsaza.psnext.setup.ProjectValidationRuleListPanel;
import com.selsaza.psnext.setup.RbsFormatPlugin;
import com.selsaza.psnext.setup.SetupComponent;
import com.selsaza.psnext.setup.SetupPlugin;
import com.selsaza.psnext.setup.SkillsDefinitionPlugin;
import com.selsaza.psnext.setup.TimeScalePlugin;
import com.selsaza.psnext.setup.TimeTrackingPanel;
import com.selsaza.psnext.setup.TypePlugin;
import com.selsaza.psnext.setup.WorkFlowListPanel;
import com.selsaza.psnext.setup.WorkScheduleListPanel;
import com.selsaza.psnext.sysadmin.DomainLicenseProcessor;
import com.selsaza.psnext.sysadmin.SysAdmin;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.BasicProgressInterface;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DecimalSeparatorKeyEventDispatcher;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.GUICleaner;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.LongObjectList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PerformanceAuditor;
import com.selsaza.psnext.util.PrintTitleProvider;
import com.selsaza.psnext.util.ProgressDialog;
import com.selsaza.psnext.util.TabIdProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.JMenuBar;

import com.selsaza.psnext.framework.JSObjectBridge;
import com.selsaza.psnext.collaboration.CollaborationUserOptions;
import com.selsaza.psnext.collaboration.TaskManager;
import com.selsaza.psnext.framework.GlobalUserOptions;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.ProjectCache;
import com.selsaza.psnext.framework.ReOrganization;
import com.selsaza.psnext.help.HelpMenu;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.projectplanner.AssignmentOptions;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.resourcemgr.ResourceMgrOptions;
import com.selsaza.psnext.setup.TimeTrackingObject;
import netscape.javascript.JSObject;

import unnamed.SandboxEvent;

/**
 * Launches PSNext client. Both the standalone PSNext client and web-launched
 * client start by creating a Client object. This class displays the components
 * of the client and configures the user interface.
 * <p>
 * After the components in the client are created, this class creates a
 * "Shortcuts" panel that is used by the user interface.
 */
public class Client {
	static {
		// Records a startup timestamp when the class is first loaded, so the pre-login phase is
		// measured from the earliest point the client code runs.
		PerformanceAuditor.StartupTimeRecorder.record("Pre-login");
	}

	// Internationalization resources
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("client.Client");

	/** Log for this class. */
	public static final Log log = Log.getLoggerFor(ClientSession.class);

	/** Holds the startup splash screen and the exit state. */
	public static class StatusUI {
		/**
		 * Null outside GUI mode or after disposeSplash; every splash method below checks for null,
		 * so status calls stay harmless without a splash.
		 */
		private ClientStatusSplash splash;
		/**
		 * Guards doExit against running twice; set at the start of an exit and cleared again when
		 * a component or the user vetoes it.
		 */
		private boolean exitInProgress = false;

		/** Constructor */
		public StatusUI() {
		}

		/**
		 * Creates the splash screen.
		 */
		@SuppressWarnings("synthetic-access")
		public void createSplash() {
			// Parented to the base frame, which may still be null if neither the frame nor the
			// applet exists yet.
			splash = new ClientStatusSplash(Client.getBaseFrame());
		}

		/**
		 * Shows the splash screen.
		 *
		 */
		public void showSplash() {
			// addNotify creates the native peer before showing, and the visibility check keeps a
			// second call from re-showing an already visible splash.
			if ((splash != null) && !splash.isVisible()) {
				splash.addNotify();
				splash.showSplash();
			}
		}

		/**
		 * Clearing the field makes later status and progress calls no-ops and makes getProgressUI
		 * fall back to a dialog.
		 */
		public void disposeSplash() {
			if (splash != null) {
				splash.dispose();
				splash = null;
			}
		}

		/**
		 * Hides the splash screen; showSplash shows it again.
		 */
		public void hideSplash() {
			if (splash != null)
				splash.setVisible(false);
		}

		/**
		 * @return the window that dialogs of the startup belong to: the splash while it exists,
		 *         else the base frame
		 */
		public Window getOwner() {
			if (splash != null)
				return splash;
			return Client.getBaseFrame();
		}

		public void setProgressMax(int max) {
			if (splash != null)
				splash.setProgressMax(max);
		}

		public void incrementProgress() {
			if (splash != null)
				splash.incrementProgress();
		}

		/**
		 * The text goes to the startup time recorder even with no splash, so every startup phase
		 * is timed in both GUI and non-GUI modes.
		 */
		public void setStatusText(String text) {
			if (splash != null) {
				splash.setStatusText(text);
			}
			PerformanceAuditor.StartupTimeRecorder.record(text);
		}

		public void setExpireText(String text) {
			if (splash != null)
				splash.setExpireText(text);
		}

		public void setExitInProgress(boolean dismissRequested) {
			exitInProgress = dismissRequested;
		}

		public boolean isExitInProgress() {
			return exitInProgress;
		}

		/**
		 * @return Returns a progress bar or dialog
		 */
		public BasicProgressInterface getProgressUI() {
			// During startup the splash itself reports progress; after it is disposed, each call
			// returns a new ProgressDialog rather than a shared one.
			if (splash != null)
				return splash;
			else
				return new ProgressDialog(Client.getBaseFrame());
		}

		/** @return the ClientStatusSplash instance. */
		public static ClientStatusSplash getSplash(StatusUI object) {
			// Static accessor so callers can test whether a splash currently exists without the
			// StatusUI exposing its field.
			return object.splash;
		}
	}

	/**
	 * The serialVersionUID
	 */
	public static final long serialVersionUID = -9018615983841712180L; 

	/** True once the client configuration is complete. */
	public boolean initialized = false;

	/** When set, another session prevents this client from starting. */
	public boolean sessionConflict = false;

	/** Offline client session */
	private OfflineClientSession offlineSession;
	/** Online client session */
	private OnlineClientSession onlineSession;

	/**
	 * The active session; it is always one of the online, offline, training or light sessions, and
	 * setSession is the only place that should change it so the offline flag stays in step.
	 */
	public PersistentClientSession session;

	private StatusUI statusUI = new StatusUI();

	private SandboxMessenger messageBus;

	private ImageManager imageManager;

	private JPanel mainPanel;

	private ClientNorthPanel northPanel;

	public ShortcutPanel shortcutPanel;

	// Client state (Util.getClientState()) that the sessions read and set.
	/** Set when a returning login may have left unsaved user data; cleared by the save on exit. */
	public boolean dirty = false;
	/** The user options are saved only while this is set. */
	public boolean saveEnabled = true;
	/** Set once a user has logged in online, so the user record is updated when that session ends. */
	public boolean userLoggedIn = false;

	/** The client's properties (PSClient.properties), as read at start. */
	public Properties properties = Util.getClientProperties();
	/** The version of this client. */
	public Version version = PSNextVersions.currentVersion;
	/** The name of the client's version, as shown to the user. */
	public String versionName = version == null ? null : version.getName();

	/** The servlet URL the client was started with. */
	private URL servletURL;

	/** @return the servlet URL the client was started with. */
	public URL getServletUrl() {
		return servletURL;
	}

	private InstanceManager instanceManager;

	/**
	 * Process-wide name-to-value store shared by all Client instances; it is not synchronized.
	 */
	private static HashMap preferences = new HashMap();

	private static boolean globalFlag = false;

	/**
	 * Converts a tab name into its tab flag.
	 *
	 * @param name the tab name
	 * @return the tab flag, or 0 if the name is not known
	 */
	public static long getTabFlag(String name) {
		// The match ignores case, so the labels in Rights must differ by more than letter case.
		if (name.equalsIgnoreCase(Rights.resourcesLabel)) {
			return 1L;
		}
		// The planner, project control and portfolio control labels all map to flag 4. The mapping
		// is therefore not a round trip with getTabName, which returns distinct labels for flags 2
		// and 32768.
		if (!name.equalsIgnoreCase(Rights.plannerLabel) && !name.equalsIgnoreCase(Rights.projectControlLabel)
				&& !name.equalsIgnoreCase(Rights.portfolioControlLabel)) {
			if (name.equalsIgnoreCase(Rights.costItemsLabel)) {
				return 8L;
			}
			if (name.equalsIgnoreCase(Rights.approvalLabel)) {
				return 16L;
			}
			if (name.equalsIgnoreCase(Rights.myWorkLabel)) {
				return 32L;
			}
			if (name.equalsIgnoreCase(Rights.collaborationLabel)) {
				return 64L;
			}
			if (name.equalsIgnoreCase(Rights.reportsLabel)) {
				return 128L;
			}
			if (name.equalsIgnoreCase(Rights.systemLabel)) {
				return 256L;
			}
			if (name.equalsIgnoreCase(Rights.usersLabel)) {
				return 512L;
			}
			if (name.equalsIgnoreCase(Rights.tab1024Label)) {
				return 1024L;
			}
			if (name.equalsIgnoreCase(Rights.tab2048Label)) {
				return 2048L;
			}
			if (name.equalsIgnoreCase(Rights.tab4096Label)) {
				return 4096L;
			}
			if (name.equalsIgnoreCase(Rights.tab8192Label)) {
				return 8192L;
			}
			if (name.equalsIgnoreCase(Rights.tab16384Label)) {
				return 16384L;
			}
			if (name.equalsIgnoreCase(Rights.tab65536Label)) {
				return 65536L;
			}
			if (name.equalsIgnoreCase(Rights.documentsLabel)) {
				return 131072L;
			}
			// Unknown names yield 0, which matches no tab flag; callers can test for 0 to detect
			// an unrecognized name.
			return 0L;
		}
		// All planner tabs share the planner flag
		return 4L;
	}

	/**
	 * Converts a tab flag into the id of the data provider its workspace mainly shows (the first
	 * kind Workspace lists for the tab: resources 6, projects 1, cost items 11, timesheets 14,
	 * issues 17, users 10, portfolio folders 19, documents 22).
	 *
	 * @param flag the tab flag
	 * @return the data provider id, or -1 for a tab without one (reports, setup)
	 */
	public static int toDataProviderType(long flag) {
		if (flag == 1L) {
			return 6;
		}
		if (flag == 2L || flag == 4L) {
			return 1;
		}
		if (flag == 8L) {
			return 11;
		}
		if (flag == 16L || flag == 32L) {
			return 14;
		}
		if (flag == 64L) {
			return 17;
		}
		if (flag == 512L) {
			return 10;
		}
		if (flag == 32768L) {
			return 19;
		}
		if (flag == 131072L) {
			return 22;
		}
		return -1;
	}

	/**
	 * Converts a tab flag into its tab name.
	 *
	 * @param flag the tab flag
	 * @return the tab name, or an empty string if the flag is not known
	 */
	public static String getTabName(long flag) {
		// Only exact single-bit values are recognized. A combined mask such as 5 (1 | 4) falls
		// through to the empty string.
		if (flag == 1L) {
			return Rights.resourcesLabel;
		}
		if (flag == 2L) {
			return Rights.projectControlLabel;
		}
		if (flag == 4L) {
			return Rights.plannerLabel;
		}
		if (flag == 8L) {
			return Rights.costItemsLabel;
		}
		if (flag == 16L) {
			return Rights.approvalLabel;
		}
		if (flag == 32L) {
			return Rights.myWorkLabel;
		}
		if (flag == 64L) {
			return Rights.collaborationLabel;
		}
		if (flag == 128L) {
			return Rights.reportsLabel;
		}
		if (flag == 256L) {
			return Rights.systemLabel;
		}
		if (flag == 512L) {
			return Rights.usersLabel;
		}
		if (flag == 1024L) {
			return Rights.tab1024Label;
		}
		if (flag == 2048L) {
			return Rights.tab2048Label;
		}
		if (flag == 4096L) {
			return Rights.tab4096Label;
		}
		if (flag == 8192L) {
			return Rights.tab8192Label;
		}
		if (flag == 16384L) {
			return Rights.tab16384Label;
		}
		// Flag 32768 is reachable here, but getTabFlag never produces it, because that label maps
		// to 4.
		if (flag == 32768L) {
			return Rights.portfolioControlLabel;
		}
		if (flag == 65536L) {
			return Rights.tab65536Label;
		}
		if (flag == 131072L) {
			return Rights.documentsLabel;
		}
		// An empty string, not null, so callers can concatenate or compare the result without a
		// null check.
		return "";
	}

	public static boolean isGlobalFlag() {
		return globalFlag;
	}

	public static void setGlobalFlag(boolean flag) {
		globalFlag = flag;
	}

	/**
	 * Session timeout kept for sessions created later. It is only stored when the initial session
	 * is not an online one, and switchToOnline applies it to a newly created online session.
	 */
	private int timeout = 0;

	private static long uniqueIdCounter = 0;
	private static long temporaryIdCounter = 0;

	/**
	 * @return a number not returned before in this process (for generated names such as index
	 *         names)
	 */
	public static synchronized long newUniqueId() {
		return ++uniqueIdCounter;
	}

	/**
	 * @return a new temporary id for an object that has no id from the server yet
	 */
	public static synchronized long nextTemporaryId() {
		return ++temporaryIdCounter;
	}

	/** Set when the applet reuses the sandbox of an earlier applet instance. */
	private static boolean sandboxReused = false;

	public static void setSandboxReused(boolean reused) {
		sandboxReused = reused;
	}

	/** Set when the session's login loop succeeded in the GUI constructor. */
	public boolean loginSucceeded = false;

	private String lastStatusText = "";

	private boolean statusPending = false;

	/** Registered objects; GUICleaner entries are cleaned up on applet exit. */
	private LongObjectList cleanerList = new LongObjectList(12);

	/**
	 * Constructor used without the GUI, with no splash or tabs. A training file takes precedence
	 * over the light-session switch.
	 */
	public Client(String databaseLabel, String trainingFilePath, boolean useLightClientSession) {
		try {
			// make sure we track the Client
			StaticContainer.getInstance().client = this;

			if (trainingFilePath != null && trainingFilePath.length() > 0) {
				setSession(new TrainingClientSession(databaseLabel, trainingFilePath));
			} else {
				if (useLightClientSession) {
					setSession(new LightClientSession(databaseLabel));
				} else {
					setSession(new OnlineClientSession(databaseLabel));
				}
			}

			// sessionConflict is never set in this constructor, so prepareClient runs unless a
			// session constructor sets it through the static client reference.
			if (!sessionConflict) {
				prepareClient();
			}
		} catch (Throwable e) {
			// Any failure is reported rather than rethrown, so the constructed Client may hold no
			// session.
			ErrorProcessing.reportWithContext(e, "Initializing PSNext (Client constructor) without GUI");
		}
	}

	/**
	 * Delegates with a null sandbox; the session constructors receive that null.
	 */
	public Client(URL servletURL, String databaseLabel, boolean userNameDisabled, String userName, char[] password,
			int timeout, String localeList, boolean compactMode) {
		this(null, servletURL, databaseLabel, userNameDisabled, userName, password, timeout, localeList, compactMode);
	}

	/**
	 * Main GUI constructor. Order matters: locale first, so that later messages are localized;
	 * then the session; then images, panels and tabs; finally tab selection and window placement
	 * in a separate try block, so a layout failure cannot abort startup.
	 */
	public Client(Sandbox sb, URL servletURL, String databaseLabel, boolean userNameDisabled, String userName,
			char[] password, int timeout, String localeList, boolean compactMode) {
		this.servletURL = servletURL;
		LinkData linkData = null;
		String linkDataStr = null;
		try {
			// Remove ; at beginning if there is one
			if (localeList != null && localeList.startsWith(";"))
				localeList = localeList.substring(1);

			// Remove ; at end if there is one
			if (localeList != null && localeList.endsWith(";"))
				localeList = localeList.substring(0, localeList.length() - 1);

			// Establish the locale. First, make sure there's something in localeList.
			// If not, then we use the local machine's locale.
			String theLang = Locale.getDefault().getLanguage();
			// The result is discarded; the call has no effect on the logic below.
			Locale.getDefault().getCountry();
			// An empty or missing list falls back to the platform default list, so localeList is
			// never null below.
			if (localeList == null || localeList.length() == 0) {
				localeList = Util.getDefaultLocaleList();
			}

			// Next, figure out if the localeList is of the form en_US;de_DE;fr_FR
			// We use an InstanceList for this.
			if (localeList.indexOf(';') == -1) {
				// Not a semicolon-delimited list. So, it's simply en/US or da/DK, etc.
				if ((!theLang.equalsIgnoreCase(localeList)) || compactMode) {
					ExtResourceBundle.changeLocale(localeList, true);
					if (compactMode) {
						Util.storeLocale(localeList);
					}
				}
			} else {
				// Then it must be a semicolon-delimited list of locales. First, we try to get
				// Language out of the properties.
				String language = (String) Util.getIniProperties().get("Language");
				if (language == null) {
					language = "";
				}
				if (language.length() == 0) {
					// use local computer value
					language = theLang;
				}

				// Now, we have to see if language is in the list. If it isn't use
				// the first item.
				InstanceList list = new InstanceList();
				list.parseValidList(localeList);

				// list.get(0) assumes parseValidList produced at least one entry; the earlier
				// trimming of leading and trailing ';' keeps an empty first entry from being
				// picked.
				if (!list.contains(language)) {
					ExtResourceBundle.changeLocale((String) list.get(0), true);
				} else {
					ExtResourceBundle.changeLocale(language, true);
				}
			}

			// Checked before the client registers itself in StaticContainer, so a conflicting
			// client never becomes the static instance.
			if (sessionConflict) {
				MessageDialog.showMessage(resourceBundle, "Multi_session_error", 0);
				return;
			}

			// make sure we track the Client
			StaticContainer.getInstance().client = this;

			// The status UI is only necessary for the GUI mode.
			if (Util.isGuiMode())
				statusUI.createSplash();
			// exit() here does not return from the constructor; if the exit is vetoed or does not
			// end the process, startup continues with an unsupported Java.
			if (!checkJavaVersion()) {
				exit();
			}

			Properties app = Util.getIniProperties();

			// Check if we're to run in ONLINE or OFFLINE mode
			String mode = app.getProperty("Mode", "online");

			// A database label selects a training session ahead of the ini Mode setting.
			if ((databaseLabel != null) && (databaseLabel.length() > 0)) {
				setSession(new TrainingClientSession(statusUI, sb, databaseLabel, servletURL, userNameDisabled,
						userName, password, localeList, compactMode));
			} else if (mode.equalsIgnoreCase("offline")) {
				// Existing online and offline sessions are reused, so a second construction
				// through the same instance does not log in twice.
				if (offlineSession == null) {
					offlineSession = new OfflineClientSession(statusUI, sb, servletURL, userNameDisabled, localeList,
							compactMode);
				}
				setSession(offlineSession);
			} else {
				if (onlineSession == null) {
					onlineSession = new OnlineClientSession(statusUI, sb, servletURL, userNameDisabled, userName,
							password, localeList, compactMode);
				}
				setSession(onlineSession);
			}

			// Check if we're to run in DEBUG mode
			if ((app.getProperty("DebugMode") != null) && "true".equalsIgnoreCase(app.getProperty("DebugMode")))
				Util.setDebugMode(true);

			// Check if we're to run in TEST mode
			if ((app.getProperty("TestMode") != null) && "true".equalsIgnoreCase(app.getProperty("TestMode")))
				Util.setTestMode(true);

			// Check if we're to run in HELPEDIT mode
			if ((app.getProperty("HelpEditMode") != null) && "true".equalsIgnoreCase(app.getProperty("HelpEditMode")))
				Util.setTestMode(true);

			// Collect link data for later
			String shortName = Util.getShortName(Util.getAppContext().getServletUrl());
			// A link stored per server short name is consumed once: it is removed from the ini
			// file and saved immediately, so a later start does not replay it.
			String linkDataKey = "LinkData." + shortName;
			linkDataStr = app.getProperty(linkDataKey, null);
			if (linkDataStr != null) {
				linkData = new LinkData(linkDataStr);
				app.remove(linkDataKey);
				Util.saveIniProperties(app);
			}

			prepareClient();

			// Online sessions take the timeout now. Other sessions keep it in the field until
			// switchToOnline applies it.
			if (getPersistentSession() instanceof OnlineClientSession) {
				getPersistentSession().setTimeout(timeout);
			} else {
				this.timeout = timeout;
			}

			// A rejected or cancelled login exits without saving the session (exit(false)) and
			// stops construction.
			if (session.runLoginLoop()) {
				loginSucceeded = true;
				CursorMgr.pushWaitCursor();
			} else {
				// Login did not succeed
				exit(false);
				return;
			}

			// Ask for the help system session here
			Help.startSession();

			// Add key listener for decimal separator
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.addKeyEventDispatcher(new DecimalSeparatorKeyEventDispatcher());

			// The leading major and minor numbers are parsed. For example, "1.8.0_202" gives 1.8,
			// "11.0.2" gives 11.0 and "9" or "9-ea" gives 9.0; a string without a leading number
			// gives 0.
			double currentJavaVersion = parseJavaVersion(System.getProperty("java.version"));

			// setIconImages is looked up by reflection so the code also loads on platforms whose
			// Frame lacks it; getMethod throws rather than returning null when the method is
			// missing, so the else branch below is reached only if that changes.
			if (currentJavaVersion >= 1.6) {
				ArrayList icons = new ArrayList();
				icons.add(ImageUtil.loadImage("r3logo16.gif"));
				icons.add(ImageUtil.loadImage("pslogo32.gif"));
				icons.add(ImageUtil.loadImage("pslogo64.gif")); 
				Class<?>[] classParms = new Class<?>[1];
				classParms[0] = List.class;
				Method iconsSetter = getBaseFrame().getClass().getMethod("setIconImages", classParms);
				if (iconsSetter != null) {
					Object[] methodArgs = new Object[1];
					methodArgs[0] = icons;
					iconsSetter.invoke(getBaseFrame(), methodArgs);
				} else {
					Verify.isTrue(false, "Expected to be able to invoke setIconImages!");
					// Set icon for base frame
					getBaseFrame().setIconImage(ImageUtil.loadImage("r3logo16.gif"));
				}
			} else {
				// Set icon for base frame
				getBaseFrame().setIconImage(ImageUtil.loadImage("r3logo16.gif"));
			}
			log.debug("Icon for base frame set.");

			// Load images
			statusUI.setStatusText(resourceBundle.getString("Loading_images_"));
			// The image manager is tied to the main panel, so the panel must exist before images
			// load and before createPanels sets its layout.
			mainPanel = new JPanel();
			imageManager = new ImageManager(mainPanel);
			statusUI.incrementProgress();

			instanceManager = new InstanceManager();

			// Create the main client panels.
			createPanels();

			// Flag a pending restart while the tabs are being built.
			((PersistentClientSession) session).restartPending = true;
			statusUI.incrementProgress();

			// If we couldn't figure out the tabs, something was off.
			if (!createTabs()) {
				MessageDialog.showMessage(resourceBundle, "You_currently_do_not", 0);
				exit();
			}
		} catch (Throwable e) {
			ErrorProcessing.reportWithContext(e, "Initializing PSNext (Client constructor)");
			exit();
		} finally {
			// Cleared even after an exception, otherwise every later synchronizeData call would
			// silently be skipped.
			if (session != null) {
				((PersistentClientSession) session).restartPending = false;
			}
		}

		// Indicate that the configuration process is complete.
		initialized = true;

		// We perform this in a separate try/catch block from the one above to make
		// sure that a failure to set default location/page won't abort the whole
		// client.
		try {
			// Make sure the help session is started here
			Help.configure(getUserOptions().getGlobalOptions().getHelpOptions());

			// Disable help if the help servlet is missing
			if (Util.hasLocalServer() && Util.isHelpServletMissing()) {
				Help.setEnabled(false);
				getUserOptions().getGlobalOptions().getHelpOptions().setEnabled(false);
			}

			// On activation, the sandbox and title are updated before the component saves its
			// state.
			instanceManager.addActivatingListener(new InstanceManager.ActivatingListener() {
				@Override
				public void onActivate(final Component component) {
					respondToComponentChange();
					saveComponentState(component);
				}
			});
			// A component that is not a ClientListener counts as dirty, so deactivation treats
			// unknown components conservatively.
			instanceManager.addDeactivatingListener(new InstanceManager.DeactivatingListener() {
				@Override
				public boolean onDeactivate(final Component component) {
					return isComponentDirty(component);
				}
			});

			// Tab selection needs the activation listener already registered so that the sandbox's
			// active tab and the frame title follow the selection.
			selectInitialTab(linkData);

			// Restore window location (in standalone mode only).
			Frame baseFrame = ClientFrame.getInstance();
			// The frame exists only in standalone mode; an applet keeps the browser's layout.
			if (baseFrame != null) {
				UserOptions.WindowState windowState = getUserOptions().getWindowState();
				log.debug("Restoring window state: " + windowState);

				Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
				// With no saved state the frame is inset by 1/20 of the screen and sized to 9/10
				// of it; on a 1920x1080 screen that is x 96, y 54, width 1728, height 972.
				if (windowState == null) {
					baseFrame.setBounds(screenDim.width / 20, screenDim.height / 20, screenDim.width * 9 / 10,
							screenDim.height * 9 / 10);
				} else if (Util.useDefaultBoundsForMaximized()
						&& (windowState.getBasicState() == Frame.MAXIMIZED_BOTH)) {
					baseFrame.setBounds(screenDim.width / 20, screenDim.height / 20, screenDim.width * 9 / 10,
							screenDim.height * 9 / 10);
					baseFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
				} else {
					// The saved bounds are clipped to the current screen, in case the saved
					// position lies on a display that is no longer attached.
					Rectangle bounds = new Rectangle(windowState.getLocation(), windowState.getSize());
					Util.fitToScreen(bounds);
					baseFrame.setBounds(bounds);
					baseFrame.setExtendedState(windowState.getBasicState());
				}
			}

			// If there was link data we activate it now.
			if (linkData != null) {
				// The original link string, not the parsed LinkData, is passed, because activate
				// decodes and parses it again.
				activate(linkDataStr);
			}
		} catch (Throwable e) {
			Verify.warn(e, "Couldn't set location or index. Using default.");
		} finally {
			// Runs even on failure, so the splash is always disposed and the status shows
			// initialization as finished.
			showStatus(resourceBundle.getString("PSNext_initialization"));
			setProgressText(resourceBundle.getString("Initialization"));
			statusUI.disposeSplash();
		}
		CursorMgr.resetAllCursors();

		// We invoke the user session logged in command for the sandbox.
		try {
			// The LOGIN custom command is optional; a null event info means no command is
			// registered and nothing is fired.
			CustomCommandEventInfo commandEventInfo = session.sandbox.getCustomCommands().getCommands().findDuplicateEvent(
					ClientCommands.LOGIN.longValue(), null);
			if (commandEventInfo != null) {
				InvokeAPIEvent additionalInfo = new InvokeAPIEvent(session.getSandbox(), commandEventInfo,
						null, null, null);
				APIClientEvent.fire(session.getSandbox(), additionalInfo, commandEventInfo);
			}
		} catch (Throwable e) {
			ErrorProcessing.reportWithContext(e, "Running UI Command");
		}

		// Fired after the login command, so handlers of event 40 see the client fully built.
		try {
			// 40: user login event
			session.getSandbox().getEventDispatcher().fire(SandboxEvent.create(40, session.getSandbox(),
					session.getUser()));
		} catch (ExtException e) {
			ErrorProcessing.reportWithContext(e, "Triggering a user login");
		}
		// Both background threads start only after a completed construction; an early return above
		// skips them.
		startMemoryHint();
		PerformanceAuditor.StartupTimeRecorder.finish();

		startMaintenance();
	}



	/**
	 * Checks whether the running Java version is supported and tells the user
	 * if it is not.
	 *
	 * @return true if the client can run with this Java version
	 */
	public boolean checkJavaVersion() {
		// Accepts Java 1.6.0 update 10 or later, or any 1.6.0 from Apple, 1.6.x with x above 0,
		// 1.7+, and any major version above 1.
		boolean canRun = false;

		String versionNumber = System.getProperty("java.version");
		String vendor = System.getProperty("java.vendor");

		// '.', '_' and '-' are all treated as separators. For example, "1.6.0_10" gives [1, 6, 0,
		// 10] and passes, "1.6.0_07" gives update 7 and fails, and "11.0.2" passes on the first
		// part alone.
		String[] versionNumberParts = versionNumber.replace('.', ':').replace('_', ':').replace('-', ':').split(":");
		int oneDigit = Integer.parseInt(versionNumberParts[0]);
		if (oneDigit > 1) {
			canRun = true;
		} else if (oneDigit == 1) {
			int twoDigits = Integer.parseInt(versionNumberParts[1]);

			if (twoDigits > 6) {
				canRun = true;
			} else if (twoDigits == 6) {
				int threeDigits = Integer.parseInt(versionNumberParts[2]);
				if (threeDigits > 0)
					canRun = true;
				else if (threeDigits == 0) {
					if ((vendor != null) && (vendor.indexOf("Sun") != -1)) {
						// break out the Update
						String update = versionNumberParts[3];
						int updateNumber = Integer.parseInt(update);
						if (updateNumber >= 10)
							canRun = true;
					} else if (vendor.indexOf("Apple") != -1) {
						canRun = true;
					}
				}
			}
		}

		// Display message if version number is incorrect
		if (!canRun) {
			// The property is read again because versionNumber is only reused for the message
			// text.
			versionNumber = System.getProperty("java.version");
			String versionInfo = versionNumber + resourceBundle.getString("_by_") + vendor;
			if (vendor != null) {
				if (vendor.indexOf("Sun") != -1) {
					MessageDialog.showMessage(resourceBundle, "Newer_version_of_java_required_0", new Object[] {versionInfo},
							0);
				} else if (vendor.indexOf("Apple") != -1) {
					MessageDialog.showMessage(resourceBundle, "OSX_Newer_version_of_java_required_0", new Object[] {versionInfo},
							0);
				} else
					MessageDialog.showMessage(resourceBundle, "Java_version_not_supported_0",
							new Object[] {versionInfo}, 0);
			} else
				MessageDialog.showMessage(resourceBundle, "Java_version_not_supported_0",
						new Object[] {versionInfo}, 0);
		}

		return canRun;
	}

	/** @return the leading major.minor number of a Java version string, or 0 if there is none */
	private static double parseJavaVersion(String version) {
		Matcher m = Pattern.compile("^(\\d+)(?:\\.(\\d+))?").matcher(version == null ? "" : version);
		if (!m.find())
			return 0;
		return Double.parseDouble(m.group(1) + "." + (m.group(2) != null ? m.group(2) : "0"));
	}

	/** Starts physical memory hint if the user has specified. */
	private void startMemoryHint() {
		// The hint thread is shared across Client instances. A second client registers the
		// existing thread again rather than starting another.
		if (getUser().getUserOptions().getGlobalOptions().isUseTimer()) {
			if (PhysicalMemoryHint.instance == null) {
				PhysicalMemoryHint.instance = new PhysicalMemoryHint(getUser().getUserOptions().getGlobalOptions()
						.getTimeoutMillis());
				StaticContainer.registerThread(PhysicalMemoryHint.instance);
				PhysicalMemoryHint.instance.start();
			} else {
				StaticContainer.registerThread(PhysicalMemoryHint.instance);
			}
		}
	}

	/** Starts the maintenance thread. */
	private void startMaintenance() {
		// Like the memory hint, one maintenance thread per process; doExit stops it and clears the
		// instance so a later start creates a fresh one.
		if (MaintUtils.instance == null) {
			MaintUtils.instance = new MaintUtils();
			StaticContainer.registerThread(MaintUtils.instance);
			MaintUtils.instance.start();
		} else {
			StaticContainer.registerThread(MaintUtils.instance);
		}
	}

	/**
	 * Only dockable components have an instance state to refresh; other tabs are skipped.
	 */
	public void updateInstanceStates() {
		if (instanceManager != null) {
			for (Iterator i = instanceManager.iterator(); i.hasNext();) {
				Component instance = (Component) i.next();
				if (instance instanceof DockableComponent) {
					((DockableComponent) instance).getInstanceState().update(session.getSandbox());
				}
			}
		}
	}

	/**
	 * Selection priority: the tab named by the link; then the reports tab if a default report is
	 * set; then the tab saved in the layout map; finally the leftmost tab.
	 */
	private void selectInitialTab(LinkData linkData) {
		Component selectedComponent = null;

		// First we look for a specified tab
		if (linkData != null) {
			selectedComponent = instanceManager.getComponentByTitle(linkData.getComponent(), false);
		}

		// If no tab found, we give reporting preference
		if (selectedComponent == null) {
			if (getUserOptions().getReportsOptions().getDefaultReport() != null) {
				selectedComponent = instanceManager.getComponentByTitle(Rights.reportsLabel, false);
			}
		}

		// If still no tab found, we go by the layoutItemMap
		if (selectedComponent == null) {
			selectedComponent = instanceManager.getComponentByTitle(getUserOptions().getLayoutItemMap()
					.getSelectedTab(), false);
		}

		// Activate the selected component
		instanceManager.setSelectedComponent(null);
		if (selectedComponent != null) {
			instanceManager.setSelectedComponent(selectedComponent);
		} else {
			// Use whatever tab is available, starting from the left
			Iterator iter = instanceManager.iterator();
			// With no tabs at all nothing is selected and the sandbox keeps no active tab.
			if (iter.hasNext())
				instanceManager.setSelectedComponent((Component) iter.next());
		}
	}

	/**
	 * Resets the initialized flag before a new configuration; the constructors set it to true
	 * again only after tabs exist.
	 */
	private void prepareClient() {
		initialized = false;
		Util.setServerSideFlag(true);
		// Lets go ahead and log the version information
		log.info("Client Version: " + PSNextVersions.hotfixVersion.getName() + " / " + Util.getBuildVersion());
	}

	/**
	 * Return the persistence session that is currently active.
	 * 
	 * @return PersistentClientSession object
	 */
	public PersistentClientSession getPersistentSession() {
		return session;
	}

	/** @see #setSession(PersistentClientSession) */
	public void setPersistentSession(PersistentClientSession clientSession) {
		setSession(clientSession);
	}

	/** @return the active session, as a ClientSession */
	public ClientSession getCurrentSession() {
		return session;
	}

	/** @return how the active session saves projects (the "perform save in background" setting) */
	public ClientSession.SaveSettings getSaveManager() {
		return session.getSaveSettings();
	}

	/** @return true if the active session is an online one */
	public boolean isOnline() {
		return session instanceof OnlineClientSession;
	}

	/** @return the offline session, or null if none has been instantiated */
	public OfflineClientSession getOfflineClientSession() {
		return offlineSession;
	}

	/**
	 * Assign the active persistence session.
	 *
	 * @param clientSession
	 *            PersistentClientSession object to manage
	 */
	public void setSession(PersistentClientSession clientSession) {
		// The session's user is rebound to the session's own sandbox, so switching sessions never
		// leaves the user pointing at the previous session's sandbox.
		session = clientSession;
		connected = true;

		if ((session != null) && (((ClientSession) session).user != null)
				&& (((ClientSession) session).user.getSandbox() != session.sandbox)) {
			((ClientSession) session).user.setSandbox(session.sandbox);
		}

		// Must follow the assignment, because the offline flag is derived from the new session's
		// type.
		updateOfflineFlag();
	}

	/** Update the offline mode flag so it matches the current session. */
	private void updateOfflineFlag() {
		Util.setOfflineMode(session instanceof OfflineClientSession);
	}

	/**
	 * Check whether the stored login name and database match the current
	 * sessions.
	 *
	 * @return Whether the users match.
	 * @throws ExtException A wrapper for all kinds of exceptions.
	 */
	private boolean checkSameUser() throws ExtException {
		// We compare information based on what's in the registry
		Properties registry = Util.getIniProperties();
		// "R" and "RD" hold the login name and the database id from a previous run. Either absent
		// means there is no constraint; a mismatch blocks the switch with a message.
		String loginName = registry.getProperty("R");
		if ((loginName != null) && !loginName.equalsIgnoreCase(getPersistentSession().getLoginName())) {
			MessageDialog.showMessage(resourceBundle, "You_are_not_logged_in_as_the", 0);
			return false;
		} else {
			String previousDatabaseId = registry.getProperty("RD");
			// The database check is skipped when no online session exists.
			if ((previousDatabaseId != null) && (onlineSession != null)
					&& !previousDatabaseId.equalsIgnoreCase(onlineSession.getDBReqHeader().getConnParam().getDomainPath())) {
				MessageDialog.showMessage(resourceBundle, "You_are_not_connected_to_the", 0);
				return false;
			}
		}
		return true;
	}

	/**
	 * Check whether the given session can connect to the online session.
	 *
	 * @param session
	 *            session to test.
	 * @throws ExtException A wrapper for all kinds of exceptions.
	 * @return Whether the connection matches.
	 */
	private boolean canConnectOnline(ClientSession session) throws ExtException {
		Properties registry = Util.getIniProperties();
		String previousDatabaseId = registry.getProperty("RD");
		try {
			String servletURL = session.getServletURL();
			int lastInd = servletURL.indexOf("PSServlet");

			// Strip PSServlet off the url
			if (lastInd > 0) {
				servletURL = servletURL.substring(0, lastInd - 1);
			}
			String previousServerURL = registry.getProperty("RDA");
			// Blocks only when both the stored database id and the stored server address exist and
			// both differ from this server's short name; a match on either one allows the
			// connection.
			if ((previousDatabaseId != null)
					&& !previousDatabaseId.equalsIgnoreCase(Util.getShortName(new URL(servletURL)))
					&& (previousServerURL != null)
					&& !previousServerURL.equalsIgnoreCase(Util.getShortName(new URL(servletURL)))) {
				MessageDialog.showMessage(resourceBundle, "You_are_not_connected_to_the", 0);
				return false;
			}
		} catch (MalformedURLException e) {
			throw ExtException.wrap(
					e,
					"Problem while trying to determine if the offline session can connect to the online session.");
		}
		return true;
	}

	/**
	 * Get the current OfflineClientSession if it is already created. If none
	 * exists, then create one from the online session and log in.
	 *
	 * @return the current offline client session
	 * @throws ExtException A wrapper for all kinds of exceptions.
	 */
	public ClientSession getOfflineSession() throws ExtException {
		if (!checkSameUser())
			return null;

		// Offline mode is forced on only for the login and restored in finally, so creating the
		// offline session does not by itself switch the client offline.
		boolean offlineModeBefore = Util.isOfflineMode();
		if (offlineSession == null) {
			try {
				offlineSession = new OfflineClientSession(onlineSession);
				if (offlineSession.ensureLogin()) {
					Util.setOfflineMode(true);
					// A null result means the startup data could not be loaded; it is turned into
					// an exception, which the catch wraps again.
					if (offlineSession.login() == null) {
						throw new ExtException("Problem getting offline ClientSession startup data.");
					}
				} else {
					// Dialog not accepted
					offlineSession = null;
				}
			} catch (Throwable t) {
				throw ExtException.wrap(t, "Error getting offline ClientSession.");
			} finally {
				Util.setOfflineMode(offlineModeBefore);
			}
		}

		// Exposed fields and view tables are rebuilt on every call, not just when the session is
		// first created.
		if (offlineSession != null) {
			TableDef.validateExposedFields(offlineSession.getSessionData(), offlineSession.getDBReqHeader());
			ViewDefinition.createAllTables(offlineSession.getSandbox(), offlineSession.getSessionData(),
					offlineSession.getDBReqHeader());
		}

		return offlineSession;
	}

	/**
	 * Get the current OnlineClientSession if it is already created. If none
	 * exists, then create one from the offline session and log in.
	 *
	 * @return the current online client session
	 * @throws ExtException A wrapper for all kinds of exceptions.
	 */
	public ClientSession getOnlineSession() throws ExtException {
		// Mirror of getOfflineSession, except that the server must first pass canConnectOnline; a
		// refusal leaves no online session and returns null.
		boolean offlineModeBefore = Util.isOfflineMode();
		if (onlineSession == null) {
			try {
				onlineSession = new OnlineClientSession(offlineSession);
				if (canConnectOnline((ClientSession) onlineSession)) {
					if (onlineSession.ensureLogin()) {
						Util.setOfflineMode(false);
						if (onlineSession.login() == null) {
							throw new ExtException("Problem getting online ClientSession startup data.");
						}
					} else {
						// Dialog not accepted
						onlineSession = null;
					}
				} else {
					onlineSession = null;
				}
			} catch (Throwable t) {
				throw ExtException.wrap(t, "Error getting online ClientSession.");
			} finally {
				Util.setOfflineMode(offlineModeBefore);
			}
		}

		return onlineSession;
	}

	/**
	 * Switches to offline.
	 *
	 * @return OfflineClientSession The offline client session we switched to, or
	 *         null if no login could take place.
	 * @throws Throwable Thrown when a problem occurs
	 */
	public OfflineClientSession switchToOffline() throws Throwable {
		if (!checkSameUser())
			return null;

		// A session that is already loaded is reactivated without a login; otherwise the login
		// loop runs.
		if ((offlineSession != null) && offlineSession.isSessionLoaded()) {
			try {
				// Activate the offline client session without asking for login
				setSession(offlineSession);
				// Refreshed after setSession, because validateExposedFields and createViewTables
				// read the current session through Util.
				offlineSession.initialRefresh();
				TableDef.validateExposedFields(Util.getSessionData(), Util.getDBReqHeader());
				ViewDefinition.createAllTables(Util.getSandbox(), Util.getSessionData(), Util.getDBReqHeader());
			} catch (Throwable t) {
				// We discard the session for the next time around
				offlineSession = null;
				setSession(onlineSession);
				throw t;
			}
		} else {
			try {
				if (offlineSession == null) {
					offlineSession = new OfflineClientSession(onlineSession);
				}
				// The user object is carried over before activation so setSession rebinds it to
				// the offline sandbox.
				if (onlineSession != null)
					offlineSession.setUser(onlineSession.getUser());

				// Activate the offline client session
				setSession(offlineSession);
				// A cancelled login falls back to online and resynchronizes the normal tabs; the
				// method then returns null.
				if (!offlineSession.runLoginLoop()) {
					// We discard the session for the next time around
					offlineSession = null;
					setSession(onlineSession);
					validateData(true);
				}
			} catch (Throwable t) {
				// We discard the session for the next time around
				offlineSession = null;
				setSession(onlineSession);
				validateData(true);
				throw ExtException.wrap(t, "Error activating offline session.");
			}
		}

		return offlineSession;
	}

	/**
	 * Switches back to online.
	 *
	 * @return OnlineClientSession client session
	 * @throws Throwable Thrown when a problem occurs
	 */
	public OnlineClientSession switchToOnline() throws Throwable {
		// A loaded online session only needs a data resynchronization; setSession must come first
		// so synchronizeData works on the online sandbox.
		if ((onlineSession != null) && onlineSession.isSessionLoaded()) {
			try {
				setSession(onlineSession);
				synchronizeData(true, null);
			} catch (Throwable t) {
				onlineSession = null;
				setSession(offlineSession);
				throw t;
			}

		} else {
			try {
				if (onlineSession == null) {
					onlineSession = new OnlineClientSession(offlineSession);
				}
				// Rejected servers leave the offline session active and return null without any
				// message beyond canConnectOnline's.
				if (canConnectOnline((ClientSession) onlineSession)) {
					// Activate the online client session if login is ok
					setSession(onlineSession);
					if (offlineSession != null)
						onlineSession.setUser(offlineSession.getUser());
					// Applies the timeout kept from construction when the client started offline.
					onlineSession.setTimeout(timeout);
					if (!onlineSession.runLoginLoop()) {
						// We discard the session for the next time around
						onlineSession = null;
						setSession(offlineSession);
						validateData(true);
					}
				} else {
					onlineSession = null;
				}
			} catch (Throwable t) {
				// We discard the session for the next time around
				onlineSession = null;
				setSession(offlineSession);
				validateData(true);
				throw ExtException.wrap(t, "Error activating online session.");
			}
		}

		return onlineSession;
	}

	/**
	 * @return true if an online session has been instantiated
	 */
	public boolean hasOnlineSession() {
		return onlineSession != null;
	}

	/**
	 * @return true if an offline session has been instantiated
	 */
	public boolean hasOfflineSession() {
		return offlineSession != null;
	}

	/**
	 * Switches to the offline session and transfers the user options from the
	 * online session.
	 *
	 * @return the active session
	 * @throws Throwable
	 */
	public PersistentClientSession goOffline() throws Throwable {
		// Shutdown help system
		com.selsaza.psnext.util.Help.goOffline();
		// If the switch was refused or cancelled, offlineSession is null and the option transfer
		// below is skipped.
		switchToOffline();

		if (offlineSession != null) {
			try {
				// Save the online session
				onlineSession.saveOnExit();

				// Make offline session current user of online session
				offlineSession.synchronizeWithOnline();

				// Transfer all user options from the online session to
				// the offline session.
				offlineSession.setUserOptions(onlineSession.getUserOptions());

				// Save everything from current user options to the offline session
				offlineSession.saveUserOptions();

				// Event 38 is fired only after the options are saved offline; listeners see the
				// completed transfer.
				Util.getSandbox().getEventManager().fireEvent(this, 38);
			} catch (Throwable t) {
				// Any failure drops the offline session and switches back online before
				// rethrowing.
				offlineSession = null;
				// We must go back to online mode
				switchToOnline();
				throw t;
			}
		}

		return session;
	}

	/**
	 * Switches to the online session and transfers the user options from the
	 * offline session.
	 *
	 * @return the active session
	 * @throws Throwable
	 */
	public PersistentClientSession goOnline() throws Throwable {
		com.selsaza.psnext.util.Help.initHelp();
		// The offline session is saved only when the online switch succeeded.
		switchToOnline();
		if (onlineSession != null) {
			// Save the offline session
			offlineSession.saveOnExit();

			// Make online session current user of offline session
			boolean pendingChanges = UserProcessor.hasLocks(((ClientSession) session).dbReqHeader,
					((ClientSession) session).sessionData, session.getUser().getInternalID());
			if (!onlineSession.loginWithPendingFlag(pendingChanges, true)) {
				throw new ExtException("Error activating online session.");
			}

			// Transfer all user options from the offline session to
			// the online session.
			onlineSession.setUserOptions(offlineSession.getUserOptions());

			// Then persist
			onlineSession.saveUserOptions();

			// Set reference to online session
			User user = getUser();
			// The user is rebound explicitly because the option transfer may leave it on the
			// offline sandbox.
			if ((user != null) && (user.getSandbox() != onlineSession.sandbox))
				user.setSandbox(onlineSession.sandbox);
		}

		return session;
	}

	/**
	 * Switches between the online and the offline session.
	 *
	 * @throws Throwable
	 */
	public void toggleOnlineOffline() throws Throwable {
		// The progress bar is stopped and the title refreshed in finally, even if the switch
		// throws.
		ProgressStatusBar.start();
		try {
			// Find out which direction to go
			PersistentClientSession currentSession = session;

			// The open tabs are recorded first: the switch hands these options on, and the tabs
			// are rebuilt from their layout map.
			getUserOptions().setLayoutItemMap(instanceManager.createLayoutItemMap(session.sandbox));

			// Perform the change over
			if (session == offlineSession) {
				// Currently offline
				goOnline();
			} else {
				// Currently online
				goOffline();
			}

			// Active session has changed - therefore we must rebuild the tabs
			if (session != currentSession) {
				// The title of the current tab is captured before clearing, because the rebuilt
				// tabs are new components and are matched again by title.
				String id = instanceManager.getSelectedTitle();

				// The tab id is reset to -1 along with the components.
				clearTabs();

				// The next step will add new components:
				createTabs();

				// We reselect the current tab.
				Component selectedComponent = instanceManager.getComponentByTitle(id, false);
				if (selectedComponent != null) {
					instanceManager.setSelectedComponent(selectedComponent);
				}
			}
		} finally {
			ProgressStatusBar.stop();
			refreshTitle();
		}
	}

	/** Clients use this class to maintain tab ids */
	public static class DummyComponent extends JPanel implements TabIdProvider {
		/** Title displayed on the tab */
		public String title;

		/** Long value that identifies what is displayed on the tab */
		public long tabId;

		/** Layout preferences applied to the created component */
		public LayoutPreferenceList layoutPreferenceList;

		/**
		 * When null, getLayoutItem and createComponent look it up by title in the user's layout
		 * map on first use.
		 */
		public LayoutActionItem actionItem;

		/**
		 * Constructs the DummyComponent
		 *
		 * @param _title Title of the component
		 * @param _displayInt ID of the component
		 */
		public DummyComponent(String _title, long _displayInt) {
			// This form leaves layoutPreferenceList and actionItem null; they are resolved lazily.
			title = _title;
			tabId = _displayInt;
		}

		/**
		 * Constructs the DummyComponent
		 *
		 * @param _layoutPreferenceList List of preferences
		 * @param role
		 */
		public DummyComponent(LayoutPreferenceList _layoutPreferenceList, LayoutActionItem role) {
			layoutPreferenceList = _layoutPreferenceList;
			actionItem = role;
			// Title and id come from the action item; the item must not be null.
			title = actionItem.getName();
			tabId = actionItem.getTabId();
		}

		/**
		 * @see com.selsaza.psnext.util.TabIdProvider#getTabId()
		 */
		@Override
		public long getTabId() {
			return tabId;
		}

		/**
		 * Returns null when no action item can be found for the title.
		 */
		public LayoutItem getLayoutItem() {
			if (actionItem == null) {
				LayoutItemMap map = getClient().session.sandbox.getUserOptions().getLayoutItemMap();
				if (map != null)
					actionItem = (LayoutActionItem) map.get(title);
			}
			return (actionItem != null) ? actionItem.getCargoItem() : null;
		}

		/**
		 * Converts into the appropriate component.
		 *
		 * @return Returns new component instance
		 */
		public JPanel createComponent() {
			// A new component is created on each call; this placeholder does not cache it.
			JPanel actualComponent = getClient().createComponent(tabId, true);
			if (actualComponent instanceof DockableComponent) {
				if (actionItem == null) {
					LayoutItemMap map = getClient().session.sandbox.getUserOptions().getLayoutItemMap();
					if (map != null)
						actionItem = (LayoutActionItem) map.get(title);
				}
				if (actionItem != null) {
					LayoutItem layout = actionItem.getCargoItem();
					// A layout with content is applied from the stored preferences (type 14 for
					// this tab) when present, otherwise from the action item; an empty layout gets
					// the component's default layout.
					if ((layout != null) && (layout.getPortData() != null)) {
						if (layoutPreferenceList == null) {
							// Load from database case
							layoutPreferenceList = (LayoutPreferenceList) getUserOptions().getViewPreferences()
									.getList(14, tabId);
						}
						if (layoutPreferenceList != null) {
							layoutPreferenceList.applyItem(actualComponent, layout, true);
						} else {
							((DockableComponent) actualComponent).applyLayout(actionItem, true);
						}
					} else {
						((DockableComponent) actualComponent).applyDefaultLayout();
					}
				}
			} else if (actualComponent instanceof ReportDisplayPanel) {
				// Only workspace items wrapping a master report open a report on creation; other
				// report tabs start empty.
				if (actionItem instanceof Workspace) {
					LayoutActionItem layoutItem = ((Workspace) actionItem).getLayoutItem();
					if (layoutItem instanceof MasterReport) {
						((ReportDisplayPanel) actualComponent).reportPanel.showReport(
								(MasterReport) layoutItem, null, 0, Util.getSandbox().getReportContext(), null, 0L,
								null);
					}
				}
			}
			return actualComponent;
		}
	}

	/** Undo manager shared by the planner components */
	public ExtUndoManager undoManager = null;

	/** Linked hash map with all tabs in the order they appear */
	private static LinkedHashMap tabs;

	/**
	 * All planner-style tabs share one undo manager, created lazily on first use.
	 */
	private void attachUndoManager(long tabId) {
		if (undoManager == null) {
			undoManager = new ExtUndoManager(Util.getSandbox());
		}
		installUndoManager(undoManager, tabId);
	}

	/**
	 * Passes null, but installUndoManager sets it only when the tab has none, so this never
	 * removes an existing manager.
	 */
	private void detachUndoManager(long tabId) {
		installUndoManager(null, tabId);
	}

	/** Sets the undo manager of a tab unless the tab already has one. */
	private void installUndoManager(ExtUndoManager manager, long tabId) {
		Sandbox sandbox = Util.getSandbox();
		// An existing manager on the tab is kept; the first installation wins.
		if (sandbox.getUndoManager(tabId) == null) {
			sandbox.setUndoManager(manager, tabId);
		}
	}

	/** Panel shown in place of a component that is not available offline */
	static class OfflinePanel extends JPanel implements TabIdProvider {
		public long tabId;

		/**
		 * Placeholder for tabs that need the server while offline.
		 */
		public OfflinePanel(long tabId) {
			super(new BorderLayout());
			this.tabId = tabId;
			add(new JLabel(Client.resourceBundle.getString("NoAvailOffline"), JLabel.CENTER), BorderLayout.CENTER);
		}

		@Override
		public long getTabId() {
			return tabId;
		}
	}

	/**
	 * Create a "live" tab, or return the existing component of the tab.
	 *
	 * @param displayInt What value by which this component is to be identified
	 * @param now true to create a new instance of the component
	 * @return Returns the component.
	 */
	@SuppressWarnings("unchecked")
	public JPanel createComponent(long displayInt, boolean now) {
		// With now false, nothing is created and the already-registered component for the id is
		// returned (possibly null).
		if (now) {
			JPanel newComponent = null;

			// if we are in offline mode then return a label with offline message
			if (Util.isOfflineMode() && !Util.hasLocalServer() && displayInt != 4L && displayInt != 128L) {
				return new OfflinePanel(displayInt);
			}

			try {
				CursorMgr.pushWaitCursor();
				// Planner, project control and portfolio control (4, 2 and 32768) all use the
				// Scheduler and share the undo manager; resources, costs and users explicitly do
				// not.
				if (1L == displayInt) {
					newComponent = new ResourceMgr();
					detachUndoManager(displayInt);
				} else if (4L == displayInt || 2L == displayInt || 32768L == displayInt) {
					newComponent = new Scheduler();
					attachUndoManager(displayInt);
				} else if (8L == displayInt) {
					newComponent = new CostMgr();
					detachUndoManager(displayInt);
				} else if (16L == displayInt) {
					newComponent = new ApprovalComponent();
				} else if (32L == displayInt) {
					newComponent = new MyWorkComponent();
				} else if (131072L == displayInt) {
					newComponent = new DocumentsComponent();
				} else if (64L == displayInt) {
					newComponent = new CollaborationComponent();
				} else if (128L == displayInt) {
					newComponent = new ReportDisplayPanel();
				} else if (256L == displayInt) {
					newComponent = new SetupComponent();
				} else if (512L == displayInt) {
					newComponent = new SysAdmin();
					detachUndoManager(displayInt);
				}
			} catch (Throwable t) {
				// A failed construction is reported and null is returned instead of throwing.
				ErrorProcessing.reportWithContext(t, "Problem creating component");
			} finally {
				// end balances begin even when construction throws.
				CursorMgr.popCursor();
			}
			// Ids with no branch, such as the 1024 to 65536 extension tabs, return null.
			return newComponent;
		} else {
			return (JPanel) instanceManager.getComponentById(displayInt);
		}
	}

	/** Tab attributes */
	public static class Tab {
		/**
		 * Tab flag, the same value used by getTabFlag and createComponent.
		 */
		public long id;
		public String title;
		public String workspaceTitle;
		public String iconName;
		/**
		 * index is the logical order; physicalIndex is -1 for reports and system, which
		 * getPhysicalIndex passes on unchanged.
		 */
		public int index;
		public Icon icon;
		public String previewIconFile;
		public int physicalIndex;

		/**
		 * @param launcherID
		 * @param title
		 * @param workspace
		 * @param idx
		 * @param physicalIDX
		 * @param iconName
		 * @param previewIconFile
		 */
		public Tab(long launcherID, String title, String workspace, int idx, int physicalIDX, String iconName,
				String previewIconFile) {
			id = launcherID;
			this.title = title;
			workspaceTitle = workspace;
			index = idx;
			this.iconName = iconName;
			icon = ImageUtil.loadIcon(this.iconName);
			this.previewIconFile = previewIconFile;
			physicalIndex = physicalIDX;
		}

		public Icon getMenuIcon() {
			return ImageUtil.loadMenuIcon(iconName);
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Built once per process with insertion order preserved, so tabIterator yields tabs in the
	 * order put here, not by index.
	 */
	private static LinkedHashMap getTabs() {
		if (tabs == null) {
			tabs = new LinkedHashMap();
			tabs.put(1L, new Tab(1L, Rights.resourcesLabel, LinkData.tabNames[5],
					1, 6, "miniresutil.png", "preview_resources.png"));
			tabs.put(8L, new Tab(8L, Rights.costItemsLabel, LinkData.tabNames[6],
					6, 11, "minicostutil.png", "preview_costitems.png"));
			tabs.put(4L, new Tab(4L, Rights.plannerLabel, LinkData.tabNames[1], 0, 1,
					"projicon1.png", "preview_planner.png"));
			tabs.put(16L, new Tab(16L, Rights.approvalLabel, LinkData.tabNames[7], 4, 14,
					"approvalscomponent.png", "preview_approvals.png"));
			// My Work shares physical index 14 with Approvals.
			tabs.put(32L, new Tab(32L, Rights.myWorkLabel, LinkData.tabNames[2], 5, 14,
					"upcomingtasks.png", "preview_mywork.png"));
			tabs.put(131072L, new Tab(131072L, Rights.documentsLabel, LinkData.tabNames[11], 11, 22,
					"docfolder.png", "preview_documents.png"));
			tabs.put(64L, new Tab(64L, Rights.collaborationLabel, LinkData.tabNames[12],
					3, 17, "collaborationcomponent.png", "preview_collaboration.png"));
			// Reports reuse the collaboration preview image.
			tabs.put(128L, new Tab(128L, Rights.reportsLabel, LinkData.tabNames[4], 7, -1,
					"reportscomponent.png", "preview_collaboration.png"));
			tabs.put(512L, new Tab(512L, Rights.usersLabel, LinkData.tabNames[10], 9, 10,
					"userscomponent.png", "preview_users.png"));
			tabs.put(256L, new Tab(256L, Rights.systemLabel, LinkData.tabNames[9], 8, -1, "reportmaint.png",
					"preview_system.png"));
		}
		return tabs;
	}

	public static Tab getTab(long launcherID) {
		return (Tab) getTabs().get(launcherID);
	}

	/**
	 * Opens a project (one picked in a project tree) in the workspace of the given tab id, through
	 * the link mechanism: the workspace gets a link naming the project's id and version, and its
	 * component opens the project on activation (see Scheduler.activate).
	 */
	public void openProject(long tabId, Project project) {
		Tab tab = getTab(tabId);
		if (tab == null || project == null)
			return;
		activate(tab.workspaceTitle + "." + LinkData.viewNames[0] + "." + LinkData.linkKeywords[10] + ":"
				+ project.getId() + ";" + LinkData.linkKeywords[11] + ":" + project.getVersion(), true);
	}

	public static Iterator tabIterator() {
		return getTabs().values().iterator();
	}

	public static String getTabTitle(long launcherID) {
		Tab tab = (Tab) getTabs().get(launcherID);
		if (tab != null) {
			return tab.title;
		}
		// Unknown ids give a readable placeholder rather than null, so callers can use the result
		// as a title.
		return "Unknown tabid " + launcherID;
	}

	public static int getPhysicalIndex(long tabid) {
		Tab tab = (Tab) getTabs().get(tabid);
		if (tab != null) {
			return tab.physicalIndex;
		} else {
			return -1;
		}
	}

	public static Icon getTabIcon(long launcherID) {
		Tab tab = (Tab) getTabs().get(launcherID);
		if (tab != null) {
			return tab.icon;
		}
		return null;
	}

	/**
	 * A workspace name takes precedence over the other link fields; on a match the link's tab
	 * index is set from the workspace's tab flag.
	 */
	public static LayoutActionItem findActionItem(LinkData linkData) {
		if (linkData.getWorkspaceName() != null) {
			LayoutActionItem role = findWorkspaceByName(linkData.getLanguage(), linkData.getWorkspaceName());
			if (role != null) {
				linkData.setTabIndex(LinkData.flagsToTabIndex(role.getTabId()));
			}
			return role;
		} else {
			return findWorkspace(linkData);
		}
	}

	/*
	 * This check isn't ordered in any sort of desired precedence. The arguments
	 * could be all supplied or not at all.
	 */
	public static LayoutActionItem findWorkspace(LinkData linkData) {
		long tabID = linkData.getFlags();
		String workspaceName = linkData.getWorkspaceName();
		String layoutName = linkData.getLayout();
		String targetKey = linkData.getViewConstant();
		String localID = linkData.getLanguage();
		// Without a name, the default tab title is used as the workspace name.
		if ((workspaceName == null) || workspaceName.isEmpty()) {
			workspaceName = getTabTitle(tabID);
		}
		LayoutActionItem layoutItem = null;
		if (linkData.hasLayout()) {
			LayoutPreferenceList list = (LayoutPreferenceList) getUserOptions().getViewPreferences().getList(
					14, tabID);
			if (list != null) {
				layoutItem = (LayoutActionItem) list.findByName(layoutName, null);
			}
		}
		UserRoleObject role = getUser().getUserRole();
		if (role != null) {
			Workspace bestWorkspace = null;
			// Candidates are workspaces on the link's tab. A workspace whose name and layout (or
			// target key) both match is returned at once; otherwise the last name or layout match,
			// or the first that merely allows the layout, is used.
			for (Object o : role.getResolvedMenuItems()) {
				if (o instanceof LayoutActionItem) {
					LayoutActionItem w = (LayoutActionItem) o;
					if (w.getTabId() == tabID && w instanceof Workspace) {
						Workspace workspace = (Workspace) w;
						boolean perfectWorkspaceName = false;
						if ((workspaceName != null) && !workspaceName.isEmpty()
								&& workspace.translate(localID).equalsIgnoreCase(workspaceName)) {
							perfectWorkspaceName = true;
							bestWorkspace = workspace;
						}
						CargoLayoutItem layout = w.getCargoItem();
						if ((layoutName != null) && !layoutName.isEmpty()) {
							if (((layout != null) && layout.getLocalizedName(localID).equalsIgnoreCase(layoutName))) {
								if (perfectWorkspaceName) {
									return workspace;
								}
								bestWorkspace = workspace;
							}
							// Allows a fallback only while nothing better has been found.
							if ((layoutItem != null) && workspace.isAllowed(0, Workspace.toKey(layoutItem))
									&& (bestWorkspace == null)) {
								bestWorkspace = workspace;
							}
						} else if ((targetKey != null) && workspace.isAllowed(0, targetKey)) {
							if (perfectWorkspaceName) {
								return workspace;
							}
							bestWorkspace = workspace;
						}
					}
				}
			}
			return bestWorkspace;
		}
		// With no user role there is nothing to search and null is returned.
		return null;
	}

	/*
	 * Helper that can be used in the context where things like linkData are not in
	 * play.
	 */
	public static LayoutActionItem findWorkspaceByName(String localID, String workspaceName) {
		UserRoleObject role = getUser().getUserRole();
		if (role != null) {
			for (Object o : role.getResolvedMenuItems()) {
				if (o instanceof LayoutActionItem) {
					LayoutActionItem w = (LayoutActionItem) o;
					if (w instanceof Workspace) {
						// With a language id the translated name is compared; without one, the
						// base name. Both comparisons ignore case.
						if (localID != null) {
							if (((Workspace) w).translate(localID).equalsIgnoreCase(workspaceName)) {
								return w;
							}
						} else {
							if (((Workspace) w).getName().equalsIgnoreCase(workspaceName)) {
								return w;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/** Try to come up with a perfect match for the given layout item */
	public LayoutActionItem findMatchingItem(LayoutActionItem role, String originTitle) {
		// Matching tries, in order: same internal id; localized name matching the title; same
		// cargo layout. Fallbacks are a layout-less workspace whose name starts with the title, or
		// the first workspace allowing the layout.
		UserRoleObject urole = getUser().getUserRole();
		if (urole != null) {
			// Get alternate roles
			LayoutActionItem w = null;
			for (Object o : urole.getResolvedMenuItems()) {
				if (o instanceof LayoutActionItem) {
					LayoutActionItem ar = (LayoutActionItem) o;
					if (ar.getTabId() == role.getTabId()) {
						if (ar instanceof Workspace) {
							// Drop through checks for the best match
							if (ar.getInternalId() == role.getInternalId()) {
								return ar;
							}
							if (((Workspace) ar).getLocalizedName().matchesText(originTitle)) {
								return ar;
							}
							// If we have none so far or the title of this choice starts
							// with the title we want to use, then that becomes our choice.
							if (ar.getCargoItem() == null) {
								// Among layout-less workspaces, a later one replaces an earlier
								// fallback only when its name starts with the title.
								if ((w == null) || ar.getName().startsWith(originTitle)) {
									// This case is stored as a fall back
									w = ar;
								}
								// Skips the layout comparison below, which needs a cargo item.
								continue;
							}
							CargoLayoutItem layout = role.getCargoItem();
							if (layout != null) {
								if (ar.getCargoItem().getInternalId() == layout.getInternalId()) {
									return ar;
								}
								if (((Workspace) ar).isAllowed(0, Workspace.toKey(layout)) && (w == null)) {
									// This case is stored as a fall back
									w = ar;
								}
							}
						}
					}
				}
			}
			// Null when no workspace on the same tab qualifies; createTabs then drops that tab.
			if (w != null) {
				return w;
			} else {
				return null;
			}
		} else {
			// The role itself remains unchanged
			return role;
		}
	}

	/**
	 * Adds a tab for the given tab flag, falling back to a special layout item
	 * when the user role has no item for it.
	 *
	 * @param displayInt flag of the tab
	 * @param setAsMainComp true to add the tab
	 */
	private void addFallbackTab(long displayInt, boolean setAsMainComp) {
		// Uses the first resolved item on the tab; there is no name matching here.
		LayoutActionItem role = null;
		UserRoleObject urole = getUser().getUserRole();
		if (urole != null) {
			// Get alternate roles
			for (Object o : urole.getResolvedMenuItems()) {
				if (o instanceof LayoutActionItem) {
					LayoutActionItem ar = (LayoutActionItem) o;
					if (ar.getTabId() == displayInt) {
						role = ar;
						break;
					}
				}
			}
		}

		// Use special fallback to create an action item
		if (role == null) {
			Tab tab = getTab(displayInt);
			role = new CorporatePreferenceSet.SpecialLayoutItem(tab);
			// A synthesized item is always added, whatever the caller asked, since the role offers
			// nothing else for the tab.
			setAsMainComp = true;
		}

		// We add this tab if it was requested
		if (setAsMainComp) {
			DummyComponent cmp = new DummyComponent(role.getName(), role.getTabId());
			cmp.actionItem = role;
			addTab(cmp, role.getName(), role.getName(), role.getIcon(), role.getTabId());
		}

	}

	/**
	 * Determines which tabs should be available, based on the UserRole and
	 * LayoutItemMap information, and creates them.
	 *
	 * @return true if at least one tab was created
	 */
	private boolean createTabs() {
		// Count of tabs actually requested; the caller treats 0 as failure.
		int totalTabs = 0;

		LayoutItemMap layoutItemMap = session.sandbox.getUserOptions().getLayoutItemMap();
		// a map saved empty (no tab matched the role then) starts again from the default tabs
		if (layoutItemMap.isEmpty()) {
			layoutItemMap = new LayoutItemMap(session.sandbox, session.sandbox.getUserOptions());
		}
		LayoutItemMap newLayoutItemMap = new LayoutItemMap();
		// role is dereferenced below without a null check; unlike findWorkspace this path expects
		// a role.
		UserRoleObject role = getUser().getUserRole();

		// Compute these tabs only if the home page is not the only workspace
		Workspace homePage = role.getHomeWorkspace();
        // When a home workspace exists and the role is hidden, only the home page tab is built.
        if ((homePage == null) || !role.isHidden()) {
        	Iterator mapIter = layoutItemMap.entrySet().iterator();
        	while (mapIter.hasNext()) {
        		Map.Entry entry = (Map.Entry) mapIter.next();
        		LayoutActionItem cargo = (LayoutActionItem) entry.getValue();
        		if (cargo != null) {
        			String title = cargo.getName();
        			if ((title == null) || title.isEmpty()) {
        				title = (String) entry.getKey();
        			}
        			LayoutActionItem match = findMatchingItem(cargo, title);
        			if (match != null) {
        				// A matched item with a different name renames the tab, but the original
        				// cargo stays in the new map.
        				if ((match != cargo) && !match.getName().equals(title)) {
							// Use the title of the matching item for the tab, selected if it was
        					if (title.equals(layoutItemMap.getSelectedTab()))
        						layoutItemMap.setSelectedTab(match.getName());
        					title = match.getName();
        				}
        				// A home page reports tab is added below
        				if (!((match == homePage) && (match.getTabId() == 128L))) {
	        				newLayoutItemMap.put(title, (LayoutItem) cargo);
	                        totalTabs++;
	                		// Allocate a new tab
	                        addTab(new DummyComponent(title, cargo.getTabId()), title, title, cargo.getIcon(),
	                        		cargo.getTabId());
        				}
        			}
        		} else {
        			Verify.isTrue(false, "A null InstanceState has been encountered");
        		}
        	}
        }

        // Add the home page workspace and select it
        if (homePage != null) {
        	// Added only if the loop did not already put a tab under the same name.
        	if (newLayoutItemMap.get(homePage.getName()) == null) {
        		addTab(new DummyComponent(null, homePage), homePage.getName(), homePage.getName(),
        				homePage.getIcon(), homePage.getTabId());
        		totalTabs++;
        	}
        	newLayoutItemMap.setSelectedTab(homePage.getName());
        } else {
        	newLayoutItemMap.setSelectedTab(layoutItemMap.getSelectedTab());
        }

        // We update our map and save this off
        session.sandbox.getUserOptions().setLayoutItemMap(newLayoutItemMap);

		// The user with person id 2 always gets the Users and System tabs when online
		if (!Util.isOfflineMode() && (getPersonId() == 2L)) {
			addFallbackTab(512L, (totalTabs == 0));
			addFallbackTab(256L, (totalTabs == 0));
			totalTabs = 2;
		} else {
			// The no tab case exists if we hid everything
			if (totalTabs == 0) {
				// Fallback when everything is hidden: a tab is added only if exactly one action
				// item exists, first among the role's items, else among the secondary shortcuts;
				// two or more items add nothing.
				UserRoleObject urole = getUser().getUserRole();
				if (urole != null) {
					LayoutActionItem w = null;
					Iterator iter = urole.getResolvedMenuItems().iterator();
					while (iter.hasNext()) {
						Object o = (Object) iter.next();
						if (o instanceof LayoutActionItem) {
							w = (LayoutActionItem) o;
							// A second item clears the candidate, so an ambiguous choice yields no
							// tab while totalTabs stays at 1.
							if (totalTabs > 0) {
								w = null;
								break;
							}
							totalTabs++;
						}
					}
					// Examine the secondary shortcut items if no normal items
					if (totalTabs == 0) {
						for (Iterator iter1 = getUserOptions().getSecondaryShortcutItems()
								.iterator(); iter1.hasNext();) {
							Object o = (Object) iter1.next();
							if (o instanceof LayoutActionItem) {
								w = (LayoutActionItem) o;
								if (totalTabs > 0) {
									w = null;
									break;
								}
								totalTabs++;
							}
						}
					}

					if (w != null) {
						String name = w.getName();
						DummyComponent cmp = new DummyComponent(name, w.getTabId());
						cmp.actionItem = w;
						addTab(cmp, name, name, w.getIcon(), w.getTabId());
					}
				}
			}
		}

		// We have one or more tabs
		return totalTabs > 0;
	}

	private void clearTabs() {
		instanceManager.clear();
		// -1 marks that no tab id has been recorded since the clear.
		lastTabId = -1;
	}

    /** @return  All of the type info preferences... */
    public static Map getTypeInfoMap() {
        return ((com.selsaza.psnext.client.ClientSession) getClient().session).typeInfoMap;
    }

	/**
	 * Selects the tab that displays the component with the given title.
	 * @return the component, or null if no such component exists
	 */
	public static Component selectTab(String componentName) {
		return getClient().selectTabByTitle(componentName);
	}

	/**
	 * Converts the specified component back to its title.
	 *
	 * @param component Component whose title will be retrieved.
	 * @return Title of the specified component
	 */
	public static String getTitle(Component component) {
		return getClient().instanceManager.getTitle(component);
	}

	/**
	 * Switch to the tab with the given title.
	 * @param title the title
	 */
	private Component selectTabByTitle(String title) {
		// Returns the component the instance manager actually selected, which may differ from the
		// one looked up.
		Component component = instanceManager.getComponentByTitle(title, false);
		if (component != null) {
			component = instanceManager.setSelectedComponent(component);
		}
		return component;
	}

	public InstanceManager getInstanceManager() {
		return instanceManager;
	}

	/** Getting the selected component */
	public static Component getSelectedComponent() {
		return getClient().instanceManager.getSelectedComponent();
	}

	/**
	 * Removes the current tab
	 * @param real passed on to the instance manager
	 */
	public static void removeSelectedTab(boolean real) {
		getClient().instanceManager.removeSelectedTab(real);
	}

	/** Getting a component by a given id specified */
	public static Component getComponentById(long tabId) {
		return getClient().instanceManager.getComponentById(tabId);
	}

	/** Last tab id; reset to -1 when the tabs are cleared. */
	public long lastTabId = -1;

	/** Component for a preview. We need to restore layout when done */
	public transient Component previewComponent = null;

	/**
	 * Shows a preview in place of the main panel.
	 * @param component the preview
	 */
	public void showPreview(JPanel component) {
		// The preview is a CardLayout card over the main card; hidePreview returns to "main" and
		// removes it.
		mainPanel.add(component, "preview");
		((CardLayout) mainPanel.getLayout()).show(mainPanel, "preview");
		mainPanel.validate();

		// Store the component
		previewComponent = component;
	}

	/**
	 * Removes the preview and shows the main panel again.
	 */
	public void hidePreview() {
		// Remove preview
		CardLayout layout = ((CardLayout) mainPanel.getLayout());
		// Shows "main" before removing, so the layout never has to display a card that is gone.
		layout.show(mainPanel, "main");
		layout.removeLayoutComponent(previewComponent);
		mainPanel.remove(previewComponent);
		mainPanel.validate();
		mainPanel.repaint();
	}

	/**
	 * Activates a component based on the command string passed.
	 *
	 * @param command Command to activate the component
	 */
	public static void activate(String command) {
		activate(command, true);
	}

	/**
	 * Can activate a component based on the command string passed.
	 *
	 * @param command Command to activate the component
	 * @param createTabAsNeeded True if a new tab is to be created
	 */
	public static void activate(String command, boolean createTabAsNeeded) {
		if (command != null) {
			// Fix any URL escape characters
			String newCommand = Util.decodeUrl(command);
			// Strips one pair of surrounding quotes, for example "\"tab=1\"" becomes "tab=1"; a
			// leading quote alone also drops the last character, and an empty decoded command
			// makes charAt throw.
			if (newCommand.charAt(0) == '\"') {
				newCommand = newCommand.substring(1, newCommand.length() - 1);
			}
			// obtain linkData
			LinkData linkData = new LinkData(newCommand);
			getClient().activateLink(linkData, createTabAsNeeded);
		}
	}

	private Component activateLink(LinkData linkData, boolean createTabAsNeeded) {
		Component targetCmp = null;
		LayoutActionItem role = findActionItem(linkData);
		if (role != null) {
			// Only components implementing the activator receive the link; others are found but
			// left unchanged.
			targetCmp = LayoutActionItem.Helper.getComponent(role);
			if (targetCmp != null) {
				if (targetCmp instanceof LinkData.Activator) {
					String title = role.getName();
					statusUI.setStatusText(MessageFormat.format(resourceBundle.getString("Activating_0_"), title));
					((LinkData.Activator) targetCmp).activate(linkData, createTabAsNeeded);
				}
			}
		}
		return targetCmp;
	}

	/**
	 * Does nothing.
	 *
	 * @param id the title text
	 */
	public void noteTitle(String id) {
	}

	public static Client getClient() {
		return StaticContainer.getInstance().client;
	}

	private HelpMenu helpMenu;

	/** @return the help menu of the client (made on first use). */
	public HelpMenu getHelpMenu() {
		if (helpMenu == null)
			helpMenu = new HelpMenu();
		return helpMenu;
	}

	/** @return the client, the current one (see {@link #getClient()}). */
	public static Client getCurrent() {
		return getClient();
	}

	/** @return the current SessionData (see {@link #getSessionData()}). */
	public static SessionData getSession() {
		return getSessionData();
	}

	/** @return the internal id of the current user */
	public static long getCurrentUserId() {
		return getUser().getInternalID();
	}

	/** @return the sandbox of the active session, which serves the client's data */
	public static Sandbox getServices() {
		return getClient().session.getSandbox();
	}

	/** @return true if the user has the system administration right (see {@link #isSysAdmin()}). */
	public static boolean hasAdminAccess() {
		return isSysAdmin();
	}

	/** @return the component of the selected workspace (see {@link #getSelectedComponent()}). */
	public static Component getActiveComponent() {
		return getSelectedComponent();
	}

	/** @return the workspace component of the given tab (see {@link #getComponentById(long)}). */
	public static Component getActiveComponent(long tabId) {
		return getComponentById(tabId);
	}

	/** @return the current SessionData (see {@link #getSessionData()}). */
	public static SessionData getServerContext() {
		return getSessionData();
	}

	/** @return a new internal id (see {@link #allocateId()}). */
	public static long nextId() {
		return allocateId();
	}

	/** @return a new temporary id (see {@link #nextTemporaryId()}). */
	public static long newTemporaryId() {
		return nextTemporaryId();
	}

	/** @return the rights of the current user (see {@link #getRights()}). */
	public static Rights getAccessRights() {
		return getRights();
	}

	/** @return the rights of the current user (see {@link #getRights()}). */
	public static Rights getUserRights() {
		return getRights();
	}

	/** @return the current user (see {@link #getUser()}). */
	public static User getLoggedInUser() {
		return getUser();
	}

	/** @return the frame the client runs in, as the parent of its dialogs (see {@link #getBaseFrame()}). */
	public static Component getParentComponent() {
		return getBaseFrame();
	}

	/** @return true if the session is fully authenticated (as {@link #refreshDomainLicense()} sets it). */
	public static boolean isAuthenticated() {
		return getClient().session.authenticated;
	}

	/** @return the ProjectHierarchyManager of the current session (see {@link #getHierarchyManager()}). */
	public static ProjectHierarchyManager getProjectHierarchyManager() {
		return getHierarchyManager();
	}

	/**
	 * @return the current SessionData
	 */
	public static SessionData getSessionData() {
		return ((ClientSession) getClient().session).sessionData;
	}

	/**
	 * @return the current DBReqHeader
	 */
	public static DBReqHeader getDBReqHeader() {
		return ((ClientSession) getClient().session).dbReqHeader;
	}

	// Other names that callers across the client use for the members above.

	/** @return the current DBReqHeader (see {@link #getDBReqHeader()}). */
	public static DBReqHeader getDatabase() { return getDBReqHeader(); }
	public static DBReqHeader getServer() { return getDBReqHeader(); }
	public static DBReqHeader getConnection() { return getDBReqHeader(); }
	public static DBReqHeader getConnectionInfo() { return getDBReqHeader(); }
	public static DBReqHeader getDBInterface() { return getDBReqHeader(); }
	public static DBReqHeader getRequestHeader() { return getDBReqHeader(); }
	public static DBReqHeader getReqHeader() { return getDBReqHeader(); }

	/** @return the client (see {@link #getClient()}), as Util.getApplication() gives it. */
	public static Client getApplication() { return getClient(); }

	/** @return the current SessionData (see {@link #getSessionData()}). */
	public static SessionData getSessionInfo() { return getSessionData(); }

	/** @return the id of the current server session (the SessionData's session id). */
	public static long getSessionId() { return getSessionData().getSessionID(); }

	/** @return the preferences (user options) of the active session's sandbox. */
	public static UserOptions getPreferences() { return getServices().getPreferences(); }

	/** @return the most-recently-used project list, kept in the sandbox's preferences. */
	public ProjectMRUList getProjectMRUList() {
		return getSandbox().getPreferences().getProjectMRUList();
	}

	/** @return the current SessionData (see {@link #getSessionData()}). */
	public static SessionData getClientSession() { return getSessionData(); }
	public static SessionData getSessionContext() { return getSessionData(); }

	/** @return the current user (see {@link #getUser()}). */
	public static User getCurrentUser() { return getUser(); }
	public static User getInstance() { return getUser(); }
	public static User getUserSession() { return getUser(); }

	/** @return the rights of the current user (see {@link #getRights()}). */
	public static Rights getCurrentUserRights() { return getRights(); }

	/** @return the frame the client runs in (see {@link #getBaseFrame()}). */
	public static Frame getMainFrame() { return getBaseFrame(); }
	public static Frame getFrame() { return getBaseFrame(); }
	public static Frame getMainWindow() { return getBaseFrame(); }

	/** @return a new internal id (see {@link #allocateId()}). */
	public static long nextInternalId() { return allocateId(); }
	public static long newInternalId() { return allocateId(); }

	/**
	 * @return the current user.
	 */
	public static User getUser() {
		// Null-safe for callers that run before a client or session exists, unlike the accessors
		// around it.
		Client client = getClient();
		if (client != null) {
			PersistentClientSession session = client.session;
			if (session != null) {
				return ((ClientSession) session).user;
			}
		}
		return null;
	}

	/**
	 * @return the rights of the current user: the session's global rights (its role applied at
	 *         login; the session's <code>rights</code> are only those given to login()).
	 */
	public static Rights getRights() {
		return ((ClientSession) getClient().session).globalRights;
	}

	/**
	 * @return true if the user has the system administration right.
	 */
	public static boolean isSysAdmin() {
		return getRights().hasRight(0);
	}

	/**
	 * @return true if the user has the user administration right.
	 */
	public static boolean isUserAdmin() {
		return getRights().hasRight(1);
	}

	/**
	 * @return true if the user has the database administration right or is the
	 *         user with person id 2
	 */
	public static boolean isDatabaseAdmin() {
		// Person id 2 counts as database admin regardless of rights.
		return getRights().hasRight(15) || (getUser().getPersonID() == 2L);
	}

	/**
	 * @return true if the user has the profile administration right.
	 */
	public static boolean isProfileAdmin() {
		return getRights().hasRight(14);
	}

	/**
	 * @return true if the user has the manage properties right.
	 */
	public static boolean canManageProperties() {
		return getRights().hasRight(9);
	}

	/**
	 * @return true if the user has the step planner right.
	 */
	public static boolean hasStepPlannerAccess() {
		return getRights().hasRight(4);
	}

	/**
	 * @return true if the user has the create calendar right.
	 */
	public static boolean canCreateResourceCalendar() {
		return getRights().hasRight(13);
	}

	/**
	 * @return true if the user has the program administration right.
	 */
	public static boolean isProgramAdmin() {
		return getRights().hasRight(6);
	}

	/**
	 * @return true if the user has the user forms right.
	 */
	public static boolean hasUserForms() {
		return getRights().hasRight(7);
	}

	/**
	 * @return true if the user has the CIC access right.
	 */
	public static boolean hasCicAccess() {
		return getRights().isSet(Rights.rightBit60Set);
	}

	/**
	 * @return true if the user has the CIC administration right.
	 */
	public static boolean isCicAdmin() {
		// Needs both the rights bit and right 10.
		return getRights().isSet(Rights.rightBit61Set) && getRights().hasRight(10);
	}

	/**
	 * @return the current published resource data
	 */
	public static PublishedResInfo getPublishedResInfo() {
		return getClient().session.publishedResInfo;
	}

	/**
	 * @return the current full license data
	 */
	public static LicenseObject getLicense() {
		return getClient().session.license;
	}

	/** @return the server's licence settings (the current licence, see {@link #getLicense()}). */
	public static LicenseObject getServerSettings() {
		return getLicense();
	}

	/**
	 * Retrieves the updated information for the current domain
	 *
	 * @return true if the session is fully authenticated
	 */
	public static boolean refreshDomainLicense() {
		try {
	        DomainLicenseProcessor licenseProc = new DomainLicenseProcessor();
			licenseProc.loadDomainProperties(Client.getSessionData(), Client.getDBReqHeader());

			// A missing domain leaves both flags at their previous values.
			getClient().session.authenticated = licenseProc.isUserPasswordsEnabled();
			getClient().session.adminVerified = licenseProc.isPasswordAuthenticationEnabled();
		} catch (ExtException e) {
			// ignore nonexistent domain
		}

		return getClient().session.isFullyAuthenticated();
	}

	/**
	 * @return the current server locale
	 */
	public static String getServerLocale() {
		return getClient().session.getServerLocale();
	}

	/**
	 * @return true if connected to a demo license
	 */
	public static boolean isDemoMode() {
        return getClient().session.isDemoMode();
	}

    /**
     * @return always true
     */
    public static boolean isFeatureEnabled() {
       return true;
    }

	/**
	 * @return the current trial license data
	 */
	public static LicenseObject getTrialLicense() {
		return getClient().session.trialLicense;
	}

	/**
	 * @return the current num retries allowed by user
	 */
	public static int getRetryLimit() {
		return getClient().session.retryLimit;
	}

	/**
	 * @return the database encoding, or null if there is no client or session
	 */
	public static String getDatabaseEncoding() {
		Client client = getClient();
		if (client != null && client.getPersistentSession() != null) {
			return client.session.getDatabaseEncoding();
		}
		return null;
	}

	/**
	 * Returns the user options of the logged in user. If no user is logged in, then
	 * null is returned.
	 *
	 * @return User options of the logged in user.
	 */
	public static UserOptions getUserOptions() {
		if (Client.getUser() != null) {
			return Client.getUser().getUserOptions();
		}
		return null;
	}

	/**
	 * @return the observable the docked components watch while displayed: the user's global
	 *         options, whose observers are told when the options dialog applies a change (and are
	 *         dropped at logout).
	 */
	public GlobalUserOptions getChangeNotifier() {
		return getUserOptions().getGlobalOptions();
	}

	/**
	 * @return the user's collaboration options, which remember the local path each document file
	 *         was checked out or saved to (by file id).
	 */
	public CollaborationUserOptions getCheckoutTracker() {
		return getUserOptions().getCollaborationOptions();
	}

	/** @return the user's shared filters of the project tree (kept in the user options). */
	public ArrayList getSharedFilters() {
		return getUserOptions().getProjectTreeFilters();
	}

	/** @return the resource manager options, which hold the date range the contract views show. */
	public ResourceMgrOptions getContractSettings() {
		return getUserOptions().getResourceMgrOptions();
	}

	/** @return the assignment options of the current user */
	public AssignmentOptions getAssignmentOptions() {
		return getUserOptions().getAssignmentOptions();
	}

	/**
	 * @return the client's own message bus (the contract grid's row, column and selection
	 *         messages), apart from the sandbox's bus its views listen on.
	 */
	public SandboxMessenger getMessageBus() {
		if (messageBus == null) {
			messageBus = new SandboxMessenger(getSandbox());
		}
		return messageBus;
	}

	/** @return the sandbox of the active session */
	public Sandbox getSandbox() {
		return session.getSandbox();
	}

	/** @return true if the current user has the given right (an edit right, by its id). */
	public boolean hasEditRight(int right) {
		return getRights().hasRight(right);
	}

	/** @return true if the current user may edit default views: the right to the view definitions (57). */
	public boolean canEditDefaultViews() {
		return getRights().hasRight(57);
	}

	/**
	 * Returns the PersonID associated with the user currently logged in. If there
	 * isn't a user object, a -1 is returned.
	 *
	 * @return PersonID of the user currently logged in.
	 */
	public static long getPersonId() {
		if (Client.getUser() != null) {
			return Client.getUser().getPersonID();
		}
		return -1;
	}

	/**
	 * @return the application properties, or null if there is no application context
	 */
	public static Properties getAppProperties() {
		if (Util.getAppContext() != null) {
			return Util.getAppContext().properties;
		}
		return null;
	}

	/**
	 * @return the version of the server, as given at login
	 */
	public static Version getServerVersion() {
		if (getClient() == null || !(getClient().session instanceof ClientSession))
			return null;
		return ((ClientSession) getClient().session).serverVersion;
	}

	/**
	 * @return the full version string of the server
	 */
	public static String getServerBuild() {
		Version v = getServerVersion();
		return v == null ? "" : v.getStrVersion();
	}

	/**
	 * @return the system properties of the server, as given at login, or null before a login
	 */
	public static Properties getServerProperties() {
		if (getClient() == null || !(getClient().session instanceof ClientSession))
			return null;
		return ((ClientSession) getClient().session).properties;
	}

	public static Version getVersion() {
		if (Util.getAppContext() != null) {
			return Util.getAppContext().version;
		}
		return null;
	}

	/**
	 * @return the version name, or null if there is no application context
	 */
	public static String getVersionName() {
		if (Util.getAppContext() != null) {
			return Util.getAppContext().versionName;
		}
		return null;
	}

	/**
	 * Get the current ACL being used.
	 * 
	 * @param sb the current sandbox
	 * @param aclName
	 * @return ACL being used.
	 */
	public static AccessControlList getAccessControlList(Sandbox sb, String aclName) {
		if (sb != null) {
			// Use the user's list if there is one
			if (Client.getUserOptions() != null) {
				AccessControlList list = Client.getUserOptions().getAccessControlList(aclName);
				if (list != null) {
					return list;
				}
			}
			// Use the corporate ACL otherwise
			return sb.getCorporateAccessControlList(aclName);
		}
		return null;
	}

	/**
	 * Returns whether or not the named data type has an access control list.
	 *
	 * @param dataTypeName The name of the data type.
	 * @return Whether or not the data type is published.
	 */
	public static boolean isPublished(String dataTypeName) {
		if (getAccessControlList(getClient().session.sandbox, dataTypeName) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Changes the text displayed by the progress bar.
	 * @param text Text to be displayed
	 */
	public void setProgressText(String text) {
		// While the splash exists, text goes to it (and to the startup timer); afterwards it goes
		// to the status bar.
		if (StatusUI.getSplash(statusUI) != null) {
			statusUI.setStatusText(text);
		} else {
			showStatus(text);
		}
	}

	/**
	 * @return the main panel.
	 */
	public JPanel getMainPanel() {
		return mainPanel;
	}

	public JPanel getNorthPanel() {
		return northPanel;
	}

	/**
	 * Creates components used to display the PSNext client application.
	 */
	private void createPanels() throws Exception {
		// CardLayout lets showPreview swap the whole main area; "main" must be added under that
		// exact name for hidePreview.
		mainPanel.setLayout(new CardLayout());

		// Various Panels
		shortcutPanel = new ShortcutPanel();
		northPanel = new ClientNorthPanel(shortcutPanel);
		mainPanel.setAlignmentY(1.0F);

		// The shortcut panel drives the same tabbed pane that the instance manager owns.
		shortcutPanel.setTabbedPane(instanceManager.getTabbedPane());

		northPanel.setLayout(new BorderLayout());
		northPanel.add(shortcutPanel, BorderLayout.NORTH);
		northPanel.add(instanceManager.getPanel(), BorderLayout.CENTER);
		mainPanel.add(northPanel, "main");
		((CardLayout) mainPanel.getLayout()).show(mainPanel, "main");
	}

	public void respondToComponentChange() {
		try {
			Component cmp = instanceManager.getSelectedComponent();
			if (cmp != null) {
				// The sandbox's active component and tab are updated together; with no selection
				// the tab is set to -1.
				long tabId = instanceManager.getId(cmp);
				session.sandbox.setActiveComponent(cmp);
				session.sandbox.setActiveTab(tabId);
				mainPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
				setFrameTitle(instanceManager.getTitleById(tabId));
			} else {
				session.sandbox.setActiveComponent(cmp);
				session.sandbox.setActiveTab(-1L);
			}
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Changing main component (Client.respondToComponentChange)");
		}
	}

	/** Add a tab to the client frame. */
	private void addTab(JPanel cmp, String id, String description, Icon icon, long tab) {
		try {
			// A failing tab is reported and skipped, so one broken tab does not stop the rest from
			// being created.
			instanceManager.addTab(cmp, id, icon, tab);
			showStatus(id + resourceBundle.getString("component_initialized"));
			statusUI.incrementProgress();
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, id + " Tab could not be initialized. Skipping.");
		}
	}

	/**
	 * Returns the base frame that was used to create the client.
	 *
	 * @return Base frame.
	 */
	public static Frame getBaseFrame() {
		// Standalone frame first, then the frame enclosing the applet; null otherwise.
		if (ClientFrame.getInstance() != null) {
			return ClientFrame.getInstance();
		} else if (ClientApplet.getInstance() != null) {
			return JOptionPane.getFrameForComponent(ClientApplet.getInstance());
		} else {
			log.debug("Can't get a base frame for the client.");
			return null;
		}
	}

	/** Sets the menu bar of the standalone frame or of the applet. */
	public static void setMenuBar(JMenuBar menuBar) {
		if (ClientFrame.getInstance() != null) {
			ClientFrame.getInstance().setJMenuBar(menuBar);
		} else if (ClientApplet.getInstance() != null) {
			ClientApplet.getInstance().setJMenuBar(menuBar);
		}
	}

	/**
	 * Changes text in the status bar. Changing the status of the Appletcontext
	 * displays text in the browser.
	 *
	 * @param text String that will echo in the status bar.
	 */
	public static void showStatus(String text) {
		// Batch mode has no UI, so status updates are dropped.
		if (Util.isBatchMode()) {
			return;
		}

		if (ClientFrame.getInstance() != null) {
			ClientFrame.getInstance().setStatusText(text);
		} else if (ClientApplet.getInstance() != null) {
			ClientApplet.getInstance().getAppletContext().showStatus(text);
		} else {
			log.debug("Could not display status bar text.");
		}
	}

	/**
	 * Changes the row/column and grid text in the status bar.
	 *
	 * @param rowColText String that will display the row/column text in the row/col
	 *                   status bar.
	 * @param gridText   String that will display the grid text in the grid status
	 *                   bar.
	 */
	public static void setGridText(String rowColText, String gridText) {
		if (Util.isBatchMode()) {
			return;
		}

		if (ClientFrame.getInstance() != null) {
			ClientFrame.getInstance().setRowColText(rowColText);
			ClientFrame.getInstance().setGridText(gridText);
		} else if (DomainConfigApp.getInstance() != null) {
			DomainConfigApp.getInstance().setRowColText(rowColText);
			DomainConfigApp.getInstance().setGridText(gridText);
		} else {
			log.debug("***Could not display grid bar text.");
		}
	}

	/**
	 * Changes the title of the frame to the updated text.
	 *
	 * @param text String that will become part of the new title.
	 */
	public void setFrameTitle(String text) {
		String baseTitle = resourceBundle.getString("Selsaza_PSNext");
		// Format is "<session key><text> (<user display name>) - <base title>"; the key and text
		// are joined with no separator.
		String nuTitle = MessageFormat.format("{0}{1} ({2}) - {3}", session.getSessionKey(), text, getUser()
				.getPersonName().getDisplayName(), baseTitle);

		if (ClientFrame.getInstance() != null) {
			ClientFrame.getInstance().setTitle(nuTitle);
		}

		if (ClientApplet.getInstance() != null) {
			try {
				// In the applet, the browser page title is set through JavaScript; failures are
				// only logged.
				JSObject browser = JSObjectBridge.getWindow(ClientApplet.getInstance());
				JSObject browserDocument = (JSObject) browser.getMember("document");
				browserDocument.setMember("title", nuTitle);
			} catch (Throwable t) {
				// we don't want to let this problem crash the client, so we'll just
				// log the error.
				log.error("Unable to change the browser's title using JSObject.");
			}
		}
	}

	/**
	 * Updates the frame title from the selected tab.
	 */
	public void refreshTitle() {
		if (instanceManager != null) {
			String cargo = instanceManager.getSelectedTitle();
			Component selected = instanceManager.getSelectedComponent();
			String frameTitle = selected instanceof TopLevelComponent ? ((TopLevelComponent) selected).getFrameTitle() : null;
			if (frameTitle != null) {
				cargo = frameTitle;
			}
			setFrameTitle(cargo);
		}
	}

	public String getSelectedTabName(long tabId) {
		Component component = instanceManager.getSelectedComponent();
		if (component instanceof TabIdProvider) {
			return getTabName(((TabIdProvider) component).getTabId());
		} else {
			return "";
		}
	}

	/**
	 * Updates the frame title with the given text.
	 *
	 * @param text the title text
	 */
	public static void updateTitle(String text) {
		getClient().noteTitle(text);
		getClient().setFrameTitle(text);
	}


	/**
	 * Used by the Print and Print Preview actions to retrieve text that's
	 * to be displayed in the page header.
	 *
	 * @return Text that appears in the header of the print and print preview output
	 */
	public static String getPrintTitle() {
		Component c = getClient().instanceManager.getSelectedComponent();
		if (c instanceof PrintTitleProvider) {
			return ((PrintTitleProvider) c).getPrintTitle();
		} else {
			return "";
		}
	}

	/**
	 * Convenience method to set the id block size.
	 * If the value specified is 0 or less, this will have no impact.
	 * @param newBlockSize the block size
	 */
	public static void setIdBlockSize(int newBlockSize) {
		// Zero or negative sizes are ignored, leaving the current block size.
		if (newBlockSize>0) {
			getClient().session.setIdBlockSize(newBlockSize);
		}
	}

	/**
	 * Finds a unique new integer identifier
	 *
	 * @return A new identifier
	 */
	public static synchronized long allocateId() {
		// Synchronized on the Client class so concurrent callers do not get the same id. As in
		// getNewIds, a failure is reported and gives a negative id.
		try {
			return getClient().session.allocateId();
		} catch (ExtException e) {
			ErrorProcessing.reportWithContext(e, "Error in getting a new ID in Client.allocateId()");
			return -1;
		}
	}

	/**
	 * Retrieve multiple new IDs at a time - more efficient if multiple IDs are needed
	 *
	 * @param idsRequested The number of IDs needed.
	 * @return the first new ID.
	 */
	public static long getNewIds(int idsRequested) {
		// With a positive request, a failure returns the negated count, for example -5 for 5 ids;
		// negative results therefore signal failure.
		Verify.isTrue(idsRequested > 0, "Must request a positive number of IDs");

		long newID;
		try {
			newID = NewIDProcessor.getNewId(Client.getSessionData(), Client.getDBReqHeader(), idsRequested);
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Error in getting new IDs in Client.getNewIDs()");
			newID = -idsRequested;
		}

		return newID;
	}

	/**
	 * Closes the application, unless an exception occurs
	 */
	public static void exit() {
		exit(true);
	}

	/**
	 * Closes the application, unless an exception occurs
	 * @param allowHarmony true to save the session and release the resources
	 */
	public static void exit(boolean allowHarmony) {
		getClient().doExit(allowHarmony);
	}

	/**
	 * Closes the application, unless an exception occurs
	 * @param allowHarmony true to save the session and release the resources
	 */
	public void doExit(boolean allowHarmony) {
		// Re-entrant calls, for example from a close triggered during exit, return immediately.
		if (statusUI.isExitInProgress()) {
			return;
		}
		statusUI.setExitInProgress(true);

		try {
			// Allow the components to veto the close operation
			if (!canClose()) {
				statusUI.setExitInProgress(false);
				return;
			}
			if (allowHarmony && session != null) {
				session.saveOnExit();
			}
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Exiting PSNext (Client.exit)");
			// Without dialogs, exit proceeds despite the error, as if the user answered yes.
			int option = 0; // YES
			if (Util.dialogsEnabled()) {
				option =
						MessageDialog.showConfirm(resourceBundle, "Problems_during_Exit_Processing_nExit",
								"PSNext_Exit");
			} else {
				log.info("Exiting despite problems due to dialog suppression");
			}
			if (option != 0) {
				// NO was selected
				statusUI.setExitInProgress(false);
				return;
			}
		}

		// The logout event fires only once the exit can no longer be vetoed.
		if (initialized && (session != null) && (session.getSandbox() != null)) {
			try {
				// 41: user logout event
				session.getSandbox().getEventDispatcher().fire(
						SandboxEvent.create(41, session.getSandbox(), session.getUser()));
			} catch (ExtException e) {
				ErrorProcessing.reportWithContext(e, "Triggering a user logout");
			}
		}

		initialized = false;

		Properties app = Util.getIniProperties();
		// we remove the entry that contains the port used for this instance
		if ((Util.getAppContext() != null) && (Util.getAppContext().getServletUrl() != null)) {
			String shortKey = Util.getShortName(Util.getAppContext().getServletUrl());
			// The per-server launcher port entry is removed so a later launch does not reuse it.
			String key = "LauncherPort." + shortKey;
			if (app.getProperty(key, null) != null) {
				app.remove(key);
				Util.saveIniProperties(app);
			}
		}


		if (!Util.isBatchMode()) {
			// Instances are nulled so a new client in the same process starts fresh threads.
			if (PhysicalMemoryHint.instance != null) {
				PhysicalMemoryHint.instance.shutdown();
				PhysicalMemoryHint.instance = null;
			}

			if (MaintUtils.instance != null) {
				MaintUtils.instance.requestStop();
				MaintUtils.instance = null;
			}

			try {
				log.shutdownClient();
			} catch (Throwable t) {
				System.out.println("Problems ending logging.\n");
				t.printStackTrace(System.out);
			}
		}

		if ((session != null)) {
			session.onSessionReady();
		}

		// In the applet, show the exit page
		if (ClientApplet.getInstance() != null) {
			try {
				String path = Util.getContextPath();
				URL exitURL = new URL(ClientApplet.getInstance().getCodeBase(), path + "/Exit.htm");
				ClientApplet.getInstance().getAppletContext().showDocument(exitURL);
				if (allowHarmony) {
					// Applet teardown order: clean global objects and cleaners first, then detach
					// and null the panels, then release sandbox data; the panels are no longer
					// usable afterwards.
					if (session.sandbox != null) {
						cleanUp();

						mainPanel.setBorder(null);
						northPanel.setBorder(null);
						Util.cleanComponent(instanceManager.getTabbedPane());
						Util.cleanComponent(instanceManager.getPanel());
						Util.cleanComponent(northPanel);
						Util.cleanComponent(mainPanel);
						instanceManager.clear();
						northPanel.removeAll();
						mainPanel.removeAll();
						instanceManager=null;
						mainPanel=null;
						northPanel=null;

						session.sandbox.disposeViews();
						session.sandbox.clearCaches();
						session.sandbox.clearData();
						session.sandbox.releaseResources();
					}
					((ClientApplet) ClientApplet.getInstance()).clearContents();

					// Static state is cleared so the applet can be reloaded in the same JVM.
					StaticContainer.reset();
					System.runFinalization();
					System.gc();
				}
			} catch (MalformedURLException mfe) {
				System.out.println("Could not get URL for browser exit page: " + mfe.getMessage());
			}
		}

		// The standalone frame ends the process here, with status 0 even after exit errors.
		if (ClientFrame.getInstance() != null) {
			System.out.println("Calling System.exit(0) to exit PSNext.");
			Util.exit(0);
		}

		if (ClientApplet.getInstance() == null && !Util.isBatchMode()) {
			System.out.println("Could not determine how to exit.");
		}
	}

	/** Cleans up for silent and clean client termination */
	private void cleanUp() {
		// Clean up global objects
		if (StaticContainer.getInstance() == null) {
			System.out.println("Did not expect no statics.");
		} else {
			if (StaticContainer.getInstance().focusTracker!=null) {
				StaticContainer.getInstance().focusTracker.release();
			}
		}
		Util.getSandbox().getSessionListeners().clear();
		Util.getSandbox().getDependencySolver().reset();
		Util.getSandbox().getObjectCache().clear();
		Util.getSandbox().clearCaches();

		if (Util.getSandbox().primaryCache != null)
			Util.getSandbox().primaryCache.clear();
		if (Util.getSandbox().secondaryCache != null)
			Util.getSandbox().secondaryCache.clear();
		Util.getSandbox().releaseResources();
		Util.getSandbox().resetLookupCache(-1);
		Util.getSandbox().currentSelection = null;
		Util.getSandbox().currentContext = null;

		// Following also user unique
		getUserOptions().getViewPreferences().deleteAllLists();
		getUserOptions().getGlobalOptions().deleteObservers();
		getUserOptions().getProjectMruList().clear();

		Util.cleanComponent(instanceManager.getTabbedPane());
		Util.cleanComponent(instanceManager.getPanel());
		Util.cleanComponent(northPanel);
		Util.cleanComponent(mainPanel);

		// Let registered cleaners clean up
		for (Iterator i = cleanerList.iterator(); i.hasNext();) {
			LongObjectList.Entry entry = (LongObjectList.Entry) i.next();
			if (entry.getData() instanceof GUICleaner) {
				((GUICleaner) entry.getData()).clean();
				i.remove();
			}
		}
	}


	public static void synchronizeTab(long tabID, long layoutPreferenceID, long addedCargo, boolean mayRequestHarmony)
			throws Throwable {
		getClient().session.sandbox.synchronizeTab(tabID, layoutPreferenceID, addedCargo, mayRequestHarmony);
	}

	public static void synchronizeTab(long tabID) throws Throwable {
		// Zeros mean no layout preference and no added cargo.
		synchronizeTab(tabID, 0, 0, true);
	}

	public static void synchronizeTab(long tabID, boolean normalTab) throws Throwable {
		synchronizeTab(tabID, 0L, 0L, normalTab);
	}

	public static void validateData() {
		validateData(false);
	}

	public static void validateData(boolean normalTabOnly) {
		try {
			synchronizeData(normalTabOnly, null);
		} catch (Throwable t) {
			// Failures are reported but not rethrown, so callers continue.
			ErrorProcessing.reportWithContext(
					t,
					"Problems validating data. Please exit as soon as possible and contact your system administrator.");
		}
	}

	/**
	 * Tells the client that configuration items were changed and saved (a configuration import):
	 * the data of the tabs is synchronized with them, as {@link #validateData(boolean)} does.
	 *
	 * @param normalTabOnly passed on to the sandbox synchronization
	 */
	public static void fireConfigChanged(boolean normalTabOnly) {
		validateData(normalTabOnly);
	}

	/** Synchronizes the data after an update in a setup plugin */
	public static void validateSetup(SetupPlugin plugin) {
		try {
			synchronizeData(false, plugin);
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(
					t,
					"Problems validating data. Please exit as soon as possible and contact your system administrator.");
		}
	}

	/**
	 * @param normalTabOnly passed on to the sandbox synchronization
	 * @param plugin the setup plugin whose data changed, or null
	 * @throws Throwable
	 */
	public static void synchronizeData(boolean normalTabOnly, SetupPlugin plugin) throws Throwable {
		// Skipped while tabs are being rebuilt at startup, or when synchronization is disabled.
		if (!((PersistentClientSession) getClient().session).restartPending && Util.isSynchronizationEnabled()) {
			// Zero means no plugin-specific data; each setup plugin adds its own data flags.
			long plugins = 0;
			if (plugin != null) {
				// Flags of the data affected by the plugin
				if (plugin instanceof TimeScalePlugin) {
					plugins = 68719476736L;
				} else if (plugin instanceof CurrencySetup) {
					plugins = 2097152L;
				} else if (plugin instanceof CostPlugin) {
					plugins = 2L;
				} else if (plugin instanceof OrganizationDefinitionPlugin) {
					plugins = 524320L;
				} else if (plugin instanceof JobClassificationDefinitionPlugin) {
					plugins = 8L;
				} else if (plugin instanceof SkillsDefinitionPlugin) {
					plugins = 128L;
				} else if (plugin instanceof WorkScheduleListPanel) {
					plugins = 1024L;
				} else if (plugin instanceof RbsFormatPlugin) {
					plugins = 16L;
				} else if (plugin instanceof DefineFieldsPanel) {
					plugins = 537133056L;
				} else if (plugin instanceof FiscalPeriodPanel) {
					plugins = 4L;
				} else if (plugin instanceof TimeTrackingPanel) {
					plugins = 262400L;
				} else if (plugin instanceof WorkFlowListPanel) {
					plugins = 1048576L;
				} else if (plugin instanceof DefinePortfoliosPanel) {
					plugins = 1081344L;
				} else if (plugin instanceof CollaborationSetupPlugin) {
					plugins = 262144L;
				} else if (plugin instanceof MatrixLookupListPanel) {
					plugins = 4456448L;
				} else if (plugin instanceof LogPreferencePlugin) {
					plugins = 16777216L;
				} else if (plugin instanceof AssignmentOptionsPlugin) {
					plugins = 67108864L;
				} else if (plugin instanceof DefaultPermissionsPanel) {
					plugins = 33554432L;
				} else if (plugin instanceof CorporatePrefsPanel) {
					plugins = 8796093022208L;
				} else if (plugin instanceof TypePlugin) {
					plugins = 140737488355328L;
				} else if (plugin instanceof ProjectValidationRuleListPanel) {
					plugins = 281474976710656L;
				}
			}

			synchronizeData(plugins, normalTabOnly);
		}
	}

	/**
	 * Synchronizes every tab with the data of the given data flags (the flags a setup plugin's data
	 * carries, see {@link #synchronizeData(boolean, SetupPlugin)}), then refreshes the title and
	 * shortcuts to reflect the new data.
	 */
	public static void synchronizeData(long dataFlags, boolean normalTabOnly) throws Throwable {
		getClient().session.sandbox.refresh(Sandbox.allTabFlags(), 0L, dataFlags, normalTabOnly, true, true);

		getClient().refreshTitle();
		if(getClient().shortcutPanel!=null) {
			getClient().shortcutPanel.reloadShortcuts();
		}
	}

	/**
	 * Reloads the data of the given data flags into every tab after a setup change, as
	 * {@link #synchronizeData(boolean, SetupPlugin)} does for a plugin; failures are reported.
	 *
	 * @param dataFlags the data flags of the changed data
	 * @param tabDataFlags further data flags to reload (usually the same ones)
	 * @param extraFlags more data flags, or 0
	 * @param normalTabOnly passed on to the sandbox synchronization
	 */
	public static void reloadData(long dataFlags, long tabDataFlags, long extraFlags, boolean normalTabOnly) {
		if (!((PersistentClientSession) getClient().session).restartPending && Util.isSynchronizationEnabled()) {
			try {
				synchronizeData(dataFlags | tabDataFlags | extraFlags, normalTabOnly);
			} catch (Throwable t) {
				ErrorProcessing.reportWithContext(
						t,
						"Problems validating data. Please exit as soon as possible and contact your system administrator.");
			}
		}
	}

	public static void refreshData(long dataFlags, long tabDataFlags, long extraFlags, boolean normalTabOnly) {
		reloadData(dataFlags, tabDataFlags, extraFlags, normalTabOnly);
	}

	public static void reloadCaches(long dataFlags, long tabDataFlags, long extraFlags, boolean normalTabOnly) {
		reloadData(dataFlags, tabDataFlags, extraFlags, normalTabOnly);
	}

	public static void reload(long dataFlags, long tabDataFlags, long extraFlags, boolean normalTabOnly) {
		reloadData(dataFlags, tabDataFlags, extraFlags, normalTabOnly);
	}

	/** Reloads the data of the given data flags into every tab (see {@link #reloadData}). */
	public static void reload(long dataFlags) {
		reloadData(dataFlags, dataFlags, 0L, false);
	}

	/**
	 * Brings the working view (the working data of the active session's sandbox) up to date with
	 * the server, as {@link #validateData()} does, but hands failures to the caller.
	 */
	public static void ensureWorkingView() throws Throwable {
		synchronizeData(false, null);
	}

	/** Synchronizes all data of every tab (see {@link #validateData()}). */
	public static void refreshAll() {
		validateData();
	}


	/** @return true if the preview and all tabs allow the client to close */
	private boolean canClose() {
        // Without an instance manager (before startup or after applet cleanup), closing is always
        // allowed.
        if (instanceManager != null) {
            // A visible preview can veto; otherwise its setup is applied and it is hidden before
            // the tabs are checked.
            if ((previewComponent != null) && previewComponent.isVisible()
            		&& previewComponent instanceof ClientListener) {
                if (!((ClientListener)previewComponent).canClose()) {
                    return false;
                } else {
                	((PagePrinter.PreviewPanel) previewComponent).applySetup2();

                	hidePreview();
                }
            }

            // The layout map is saved before any veto, so the current tabs are recorded even if
            // closing is then cancelled.
            getUserOptions().setLayoutItemMap(instanceManager.createLayoutItemMap(session.sandbox));

            // Verify each tab can close
            Iterator iter = instanceManager.iterator();
            while (iter.hasNext()) {
                Component component = (Component) iter.next();
                if (component instanceof ClientListener
                		&& !((ClientListener) component).canClose()) {
                    return false;
                }
            }

            // The scheduler gets a final veto after every tab has agreed.
            if(!Scheduler.canClose(session.sandbox)) {
            	return false;
            }
        }

		return true;
	}

	/**
	 * Tells the component to save its state, if it is listening.
	 *
	 * @param c the activated component
	 */
	public void saveComponentState(Component c) {
		if (c instanceof ClientListener) {
			((ClientListener) c).saveState();
		}
	}

	/**
	 * Is the listener dirty?
	 *
	 * @return true if the component isDirty or if it cannot be determined
	 */
	public boolean isComponentDirty(Component c) {
		if (c instanceof ClientListener) {
			return ((ClientListener) c).isDirty();
		} else {
			// Unknown components are treated as dirty.
			return true;
		}
	}

	/**
	 * @return the ProjectHierarchyManager of the current session.
	 */
	public static ProjectHierarchyManager getHierarchyManager() {
		return getClient().session.getHierarchyManager();
	}

	/** @return the loader of the projects the user may access (see {@link #getHierarchyManager()}). */
	public static ProjectHierarchyManager getProjectServer() {
		return getHierarchyManager();
	}

	/** @return the loader of the user's timesheet assignments (see {@link #getHierarchyManager()}). */
	public static ProjectHierarchyManager getTimesheetService() {
		return getHierarchyManager();
	}

	/**
	 * @return the store of the default access control lists the user sets: the user's options
	 *         (see {@link UserOptions#saveDefault(String, com.selsaza.psnext.framework.AccessControlList)})
	 */
	public static UserOptions getDefaultAclStore() {
		return getPreferences();
	}

	/**
	 * @return true if a log capture may change the open projects: only in edit mode, where the
	 *         changes can be kept (see {@link #isEditMode()})
	 */
	public static boolean isLogCaptureAllowed() {
		return isEditMode();
	}

	/**
	 * @return the time tracking settings, which give the date before which timesheets are no
	 *         longer shown as to be filled in (see TimeTrackingObject.getCutoffDate())
	 */
	public static TimeTrackingObject getDateFilter() {
		return getServices().getTimeTrackingObject();
	}

	private static TaskManager taskManager;

	/** @return the loader of project and work package tasks for the collaboration views. */
	public static TaskManager getTaskManager() {
		if (taskManager == null)
			taskManager = new TaskManager();
		return taskManager;
	}

	public static PersonNameCache getPersonNameCache() {
		return getClient().session.getPersonNameCache();
	}

	public static OrganizationHierarchyManager getOrgHierarchyManager() {
		return getClient().session.getOrgHierarchyManager();
	}

	/**
	 * Retrieves a preference
	 *
	 * @param prefName The name of the preference
	 * @return the value of the preference if it exists, null otherwise
	 */
	public static String getPreference(String prefName) {
		return (String) preferences.get(prefName);
	}

	/**
	 * Sets a preference.
	 *
	 * @param prefName What the preference is called
	 * @param prefValue The value of the preference
	 */
	public static void setPreference(String prefName, String prefValue) {
		preferences.put(prefName, prefValue);
	}

	/** @return the default time zone */
	public static TimeZone getTimeZone() {
		return StaticContainer.getInstance().getPlainTimeZone();
	}

	/**
	 * @param instanceIdOrTabId
	 * @param activationId
	 * @return tab command provider for the tab id and activation id
	 */
	public static ClientCommandProvider getCommandProvider(long instanceIdOrTabId, Integer activationId) {
		// The id may be an instance id or a tab id; only components exposing a toolbar item map
		// provide commands, others return null.
		Component c = getComponentById(instanceIdOrTabId);
		ClientCommandProvider provider=null;
		if (c instanceof MasterToolbarItemMapProvider) {
			provider = (ClientCommandProvider) ((MasterToolbarItemMapProvider)c).getItemMap().get(activationId);
		}
		return provider;
	}

	// ---- Edit mode, rights and session queries used across the client ----

	/**
	 * @return true while the client is in edit mode: the active session keeps the user's changes
	 *         (an online session saves them to the server, an offline session to its local
	 *         database); a training session, or no session, is read-only.
	 */
	public static boolean isEditMode() {
		Client client = getClient();
		if (client == null || client.session == null) {
			return false;
		}
		return client.session.isSaveEnabled() || (client.session instanceof OfflineClientSession);
	}

	/**
	 * @return true while the corporate preferences panel is the plugin shown in the setup
	 *         workspace: its preference items are then shown beside the user's own.
	 */
	public static boolean isCorporatePrefsMode() {
		if (getClient() == null || getClient().instanceManager == null) {
			return false;
		}
		Component selected = getSelectedComponent();
		return selected instanceof SetupComponent
				&& SetupComponent.currentPluginOf((SetupComponent) selected) instanceof CorporatePrefsPanel;
	}

	/** @return true while the client is in edit mode (see {@link #isEditMode()}). */
	public static boolean canEdit() { return isEditMode(); }
	public static boolean isEditable() { return isEditMode(); }
	public static boolean isEditingAllowed() { return isEditMode(); }
	public static boolean isWriteEnabled() { return isEditMode(); }

	/** @return the rights of the current user (see {@link #getRights()}). */
	public static Rights getPermissions() { return getRights(); }
	public static Rights getCurrentRights() { return getRights(); }

	/** @return true if the user may open the planner: the planner component right (tab flag 4). */
	public static boolean hasPlannerAccess() {
		return getRights().hasComponentAccess(4L);
	}

	/** @return true if the user has planner access and the licensed project and task object rights. */
	public static boolean hasFullPlannerAccess() {
		return hasPlannerAccess() && getRights().hasLicenseRight(6) && getRights().hasLicenseRight(7);
	}

	/**
	 * @return true if the client is in edit mode and the user has planner access with the licensed
	 *         project (or task) object rights.
	 */
	public static boolean canEditProjects() {
		return isEditMode() && hasPlannerAccess() && getRights().isComponentAllowed(1L);
	}

	/** @return true if the client is in edit mode and the resource calendar object is licensed to the user. */
	public static boolean canEditCalendars() {
		return isEditMode() && getRights().hasLicenseRight(4);
	}

	/** @return true if the user may open the collaboration workspace (tab flag 64). */
	public static boolean hasCollaborationAccess() {
		return getRights().hasComponentAccess(64L);
	}

	public static boolean canUseCollaboration() { return hasCollaborationAccess(); }

	/**
	 * @return the filter options of the collaboration documents view (kind 22, tab flag 131072);
	 *         their getOwner() is the user's document filter list
	 */
	public ActiveFilterDialog.Options getDocumentModule() {
		return getUser().getDocumentFilterOptions();
	}

	/**
	 * @return the filter options of the collaboration issues view (kind 17, tab flag 64); their
	 *         getOwner() is the user's issue filter list
	 */
	public ActiveFilterDialog.Options getIssueModule() {
		return getUser().getIssueFilterOptions();
	}

	/**
	 * @return true if the client allows resource leveling: the condition the planner's level
	 *         resources action is enabled by (the client allows writing)
	 */
	public static boolean isLevelingEnabled() {
		return isWriteEnabled();
	}

	/** @return true if the user has approval access (tab flag 16) and the timesheet object is licensed. */
	public static boolean canApproveTimesheets() {
		return getRights().hasComponentAccess(16L) && getRights().hasLicenseRight(9);
	}

	/** @return true if the user has approval access (tab flag 16) and the resource calendar object is licensed. */
	public static boolean canApproveCalendars() {
		return getRights().hasComponentAccess(16L) && getRights().hasLicenseRight(4);
	}

	/** @return true if the user may approve calendars (see {@link #canApproveCalendars()}). */
	public static boolean canApprove() { return canApproveCalendars(); }

	/** @return true if the user may approve timesheets (see {@link #canApproveTimesheets()}). */
	public static boolean hasApprovalRights() { return canApproveTimesheets(); }

	/** @return true if the user has the design reports right (11). */
	public static boolean isDesignAllowed() {
		return getRights().hasRight(11);
	}

	/** @return true if the user has the reorganization right (10). */
	public static boolean isReorgAllowed() {
		return getRights().hasRight(10);
	}

	/**
	 * @return true if the sandbox holds the pending reorganization (every domain has one: the domain
	 *         tool makes its root, see ReOrganizationTable.createRecords).
	 */
	public static boolean hasPendingOrganizations() {
		Sandbox sb = getClient() == null ? null : getServices();
		ReOrganization pending = sb == null ? null : sb.getPendingOrganizations();
		return pending != null;
	}

	public static boolean allowsReorganization() { return isReorgAllowed(); }
	public static boolean isReorganizationEnabled() { return isReorgAllowed(); }

	/** False after a login was refused (see {@link #setConnected(boolean)}) until a session is made active again. */
	private static volatile boolean connected = true;

	/** Marks the client connected or not (an API login that the server refuses marks it not connected). */
	public static void setConnected(boolean value) {
		connected = value;
	}

	/** @return true if the active session is an online one and it was not marked disconnected. */
	public static boolean isConnected() {
		Client client = getClient();
		return connected && client != null && client.isOnline();
	}

	public static boolean getOnlineMode() { return isConnected(); }

	/** @return true if the active session is an offline one. */
	public static boolean isOfflineMode() {
		Client client = getClient();
		return client != null && client.session instanceof OfflineClientSession;
	}

	/** @return the current SessionData, which addresses the server (see {@link #getSessionData()}). */
	public static SessionData getServerInfo() { return getSessionData(); }
	public static SessionData getServerUrl() { return getSessionData(); }
	public static SessionData getServletBase() { return getSessionData(); }
	public static SessionData getServerAddress() { return getSessionData(); }
	public static SessionData getHostName() { return getSessionData(); }
	public static SessionData getConnectionContext() { return getSessionData(); }
	public static SessionData getClientInfo() { return getSessionData(); }

	/** @return the current DBReqHeader (see {@link #getDBReqHeader()}). */
	public static DBReqHeader getDbInfo() { return getDBReqHeader(); }
	public static DBReqHeader getDBRequestHeader() { return getDBReqHeader(); }

	/** @return the request header of the current session, that the approval save requests begin with. */
	public static DBReqHeader getUserName() { return getDBReqHeader(); }

	/** @return the current user (see {@link #getUser()}). */
	public static User getLogin() { return getUser(); }

	/** @return the current user, who holds the corporate preference sets. */
	public static User getPreferenceManager() { return getUser(); }

	/** @return the user options of the current user (see {@link #getUserOptions()}). */
	public static UserOptions getUserPreferences() { return getUserOptions(); }
	public static UserOptions getUserContext() { return getUserOptions(); }
	public static UserOptions getSettings() { return getUserOptions(); }
	public static UserOptions getFilterSettings() { return getUserOptions(); }
	public static UserOptions getContext() { return getUserOptions(); }

	/** @return the project cache of the active session's sandbox. */
	public static ProjectCache getProjectCache() { return getServices().getProjectCache(); }

	/** @return the project held in the numbered slot of the active sandbox (slot 1: the open project), or null. */
	public static Project getProject(int slot) {
		Object o = Util.getSandbox().getSlot(slot);
		return o instanceof Project ? (Project) o : null;
	}

	/** @return the system time tracking options (non-project charges ...) of the active session's sandbox. */
	public static TimeTrackingObject getSystemOptions() { return getServices().getSystemOptions(); }

	/** @return the time zone calendars are applied in, from the active session's sandbox. */
	public static TimeZone getCalendarContext() { return getServices().getCalendarContext(); }

	/** @return the version of this client (see {@link #getVersion()}). */
	public static Version getCurrentVersion() { return getVersion(); }

	/** @return the component of the selected workspace (see {@link #getSelectedComponent()}). */
	public static Component getCurrentView() { return getSelectedComponent(); }

	/** @return true while solution items are edited across all solutions (the global flag). */
	public static boolean isGlobalMode() { return isGlobalFlag(); }
	public static void setGlobalMode(boolean global) { setGlobalFlag(global); }

	/** Shows the text in the status bar (see {@link #showStatus(String)}). */
	public static void setStatusText(String text) { showStatus(text); }
	public static void setStatus(String text) { showStatus(text); }

	/** Clears the status bar. */
	public static void clearStatus() { showStatus(""); }
	/** Clears the status bar message left by pending work on the data of dataFlags (e.g. discarded edits). */
	public static void clearStatus(long dataFlags) { clearStatus(); }

	/** Shows the text as the frame's title (see {@link #updateTitle(String)}). */
	public static void setStatusTitle(String text) { updateTitle(text); }

	/** Closes the application (see {@link #exit(boolean)}). */
	public static void shutdown(boolean allowHarmony) { exit(allowHarmony); }

	/** How long a retry loop waits before it tries again, in milliseconds. */
	private static final long RETRY_WAIT_MILLIS = 500L;

	/** Waits a moment so pending work can finish before the caller retries. */
	public static void waitForIdle() {
		try {
			Thread.sleep(RETRY_WAIT_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void waitBeforeRetry() { waitForIdle(); }

	/**
	 * Readies the client for a call to the server that saves what is on the screen: a cell still
	 * being edited is stopped, keeping its value, so the call sends what the user typed.
	 */
	public static void prepareServerCall() {
		Util.stopCellEditing();
	}

	/** @return a new internal id (see {@link #allocateId()}). */
	public static long getNextInternalId() { return allocateId(); }
	public static long newUserID() { return allocateId(); }

	/** @return the first of the given number of new ids (see {@link #getNewIds(int)}). */
	/** Reserves count ids (an import's temporary ones); none are asked of the server for a count of 0. */
	public static long reserveIds(int count) { return count > 0 ? getNewIds(count) : 0; }
	public static long generateKey(int count) { return getNewIds(count); }
	public static long newID(int count) { return getNewIds(count); }
	public static long allocateInternalIds(int count) { return getNewIds(count); }

	/** @return the state of the scheduled jobs on the servers: 0 disabled, 1 enabled, 2 mixed (as given at login). */
	public static int getScheduledJobsState() {
		return ((ClientSession) getClient().session).scheduledJobsState;
	}

	/** @return the title of the workspace (tab) of the given id (see {@link #getTabTitle(long)}). */
	public static String getComponentName(long tabId) { return getTabTitle(tabId); }
	public static String getWorkspaceName(long tabId) { return getTabTitle(tabId); }

	/** @return the open component with the given title, without selecting it, or null. */
	public static Component findComponent(String title) {
		return getClient().instanceManager.getComponentByTitle(title, false);
	}

	/** @return the title of the component (see {@link #getTitle(Component)}). */
	public static String getTitleOf(Component component) { return getTitle(component); }

	/** @return the component of the selected workspace (see {@link #getSelectedComponent()}). */
	public static Component getCurrentComponent() { return getSelectedComponent(); }

	/** @return the manager that loads projects, portfolios and work packages (see {@link #getHierarchyManager()}). */
	public static ProjectHierarchyManager getProjectLoader() { return getHierarchyManager(); }
	public static ProjectHierarchyManager getDataLoader() { return getHierarchyManager(); }

	// Other names callers use for a change of setup data: each reloads the data of the given data
	// flags into the tabs (see reloadData / reload(long)).
	public static void invalidateObjects(long dataFlags, long tabDataFlags, long extraFlags, boolean normalTabOnly) {
		reloadData(dataFlags, tabDataFlags, extraFlags, normalTabOnly);
	}
	public static void loadDefinitions(long dataFlags, long tabDataFlags, long extraFlags, boolean normalTabOnly) {
		reloadData(dataFlags, tabDataFlags, extraFlags, normalTabOnly);
	}
	public static void notifyChanges(long dataFlags, long tabDataFlags, long extraFlags, boolean normalTabOnly) {
		reloadData(dataFlags, tabDataFlags, extraFlags, normalTabOnly);
	}
	public static void reloadSettings(long dataFlags, long tabDataFlags, long extraFlags, boolean normalTabOnly) {
		reloadData(dataFlags, tabDataFlags, extraFlags, normalTabOnly);
	}
	public static void invalidate(long dataFlags) { reload(dataFlags); }
	public static void invalidateCache(long dataFlags) { reload(dataFlags); }
	public static void notifyChanged(long dataFlags) { reload(dataFlags); }
	public static void notifyDataChanged(long dataFlags) { reload(dataFlags); }
	public static void publishChange(long dataFlags) { reload(dataFlags); }
	public static void broadcastChange(long dataFlags) { reload(dataFlags); }
	public static void refresh(long dataFlags) { reload(dataFlags); }
	public static void reloadDefinitions(long dataFlags) { reload(dataFlags); }
	public static void load(long dataFlags) { reload(dataFlags); }
	public static void loadData(long dataFlags) { reload(dataFlags); }

	/**
	 * @return the default access control list of the given name: the one the user saved (see
	 *         {@link #getDefaultAclStore()}), else the corporate one, or null; an empty list is no
	 *         default (as the Default Permissions page shows it), so new objects keep their own.
	 */
	public static AccessControlList getDefaultAccessControlList(Sandbox sb, String aclName) {
		if (sb == null) {
			return null;
		}
		UserOptions options = sb.getPreferences();
		AccessControlList saved = options == null ? null : options.getAccessControlList(aclName);
		AccessControlList acl = saved != null ? saved : sb.getCorporateAccessControlList(aclName);
		return acl != null && acl.size() > 0 ? acl : null;
	}
	public static AccessControlList getDefaultAcl(Sandbox sb, String aclName) { return getDefaultAccessControlList(sb, aclName); }
	/** @return true if a corporate (default) access control list of the given name exists. */
	public static boolean hasDefaultAcl(String aclName) {
		return getDefaultAccessControlList(getServices(), aclName) != null;
	}
	public static AccessControlList loadDefaultAcl(Sandbox sb, String aclName) { return getDefaultAccessControlList(sb, aclName); }

	/** @return the access control list in use for the name (see {@link #getAccessControlList(Sandbox, String)}). */
	public static AccessControlList findAcl(Sandbox sb, String aclName) { return getAccessControlList(sb, aclName); }
	public static AccessControlList findAccessList(Sandbox sb, String aclName) { return getAccessControlList(sb, aclName); }

	/** @return the current SessionData, which addresses the server (see {@link #getSessionData()}). */
	public static SessionData getServerSession() { return getSessionData(); }
	public static SessionData getServletSession() { return getSessionData(); }
	public static SessionData getServletURL() { return getSessionData(); }

	/** @return the current DBReqHeader (see {@link #getDBReqHeader()}). */
	public static DBReqHeader getDBConnection() { return getDBReqHeader(); }

	/** @return the first of the given number of new ids (see {@link #getNewIds(int)}). */
	public static long getNextId(int count) { return getNewIds(count); }

	/** @return a new internal id (see {@link #allocateId()}). */
	public static long newObjectId() { return allocateId(); }

	/** Closes the application (see {@link #exit()}). */
	public static void exitApplication() { exit(); }

	/** @return the frame the client runs in (see {@link #getBaseFrame()}). */
	public static Frame getParentFrame() { return getBaseFrame(); }

	/** Shows the text as the frame's title (see {@link #updateTitle(String)}). */
	public static void setTitle(String text) { updateTitle(text); }

	/** @return an iterator over the workspace tabs (see {@link #tabIterator()}). */
	public static Iterator getTabIterator() { return tabIterator(); }

	/** @return the open component of the given tab id (see {@link #getComponentById(long)}). */
	public static Component getTabComponent(long tabId) { return getComponentById(tabId); }
	public static Component findOpenComponent(long tabId) { return getComponentById(tabId); }
	public static Component getMainPageComponent(long tabId) { return getComponentById(tabId); }
	public static Component findWorkspaceComponent(long tabId) { return getComponentById(tabId); }

	/** @return the title of the component (see {@link #getTitle(Component)}). */
	public static String getTitleFor(Component component) { return getTitle(component); }

	/** @return the client, which holds the planner's most-recently-used project list. */
	public static Client getPlannerData() { return getClient(); }

	/** @return true if the user has the given right (by its number). */
	public boolean hasPermission(int right) { return getRights().hasRight(right); }

	/** @return true if the licensed object of the given index is in the user's licence rights. */
	public boolean hasLicense(int licensedObject) { return getRights().hasLicenseRight(licensedObject); }

	/** @return true if the user may edit projects' tracking (see {@link #canEditProjects()}). */
	public static boolean canEditTracking() { return canEditProjects(); }

	/** @return true if timesheet actuals may be applied to the projects' tasks (see {@link #canEditProjects()}). */
	public static boolean isApplyAllowed() { return canEditProjects(); }
	public static boolean hasApplyPermission() { return canEditProjects(); }

	/** @return true if the user may approve timesheets (see {@link #canApproveTimesheets()}). */
	public static boolean isApproveAllowed() { return canApproveTimesheets(); }
	public static boolean hasApprovePermission() { return canApproveTimesheets(); }

	/** @return true if the server salts user passwords (as given at login). */
	public static boolean isSaltEnabled() {
		return ((ClientSession) getClient().session).passwordSaltingEnabled;
	}

	/** @return the time zone of plain (zone-less) dates (see {@link #getTimeZone()}). */
	public static TimeZone getPlainTimeZone() { return getTimeZone(); }

	/** @return the first of the given number of new ids, e.g. for a new category (see {@link #getNewIds(int)}). */
	public static long getLock(int count) { return getNewIds(count); }

	/** @return the active session, which holds the server's configuration and the user options. */
	public static PersistentClientSession getConfiguration() { return getClient().session; }

	/** @return a new internal id, e.g. for a new notes thread or resource commitment (see {@link #allocateId()}). */
	public static long newThreadId() { return allocateId(); }
	public static long getCurrentContext() { return allocateId(); }
	public static long getDatabaseSession() { return allocateId(); }

	/** @return a new id unique in the domain, from the server's ids (see {@link #allocateId()}), as a report data set keeps it. */
	public static long nextUniqueId() { return allocateId(); }

	/** @return the first of the given number of new ids (see {@link #getNewIds(int)}). */
	public static long allocateIds(int count) { return getNewIds(count); }
	public static long generateId(int count) { return getNewIds(count); }

	/** @return the person id of the current user (see {@link #getPersonId()}). */
	public static long getPersonID() { return getPersonId(); }

	/** @return the title, icon, flag or rights label of a workspace (see getTabTitle/getTabIcon/getTabFlag/getTabName). */
	public static String getWorkspaceTitle(long tabId) { return getTabTitle(tabId); }
	public static Icon getWorkspaceIcon(long tabId) { return getTabIcon(tabId); }
	public static long getWorkspaceId(String name) { return getTabFlag(name); }
	public static String getWorkspaceTypeName(long tabFlag) { return getTabName(tabFlag); }

	/** @return the command provider of the tab (see {@link #getCommandProvider(long, Integer)}). */
	public static ClientCommandProvider findCommandProvider(long instanceIdOrTabId, Integer activationId) {
		return getCommandProvider(instanceIdOrTabId, activationId);
	}

	/** Closes the selected workspace tab (see {@link #removeSelectedTab(boolean)}). */
	public static void closeWorkspace(boolean real) { removeSelectedTab(real); }

	/** Synchronizes all data of the tabs (see {@link #validateData(boolean)}). */
	public static void reloadAll(boolean normalTabOnly) { validateData(normalTabOnly); }

	/** @return true if the user has the reorganization right (see {@link #isReorgAllowed()}). */
	public static boolean isReOrgEnabled() { return isReorgAllowed(); }
	public static boolean isReOrgViewEnabled() { return isReorgAllowed(); }
	/** @return true if the user has the reorganization right and a reorganization is pending (its tree is shown to map and edit). */
	public static boolean canReorganize() { return isReorgAllowed() && hasPendingOrganizations(); }

	/** @return true if the server authenticates user passwords itself (as given at login). */
	public static boolean isInternalAuthenticationEnabled() {
		return ((ClientSession) getClient().session).internalAuthentication;
	}

	/** @return true if the server salts user passwords (see {@link #isSaltEnabled()}). */
	public static boolean isPasswordSalted() { return isSaltEnabled(); }

	/** @return whether the licence allows view definitions (see LicenseObject#enableViewDefinitions()). */
	public static boolean isViewDefinitionsAllowed() { return getLicense().enableViewDefinitions(); }

	/** @return the licence, which names the customer (see {@link #getLicense()}). */
	public static LicenseObject getCustomer() { return getLicense(); }

	/** @return the rights of the current user (see {@link #getRights()}). */
	public static Rights getUserPermissions() { return getRights(); }

	/** @return the sandbox of the active session (see {@link #getServices()}). */
	public static Sandbox getCurrentSandbox() { return getServices(); }

	/** @return true while the client is in edit mode (see {@link #isEditMode()}). */
	public static boolean isEditingEnabled() { return isEditMode(); }

	/** Synchronizes all data of every tab (see {@link #refreshAll()}). */
	public static void refreshCache() { refreshAll(); }
	public static void invalidateCache() { refreshAll(); }

	/** @return the client's properties, or null if there is no client (e.g. on the server). */
	public static Properties getClientProperties() {
		Client client = getClient();
		return client == null ? null : client.properties;
	}

	/** @return the person record of the current user. */
	public static Person getCurrentPerson() { return getUser().getPerson(); }

	/** @return the time zone of the client (see {@link #getTimeZone()}). */
	public static TimeZone getDefaultTimeZone() { return getTimeZone(); }

	/** @return true if the user has the reorganization right (see {@link #isReorgAllowed()}). */
	public static boolean isReorgEnabled() { return isReorgAllowed(); }

	/** @return true when solutions are in use: the sandbox holds at least one solution bundle. */
	public static boolean hasSolutions() {
		Sandbox sb = Util.getSandbox();
		List bundles = sb == null ? null : sb.getSolutionBundles();
		return bundles != null && !bundles.isEmpty();
	}

	/** @return true when items that come from a solution are marked as such (their solution's name and icon): while solutions are in use. */
	public static boolean isSolutionMode() { return hasSolutions(); }

	/** @return the Java runtime version of the server, from the server's system properties given at login ("" when unknown). */
	public static String getServerRuntimeVersion() {
		Properties p = getClient() == null ? null : getServerProperties();
		String v = p == null ? null : p.getProperty("java.runtime.version", p.getProperty("java.version"));
		return v == null ? "" : v;
	}

	/** @return true when working offline is turned off for this client (setting "DisableOffline"): a network failure then offers no offline fallback. */
	public boolean isOfflineDisabled() {
		return "true".equalsIgnoreCase(Util.getProperty("DisableOffline"));
	}

	/** @return the name a new item gets until the user names it ("New item", numbered from 2 on). */
	public static String getDefaultName(int number) {
		String base = resourceBundle.getString("New_item");
		return number <= 1 ? base : base + " " + number;
	}

	private static final Map<String, String> lastDirectories = new HashMap<String, String>();

	/** Remembers the folder last used for the given purpose (e.g. "COLAB", the collaboration files). */
	public static void registerFolder(String purpose, String path) {
		synchronized (lastDirectories) {
			lastDirectories.put(purpose, path);
		}
	}

	/** @return the folder last registered for the purpose, or null. */
	public static String getLastDirectory(String purpose) {
		synchronized (lastDirectories) {
			return lastDirectories.get(purpose);
		}
	}

	/** @return the domain's password hash algorithm, as given at login (null when unknown). */
	public static String getHashAlgorithm() {
		return ((ClientSession) getClient().session).passwordHash;
	}

	static class TabInfo {
	}

}

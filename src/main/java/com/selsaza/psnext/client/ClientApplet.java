package com.selsaza.psnext.client;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Initial entry point for the client applet.
 * Only one session may run at a time. If a session is already active,
 * display Multi_session_error and do not start a second session.
 */
public class ClientApplet extends JApplet {
    public static final long serialVersionUID = -7646092311165249471L;
    /** Resource bundle for the applet's messages */
    private static ResourceBundle bundle = null;
    /** application log */
    private static Log log = null;
    /** Last constructed valid instance of the applet class. */
    private static ClientApplet instance = null;
    /** Whether an applet session is already active. */
    public static boolean sessionActive = false;

    /** determine if this is a valid applet - only the first instantiation should run,
     * a second one should die quietly */
    public boolean constructed;
    /** Contents of the applet, kept apart from the applet class. */
    private class ClientAppletContents {
        /** Whether settings are read from system properties instead of applet parameters. */
        public boolean initialized = false;
        /** Main client panel, contains all the client functionality. */
        public JPanel panel;
        public String exitFilePath = "";
        public String exitJarPath = "";
        public ClientAppletContents() {
            initialized = false;
            exitFilePath = "";
            exitJarPath = "";
        }
    }
    /** Contents for the client, keep separate from class. */
    private ClientAppletContents contents = null;
    /** Client sandbox for applet session */
    private Sandbox sandbox = null;

    /** Drop the references to the sandbox and the applet contents. */
    public void clearContents() {
        sandbox = null;
        contents = null;
    }

    /** Get cached copy of the bundle or load if it's gone. */
    private static ResourceBundle getBundle() {
        if (bundle == null)
            bundle = ExtResourceBundle.forBaseName("client.ClientApplet");
        return bundle;
    }

    /** Get cached copy of the log or load if it's gone. */
    private static Log getLog() {
        if (log == null)
            log = Log.getLoggerFor(ClientApplet.class);
        return log;
    }

    public ClientApplet() { // We shun out the second instantiation here.
        try {
            // This property must be set before any sorting happens, so it is set at the start of
            // the constructor. A failure to set it is ignored.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        } catch (Throwable t) {
            // Ignore.
        }
        constructed = false;   // assume false till we prove otherwise
        // A second applet while a session is active shows the error and stays unconstructed. init,
        // start, stop and destroy then do nothing.
        if (sessionActive) {
            MessageDialog.showMessage(getBundle().getString("Multi_session_error"),
                0);
            return;
        }
        sessionActive = true;
        constructed = true;
        // An earlier instance still exists, so its sandbox is kept for reuse in init and its
        // components are removed.
        if (instance != null) {
            /* We come here w/ 2 instances of ClientApplet.  We save the current sandbox
             * so the currently open engine(s) can continue. */
            if (    StaticContainer.getCurrentContainer() != null &&
                    StaticContainer.getCurrentContainer().client != null &&
                    StaticContainer.getCurrentContainer().client instanceof Client)
                sandbox = StaticContainer.getCurrentContainer().client.
                           getPersistentSession().getSandbox();
            instance.removeAll();
        }
        contents = null;
        System.runFinalization();
        System.gc();
        //
        // Create new contents structure
        contents = new ClientAppletContents();
        instance = this;   // This is a valid instance.   Second instance fails!
        // Load the client properties
        StringBuffer logName = new StringBuffer();
        // loadClientProperties fills logName. The name is applied only after the exclusive
        // container exists.
        Properties clientProperties = ClientSession.loadClientProperties(logName);
        // Configure the log but don't set the name into it till later.
        getLog().configureClient(clientProperties, logName.toString());
        StaticContainer.createExclusiveContainer();
        // Apply the configured log name
        getLog().applyConfigName();
        try {
            getLog().debug("Constructing applet.");
            // Use System Look and Feel if indicated
            Util.setUseSystemLookAndFeel(clientProperties != null && clientProperties.getProperty("UseSystemLookAndFeel") != null);
            Util.setApplet(instance);
        }
        catch (Throwable t) {
            ErrorProcessing.process(ExtException.wrap(t,
                "Initializing applet (ClientApplet constructor)"));
        }
        getLog().debug("Constructor 4...");
    }

    /** get a setting either doing a getParameter() or a getProperty() call
     * depending on the initialized state.
     * @param name the setting name.
     * @param defaultValue the default value.
     * @return the setting value.
     */
    public String getSetting(String name, String defaultValue) {
        // initialized is set false in the contents constructor, so this reads applet parameters
        // unless the flag was set elsewhere.
        if (contents.initialized) {
            return System.getProperty(name, defaultValue);
        } else {
            // Fall back to the default value if the parameter is missing.
            return getParameter(name) != null ? getParameter(name) : defaultValue;
        }

    }

    /** Return the current applet instance.
     * @return the last valid applet instance.
     */
    public static JApplet getInstance() {
        return instance;
    }

    /** Retrieve the applet parameters, create the client and add its panel. */
    public void init() {
        setName("appletClient");
        if (!constructed) {
            return;
        }
        try {
            Util.setInitializing(true);

            Util.setBackgroundMode(true);

            Util.setDisposable(true);

            getLog().debug("Initing applet.");
            SwingUtilities.updateComponentTreeUI(this);
            if (Util.needsLookAndFeelUpdate())
                Util.updateLookAndFeel();

            // Check if running in offline mode and cancel login
            if ( Util.getClientProperties().
                    getProperty("Mode", "online").
                        equalsIgnoreCase("offline") ) {
                MessageDialog.showMessage(
                        getBundle().getString("offline_error"),
                        0);
                return;
            }

            boolean showSavePassword =
                Boolean.valueOf(
                    getParameter("showSavePwd")).booleanValue();
            String userName = getParameter("uid");
            String password = getParameter("pwd");
            // A missing password is encrypted as an empty string.
            if(password == null){
                password = "";
            }
            // now encrypt the password as usual
            final char[] cpassword = Enigma.encryptString(password).toCharArray();
            Util.setDebug(Boolean.valueOf(getParameter("debug")).booleanValue());
            // A missing or non-numeric forcedHttpsLoginPort parameter throws here, and init ends
            // through ErrorProcessing.
            int forcedHttpsLoginPort = Integer.parseInt(getParameter("forcedHttpsLoginPort"));
            String availableLanguages = getParameter("availableLanguages");
            boolean forceCountryByLanguage = Boolean.valueOf(getParameter("forceCountryByLanguage")).booleanValue();
            // Whether an existing sandbox is reused
            boolean sameSandbox = sandbox != null;

            URL codeBase = null;
            String myCodeBase = getParameter("myCodeBase");
            if (myCodeBase != null && myCodeBase.length() > 0) {
                int idx = myCodeBase.indexOf("PSServlet");
                if ( idx > 0 ) {
                    myCodeBase = myCodeBase.substring(0, idx - 1);
                }
                codeBase = new URL(myCodeBase);
            } else {
                codeBase = getCodeBase();
            }
            String trainMode = getSetting("trainingDomainID", "");
            Client c = null;
            c = new Client(sandbox, codeBase, trainMode, showSavePassword, userName, cpassword,
                    forcedHttpsLoginPort, availableLanguages, forceCountryByLanguage);
            // Keep the sandbox of the newly constructed client.
            sandbox = c.getPersistentSession().getSandbox();
            contents.panel = c.getMainPanel();
            if (!c.loginSucceeded) {
                // A failed login frees the session slot so that a later applet can start.
                constructed = false; // Else login failed and we dont want this applet running
                sessionActive = false;
            } else {
                if (sameSandbox)
                    Client.setSandboxReused(true);
                addContents();
            }
        } catch (Throwable t) {
            ErrorProcessing.process(t);
        } finally {
            Util.setInitializing(false);
        }
    }

    /** Add the contents panel to the applet's content pane. */
    private void addContents() throws Exception {
        getContentPane().add(contents.panel, "Center");
    }

    /** Start the applet running and write the bad exit file. */
    public void start() {
        if (!constructed)
            return;
        getLog().debug("Starting applet.");
        sessionActive = true;
        // The exit marker file is created at start and shown by launchBadExitMessage when the
        // applet stops while a user is logged in.
        writeBadExitFile();
    }

    /** Stop the running of the applet.
     * We perform the same logout steps as we do when the user hits the logout
     * button in the client.
     */
    public void stop() {

        try {
            if (!constructed)
                return;
            getLog().debug("Stopping applet.");

            // The client may not have a user object; in this
            // case, we do not attempt the logout.
            if (     Client.getUser() != null &&
                     Client.getUser().getLoggedIn()
            ) {
                // Logout comes before the exit message and before the session shutdown.
                UserProcessor.updateUserOnExit(Client.getClient().getPersistentSession());

                //Attempt to launch exit message
                launchBadExitMessage();

                Client.getClient().getPersistentSession().shutdown();
                // Null this out to allow another to start
                ((ClientSession) Client.getClient().getPersistentSession()).user = null;
                sessionActive = false;
            }
            else        // It is always safe to do this.
            {
                sessionActive = false;
            }
        } catch (Throwable t) {
            ErrorProcessing.process(
                ExtException.wrap(t,
                    "Processing applet stop (ClientApplet.stop)"));
        }
    }

    /** Destroy applet. */
    public void destroy() {
        if (constructed) {
            getLog().debug("Destroying applet.");
            getLog().shutdownClient();
        }
    }

    public String getAppletInfo() {
        return getBundle().getString("Copyright_c_Selsaza_Corp_");
    }

    public String[][] getParameterInfo() {
        String pinfo[][] = null;
        return( pinfo );
    }

    private void launchBadExitMessage() {

        String exitCmd = "";

        try {

            String javaHome = System.getProperty("java.home");

            if (javaHome != null) {

                if (!javaHome.endsWith(File.separator)) {
                    javaHome = javaHome + File.separator;
                }

                // The command names java.exe and relies on writeBadExitFile having set both paths.
                // If start never ran, the paths are empty.
                exitCmd = javaHome + "bin" + File.separator + "java.exe -jar " +
                      contents.exitJarPath + " " + contents.exitFilePath;

                // A failure to launch is only logged.
                String[] exitArgs = { javaHome + "bin" + File.separator + "java.exe", "-jar",
                      contents.exitJarPath, contents.exitFilePath };
                Runtime.getRuntime().exec(exitArgs);
            }
        }
        catch (Throwable t) {
            getLog().info("Failed to launch Bad Exit Message: " + exitCmd);
        }
    }

    private void writeBadExitFile() {

        // Make certain bad exit file exists
        // Write to the temp directory where the user should have write permissions

        try {

            contents.exitFilePath = System.getProperty("java.io.tmpdir");

            if (!contents.exitFilePath.endsWith(File.separator)) {
                contents.exitFilePath += File.separator;
            }

            if (contents.exitJarPath.length() == 0) {
                contents.exitJarPath = File.createTempFile("FileMsgBox", ".jar").getAbsolutePath();
            }
            contents.exitFilePath += "BadPSNextExit.txt";

            File theFile = new File(contents.exitFilePath);

            // Any old file is deleted, so the message file is rewritten on every start.
            if (theFile.exists()) {
                theFile.delete();
            }

            if (theFile.createNewFile()) {

                getLog().debug("Creating Bad Client Exit Message: " + contents.exitFilePath);

                FileWriter out = new FileWriter(theFile);

                out.write(getBundle().getString("WARNING_You_exited_PSNext"));
                out.flush();
                out.close();
            }
        }
        catch (Throwable t) {
            getLog().info("Failed to create Bad Config Exit file: " + contents.exitFilePath);
        }

        // Make certain bad exit jar exists

        File exitJarFile = new File(contents.exitJarPath);

        // The jar is copied out of the classpath only when its temp file is still empty.
        if (exitJarFile.length() == 0) {

            // Write the FileMsgBox.jar file to the temp directory so that it can
            // show the BadPSNextExit.txt message

            String jarFilePath = "/com/selsaza/psnext/util/FileMsgBox.jar";
            InputStream jarStream = null;
            FileOutputStream fis = null;
            boolean copied = false;

            try {

                getLog().debug("Creating Bad Client Exit Jar: " + contents.exitJarPath);

                jarStream = getClass().getResourceAsStream(jarFilePath);

                if (jarStream != null) {
                    fis = new FileOutputStream(contents.exitJarPath);
                }

                if (jarStream != null && fis != null) {

                    byte[] b = new byte[4096];
			        int read;

			        // A read of 0 or -1 ends the copy.
			        while ((read = jarStream.read(b)) > 0) {
				        fis.write(b, 0, read);
			        }

			        fis.flush();
			        fis.close();
			        copied = true;
                }
            }
            catch (Throwable t) {
                getLog().info("Failed to write FileOutputStream at: " + contents.exitJarPath);
            }
            finally {
                if (jarStream != null) {
                    try { jarStream.close(); } catch (Exception e) { }
                }
                if (fis != null) {
                    try { fis.close(); } catch (Exception e) { }
                }
                if (!copied) {
                    exitJarFile.delete();
                }
            }
        }
    }
}

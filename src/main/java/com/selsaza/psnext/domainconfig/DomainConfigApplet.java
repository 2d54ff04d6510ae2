package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This applet displays the PS Next Configuration Utility.
 */
public class DomainConfigApplet extends JApplet {

    /**
     * Bumping this value breaks compatibility with previously serialized applet instances.
     */
    public static final long serialVersionUID = -7646092311165249471L;

    private static ResourceBundle bundle = null;
    private static Log log = null;

    private boolean loaded = false;
    private JPanel configPanel;
    private static JApplet instance = null;
    private static String servletUrl = "";
    private static String tmpDir = "";
    private static String jarPath = "";

    /**
     * Creates the applet and configures logging and look and feel from the domain config properties.
     */
    public DomainConfigApplet() {
        // Same start-up order as DomainConfigApp.main: container, then locale, then properties,
        // then logger configuration. The properties are shared with the standalone application.
        instance = this;
        StaticContainer.createExclusiveContainer();
        // Start by setting locale
        if (Util.isSupportedLanguage(Locale.getDefault().getLanguage())) {
            ExtResourceBundle.changeLocale(Locale.getDefault().getLanguage(), true);
        }

        StringBuffer loadedPropsFileBuf = new StringBuffer();
        Properties p = DomainConfigApp.loadProperties(loadedPropsFileBuf);
        getLog().configureClient(p, loadedPropsFileBuf.toString());
        getLog().applyConfigName();

        getLog().debug("DomainConfigApplet startup");

        try {
            getLog().debug("Constructing applet.");
            Util.initLookAndFeel(p != null && p.getProperty("UseSystemLookAndFeel") != null);
        } catch (Throwable t) {
            ErrorProcessing.report(ExtException.wrap(t, "Initializing applet (ClientApplet constructor)"));
        }
    }

    public static ResourceBundle getBundle() {
        if (bundle == null) {
            bundle = ExtResourceBundle.forBaseName("domainconfig.DomainConfigApplet");
        }

        return bundle;
    }

    private static Log getLog() {
        if (log == null) {
            log = Log.getLoggerFor(DomainConfigApplet.class);
        }

        return log;
    }

    public static JApplet getInstance() {
        return instance;
    }

    /**
     * Initializes the applet. You never need to call this directly; it is called automatically by the system once the
     * applet is created.
     */
    @Override
    public void init() {
        // A GUI container is created here in addition to the exclusive one from the constructor.
        StaticContainer.createGuiContainer();
        try {
            Util.setStartingUp(true);
            Util.setGuiMode(true);
            getLog().debug("Initiating applet.");

            SwingUtilities.updateComponentTreeUI(this);

            if (Util.isConsoleEnabled()) {
                Util.showConsole();
            }
            servletUrl = getCodeBase().toExternalForm() + "PSServlet";
            getLog().info("DomainConfigApplet servletURL: " + servletUrl);
            configPanel = new DomainConfigPanel(servletUrl, true);
            addConfigPanel();
            ((DomainConfigPanel)configPanel).refreshWindowTitle();
            ((DomainConfigPanel)configPanel).refreshIfNeeded();
            configPanel.setVisible(true);

        } catch (Throwable t) {
            ErrorProcessing.report(t);
        } finally {
            Util.setStartingUp(false);
        }
    }

    private void addConfigPanel() throws Exception {

        getContentPane().add(configPanel, BorderLayout.CENTER);
    }

    /**
     * Called to start the applet. You never need to call this method directly; it is called by the system after init().
     */
    @Override
    public void start() {
        getLog().debug("Starting applet.");
        // The bad-exit files are prepared on every start, so stop() can show the message without
        // doing any file work.
        writeBadExitFiles();
    }

    /**
     * Called to stop the applet. You never need to call this method directly; it is called by the system when the
     * document containing this applet has been left.
     */
    @Override
    public void stop() {
        try {
            getLog().debug("Stopping applet.");

            // Only unsaved configuration changes trigger the external message at stop.
            if (DomainConfigStatics.configChanged) {
                launchBadExitMessage();
            }

        } catch (Throwable t) {
            ErrorProcessing.report(ExtException.wrap(t, "Processing applet stop (ClientApplet.stop)"));
        }
    }

    /**
     * Called to destroy the applet. You never need to call this method directly; it is called by the system.
     */
    @Override
    public void destroy() {
        getLog().debug("Destroying applet.");
        getLog().shutdownClient();
    }

    /**
     * Gets applet info. You never need to call this method; it is called automatically by the system.
     */
    @Override
    public String getAppletInfo() {
        return getBundle().getString("Copyright_c_Selsaza_Corp_");
    }

    /**
     * Gets applet parameter info. You never need to call this method; it is called automatically by the system.
     */
    @Override
    public String[][] getParameterInfo() {
        return null;
    }

    /**
     * Launches the external JVM that displays the Bad Exit Message file
     */
    private void launchBadExitMessage() {
        String cmd = "";
        try {
            String jhome = System.getProperty("java.home");

            if (jhome != null) {

                if (!jhome.endsWith(File.separator)) {
                    jhome += File.separator;
                }

                // cmd is built only so a launch failure can be logged; exec uses the separate
                // argument array below. The "java.exe" name ties this to Windows.
                cmd = jhome + "bin" + File.separator + "java.exe -jar " + jarPath + " " + tmpDir;

                Runtime r = Runtime.getRuntime();

                // Arguments are passed separately so paths containing spaces stay intact
                r.exec(new String[] { jhome + "bin" + File.separator + "java.exe", "-jar", jarPath, tmpDir });
            }

        } catch (Throwable t) {
            getLog().info("Failed to launch Bad Exit Message: " + cmd);
        }
    }

    /**
     * Writes a temporary Bad Exit Message file and the jar for displaying the file
     */
    private void writeBadExitFiles() {
        try {
            tmpDir = System.getProperty("java.io.tmpdir");

            if (!tmpDir.endsWith(File.separator)) {
                tmpDir += File.separator;
            }

            // tmpDir is reused: it ends up holding the message file path, not the directory, and
            // that path is the argument passed to the jar.
            if (jarPath.length() == 0) {
                jarPath = File.createTempFile("FileMsgBox", ".jar").getAbsolutePath();
            }
            tmpDir += "BadConfigExit.txt";
            File tf = new File(tmpDir);
            // An existing message file is kept as it is; its text is written only when the file is
            // created here.
            if (tf.createNewFile()) {
                getLog().debug("Creating Bad Config Exit Message: " + tmpDir);

                FileWriter fw = new FileWriter(tf);
                fw.write(getBundle().getString("WARNING_You_exited_Config"));
                fw.flush();
                fw.close();
            }

        } catch (Throwable t) {
            getLog().info("Failed to create Bad Config Exit file: " + tmpDir);
        }

        // The jar is copied from the class path on every start, overwriting the previous copy.
        // Both streams are closed after the copy.
        String inJar = "/com/selsaza/psnext/util/FileMsgBox.jar";
        InputStream respIS = null;
        FileOutputStream fos = null;
        try {
            getLog().debug("Creating Bad Config Exit Jar: " + jarPath);

            respIS = getClass().getResourceAsStream(inJar);
            fos = new FileOutputStream(jarPath);

            if (respIS != null && fos != null) {
                int bufLen = 4096;
                byte[] buf = new byte[bufLen];
                int readSize = 0;
                while ((readSize = respIS.read(buf)) > 0) {
                    fos.write(buf, 0, readSize);
                }
                fos.flush();
            }
        } catch (Throwable t) {
            getLog().info("Failed to write FileOutputStream at: " + jarPath);
        } finally {
            try {
                if (respIS != null) {
                    respIS.close();
                }
            } catch (Throwable t) {
                getLog().debug("Failed to close jar resource stream.");
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Throwable t) {
                getLog().debug("Failed to close FileOutputStream at: " + jarPath);
            }
        }

    }

}

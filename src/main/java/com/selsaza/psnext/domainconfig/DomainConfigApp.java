/*
 * Starts a domain configuration utility either as a window or in batch mode. main calls
 * loadProperties to set up logging, parses the arguments into the public static fields (url,
 * config path, credentials, backup and restore paths, token allocation and mode flags), checks how
 * they combine, and then constructs DomainConfigApp. The constructor takes the config path from a
 * JNDI lookup through the servlet url unless remote access is on, and builds a DomainConfigPanel.
 * Outside batch mode it also puts that panel in a centered JFrame with icons and an optional
 * status bar. The constructor and the instance getters read those static fields, so main must
 * finish parsing before it creates the instance, and any failed check ends the process through
 * exit.
 */
package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DomainConfigApp {
    
    /**
     * Created on the first getBundle call and kept for the rest of the run.
     */
    private static ResourceBundle bundle = null;
    private static Log log = null;

    /**
     * Static so the window-closing handler and getConfigPanel can reach it; each constructor run
     * replaces it.
     */
    private static JPanel configPanel;
    private ConfigureServerProcessor serverProcessor = new ConfigureServerProcessor();
    public boolean dirty = false;
    /**
     * Set by the first argument that matches no option, or replaced in the constructor by a
     * non-empty JNDI lookup result.
     */
    public static String configPath = null;
    /**
     * Filled from -url. In remote mode the constructor stores it back with /PSServlet appended;
     * otherwise the constructor resets it to an empty string.
     */
    public static String url = null;
    public static String backupPath = null;
    public static String restorePath = null;
    public static String userId = null;
    public static String userPswd = null;
    public static String newAdminPswd = null;
    public static String newPswdUserId = null;
    public static String newPswd = null;
    public static boolean remoteAccess = false;
    public static boolean testAndDropTables = false;
    public static boolean appServerFS = false;
    public static boolean updateTables = false;
    /**
     * Turned on by -updateTables, -newAdminPswd, -newPswd, -backupPath, -restorePath and
     * -allocateTokens. When true, no JFrame is built and no look and feel is applied.
     */
    public static boolean batchMode = false;
    /**
     * -1 means no allocation was requested; main treats any value above -1 as a request, so 0
     * counts as one.
     */
    public static int tokenAllocation = -1;
    
    private JLabel statusLabel = new JLabel();                              // Status bar label
    private JPanel statusPanel = new JPanel();                              // Status bar panel
    private JPanel gridPanel = new JPanel();                                // Status grid panel
    private JLabel gridRowColLabel = new JLabel();                          // Status bar grid row/col label
    private JLabel gridLabel = new JLabel();                                // Status bar grid label
    private static DomainConfigApp instance;
    /**
     * Stays null in batch mode, so getFrame returns null there.
     */
    private static JFrame frame = null;
    
    public DomainConfigApp() throws ExtException {

        try {
            
            // Assigned before the panel is built, so getInstance already returns this object for
            // the rest of construction.
            instance = this;
            
            if (!batchMode) {
                // frameInit enables window events so processWindowEvent receives them.
                // processWindowEvent never calls super, so the frame neither closes by itself nor
                // passes events to listeners; a closing request is handed only to the panel's
                // handleWindowEvent.
                frame = new JFrame() {
                    public void frameInit() {
                        super.frameInit();
                        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
                    }
            
                    public void processWindowEvent(WindowEvent e) {
                        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                            ((DomainConfigPanel) getConfigPanel()).handleWindowEvent(e);
                        }
                    }
                };
    
                Util.initFrame(frame);
            }
            
            String sufix = "";
            // Local mode with a url: the config path is looked up under PSNext/config through the
            // servlet. The suffix is added only when the url lacks it, so a url ending in /app is
            // queried as /app/PSServlet, while one already ending in /PSServlet is used unchanged.
            if (!DomainConfigApp.remoteAccess && DomainConfigApp.url != null && DomainConfigApp.url.length() > 0) {

                if (!DomainConfigApp.url.endsWith("/PSServlet"))
                    sufix = sufix + "/PSServlet";
                
                String configPathTmp = "";
                // A lookup failure is only logged at debug level and leaves configPathTmp empty,
                // which leads to the exit below.
                try {
		   configPathTmp = ConfigureServerProcessor.getJndiString(DomainConfigApp.url + sufix, "PSNext/config");
                } catch (Throwable t) {
                    getLog().debug("JNDI PSNext/config not found for -url " + DomainConfigApp.url + ", must use command-line config path value or -remoteAccess option.\n" + t.getMessage());
                }
                
                // A non-empty JNDI value replaces any path given on the command line. An empty
                // result shows the usage error and exits, even when a command-line path was
                // supplied.
                if (configPathTmp != null && configPathTmp.length() > 0)
                    DomainConfigApp.configPath = configPathTmp;
                else {
                    MessageDialog.showMessage(getBundle().getString("Domain_Config_Utility_takes"), JOptionPane.ERROR_MESSAGE);
                    exit(1);
                }
            }
    
            // Remote mode hands the normalized servlet url to the panel with the remote flag set
            // to true.
            if (DomainConfigApp.remoteAccess && DomainConfigApp.url != null && DomainConfigApp.url.length() > 0) {

                if (!DomainConfigApp.url.endsWith("/PSServlet"))
                    DomainConfigApp.url = DomainConfigApp.url + "/PSServlet";

                configPanel = new DomainConfigPanel(url, true);
            }
            else {
                // Local mode clears url so later readers see an empty string, and the panel gets
                // the file path with the flag set to false.
                url = "";
                configPanel = new DomainConfigPanel(configPath, false);
            }
            
            if (!batchMode) {

                configureFrame();
                frame.pack();
                frame.validate();
    
                // The window size is first clamped to the screen and then centered. For example, a
                // 900x1000 window on a 1280x800 screen is clamped to a height of 800 and placed at
                // (190, 0).
                Dimension winSize = frame.getSize();
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                if (winSize.height > screenSize.height)
                    winSize.height = screenSize.height;
                if (winSize.width > screenSize.width)
                    winSize.width = screenSize.width;
                frame.setLocation((screenSize.width - winSize.width) / 2, (screenSize.height - winSize.height) / 2);
                frame.setVisible(true);
            }
            
            ((DomainConfigPanel)configPanel).refreshIfNeeded();
        } catch (Throwable t) {
            // Every failure, including those thrown by the panel, comes out wrapped in an
            // ExtException with this context text.
            throw ExtException.wrap(t, "Initializing application frame (ClientFrame constructor)");
        }
    }

    public static ResourceBundle getBundle() {
        if (bundle == null) {
            bundle = ExtResourceBundle.forBaseName("domainconfig.DomainConfigApp");
        }
        
        return bundle;
    }
    
    private static Log getLog() {
        if (log == null) {
            log = Log.getLoggerFor(DomainConfigApp.class);
        }
        
        return log;
    }

    /**
     * These instance getters return the static fields set by main, so every instance reports the
     * last parsed command line.
     */
    public String getBackupPath() {
        return backupPath;
    }

    public String getRestorePath() {
        return restorePath;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserPswd() {
        return userPswd;
    }

    public String getNewAdminPswd() {
        return newAdminPswd;
    }

    public String getNewPswdUserId() {
        return newPswdUserId;
    }

    public String getNewPswd() {
        return newPswd;
    }

    public boolean isTestAndDropTables() {
        return testAndDropTables;
    }

    public boolean isUpdateTables() {
        return updateTables;
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    public boolean isAppServerFS() {
        return appServerFS;
    }

    /**
     * @return the tokenAllocation
     */
    public int getTokenAllocation() {
        return tokenAllocation;
    }
    
    /**
     * Returns null until the constructor has started.
     */
    public static DomainConfigApp getInstance() {
        return instance;
    }

    /**
     * @return the frame
     */
    public static JFrame getFrame() {
        return frame;
    }

    /**
     * Parses the command line and starts the configuration utility.
     
     * @param args command-line options and an optional config path
     */
    public static void main(String[] args) {
        Util.setLogLevel(3);

        Util.setFestTest(false);
        
        String lnf = null;
        Properties p = null;
        boolean testing = false;
        boolean dropping = false;
        // Cleared so that only an argument from this run can set it.
        configPath = null;

        try {
            // The container is created before the locale, logging and argument handling that
            // follow.
            StaticContainer.createExclusiveContainer();
            // Start by setting locale
            if (Util.isSupportedLanguage(Locale.getDefault().getLanguage())) {
                ExtResourceBundle.changeLocale(Locale.getDefault().getLanguage(), true);
            }
    
            // The buffer receives the path that loadProperties tried last, which logging uses as
            // its configuration name.
            StringBuffer loadedPropsFileBuf = new StringBuffer();
            p = loadProperties(loadedPropsFileBuf);
            getLog().configureClient(p, loadedPropsFileBuf.toString());
            getLog().applyConfigName();
    
            getLog().debug("DomainConfigApp startup");
    
            Util.setGuiMode(true);
            Util.setStartingUp(true);
            Util.setDebug(false);
            
            // Exact flags compare without regard to case, but the colon forms such as -lnf: and
            // -userId: use startsWith, which does. A value option moves i on to the next argument,
            // and a missing value logs an error and exits. Any argument that matches nothing, even
            // one starting with a dash, is taken as the config path.
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    if (args[i].compareToIgnoreCase("-debug") == 0) {
                        Util.setDebug(true);
                    }
                    else if (args[i].equalsIgnoreCase("-test")) {
                        Util.setTestMode(true);
                        testing = true;
                    }
                    else if (args[i].equalsIgnoreCase("-appServerFS")) {
                        appServerFS = true;
                    }
                    else if (args[i].equalsIgnoreCase("-dropTables")) {
                        Util.setTestMode(true);
                        dropping = true;
                    }
                    else if (args[i].compareToIgnoreCase("-url") == 0) {
                        i++;
                        if (args.length > i && args[i] != null)
                            url = args[i];
                        else {
                            getLog().error("-url value not supplied on command-line.");
                            exit(1);
                        }
                    }
                    else if (args[i].startsWith("-lnf:")) {
                        // substring(5) skips the five characters of "-lnf:".
                        lnf = args[i].substring(5);
                    }
                    else if (args[i].equalsIgnoreCase("-festtest")) {
                        Util.setFestTest(true);
                    }
                    else if (args[i].compareToIgnoreCase("-remoteAccess") == 0) {
                        remoteAccess = true;
                    }
                    else if (args[i].compareToIgnoreCase("-updateTables") == 0) {
                        updateTables = true;
                        batchMode = true;
                    }
                    else if (args[i].startsWith("-userId:")) {
                        // substring(8) drops "-userId:", so "-userId:bob" gives "bob".
                        userId = args[i].substring(8);
                    }
                    else if (args[i].compareToIgnoreCase("-userId") == 0) {
                        i++;
                        if (args.length > i && args[i] != null)
                            userId = args[i];
                        else {
                            getLog().error("-userId value not supplied on command-line.");
                            exit(1);
                        }
                    }
                    else if (args[i].startsWith("-userPswd:")) {
                        userPswd = args[i].substring(10);
                    }
                    else if (args[i].compareToIgnoreCase("-userPswd") == 0) {
                        i++;
                        if (args.length > i && args[i] != null)
                            userPswd = args[i];
                        else {
                            getLog().error("-userPswd value not supplied on command-line.");
                            exit(1);
                        }
                    }
                    else if (args[i].compareToIgnoreCase("-newAdminPswd") == 0) {
                        i++;
                        if (args.length > i && args[i] != null)
                            newAdminPswd = args[i];
                        else {
                            getLog().error("-newAdminPswd value not supplied on command-line.");
                            exit(1);
                        }
                        // Batch mode is set only after a value was found; a missing value has
                        // already exited.
                        batchMode = true;
                    }
                    else if (args[i].startsWith("-newPswdUserId:")) {
                        newPswdUserId = args[i].substring(15);
                    }
                    else if (args[i].compareToIgnoreCase("-newPswdUserId") == 0) {
                        i++;
                        if (args.length > i && args[i] != null)
                            newPswdUserId = args[i];
                        else {
                            getLog().error("-newPswdUserId value not supplied on command-line.");
                            exit(1);
                        }
                    }
                    else if (args[i].startsWith("-newPswd:")) {
                        // substring(9) drops "-newPswd:". The longer "-newPswdUserId:" prefix is
                        // tested first and does not match this one, because the tenth character
                        // differs.
                        newPswd = args[i].substring(9);
                        batchMode = true;
                    }
                    else if (args[i].compareToIgnoreCase("-newPswd") == 0) {
                        i++;
                        if (args.length > i && args[i] != null) {
                            newPswd = args[i];
                            batchMode = true;
                        }
                        else {
                            getLog().error("-newPswd value not supplied on command-line.");
                            exit(1);
                        }
                    }
                    else if (args[i].compareToIgnoreCase("-backupPath") == 0) {
                        i++;
                        if (args.length > i && args[i] != null)
                            backupPath = args[i];
                        else {
                            getLog().error("-backupPath value not supplied on command-line.");
                            exit(1);
                        }
                        batchMode = true;
                    }
                    else if (args[i].compareToIgnoreCase("-restorePath") == 0) {
                        i++;
                        if (args.length > i && args[i] != null)
                            restorePath = args[i];
                        else {
                            getLog().error("-restorePath value not supplied on command-line.");
                            exit(1);
                        }
                        batchMode = true;
                    }
                    else if (args[i].startsWith("-allocateTokens:")) {
                        // substring(16) drops "-allocateTokens:", so "-allocateTokens:25" gives
                        // 25. A negative value parses and still turns on batch mode, but the later
                        // check at tokenAllocation > -1 treats it as no request.
                        String tokensStr = args[i].substring(16);
                        try {
                            tokenAllocation = Integer.parseInt(tokensStr);
                            
                        }
                        catch (NumberFormatException e) {
                            getLog().error("-tokenAllocation value is not a valid integer.");
                            exit(1);
                        }
                        batchMode = true;
                    }
                    else if (args[i].compareToIgnoreCase("-allocateTokens") == 0) {
                        i++;
                        if (args.length > i && args[i] != null) {
                            String tokensStr = args[i];
                            try {
                                tokenAllocation = Integer.parseInt(tokensStr);
                                
                            }
                            catch (NumberFormatException e) {
                                getLog().error("-tokenAllocation value is not a valid integer.");
                                exit(1);
                            }
                        }
                        else {
                            getLog().error("-allocateToken value not supplied on command-line.");
                            exit(1);
                        }
                        batchMode = true;
                    }
                    else {
                        // assume this is the config path
                        if (configPath != null && configPath.length() > 0) {
                            // A second bare argument is rejected with the usage dialog, so at most
                            // one config path is accepted.
                            MessageDialog.showMessage(getBundle().getString("Domain_Config_Utility_takes"), JOptionPane.ERROR_MESSAGE);
                            exit(1);
                        }
                        configPath = args[i];
                    }
                }
            }
            
            // Look and feel and console are set up only in windowed mode. An explicit -lnf wins
            // over the UseSystemLookAndFeel property, and a failure to apply it is reported while
            // startup continues.
            if (!batchMode) {
                if (lnf != null) {
                    try {
                        Util.setLookAndFeel(lnf);
                    } catch (Exception e) {
                        ErrorProcessing.report(e);
                    }
                } else {
                    Util.initLookAndFeel(p != null && p.getProperty("UseSystemLookAndFeel") != null);
                }
    
                if (Util.isConsoleEnabled()) {
                    Util.showConsole();
                }
            }
            
            // Table dropping is enabled only when both -test and -dropTables were given; either
            // one alone just sets test mode.
            if (testing && dropping) {
                testAndDropTables = true;
            }
            
            // The checks below run in order, and the first one that fails exits. Remote access
            // needs a non-empty url.
            if (remoteAccess && (url == null || url.length() == 0)) {
                MessageDialog.showMessage(getBundle().getString("Domain_Config_Utility_takes"), JOptionPane.ERROR_MESSAGE);
                exit(1);
            }
            
            // A login id and password must be given together, and a new admin password needs the
            // login id.
            if (userId != null && userPswd == null) {
                getLog().error("userID was specified without userPswd.");
                exit(1);
            }
            
            if (userPswd != null && userId == null) {
                getLog().error("userPswd was specified without userId.");
                exit(1);
            }
            
            if (newAdminPswd != null && userId == null) {
                getLog().error("newAdminPswd was specified without login userId.");
                exit(1);
            }
            
            // A password change needs both the target user and the new password, plus the login
            // password.
            if (newPswdUserId != null && newPswd == null) {
                getLog().error("newPswdUserId was specified without newPswd.");
                exit(1);
            }
            
            if (newPswd != null && newPswdUserId == null) {
                getLog().error("newPswd was specified without newPswdUserId.");
                exit(1);
            }
            
            if (newPswd != null && userPswd == null) {
                getLog().error("newPswd was specified without login userPswd.");
                exit(1);
            }
            
            // Every batch data operation needs remote access. Because of the earlier check, url is
            // non-empty by this point whenever remoteAccess is set.
            if (updateTables || backupPath != null || restorePath != null || tokenAllocation > -1) {
                if (!remoteAccess || url == null) {
                    getLog().error("Use of -updateTables, -backupPath, -restorePath, or -allocateTokens must be used with the -url and -remoteAccess parameters.");
                    exit(1);
                }
                getLog().warn("Use of the -updateTables, -backupPath, -restorePath, or -allocateTokens capability by Examplesoft customers is not supported!");
                
                if (backupPath != null) {
                    // The extension is everything after the last dot in the whole path. "dump"
                    // becomes "dump.zip", and "dump.tar" only logs a warning and is kept. A dot in
                    // a directory name, as in "dir.v2/dump", also counts as an extension and
                    // produces the warning.
                    int i = backupPath.lastIndexOf(".");
                    if (i > -1) {
                        if (!backupPath.substring(i).toLowerCase().equalsIgnoreCase(".zip")) {
                            getLog().warn("Backup file extention should be .zip.");
                        }
                    }
                    else {
                        backupPath = backupPath + ".zip";
                        getLog().debug("Adding .zip extention to backup filename");
                    }
                }
                
                if (restorePath != null) {
                    // Restore requires a .zip ending in any letter case and an existing file; any
                    // other case exits.
                    int i = restorePath.lastIndexOf(".");
                    if (i > -1) {
                        if (!restorePath.substring(i).toLowerCase().equalsIgnoreCase(".zip")) {
                            getLog().error("Restore file extention should be .zip.");
                            exit(1);
                        }
                    }
                    else {
                        getLog().error("Restore file extention should be .zip.");
                        exit(1);
                    }
                    File f = new File(restorePath);
                    if (!f.exists()) {
                        getLog().error("restorePath could not be found.");
                        exit(1);
                    }
                }
            }
            // Created only after all static fields are final for this run, because the constructor
            // reads them.
            new DomainConfigApp();

        } catch (HeadlessException e) {
            getLog().error("Config Utility Headless Exception", e);
        } catch (Throwable t) {
            getLog().error("Config Utility Exception ", t);
            exit(1);
        } finally {
            Util.setStartingUp(false);
        }
    }

    /**
     * Logs the status code and turns off external logging before handing the code to Util.exit.
     */
    public static void exit(int rc) {
        getLog().info("Exit Config Utility (status: " + rc + ")");
        getLog().setExternalLogging(false);
        Util.exit(rc);
    }

    private void configureFrame() throws Exception {
        boolean usingSun16;
        // Takes at most the first three characters of java.version, so "1.6.0_45" gives 1.6 and
        // "17" gives 17. The icon list is then set through reflection by calling setIconImages.
        String javaVersion = System.getProperty("java.version");
        usingSun16 = Double.parseDouble(javaVersion.substring(0, Math.min(3, javaVersion.length()))) >= 1.6;
        if (usingSun16) {
            ArrayList<Image> icons = new ArrayList<Image>();
            icons.add(ImageUtil.loadImage("r3logo16.gif"));
            icons.add(ImageUtil.loadImage("pslogo32.gif"));
            icons.add(ImageUtil.loadImage("pslogo64.gif"));
            Method m = frame.getClass().getMethod("setIconImages", new Class[] { List.class });
            if (m != null) {
                m.invoke(frame, new Object[] { icons });
            } else {
                Verify.check(false, "Expected to be able to invoke setIconImages!");
                frame.setIconImage(ImageUtil.loadImage("r3logo16.gif"));
            }
        } else {
            frame.setIconImage(ImageUtil.loadImage("r3logo16.gif"));
        }
        // The panel fills the center of the frame and also supplies the menu bar.
        frame.setTitle(getBundle().getString("PSNext_Configuration_Utility"));
        frame.getContentPane().add(configPanel, BorderLayout.CENTER);
        frame.setJMenuBar(((DomainConfigPanel) configPanel).getMenuBar());
        // The optional status bar splits into two equal halves: statusLabel on the left, and
        // gridPanel on the right. Inside gridPanel, a fixed 50-pixel row/col label sits next to
        // gridLabel, which takes all extra width because its weightx is 1.
        if (Util.isStatusBarEnabled()) {
            statusPanel.setLayout(new GridLayout(1, 2));

            statusPanel.add(statusLabel);
            statusPanel.add(gridPanel);
            
            // Placeholder text shown until something calls the setters below.
            setRowColText("(row,col)");
            setGridText("Spreadsheet cell data will appear here");

            gridRowColLabel.setBorder(BorderFactory.createLoweredBevelBorder());
            gridLabel.setBorder(BorderFactory.createLoweredBevelBorder());
            gridPanel.setLayout(new ExtGridBagLayout());

            GridBagConstraints c1 = new GridBagConstraints();
            GridBagConstraints c2 = new GridBagConstraints();

            c1.gridx = 0;
            c2.gridx = 1;

            c1.gridy = 0;
            c2.gridy = 0;

            gridRowColLabel.setPreferredSize(new Dimension(50, gridRowColLabel.getPreferredSize().height));
            gridRowColLabel.setHorizontalAlignment(SwingConstants.CENTER);
            gridRowColLabel.setHorizontalTextPosition(SwingConstants.CENTER);

            c1.weightx = 0;
            c2.weightx = 1;

            c1.weighty = 0.5;
            c2.weighty = 0.5;

            c1.anchor = GridBagConstraints.WEST;
            c2.anchor = GridBagConstraints.WEST;

            c1.fill = GridBagConstraints.BOTH;
            c2.fill = GridBagConstraints.BOTH;

            gridPanel.add(gridRowColLabel, c1);
            gridPanel.add(gridLabel, c2);            
            
            // Fixed names identify the status bar components and the frame by name.
            statusLabel.setName("barStatus");
            gridRowColLabel.setName("barGridRowCol");
            gridLabel.setName("barGrid");
            frame.getContentPane().add(statusPanel, BorderLayout.SOUTH);
        }
        frame.setName(getFrameName());
    }

    public String getFrameName() {
        return "DomainConfigFrame";
    }
    
    /**
     * The labels exist even when the status bar is off, so calling these setters then changes text
     * that is never shown.
     */
    public void setRowColText(String t) {
        gridRowColLabel.setText(t);
    }
    
    public void setGridText(String t) {
        gridLabel.setText(t);
    }

    /**
     * Loads Properties from properties file in the following order:
     *
     * 1. Class path resource 2. Root of the working directory's file system 3. User home 4. Working directory
     *
     * @param loadedPropsFile A buffer to which to load the name of the file from which we loaded the properties
     * @return Properties loaded from properties file
     */
    public static Properties loadProperties(StringBuffer loadedPropsFile) {

        String fileName = "";
        Properties p = null;
        InputStream is = null;

        if (is == null) {
            is = getLog().getClass().getResourceAsStream("/com/selsaza/psnext/domainconfig/PSConfig.properties");
            if (is != null) {
                fileName = "/com/selsaza/psnext/domainconfig/PSConfig.properties";
            }
        }

        if (is == null) {
            try {
                File jarDir = new File(System.getProperty("user.dir"));
                // Climbs to the file system root, so a working directory of /home/u/work gives
                // /PSConfig.properties.
                while (jarDir.getParentFile() != null) {
                    jarDir = jarDir.getParentFile();
                }
                File f = new File(jarDir, "PSConfig.properties");
                // fileName is set before each open attempt. If no candidate opens, the buffer ends
                // up with the working-directory path and the method returns null.
                fileName = f.getAbsolutePath();
                is = new FileInputStream(f);
            } catch (Exception e) {
                // eat this exception
            }
        }

        if (is == null) {
            try {
                File jhD = new File(System.getProperty("user.home"));
                File f = new File(jhD, "PSConfig.properties");
                fileName = f.getAbsolutePath();
                is = new FileInputStream(f);
            } catch (Exception e) {
                // eat this exception
            }
        }

        if (is == null) {
            try {
                File jhD = new File(System.getProperty("user.dir"));
                File f = new File(jhD, "PSConfig.properties");
                fileName = f.getAbsolutePath();
                is = new FileInputStream(f);
            } catch (Exception e) {
                // eat this exception
            }
        }

        // A read error is logged and turns the result back into null, so callers must handle null
        // properties.
        if (is != null) {
            p = new Properties();
            try {
                p.load(is);
                is.close();
            } catch (IOException ioEx) {
                getLog().error("Exception trying to load domain config properties file " + fileName, ioEx);
                p = null;
            }
        }

        // The buffer is cleared first so that it holds only this call's file name.
        if (loadedPropsFile != null) {
            loadedPropsFile.setLength(0);
            loadedPropsFile.append(fileName);
        }

        return p;
    }
    
    /**
     * Null until the constructor has built the panel.
     */
    public static JPanel getConfigPanel() {
        return configPanel;
    }
}

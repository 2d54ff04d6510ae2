/*
 * Edits the domain configuration of a server's properties file. load fills configObject, and the
 * domain list mirrors its DomainObjects. Selecting a domain copies its settings into the fields
 * through showDomain, and applyFields copies them back, setting dirty only when a shown value
 * changed. The dialogs and the licence import change the configuration and set dirty too. save
 * builds a whole new properties file from configObject, writes it, clears dirty and asks each
 * active domain's server to read its settings again. Reload clears loaded so refreshIfNeeded reads
 * again, while close and table creation check dirty. In batch mode initUi is skipped, so menuBar
 * stays null, no listener is attached, and only load and runBatch do work.
 */
package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.util.BasicProgressInterface;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ServletConnection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel of the configuration utility: the domains of a server's PSServer.properties, the
 * database connection of each, and the actions on them (new domain, pool, advanced properties,
 * locales, test of the connection, creation or update of the tables). The file is read and written
 * directly (local mode) or through the servlet (remote mode). In batch mode no window is built and
 * refreshIfNeeded runs the operation the command line asked for.
 */
public class DomainConfigPanel extends JPanel {
    public static final long serialVersionUID = 1L;

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("domainconfig.DomainConfigPanel");
    private static Log log = Log.getLoggerFor(DomainConfigPanel.class);

    /** Values of a domain's "Database" setting; index 2 is Oracle. */
    public static final String[] DATABASE_TYPES = { "Other", "DB2", "Oracle", "SQL Server", "PostgreSQL", "MySQL", "Informix" };

    /** Path of the properties file, on this machine or on the server. */
    private String configFilePath;
    /** Servlet URL in remote mode, else "". */
    private String servletUrl;
    /**
     * Chosen once in the constructor; it selects servlet or file access in load, save and the
     * title.
     */
    private boolean remote;
    /**
     * Set only by a load that succeeds; Reload clears it to force a new read.
     */
    private boolean loaded = false;
    /**
     * Set by applyFields on a real change, by a new domain, by confirmed dialog changes and by an
     * added licence; cleared only by load and by a successful save.
     */
    private boolean dirty = false;

    /**
     * Replaced by each load, so a reference taken earlier through getConfigObject no longer
     * reflects the panel after a reload.
     */
    private DomainConfigObject configObject = new DomainConfigObject();
    /**
     * In remote mode getStartupData fills it, and load then takes the server's file name from it;
     * the About box also receives it.
     */
    private ConfigureServerProcessor serverProcessor = new ConfigureServerProcessor();

    /**
     * Holds the same DomainObjects as configObject.getDomainObjects(); load and onNewDomain
     * rebuild it from that list.
     */
    private DefaultListModel domainModel = new DefaultListModel();
    private JList domainList = new JList(domainModel);
    private JComboBox databaseCombo = new JComboBox(DATABASE_TYPES);
    private JTextField driverField = new JTextField(30);
    private JTextField urlField = new JTextField(30);
    private JTextField userField = new JTextField(15);
    private JPasswordField passwordField = new JPasswordField(15);
    private JTextField schemaField = new JTextField(15);
    private JTextField catalogField = new JTextField(15);
    /** The domain's training domains: their number, and the days without a log-in before one is free again. */
    private JSpinner trainingDomainsField = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));
    private JSpinner trainingTimeoutField = new JSpinner(new SpinnerNumberModel(0, 0, 3650, 1));
    private JTextArea messageArea = new JTextArea(8, 50);
    private JMenuBar menuBar;
    /**
     * The domain the fields belong to. showDomain replaces the fields without applying them first,
     * so edits reach a domain only through applyFields (Apply, close, save, test).
     */
    private DomainObject shownDomain;

    /**
     * @param location the path of PSServer.properties (local), or the servlet URL (remote)
     * @param remote true when location is a servlet URL
     */
    public DomainConfigPanel(String location, boolean remote) throws ExtException {
        this.remote = remote;
        // In remote mode configFilePath stays null until load reads the file's name from the
        // server.
        if (remote) {
            servletUrl = location;
            configFilePath = null;
        } else {
            servletUrl = "";
            configFilePath = location;
        }
        // In batch mode no layout, buttons or menu are built.
        if (!isBatchMode()) {
            initUi();
        }
    }

    private static boolean isBatchMode() {
        // With no application instance the panel never counts as being in batch mode.
        return DomainConfigApp.getInstance() != null && DomainConfigApp.getInstance().isBatchMode();
    }

    public DomainConfigObject getConfigObject() {
        return configObject;
    }

    private void initUi() {
        setLayout(new BorderLayout());
        setName("DomainConfigPanel");
        domainList.setName("lstDomains");
        domainList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        domainList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events are skipped so each selection change shows the domain once; a
                // null selected value (no selection, as after clearing the model) sets shownDomain
                // to null.
                if (!e.getValueIsAdjusting()) {
                    showDomain((DomainObject) domainList.getSelectedValue());
                }
            }
        });

        JPanel fields = new JPanel(new GridBagLayout());
        fields.setBorder(BorderFactory.createTitledBorder(bundle.getString("Database_connection")));
        databaseCombo.setName("cbDatabase");
        driverField.setName("tfJDBCDriver");
        urlField.setName("tfJDBCURL");
        userField.setName("tfDBUser");
        passwordField.setName("pfDBPassword");
        schemaField.setName("tfDBSchema");
        catalogField.setName("tfDBCatalog");
        // Rows 0 to 8 of the grid, label in column 0 and field in column 1.
        addField(fields, 0, "Database", databaseCombo);
        addField(fields, 1, "JDBC_driver", driverField);
        addField(fields, 2, "JDBC_URL", urlField);
        addField(fields, 3, "Database_user", userField);
        addField(fields, 4, "Database_password", passwordField);
        addField(fields, 5, "Schema", schemaField);
        addField(fields, 6, "Catalog", catalogField);
        trainingDomainsField.setName("spTrainingDomains");
        trainingTimeoutField.setName("spTrainingTimeout");
        addField(fields, 7, "Training_domains", trainingDomainsField);
        addField(fields, 8, "Training_inactivity_timeout", trainingTimeoutField);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(button("btnNewDomain", "New_domain", new ActionListener() {
            public void actionPerformed(ActionEvent e) { onNewDomain(); }
        }));
        buttons.add(button("btnApply", "Apply", new ActionListener() {
            public void actionPerformed(ActionEvent e) { applyFields(); }
        }));
        buttons.add(button("btnPool", "Pool_parameters", new ActionListener() {
            public void actionPerformed(ActionEvent e) { onPoolParameters(); }
        }));
        buttons.add(button("btnAdvanced", "Advanced", new ActionListener() {
            public void actionPerformed(ActionEvent e) { onAdvanced(); }
        }));
        buttons.add(button("btnLocales", "Languages", new ActionListener() {
            public void actionPerformed(ActionEvent e) { onLocales(); }
        }));
        buttons.add(button("btnTest", "Test_connection", new ActionListener() {
            public void actionPerformed(ActionEvent e) { onTestConnection(); }
        }));
        buttons.add(button("btnTables", "Create_update_tables", new ActionListener() {
            public void actionPerformed(ActionEvent e) { onCreateUpdateTables(); }
        }));

        JPanel right = new JPanel(new BorderLayout());
        right.add(fields, BorderLayout.NORTH);
        right.add(buttons, BorderLayout.CENTER);
        messageArea.setEditable(false);
        messageArea.setName("taMessages");
        right.add(new JScrollPane(messageArea), BorderLayout.SOUTH);

        JScrollPane listScroll = new JScrollPane(domainList);
        listScroll.setBorder(BorderFactory.createTitledBorder(bundle.getString("Domains")));
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScroll, right), BorderLayout.CENTER);

        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu(bundle.getString("File"));
        fileMenu.setName("mnuFile");
        fileMenu.add(menuItem("mniSave", "Save", new ActionListener() {
            public void actionPerformed(ActionEvent e) { save(); }
        }));
        fileMenu.add(menuItem("mniReload", "Reload", new ActionListener() {
            // Reload drops unsaved changes without asking, since load replaces configObject and
            // clears dirty.
            public void actionPerformed(ActionEvent e) { loaded = false; refreshIfNeeded(); }
        }));
        fileMenu.add(menuItem("mniImportLicense", "Import_license", new ActionListener() {
            public void actionPerformed(ActionEvent e) { onImportLicense(); }
        }));
        fileMenu.addSeparator();
        fileMenu.add(menuItem("mniExit", "Exit", new ActionListener() {
            public void actionPerformed(ActionEvent e) { close(); }
        }));
        JMenu helpMenu = new JMenu(bundle.getString("Help"));
        helpMenu.setName("mnuHelp");
        helpMenu.add(menuItem("mniAbout", "About", new ActionListener() {
            public void actionPerformed(ActionEvent e) { onAbout(); }
        }));
        menuBar.add(fileMenu);
        menuBar.add(helpMenu);
    }

    private void addField(JPanel panel, int row, String key, Component field) {
        JLabel label = new JLabel(bundle.getString(key));
        label.setLabelFor(field);
        panel.add(label, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
        // Only the field column has weight and horizontal fill, so the fields take all extra width
        // and the labels keep their size.
        panel.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
    }

    private JButton button(String name, String key, ActionListener action) {
        JButton b = new JButton(bundle.getString(key));
        b.setName(name);
        b.addActionListener(action);
        return b;
    }

    private JMenuItem menuItem(String name, String key, ActionListener action) {
        JMenuItem item = new JMenuItem(bundle.getString(key));
        item.setName(name);
        item.addActionListener(action);
        return item;
    }

    public JMenuBar getMenuBar() {
        return menuBar;
    }

    private Frame getFrame() {
        Window w = SwingUtilities.getWindowAncestor(this);
        // When the panel is not inside a Frame (not yet shown, or in another window type) the
        // utility's frame owns the dialogs.
        return w instanceof Frame ? (Frame) w : DomainConfigApp.getFrame();
    }

    /**
     * Sets the title of the utility's frame to the file or server that is configured.
     */
    public void refreshWindowTitle() {
        JFrame frame = DomainConfigApp.getFrame();
        if (frame != null) {
            String where = remote ? servletUrl : configFilePath;
            // A null location is shown as an empty text in the title pattern.
            frame.setTitle(MessageFormat.format(bundle.getString("Title_0"), where == null ? "" : where));
        }
    }

    /**
     * Closing the frame asks to save unsaved changes, then ends the utility.
     */
    public void handleWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            close();
        }
    }

    private void close() {
        // Pending field edits are applied first so that they count toward dirty.
        applyFields();
        if (dirty) {
            int answer = JOptionPane.showConfirmDialog(getFrame(), bundle.getString("Save_changes"),
                    bundle.getString("Configuration_utility"), JOptionPane.YES_NO_CANCEL_OPTION);
            // Cancel or closing the dialog keeps the utility open; No exits without saving; Yes
            // exits only after save succeeds.
            if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
                return;
            if (answer == JOptionPane.YES_OPTION && !save())
                return;
        }
        DomainConfigApp.exit(0);
    }

    /**
     * Reads the configuration when it is not read yet. In batch mode it then runs the operation of
     * the command line and ends the utility with its status.
     */
    public void refreshIfNeeded() {
        try {
            // If load throws, loaded stays false and the next call reads again.
            if (!loaded) {
                load();
            }
            if (isBatchMode()) {
                // Batch mode always ends here after loading, with runBatch's status.
                DomainConfigApp.exit(runBatch());
            }
        } catch (Throwable t) {
            // Any failure, from load as well, ends a batch run with status 1; in the window it is
            // reported and the panel stays open.
            if (isBatchMode()) {
                log.error("Configuration utility failed", t);
                DomainConfigApp.exit(1);
            } else {
                ErrorProcessing.reportWithContext(t, "Reading the domain configuration (DomainConfigPanel.refreshIfNeeded)");
            }
        }
    }

    /**
     * Reads PSServer.properties, from the server in remote mode (whose startup data names the
     * file), else from the local path.
     */
    private void load() throws ExtException {
        // A fresh object, so domains of an earlier read do not remain.
        configObject = new DomainConfigObject();
        String error;
        if (remote) {
            int status = serverProcessor.getStartupData(servletUrl);
            // A nonzero status means the server's startup data could not be read.
            if (status != 0) {
                throw new ExtException(MessageFormat.format(bundle.getString("Server_not_reached_0"), servletUrl));
            }
            // The server names the path of the file on its side, and the file is then read through
            // the servlet.
            configFilePath = serverProcessor.getDomainConfigFilename();
            error = DomainConfigStatics.readDomainConfigFile(servletUrl, configFilePath, null, configObject);
        } else {
            error = DomainConfigStatics.readDomainConfig(configFilePath, null, configObject);
        }
        // A null or empty error text means the read succeeded.
        if (error != null && error.length() > 0) {
            throw new ExtException(error);
        }
        loaded = true;
        dirty = false;
        if (!isBatchMode()) {
            domainModel.clear();
            for (Iterator it = configObject.getDomainObjects().iterator(); it.hasNext();) {
                domainModel.addElement(it.next());
            }
            if (!domainModel.isEmpty()) {
                // Selecting the first domain makes the list listener show it in the fields.
                domainList.setSelectedIndex(0);
            }
            refreshWindowTitle();
        }
    }

    /**
     * The batch operations: update of the tables of every domain. The others of the command line
     * (backup, restore, passwords, tokens) need the server's window dialogs and are refused.
     * @return the exit status
     */
    private int runBatch() throws ExtException {
        DomainConfigApp app = DomainConfigApp.getInstance();
        // Only table updates run in batch mode, and only for active domains. A failed domain does
        // not stop the loop. Example: with three active domains where the second fails, all three
        // are attempted and the status is 1.
        if (app.isUpdateTables()) {
            int status = 0;
            for (Iterator it = configObject.getDomainObjects().iterator(); it.hasNext();) {
                DomainObject domain = (DomainObject) it.next();
                if (!domain.isActive())
                    continue;
                log.info("Creating or updating the tables of domain " + domain.getDomain());
                String result = createUpdateTables(domain, null);
                System.out.println(domain.getDomain() + ": " + result);
                if (result.startsWith(ERROR_PREFIX))
                    status = 1;
            }
            return status;
        }
        // Any other batch request ends with status 1.
        log.error("This batch operation is not available; only -updateTables is.");
        return 1;
    }

    /**
     * createUpdateTables puts this at the front of its text on failure; runBatch and configure
     * detect failure only by this prefix.
     */
    private static final String ERROR_PREFIX = "ERROR: ";

    private void showDomain(DomainObject domain) {
        shownDomain = domain;
        if (domain == null)
            return;
        String type = domain.getDBVendorName();
        // A domain with no vendor name shows the first type, "Other".
        databaseCombo.setSelectedItem(type == null ? DATABASE_TYPES[0] : type);
        driverField.setText(nvl(domain.getJDBCDriver()));
        urlField.setText(nvl(domain.getJDBCURL()));
        userField.setText(nvl(domain.getDBUser()));
        passwordField.setText(nvl(domain.getDBPassword()));
        schemaField.setText(nvl(domain.getSchema()));
        catalogField.setText(nvl(domain.getCatalog()));
        // The int settings are boxed because the spinners hold Integer values.
        trainingDomainsField.setValue(Integer.valueOf(domain.getNumberOfTrainingDomains()));
        trainingTimeoutField.setValue(Integer.valueOf(domain.getTrainingInactivityTimeout()));
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    /**
     * Puts the fields into the shown domain.
     */
    private void applyFields() {
        DomainObject domain = shownDomain;
        // With no domain shown there is nothing to apply.
        if (domain == null)
            return;
        // A snapshot taken before the writes, so dirty is set only when some value differs
        // afterwards. Example: changing only the URL makes the arrays differ at index 2; pressing
        // Apply with no edit leaves dirty as it was.
        String[] before = connectionValues(domain);
        domain.put(DomainObject.Database, (String) databaseCombo.getSelectedItem());
        // Text fields are trimmed, but the password below is stored as typed, spaces included.
        domain.putJDBCDriver(driverField.getText().trim());
        domain.putJDBCURL(urlField.getText().trim());
        domain.putDBUser(userField.getText().trim());
        domain.put(DomainObject.DBPassword, new String(passwordField.getPassword()));
        domain.putSchema(schemaField.getText().trim());
        domain.putCatalog(catalogField.getText().trim());
        // Spinner values are stored as decimal text.
        domain.put(DomainObject.NumberOfTrainingDomains, trainingDomainsField.getValue().toString());
        domain.put(DomainObject.TrainingInactivityTimeout, trainingTimeoutField.getValue().toString());
        if (!Arrays.equals(before, connectionValues(domain)))
            dirty = true;
    }

    /** The settings of a domain that the fields show (connection, training domains), "" for a missing one. */
    private static String[] connectionValues(DomainObject domain) {
        // Position by position in the same order as the writes in applyFields. Because of nvl a
        // missing setting equals an empty field, so a null driver and an empty driver field count
        // as no change.
        return new String[] { nvl(domain.getDBVendorName()), nvl(domain.getJDBCDriver()), nvl(domain.getJDBCURL()), nvl(domain.getDBUser()),
                nvl(domain.getDBPassword()), nvl(domain.getSchema()), nvl(domain.getCatalog()),
                String.valueOf(domain.getNumberOfTrainingDomains()), String.valueOf(domain.getTrainingInactivityTimeout()) };
    }

    private void onNewDomain() {
        NewDomainDlg dlg = new NewDomainDlg(getFrame(), configObject.getDomainObjects(), null, bundle.getString("New_domain"), true);
        dlg.setVisible(true);
        // Any result but 1 leaves the configuration unchanged.
        if (dlg.getFieldData() != 1)
            return;
        DomainObject domain = new DomainObject(dlg.getDomain(), dlg.getUrlWithoutProtocol(), dlg.getAliasHost(), dlg.getAliasPort(), dlg.getAliasContext());
        domain.putProtocol(dlg.getProtocol());
        // Marked new so that refreshServer tells the server the domain is new.
        domain.putNewDomain("true");
        DomainObject copyFrom = null;
        // The dialog's empty-creation choice, or no choice, means no source domain.
        if (dlg.getCopyFromDomain() != null && !dlg.getCopyFromDomain().equals(NewDomainDlg.createEmptyText)) {
            // Looked up by servlet URL; when none is found the defaults below are used.
            copyFrom = configObject.getDomainObjects().findByServletURL(dlg.getCopyFromDomain());
        }
        if (copyFrom != null) {
            domain.copyParmsFrom(copyFrom);
        } else {
            domain.assignDefaultPoolParms();
            domain.put(DomainObject.Database, DATABASE_TYPES[0]);
        }
        // The domain is inserted in servlet-URL order and the list rebuilt. Selecting the new
        // domain with scrolling makes the listener show it.
        configObject.getDomainObjects().addSortedByServletURL(domain);
        domainModel.clear();
        for (Iterator it = configObject.getDomainObjects().iterator(); it.hasNext();) {
            domainModel.addElement(it.next());
        }
        domainList.setSelectedValue(domain, true);
        dirty = true;
    }

    private void onPoolParameters() {
        if (shownDomain == null)
            return;
        PoolParmsDialog dlg = new PoolParmsDialog(getFrame(), bundle.getString("Pool_parameters"), shownDomain, false, true);
        dlg.setVisible(true);
        // Only a confirmed dialog that reports a change makes the configuration dirty.
        if (dlg.getFieldData() == 1 && dlg.isModified())
            dirty = true;
    }

    private void onAdvanced() {
        if (shownDomain == null)
            return;
        AdvPropertiesDialog dlg = new AdvPropertiesDialog(getFrame(), bundle.getString("Advanced"), configObject, shownDomain, false, true);
        dlg.setVisible(true);
        if (dlg.getFieldData() == 1 && dlg.isChanged())
            dirty = true;
    }

    private void onLocales() {
        if (shownDomain == null)
            return;
        LocalesDialog dlg = new LocalesDialog(getFrame(), shownDomain, false, true);
        dlg.setVisible(true);
        if (dlg.getFieldData() == 1 && dlg.isChanged())
            dirty = true;
    }

    private void onImportLicense() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(getFrame()) == JFileChooser.APPROVE_OPTION)
            importLicense(chooser.getSelectedFile().getPath());
    }

    /**
     * Reads a licence file and adds the licence its signature holds to the configuration, through
     * the checks readDomainConfigData applies to the licences of the properties file.
     *
     * @return the result of LicenseObjectList.addLicense, or 1 when the file is not read or its
     *         signature does not decode
     */
    int importLicense(String fileName) {
        XMLLicense xmlLicense = new XMLLicense();
        // A file that can't be read returns 1, with no message shown here.
        if (xmlLicense.importLicense(fileName) != 0)
            return 1;
        LicenseObject license = DomainConfigStatics.decodeLicense(xmlLicense.getSignature());
        if (license == null) {
            MessageDialog.showMessage(DomainConfigStatics.messages.getString("Error_decrypting_License_information_")
                    + DomainConfigStatics.messages.getString("You_will_have_to_re_install"), JOptionPane.ERROR_MESSAGE);
            return 1;
        }
        StringBuffer invalidSerials = new StringBuffer();
        // addLicense fills invalidSerials. With result 6 the message shows that list, and with any
        // other positive result it shows the licence's serial. Example: result 3 formats
        // "License_was_not_added_rc3" with the serial.
        int rc = configObject.getLicenseObjects().addLicense(license, configObject.getDomainObjects(), invalidSerials);
        if (rc > 0) {
            Object insert = rc == 6 ? invalidSerials.toString() : license.getSerial();
            MessageDialog.showMessage(MessageFormat.format(DomainConfigStatics.messages.getString("License_was_not_added_rc" + rc), insert), JOptionPane.ERROR_MESSAGE);
        } else if (rc == 0) {
            dirty = true;
            messageArea.append(MessageFormat.format(bundle.getString("License_added_0_1"), license.getSerial(), license.get(LicenseObject.Tokens)) + "\n");
        }
        return rc;
    }

    private void onAbout() {
        // The About box receives the servlet URL, or the file path with null as empty.
        String host = remote ? servletUrl : nvl(configFilePath);
        DomainConfigFrame_AboutBox dlg = new DomainConfigFrame_AboutBox(getFrame(), bundle.getString("About"), host, "", serverProcessor, true);
        dlg.setVisible(true);
    }

    /**
     * Tests the connection of the shown domain through the server that runs it.
     */
    private void onTestConnection() {
        if (shownDomain == null)
            return;
        // The test uses the values now in the fields, applied to the domain first.
        applyFields();
        try {
            StringBuffer msg = new StringBuffer();
            // The server's messages are collected in msg and replace the message area.
            serverProcessor.testDBConnection(shownDomain, msg, false);
            messageArea.setText(msg.toString());
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Testing the database connection (DomainConfigPanel)");
        }
    }

    private void onCreateUpdateTables() {
        if (shownDomain == null)
            return;
        // With unsaved changes it only asks to save first and does nothing else.
        if (dirty) {
            MessageDialog.showMessage(bundle.getString("Save_first"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        messageArea.setText("");
        messageArea.append(createUpdateTables(shownDomain, null));
    }

    /**
     * Asks the server of the domain to create or update the domain's tables, and collects its
     * progress messages.
     * @param progress shows each step when given
     * @return the messages of the server; a failure starts with "ERROR: "
     */
    public static String createUpdateTables(DomainObject domain, BasicProgressInterface progress) {
        StringBuffer out = new StringBuffer();
        ServletConnection conn = null;
        try {
            conn = ConfigureServerProcessor.createUpdateTableSchema(domain);
            // The server answers with a stream of serialized objects.
            ObjectInputStream in = conn.getResponseReader();
            boolean failed = false;
            // Strings up to "DONE" are progress steps. "ERROR" only marks failure and is not
            // shown, and objects that are not strings are skipped. Example: "Creating
            // <b>TASK</b>", "ERROR", "DONE", "basicFailure", "Table failed" gives "ERROR: Creating
            // TASK\nTable failed\n".
            while (true) {
                Object o = in.readObject();
                if ("DONE".equals(o))
                    break;
                if ("ERROR".equals(o)) {
                    failed = true;
                    continue;
                }
                if (o instanceof String) {
                    // Markup tags become spaces and the ends are trimmed, so only text reaches the
                    // messages and the progress display.
                    String step = ((String) o).replaceAll("<[^>]*>", " ").trim();
                    out.append(step).append('\n');
                    if (progress != null)
                        progress.setMessage(step);
                }
            }
            Object result = in.readObject();
            // A "basicFailure" marker marks failure and is followed by the real result object.
            if ("basicFailure".equals(result)) {
                failed = true;
                result = in.readObject();
            }
            // A null result adds no line.
            if (result != null)
                out.append(result).append('\n');
            conn.closeResponse();
            if (failed)
                out.insert(0, ERROR_PREFIX);
        } catch (Throwable t) {
            // The failure report goes first, followed by any messages collected before the
            // failure.
            out.insert(0, ERROR_PREFIX + ExtException.wrap(t, "Create/update tables of domain " + domain.getDomain()).buildReport() + "\n");
            if (conn != null) {
                try {
                    // An error while closing is ignored so that the original failure is the one
                    // reported.
                    conn.closeResponse();
                } catch (Throwable ignored) {
                }
            }
        }
        return out.toString();
    }

    /**
     * Creates or updates the tables of a domain, as the offline client does for its embedded
     * server before it logs in.
     * @param owner the window of the error message
     * @param progress shows the steps, or null
     * @param quiet true to show nothing when it succeeds
     */
    public static void configure(DomainObject domain, Window owner, BasicProgressInterface progress, boolean quiet) throws ExtException {
        String result = createUpdateTables(domain, progress);
        if (result.startsWith(ERROR_PREFIX)) {
            log.error(result);
            // The exception carries the text without the prefix.
            throw new ExtException(result.substring(ERROR_PREFIX.length()));
        }
        // With quiet false the whole server text is shown even on success.
        if (!quiet) {
            JOptionPane.showMessageDialog(owner, result, bundle.getString("Configuration_utility"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Writes the configuration back, to the local file or through the server.
     * @return true when it was written
     */
    public boolean save() {
        try {
            // Field edits are applied first so they are part of what is written.
            applyFields();
            byte[] content = buildConfigFile();
            boolean ok;
            if (remote) {
                // A status of 0 from the server means the file was written; anything else shows
                // the failure message.
                ok = serverProcessor.writeServerFile(servletUrl, configFilePath, "PSServerproperties.bak", content) == 0;
                if (!ok)
                    MessageDialog.showMessage(MessageFormat.format(bundle.getString("Save_failed_0"), configFilePath), JOptionPane.ERROR_MESSAGE);
            } else {
                ok = DomainConfigStatics.writeConfigFile(configFilePath, content);
            }
            // Only a written file clears dirty and has the servers read their settings again.
            if (ok) {
                dirty = false;
                refreshServer();
            }
            return ok;
        } catch (Throwable t) {
            // Any failure, including one while building the file, returns false and leaves dirty
            // set.
            ErrorProcessing.reportWithContext(t, "Saving the domain configuration (DomainConfigPanel.save)");
            return false;
        }
    }

    /**
     * Has the server of each active domain read the domain's settings again, so that a new or
     * changed domain is in use without a restart. A server that can't be reached is reported in
     * the messages.
     */
    private void refreshServer() {
        for (Iterator it = configObject.getDomainObjects().iterator(); it.hasNext();) {
            DomainObject domain = (DomainObject) it.next();
            // Inactive domains and domains without a servlet URL are skipped.
            if (!domain.isActive() || domain.getServletURL() == null)
                continue;
            try {
                String result = ConfigureServerProcessor.updateConfigParameters(domain, domain.getDomain(), domain.isNewDomain(), "");
                if (result != null && result.length() > 0)
                    messageArea.append(domain.getDomain() + ": " + result + "\n");
                // After an update that throws nothing, the domain no longer counts as new. A
                // domain whose update threw stays new, so the next save sends it as new again.
                domain.putNewDomain("false");
            } catch (Throwable t) {
                // A server that fails is reported, and the loop goes on to the other domains.
                messageArea.append(domain.getDomain() + ": " + t.getMessage() + "\n");
            }
        }
    }

    /**
     * The properties file of the configuration, in the form readDomainConfigData reads: the top
     * keys, the instance keys "name.instance", the domain keys "name.domain" (password, login ids
     * and licence allocation encrypted as read), and the licences "LicInfoN" as they were signed.
     */
    private byte[] buildConfigFile() throws IOException {
        // A sorted map, so the keys are put in key order.
        Map props = new TreeMap();
        Hashtable attributes = configObject.getAttributes();
        // Only the top-level keys that have a value are written.
        for (int i = 0; i < DomainConfigObject.configKeys.length; i++) {
            Object v = attributes.get(DomainConfigObject.configKeys[i]);
            if (v != null)
                props.put(DomainConfigObject.configKeys[i], v.toString());
        }
        // FileInstance joins the instance names and is written only when there is at least one
        // instance.
        if (!configObject.getInstanceObjects().isEmpty())
            props.put("FileInstance", configObject.getInstanceObjects().joinNames());
        for (Iterator it = configObject.getInstanceObjects().iterator(); it.hasNext();) {
            InstanceObject instance = (InstanceObject) it.next();
            for (int i = 0; i < InstanceObject.propertyNames.length; i++) {
                Object v = instance.get(InstanceObject.propertyNames[i]);
                // Only String values of named instances are written, as "property.instanceName".
                if (v instanceof String && instance.getName() != null && instance.getName().length() > 0)
                    props.put(InstanceObject.propertyNames[i] + "." + instance.getName(), v);
            }
        }
        for (Iterator it = configObject.getDomainObjects().iterator(); it.hasNext();) {
            DomainObject domain = (DomainObject) it.next();
            // Each domain setting is written as its id plus "." plus the domain name.
            String suffix = "." + domain.getDomain();
            for (int i = 0; i < DomainObject.propId.length; i++) {
                String id = DomainObject.propId[i];
                Object v = domain.get(id);
                if (v == null)
                    continue;
                if (id.equals(DomainObject.LicenseAllocation)) {
                    LicenseObject allocation = (LicenseObject) v;
                    // An empty allocation is not written; otherwise it is turned into XML and
                    // encrypted.
                    if (!allocation.isEmpty())
                        props.put(id + suffix, Enigma.encryptString(XMLLicense.toXMLString(allocation)));
                } else if (id.equals(DomainObject.DBPassword) || id.equals(DomainObject.AuthorizedLoginIDs)) {
                    // The password and the authorized log-in ids are written encrypted.
                    props.put(id + suffix, Enigma.encryptString(v.toString()));
                } else if (v instanceof String) {
                    props.put(id + suffix, v);
                }
            }
        }
        // Licences are numbered from 1 with no gaps, counting only those that have a signature.
        // Example: three licences where the second has none give the keys LicInfo + 1 and LicInfo
        // + 2.
        int n = 1;
        for (Iterator it = configObject.getLicenseObjects().iterator(); it.hasNext();) {
            LicenseObject license = (LicenseObject) it.next();
            Object signature = license.get(LicenseObject.Signature);
            if (signature != null)
                props.put(LicenseObject.LicInfo + (n++), signature.toString());
        }
        Properties p = new Properties() {
            public static final long serialVersionUID = 1L;

            // written in key order
            public synchronized Enumeration keys() {
                // keys() returns the keys in sorted order by copying the entries into a TreeMap.
                return Collections.enumeration(new TreeMap(this).keySet());
            }
        };
        p.putAll(props);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Properties.store writes the comment line and a date line before the escaped key and
        // value lines.
        p.store(bytes, "Server configuration");
        return bytes.toByteArray();
    }
}

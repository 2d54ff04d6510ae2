/*
 * Builds a diagnostic dialog with five tabs (About, License, Database, Environment and Metrics)
 * showing session and version details, memory, license fields, installed collections, database
 * connection details, client and server properties and a performance report, and writes the same
 * facts to a UTF-8 text file on request. The constructor picks the database table model by
 * connection type, initComponents fills the labels and lays out the tabs, initColumnSizes fits
 * table columns to rendered cell widths, and updateHelpPage follows the selected tab. The table
 * models copy their data when built; dumpAboutInfo re-reads most values at save time but reuses
 * the memory text shown in the dialog.
 */
package com.selsaza.psnext.client;

import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PerformanceAuditor;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Dialog service for the About Box
 */

public class AboutBox extends ExtJDialog
{

    public static final long serialVersionUID = 4994769534369235083L;

    /** Resource bundle for this dialog */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("client.AboutBox");

    /** Tabled column header names */
    public final String propertyColumnNames[] = {resourceBundle.getString("Property_Name"),
            resourceBundle.getString("Value")};

    /** Solutions column header names */
    public final String solutionColumnNames[] = {resourceBundle.getString("Sol_Name"),
            resourceBundle.getString("Sol_Version")};


    /** Database table model */
    public AbstractTableModel dbTableModel = null;

    /** Environment table model */
    public EnvTableModel envTableModel = new EnvTableModel();

    /** Solutions table model */
    public SolTableModel solTableModel = null;

    /**
     * Shared by initComponents, which loads the solution bundles into it, and by SolTableModel and
     * dumpAboutInfo, which both iterate those bundles.
     */
    public Sandbox sandbox = Util.getSandbox();

    /**
     * Root panel of the dialog, with the tabbed pane in its first grid row taking all spare space
     * and the button panel in the second row at the right; it is also the splash icon's image
     * observer.
     */
    private JPanel contentPanel = new JPanel();

    private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();

    /**
     * Null until initComponents loads the splash image.
     */
    private ImageIcon splashIcon = null;

    /**
     * Holds the splash image in grid row 0, the info rows in grid row 2 and the disclaimer scroll
     * pane in grid row 3, the only row with vertical weight.
     */
    private JPanel aboutPanel = new JPanel();

    public BorderLayout borderLayout = new BorderLayout();

    public JPanel buttonPanel = new JPanel();

    public ExtJButton okButton = new ExtJButton();

    public ExtJButton saveButton = new ExtJButton();

    public ExtJButton helpButton = new ExtJButton();

    public JPanel iconPanel = new JPanel();

    public JLabel iconLabel = new JLabel();

    /**
     * Two-column grid of label and value rows whose row indices come from a running counter in
     * initComponents, so later rows shift down when the optional locale row is present.
     */
    public JPanel infoPanel = new JPanel();

    public ExtJLabel clientVersionValue = new ExtJLabel();

    public ExtJLabel serverVersionLabel = new ExtJLabel();

    public ExtJLabel serverVersionValue = new ExtJLabel();

    public ExtJLabel localeVersionLabel = new ExtJLabel();

    public ExtJLabel localeVersionValue = new ExtJLabel();

    public ExtJLabel serverUrlLabel = new ExtJLabel();

    public ExtJLabel serverUrlValue = new ExtJLabel();

    public ExtJLabel instanceNameLabel = new ExtJLabel();

    public ExtJLabel instanceNameValue = new ExtJLabel();

    public ExtJLabel sessionIdValue = new ExtJLabel();

    public ExtJLabel clientVersionLabel = new ExtJLabel();

    public ExtJLabel sessionIdLabel = new ExtJLabel();

    public ExtJLabel configPathLabel = new ExtJLabel();

    public ExtJLabel configPathValue = new ExtJLabel();

    public ExtJLabel memoryUsageLabel = new ExtJLabel();

    /**
     * Its text is set once while the dialog is built and is later copied by dumpAboutInfo, so a
     * saved file shows memory as it was when the dialog opened.
     */
    public ExtJLabel memoryUsageValue = new ExtJLabel();

    public ExtGridBagLayout aboutLayout = new ExtGridBagLayout();

    public ExtJLabel userNameLabel = new ExtJLabel();

    public ExtJLabel userNameValue = new ExtJLabel();

    /**
     * Carries the license fields across the top and the installed collections table in the centre.
     */
    private JPanel licensePanel = new JPanel();

    private JPanel databasePanel = new JPanel();

    private JPanel environmentPanel = new JPanel();

    /**
     * Built with its own BorderLayout: the report scroll pane in the centre and the clear button
     * panel at the bottom.
     */
    private JPanel metricsPanel = new JPanel(new BorderLayout());

    /**
     * Shows the HTML performance report; refreshMetrics replaces its text.
     */
    private JEditorPane metricsEditorPane = new JEditorPane();

    private GridLayout environmentLayout = new GridLayout();

    private GridLayout databaseLayout = new GridLayout();

    private JScrollPane databaseScrollPane = new JScrollPane();

    /**
     * Its model is dbTableModel, which the constructor must choose before initComponents runs
     * because the model is attached there.
     */
    private JTable databaseTable = new JTable();

    /**
     * Assigned in initComponents before the license, database, environment and about scroll panes
     * use it as their outer 10-pixel padding.
     */
    private Border emptyBorder;

    public JScrollPane envScrollPane = new JScrollPane();

    public JTable envTable = new JTable();

    private ExtGridBagLayout infoLayout = new ExtGridBagLayout();

    public JPanel licenseFieldsPanel = new JPanel();

    public JPanel licenseWrapPanel = new JPanel();

    public ExtJLabel serialLabel = new ExtJLabel();

    public ExtJLabel serialValue = new ExtJLabel();

    public ExtJLabel issuedLabel = new ExtJLabel();

    public ExtJLabel issuedValue = new ExtJLabel();

    public ExtJLabel customerNameLabel = new ExtJLabel();

    public ExtJLabel customerNameValue = new ExtJLabel();

    public ExtJLabel customerNumLabel = new ExtJLabel();

    public ExtJLabel customerNumValue = new ExtJLabel();

    /**
     * Installed on licenseFieldsPanel first and configured afterwards; the panel reads its
     * settings at layout time.
     */
    public GridLayout licenseGrid = new GridLayout();

    public FlowLayout wrapLayout = new FlowLayout();

    public BorderLayout licenseLayout = new BorderLayout();

    /**
     * Grid layout for the button row; with its default single row, the OK, Save and Help buttons
     * get equal-width cells.
     */
    public GridLayout metaLayout = new GridLayout();

    public ExtGridBagLayout contentLayout = new ExtGridBagLayout();

    /**
     * Given a fixed preferred size in initComponents, so pack() sizes it from those numbers rather
     * than from the length of the disclaimer text.
     */
    private JScrollPane aboutScrollPane = new JScrollPane();

    private JTextPane licenseText = new JTextPane();

    public JScrollPane licenseScrollPane = new JScrollPane();

    /**
     * Unlike the database and environment tables it keeps JTable's default auto-resize mode, so
     * its columns are stretched to the viewport width after initColumnSizes sets their preferred
     * widths.
     */
    public JTable solTable = new JTable();

    /**
     * Constructor for the dialog
     */
    public AboutBox(final Frame frame, final ResourceBundle bundle, final String title, final boolean modal) {
        // Instance fields, including envTableModel and the column-name arrays the models read, are
        // initialised only after this superclass call returns and before the statements below run.
        super(frame, bundle, title, modal);

        // The help page is not set here. Whenever the tab changes,
        // the help page is set for that tab.
        setName("dlgAboutBox");

        // Every step below sits inside one catch that reports the error instead of rethrowing, so
        // on failure the caller still receives a dialog that may be only partly built.
        try {

            // Pick the database table model matching the connection
            // strategy (data source or driver).
            if (Client.getDBReqHeader().getConnParam().hasDataSource()) {
                // The data-source model has one more row than the driver model, the data-source
                // name, giving ten rows against nine.
                dbTableModel = new DataSourceDbTableModel();
            }
            else {
                dbTableModel = new DriverDbTableModel();
            }

            // Call the automatic init code.
            initComponents();

            // Pack it up to the preferred size.
            pack();

            // Initialize the column widths to fit the data.
            initColumnSizes(solTable, solTableModel);
            // Sizing runs after every model is attached, because it asks each table's renderer for
            // the preferred widths of real cell values; the widest width it returns is not used
            // here.
            initColumnSizes(databaseTable, dbTableModel);
            initColumnSizes(envTable, envTableModel);

            // Align the table headers to the leading edge.
            ((JLabel)envTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.LEADING);
            ((JLabel)databaseTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.LEADING);

            // Explicitly set the help page for the first tab, now that it's
            // available.
            updateHelpPage();
        }
        catch (final Throwable ex) {
            // Report with an explanatory message.
            ErrorProcessing.process(ExtException.wrap(ex, "There was a problem bringing up the AboutBox."));
        }
    } // End AboutBox().


    /**
     * Default constructor.
     */
    public AboutBox() {
        // Passes a null owner, bundle and title to the superclass and makes the dialog modeless.
        this(null, null, null, false);
    } // End AboutBox().

    /**
     * Builds and lays out the dialog components.
     *
     * @throws java.lang.Exception
     */
    private void initComponents() throws Exception {
        // Bundles must be loaded before the SolTableModel below is built, since its constructor
        // reads sandbox.getSolutionBundles() once and never refreshes.
        sandbox.loadSolutionBundles();

        // Build the solutions table model.
        solTableModel = new SolTableModel();

        // Set the tab pane name.
        tabbedPane.setName("tbpAboutBox");

        // Any failure inside this block is wrapped in an ExtException and rethrown to the
        // constructor, which reports it; components added before the failure stay in place.
        try {
            // Load the splash image.
            splashIcon = ImageUtil.loadIcon("statussplash.png");

            // Build an empty border for reuse.
            emptyBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);

            // Use the content panel as the icon's image observer.
            splashIcon.setImageObserver(contentPanel);

            // The about panel uses a GridBagLayout: the image on top, the
            // info panel in the middle and the text scroll pane at the
            // bottom, which takes the extra vertical space.
            aboutPanel.setLayout(aboutLayout);

            // The content panel holds the tabbed pane on top and the
            // button panel below.
            contentPanel.setLayout(contentLayout);

            okButton.setBundleText(resourceBundle, "OK");
            okButton.addActionListener(new ActionListener() {
                /**
                 * Action handler anonymous implementation.
                 *
                 * @param e the ActionEvent.
                 */
                @Override
                public void actionPerformed(final ActionEvent e) {
                    onOk(e);
                }
            });
            // Making OK the root pane's default button lets the Enter key activate it, and onOk
            // then disposes the dialog.
            getRootPane().setDefaultButton(okButton);

            // Save button's action code further below.
            saveButton.setBundleText(resourceBundle, "Save_To_File_");
            saveButton.setName("bSaveToFile");
            saveButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Opens a file chooser and, on approval, writes the report built by
                    // dumpAboutInfo.
                    onSaveToFile(e);
                }
            });

            helpButton.setBundleText(resourceBundle, "Help");
            helpButton.addActionListener(new ActionListener() {
                /**
                 * Action handler anonymous implementation.
                 *
                 * @param e the ActionEvent.
                 */
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Help always opens the dialog-level topic fixed in onHelp, not the per-tab
                    // page chosen by updateHelpPage.
                    onHelp(e);
                }
            });
            // End helpButton stuff

            // Set up the splash image label.
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            iconLabel.setIcon(splashIcon);
            iconLabel.setIconTextGap(0);

            // Create a layout for the infoPanel, also
            infoPanel.setLayout(infoLayout);

            serverVersionLabel.setBundleText(resourceBundle, "Server_version_");
            // Shown as the server's version name and build joined by " / ".
            serverVersionValue.setText(Client.getServerVersion().getName() + " / " + Client.getServerBuild());

            // Localized version field; shown only when the resource value is
            // not empty.
            localeVersionLabel.setBundleText(resourceBundle, "Locale_version_label");
            // The value text comes from the bundle key Locale_version, the same key tested further
            // down to decide whether this row is added at all.
            localeVersionValue.setBundleText(resourceBundle, "Locale_version");

            serverUrlLabel.setBundleText(resourceBundle, "Server_URL_");
            serverUrlValue.setText(Client.getSessionData().getServletURL());

            instanceNameLabel.setBundleText(resourceBundle, "Instance_name");
            instanceNameValue.setText(Util.getServerInfo().instanceName);

            // The numeric session id is shown in decimal.
            sessionIdValue.setText(Long.toString(Client.getSessionData().getSessionID()));

            clientVersionLabel.setBundleText(resourceBundle, "Client_version_");
            // Version name, then " / ", then the build version with its suffix appended directly,
            // with no separator between build and suffix.
            clientVersionValue.setText(PSNextVersions.currentVersion.getName() + " / "
                    + Util.getBuildVersion() + Util.getBuildSuffix());

            configPathLabel.setBundleText(resourceBundle, "Config_Path");
            configPathValue.setText(Util.getServerInfo().configPath);

            // Memory usage in KB: used, total and max.
            memoryUsageLabel.setBundleText(resourceBundle, "Memory_Usage");
            final Runtime r = Runtime.getRuntime();
            // gc() only suggests a collection to the JVM; used is then total minus free heap at
            // that moment.
            r.gc();
            final long used = r.totalMemory() - r.freeMemory();
            // All three figures are integer-divided by 1024 into KB: with 268,435,456 total and
            // 134,217,728 free bytes, used is 134,217,728 and shows as 131072 KB against 262144 KB
            // total; the bundle's Memory_Value pattern receives used, total and max as arguments
            // 0, 1 and 2.
            final String s = MessageFormat.format(resourceBundle.getString("Memory_Value"), new Long(used / 1024),
                    new Long(r.totalMemory() / 1024), new Long(r.maxMemory() / 1024));
            memoryUsageValue.setText(s);

            sessionIdLabel.setBundleText(resourceBundle, "Session_ID_");

            userNameLabel.setBundleText(resourceBundle, "User_Name_");
            // Read from the user of the current client session.
            userNameValue.setText(Client.getUser().getUserName());

            // The license panel is a basic BorderLayout
            licensePanel.setLayout(licenseLayout);

            // The database and environment panels use grid layouts.
            databasePanel.setLayout(databaseLayout);
            // Both panels use a default one-row GridLayout, so each one's single scroll pane fills
            // the whole panel.
            environmentPanel.setLayout(environmentLayout);

            // Borders for the solutions scroll pane.
            licenseScrollPane.setViewportBorder(BorderFactory.createEtchedBorder());
            // The etched line is drawn around the viewport and the 10-pixel empty border outside
            // it, so the padding sits outside the line.
            licenseScrollPane.setBorder(emptyBorder);

            // Turn off automatic column resizing
            databaseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            // With automatic resizing off, the preferred widths later set by initColumnSizes
            // become the real widths, so long values widen the table and the scroll pane scrolls
            // sideways; dbTableModel must be non-null here.
            databaseTable.setModel(dbTableModel);

            // Finish the database panel
            databaseScrollPane.setViewportBorder(BorderFactory.createEtchedBorder());
            databaseScrollPane.setBorder(emptyBorder);

            // Setup the environment panel
            envScrollPane.setViewportBorder(BorderFactory.createEtchedBorder());
            envScrollPane.setBorder(emptyBorder);

            // License fields
            serialLabel.setBundleText(resourceBundle, "Serial_");
            // The four license values are read from the client's license object; dumpAboutInfo
            // reads them again at save time.
            serialValue.setText(Client.getLicense().getSerial());

            issuedLabel.setBundleText(resourceBundle, "Issued_");
            issuedValue.setText(Client.getLicense().getIssued());

            customerNameLabel.setBundleText(resourceBundle, "Customer_Name_");
            customerNameValue.setText(Client.getLicense().getCustomerName());

            customerNumLabel.setBundleText(resourceBundle, "Customer_Number_");
            customerNumValue.setText(Client.getLicense().getCustomerNum());

            // Setup the grid layout for the fields panel
            licenseWrapPanel.setLayout(wrapLayout);

            licenseFieldsPanel.setLayout(licenseGrid);

            // With five rows set and eight components added, GridLayout derives (8 + 5 - 1) / 5 =
            // 2 columns, so the four label and value pairs fill four rows and the fifth stays
            // empty.
            licenseGrid.setColumns(2);
            licenseGrid.setHgap(30);
            licenseGrid.setRows(5);
            licenseGrid.setVgap(20);

            // Setup the left-aligned flow layout
            wrapLayout.setAlignment(FlowLayout.LEFT);
            // FlowLayout also applies these 25-pixel gaps between the components and the
            // container's edges, so they pad the fields block from the panel border.
            wrapLayout.setHgap(25);
            wrapLayout.setVgap(25);

            // Turn off automatic column resizing
            envTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            // Setup the button panel and add the buttons
            buttonPanel.setLayout(metaLayout);

            // Twelve pixels between the OK, Save and Help buttons.
            metaLayout.setHgap(12);

            // The server base path has the file name licenses.htm appended with no separator
            // added, so the path must end with one for the reference in the disclaimer to read as
            // a full path.
            final String solPath = Util.getServerInfo().getBasePath();

            // Add some static text to the about panel.
            final String disclaimerText =
                MessageFormat
                        .format(
                                "Projectware\n"
                                        + "Copyright \u00a9 2003-2012 by Projectware Inc.\n"
                                        + "All rights reserved.\n\n"
                                        + "Projectware includes the following third-party libraries:\n\n"
                                        + "Apache Commons Logging Library\n"
                                        + "Copyright \u00a9 2004 by The Apache Software Foundation.  All rights reserved.\n\n"
                                        + "Apache Jakarta Commons Codec Library\n"
                                        + "Copyright \u00a9 2001-2003 by The Apache Software Foundation.  All rights reserved.\n\n"
                                        + "Crimson XML Parser\n"
                                        + "Copyright \u00a9 2000 by The Apache Software Foundation.  All rights reserved.\n\n"
                                        + "Derby Library\n"
                                        + "Copyright \u00a9 1997, 2005 by The Apache Software Foundation or its licensors, as applicable.\n\n"
                                        + "FontBox\n"
                                        + "Copyright \u00a9 2003-2007, www.fontbox.org. All rights reserved.\n\n"
                                        + "FREEHEP Library\n"
                                        + "Copyright \u00a9 2007 by:\n"
                                        + "CERN, Geneva, Switzerland\n"
                                        + "SLAC, Stanford, California, U.S.A.\n"
                                        + "University of California Santa Cruz, U.S.A.\n\n"
                                        + "Google Web Toolkit\n"
                                        + "Copyright \u00a9 2004 by The Apache Software Foundation.  All rights reserved.\n\n"
                                        + "Javax.servlet Library\n"
                                        + "Copyright \u00a9 2004-2005 by Sun Microsystems, Inc., Santa Clara, California, U.S.A.\n\n"
                                        + "Jetty Library\n"
                                        + "Copyright \u00a9 by Mort Bay Consulting Pty. Ltd. (Australia) and others.\n\n"
                                        + "Jsyntaxpane\n"
                                        + "Copyright \u00a9 2009, http://code.google.com/p/jsyntaxpane/\n\n"
                                        + "Log4j Logging Library\n"
                                        + "Copyright \u00a9 2000-2002 by The Apache Software Foundation.  All rights reserved.\n\n"
                                        + "PDFBox\n"
                                        + "Copyright \u00a9 2002-2007, www.pdfbox.org. All rights reserved.\n\n"
                                        + "PoolMan Java Object Pooling and Caching Library\n"
                                        + "Copyright \u00a9 1999-2001 by The Code Studio\n\n"
                                        + "Xalan XSLT Processor\n"
                                        + "Copyright \u00a9 1999-2003 by The Apache Software Foundation.  All rights reserved.\n\n"
                                        + "This product includes software developed by the\n"
                                        + "Apache Software Foundation (http://www.apache.org/).\n\n"
                                        + "Please see {0} for applicable licenses.", (solPath + "licenses.htm"));
            // The disclaimer above passed through MessageFormat, which filled {0} with the
            // licenses path; any single quote or brace added to that text would be read as format
            // syntax, so literal ones must be escaped.
            licenseText.setText(disclaimerText);
            licenseText.setCaretPosition(1);
            // Read-only, but still selectable so the text can be copied.
            licenseText.setEditable(false);

            aboutScrollPane.setViewportBorder(BorderFactory.createEtchedBorder());
            aboutScrollPane.setBorder(emptyBorder);
            // Fixed preferred size of 200 by 115 pixels for the disclaimer area; the about panel
            // gives it the remaining height.
            aboutScrollPane.setPreferredSize(new Dimension(200, 115));

            // Add everything to the about panel using the GridBagLayout
            aboutPanel.add(iconPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            // iconPanel keeps JPanel's default FlowLayout, which centres the splash label.
            iconPanel.add(iconLabel, null);

            // Add the about and license panels to the tabbed pane
            tabbedPane.addTabFromBundle(aboutPanel, resourceBundle, "About");
            // Tabs appear in the order added: About, License, Database, Environment, Metrics;
            // updateHelpPage compares the selected component against these panels, not tab
            // indices.
            tabbedPane.addTabFromBundle(licensePanel, resourceBundle, "License");

            licenseWrapPanel.add(licenseFieldsPanel, null);
            // NORTH keeps the fields block at its preferred height and leaves the centre to the
            // collections table.
            licensePanel.add(licenseWrapPanel, BorderLayout.NORTH);
            licenseFieldsPanel.add(customerNameLabel, null);
            licenseFieldsPanel.add(customerNameValue, null);
            licenseFieldsPanel.add(customerNumLabel, null);
            licenseFieldsPanel.add(customerNumValue, null);
            licenseFieldsPanel.add(serialLabel, null);
            licenseFieldsPanel.add(serialValue, null);
            licenseFieldsPanel.add(issuedLabel, null);
            licenseFieldsPanel.add(issuedValue, null);

            // Installed collections table
            licensePanel.add(licenseScrollPane, BorderLayout.CENTER);
            // Making the table the viewport's view lets JTable place its column header in the
            // scroll pane.
            licenseScrollPane.getViewport().add(solTable, null);
            // The model is attached after the table is placed; the constructor fits the column
            // widths later.
            solTable.setModel(solTableModel);

            tabbedPane.addTabFromBundle(databasePanel, resourceBundle, "Database");
            databasePanel.add(databaseScrollPane, null);
            databaseScrollPane.getViewport().add(databaseTable, null);

            // Add the contents of the environment panel and add it.
            tabbedPane.addTabFromBundle(environmentPanel, resourceBundle, "Environment");
            environmentPanel.add(envScrollPane, null);

            // Create a new panel with performance metric data
            final JScrollPane scrollPane = new JScrollPane();

            // Set up the metrics display
            final Font playbackFont = new Font("sansserif", Font.PLAIN, 12);
            metricsEditorPane.setFont(playbackFont);
            // Content type plus an HTML editor kit make setText parse the report as HTML.
            metricsEditorPane.setContentType("text/html");
            metricsEditorPane.setEditorKit(new HTMLEditorKit());
            metricsEditorPane.setEditable(false);
            metricsEditorPane.setMargin(new Insets(6, 6, 6, 6));
            metricsEditorPane.setName("tfEditPane");

            // Preferred size of 400 by 200 pixels for the report area, which pack() uses for the
            // Metrics tab.
            scrollPane.setPreferredSize(new Dimension(400, 200));

            // Fills the pane once while the dialog is built; the Clear button calls it again.
            refreshMetrics();

            scrollPane.setViewportView(metricsEditorPane);
            metricsPanel.add(scrollPane, BorderLayout.CENTER);

            // Clear calls the static PerformanceAuditor.resetStats(), so it resets the statistics
            // held there, not only this view, and then redraws the report.
            final JButton bClear = new ExtJButton(resourceBundle, "Clear_Stats");
            bClear.setName("bClear");
            bClear.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    PerformanceAuditor.resetStats();
                    refreshMetrics();
                }
            });

            final JPanel clearPanel = new JPanel(new ExtGridBagLayout());
            // A single cell with full weights and an EAST anchor pins the button to the right edge
            // of the panel.
            clearPanel.add(bClear, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

            metricsPanel.add(clearPanel, BorderLayout.SOUTH);

            tabbedPane.addTabFromBundle(metricsPanel, resourceBundle, "Metrics");

            // Add a listener that will selectively update the help page when
            // the user checks a different panel.
            tabbedPane.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(final ChangeEvent e) {
                    // Keeps the help page in step with whichever tab the user selects.
                    updateHelpPage();
                }
            });

            // Add the components to the panel and add the panel
            contentPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

            envScrollPane.getViewport().add(envTable, null);
            envTable.setModel(envTableModel);

            // The tabbed pane takes all extra width and height; the button panel below keeps its
            // preferred size at the right.
            contentPanel.add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            buttonPanel.add(okButton, null);
            buttonPanel.add(saveButton, null);
            buttonPanel.add(helpButton, null);
            getContentPane().add(contentPanel, BorderLayout.CENTER);

            // Add the info panel rows.
            int i = 0;
            // The info panel spans two grid columns in row 2 of the about panel; nothing occupies
            // row 1, so GridBagLayout gives it no height.
            aboutPanel.add(infoPanel, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(6, 20, 0, 0), 0, 0));
            // Each row puts a label in column 0 with a 20-pixel left inset and its value in column
            // 1, the only column with horizontal weight; the counter i advances only after the
            // value is added.
            infoPanel.add(userNameLabel, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 20, 0, 1), 0, 0));
            infoPanel.add(userNameValue, new GridBagConstraints(1, i++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));
            infoPanel.add(clientVersionLabel, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
            infoPanel.add(clientVersionValue, new GridBagConstraints(1, i++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));
            infoPanel.add(serverVersionLabel, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
            infoPanel.add(serverVersionValue, new GridBagConstraints(1, i++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));

            // The locale row appears only when the bundle's Locale_version value is non-empty;
            // without it the info rows are numbered 0 to 7, with it 0 to 8.
            if (!"".equals(resourceBundle.getString("Locale_version"))) {
                infoPanel.add(localeVersionLabel, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
                infoPanel.add(localeVersionValue, new GridBagConstraints(1, i++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));
            }

            infoPanel.add(serverUrlLabel, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
            infoPanel.add(serverUrlValue, new GridBagConstraints(1, i++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));
            infoPanel.add(instanceNameLabel, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
            infoPanel.add(instanceNameValue, new GridBagConstraints(1, i++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));
            infoPanel.add(sessionIdLabel, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
            infoPanel.add(sessionIdValue, new GridBagConstraints(1, i++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));
            infoPanel.add(configPathLabel, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
            infoPanel.add(configPathValue, new GridBagConstraints(1, i++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));
            infoPanel.add(memoryUsageLabel, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
            infoPanel.add(memoryUsageValue, new GridBagConstraints(1, i++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));

            // Finally add the scroll pane with the license text.
            aboutPanel.add(aboutScrollPane, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // The disclaimer text pane becomes the scroll pane's view, so long text scrolls inside
            // the fixed-size area.
            aboutScrollPane.getViewport().add(licenseText, null);
        } // Done trying
        catch (final Throwable ex) {
            // Every failure, checked or not, leaves here as one ExtException, which the
            // constructor's catch reports.
            throw ExtException.wrap(ex,
                    "Exception occurred while initializing the AboutBox components in AboutBox.jbInit().");
        }
    } // End initComponents().

    /**
     * Make sure metrics are displaying current data
     */
    public void refreshMetrics()
    {
        // Refresh the metrics reporting
        final String statStr = PerformanceAuditor.getReport(true);
        // An empty report leaves the pane's current text unchanged; a non-empty one replaces it
        // and moves the caret to 0 so the view starts at the top.
        if (statStr.length() > 0) {
            metricsEditorPane.setText(statStr);
            metricsEditorPane.setCaretPosition(0);
        }
    } // End refreshMetrics()

    /**
     * Initialize column widths to fit the data widths of each column.
     *
     * @return the widest cell width found.
     */
    private int initColumnSizes(final JTable table, final AbstractTableModel tm) throws ExtException {
        // Returns the largest preferred cell width found in either column, 0 when the model has no
        // rows; each sized column gets its own widest cell plus one pixel, so an empty model gives
        // widths of 1. The column loop covers indices 0 and 1, matching the two names in each
        // column-name array the models report.
        int totalDataWidth = 0;
        try {
            Object obj = null;
            // The running width is reset at the start of each column.
            int currentColumnDataWidth = 0;

            // Init the column widths for data display.
            for (int i = 0; i < 2; i++) {
                currentColumnDataWidth = 0;
                // Loop through the rows of data to determine the width
                // requirements.
                for (int j = 0; j < tm.getRowCount(); j++) {
                    // Each column is measured from its own cells only. With widths 80 and 50,
                    // column 0 gets 81 and column 1 gets 51.
                    currentColumnDataWidth = Math.max(currentColumnDataWidth,
                            table.getDefaultRenderer(tm.getColumnClass(i))
                                    .getTableCellRendererComponent(table, tm.getValueAt(j, i), false, false, 0, i)
                                    .getPreferredSize().width);

                    // totalDataWidth tracks the widest cell across both columns: with column
                    // widths 80 and 50 it ends at 80.
                    if (currentColumnDataWidth > totalDataWidth) {
                        totalDataWidth = currentColumnDataWidth;
                    }
                }

                // For the solutions table, only the first column is sized
                // according to the data content.
                if (tm instanceof SolTableModel) {
                    // For the solutions model, column 0 is sized only on the first pass, from its
                    // own cells.
                    if (i == 0) {
                        table.getColumnModel().getColumn(0).setPreferredWidth(currentColumnDataWidth + 1);
                    }
                }
                else {
                    // Set the preferred data column size.
                    table.getColumnModel().getColumn(i).setPreferredWidth(currentColumnDataWidth + 1);
                }
            }

            // For the solutions table, force the default size of the second
            // column to something short.
            if (tm instanceof SolTableModel) {
                // Column 1 of the solutions table is held to a 40-pixel minimum and a 75-pixel
                // preferred width whatever its data; since solTable auto-resizes, the final widths
                // still stretch to fill the viewport.
                table.getColumnModel().getColumn(1).setMinWidth(40);
                table.getColumnModel().getColumn(1).setPreferredWidth(75);
            }

            return totalDataWidth;
        }
        catch (final Throwable ex) {
            // Rethrow with an explanatory message.
            throw ExtException
                    .wrap(ex,
                            "Exception occurred while initializing the AboutBox column sizes in AboutBox.initColumnSizes().");
        }
    } // End initColumnSizes.

    /**
     * Driver database information model.
     */
    class DriverDbTableModel extends AbstractTableModel
    {

        /**
         * Nine fixed rows of property name and value, filled once when the model is created from
         * the connection parameters, database metadata and server info, with names from the outer
         * resource bundle; getValueAt indexes the array directly, so row and column must be in
         * range.
         */
        public static final long serialVersionUID = 770094617125314806L;

        /**
         * The driver version row joins the major and minor numbers with a dot, so 4 and 2 give
         * "4.2".
         */
        public String rows[][] = {
                {resourceBundle.getString("Domain_Path"), Client.getDBReqHeader().getConnParam().getDomainPath()},
                {resourceBundle.getString("Connection_Type"), resourceBundle.getString("Driver_Connection")},
                {resourceBundle.getString("JDBC_Driver"), Client.getDBReqHeader().getConnParam().getJdbcDriver()},
                {resourceBundle.getString("JDBC_Driver_version"), Util.getServerInfo().driverMajorVersion + "." + Util.getServerInfo().driverMinorVersion},
                {resourceBundle.getString("JDBC_URL"), Client.getDBReqHeader().getConnParam().getJdbcUrl()},
                {resourceBundle.getString("Catalog"), Client.getDBReqHeader().getMetaData().getCatalog()},
                {resourceBundle.getString("Schema"), Client.getDBReqHeader().getMetaData().getSchema()},
                {resourceBundle.getString("Schema_Version"), Util.getServerInfo().schemaVersion.getName()},
                {resourceBundle.getString("Min_Required_Server"), Util.getServerInfo().minRequiredServer.getName()}};

        @Override
        public int getRowCount() {
            return rows.length;
        }

        @Override
        public int getColumnCount() {
            // Shares the outer two-entry name array, so both database models and the environment
            // model report two columns.
            return propertyColumnNames.length;
        }

        @Override
        public String getColumnName(final int column) {
            return propertyColumnNames[column];
        }

        @Override
        public Object getValueAt(final int row, final int column) {
            return rows[row][column];
        }
    }


    /**
     * DataSourceDbTableModel database information model.
     */
    class DataSourceDbTableModel extends AbstractTableModel
    {

        /**
         * Same layout as the driver model plus a data-source name row at index 2, ten rows in all,
         * and its connection-type row uses the data-source label.
         */
        public static final long serialVersionUID = 770094617125314806L;

        public String rows[][] = {
                {resourceBundle.getString("Domain_Path"), Client.getDBReqHeader().getConnParam().getDomainPath()},
                {resourceBundle.getString("Connection_Type"), resourceBundle.getString("DataSource_Connection")},
                {resourceBundle.getString("DataSource_Name"), Client.getDBReqHeader().getConnParam().getDataSource()},
                {resourceBundle.getString("JDBC_Driver"), Client.getDBReqHeader().getConnParam().getJdbcDriver()},
                {resourceBundle.getString("JDBC_Driver_version"), Util.getServerInfo().driverMajorVersion + "." + Util.getServerInfo().driverMinorVersion},
                {resourceBundle.getString("JDBC_URL"), Client.getDBReqHeader().getConnParam().getJdbcUrl()},
                {resourceBundle.getString("Catalog"), Client.getDBReqHeader().getMetaData().getCatalog()},
                {resourceBundle.getString("Schema"), Client.getDBReqHeader().getMetaData().getSchema()},
                {resourceBundle.getString("Schema_Version"), Util.getServerInfo().schemaVersion.getName()},
                {resourceBundle.getString("Min_Required_Server"), Util.getServerInfo().minRequiredServer.getName()}};

        @Override
        public int getRowCount() {
            return rows.length;
        }

        @Override
        public int getColumnCount() {
            return propertyColumnNames.length;
        }

        @Override
        public String getColumnName(final int column) {
            return propertyColumnNames[column];
        }

        @Override
        public Object getValueAt(final int row, final int column) {
            return rows[row][column];
        }
    } // End DataSourceDbTableModel.

    /**
     * Solutions installed table model.
     */
    class SolTableModel extends AbstractTableModel
    {

        /**
         * Row 0 is a bold heading with an empty value; each further row is one loaded solution
         * bundle's name and label, in the order the bundle collection iterates.
         */
        public static final long serialVersionUID = 7693395728543582139L;

        /**
         * Name and version of an installed collection.
         */
        class Entry
        {
            public String name, value;

            public Entry(final String name, final String value) {
                this.name = name;
                this.value = value;
            }
        } // End inner class Entry

        /**
         * Raw list of Entry objects; getValueAt casts each element back, so only Entry instances
         * may be added.
         */
        public ArrayList entries = new ArrayList();

        /**
         * Construct the table model: a heading row followed by the installed
         * collections.
         */
        public SolTableModel() {
            // The html and b tags make the label-based cell renderer draw the heading in bold;
            // dumpAboutInfo lists bundles itself and does not use this model.
            entries.add(new Entry("<html><b>" + resourceBundle.getString("Collections_Installed_") + "</b></html>", ""));

            final Iterator solutionsIt = sandbox.getSolutionBundles().iterator();
            while (solutionsIt.hasNext()) {
                final com.selsaza.psnext.setup.SolutionBundle bundle = (com.selsaza.psnext.setup.SolutionBundle)solutionsIt
                        .next();
                // Column 1 holds the bundle's label.
                entries.add(new Entry(bundle.getName(), bundle.getLabel()));
            }

        } // End public SolTableModel().

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            return solutionColumnNames.length;
        }

        @Override
        public String getColumnName(final int column) {
            return solutionColumnNames[column];
        }

        @Override
        public Object getValueAt(final int row, final int col) {
            // Column 0 returns the name; any other column index returns the value.
            if (col == 0) {
                return ((Entry)entries.get(row)).name;
            }
            else {
                return ((Entry)entries.get(row)).value;
            }
        } // End public Object SolTableModel.getValueAt(int row, int col)

    }; // End class SolTableModel.

    /**
     * Environment Variable table model.
     */
    class EnvTableModel extends AbstractTableModel
    {

        /**
         * Rows are a client heading sorted together with the JVM system properties, an empty
         * separator row, a server heading, then the server properties sorted on their own; the
         * model is built with the dialog and again by dumpAboutInfo.
         */
        public static final long serialVersionUID = 7693395728543582139L;

        /**
         * Pairs to be used for sorting by name.
         */
        class NameValuePairs implements Comparable
        {
            public String name, value;

            public NameValuePairs(final String name, final String value) {
                this.name = name;
                this.value = value;
            }

            @Override
            public int compareTo(final Object p) {
                // Orders by name only with String.compareTo, which compares UTF-16 code units, so
                // uppercase sorts before lowercase and "Zeta" precedes "alpha".
                return name.compareTo(((NameValuePairs)p).name);
            }
        } // End inner NameValuePairs class.

        /**
         * Keys are read through propertyNames, which also yields keys held only in the default
         * property list, and getProperty looks those defaults up too.
         */
        public Properties properties = System.getProperties();

        public ArrayList pairs = new ArrayList();

        public EnvTableModel() {
            try {
                // The heading is sorted along with the client properties: '<' sorts after digits
                // but before letters, so the heading stays on top only while no key starts with a
                // digit or a character below '<', such as a space or '-'.
                pairs.add(new NameValuePairs("<html><b>" + resourceBundle.getString("Client_Environment_") + "</b></html>", ""));
                final Enumeration n = properties.propertyNames();
                while (n.hasMoreElements()) {
                    final String key = (String)n.nextElement();
                    pairs.add(new NameValuePairs(key, properties.getProperty(key)));
                }
                // Sort by name; refer to inner NameValuePairs class.
                Collections.sort(pairs);

                // Add an empty line between the client and server data sets.
                pairs.add(new NameValuePairs("", ""));
                // Added after the client sort so the separator and server heading stay between the
                // two sections; the separator row has an empty name and value.
                pairs.add(new NameValuePairs("<html><b>" + resourceBundle.getString("Server_Environment_") + "</b></html>", ""));

                final Enumeration s = com.selsaza.psnext.client.Client.getServerProperties().propertyNames();
                // Server properties are gathered and sorted in this separate list, so they never
                // mix with the client rows.
                final ArrayList temp = new ArrayList();
                while (s.hasMoreElements()) {
                    final String key = (String)s.nextElement();
                    temp.add(new NameValuePairs(key, com.selsaza.psnext.client.Client.getServerProperties().getProperty(key)));
                }
                // Sort by name; refer to inner NameValuePairs class.
                Collections.sort(temp);

                pairs.addAll(temp);

            }
            catch (final Throwable ex) {
                // A failure is reported with a message and swallowed, so the model keeps whatever
                // rows were added before it.
                ErrorProcessing
                        .processWithMessage(
                                ex,
                                "Exception occurred while constructing the environment table model in EnvTableModel().");
            }
        } // End EnvTableModel().

        @Override
        public int getRowCount() {
            return pairs.size();
        }

        @Override
        public int getColumnCount() {
            return propertyColumnNames.length;
        }

        @Override
        public String getColumnName(final int column) {
            return propertyColumnNames[column];
        }

        @Override
        public Object getValueAt(final int row, final int col) {
            if (col == 0) {
                return ((NameValuePairs)pairs.get(row)).name;
            }
            else {
                return ((NameValuePairs)pairs.get(row)).value;
            }
        } // End public Object EnvTableModel.getValueAt(int row, int col)

    } // End EnvTableModel.

    /**
     * Closes the dialog and releases its native screen resources; the event is not used.
     */
    public void onOk(final ActionEvent e) {
        dispose();
    } // End onOk.

    /**
     * Action: Writes out the data on the About box.
     */
    public void onSaveToFile(final ActionEvent e) {
        // Any throwable from the chooser or from dumpAboutInfo is reported with a message here and
        // not passed on.
        try {
            final ExtJFileChooser fc = ExtJFileChooser.createConfirming("ERROR");
            final int returnVal = fc.showSaveDialog(this);
            // Cancel or a chooser error writes nothing; only an approved selection reaches
            // dumpAboutInfo, which overwrites the chosen file.
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                dumpAboutInfo(fc.getSelectedFile());
            }
        }
        catch (final Throwable ex) {
            ErrorProcessing
                    .processWithMessage(
                            ex,
                            "Exception occurred while preforming the AboutBox save action in AboutBox.saveButton_actionPerformed().");
        }

    } // End onSaveToFile.

    /**
     * Displays the help page of the dialog.
     */
    public void onHelp(final ActionEvent e) {
        // Opens one fixed help topic for the whole dialog, whichever tab is selected.
        openHelp("dlgAboutSelsaza");
    } // End onHelp.

    /**
     * Updates the help page according to the selected tab.
     */
    public void updateHelpPage() {
        // Compares the selected component by identity with each tab panel; if none matches, the
        // help page set last stays in effect. Called from the constructor for the initial tab and
        // from the tab change listener.
        if (tabbedPane.getSelectedComponent() == aboutPanel) {
            setHelpPage("dlgAboutPSNext_tabAbout");
        }
        else if (tabbedPane.getSelectedComponent() == licensePanel) {
            setHelpPage("dlgAboutPSNext_tabLicense");
        }
        else if (tabbedPane.getSelectedComponent() == databasePanel) {
            setHelpPage("dlgAboutPSNext_tabDatabase");
        }
        else if (tabbedPane.getSelectedComponent() == environmentPanel) {
            setHelpPage("dlgAboutPSNext_tabEnvironment");
        }
        else if (tabbedPane.getSelectedComponent() == metricsPanel) {
            setHelpPage("dlgAboutPSNext_tabMetrics");
        }
    } // End updateHelpPage.

    /**
     * Dumps the content of the about box to the specified file as
     * diagnostic information.
     *
     * @param file which indicates the file being dumped.
     */
    public void dumpAboutInfo(final File file) throws ExtException
    {
        // Writes the sections About, License, Collections Installed, Database, Environment, Type
        // Info and Metrics as plain text lines.
        try {

            // Declared outside the inner try so the finally block can close it; stays null if
            // opening the file fails, and that FileNotFoundException is handled as an IOException.
            OutputStreamWriter out = null;
            try {
                final Date date = new Date(System.currentTimeMillis());
                // SimpleDateFormat with no pattern uses the default locale's short date and time
                // style.
                final DateFormat df = new SimpleDateFormat();
                // The file is created or truncated, and text is encoded as UTF-8 through the
                // "UTF8" charset alias.
                out = new OutputStreamWriter(new FileOutputStream(file), "UTF8");

                // Every line ends with CRLF whatever the platform.
                out.write("About information dumped " + df.format(date) + "\r\n");
                out.write("\r\n");

                out.write("About\r\n" + "-----\r\n");

                // Much like the about box, in English
                out.write("User Name - " + com.selsaza.psnext.client.Client.getUser().getUserName() + "\r\n");

                // LoginID, built-in authentication, available languages and locale lines appear
                // only in the file, not in the dialog.
                out.write("LoginID - " + com.selsaza.psnext.client.Client.getUser().getLoginID() + "\r\n");

                // Only the version name is written here, while the dialog label also shows build
                // and suffix.
                out.write("Client version - " + PSNextVersions.currentVersion.getName() + "\r\n");

                out.write("Server version - " + com.selsaza.psnext.client.Client.getServerVersion().getName() + "\r\n");

                out.write("Server URL - " + Client.getSessionData().getServletURL() + "\r\n");
                out.write("Server Instance - " + Util.getServerInfo().instanceName + "\r\n");
                out.write("Session ID - " + Client.getSessionData().getSessionID() + "\r\n");
                out.write("Config path - " + Util.getServerInfo().configPath + "\r\n");
                // Copied from the label text, so the figures are those computed when the dialog
                // was built, not at save time.
                out.write("Memory Usage - " + memoryUsageValue.getText() + "\r\n");
                out.write("Built-in authentication - " + Util.getServerInfo().builtInAuthentication + "\r\n");
                out.write("Available Langs - " + Util.getServerInfo().getLocales() + "\r\n");
                out.write("Force Country By Language - " + Util.getServerInfo().forceCountryByLanguage + "\r\n");
                // The override locale comes from the resource bundle helper, while the next line
                // reports the JVM's default locale language and country.
                out.write("Language override - " + ExtResourceBundle.getCurrentLocale() + "\r\n");

                out.write("Locale Language/Country - " + Locale.getDefault().getLanguage() + "/"
                        + Locale.getDefault().getCountry() + "\r\n");

                out.write("\r\n");
                out.write("License\r\n" + "-------\r\n");

                out.write("Customer Name - " + Client.getLicense().getCustomerName() + "\r\n");

                out.write("Customer Number - " + Client.getLicense().getCustomerNum() + "\r\n");

                out.write("Serial - " + com.selsaza.psnext.client.Client.getLicense().getSerial() + "\r\n");

                out.write("Issued - " + Client.getLicense().getIssued() + "\r\n");

                out.write("\r\n");
                out.write("Collections Installed:\r\n");
                out.write("Name\tVersion\r\n");
                // Bundles are listed straight from the sandbox, tab-separated under a Name and
                // Version header, without the heading row the solutions table adds.
                final Iterator solutionsIt = sandbox.getSolutionBundles().iterator();
                while (solutionsIt.hasNext()) {
                    final SolutionBundle bundle = (SolutionBundle)solutionsIt.next();
                    out.write(bundle.getName() + "\t" + bundle.getLabel() + "\r\n");
                }

                out.write("\r\n");
                out.write("Database\r\n" + "--------\r\n");
                // Uses whichever database model the constructor chose, so the rows differ for
                // data-source and driver connections; catalog separator and position are queried
                // live.
                for (int i = 0; i < dbTableModel.getRowCount(); i++) {
                    out.write(dbTableModel.getValueAt(i, 0) + " - " + dbTableModel.getValueAt(i, 1) + "\r\n");
                }
                out.write("Catalog Separator - " + Client.getDBReqHeader().getMetaData().getCatalogSeparator() + "\r\n");
                out.write("Is Catalog at Start - " + Client.getDBReqHeader().getMetaData().isCatalogAtStart() + "\r\n");
                out.write("\r\n");

                out.write("Environment\r\n" + "-----------\r\n");

                // A new environment model re-reads the system and server properties at save time
                // rather than reusing the one the table shows.
                final EnvTableModel model = new EnvTableModel();
                for (int i = 0; i < model.getRowCount(); i++) {
                    final String propertyName = (String)model.getValueAt(i, 0);

                    // Heading rows are wrapped in "<html><b>" ... "</b></html>";
                    // write only their text.
                    if (propertyName.endsWith("</html>")) {
                        // "<html><b>" is 9 characters and "</b></html>" is 11, so
                        // "<html><b>Server</b></html>" (length 26) becomes substring(9, 15), which
                        // is "Server".
                        final String heading = propertyName.substring(9, propertyName.length() - 11);
                        out.write(heading + "\r\n");
                    }
                    else {
                        // The separator row has an empty name and value, so it comes out as a line
                        // holding just " - ".
                        out.write(propertyName + " - " + model.getValueAt(i, 1) + "\r\n");
                    }
                }

                out.write("\r\n");
                out.write("Type Info (Requested type - ReturnType TypeName (Precision)\r\n" + "---------\r\n");
                // Each entry must have an Integer key and a DbTypeInfo value for the casts below;
                // a failing cast leaves through the outer catch as an ExtException.
                final Map map = com.selsaza.psnext.client.Client.getTypeInfoMap();
                final Iterator it = map.keySet().iterator();

                // Iterate through the map based on JDBC datatype codes.
                while (it.hasNext()) {
                    final Integer nextObject = (Integer)it.next();
                    final DBMetaData.DbTypeInfo typeInfo = (DBMetaData.DbTypeInfo)map.get(nextObject);
                    // Each line reads "<key> - <dataType> <typeName> (<precision>)".
                    out.write(nextObject.toString() + " - " + typeInfo.dataType.toString() + " " + typeInfo.typeName + " (" +
                            Long.toString(typeInfo.precision) + ")" + "\r\n");

                }

                out.write("\r\n");
                out.write("Metrics\r\n" + "-----------\r\n");
                // getReport(false) is used here while the Metrics tab uses getReport(true); the
                // report is written as returned, with no line ending appended.
                out.write(PerformanceAuditor.getReport(false));

                // Close the file.
                out.flush();
                // If any write fails, the stream is closed in the finally block. The IOException
                // is shown in a dialog and not rethrown.
                out.close();
            }

            catch (final IOException ioe) {
                // Only the exception's message reaches the user; the finally block still closes
                // the stream.
                MessageDialog.showError(ioe.getMessage());
            }
            finally {
                if (out != null) {
                    try {
                        // Also runs after the explicit close on success; closing an already closed
                        // writer has no effect.
                        out.close();
                    }
                    catch (final IOException closeEx) {
                        // Nothing more can be done with the stream.
                    }
                }
            }
        } // Done trying
        catch (final Throwable ex) {
            // Non-IO failures, such as a runtime exception from a query or cast, are wrapped and
            // rethrown; onSaveToFile reports them.
            throw ExtException.wrap(ex,
                    "Exception occurred while dumping the AboutBox data in AboutBox.dumpAboutInfo().");
        }

    } // End dumpAboutInfo

} // End class AboutBox.

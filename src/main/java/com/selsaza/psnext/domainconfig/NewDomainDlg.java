package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.WildcardMatcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * NewDomainDlg is the dialog for creating new domains.
 */
public class NewDomainDlg extends ExtJDialog {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("domainconfig.NewDomainDlg");

    public JPanel mainPanel = new JPanel();
    public ExtJLabel hostLabel = new ExtJLabel();
    public ExtJLabel contextLabel = new ExtJLabel();
    public ExtJTextField hostField = new ExtJTextField();
    public ExtJTextField contextField = new ExtJTextField();
    public JPanel fieldsPanel = new JPanel();
    public ExtGridBagLayout fieldsLayout = new ExtGridBagLayout();
    public BorderLayout mainLayout = new BorderLayout();
    public Border emptyBorder;
    public JPanel buttonPanel = new JPanel();
    public GridLayout buttonLayout = new GridLayout();
    public FlowLayout buttonFlowLayout = new FlowLayout();
    public JPanel buttonInnerPanel = new JPanel();
    public ExtJButton okButton = new ExtJButton();
    public ExtJButton cancelButton = new ExtJButton();
    public Border bevelBorder;
    public DocumentListener documentListener;

    // URL components which are extracted from the ServletURL database field.
    public String url = null;      // complete URL from ServletURL database field
    public String protocol = null; // "http://" or "https://"
    public String domain = null;   // constructed domain name
    public String port = null;     // attached to domain if not 80/443
    // default context is "psnext" to handle the case where ServletURL has no
    // value.
    public String host = null;
    private String context = "psnext"; //NOSONAR

    // In the case where the domain does not have a copyFromDomain, e.g. is it's the first
    // domain, then this value is set to the text "<create empty>".
    public static final String createEmptyText = NewDomainDlg.resourceBundle.getString("_Create_empty_");
    private String copyFromDomain = NewDomainDlg.createEmptyText;

    // Domain aliasing variables.
    private String aliasHost = "";    // Optional alias host name.
    private String aliasPort = "";    // Optional alias port number.
    private String aliasContext = ""; // Optional alias context.

    /**
     * Reflects the dialog result from the user: 1 for OK, 0 for cancel.
     */
    public int dialogResult = 0; //NOSONAR

    public ExtJLabel protocolLabel = new ExtJLabel();
    public ExtJComboBox protocolCombo = new ExtJComboBox();
    public ExtJTextField urlField = new ExtJTextField();
    public ExtJTitledPanel urlPanel = new ExtJTitledPanel(NewDomainDlg.resourceBundle, "PSNext_URL");
    public ExtGridBagLayout urlPanelLayout = new ExtGridBagLayout();
    public DomainObject existingDomain; // Domain object being edited (could be null)
    public DomainObjectList domainList; // Domain list (could be empty)
    public ExtJLabel copyFromLabel = new ExtJLabel();
    public ExtJComboBox copyFromCombo = new ExtJComboBox();
    public ExtJLabel portLabel = new ExtJLabel();
    public ExtJTextField portField = new ExtJTextField();

    // GUI components related to domain aliasing.
    private ExtJLabel urlSampleLabel = new ExtJLabel(); // Label that contains the URL example.
    private ExtJLabel spareLabel = new ExtJLabel();
    private ExtJButton aliasButton = new ExtJButton();  // Edit button for domain alias.
    private ExtJLabel aliasSummaryLabel = new ExtJLabel();    // Text alias value.

    /**
     * Creates a new dialog for creating a domain.
     *
     * @param frame dialog owner, the frame.
     * @param domainList list of all existing domain objects.
     * @param existingDomain domain object being edited (may be null).
     * @param title dialog title.
     * @param modal true if the dialog is to be modal, false otherwise.
     */
    public NewDomainDlg(Frame frame, DomainObjectList domainList, DomainObject existingDomain, String title, boolean modal) {
        super(frame, title, modal);

        try {
            this.existingDomain = existingDomain;
            this.domainList = domainList;
            initComponents();
            pack();
        } catch (Exception e) { //NOSONAR
            ErrorProcessing.reportQuietlyWithContext(e, "Initialization error in NewDomainDlg");
        }
    }

    /**
     * Default constructor without owner, domain list or domain.
     */
    public NewDomainDlg() {
        this(null, null, null, "", true); //NOSONAR
    }

    /**
     * Returns the user's selection: 1 for OK, 0 for cancel.
     *
     * @return 1 or 0 based on user selection.
     */
    public int getFieldData() {
        return dialogResult;
    }

    /**
     * Returns the domain name, the combination of host, optional port, and context. The Server
     * Context must be unique and will act as the key field in the Domain table; therefore, the
     * Domain name will act as the primary key.
     *
     * @return domain name which is unique.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Returns the URL associated with the domain without the protocol part (i.e., missing the
     * "http://" or "https://" portion).
     *
     * @return host given by user in the form of "host:port/context".
     */
    public String getUrlWithoutProtocol() {
        if (url.indexOf("https://") > -1) {
            return url.substring("https://".length());
        } else {
            return url.substring("http://".length());
        }
    }

    /**
     * Returns the protocol associated with the domain either "http://" or "https://".
     * @return protocol as a string.
     */
    public String getProtocol() {
        return protocol;
    }
    /**
     * Gets the advanced option which may have copied database properties from the an existing
     * domain identified by the servlet URL.
     *
     * @return domain being copied from or _Create empty_ if nothing is being copied.
     */
    public String getCopyFromDomain() {
        return copyFromDomain;
    }

    /**
     * Returns the optional domain "Alias" host name.
     *
     * @return alias host name (maybe a wildcard).
     */
    public String getAliasHost() {
        return aliasHost;
    }

    /**
     * Returns the optional domain "Alias" port (socket) number.
     *
     * @return alias port number.
     */
    public String getAliasPort() {
        return aliasPort;
    }

    /**
     * Returns the optional domain "Alias" application context.
     *
     * @return alias context name (maybe a wildcard).
     */
    public String getAliasContext() {
        return aliasContext;
    }

    /**
     * Initializes all the components of the dialog window.
     *
     * @throws Exception from init or another function.
     */
    public void initComponents() throws Exception {
        // Assign unique names to controls.
        hostField.setName("tfHost");
        portField.setName("tfPort");
        contextField.setName("tfContext");
        copyFromCombo.setName("cbCopyFromDomain");
        protocolCombo.setName("cbProtocol");

        emptyBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
        bevelBorder = BorderFactory.createBevelBorder(
                BevelBorder.LOWERED, Color.white, Color.white, new Color(178, 178, 178), new Color(124, 124, 124));

        mainPanel.setLayout(mainLayout);
        mainPanel.setBorder(emptyBorder);
        fieldsPanel.setLayout(fieldsLayout);
        documentListener = new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                onDocumentChanged(e);
            }

            public void insertUpdate(DocumentEvent e) {
                onDocumentChanged(e);
            }

            public void removeUpdate(DocumentEvent e) {
                onDocumentChanged(e);
            }
        };

        protocolLabel.setBundleText(resourceBundle, "Protocol_");
        protocolLabel.setLabelFor(protocolCombo);
        ItemListener protocolListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                onItemChanged(e);
            }
        };
        protocolCombo.addItemListener(protocolListener);
        hostLabel.setLabelFor(hostField);
        hostLabel.setBundleText(resourceBundle, "Application_server_host_name_");
        portLabel.setBundleText(resourceBundle, "Port_80_assumed_if_blank_");
        portLabel.setLabelFor(portField);
        portField.setText("");
        contextLabel.setLabelFor(contextField);
        contextLabel.setBundleText(resourceBundle, "Application_server_context_");
        urlField.setEnabled(false);

        urlPanel.setLayout(urlPanelLayout);

        // Alias button opens the domain alias dialog.
        aliasButton.setBundleText(resourceBundle, "Domain_Alias_");
        aliasButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onAliasClicked(e);
            }
        });

        // Update the diplayed alias string obtained from the database (existing domain).
        if (existingDomain != null && existingDomain.getAliasHost() != null && existingDomain.getAliasHost().length() > 0) {
            // Set the summary host container field.
            String hostPart = existingDomain.getAliasHost();
            // Assumes getAliasPort is non-null whenever an alias host is set.
            if (existingDomain.getAliasPort().length() > 0) {
                hostPart += ":" + existingDomain.getAliasPort();
            }
            String summary = hostPart + "/" + existingDomain.getAliasContext();
            aliasSummaryLabel.setText(summary);
        } else {
            aliasSummaryLabel.setBundleText(resourceBundle, "_optional_");
        }

        urlPanel.add(urlField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 6, 6), 0, 0));

        copyFromLabel.setBundleText(resourceBundle, "Copy_database_driver_info");
        copyFromLabel.setLabelFor(copyFromCombo);

        urlSampleLabel.setBundleText(resourceBundle, "URL_sample_desc");

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        mainPanel.add(fieldsPanel, BorderLayout.CENTER);
        int row = 0;
        fieldsPanel.add(protocolLabel, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fieldsPanel.add(protocolCombo, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
        fieldsPanel.add(hostLabel, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        fieldsPanel.add(hostField, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
        fieldsPanel.add(portLabel, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        fieldsPanel.add(portField, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
        fieldsPanel.add(contextLabel, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        fieldsPanel.add(contextField, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
        fieldsPanel.add(urlSampleLabel, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        fieldsPanel.add(aliasButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(8, 0, 0, 0), 0, 0));
        fieldsPanel.add(aliasSummaryLabel, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));
        fieldsPanel.add(copyFromLabel, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        fieldsPanel.add(copyFromCombo, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
        fieldsPanel.add(urlPanel, new GridBagConstraints(0, row++, 3, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(12, 0, 6, 0), 0, 0));

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setLayout(buttonFlowLayout);
        buttonLayout.setHgap(5);
        okButton.setBundleText(resourceBundle, "OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOkClicked(e);
            }
        });
        buttonFlowLayout.setAlignment(FlowLayout.RIGHT);
        buttonFlowLayout.setHgap(0);
        buttonFlowLayout.setVgap(0);
        cancelButton.setBundleText(resourceBundle, "Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancelClicked(e);
            }
        });
        buttonInnerPanel.setLayout(buttonLayout);
        buttonPanel.add(buttonInnerPanel, null);
        buttonInnerPanel.add(okButton, null);
        buttonInnerPanel.add(cancelButton, null);

        getRootPane().setDefaultButton(okButton);

        // deterimine protocol, assuming http
        protocolCombo.removeAllItems();
        protocolCombo.addItem("http://");
        protocolCombo.addItem("https://");
        if (existingDomain != null) {
            protocolCombo.setSelectedItem(existingDomain.getProtocol());
        }

        // Initialize the combo box with all the domains in the domain list
        copyFromCombo.removeAllItems();
        if ((domainList != null) && (domainList.size() > 0)) {

            // Skip the domain being edited.
            String copyFrom = null;
            if (existingDomain != null) {
                copyFrom = (String) existingDomain.get("Domain");
            }

            for (int index = 0; index < domainList.size(); index++) {
                DomainObject object = (DomainObject) domainList.get(index);
                String objectDomain = (String) object.get("Domain");
                String objectServletUrl = (String) object.get("ServletURL");
                // The domain being edited is left out so it cannot copy from itself. When creating
                // a domain, copyFrom is null and every domain is listed.
                if (!objectDomain.equals(copyFrom)) {
                    copyFromCombo.addItem(objectServletUrl);
                }
            }
            // The "create empty" entry is added last and preselected, so nothing is copied unless
            // the user picks a domain.
            copyFromCombo.addItem(createEmptyText);
            copyFromCombo.setSelectedItem(createEmptyText);

        } else {
            // With no other domains there is nothing to copy from. The combo is left empty and its
            // selection is null.
            copyFromCombo.setEnabled(false);
        }

        // Retrieve the values from the existing domain.
        boolean urlError;
        if (existingDomain != null) {
            String servletUrl = (String) existingDomain.get("ServletURL");
            aliasHost = (String) existingDomain.get("AliasHost");  // Get the alias values.
            aliasPort = (String) existingDomain.get("AliasPort");
            aliasContext = (String) existingDomain.get("AliasContext");
            // Null alias values become "" so the getters and the summary text never meet null.
            aliasHost = aliasHost == null ? "" : aliasHost;
            aliasPort = aliasPort == null ? "" : aliasPort;
            aliasContext = aliasContext == null ? "" : aliasContext;

            // domain is still null at this point in construction, so host stays null when
            // ServletURL is missing.
            host = domain;  // Default if no ServletURL specified
            port = "";
            // Cleared from its "psnext" default so a ServletURL with no path leaves the context
            // field empty.
            context = "";
            URL parsedUrl = null;
            urlError = false;
            // A ":" after position 0 is taken to mean "host:port/...", and the value is parsed as
            // a full URL with the domain's protocol prefixed. Otherwise the value is split by hand
            // below.
            if ((servletUrl != null) && (servletUrl.length() > 0) && (servletUrl.indexOf(":") > 0)) {
                // Parse the servlet URL; report an error if it is malformed.
                try {
                    String fullUrl = existingDomain.getProtocol() + servletUrl;
                    parsedUrl = new URL(fullUrl);
                } catch (Throwable e) { //NOSONAR
                    MessageDialog.showMessage(resourceBundle.getString("Bad_URL_found_initialized"), 0);
                    urlError = true;
                }
                if (!urlError) {
                    host = parsedUrl.getHost();
                    // URL.getPort returns -1 when the URL names no port. In that case the port
                    // field stays blank instead of showing the protocol default.
                    Integer integer = new Integer(parsedUrl.getPort());
                    port = "";
                    // port will be -1 if not defined in the URL.
                    if (integer.intValue() != -1) {
                        port = integer.toString();
                    }
                    context = parsedUrl.getPath();
                }
            } else if ((servletUrl != null) && (servletUrl.length() >= 1)) {
                // Servlet URL without a port: split host and context at the first "/".
                int indexOf = servletUrl.indexOf("/");
                if (indexOf > 0) {
                    host = servletUrl.substring(0, indexOf);
                    context = servletUrl.substring(indexOf + 1);
                } else {
                    host = servletUrl;
                }
            } else {
                MessageDialog.showMessage(resourceBundle.getString("Missing_ServletURL_parameter_"), 0);
            }
            hostField.setText(host);
            portField.setText(port);
            // Remove the leading slash from the context.
            if (context.length() > 0 && context.charAt(0) == '/') {
                context = context.substring(1);
            }
            contextField.setText(context);
            // Rebuilt from the stored values rather than from the parsed parts, so the preview
            // matches the database exactly until the user edits a field.
            url = existingDomain.getProtocol() + servletUrl; // reset the "official" field.
            urlField.setText(url);
        }

        // Adding document listeners to controls that affect the URL
        hostField.getDocument().addDocumentListener(documentListener);
        portField.getDocument().addDocumentListener(documentListener);
        contextField.getDocument().addDocumentListener(documentListener);

        pack();
    }

    /**
     * Converts a name that contains slashes to a dotted name for use in a domain
     * name. Returns the value unchanged when no "/" is found; otherwise each pass
     * replaces one "/" in the result, so every "/" ends up replaced by ".".
     *
     * @param value input name to convert.
     * @return name with every "/" replaced by ".".
     */
    private String toDottedName(String value) {
        // Starts as the input so a value with no "/" comes back unchanged. Each pass below
        // replaces one "/" in the result, so "a/b/c" gives "a.b.c".
        String result = value; // For the case with no "/"
        for (int indexOf = value.indexOf("/"); indexOf > -1; indexOf = value.indexOf("/", indexOf + 1)) {
            // indexOf is always below length here, so this branch always runs. A trailing "/" as
            // in "ctx/" yields "ctx." because the second substring is empty.
            if (indexOf < value.length()) {
                result = result.substring(0, indexOf) + "." + result.substring(indexOf + 1);
            } else {
                result = result.substring(0, indexOf) + ".";
            }
        }
        return result;
    }

    /**
     * Changed event processing which is carried out any time the string associated
     * with the host (field), port (field) or context (field) is changed.
     *
     * @param event describing the document changed.
     */
    public void onDocumentChanged(DocumentEvent event) {
        validateInput();
    }

    /**
     * Processes a selected item changed when the protocol combo is updated.
     *
     * @param event describing the changed protocol combo box.
     */
    public void onItemChanged(ItemEvent event) {
        validateInput();
    }

    /**
     * Update the local copy of the URL and other info when edting the host, port,
     * context and protocol fields.
     *
     * @return true if verification was successful, false otherwise.
     */
    private boolean validateInput() {
        // Runs on every keystroke in host, port or context and on each protocol change, so an
        // invalid value shows its message box as soon as it is typed. It also sets the protocol,
        // host, port, context, domain and url fields that onOkClicked and the getters read.
        boolean connectUrl;      // true if non-standard port
        protocol = (String) protocolCombo.getSelectedItem();
        host = hostField.getText();
        port = portField.getText();
        context = contextField.getText();

        String dottedContext = toDottedName(context);

        // Set to true when the port specifies a value other than 80 or 443.
        connectUrl = false;
        int portNumber = 0;
        // A blank port skips parsing and leaves portNumber at 0, which the test below treats as
        // standard. Out-of-range and non-numeric input both stop validation before domain and url
        // are recomputed.
        if (port != null && port.length() > 0) {
            try {
                portNumber = Integer.parseInt(port);
                if (portNumber < 0 || portNumber > 65535) {
                    MessageDialog.showMessage(resourceBundle.getString("Port_must_be_a_valid_integer_"),
                            1);
                    portField.requestFocus();
                    return false;
                }
            } catch (NumberFormatException exception) {
                MessageDialog.showMessage(resourceBundle.getString("Port_must_be_a_valid_integer_"),
                        1);
                portField.requestFocus();
                return false;
            }
        }
        if ((port.length() > 0) && (portNumber != 80 && portNumber != 443)) {
            connectUrl = true; // non-standard
            domain = host + "." + port + "." + dottedContext;
            url = protocol + host + ":" + port + "/" + context;
        }
        if (!connectUrl) {
            // Process the domain name for "http" and "https"
            domain = host + "." + dottedContext;
            url = protocol + host + "/" + context;
        }
        // The URL preview is refreshed before the host and context checks run, so it can show a
        // URL that is then rejected.
        urlField.setText(url);

        // Validate that the host field is legal.
        if (host.indexOf(" ") > -1 ||
                host.indexOf("=") > -1 ||
                host.indexOf(":") > -1 ||
                host.indexOf("/") > -1) {
            MessageDialog.showMessage(resourceBundle.getString("Host_name_should_not_contain"),
                    1);
            hostField.requestFocus();
            return false;
        }
        // Validate that the context field is legal.
        if (context.indexOf(" ") > -1 ||
                context.indexOf("/") == 0 ||
                context.indexOf(":") > -1 ||
                context.indexOf("=") > -1) {
            MessageDialog.showMessage(resourceBundle.getString("Context_name_should_not_contain"),
                    1);
            contextField.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Validates target URL which was formed from the pieces in the dialog.
     * Main validation steps are:
     *   1) domain not already in use by somebody else.
     *   2) URL does not match a current domain alias Host/Port/Context.
     *   3) Connect to destination URL.
     *
     * @param event describing the user interaction which triggered this function.
     */
    public void onOkClicked(ActionEvent event) {

        // Make sure input in the dialog is validated, otherwise
        // host/port/context will be inaccurate.
        if (!validateInput()) {
            return;
        }

        // Make sure that host and context are not blank strings.
        if (host == null || host.equals("")) {
            MessageDialog.showMessage(resourceBundle.getString("Host_name_must_not_be_blank_"),
                    0);
            hostField.requestFocus();
            return;
        }
        if (context == null || context.equals("")) {
            MessageDialog.showMessage(resourceBundle.getString("Context_name_must_not_be_blank_"),
                    0);
            contextField.requestFocus();
            return;
        }

        // Check if domain is already being used.
        if (domainList.size() > 0) {
            DomainObject object = domainList.findByDomain(domain);
            // Compared by reference, so finding the domain being edited under its own name is not
            // a conflict.
            if ((object != null) && (object != existingDomain)) {
                MessageDialog.showMessage(resourceBundle.getString("Domain_name_already_exists_"),
                        0);
                hostField.requestFocus();
                return;
            }
            // Check if URL matches one of the aliases or not.
            for (Object anObject : domainList) {
                object = (DomainObject) anObject;
                // The edited domain's own alias is never matched against its own URL.
                if (object != existingDomain) {
                    // Check for alias match using wildcards/etc.
                    if (WildcardMatcher.matchWildcardIgnoreCase(host, object.getAliasHost()) &&
                            WildcardMatcher.matchWildcardIgnoreCase(port, object.getAliasPort()) &&
                            WildcardMatcher.matchWildcardIgnoreCase(context, object.getAliasContext())) {

                        String alias = object.getProtocol() + object.getAliasHost();
                        if (object.getAliasPort().length() > 0) {
                            alias += ":" + object.getAliasPort();
                        }
                        String aliasUrl = alias + "/" + object.getAliasContext();
                        Object[] args = {aliasUrl, object.getServletURL()};
                        MessageDialog.showMessage(MessageFormat.format(resourceBundle.getString("Domain_matches_alias"), args),
                                0);
                        return;
                    }
                }
            }
        }

        // Check URL connection.
        URL target; //NOSONAR
        try {
            target = new URL(url);
        } catch (MalformedURLException e) {
            MessageDialog.showMessage(resourceBundle.getString("URL_appears_to_be_in_error_nMake"),
                    0);
            return;
        }
        try {
            // openConnection only creates the connection object and does not contact the server.
            // Only an IOException raised while creating it is reported here.
            target.openConnection();
        } catch (IOException e) {
            MessageDialog.showMessage(resourceBundle.getString("URL_appears_to_be_in_error"),
                    0);
            return;
        }

        // Turn the selected servlet URL into the domain name it belongs to.
        // A null selection means nothing is copied.
        copyFromDomain = (String) copyFromCombo.getSelectedItem();
        if (copyFromDomain == null) {
            copyFromDomain = createEmptyText;
        } else if (copyFromDomain != createEmptyText) {
            // Take the exact domain name from the domain object
            // that owns the selected servlet URL.
            DomainObject copyFromObject = domainList.findByServletURL(copyFromDomain);
            copyFromDomain = (String) copyFromObject.get("Domain");
        }
        // Set only after every check has passed. Any early return above leaves the result at 0 and
        // the dialog open.
        dialogResult = 1;
        this.dispose();
    }

    /**
     * Cancels out of the new domain dialog.
     *
     * @param event triggered by the user to cancel out of the dialog.
     */
    public void onCancelClicked(ActionEvent event) {
        // Disposing before the result is reset is harmless, because the caller reads dialogResult
        // only after the modal dialog returns.
        this.dispose();
        dialogResult = 0;
    }

    /**
     * Invoke this dialog to edit the domain alias.
     *
     * @param event triggered by user to invoke dialog.
     */
    public void onAliasClicked(ActionEvent event) {
        DomainAliasDlg dlg =
                new DomainAliasDlg(this, domainList, existingDomain, aliasHost, aliasPort, aliasContext);
        dlg.show();

        // If the dialog comes back OK, take over the returned alias fields.
        if (dlg.getFieldData() == 1) {
            aliasHost = dlg.getHost();
            aliasPort = dlg.getPort();
            aliasContext = dlg.getContext();
            if (aliasHost != null && aliasHost.length() > 0) {
                // Set the summary host container field.
                String summary = aliasHost;
                // aliasPort is assumed non-null whenever the alias dialog returns a non-empty
                // host.
                if (aliasPort.length() > 0) {
                    summary += ":" + aliasPort;
                }
                String fullSummary = summary + "/" + aliasContext;
                aliasSummaryLabel.setText(fullSummary);
            } else {
                aliasSummaryLabel.setText(resourceBundle.getString("_optional_"));
            }
        }
    }
}

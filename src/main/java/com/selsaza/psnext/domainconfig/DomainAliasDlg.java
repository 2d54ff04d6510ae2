/*
 * Modal dialog for entering the host, port and context that form an alias for a domain. It shows a
 * preview URL that updates as the user types, and it accepts the alias only if it does not clash
 * with another domain's servlet URL or alias. The constructor stores the initial values and builds
 * the UI. Document listeners on the three fields call validateInput on every edit, which
 * lowercases the text into the host, port and context fields, rebuilds the preview and shows a
 * message for forbidden characters. onOk validates again, applies the blank and wildcard rules,
 * then checks each other entry of domainList before setting result to 1 and disposing; onCancel
 * leaves result at 0, and callers read the outcome through getFieldData and the three getters.
 */
package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WildcardMatcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DomainAliasDlg extends ExtJDialog {

    public static ResourceBundle messages = ExtResourceBundle.getBundle("domainconfig.DomainAliasDlg");

    public JPanel mainPanel = new JPanel();
    public ExtJLabel hostLabel = new ExtJLabel();
    public ExtJLabel contextLabel = new ExtJLabel();
    public JTextField hostField = new JTextField();
    public JTextField contextField = new JTextField();
    public JPanel detailsPanel = new JPanel();
    public ExtGridBagLayout detailsLayout = new ExtGridBagLayout();
    public BorderLayout mainLayout = new BorderLayout();
    public Border emptyBorder;
    public JPanel buttonPanel = new JPanel();
    public GridLayout buttonLayout = new GridLayout();
    public FlowLayout flowLayout = new FlowLayout();
    public JPanel okCancelPanel = new JPanel();
    public ExtJButton okButton = new ExtJButton();
    public ExtJButton cancelButton = new ExtJButton();
    public Border bevelBorder;
    public DocumentListener documentListener;
    /**
     * The domain being edited; onOk compares the entries of domainList to it by identity so that
     * it is never checked against itself.
     */
    public DomainObject domain;
    public String previewUrl = null;
    /**
     * Set by validateInput to host.context, or host.port.context for a custom port, with the last
     * slash of the context turned into a dot; e.g. host "srv", port "8080", context "ps/next"
     * gives "srv.8080.ps.next".
     */
    public String aliasHost = null;
    /**
     * These three hold the initial values until the first edit, then the lowercased field text;
     * they are what getHost, getPort and getContext return.
     */
    public String host = "";
    public String port = "";
    public String context = "";
    /**
     * 1 once OK accepts the entry (an all-blank entry included), 0 otherwise; returned by
     * getFieldData.
     */
    public int result = 0;
    public JTextField urlField = new JTextField();
    public ExtJTitledPanel urlPanel = new ExtJTitledPanel();
    public ExtGridBagLayout urlPanelLayout = new ExtGridBagLayout();
    public Border urlBorder;
    /**
     * Iterated by onOk for collisions, so it must be non-null whenever OK is pressed with a
     * non-blank alias.
     */
    public DomainObjectList domainList;
    public ExtJLabel portLabel = new ExtJLabel();
    public JTextField portField = new JTextField();
    private ExtJLabel hostHelpLabel = new ExtJLabel();
    private ExtJLabel accessLabel = new ExtJLabel();
    private ExtJTextArea instructionsArea = new ExtJTextArea();

    public DomainAliasDlg(
         Dialog dialog,
         DomainObjectList domainList,
         DomainObject domain,
         String initHost,
         String initPort,
         String initContext
        ) {
        super(dialog, true);
        try {
            this.domainList = domainList;
            this.domain = domain;
            host = initHost;
            port = initPort;
            context = initContext;

            initComponents();

            pack();
        } catch (Exception exception) {
            ErrorProcessing.reportException(exception, "Initialization error in DomainAliasDlg");
        }
    }

    public DomainAliasDlg() {
        // Starts with empty fields and with no domain list and no edited domain.
        this(null, null, null, "", "", "");
    }

    public int getFieldData() {
        return result;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getContext() {
        return context;
    }

    /**
     * Lays out the instructions, the host, port and context rows, the help text and the read-only
     * preview in one grid column, with OK and Cancel right-aligned below. It loads the initial
     * values first and attaches the document listeners only afterwards, so filling the fields
     * neither runs validateInput nor raises its messages.
     */
    public void initComponents() throws Exception {
        setTitleFromBundle(messages, "Domain_Alias"); // NOI18N
        emptyBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
        bevelBorder =
            BorderFactory.createBevelBorder(
                BevelBorder.LOWERED,
                Color.white,
                Color.white,
                new Color(178, 178, 178),
                new Color(124, 124, 124));
        urlBorder = Util.createTitledBorder(messages.getString("PSNext_URL")); // NOI18N
        mainPanel.setLayout(mainLayout);
        mainPanel.setBorder(emptyBorder);

        detailsPanel.setLayout(detailsLayout);

        documentListener =
            new DocumentListener() {
                public void changedUpdate(DocumentEvent evt) {
                    onTextChanged(evt);
                }

                public void insertUpdate(DocumentEvent evt) {
                    onTextChanged(evt);
                }

                public void removeUpdate(DocumentEvent evt) {
                    onTextChanged(evt);
                }
            };
        hostLabel.setLabelFor(hostField);
        hostLabel.setBundleText(messages, "Application_server_host_name_"); // NOI18N
        portLabel.setBundleText(messages, "Port_80_assumed_if_blank_"); // NOI18N
        portLabel.setLabelFor(portField);
        portField.setText(""); // NOI18N
        contextLabel.setLabelFor(contextField);
        contextLabel.setBundleText(messages, "Application_server_context_"); // NOI18N
        urlField.setEnabled(false);
        urlPanel.setLayout(urlPanelLayout);
        urlPanel.setTitleFromBundle(messages, "PSNext_URL");

        // The instructions area takes the label background so the read-only text looks like part
        // of the form rather than an input box.
        Color gray = hostHelpLabel.getBackground();
        Color lightColor = new Color(gray.getRed(),
                                     gray.getGreen(),
                                     gray.getBlue());
        instructionsArea.setBackground(lightColor);
        instructionsArea.setFont(new java.awt.Font("Dialog", Font.PLAIN, 12));
        instructionsArea.setBorder(null);
        instructionsArea.setEditable(false);
        instructionsArea.setBundleText(messages, "Instructions_");
        instructionsArea.setColumns(35);
        instructionsArea.setLineWrap(true);
        instructionsArea.setWrapStyleWord(true);

        urlPanel.add(
            urlField,
            new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                ((Insets) (new Insets(0, 6, 6, 6))), 0, 0));

        detailsPanel.add(instructionsArea, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));

        hostHelpLabel.setBundleText(messages, "The_host_name_port_number_"); // NOI18N
        hostHelpLabel.setLabelFor(contextField);
        accessLabel.setLabelFor(contextField);
        accessLabel.setBundleText(messages, "access_PSNext_as_follows_"); // NOI18N

        getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(detailsPanel, BorderLayout.CENTER);
        detailsPanel.add(hostLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                        , GridBagConstraints.NORTHWEST
                        , GridBagConstraints.HORIZONTAL
                        , new Insets(0, 0, 0, 0), 0, 0));
        detailsPanel.add(hostField, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                        , GridBagConstraints.NORTHWEST
                        , GridBagConstraints.HORIZONTAL
                        , new Insets(2, 0, 0, 0), 0, 0));
        detailsPanel.add(portLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST
                        , GridBagConstraints.HORIZONTAL
                        , new Insets(6, 0, 0, 0), 0, 0));
        detailsPanel.add(portField, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST
                        , GridBagConstraints.HORIZONTAL
                        , new Insets(2, 0, 0, 0), 0, 0));
        detailsPanel.add(contextLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
                        , GridBagConstraints.NORTHWEST
                        , GridBagConstraints.HORIZONTAL
                        , new Insets(6, 0, 0, 0), 0, 0));
        detailsPanel.add(contextField, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
                        , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL
                        , new Insets(2, 0, 0, 0), 0, 0));
        detailsPanel.add(hostHelpLabel, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
                        , new Insets(6, 0, 0, 0), 0, 0));
        detailsPanel.add(accessLabel, new GridBagConstraints(0, 8, 2, 1, 0.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
                        , new Insets(2, 0, 0, 0), 0, 0));

        detailsPanel.add(urlPanel, new GridBagConstraints(0, 9, 2, 1, 1.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.BOTH
                        , new Insets(12, 0, 6, 0), 0, 0));
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setLayout(flowLayout);
        buttonLayout.setHgap(5);
        okButton.setBundleText(messages, "OK"); // NOI18N
        okButton.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    onOk(evt);
                }
            });

        flowLayout.setAlignment(FlowLayout.RIGHT);
        flowLayout.setHgap(0);
        flowLayout.setVgap(0);
        cancelButton.setBundleText(messages, "Cancel"); // NOI18N
        cancelButton.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    onCancel(evt);
                }
            });
        okCancelPanel.setLayout(buttonLayout);

        buttonPanel.add(okCancelPanel, null);
        okCancelPanel.add(okButton, null);
        okCancelPanel.add(cancelButton, null);

        // Pressing Enter in any field runs onOk.
        getRootPane().setDefaultButton(okButton);

        hostField.setText(host);
        portField.setText(port);
        contextField.setText(context);

        if (host != null && host.length() > 0 && context != null && context.length() > 0) {
            previewUrl = "http://" + host;

            if (port != null && port.length() > 0) {
                previewUrl += (":" + port);
            } 

            previewUrl += ("/" + context);
            urlField.setText(previewUrl);
        }

        hostField.getDocument().addDocumentListener(documentListener);
        portField.getDocument().addDocumentListener(documentListener);
        contextField.getDocument().addDocumentListener(documentListener);

        pack();
    }

    /*
     * replaces the last slash in the given context with a dot
     */
    private String replaceSlashesWithDots(String context) {
        // Each pass rebuilds res from the unchanged context, so only the slash found last ends up
        // replaced: "a/b/c" yields "a/b.c", and a context without a slash comes back unchanged.
        String res = context;
        int index = context.indexOf("/");
        while (index > -1) {
            if (index < context.length()) {
                res = context.substring(0, index) + "." + context.substring(index + 1); // NOI18N
            } else {
                res = context.substring(0, index) + "."; // NOI18N
            }
            index = context.indexOf("/", index + 1); // NOI18N
        }
        return res;
    }

    /**
     * Runs on every insert, removal or attribute change in any of the three fields, so a bad
     * character raises its message as soon as it is typed.
     */
    public void onTextChanged(DocumentEvent evt) {
        validateInput();
        return;
    }

    /**
     * true if input data is OK, false if it is incorrect
     */
    private boolean validateInput() {
        // Lowercasing here means the getters and the collision checks in onOk always see lowercase
        // text.
        host = hostField.getText().toLowerCase();
        port = portField.getText().toLowerCase();
        context = contextField.getText().toLowerCase();
        previewUrl = "";

        String processedContext = replaceSlashesWithDots(context);

        boolean customSet = false;

        int iPort = 0;

        if (port != null && port.length() > 0) {
            // One '*' is dropped before parsing, so "8*" parses as 8; a port of just "*" leaves
            // nothing to parse and iPort stays 0.
            StringBuffer strNum = new StringBuffer(port);
            if (strNum.indexOf("*") > -1)
            strNum.deleteCharAt(strNum.indexOf("*"));
            if (strNum.length() > 0) {
                try {
                    iPort = Integer.parseInt(strNum.toString());
                } catch (NumberFormatException exc) {
                    MessageDialog.showMessage(messages.getString("Port_must_be_a_valid_integer_"), 1); // NOI18N
                    portField.requestFocus();
                    return false;
                }
            }
        }

        if (port.length() > 0 && iPort != 80 && iPort != 443) {
            customSet = true;
            aliasHost = host + "." + port + "." + processedContext; // NOI18N
            previewUrl = "http://" + host + ":" + port + "/" + context; // NOI18N
        }
        if (!customSet) {
            aliasHost = host + "." + processedContext; // NOI18N
            // With host and context both blank the preview stays empty.
            if (host.length() > 0 || context.length() > 0) {
                previewUrl = "http://" + host + "/" + context; // NOI18N
            }
        }

        // The preview is shown before the character checks, so it also reflects input that is
        // about to be rejected.
        urlField.setText(previewUrl);
        if (host.indexOf(" ") > -1 || host.indexOf("=") > -1 // NOI18N
                        || host.indexOf(":") > -1 || host.indexOf("/") > -1) {
            MessageDialog.showMessage(messages.getString("Host_name_should_not_contain"), 1); // NOI18N
            hostField.requestFocus();
            return false;
        }
        // A slash is allowed inside the context but not as its first character.
        if (context.indexOf(" ") > -1 || context.indexOf("/") == 0 // NOI18N
                        || context.indexOf(":") > -1 || context.indexOf("=") > -1) {
            MessageDialog.showMessage(messages.getString("Context_name_should_not_contain"), 1); // NOI18N
            contextField.requestFocus();
            return false;
        }

        return true;
    }

    public void onOk(ActionEvent evt) {
        try {
            // An entirely blank entry is accepted at once, without validation or collision checks,
            // and still sets result to 1.
            if ((host == null || host.equals("")) && (port == null || port.equals("")) && // NOI18N
                            (context == null || context.equals(""))) { // NOI18N
                result = 1;
                dispose();
                return;
            }

            if (!validateInput()) {
                return;
            }

            // validateInput has just refreshed host and context from the fields. Two or more '*'
            // make indexOf and lastIndexOf differ, so at most one wildcard per field passes.
            if (host == null || host.equals("")) { // NOI18N
                MessageDialog.showMessage(messages.getString("Host_name_must_not_be_blank_"), 0); // NOI18N
                hostField.requestFocus();
                return;
            } else

            if (host.indexOf('*') != host.lastIndexOf('*')) {
                MessageDialog.showMessage(messages.getString("Too_many_host_wildcards"), 0); // NOI18N
                hostField.requestFocus();
                return;
            }

            if (context == null || context.equals("")) { // NOI18N
                MessageDialog.showMessage(messages.getString("Context_name_must_not_be_blank_"), 0); // NOI18N
                contextField.requestFocus();
                return;
            } else

            if (context.indexOf('*') != context.lastIndexOf('*')) {
                MessageDialog.showMessage(messages.getString("Too_many_context_wildcards"), 0); // NOI18N
                contextField.requestFocus();
                return;
            }

            String suffix = messages.getString("_nAn_alias_must_not_match"); // NOI18N
            Iterator itr = domainList.iterator();

            while (itr.hasNext()) {
                DomainObject nextDomainObject = (DomainObject) itr.next();
                // Identity comparison skips the entry being edited so an alias is never reported
                // as clashing with its own domain.
                if (nextDomainObject == domain) {
                    continue;
                }

                URL url = new URL("http://" + nextDomainObject.getServletURL()); // NOI18N

                String strippedFile = url.getFile();
                if (url.getFile().charAt(0) == '/') {
                    strippedFile = url.getFile().substring(1);
                }

                // Rejected when host, port and path all wildcard-match the alias; a missing port
                // becomes the http default 80 and a blank alias port is compared as "80". E.g.
                // servlet URL "srv/app" against alias host "srv", blank port and context "app"
                // clashes.
                if (WildcardMatcher.matchWildcardIgnoreCase(url.getHost(), host) // NOI18N
                                && WildcardMatcher.matchWildcardIgnoreCase(String.valueOf(
                                                url.getPort() == -1 ? url.getDefaultPort() : url.getPort()),
                                                port.length() > 0 ? port : "80") && WildcardMatcher.matchWildcardIgnoreCase(strippedFile, // NOI18N
                                                context)) {
                    MessageDialog.showMessage(messages.getString("Alias_matches_domain") + url.toString() + // NOI18N
                                    suffix, 0);
                    return;
                }

                // Between two aliases the wildcard match is tried in both argument orders, so a
                // clash is found whichever side holds the wildcard; unlike the check above, a
                // blank port is compared as blank, not as 80.
                if ((WildcardMatcher.matchWildcardIgnoreCase(nextDomainObject.getAliasHost(), host) // NOI18N
                                && WildcardMatcher.matchWildcardIgnoreCase(nextDomainObject.getAliasPort(), port) && // NOI18N
                                WildcardMatcher.matchWildcardIgnoreCase(nextDomainObject.getAliasContext(), context)) || // NOI18N
                                (WildcardMatcher.matchWildcardIgnoreCase(host, nextDomainObject.getAliasHost()) && // NOI18N
                                WildcardMatcher.matchWildcardIgnoreCase(port, nextDomainObject.getAliasPort()) && // NOI18N
                                WildcardMatcher.matchWildcardIgnoreCase(context, nextDomainObject.getAliasContext()))) {
                    // The message rebuilds the other alias as a URL, leaving out the port when
                    // that alias has none.
                    String alias = url.getProtocol() + "://" + nextDomainObject.getAliasHost(); // NOI18N
                    if (nextDomainObject.getAliasPort().length() > 0) {
                        alias += (":" + nextDomainObject.getAliasPort()); // NOI18N
                    }
                    alias += ("/" + nextDomainObject.getAliasContext()); // NOI18N
                    Object[] args = new Object[] {
                                        alias
                    };

                    MessageDialog.showMessage(MessageFormat.format(messages.getString("Alias_matches_alias"), // NOI18N
                                    args) + url.toString() + suffix, 0);
                    return;
                }
            }
            // Reached only when no other entry clashes.
            result = 1;
            dispose();
        } catch (Throwable throwable) {
            ErrorProcessing.handleException(throwable, "Error when OKing Domain Alias dialog.");
        }
    }

    /**
     * result stays 0, so getFieldData reports the dialog as not accepted; host, port and context
     * keep whatever the last edit stored.
     */
    public void onCancel(ActionEvent evt) {
        dispose();
        result = 0;
    }
}

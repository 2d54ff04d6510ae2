/*
 * Builds a dialog for editing five Java runtime attributes held in a DomainObject: the plugin MIME
 * type, the object-tag class id and codebase, and the Web Start version and href. The constructor
 * stores the object and the read-only flag, then initComponents lays out nested titled panels,
 * wires the buttons, builds the defaults popup menu and calls loadAttributes, which fills each
 * field from the object or from fixed fallback text and remembers what it showed. OK writes all
 * five fields back into the object, records whether any text changed, sets the result to 1 and
 * disposes the dialog, while Cancel or closing the window sets it to 0. Callers read getFieldData
 * and isModified after the dialog has closed.
 */
package com.selsaza.psnext.domainconfig;

import com.borland.jbcl.layout.BoxLayout2;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class JREDialog extends ExtJDialog {

    /**
     * Shared by every instance; supplies the label, panel title, button, tooltip and menu texts,
     * and the title prefix set in loadAttributes.
     */
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("domainconfig.JREDialog");

    private JPanel mainPanel = new JPanel();
    private JPanel centerPanel = new JPanel();
    private JPanel buttonBarPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();

    private ExtJButton defaultsButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();

    private FlowLayout flowLayout = new FlowLayout();
    private GridLayout gridLayout = new GridLayout();
    private BorderLayout borderLayout = new BorderLayout();
    private Border mainBorder;
    private BoxLayout2 boxLayout = new BoxLayout2();
    private Border buttonBarBorder;

    public Border etchedBorder;
    public Border titledBorder;

    public ExtJLabel mimeTypeLabel = new ExtJLabel();
    public JTextField mimeTypeField = new JTextField();

    public ExtJLabel classIdLabel = new ExtJLabel();
    public JTextField classIdField = new JTextField();

    public ExtJLabel codeBaseLabel = new ExtJLabel();
    public JTextField codeBaseField = new JTextField();

    public ExtGridBagLayout centerLayout = new ExtGridBagLayout();
    public ExtGridBagLayout pluginLayout = new ExtGridBagLayout();
    public ExtGridBagLayout objectTagLayout = new ExtGridBagLayout();
    public ExtGridBagLayout webStartLayout = new ExtGridBagLayout();

    public DomainObject domainObject;

    public ExtJLabel wsVersionLabel = new ExtJLabel();
    public JTextField wsVersionField = new JTextField();

    public ExtJLabel wsHrefLabel = new ExtJLabel();
    public JTextField wsHrefField = new JTextField();

    public ExtJTitledPanel pluginPanel = new ExtJTitledPanel();
    public ExtJTitledPanel objectTagPanel = new ExtJTitledPanel();
    public ExtJTitledPanel webStartPanel = new ExtJTitledPanel();

    public Border etchedFrameBorder;

    public JPopupMenu defaultsMenu;

    /**
     * The five original values hold exactly what loadAttributes put into the fields, after
     * fallback substitution, and saveAttributes compares the edited text against them.
     */
    private String originalMimeType = null;
    private String originalClassId = null;
    private String originalCodeBase = null;
    private String originalWsVersion = null;
    private String originalWsHref = null;

    /**
     * When true, initComponents disables the fields and the OK and Defaults buttons, but Cancel
     * stays enabled so the dialog can still be closed.
     */
    private boolean readOnly = false;
    /**
     * Only saveAttributes writes this, and only ever to true, so it stays false after Cancel or a
     * window close.
     */
    private boolean modified = false;
    // 1 when the attributes were saved, 0 when the dialog was cancelled or closed
    private int result;

    /**
     * domainObject and readOnly must be set before initComponents runs, because loadAttributes
     * reads the object and the end of initComponents checks the flag. An exception during setup is
     * reported quietly and swallowed, so pack is skipped and the dialog may be only partly built.
     */
    public JREDialog(Frame parent, String title, DomainObject jreObject, boolean readOnlyEntity, boolean modal) {
        super(parent, title, modal);

        domainObject = jreObject;
        this.readOnly = readOnlyEntity;
        try {
            initComponents();

            pack();
        } catch (Exception ex) {
            ErrorProcessing.reportQuietlyWithContext(ex, "Initialization error in JREDialog");
        }
    }

    /**
     * Returns 1 after OK and 0 after Cancel or close; before any of these it is the int default,
     * 0.
     */
    public int getFieldData() {
        return result;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * The order matters: borders and layouts come first, then the component tree, then the button
     * and menu wiring, and loadAttributes runs only once every field exists. The read-only check
     * comes last so it overrides the enabled state of everything built above.
     */
    public void initComponents() throws Exception {
        etchedBorder = new EtchedBorder(EtchedBorder.RAISED, Color.white,new Color(148,145,140));
        titledBorder = new TitledBorder(BorderFactory.createEmptyBorder(),"");
        etchedFrameBorder =  BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140));

        getContentPane().setLayout(boxLayout);
        centerPanel.setBorder(titledBorder);
        mainBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
        mainPanel.setBorder(mainBorder);
        borderLayout.setVgap(8);
        mainPanel.setLayout(borderLayout);
        centerPanel.setLayout(centerLayout);
        pluginPanel.setLayout(pluginLayout);
        objectTagPanel.setLayout(objectTagLayout);
        webStartPanel.setLayout(webStartLayout);

        mimeTypeLabel.setBundleText(messages, "MIME_type");
        mimeTypeLabel.setLabelFor(mimeTypeField);
        mimeTypeField.setText("");

        classIdLabel.setBundleText(messages, "CLASSID");
        classIdLabel.setLabelFor(classIdField);
        classIdField.setText("");
        mimeTypeField.setColumns(40);

        codeBaseLabel.setBundleText(messages, "CODEBASE");
        codeBaseLabel.setLabelFor(codeBaseField);
        codeBaseField.setText("");

        wsVersionLabel.setBundleText(messages, "WS_version");
        wsVersionLabel.setLabelFor(wsVersionField);
        wsVersionField.setText("");

        wsHrefLabel.setBundleText(messages, "WS_href");
        wsHrefLabel.setLabelFor(wsHrefField);
        wsHrefField.setText("");

        pluginPanel.setTitleFromBundle(messages, "Browser_plugin_attributes");
        objectTagPanel.setTitleFromBundle(messages, "Object_tag_attributes");
        webStartPanel.setTitleFromBundle(messages, "Web_Start_attributes");

        // The content pane holds mainPanel, which puts the button bar at the bottom and
        // centerPanel in the middle. centerPanel stacks the plugin panel above the Web Start
        // panel, and the object-tag panel sits inside the plugin panel.
        this.getContentPane().add(mainPanel, null);
        mainPanel.add(buttonBarPanel, BorderLayout.SOUTH);
        buttonBarPanel.add(buttonPanel, null);
        buttonPanel.add(defaultsButton, null);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        // Makes Enter trigger saveAttributes through the OK button.
        this.getRootPane().setDefaultButton(okButton);
        // Both rows have a vertical weight of .5, so they share extra height equally; the plugin
        // panel fills its cell in both directions, while the Web Start panel stretches only
        // horizontally.
        centerPanel.add(pluginPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, .5,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(webStartPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, .5,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 0, 0, 0), 0, 0));
        pluginPanel.add(mimeTypeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        // Each field column has a horizontal weight of 1.0 and each label column 0.0, so extra
        // width goes to the text fields and the labels keep their preferred width.
        pluginPanel.add(mimeTypeField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 6), 0, 0));
        // A grid width of 2 lets the nested object-tag panel span both the label and field columns
        // under the MIME type row.
        pluginPanel.add(objectTagPanel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(6, 6, 6, 6), 0, 0));
        objectTagPanel.add(classIdLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        objectTagPanel.add(classIdField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 6), 0, 0));
        objectTagPanel.add(codeBaseLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 0), 0, 0));
        objectTagPanel.add(codeBaseField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));
        webStartPanel.add(wsVersionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 0), 0, 0));
        webStartPanel.add(wsVersionField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 0, 6), 0, 0));
        webStartPanel.add(wsHrefLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 0), 0, 0));
        webStartPanel.add(wsHrefField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));

        defaultsButton.setBundleText(messages, "Defaults");
        defaultsButton.setIcon(ImageUtil.loadIcon("droparrow.png"));
        defaultsButton.setIconTextGap(5);
        defaultsButton.setMaximumSize(new Dimension(100,24));
        defaultsButton.setVerticalTextPosition(SwingConstants.CENTER);
        defaultsButton.setHorizontalTextPosition(SwingConstants.LEADING);

        // A normal click opens the defaults menu below the button; the mouse listener added
        // further down also opens it on a platform popup trigger.
        defaultsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showDefaultsMenu(e);
            }
        });
        defaultsButton.setTipFromBundle(messages, "Defaults_tip");

        okButton.setBundleText(messages, "OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveAttributes(e);
            }
        });
        // Unlike the setBundleText calls, getString throws MissingResourceException when the key
        // is absent, and the constructor catches and reports that.
        okButton.setToolTipText(messages.getString("Save_attributes"));
        cancelButton.setBundleText(messages, "Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelEdit(e);
            }
        });
        // The no-argument GridLayout makes one row with a column per component, so the three
        // buttons are equal in size and 5 pixels apart.
        gridLayout.setHgap(5);
        buttonPanel.setLayout(gridLayout);
        // Right alignment with no gaps keeps the button group against the right edge of the bar.
        flowLayout.setAlignment(FlowLayout.RIGHT);
        flowLayout.setHgap(0);
        flowLayout.setVgap(0);
        buttonBarPanel.setLayout(flowLayout);
        buttonBarBorder = BorderFactory.createEmptyBorder();
        buttonBarPanel.setBorder(buttonBarBorder);

        defaultsMenu = new JPopupMenu();
        // The first menu item passes set 1 to applyDefaults and the second passes 2, which
        // applyDefaults handles in its else branch.
        ExtJMenuItem tempItem = new ExtJMenuItem(messages.getString("JRE_160_Defaults"));
        tempItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent aEvt) {
                applyDefaults(aEvt, 1);
            }
        });
        defaultsMenu.add(tempItem);
        tempItem = new ExtJMenuItem(messages.getString("JRE_170_Defaults"));
        tempItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent aEvt) {
                applyDefaults(aEvt, 2);
            }
        });
        defaultsMenu.add(tempItem);

        PopupListener popListener = new PopupListener();
        defaultsButton.addMouseListener(popListener);
        // Loading happens after the fields exist and before the read-only check, so read-only
        // dialogs still show the stored or fallback values.
        loadAttributes();

        if (readOnly) {
            setFieldsEnabled(false);
        }
    }

    /**
     * Each of the five keys is read as a String. A null or empty value is replaced by fixed
     * fallback text, and that fallback also becomes the original, so saving it unchanged leaves
     * modified false but writes the fallback into the object. A non-String value would throw
     * ClassCastException.
     */
    public void loadAttributes() {
        this.setTitle(messages.getString("JRE_Attributes") + (String)domainObject.get("ServletURL"));
        originalMimeType = (String)domainObject.get("JpiMimeType");
        if (originalMimeType == null || originalMimeType.length() < 1) {
            originalMimeType = "application/x-java-applet;version=1.8";
        }
        mimeTypeField.setText(originalMimeType);
        originalClassId = (String)domainObject.get("JpiObjClassid");
        if (originalClassId == null || originalClassId.length() < 1) {
            originalClassId = "clsid:CAFEEFAC-0018-0000-FFFF-ABCDEFFEDCBA";
        }
        classIdField.setText(originalClassId);
        originalCodeBase = (String)domainObject.get("JpiObjCodebase");
        if (originalCodeBase == null || originalCodeBase.length() < 1) {
            originalCodeBase = "http://java.sun.com/update/1.8.0/jinstall-8uXX-windows-i586.cab#Version=1,8,0,XX";
        }
        codeBaseField.setText(originalCodeBase);
        originalWsVersion = (String)domainObject.get("JwsVersion");
        if (originalWsVersion == null || originalWsVersion.length() < 1) {
            originalWsVersion = "1.8*";
        }
        wsVersionField.setText(originalWsVersion);
        originalWsHref = (String)domainObject.get("JwsHref");
        if (originalWsHref == null || originalWsHref.length() < 1) {
            originalWsHref = "http://java.sun.com/products/autodl/j2se";
        }
        wsHrefField.setText(originalWsHref);
    }

    /**
     * Cancel is not touched here, so it remains usable in read-only mode.
     */
    public void setFieldsEnabled(boolean enable) {
        mimeTypeField.setEnabled(enable);
        classIdField.setEnabled(enable);
        codeBaseField.setEnabled(enable);
        wsVersionField.setEnabled(enable);
        wsHrefField.setEnabled(enable);

        okButton.setEnabled(enable);
        defaultsButton.setEnabled(enable);
    }

    /**
     * Only the field text changes here; nothing reaches domainObject until OK. Set 1 writes one
     * fixed group of values, and any other number writes the same values loadAttributes uses as
     * fallbacks.
     */
    public void applyDefaults(ActionEvent aEvt, int defaultSet) {
        if (defaultSet == 1) {
            mimeTypeField.setText("application/x-java-applet;version=1.7");
            classIdField.setText("clsid:CAFEEFAC-0017-0000-FFFF-ABCDEFFEDCBA");
            codeBaseField.setText("http://java.sun.com/update/1.7.0/jinstall-7uXX-windows-i586.cab#Version=1,7,0,XX");
            wsVersionField.setText("1.7*");
            wsHrefField.setText("http://java.sun.com/products/autodl/j2se");
        } else {
            mimeTypeField.setText("application/x-java-applet;version=1.8");
            classIdField.setText("clsid:CAFEEFAC-0018-0000-FFFF-ABCDEFFEDCBA");
            codeBaseField.setText("http://java.sun.com/update/1.8.0/jinstall-8uXX-windows-i586.cab#Version=1,8,0,XX");
            wsVersionField.setText("1.8*");
            wsHrefField.setText("http://java.sun.com/products/autodl/j2se");
        }
    }

    /**
     * Invokes the menu on the button, adding the button's height to its y position as the vertical
     * offset.
     */
    public void showDefaultsMenu(ActionEvent e) {
        defaultsMenu.show(defaultsButton, defaultsButton.getX(), defaultsButton.getY()+defaultsButton.getHeight());
    }

    /**
     * The comparison ignores case, so changing only capitalization leaves modified unchanged even
     * though the new text is still written. For example, with an original version of "1.8*",
     * typing "1.8*" keeps it false, but typing "1.7*" sets it true. Once true, it stays true.
     */
    public void saveAttributes(ActionEvent e) {
        String mimeType = mimeTypeField.getText();
        String classId = classIdField.getText();
        String codeBase = codeBaseField.getText();
        String wsVersion = wsVersionField.getText();
        String wsHref = wsHrefField.getText();

        if (!mimeType.equalsIgnoreCase(originalMimeType)) {
            modified = true;
        }
        if (!classId.equalsIgnoreCase(originalClassId)) {
            modified = true;
        }
        if (!codeBase.equalsIgnoreCase(originalCodeBase)) {
            modified = true;
        }
        if (!wsVersion.equalsIgnoreCase(originalWsVersion)) {
            modified = true;
        }
        if (!wsHref.equalsIgnoreCase(originalWsHref)) {
            modified = true;
        }

        // All five values are written whether or not anything changed, replacing whatever the
        // object held.
        domainObject.put("JpiMimeType", mimeType);
        domainObject.put("JpiObjClassid", classId);
        domainObject.put("JpiObjCodebase", codeBase);
        domainObject.put("JwsVersion", wsVersion);
        domainObject.put("JwsHref", wsHref);
        // The result is set before dispose so it is ready when a modal show call returns.
        result = 1;
        dispose();
    }

    /**
     * The superclass handles the event first so normal window listeners still run. A close from
     * the window frame then counts as a cancel, result 0, whatever the default close operation is.
     */
    public void processWindowEvent(WindowEvent evt) {
        super.processWindowEvent(evt);
        if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
            result = 0;
            dispose();
        }
    }

    /**
     * Edits are discarded simply by not writing to domainObject; modified keeps whatever value it
     * already had.
     */
    public void cancelEdit(ActionEvent e) {
        result = 0;
        dispose();
    }

    /**
     * Checks both press and release because Swing platforms differ about which of the two reports
     * isPopupTrigger. The menu then opens at the pointer position on the component that received
     * the event.
     */
    class PopupListener extends MouseAdapter {
        public PopupListener() {
        }

        public void mousePressed(MouseEvent e) {
            showPopupMenu(e);
        }

        public void mouseReleased(MouseEvent e) {
            showPopupMenu(e);
        }

        private void showPopupMenu(MouseEvent e) {
            if (e.isPopupTrigger()) {
                defaultsMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}

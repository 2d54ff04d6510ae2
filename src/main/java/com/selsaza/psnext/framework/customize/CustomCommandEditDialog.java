/*
 * Shows a dialog that edits one CustomCommandEventInfo. The event gets a name, an optional jar URL
 * and a listener class, plus one of two setups: a base command that the custom code replaces or
 * runs before or after, or a new menu command with an icon, tooltip, label, menu and suppressed
 * components. The constructor copies the event's values into the widgets, lays them out and wires
 * listeners. actionPerformed handles the radios, the base command combo, the ellipsis button and
 * OK, Cancel and Help. On OK, validateFields checks the name, URL, listener and icon, and the
 * field panel's list is checked against the base command's data provider; only then are widget
 * values written back and accepted set true. The ellipsis button writes the suppressed set into
 * the event at once, even if the dialog is later cancelled.
 */
package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.SuppressedValuesDialog;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class CustomCommandEditDialog extends ExtJDialog implements ActionListener {
    private static final long serialVersionUID = 1;
    /**
     * Shared resource bundle for every label, message and title in the dialog; the static block
     * reads the run-action and menu texts from it once, when the class loads.
     */
    public static ResourceBundle bundle;
    /**
     * Localized run-action texts held by runActionCombo; the constructor and the OK handler map
     * them to the event's flags: replace to the first, run before to the second, run after to the
     * third.
     */
    public static final String replaceText;
    public static final String runBeforeText;
    public static final String runAfterText;
    public static final String fileMenuText;
    public static final String viewMenuText;
    public static final String toolsMenuText;
    public static final String helpMenuText;
    /**
     * Menu choices in the order File, View, Tools, Help; the event's menu index is a position in
     * this array, so reordering it changes which menu stored events point to.
     */
    public static final String[] menuNames;
    private Sandbox sandbox;
    /**
     * Set true only after OK passes every check and the event has been updated; stays false on
     * cancel or close.
     */
    public boolean accepted;
    private CustomCommandEventInfo eventInfo;
    private CustomCommandFieldEditPanel fieldEditPanel;
    private JPanel mainPanel;
    private ExtJLabel nameLabel;
    private PopupMenuTextField nameField;
    private ExtJLabel urlLabel;
    private PopupMenuTextField urlField;
    private ExtJLabel urlWarningLabel;
    private ExtJLabel listenerClassLabel;
    private PopupMenuTextField listenerClassField;
    private ExtJRadioButton customCommandRadio;
    private ExtJRadioButton newCommandRadio;
    private ButtonGroup buttonGroup;
    private ExtJTitledPanel optionsPanel;
    private ExtJComboBox baseCommandCombo;
    private ExtJLabel baseCommandLabel;
    private ExtJComboBox runActionCombo;
    private ExtJLabel actionLabel;
    /**
     * Backing list for runActionCombo, rebuilt by refreshRunActions whenever the base command
     * changes.
     */
    private ArrayList actionItems;
    private ExtJTitledPanel newCommandPanel;
    private ExtJLabel iconLabel;
    private PopupMenuTextField iconField;
    private ExtJLabel tooltipLabel;
    private PopupMenuTextField tooltipField;
    private ExtJLabel menuLabel;
    private PopupMenuTextField menuField;
    private ExtJLabel availableToLabel;
    private ExtJTextField availableToField;
    private ExtJButton ellipsisButton;
    private ExtJCheckBox calcMemoryCheckBox;
    private ExtJComboBox selectedMenuCombo;
    private ExtJLabel selectedMenuLabel;
    private JPanel buttonPanel;
    public ExtJButton okButton;
    public ExtJButton cancelButton;
    public ExtJButton helpButton;
    /**
     * Base command the custom code attaches to; first looked up from the event's scope id, then
     * replaced by selectBaseCommand, and checked for null before use in refreshRunActions and the
     * OK handler.
     */
    public ClientCommand selectedCommand;
    
    static {
        // All static texts are resolved before any dialog is built; a missing key makes getString
        // throw here, which fails class initialization.
        CustomCommandEditDialog.bundle = ExtResourceBundle.forBaseName("framework.customize.CustomCommandEditDialog");
        replaceText = CustomCommandEditDialog.bundle.getString("replace");
        runBeforeText = CustomCommandEditDialog.bundle.getString("run_before");
        runAfterText = CustomCommandEditDialog.bundle.getString("run_after");
        fileMenuText = CustomCommandEditDialog.bundle.getString("File");
        viewMenuText = CustomCommandEditDialog.bundle.getString("View");
        toolsMenuText = CustomCommandEditDialog.bundle.getString("Tools");
        helpMenuText = CustomCommandEditDialog.bundle.getString("Help");
        menuNames = new String[] { CustomCommandEditDialog.fileMenuText, CustomCommandEditDialog.viewMenuText, CustomCommandEditDialog.toolsMenuText, CustomCommandEditDialog.helpMenuText };
    }
    
    /**
     * a_inspectFlag true opens a read-only view in which only Close and Help stay active.
     */
    public CustomCommandEditDialog(final Sandbox a_sandbox, final CustomCommandEventInfo a_eventInfo, final boolean a_inspectFlag) {
        super(Client.getMainFrame(), CustomCommandEditDialog.bundle, "EditDlg", true);
        
        mainPanel = new JPanel();
        nameLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "NameLabel");
        nameField = new PopupMenuTextField();
        urlLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "urlLabel");
        urlField = new PopupMenuTextField();
        urlWarningLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "urlWarning");
        listenerClassLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "listenerClassLabel");
        listenerClassField = new PopupMenuTextField();
        customCommandRadio = new ExtJRadioButton();
        newCommandRadio = new ExtJRadioButton();
        buttonGroup = new ButtonGroup();
        optionsPanel = new ExtJTitledPanel();
        baseCommandCombo = new ExtJComboBox();
        baseCommandLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "baseCommandLabel");
        runActionCombo = new ExtJComboBox();
        actionLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "actionLabel");
        actionItems = new ArrayList();
        newCommandPanel = new ExtJTitledPanel();
        iconLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "iconLabel");
        iconField = new PopupMenuTextField();
        tooltipLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "tooltipLabel");
        tooltipField = new PopupMenuTextField();
        menuLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "menuLabel");
        menuField = new PopupMenuTextField();
        availableToLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "AvailableToLabel");
        availableToField = new ExtJTextField();
        ellipsisButton = new ExtJButton();
        calcMemoryCheckBox = new ExtJCheckBox();
        selectedMenuCombo = new ExtJComboBox();
        selectedMenuLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "selectedMenu");
        buttonPanel = new JPanel();
        okButton = new ExtJButton(CustomCommandEditDialog.bundle, "OKBtn");
        cancelButton = new ExtJButton(CustomCommandEditDialog.bundle, "CancelBtn");
        helpButton = new ExtJButton(CustomCommandEditDialog.bundle, "HelpBtn");
        
        this.setName("dlgCustomCommandEdit");
        urlField.setName("tfJarURL");
        nameField.setName("tfUICmdName");
        listenerClassField.setName("tfListenerClassName");
        customCommandRadio.setName("rbCustCommand");
        newCommandRadio.setName("rbNewCommand");
        baseCommandCombo.setName("cbBaseCommand");
        runActionCombo.setName("cbRunAction");
        iconField.setName("tfIconResource");
        tooltipField.setName("tfToolTip");
        ellipsisButton.initFromBundle(CustomCommandEditDialog.bundle, "bAvailCompDotDotDot");
        selectedMenuCombo.setName("cbSelectedMenu");
        menuField.setName("tfCmdAlias");
        availableToField.setName("tfAvailComp");
        
        this.sandbox = a_sandbox;
        this.eventInfo = a_eventInfo;
        
        // The base command is looked up before the field panel is built, because the panel takes
        // it as its field list provider.
        selectedCommand = ClientCommands.getCommand(new Long(a_eventInfo.getScopeId()));
        // The panel gets a clone of the event's referenced fields rather than the event's own list
        // object; the event only receives the panel's list in the OK handler.
        fieldEditPanel = new CustomCommandFieldEditPanel(a_sandbox, selectedCommand, (LinkedNodeList)a_eventInfo.getReferencedFields().clone());
        accepted = false;
        
        nameField.setText(a_eventInfo.getName());
        nameField.setResourceKey(null);
        urlField.setText(a_eventInfo.getJarUrl());
        urlField.setResourceKey(null);
        listenerClassField.setText(a_eventInfo.getListenerName());
        listenerClassField.setResourceKey(null);
        // An event with a scope id is bound to an existing command, so it opens on the
        // customized-command radio; otherwise it opens on the new-command radio.
        customCommandRadio.setSelected(a_eventInfo.hasScopeId());
        newCommandRadio.setSelected(!a_eventInfo.hasScopeId());
        // Layout runs after eventInfo is assigned, because it sets the memory check box from the
        // event's read-only setting.
        this.layoutComponents();
        
        // Base command choices are a Blank entry plus every shared property of the current
        // container, sorted by name; each value must be a ClientCommand, because the loop below
        // casts every item.
        final List list = new ArrayList();
        list.add(new Blank());
        list.addAll(StaticContainer.getCurrentContainer().sharedProperties.values());
        Collections.sort(list, Util.NAME_COMPARATOR);
        baseCommandCombo.setModel(new DefaultComboBoxModel<>(list.toArray()));

        selectedMenuCombo.setModel(new DefaultComboBoxModel<>(CustomCommandEditDialog.menuNames));
        // The stored menu index selects a position in menuNames; for example, 2 selects the Tools
        // text.
        selectedMenuCombo.setSelectedIndex(a_eventInfo.getMenuIndex());
        availableToField.setText(a_eventInfo.getSuppressedList());
        
        iconField.setResourceKey(null);
        tooltipField.setResourceKey(null);
        menuField.setResourceKey(null);
        
        // For a bound event, find the command whose id matches the scope id and select it, which
        // also rebuilds the run-action choices. Only then pick the run action that matches
        // whichever flag is set, since setSelectedItem needs the new model in place.
        if (a_eventInfo.hasScopeId()) {
            final Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                final ClientCommand selected = (ClientCommand)iterator.next();
                if (selected.getCommandId() == a_eventInfo.getScopeId()) {
                    this.selectBaseCommand(selected);
                    if (a_eventInfo.isFirstFlag()) {
                        runActionCombo.setSelectedItem(CustomCommandEditDialog.replaceText);
                    }
                    else if (a_eventInfo.isSecondFlag()) {
                        runActionCombo.setSelectedItem(CustomCommandEditDialog.runBeforeText);
                    }
                    else if (a_eventInfo.isThirdFlag()) {
                        runActionCombo.setSelectedItem(CustomCommandEditDialog.runAfterText);
                    }
                }
            }
        }
        else {
            // Icon, tooltip and label are only filled in for an unbound event.
            iconField.setText(a_eventInfo.getIconPath());
            tooltipField.setText(a_eventInfo.getTooltip());
            menuField.setText(a_eventInfo.getLabel());
        }
        availableToField.setEditable(false);
        // Listeners are attached only after the initial values are in place, so filling the combos
        // above runs neither the duplicate check nor the enable logic in actionPerformed.
        customCommandRadio.addActionListener(this);
        newCommandRadio.addActionListener(this);
        baseCommandCombo.addActionListener(this);
        ellipsisButton.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        listenerClassField.addActionListener(this);
        // In inspect mode every input is disabled, OK is hidden, and Cancel becomes the Close
        // button and the default button.
        this.setFieldsEnabled(a_inspectFlag);
        if (a_inspectFlag) {
            this.setTitleFromBundle(CustomCommandEditDialog.bundle, "InspectDlg");
            customCommandRadio.setEnabled(false);
            newCommandRadio.setEnabled(false);
            okButton.setVisible(false);
            cancelButton.setTextFromBundle(CustomCommandEditDialog.bundle, "CloseBtn");
            nameField.setEnabled(false);
            urlField.setEnabled(false);
            listenerClassField.setEnabled(false);
            fieldEditPanel.setEnabled(false);
            calcMemoryCheckBox.setEnabled(false);
            this.getRootPane().setDefaultButton(cancelButton);
        }
        // Runs after the inspect title may have been set, so the event's text is appended to
        // whichever title is current.
        this.getFieldData();
        this.pack();
    }
    
    public void getFieldData() {
        // Appends the event's string form to the current title, joined by a space; for example, a
        // title T becomes T followed by a space and the event text. A second call would append it
        // again.
        this.setTitle(MessageFormat.format("{0} {1}", this.getTitle(), this.eventInfo.toString()));
    }
    
    /**
     * Enables the base command and run action combos when the customized radio is selected, and
     * the icon, tooltip, menu label, ellipsis button and menu combo when the new radio is
     * selected; a true flag disables all of them.
     */
    private void setFieldsEnabled(final boolean inspectFlag) {
        baseCommandCombo.setEnabled(!inspectFlag && customCommandRadio.isSelected());
        runActionCombo.setEnabled(!inspectFlag && customCommandRadio.isSelected());
        iconField.setEnabled(!inspectFlag && newCommandRadio.isSelected());
        tooltipField.setEnabled(!inspectFlag && newCommandRadio.isSelected());
        menuField.setEnabled(!inspectFlag && newCommandRadio.isSelected());
        ellipsisButton.setEnabled(!inspectFlag && newCommandRadio.isSelected());
        selectedMenuCombo.setEnabled(!inspectFlag && newCommandRadio.isSelected());
    }
    
    private void refreshRunActions() {
        // Choices follow the command's capabilities, in this order: replace if interactive, run
        // after if read-only, run before if undoable. A command with none of these gets an empty
        // list.
        actionItems.clear();
        // With no selected command the list is cleared, but the combo keeps its previous model.
        if (selectedCommand != null) {
            if (selectedCommand.isInteractive()) {
                actionItems.add(CustomCommandEditDialog.replaceText);
            }
            if (selectedCommand.isReadOnly()) {
                actionItems.add(CustomCommandEditDialog.runAfterText);
            }
            if (selectedCommand.isUndoable()) {
                actionItems.add(CustomCommandEditDialog.runBeforeText);
            }
            runActionCombo.setModel(new DefaultComboBoxModel<>(actionItems.toArray()));
        }
    }
    
    private void selectBaseCommand(final ClientCommand selected) {
        // The field is assigned first because both the field panel and refreshRunActions read
        // selectedCommand.
        this.selectedCommand = selected;
        baseCommandCombo.setSelectedItem(selected);
        // The field panel takes its available fields from the newly chosen command.
        fieldEditPanel.setFieldListProvider(selectedCommand);
        this.refreshRunActions();
    }
    
    public void layoutComponents() {
        this.getContentPane().setLayout(new BorderLayout());
        nameLabel.setLabelFor(nameField);
        customCommandRadio.bindBundle(CustomCommandEditDialog.bundle, "customizedRadio");
        newCommandRadio.bindBundle(CustomCommandEditDialog.bundle, "newRadio");
        newCommandPanel.setLayout(new ExtGridBagLayout());
        newCommandPanel.setTitleFromBundle(CustomCommandEditDialog.bundle, "newtitle");
        iconLabel.setLabelFor(iconField);
        urlLabel.setLabelFor(urlField);
        listenerClassLabel.setLabelFor(listenerClassField);
        tooltipLabel.setLabelFor(tooltipField);
        menuLabel.setLabelFor(menuField);
        availableToLabel.setLabelFor(availableToField);
        baseCommandLabel.setLabelFor(baseCommandCombo);
        actionLabel.setLabelFor(runActionCombo);
        ellipsisButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        ellipsisButton.setMargin(new Insets(0, 0, 0, 0));
        // The check box mirrors the event's read-only setting; the OK handler writes it back with
        // setReadOnly.
        calcMemoryCheckBox.setSelected(eventInfo.isReadOnly());
        calcMemoryCheckBox.setTextFromBundle(CustomCommandEditDialog.bundle, "calcMemory");
        selectedMenuLabel.setLabelFor(selectedMenuCombo);
        // The numbers are standard GridBagConstraints constants: anchor 17 is WEST, 10 CENTER and
        // 13 EAST; fill 0 is NONE, 1 BOTH, 2 HORIZONTAL and 3 VERTICAL. Labels sit in column 0 and
        // inputs span columns 1 and 2, except row 3, where the components field and the ellipsis
        // button share them.
        newCommandPanel.add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(6, 26, 6, 6), 0, 0));
        newCommandPanel.add(iconField, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, 17, 2, new Insets(6, 26, 6, 6), 0, 0));
        newCommandPanel.add(tooltipLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(6, 26, 6, 6), 0, 0));
        newCommandPanel.add(tooltipField, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, 17, 2, new Insets(6, 26, 6, 6), 0, 0));
        newCommandPanel.add(menuLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(6, 26, 6, 6), 0, 0));
        newCommandPanel.add(menuField, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, 17, 2, new Insets(6, 26, 6, 6), 0, 0));
        newCommandPanel.add(availableToLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(6, 26, 6, 6), 0, 0));
        newCommandPanel.add(availableToField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(6, 26, 6, 6), 0, 0));
        newCommandPanel.add(ellipsisButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, 17, 3, new Insets(6, 26, 6, 6), 0, 0));
        newCommandPanel.add(selectedMenuLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(6, 26, 6, 6), 0, 0));
        newCommandPanel.add(selectedMenuCombo, new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0, 17, 2, new Insets(6, 26, 6, 6), 0, 0));
        // Grouping makes the radios mutually exclusive, which lets setFieldsEnabled enable one
        // panel's inputs at a time.
        buttonGroup.add(customCommandRadio);
        buttonGroup.add(newCommandRadio);
        optionsPanel.setLayout(new ExtGridBagLayout());
        optionsPanel.setTitleFromBundle(CustomCommandEditDialog.bundle, "options");
        optionsPanel.add(baseCommandLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(6, 26, 6, 6), 0, 0));
        optionsPanel.add(baseCommandCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(6, 26, 6, 6), 0, 0));
        optionsPanel.add(actionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(6, 26, 6, 6), 0, 0));
        optionsPanel.add(runActionCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(6, 26, 6, 6), 0, 0));
        // Main grid from top to bottom: name, URL, URL warning, listener class, customized radio,
        // options panel, new radio, new-command panel, field panel, memory check box, buttons.
        // Only the field panel stretches both ways.
        this.getContentPane().add(mainPanel, "Center");
        mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        mainPanel.setLayout(new ExtGridBagLayout());
        buttonPanel.setLayout(new GridLayout(1, 3, 12, 12));
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        mainPanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(nameField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 2, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(urlLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(urlField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(urlWarningLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(listenerClassLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(listenerClassField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 10, 2, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(customCommandRadio, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, 17, 2, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(optionsPanel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, 17, 2, new Insets(6, 26, 6, 6), 0, 0));
        mainPanel.add(newCommandRadio, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, 17, 2, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(newCommandPanel, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0, 17, 2, new Insets(6, 26, 6, 6), 0, 0));
        mainPanel.add(fieldEditPanel, new GridBagConstraints(0, 8, 2, 1, 1.0, 1.0, 17, 1, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(calcMemoryCheckBox, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        // Row 10 is left empty; the buttons sit at the east edge of row 11.
        mainPanel.add(buttonPanel, new GridBagConstraints(0, 11, 2, 1, 0.0, 0.0, 13, 0, new Insets(6, 6, 6, 6), 0, 0));
        // OK is the default button unless inspect mode later makes Cancel the default.
        this.getRootPane().setDefaultButton(okButton);
    }
    
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        if (actionEvent.getSource() == ellipsisButton) {
            // Lets the user pick the components to suppress. An empty selection is stored as null
            // rather than an empty set, and the read-only field is refreshed from the event.
            final SuppressedValuesDialog suppressedValuesDialog = new SuppressedValuesDialog(eventInfo.getSuppressableValues(), CustomCommandEditDialog.bundle, "ValueTitle", null, ImageUtil.loadIcon("object.png"), false);
            suppressedValuesDialog.setHelpId("dlgValues_UICommandComponents");
            suppressedValuesDialog.show();
            if (suppressedValuesDialog.isOkPressed()) {
                final HashSet suppressedKeys = suppressedValuesDialog.getSuppressedKeys();
                eventInfo.setSuppressedSet((suppressedKeys.isEmpty() ? null : suppressedKeys));
                availableToField.setText(eventInfo.getSuppressedList());
            }
        }
        else if (actionEvent.getSource() == baseCommandCombo) {
            // If the registry reports another event already on the chosen command, the message
            // names the command and that event, and the selection falls back to the first combo
            // item.
            final ClientCommand selected = (ClientCommand)baseCommandCombo.getSelectedItem();
            final CustomCommandEventInfo existing = sandbox.getCustomCommandRegistry().findDuplicateEvent(selected.getCommandId(), eventInfo);
            if (existing != null) {
                final Object[] array = { selected.getCommandName(), existing.getName() };
                MessageDialog.showFormattedMessage(CustomCommandEditDialog.bundle, "Base_command_0_has_already", array);
                this.selectBaseCommand((ClientCommand)baseCommandCombo.getItemAt(0));
            }
            else {
                this.selectBaseCommand(selected);
            }
        }
        else if (actionEvent.getSource() == customCommandRadio) {
            // false here means not inspect mode; which group becomes enabled follows the radio
            // that is now selected.
            this.setFieldsEnabled(false);
        }
        else if (actionEvent.getSource() == newCommandRadio) {
            // Switching to a new command drops the base command by selecting the first combo item,
            // so the OK handler's scope id comes from that entry.
            this.selectBaseCommand((ClientCommand)baseCommandCombo.getItemAt(0));
            this.setFieldsEnabled(false);
        }
        else if (actionEvent.getSource() == okButton) {
            try {
                // The wait cursor covers the jar checks, which may open a connection, and is
                // popped in finally even if validation throws.
                CursorMgr.pushWaitCursor(this);
                // If validation fails or the panel has no fields, nothing further happens here and
                // the dialog stays open.
                if (this.validateFields() && fieldEditPanel.hasFields()) {
                    // Falls back to a Blank, whose provider id is 0, when no command is selected.
                    final int fieldDataProviderId = (selectedCommand != null ? selectedCommand : new Blank()).getFieldDataProviderId();
                    // The event's current list is kept, and the panel's list is set on the event
                    // for the type check; the kept list is restored if the check fails.
                    final LinkedNodeList storedFields = (LinkedNodeList)eventInfo.getReferencedFields();
                    eventInfo.setReferencedFields(fieldEditPanel.getFieldList());
                    // Every referenced field must have a type for the data provider of the selected
                    // command; otherwise nothing is saved and an error is shown.
                    if (eventInfo.allFieldsHaveType(fieldDataProviderId)) {
                        // Text values are trimmed before storage, matching the trimmed checks in
                        // validateFields.
                        eventInfo.setName(nameField.getText().trim());
                        eventInfo.setJarUrl(urlField.getText().trim());
                        eventInfo.setListenerName(listenerClassField.getText().trim());
                        eventInfo.setIconPath(iconField.getText().trim());
                        eventInfo.setTooltip(tooltipField.getText().trim());
                        eventInfo.setLabel(menuField.getText().trim());
                        eventInfo.setReadOnly(calcMemoryCheckBox.isSelected());
                        eventInfo.setMenuIndex(selectedMenuCombo.getSelectedIndex());
                        // All flags are cleared first so that only the one matching the run action
                        // is set; with no selection, for example an empty run-action list, none is
                        // set.
                        eventInfo.clearFlags();
                        eventInfo.setReferencedFields(fieldEditPanel.getFieldList());
                        if (selectedCommand != null) {
                            eventInfo.setScopeId(selectedCommand.getCommandId());
                            // Matching is case-insensitive: replace sets the first flag, run after
                            // the third and run before the second, the same mapping the
                            // constructor reads back.
                            if (CustomCommandEditDialog.replaceText.equalsIgnoreCase((String)runActionCombo.getSelectedItem())) {
                                eventInfo.setFirstFlag(true);
                            }
                            else if (CustomCommandEditDialog.runAfterText.equalsIgnoreCase((String)runActionCombo.getSelectedItem())) {
                                eventInfo.setThirdFlag(true);
                            }
                            else if (CustomCommandEditDialog.runBeforeText.equalsIgnoreCase((String)runActionCombo.getSelectedItem())) {
                                eventInfo.setSecondFlag(true);
                            }
                        }
                        // Stores the session's connection context, the same one validateFields
                        // used to open the jar.
                        eventInfo.setConnectionContext(Util.getSession().getConnectionContext());
                        accepted = true;
                        this.dispose();
                    }
                    else {
                        // Restores the kept list so that a failed OK leaves the event's fields as
                        // they were, and the dialog stays open for correction.
                        eventInfo.setReferencedFields(storedFields);
                        MessageDialog.showError(CustomCommandEditDialog.bundle, "Error_validating_fields_");
                    }
                }
            }
            finally {
                CursorMgr.popCursor(this);
            }
        }
        else if (actionEvent.getSource() == cancelButton) {
            // Cancel disposes without setting accepted, so isAccepted stays false.
            this.dispose();
        }
        else if (actionEvent.getSource() == helpButton) {
            this.openHelp("dlgEditInProcessUICommand");
        }
    }
    
    /**
     * True only after OK has written the dialog's values into the event.
     */
    public boolean isAccepted() {
        return accepted;
    }
    
    /**
     * Checks run in order and stop at the first hard failure: name present, name unique, then the
     * jar path when a URL is given or the local class-loader path otherwise, then a final
     * duplicate-base check. A blank URL or blank listener only shows a message and continues.
     */
    private boolean validateFields() {
        final String name = nameField.getText().trim();
        if (name == null || name.length() == 0) {
            MessageDialog.showMessage(CustomCommandEditDialog.bundle, "BlankNameMsg", 2);
            return false;
        }
        if (sandbox.getCustomCommandRegistry().findByName(name, eventInfo) != null) {
            MessageDialog.showMessage(CustomCommandEditDialog.bundle, "UniqueNameMsg", 2);
            return false;
        }
        final String url = urlField.getText().trim();
        boolean useJar = true;
        // An empty URL switches to loading the listener and icon from the dialog's own class
        // loader; the message is shown but validation continues.
        if (url.length() == 0) {
            useJar = false;
            MessageDialog.showMessage(CustomCommandEditDialog.bundle, "BlankMsg", 2, "dlgBlankURLField");
        }
        final String listenerName = listenerClassField.getText().trim();
        // A blank listener only warns here; the jar inspection or class load below then decides
        // whether it passes.
        if (listenerName.length() == 0) {
            MessageDialog.showMessage(CustomCommandEditDialog.bundle, "blankListener", 2, "dlgBlankListenerField");
        }
        final String iconPath = iconField.getText().trim();
        if (useJar) {
            // The suffix test is case-sensitive: for example, lib/cmd.jar goes on to the
            // connection check, while lib/cmd.JAR is rejected.
            if (!url.endsWith(".jar")) {
                MessageDialog.showMessage(CustomCommandEditDialog.bundle, "urlerror1", 2, "dlgInvalidURL");
                return false;
            }
            URLConnection connection;
            try {
                // The jar is opened with the session's connection context; any throwable from
                // opening it is reported with the urlerror2 text.
                connection = CustomCommandEventInfo.openJarConnection(url, Util.getSession().getConnectionContext());
            }
            catch (Throwable e) {
                MessageDialog.showMessage(CustomCommandEditDialog.bundle.getString("urlerror2") + e.getMessage(), CustomCommandEditDialog.bundle.getString("psnext"), 2);
                return false;
            }
            try {
                // Fetching the content checks that the jar can be read. An unknown host gets the
                // same text as an open failure, and any other error gets urlerror3; the
                // UnknownHostException catch has to come before Throwable for Java to compile it.
                connection.getContent();
            }
            catch (UnknownHostException e) {
                MessageDialog.showMessage(CustomCommandEditDialog.bundle.getString("urlerror2") + e.getMessage(), CustomCommandEditDialog.bundle.getString("psnext"), 2);
                return false;
            }
            catch (Throwable e) {
                MessageDialog.showMessage(CustomCommandEditDialog.bundle.getString("urlerror3") + e.getMessage(), CustomCommandEditDialog.bundle.getString("psnext"), 2);
                return false;
            }
            // [0] listener class found, [1] jar is signed, [2] icon resource found
            final boolean[] jarChecks = CustomCommandEventInfo.inspectJar(connection, listenerName, iconPath);
            if (!jarChecks[0]) {
                MessageDialog.showMessage(CustomCommandEditDialog.bundle.getString("listenererror"), CustomCommandEditDialog.bundle.getString("psnext"), 2, "dlgInvalidListener");
                return false;
            }
            if (!jarChecks[1]) {
                // An unsigned jar still passes, but the event is marked restricted first, and that
                // change stays even if a later check fails.
                eventInfo.updateRestricted(true);
                MessageDialog.showMessage(CustomCommandEditDialog.bundle.getString("unsignedWarning"), CustomCommandEditDialog.bundle.getString("psnext"), 2);
            }
            if (iconPath != null && iconPath.length() > 0 && !jarChecks[2]) {
                // A named icon that the jar lacks asks for confirmation: an answer of 0 stops
                // validation, and any other answer goes on without the icon.
                final int answer = MessageDialog.showConfirmDialog(null, CustomCommandEditDialog.bundle.getString("iconerror") + CustomCommandEditDialog.bundle.getString("userDetails"), CustomCommandEditDialog.bundle.getString("psnext"), "dlgInvalidIconResource");
                if (answer == 0) {
                    return false;
                }
            }
        }
        else {
            try {
                // Without a jar, the listener must load through this dialog's class loader; an
                // ExtException means it could not.
                CustomCommandEventInfo.loadListener(listenerName, getClass().getClassLoader());
            }
            catch (ExtException e) {
                MessageDialog.showMessage(CustomCommandEditDialog.bundle.getString("listenererror"), CustomCommandEditDialog.bundle.getString("psnext"), 2, "dlgInvalidListener");
                return false;
            }
            if (iconPath != null && iconPath.length() > 0) {
                try {
                    // getResource yields null for a missing resource, and the ImageIcon
                    // constructor then throws, so an icon not on the class path ends in the catch;
                    // the created icon itself is discarded.
                    new ImageIcon(getClass().getClassLoader().getResource(iconPath));
                }
                catch (Throwable e) {
                    MessageDialog.showMessage(CustomCommandEditDialog.bundle.getString("iconerror") + CustomCommandEditDialog.bundle.getString("errorDetails") + e.getMessage(), CustomCommandEditDialog.bundle.getString("psnext"), 2);
                    return false;
                }
            }
        }
        // Repeats the combo's duplicate check at save time. This also covers the constructor's
        // initial selection, which ran before listeners were attached; only ids above 0 are
        // checked.
        final ClientCommand selected = (ClientCommand)baseCommandCombo.getSelectedItem();
        if (selected != null && selected.getCommandId() > 0L) {
            final CustomCommandEventInfo existing = sandbox.getCustomCommandRegistry().findDuplicateEvent(selected.getCommandId(), eventInfo);
            if (existing != null) {
                final Object[] array = { selected.getCommandName(), existing.getName() };
                MessageDialog.showFormattedMessage(CustomCommandEditDialog.bundle, "Base_command_0_has_already", array);
                // On a duplicate, the selection falls back to the first combo item before
                // returning false.
                this.selectBaseCommand((ClientCommand)baseCommandCombo.getItemAt(0));
                return false;
            }
        }
        return true;
    }
    
    // Empty entry listed first in the base command choices.
    private class Blank extends ClientCommand
    {
        public Blank() {
        }
        
        @Override
        public Long getCommandId() {
            // Its id is ClientCommands.NO_COMMAND, so when this entry is the selected command the
            // OK handler stores that id as the scope.
            return ClientCommands.NO_COMMAND;
        }
        
        @Override
        public String getCommandName() {
            return "";
        }
        
        /** The blank entry has no fields. */
        @Override
        public void initialize(final Sandbox a_sandbox) {
        }

        /**
         * Running the blank entry does nothing.
         */
        public void execute(final Sandbox a_sandbox) {
        }
        
        @Override
        public int getFieldDataProviderId() {
            // Provider 0 is also the fallback the OK handler uses when no command is selected.
            return 0;
        }
    }
}

/*
 * A dialog that shows one tri-state checkbox for each entry of XML.accessItemList whose type
 * appears in the file's options, and turns the ticked boxes into a result option set. The
 * constructor stores fileOptions, userOptions and importMode and then runs buildLayout, which
 * creates every widget once from those values and the client's access rights. buildLayout stores
 * each checkbox back on its XMLAccessItem, so selectAll, onOptionToggled and onOk can find it by
 * list index. Entries at index 8 and index 10 share defaultOrgPanel and userOrgCombo, which
 * loadUserOrgs fills; index 10 also uses the cost organization combo. Callers read
 * getDialogResult, getResultOptions, getSelectedNames, the flags and the org names after OK or
 * Cancel has disposed the dialog.
 */
package com.selsaza.psnext.importexport;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJOptionPane;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.JTriStateCheckBox;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

// Referenced classes of package com.selsaza.psnext.importexport:
//            XMLAccessItem, XML

public class XMLOptionDlg extends ExtJDialog
{

    /**
     * Loaded once by the static initializer; the constructor reads it for the default title, so it
     * must exist before the first instance is built.
     */
    public static ResourceBundle messages;
    private JPanel mainPanel;
    private ExtJTitledPanel optionsPanel;
    private JPanel footerPanel;
    private BorderLayout centerLayout;
    private ExtGridBagLayout optionsLayout;;
    private ExtJLabel sectionsLabel;
    private BorderLayout outerLayout;
    private Border emptyBorder;
    private ExtJButton helpButton;
    private ExtJButton selectAllButton;
    private ExtJButton okButton;
    private ExtJButton cancelButton;
    private JPanel centerPanel;
    private JPanel buttonPanel;
    private GridLayout buttonGridLayout;
    private FlowLayout buttonFlowLayout;
    private JPanel buttonsRow;
    private JPanel defaultOrgPanel;
    private JPanel selectAllPanel;
    private FlowLayout selectAllLayout;
    private ExtGridBagLayout orgLayout;
    private ExtJComboBox userOrgCombo;
    private ExtJComboBox costOrgCombo;
    /**
     * Maps an organization's full path, as shown in userOrgCombo, to the Organization.
     * loadUserOrgs adds entries but never removes them, so entries from an earlier load stay here.
     */
    private HashMap userOrgMap;
    private HashMap costOrgMap;
    private ExtJLabel userOrgLabel;
    private ExtJLabel costOrgLabel;
    private String userOrgName;
    private String costOrgName;
    /**
     * Set to 1 by onOk and 0 by onCancel; it is also 0 if neither runs, because it is never set
     * otherwise.
     */
    private int dialogResult;
    /**
     * Compared with 1, 2 and 3 in buildLayout; 3 is the default and accepts either of the rights
     * that modes 1 and 2 check separately.
     */
    private int importMode;
    /**
     * Option set for the sections present in the file, tested with AccessItem.hasOption; a list
     * entry whose type is absent gets no checkbox.
     */
    private long fileOptions;
    private long userOptions;
    private long resultOptions;
    /**
     * Sorted set of the hints of ticked type 22 items; the getter returns this same object, and
     * onOk clears it before refilling it.
     */
    public Set<String> selectedNames;
    private String dialogTitle;
    private ExtJCheckBox createUsersCheck;
    private ExtJCheckBox showErrorsCheck;
    private ExtGridBagLayout footerLayout;
    private ExtJCheckBox logErrorsCheck;
    private boolean showErrors;
    private boolean logErrorsAtEnd;
    /**
     * Starts false, so OK stays disabled until onOptionToggled or selectAll finds a ticked box.
     */
    private boolean okEnabled;
    private boolean createUsers;
    private boolean createUsersShown;
    /**
     * True only when the index 8 entry got its own org panel and at least one user organization
     * was found; selectAll and onOptionToggled enable the user org widgets for index 8 only when
     * it is set.
     */
    private boolean userOrgShown;
    private String schemaName;

    public static void getFieldData()
    {
    }

    /**
     * The title s overrides the bundle title when non-empty, l becomes fileOptions, l1 becomes
     * userOptions, i becomes importMode, and flag goes to the ExtJDialog constructor. Any
     * exception from buildLayout or pack goes to ErrorProcessing, and the dialog stays as far as
     * it was built.
     */
    public XMLOptionDlg(Frame frame, String s, long l, long l1, int i, boolean flag)
    {
        super(frame, s, flag);
        mainPanel = new JPanel();
        optionsPanel = new ExtJTitledPanel();
        footerPanel = new JPanel();
        centerLayout = new BorderLayout();
        optionsLayout = new ExtGridBagLayout();
        sectionsLabel = new ExtJLabel();
        outerLayout = new BorderLayout();
        helpButton = new ExtJButton();
        selectAllButton = new ExtJButton();
        okButton = new ExtJButton();
        cancelButton = new ExtJButton();
        centerPanel = new JPanel();
        buttonPanel = new JPanel();
        buttonGridLayout = new GridLayout();
        buttonFlowLayout = new FlowLayout();
        buttonsRow = new JPanel();
        defaultOrgPanel = new JPanel();
        selectAllPanel = new JPanel();
        selectAllLayout = new FlowLayout();
        orgLayout = new ExtGridBagLayout();
        userOrgCombo = new ExtJComboBox();
        costOrgCombo = new ExtJComboBox();
        userOrgMap = new HashMap();
        costOrgMap = new HashMap();
        userOrgLabel = new ExtJLabel();
        costOrgLabel = new ExtJLabel();
        userOrgName = "";
        costOrgName = "";
        importMode = 3;
        fileOptions = 0L;
        userOptions = 0L;
        resultOptions = 0L;
        selectedNames = new TreeSet();
        dialogTitle = messages.getString("XML_Import_Options");
        createUsersCheck = new ExtJCheckBox();
        showErrorsCheck = new ExtJCheckBox();
        footerLayout = new ExtGridBagLayout();
        logErrorsCheck = new ExtJCheckBox();
        showErrors = false;
        logErrorsAtEnd = true;
        okEnabled = false;
        createUsers = false;
        createUsersShown = false;
        userOrgShown = false;
        schemaName = "";
        try
        {
            setName("dlgImportOptions");
            if(s.length() > 0)
                dialogTitle = s;
            fileOptions = l;
            userOptions = l1;
            importMode = i;
            buildLayout();
            pack();
        }
        catch(Exception exception)
        {
            ErrorProcessing.handleException(exception, "Initialization error in XMLOptionDlg. ");
        }
    }

    /**
     * Uses import mode 3 and passes true as the last argument.
     */
    public XMLOptionDlg(long l, long l1, String s)
    {
        this(Client.getMainFrame(), s, l, l1, 3, true);
    }

    public XMLOptionDlg(long l, long l1, String s, int i)
    {
        this(Client.getMainFrame(), s, l, l1, i, true);
    }

    public int getDialogResult()
    {
        return dialogResult;
    }

    public long getResultOptions()
    {
        return resultOptions;
    }

    public Set<String> getSelectedNames()
    {
        return selectedNames;
    }

    public boolean isShowErrors()
    {
        return showErrors;
    }

    public boolean isLogErrorsAtEnd()
    {
        return logErrorsAtEnd;
    }

    public boolean isCreateUsers()
    {
        return createUsers;
    }

    public String getUserOrgName()
    {
        return userOrgName;
    }

    public String getCostOrgName()
    {
        return costOrgName;
    }

    public HashMap getUserOrgMap()
    {
        return userOrgMap;
    }

    public HashMap getCostOrgMap()
    {
        return costOrgMap;
    }

    /**
     * schemaName is read only inside buildLayout, which the constructor already runs, so a name
     * set afterwards appears in the footer only if buildLayout runs again.
     */
    public void setSchemaName(String s)
    {
        schemaName = s;
    }

    public void buildLayout()
        throws Exception
    {
        centerPanel.setLayout(centerLayout);
        // l is the next free row in optionsPanel; i becomes 1 once any enabled checkbox exists,
        // and that decides whether Select All is enabled.
        int l = 0;
        int i = 0;
        optionsPanel.setLayout(optionsLayout);
        optionsPanel.setTitleFromBundle(messages, "XML_File_Sections");
        for(int k = 0; k < XML.accessItemList.size(); k++)
        {
            XMLAccessItem xmlaccessitem = XML.accessItemList.get(k);
            // A null checkBox marks the entry as absent, and every other method tests for null
            // before touching the box.
            if(!AccessItem.hasOption(fileOptions, xmlaccessitem.type))
            {
                xmlaccessitem.checkBox = null;
                continue;
            }
            JTriStateCheckBox jtristatecheckbox = new JTriStateCheckBox(true);
            // The bundle key is built from the type, so type 22 gives "chkOption22XML"; the item
            // name is set as the text afterwards.
            String s = "chkOption" + Integer.toString(xmlaccessitem.type);
            String s1 = s + "XML";
            jtristatecheckbox.loadBundleText(messages, s1);
            // Every box starts unticked. It stays enabled only when userOptions include the type
            // and the client holds the item's rights.
            if(AccessItem.hasOption(userOptions, xmlaccessitem.type) && Client.getAccessRights().hasRight(xmlaccessitem.rights))
                jtristatecheckbox.setSelected(false);
            else
            {
                jtristatecheckbox.setSelected(false);
                jtristatecheckbox.setEnabled(false);
            }
            // A type 22 item with a hint is disabled when the sandbox has no view definition of
            // that name.
            if(xmlaccessitem.type == 22 && xmlaccessitem.hint != null && Util.getSandbox().getViewDefinitions().getByName(xmlaccessitem.hint) == null)
                jtristatecheckbox.setEnabled(false);
            // The entry at index 10 is re-enabled whatever its item rights, as long as userOptions
            // include its type. It is then limited by importMode: mode 1 needs right 2, mode 2
            // needs right 5, and mode 3 needs either.
            if(k == 10 && AccessItem.hasOption(userOptions, xmlaccessitem.type))
            {
                jtristatecheckbox.setSelected(false);
                jtristatecheckbox.setEnabled(true);
                if(importMode == 1 && !Client.getAccessRights().hasRight(2))
                    jtristatecheckbox.setEnabled(false);
                else
                if(importMode == 2 && !Client.getAccessRights().hasRight(5))
                    jtristatecheckbox.setEnabled(false);
                else
                if(importMode == 3 && !Client.getAccessRights().hasRight(2) && !Client.getAccessRights().hasRight(5))
                    jtristatecheckbox.setEnabled(false);
            }
            xmlaccessitem.checkBox = jtristatecheckbox;
            jtristatecheckbox.setText(xmlaccessitem.name);
            if(xmlaccessitem.mnemonicIndex > 0)
            {
                jtristatecheckbox.setMnemonic(xmlaccessitem.mnemonic);
                jtristatecheckbox.setDisplayedMnemonicIndex(xmlaccessitem.mnemonicIndex);
            }
            // The column is the item depth, so deeper items appear indented. Anchor 17 is
            // GridBagConstraints.WEST and fill 0 is NONE.
            optionsPanel.add(jtristatecheckbox, new GridBagConstraints(xmlaccessitem.depth, l++, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(4, 12, 0, 12), 0, 0));
            jtristatecheckbox.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionevent)
                {
                    XMLOptionDlg.this.onOptionToggled(actionevent);
                }
            });
            // The description goes on its own row spanning two columns, indented with leading
            // spaces, and it is greyed out when the box is disabled.
            if(xmlaccessitem.description != null)
            {
                ExtJLabel extjlabel = new ExtJLabel(true);
                extjlabel.setText("     " + xmlaccessitem.description);
                if(!jtristatecheckbox.isEnabled())
                    extjlabel.setEnabled(false);
                optionsPanel.add(extjlabel, new GridBagConstraints(xmlaccessitem.depth, l++, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 20, 0, 12), 0, 0));
            }
            // The index 8 entry gets the org panel only when userOptions lack option 10. Otherwise
            // the else branch still loads user orgs, just to disable the box when none exist.
            if(k == 8 && jtristatecheckbox.isEnabled() && !AccessItem.hasOption(userOptions, 10))
            {
                userOrgShown = true;
                defaultOrgPanel.setLayout(orgLayout);
                userOrgLabel.setBundleText(messages, "Default_User_Org");
                userOrgCombo.setName("cbDefaultUserOrg");
                userOrgLabel.setLabelFor(userOrgCombo);
                defaultOrgPanel.add(userOrgLabel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 4, 0, 0), 0, 0));
                loadUserOrgs(false);
                userOrgLabel.setEnabled(false);
                userOrgCombo.setEnabled(false);
                defaultOrgPanel.add(userOrgCombo, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 4, 0, 0), 0, 0));
                if(userOrgCombo.getItemCount() < 1)
                {
                    userOrgShown = false;
                    jtristatecheckbox.setEnabled(false);
                }
                // The panel sits beside the checkbox's last row (l - 1) and spans five rows. It
                // goes in column depth + 2 while l is at most 4, otherwise depth + 1; for example,
                // depth 0 with l = 4 puts it at column 2, row 3.
                optionsPanel.add(defaultOrgPanel, new GridBagConstraints(l <= 4 ? xmlaccessitem.depth + 2 : xmlaccessitem.depth + 1, l - 1, 1, 5, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 6, 6), 0, 0));
            } else
            if(k == 8 && jtristatecheckbox.isEnabled())
            {
                loadUserOrgs(false);
                if(userOrgCombo.getItemCount() < 1)
                {
                    userOrgShown = false;
                    jtristatecheckbox.setEnabled(false);
                }
            }
            // This branch reuses defaultOrgPanel, orgLayout, userOrgLabel and userOrgCombo from
            // the index 8 branch; i1 counts the panel's rows from zero.
            if(k == 10 && jtristatecheckbox.isEnabled())
            {
                defaultOrgPanel.setLayout(orgLayout);
                int i1 = 0;
                // The create-users box is offered only in modes 1 and 3, when the current user has
                // object right 15 and fileOptions lack option 8.
                if((importMode == 1 || importMode == 3) && Client.getCurrentUser().hasObjectRight(15) && !AccessItem.hasOption(fileOptions, 8))
                {
                    createUsersShown = true;
                    createUsersCheck.setTextFromBundle(messages, "Create_Users");
                    createUsersCheck.setName("chkCreateUsersFromRes");
                    defaultOrgPanel.add(createUsersCheck, new GridBagConstraints(0, i1++, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 2, 0, 0), 0, 0));
                    createUsersCheck.setEnabled(false);
                }
                if(Client.getCurrentUser().hasObjectRight(2) && (importMode == 1 || importMode == 3))
                {
                    userOrgLabel.setBundleText(messages, "Default_Resource_Org");
                    userOrgCombo.setName("cbDefaultResOrg");
                    userOrgLabel.setLabelFor(userOrgCombo);
                    defaultOrgPanel.add(userOrgLabel, new GridBagConstraints(0, i1++, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 4, 0, 0), 0, 0));
                    defaultOrgPanel.add(userOrgCombo, new GridBagConstraints(0, i1++, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 4, 0, 0), 0, 0));
                    userOrgLabel.setEnabled(false);
                    userOrgCombo.setEnabled(false);
                } else
                {
                    userOrgLabel.setVisible(false);
                    userOrgCombo.setVisible(false);
                }
                // This reloads the shared combo with resource organizations, replacing any user
                // organizations the index 8 branch loaded.
                loadUserOrgs(true);
                if(Client.getCurrentUser().hasObjectRight(5) && (importMode == 2 || importMode == 3))
                {
                    costOrgLabel.setBundleText(messages, "Default_Cost_Org");
                    costOrgCombo.setName("cbDefaultCostItemOrg");
                    costOrgLabel.setLabelFor(costOrgCombo);
                    defaultOrgPanel.add(costOrgLabel, new GridBagConstraints(0, i1++, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 4, 0, 0), 0, 0));
                    defaultOrgPanel.add(costOrgCombo, new GridBagConstraints(0, i1++, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 4, 0, 0), 0, 0));
                    costOrgLabel.setEnabled(false);
                    costOrgCombo.setEnabled(false);
                } else
                {
                    costOrgLabel.setVisible(false);
                    costOrgCombo.setVisible(false);
                }
                loadCostOrgs();
                // Mode 3 hides whichever combo is empty and disables the box only when both are
                // empty; modes 1 and 2 check only their own combo.
                if(importMode == 3)
                {
                    if(userOrgCombo.getItemCount() < 1)
                    {
                        userOrgLabel.setVisible(false);
                        userOrgCombo.setVisible(false);
                    }
                    if(costOrgCombo.getItemCount() < 1)
                    {
                        costOrgLabel.setVisible(false);
                        costOrgCombo.setVisible(false);
                    }
                    if(userOrgCombo.getItemCount() < 1 && costOrgCombo.getItemCount() < 1)
                        jtristatecheckbox.setEnabled(false);
                } else
                if(importMode == 1 && userOrgCombo.getItemCount() < 1)
                {
                    jtristatecheckbox.setEnabled(false);
                    userOrgLabel.setVisible(false);
                    userOrgCombo.setVisible(false);
                } else
                if(importMode == 2 && costOrgCombo.getItemCount() < 1)
                {
                    jtristatecheckbox.setEnabled(false);
                    costOrgLabel.setVisible(false);
                    costOrgCombo.setVisible(false);
                }
                // Same placement rule as for index 8, but anchored at row l - 2.
                optionsPanel.add(defaultOrgPanel, new GridBagConstraints(l <= 4 ? xmlaccessitem.depth + 2 : xmlaccessitem.depth + 1, l - 2, 1, 5, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 6, 6), 0, 0));
            }
            if(jtristatecheckbox.isEnabled())
                i = 1;
        }

        selectAllButton.setBundleText(messages, "Select_All");
        selectAllButton.setName("bSelectAll");
        selectAllButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                XMLOptionDlg.this.selectAll(actionevent);
            }
        });
        // With no enabled checkbox there is nothing to select, so Select All is disabled.
        if(i == 0)
        {
            selectAllButton.setEnabled(false);
        }
        selectAllPanel.add(selectAllButton, "West");
        // Alignment 0 is FlowLayout.LEFT.
        selectAllLayout.setAlignment(0);
        selectAllLayout.setHgap(12);
        selectAllLayout.setVgap(6);
        selectAllPanel.setLayout(selectAllLayout);
        // Row l + 1 leaves row l empty as a gap below the last option.
        optionsPanel.add(selectAllPanel, new GridBagConstraints(0, l + 1, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 12, 0, 6), 0, 0));
        JLabel jlabel = new JLabel();
        footerPanel.setLayout(footerLayout);
        // gridx and gridy of -1 are GridBagConstraints.RELATIVE; weights of 1.0 make this empty
        // label take the spare space, which keeps the options at the top left.
        optionsPanel.add(jlabel, new GridBagConstraints(-1, -1, 1, 1, 1.0D, 1.0D, 17, 0, new Insets(0, 12, 0, 12), 0, 0));
        int j = 0;
        // The schema line is shown only when schemaName was set before this method ran.
        if(schemaName != null && schemaName.length() > 0)
        {
            ExtJLabel extjlabel1 = new ExtJLabel();
            extjlabel1.setText(messages.getString("File_schema") + schemaName);
            footerPanel.add(extjlabel1, new GridBagConstraints(0, j++, 2, 1, 1.0D, 1.0D, 17, 1, new Insets(0, 12, 0, 12), 0, 0));
        }
        sectionsLabel.setBundleText(messages, "The_XML_file_sections");
        footerPanel.add(sectionsLabel, new GridBagConstraints(0, j++, 2, 1, 1.0D, 1.0D, 17, 1, new Insets(0, 12, 0, 12), 0, 0));
        showErrorsCheck.setTextFromBundle(messages, "Show_Msg_Check");
        showErrorsCheck.setName("chkShowErrorsWhenOccur");
        showErrorsCheck.setSelected(showErrors);
        // The checkboxes reflect the current values of showErrors and logErrorsAtEnd; onOk copies
        // the ticks back.
        footerPanel.add(showErrorsCheck, new GridBagConstraints(0, j++, 2, 1, 1.0D, 0.0D, 18, 2, new Insets(0, 12, 0, 12), 0, 0));
        logErrorsCheck.setTextFromBundle(messages, "Log_Msg_Check");
        logErrorsCheck.setName("chkLogErrsDisplayAtEnd");
        logErrorsCheck.setSelected(logErrorsAtEnd);
        footerPanel.add(logErrorsCheck, new GridBagConstraints(0, j++, 2, 1, 1.0D, 1.0D, 18, 1, new Insets(0, 12, 0, 12), 0, 0));
        emptyBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
        setTitle(dialogTitle);
        mainPanel.setLayout(outerLayout);
        mainPanel.setBorder(emptyBorder);
        helpButton.setBundleText(messages, "Help");
        helpButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                XMLOptionDlg.this.onHelp(actionevent);
            }
        });
        buttonPanel.setLayout(buttonFlowLayout);
        // buttonGridLayout gives OK, Cancel and Help equal cells 5 pixels apart, and alignment 2
        // (FlowLayout.RIGHT) pushes the row to the right.
        buttonGridLayout.setHgap(5);
        okButton.setBundleText(messages, "OK");
        okButton.setName("bOK");
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                XMLOptionDlg.this.onOk(actionevent);
            }
        });
        buttonFlowLayout.setAlignment(2);
        buttonFlowLayout.setHgap(0);
        buttonFlowLayout.setVgap(0);
        cancelButton.setBundleText(messages, "Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                XMLOptionDlg.this.onCancel(actionevent);
            }
        });
        buttonsRow.setLayout(buttonGridLayout);
        outerLayout.setVgap(16);
        getContentPane().add(mainPanel, "Center");
        centerPanel.add(optionsPanel, "Center");
        centerPanel.add(footerPanel, "South");
        mainPanel.add(centerPanel, "Center");
        buttonsRow.add(okButton, null);
        buttonsRow.add(cancelButton, null);
        buttonsRow.add(helpButton, null);
        buttonPanel.add(buttonsRow, null);
        mainPanel.add(buttonPanel, "South");
        // Enter triggers OK only once it is enabled, because OK starts disabled from okEnabled.
        getRootPane().setDefaultButton(okButton);
        okButton.setEnabled(okEnabled);
    }

    public void onHelp(ActionEvent actionevent)
    {
        openHelp("dlgXMLImportOptions");
    }

    /**
     * Ticks every enabled box and enables the org widgets tied to indexes 8 and 10 directly,
     * rather than through onOptionToggled. OK is enabled only if at least one box was ticked.
     */
    public void selectAll(ActionEvent actionevent)
    {
        boolean flag = false;
        for(int i = 0; i < XML.accessItemList.size(); i++)
        {
            XMLAccessItem xmlaccessitem = XML.accessItemList.get(i);
            if(xmlaccessitem.checkBox != null && xmlaccessitem.checkBox.isEnabled())
            {
                xmlaccessitem.checkBox.setSelected(true);
                flag = true;
                if(i == 8 && userOrgShown)
                {
                    userOrgLabel.setEnabled(true);
                    userOrgCombo.setEnabled(true);
                } else
                if(i == 10)
                {
                    if(createUsersShown)
                        createUsersCheck.setEnabled(true);
                    userOrgLabel.setEnabled(true);
                    userOrgCombo.setEnabled(true);
                    costOrgLabel.setEnabled(true);
                    costOrgCombo.setEnabled(true);
                }
            }
        }

        if(flag)
            okButton.setEnabled(true);
    }

    /**
     * Rebuilds resultOptions from the ticked boxes, using the list index to note the entries at 7,
     * 9, 10 and 11 for the extra rules below. Only type 22 items with a hint add to selectedNames.
     */
    public void onOk(ActionEvent actionevent)
    {
        resultOptions = 0L;
        selectedNames.clear();
        boolean flag = false;
        boolean flag1 = false;
        boolean flag2 = false;
        boolean flag3 = false;
        for(int i = 0; i < XML.accessItemList.size(); i++)
        {
            XMLAccessItem xmlaccessitem = XML.accessItemList.get(i);
            if(xmlaccessitem.checkBox != null && xmlaccessitem.checkBox.isSelected())
            {
                resultOptions = AccessItem.addOption(resultOptions, xmlaccessitem.type);
                if(i == 9)
                    flag1 = true;
                if(i == 10)
                    flag = true;
                if(i == 11)
                    flag2 = true;
                if(i == 7)
                    flag3 = true;
                if(xmlaccessitem.type == 22 && xmlaccessitem.hint != null)
                    selectedNames.add(xmlaccessitem.hint);
            }
        }

        // Position 11 without position 9 asks for confirmation. Answer 2 leaves the dialog open
        // without setting dialogResult. Otherwise type 9 is added to the options.
        if(flag2 && !flag1)
        {
            int j = ExtJOptionPane.showBundleOptionDialog(null, messages, "Assignments_No_Tasks", "Confirm_Task_Import", 2, 0, null, null, 0);
            // resultOptions is rebuilt from the ticked boxes each time OK is pressed.
            if(j == 2)
                return;
            resultOptions = AccessItem.addOption(resultOptions, 9);
        }
        // Index 11 ticked without index 10 adds option 17.
        if(flag2 && !flag)
            resultOptions = AccessItem.addOption(resultOptions, 17);
        // Option 16 is added whenever index 7 is not ticked, including when that entry has no
        // checkbox.
        if(!flag3)
            resultOptions = AccessItem.addOption(resultOptions, 16);
        showErrors = showErrorsCheck.isSelected();
        logErrorsAtEnd = logErrorsCheck.isSelected();
        // Values are read only from enabled widgets, so a disabled one leaves its field unchanged:
        // false for createUsers and "" for the org names unless an earlier OK set them.
        if(createUsersCheck.isEnabled())
            createUsers = createUsersCheck.isSelected();
        if(userOrgCombo.isEnabled())
            userOrgName = (String)userOrgCombo.getSelectedItem();
        if(costOrgCombo.isEnabled())
            costOrgName = (String)costOrgCombo.getSelectedItem();
        dialogResult = 1;
        dispose();
    }

    public void onCancel(ActionEvent actionevent)
    {
        dialogResult = 0;
        dispose();
    }

    /**
     * A true flag loads resource organizations and false loads user organizations, walking all
     * descendants of the sandbox organizations. The combo is cleared first, and the first entry is
     * selected when any was added.
     */
    public void loadUserOrgs(boolean flag)
    {
        ExtIterator extiterator = Util.getSandbox().getOrganizations().descendants();
        extiterator.reset();
        // i counts added entries starting from -1, so i > -1 means at least one organization was
        // found.
        int i = -1;
        int j = 0;
        for(userOrgCombo.removeAllItems(); extiterator.hasNext();)
        {
            Organization organization = (Organization)extiterator.next();
            boolean flag1;
            if(flag)
                flag1 = organization.isResourceOrg();
            else
                flag1 = organization.isUserOrg();
            if(flag1)
            {
                userOrgCombo.addItem(organization.getFullPath());
                userOrgMap.put(organization.getFullPath(), organization);
                i++;
            }
        }

        if(i > -1)
            userOrgCombo.setSelectedIndex(0);
    }

    /**
     * Same walk as loadUserOrgs, but it keeps cost item organizations and fills costOrgCombo and
     * costOrgMap.
     */
    public void loadCostOrgs()
    {
        ExtIterator extiterator = Util.getSandbox().getOrganizations().descendants();
        extiterator.reset();
        int i = -1;
        for(costOrgCombo.removeAllItems(); extiterator.hasNext();)
        {
            Organization organization = (Organization)extiterator.next();
            if(organization.isCostItemOrg())
            {
                costOrgCombo.addItem(organization.getFullPath());
                costOrgMap.put(organization.getFullPath(), organization);
                i++;
            }
        }

        if(i > -1)
            costOrgCombo.setSelectedIndex(0);
    }

    /**
     * A button with no explicit action command reports its text, which buildLayout set to the item
     * name, so s identifies the toggled entry. OK is enabled when any box is ticked, and only the
     * toggled entry at index 8 or 10 switches its org widgets on or off.
     */
    public void onOptionToggled(ActionEvent actionevent)
    {
        String s = actionevent.getActionCommand();
        okEnabled = false;
        for(int i = 0; i < XML.accessItemList.size(); i++)
        {
            XMLAccessItem xmlaccessitem = XML.accessItemList.get(i);
            if(xmlaccessitem.checkBox != null && xmlaccessitem.checkBox.isSelected())
                okEnabled = true;
            // The index 8 widgets react only when userOrgShown is set; continue skips the later
            // index 10 checks for this entry.
            if(i == 8 && userOrgShown && xmlaccessitem.name.equals(s) && xmlaccessitem.checkBox != null && xmlaccessitem.checkBox.isSelected())
            {
                userOrgLabel.setEnabled(true);
                userOrgCombo.setEnabled(true);
                continue;
            }
            if(i == 8 && xmlaccessitem.name.equals(s) && userOrgShown)
            {
                userOrgLabel.setEnabled(false);
                userOrgCombo.setEnabled(false);
                continue;
            }
            if(i == 10 && xmlaccessitem.name.equals(s) && xmlaccessitem.checkBox != null && xmlaccessitem.checkBox.isSelected())
            {
                if(createUsersShown)
                    createUsersCheck.setEnabled(true);
                userOrgLabel.setEnabled(true);
                userOrgCombo.setEnabled(true);
                costOrgLabel.setEnabled(true);
                costOrgCombo.setEnabled(true);
                continue;
            }
            if(i == 10 && xmlaccessitem.name.equals(s))
            {
                if(createUsersShown)
                    createUsersCheck.setEnabled(false);
                userOrgLabel.setEnabled(false);
                userOrgCombo.setEnabled(false);
                costOrgLabel.setEnabled(false);
                costOrgCombo.setEnabled(false);
            }
        }

        okButton.setEnabled(okEnabled);
    }

    @Override
    public Rectangle getSavedBounds()
    {
        return null;
    }

    /**
     * Runs once when the class loads, before any constructor reads messages.
     */
    static 
    {
        messages = ExtResourceBundle.forBaseName("importexport.XMLOptionDlg");
    }
}

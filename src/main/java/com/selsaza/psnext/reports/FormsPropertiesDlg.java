/*
 * Shows and edits the properties of one form in a template: its name, folder, description, the
 * targets it is offered on, and its two default fonts. The constructors store the report, sandbox
 * and edit info before buildDialog runs, because createContentPanel reads all three to fill the
 * fields and build one checkbox per target. Each checkbox is kept with its flag in
 * checkBoxEntries. When the dialog is confirmed, getFieldData checks the name and folder through
 * saveNameAndFolder and then copies the checkbox states, fonts and description back into the
 * report.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.setup.TemplateSetup.TemplateEditInfo;
import com.selsaza.psnext.setup.TemplateSetup.TemplateMasterReport;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OkCancelHelpDialog;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FormsPropertiesDlg extends OkCancelHelpDialog {
    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("reports.FormsPropertiesDlg");

    private ExtJLabel nameLabel = new ExtJLabel();
    private ExtJTextField nameField = new ExtJTextField();
    private ExtJLabel folderLabel = new ExtJLabel();
    private ExtJComboBox folderCombo = new ExtJComboBox();
    private ExtJLabel descriptionLabel = new ExtJLabel();
    private ExtJTextArea descriptionArea = new ExtJTextArea();

    /**
     * A collection of checkboxes, and the corresponding flag values used in TemplateMasterReport.
     */

    private LinkedNodeList checkBoxEntries = new LinkedNodeList();
    /**
     * Loaded from the report's title font and written back to it in getFieldData.
     */
    private FontPanel fieldsFontPanel;
    /**
     * Loaded from the report's text font and written back to it in getFieldData.
     */
    private FontPanel headersFontPanel;
    public TemplateMasterReport masterReport;
    public long reportId = Long.MAX_VALUE;
    public Sandbox sandbox;
    public TemplateEditInfo editInfo;

    @Override
    public Object getDialogKey() {
        // Each template definition gets its own key, so two definitions can each have their dialog
        // open, while dialogs without edit info share the class as their key.
        if (editInfo != null)
            return getClass().toString() + editInfo.getDefId();
        return getClass();
    }

    public FormsPropertiesDlg(Sandbox session, ResourceBundle baseBundle, String suffix,
        TemplateMasterReport masterReport, TemplateEditInfo editInfo, boolean readOnly) {
        super(baseBundle, suffix);
        setHelpPage("dlgReportProperties");
        this.masterReport = masterReport;
        this.sandbox = session;
        this.editInfo = editInfo;
        buildDialog(false, false);

        // The New Info checkbox is always added before any tab checkbox, so only the first entry
        // can hold its bit. The same bit is tested here as the 2048L flag used in
        // createContentPanel.
        if (readOnly && (checkBoxEntries != null) && (!checkBoxEntries.isEmpty())) {
            CheckBoxListEntry entry = (CheckBoxListEntry) checkBoxEntries.getFirst();

            if ((entry.flag & 0x800L) != 0L) {
                entry.checkBox.setEnabled(false);
            }
        }
    }

    public FormsPropertiesDlg(Sandbox session, TemplateMasterReport masterReport, TemplateEditInfo editInfo, boolean readOnly) {
        super(bundle, "Forms_Properties");
        setHelpPage("dlgReportProperties");
        this.masterReport = masterReport;
        this.sandbox = session;
        this.editInfo = editInfo;
        buildDialog(readOnly, false);
    }

    public boolean saveNameAndFolder(String name, Object folderName) {
        // A blank or all-space name is rejected with the same notice used for duplicates.
        if ((name == null) || (name.trim().length() == 0)) {
            MessageDialog.showNotice(MasterReport.bundle, "Name_0_is_either_a_duplicate", new String[] { name });

            return false;
        }

        // The duplicate lookup only runs when the name or the folder differs from the stored
        // values. Saving an unchanged form therefore never reports a clash with itself. Renaming a
        // form to "Orders" while another form named "Orders" exists makes find return that other
        // form, and the save is refused.
        if (
// Has the name or folder changed?
        ((Util.stringComparator.compare(name, masterReport.getName()) != 0)
                || (!masterReport.isInFolder(folderName)))

// Is it still a duplicate?
        && (editInfo.find(name) != null) && (editInfo.find(name) != masterReport)) {
            MessageDialog.showNotice(MasterReport.bundle, "Name_0_is_either_a_duplicate", new String[] { name });

            return false;
        }

        masterReport.setTitleText(name);
        // The folder comes from an editable combo, so it may be a typed new folder name rather
        // than one of the listed ones.
        masterReport.setFolderName((String) folderName);

        return true;
    }

    @Override
    public boolean getFieldData() {
        // On a refused name nothing is written to the report, and returning false keeps the dialog
        // open.
        if (!saveNameAndFolder(nameField.getText(), folderCombo.getSelectedItem()))
            return false;
        // This call comes before the loop, so each checkbox's own setFlag call is applied after
        // it.
        masterReport.setFlag(Long.MAX_VALUE, false);

        // Only flags that got a checkbox in createContentPanel are written here.
        for (Iterator iter = checkBoxEntries.iterator(); iter.hasNext();) {
            CheckBoxListEntry entry = (CheckBoxListEntry) iter.next();
            masterReport.setFlag(entry.flag, entry.checkBox.isSelected());
        }
        // The fields font panel feeds the title font and the headers panel feeds the text font,
        // matching how they were loaded in buildPanel; swapping one side alone would cross the two
        // fonts.
        masterReport.setTitleFont(fieldsFontPanel.getCurrentFont());
        masterReport.setTextFont(headersFontPanel.getCurrentFont());
        masterReport.setDescription(descriptionArea.getText());

        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    @Override
    public JPanel createContentPanel() {
        setName("dlgNewReport/Properties");
        nameField.setName("tfRptPropsName");
        folderCombo.setName("cbFolder");
        descriptionArea.setName("tfRptPropsDesc");
        nameLabel.setBundleText(bundle, "Name");
        nameLabel.setLabelFor(nameField);

        String defaultName = masterReport.getName();

        // For a report with no name yet, this appends " 2", " 3" and so on until the sandbox has
        // no report by that name. For example, "Form" becomes "Form 2" if "Form" is taken.
        if (masterReport == null) {
            String baseName = defaultName;

            for (int i = 2; sandbox.getMasterReportList().hasReportNamed(defaultName); ++i) {
                defaultName = baseName + " " + Long.toString(i);
            }
        }
        nameField.setText(defaultName);
        // The whole name is selected so that typing replaces it.
        nameField.setSelectionStart(0);
        nameField.setSelectionEnd(defaultName.length());
        nameField.requestFocus();

        JPanel content = new JPanel(new ExtGridBagLayout());
        // n is the grid row, and it goes up by one after each label and field pair. Anchor 17 is
        // WEST, anchor 10 is CENTER, fill 2 is HORIZONTAL and fill 1 is BOTH.
        int n = 0;
        content.add(nameLabel, new GridBagConstraints(0, n, 1, 1, 0.0D, 0.0D, 17, 0,
                new Insets(5, 5, 0, 0), 0, 0));
        content.add(nameField, new GridBagConstraints(1, n++, 1, 1, 1.0D, 0.0D, 10, 2,
                new Insets(5, 5, 0, 5), 0, 0));

        /*
         * Display the folder name
         */

        Iterator iter = editInfo.getFormsIterator();
        // A TreeSet removes repeated folder names and lists them in sorted order.
        Set folderNames = new TreeSet();

        while (iter.hasNext()) {
            TemplateMasterReport holder = (TemplateMasterReport) iter.next();
            folderNames.add(holder.getFolderName());
        }
        iter = folderNames.iterator();

        // When the template has no forms, the combo offers only the default folder name from the
        // setup bundle.
        if (iter.hasNext()) {
            while (iter.hasNext()) {
                ((DefaultComboBoxModel) folderCombo.getModel()).addElement(iter.next());
            }
        }
        else {
            ((DefaultComboBoxModel) folderCombo.getModel()).addElement(TemplateSetup.bundle.getString("DefaultFolderName"));
        }

        folderLabel.setBundleText(bundle, "Folder");
        folderCombo.setEditable(true);
        // The combo is editable, so the report's folder shows even if no other form uses it.
        folderCombo.setSelectedItem(masterReport.getFolderName());
        folderLabel.setLabelFor(folderCombo);
        content.add(folderLabel, new GridBagConstraints(0, n, 1, 1, 0.0D, 0.0D, 17, 0,
                new Insets(5, 5, 0, 0), 0, 0));
        content.add(folderCombo, new GridBagConstraints(1, n++, 1, 1, 1.0D, 0.0D, 10, 2,
                new Insets(5, 5, 0, 5), 0, 0));

        /*
         * Display the description
         */

        descriptionLabel.setBundleText(bundle, "Description");
        descriptionLabel.setLabelFor(descriptionArea);

        if (masterReport != null) {
            descriptionArea.setText(masterReport.getDescription());
        }
        content.add(descriptionLabel, new GridBagConstraints(0, n, 1, 1, 0.0D, 0.0D, 17, 0,
                new Insets(5, 5, 0, 0), 0, 0));
        // Only the description row has a vertical weight, so it takes any extra height.
        content.add(new JScrollPane(descriptionArea), new GridBagConstraints(1, n++, 1, 1, 1.0D, 1.0D, 10, 1,
                new Insets(5, 5, 0, 5), 0, 0));

        /*
         * Display a panel for the triggers
         */

        int i = 0;
        ExtJTitledPanel triggersPanel = new ExtJTitledPanel(new ExtGridBagLayout());
        triggersPanel.setTitleFromBundle(bundle, "Targets");

        /*
         * The special trigger: New Info
         */

        if ((editInfo.getFlags() & 0x800L) != 0L) {
            addTargetCheckBox(triggersPanel, 2048L,
                bundle.getString("New_Info_Checkbox_Label"), ImageUtil.loadIcon("newinfodlg.png"), i++);
        }

        /*
         * The "normal" triggers: one for each enabled Tab
         */

        Client.Tab tab;

        for (Iterator it = Client.tabIterator(); it.hasNext();) {
            tab = (Client.Tab) it.next();

            // A tab gets a checkbox only if its id bit is set in the template's flags.
            if ((tab.id & editInfo.getFlags()) != 0) {
                addTargetCheckBox(triggersPanel, tab.id, tab.title, tab.icon, i++);
            }
        }
        content.add(triggersPanel, new GridBagConstraints(0, n++, 3, 1, 1.0D, 0.0D, 10, 2,
                new Insets(5, 5, 0, 5), 0, 0));

        /*
         * Display the panel for the default fonts
         */

        ExtJTitledPanel fontsPanel = new ExtJTitledPanel(new ExtGridBagLayout());
        fontsPanel.setTitleFromBundle(bundle, "Default_fonts");

        /*
         * The Fields font
         */

        int m = 0;

        // Built from the title font, so it must be read back into setTitleFont in applyChanges.
        fieldsFontPanel = new FontPanel(masterReport.getTitleFont(), false);
        fontsPanel.add(new ExtJLabel(bundle, "Fields_"), new GridBagConstraints(0, m, 1, 1, 0.0D, 0.0D, 10, 2,
                new Insets(5, 5, 0, 5), 0, 0));
        fontsPanel.add(fieldsFontPanel, new GridBagConstraints(1, m++, 2, 1, 0.0D, 0.0D, 10, 2,
                new Insets(5, 5, 0, 5), 0, 0));

        /*
         * The Headers font
         */

        fontsPanel.add(new ExtJLabel(bundle, "Headers_"), new GridBagConstraints(0, m, 1, 1, 0.0D, 0.0D, 10, 2,
                new Insets(5, 5, 0, 5), 0, 0));
        headersFontPanel = new FontPanel(masterReport.getTextFont(), false);
        fontsPanel.add(headersFontPanel, new GridBagConstraints(1, m++, 2, 1, 0.0D, 0.0D, 10, 2,
                new Insets(5, 5, 0, 5), 0, 0));
        content.add(fontsPanel, new GridBagConstraints(0, n++, 2, 1, 1.0D, 0.0D, 10, 2, new Insets(5, 5, 0, 5),
            0, 0));

        /*
         * Adjust the last cell to occupy all free space
         */

        content.add(new JLabel(), new GridBagConstraints(1, n++, 2, 1, 1.0D, 0.0D, 10, 2,
                new Insets(5, 5, 0, 5), 0, 0));

        return content;
    }

    public void addTargetCheckBox(JPanel triggersPanel, long flag, String name, Icon icon, int dataRow) {
        ExtJCheckBox checkBox = new ExtJCheckBox();
        // The name key includes the flag, for example "chkTriggerID2048". The label's tooltip uses
        // the same key with "_Tip" added.
        String suffix = "chkTriggerID" + Long.toString(flag);
        checkBox.setNameFromBundle(bundle, suffix);
        checkBox.setEnabled(!isReadOnly());
        checkBox.setSelected(masterReport.isFlagSet(flag));
        // The checkbox shows no text, because the name and icon are on the label next to it.
        checkBox.setText("");

        ExtJLabel label = new ExtJLabel();
        label.bindToolTipKey(bundle, suffix + "_Tip");
        label.setText(name);
        label.setIcon(icon);

        triggersPanel.add(checkBox, new GridBagConstraints(0, dataRow, 1, 1, 0.0D, 0.0D, 17, 0,
                new Insets(0, 6, 0, 6), 0, 0));
        triggersPanel.add(label, new GridBagConstraints(1, dataRow, 1, 1, 1.0D, 0.0D, 17, 0,
                new Insets(0, 6, 0, 6), 0, 0));
        // Registering the entry is what lets getFieldData write this flag back. The constructor
        // relies on the order in which entries are added.
        checkBoxEntries.add(new CheckBoxListEntry(checkBox, flag));
    }

    /**
     * Pairs a target checkbox with the flag bit it sets or clears on the report.
     */
    static class CheckBoxListEntry {
        public ExtJCheckBox checkBox;
        public long flag;

        public CheckBoxListEntry(ExtJCheckBox checkBox, long flag) {
            this.checkBox = checkBox;
            this.flag = flag;
        }
    }
}

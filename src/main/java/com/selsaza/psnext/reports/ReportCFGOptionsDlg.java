/*
 * Asks how an imported report configuration file should handle reports with duplicate names and
 * the reserved flag. The dialog offers two radio groups, each with a preselected default. OK
 * encodes the choices as small integer codes on the client's MasterReportList and clears its skip
 * flag. Cancel only sets the skip flag. Both close the dialog, and the list's fields are its only
 * output.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Prompts for the duplicate and reserve options of a report configuration file import.
 */
public class ReportCFGOptionsDlg extends ExtJDialog {
    
    /**
     * Supplies the titles, radio labels and button texts bound in initComponents.
     */
    public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportCFGOptionsDlg");

//----------------------------------------------------------------------------------------
//  DATA MEMBERS
//----------------------------------------------------------------------------------------

    private JPanel mainPanel = new JPanel();
    private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
    private ExtJTitledPanel duplicatesPanel = new ExtJTitledPanel();
    private GridLayout duplicatesLayout = new GridLayout();
    private ExtJRadioButton promptRadio = new ExtJRadioButton();
    private ExtJRadioButton replaceRadio = new ExtJRadioButton();
    private ExtJRadioButton renameRadio = new ExtJRadioButton();
    private ButtonGroup duplicatesGroup = new ButtonGroup();
    private ExtJTitledPanel reservePanel = new ExtJTitledPanel();
    private GridLayout reserveLayout = new GridLayout();
    private ButtonGroup reserveGroup = new ButtonGroup();
    private ExtJRadioButton setNotReservedRadio = new ExtJRadioButton();
    private ExtJRadioButton keepReservedRadio = new ExtJRadioButton();
    private ExtJRadioButton setReservedRadio = new ExtJRadioButton();
    private JPanel buttonPanel = new JPanel();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private GridLayout buttonLayout = new GridLayout();
    private BorderLayout borderLayout = new BorderLayout();

    /**
     * Creates the dialog.
     *
     * @throws HeadlessException If the environment is Java Headless.
     */
    public ReportCFGOptionsDlg() throws HeadlessException {
        // The dialog is owned by the client's main frame.
        super(Client.getMainFrame());
        
        this.setName("dlgReportCFGOptions");
        
        // Initialization errors are reported instead of thrown, so the constructor still returns a
        // dialog, possibly incomplete.
        try {
            initComponents();

            renameRadio.setSelected(true);
            setNotReservedRadio.setSelected(true);
            // Without this object right the reserve choices are locked, but "not reserved" stays
            // selected, so OK still records code 0.
            if (!Client.getPermissions().hasObjectRight(14)) {
                setNotReservedRadio.setEnabled(false);
                keepReservedRadio.setEnabled(false);
                setReservedRadio.setEnabled(false);
            }
            
            this.pack();
        }
        catch (Exception exception) {
            ErrorProcessing.reportWithContext(exception, "Initialization error in ReportCFGOptionsDialog");
        }
    }

    /**
     * Initializes the components.
     *
     * @throws Exception If something goes wrong.
     */
    private void initComponents() throws Exception {
        renameRadio.setName("rbRenameDuplicateReports");
        replaceRadio.setName("rbReplaceCurrentWithDuplicate");
        promptRadio.setName("rbPromptForOptions");

        setNotReservedRadio.setName("rbSetNotReserved");
        setReservedRadio.setName("rbSetReserved");
        keepReservedRadio.setName("rbKeepReservedFlagAsIs");


        mainPanel.setLayout(mainLayout);
        getContentPane().setLayout(borderLayout);
        duplicatesPanel.setLayout(duplicatesLayout);
        duplicatesPanel.setCompoundTitle(resourceBundle, "Duplicates_Processing");
        promptRadio.bindBundle(resourceBundle, "Prompt_for_options_as_duplicates");
        replaceRadio.bindBundle(resourceBundle, "Replace_the_current_report");
        renameRadio.bindBundle(resourceBundle, "Rename_imported_dupliciate");

        // Duplicates use a fixed grid of three rows and one column.
        duplicatesLayout.setColumns(1);
        duplicatesLayout.setHgap(5);
        duplicatesLayout.setRows(3);
        reservePanel.setLayout(reserveLayout);
        reserveLayout.setColumns(1);
        // Zero rows lets GridLayout add as many single-column rows as the components need.
        reserveLayout.setRows(0);
        setNotReservedRadio.bindBundle(resourceBundle, "Set_all_imported_reports_as");
        keepReservedRadio.bindBundle(resourceBundle, "Keep_the_Reserved_flag_as");
        setReservedRadio.bindBundle(resourceBundle, "Set_all_imported_reports_as1");
        reservePanel.setCompoundTitle(resourceBundle, "Reserve_Processing");
        helpButton.setBundleText(resourceBundle, "Help");
        helpButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                ReportCFGOptionsDlg.this.onHelp(event);
            }
        });

        cancelButton.setBundleText(resourceBundle, "Cancel");
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                ReportCFGOptionsDlg.this.onCancel(event);
            }
        });

        okButton.setBundleText(resourceBundle, "OK");
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                ReportCFGOptionsDlg.this.onOk(event);
            }
        });

        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(5);
        setTitleFromBundle(resourceBundle, "Report_Config_File_import");

        getContentPane().add(mainPanel, "Center");

        // Anchor 10 is CENTER and fill 2 is HORIZONTAL. The button row below uses anchor 14
        // (SOUTHEAST) and weight 1.0, so it takes the extra space and stays at the bottom right.
        mainPanel.add(duplicatesPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(5, 5, 5, 5), 0, 0));

        duplicatesPanel.add(renameRadio, null);
        duplicatesPanel.add(replaceRadio, null);
        duplicatesPanel.add(promptRadio, null);
        // Grouping makes each set of radios mutually exclusive, so onOk sees exactly one selection
        // per group.
        duplicatesGroup.add(renameRadio);
        duplicatesGroup.add(replaceRadio);
        duplicatesGroup.add(promptRadio);

        mainPanel.add(reservePanel,
                new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(5, 5, 5, 5), 0, 0));

        reservePanel.add(setNotReservedRadio, null);
        reservePanel.add(setReservedRadio, null);
        reservePanel.add(keepReservedRadio, null);

        mainPanel.add(buttonPanel,
                new GridBagConstraints(0, 2, 1, 1, 1.0D, 1.0D, 14, 0, new Insets(5, 5, 5, 5), 0, 0));

        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);

        reserveGroup.add(setNotReservedRadio);
        reserveGroup.add(setReservedRadio);
        reserveGroup.add(keepReservedRadio);
    }

    /**
     * Handles the OK action.
     *
     * @param actionEvent The action event.
     */
    public void onOk(ActionEvent actionEvent) {
        // Duplicate codes are 0 rename, 1 replace and 2 prompt. Reserve codes are 0 set not
        // reserved, 1 set reserved and 2 keep as is. Each starts at 0, so the rename and not
        // reserved defaults need no branch.
        MasterReportList reportList = Util.getClientContext().getMasterReportList();

        // Clearing the flag marks the import as confirmed, undoing any earlier Cancel.
        reportList.cfgSkipped = false;
        reportList.duplicateNameAction = 0;

        if (replaceRadio.isSelected())
            reportList.duplicateNameAction = 1;
        else if (promptRadio.isSelected()) {
            reportList.duplicateNameAction = 2;
        }
        reportList.lockedReportAction = 0;

        if (setReservedRadio.isSelected()) {
            reportList.lockedReportAction = 1;
        } else if (keepReservedRadio.isSelected()) {
            reportList.lockedReportAction = 2;
        }
        dispose();
    }

    /**
     * Handles the Cancel action.
     *
     * @param actionEvent The action event.
     */
    public void onCancel(ActionEvent actionEvent) {
        // Only the skip flag changes; the duplicate and reserve codes keep their previous values.
        Util.getClientContext().getMasterReportList().cfgSkipped = true;

        dispose();
    }

    /**
     * Handles the Help action.
     *
     * @param actionEvent The action event.
     */
    public void onHelp(ActionEvent actionEvent) {
        // The help topic is chosen by this dialog identifier.
        openHelp("dlgReportConfigFileImportOptions");
    }
}

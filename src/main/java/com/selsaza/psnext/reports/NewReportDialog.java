/*
 * Asks for the name of a new report and whether to start empty or from a chosen base, extending
 * SingleInputDialog with a radio pair and a combo box of bases. getFieldData builds these
 * controls; the constructor then fills the combo and selects Start Empty. onOk rejects names
 * already in the report list or empty names; otherwise it stores the chosen base in selectedBase,
 * while onCancel clears it. Picking an item in the combo switches the radios to Use Base.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.SingleInputDialog;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Callers read the entered name from value and the chosen base from selectedBase after the dialog
 * closes.
 */
public class NewReportDialog extends SingleInputDialog {
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("reports.NewReportDialog");
    public ExtJRadioButton startEmptyButton;
    public ExtJRadioButton useBaseButton;
    public JComboBox baseReportCombo;
    /**
     * Item 0 of the combo when starting empty, the selected item otherwise, and null after cancel.
     */
    public Object selectedBase;
    public MasterReportList reportList;

    /**
     * Asks for the name of a new report of reportList (titleKey/promptKey in bundle), started
     * empty or from one of bases; bases[0] is the base an empty start uses.
     */
    public NewReportDialog(Frame owner, ResourceBundle bundle, String titleKey, String promptKey, MasterReportList reportList, Object[] bases) {
        super(owner, bundle, titleKey, promptKey);
        this.reportList = reportList;
        // The buttons and combo are assigned in getFieldData and used right after super returns.
        for (Object base : bases) {
            baseReportCombo.addItem(base);
        }
        startEmptyButton.setSelected(true);
        // The listener is attached last, so filling the combo here leaves Start Empty selected.
        UseBaseSelector useBaseSelector = new UseBaseSelector();
        useBaseSelector.dialog = this;
        baseReportCombo.addActionListener(useBaseSelector);
    }

    @Override
    public void getFieldData() {
        // Adds the radio pair and combo under the base dialog's input controls.
        super.getFieldData();

        startEmptyButton = new ExtJRadioButton(messages, "StartEmptyRadioButton");
        useBaseButton = new ExtJRadioButton(messages, "UseBaseRadioButton");

        ButtonGroup bg = new ButtonGroup();
        bg.add(startEmptyButton);
        bg.add(useBaseButton);

        JPanel blankReportPanel = new JPanel(new ExtGridBagLayout());
        blankReportPanel.setBorder(BorderFactory.createEtchedBorder());

        baseReportCombo = new ExtJComboBox();

        blankReportPanel.add(startEmptyButton, new GridBagConstraints(0, 2, 2, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 6, 0, 6), 0, 0));
        blankReportPanel.add(useBaseButton, new GridBagConstraints(0, 3, 1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 6, 6, 3), 0, 0));
        blankReportPanel.add(baseReportCombo, new GridBagConstraints(1, 3, 1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 3, 6, 6), 0, 0));
        // Empty label with full weight takes up spare space, keeping the controls at the top left.
        blankReportPanel.add(new JLabel(), new GridBagConstraints(1, 4, 1, 1,
                1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));


        getContentPane().add(blankReportPanel, new GridBagConstraints(0, 2, 1, 1,
                0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));
    }

    @Override
    public void onOk(ActionEvent e) {
        // The duplicate-name check comes first, then the empty check; either one shows a notice
        // and returns without calling super.onOk.
        value = inputField.getText();

        if (reportList.hasReportNamed(value)) {
            MessageDialog.showNotice(messages, "DupeNameMsg");
            return;
        }

        if (value.length() == 0) {
            MessageDialog.showNotice(messages, "EmptyNameMsg");
            return;
        }

        // Starting empty still yields a base: the combo's first item.
        if (startEmptyButton.isSelected()) {
            selectedBase = baseReportCombo.getItemAt(0);
        } else {
            selectedBase = baseReportCombo.getSelectedItem();
        }

        super.onOk(e);
    }

    @Override
    public void onCancel(ActionEvent e) {
        // Cleared so callers see null for a cancelled dialog.
        selectedBase = null;
        super.onCancel(e);
    }

    class SingleInputDialog_helpButton_actionAdapter implements ActionListener {
        public NewReportDialog dialog;

        @Override
        public void actionPerformed(ActionEvent e) {
            dialog.onHelp(e);
        }
    }

    class SingleInputDialog_cancelButton_actionAdapter implements ActionListener {
        public NewReportDialog dialog;

        @Override
        public void actionPerformed(ActionEvent e) {
            dialog.onCancel(e);
        }
    }

    class SingleInputDialog_okButton_actionAdapter implements ActionListener {
        public NewReportDialog dialog;

        @Override
        public void actionPerformed(ActionEvent e) {
            dialog.onOk(e);
        }
    }

    /**
     * Any action on the combo, such as picking a base, switches the radios to Use Base; dialog
     * must be set before it fires.
     */
    public static class UseBaseSelector implements ActionListener {
        public NewReportDialog dialog;

        @Override
        public void actionPerformed(ActionEvent actionevent) {
            dialog.useBaseButton.setSelected(true);
        }
    }
}
